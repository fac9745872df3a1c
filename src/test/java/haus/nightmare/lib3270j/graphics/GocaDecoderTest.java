/*
 * Decodes hand-built GOCA order streams onto a 720x384 GraphicsPlane and reads back single pixels.
 * GOCA y grows upward, so a GOCA point (x, y) lands at canvas (360 + x, 191 - y). G assembles
 * streams from single bytes and big-endian 16-bit values, and the plane keeps earlier drawing
 * until clear() is called. Decoder and plane share one ProgramSymbolManager, so committed symbols
 * serve the string orders and the HOD helpers alike.
 */
package haus.nightmare.lib3270j.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** GOCA orders onto a plane of 80x24 cells (720x384, GOCA (0,0) at canvas (360,191)). */
class GocaDecoderTest {

    /**
     * Colour 0 is the default drawing colour; colour 2 is the one the 0x0A 2 orders select.
     */
    static final int RED = GocaConstants.GOCA_COLORS[2], DEFAULT = GocaConstants.GOCA_COLORS[0];

    /** Builds GOCA bytes: b() raw bytes, xy() 16-bit values. */
    static final class G {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * Writes only the low byte of each int.
         */
        G b(int... v) { for (int x : v) o.write(x); return this; }
        /**
         * Writes the high byte first; negative values come out in two's complement, so -50 becomes
         * 0xFF 0xCE.
         */
        G xy(int... v) { for (int x : v) { o.write(x >> 8); o.write(x); } return this; }
        G raw(byte[] d) { o.writeBytes(d); return this; }
        byte[] get() { return o.toByteArray(); }
    }

    final GraphicsPlane plane = new GraphicsPlane(720, 384);
    final GocaDecoder decoder = new GocaDecoder(plane);
    final ProgramSymbolManager psm = new ProgramSymbolManager();

    GocaDecoderTest() {
        decoder.setProgramSymbolManager(psm);
        plane.setProgramSymbolManager(psm);
    }

    /**
     * Untouched pixels read as 0, fully transparent.
     */
    int px(int x, int y) { return ((BufferedImage) plane.getImage()).getRGB(x, y); }

    void draw(G g) { byte[] d = g.get(); decoder.decodeStream(d, 0, d.length); }

    /** Two squares drawn the same way round, the inner one from -20 to 20. */
    G nested(int flags) {
        // The stream selects colour 2 with 0x0A 2, and 0x68 opens an area with the given flags.
        // Each 0xC1 20 carries five points of four bytes that close a square, and 0x60 ends the
        // area.
        return new G().b(0x0A, 2, 0x68, flags)
                .b(0xC1, 20).xy(-50, -50, 50, -50, 50, 50, -50, 50, -50, -50)
                .b(0xC1, 20).xy(-20, -20, 20, -20, 20, 20, -20, 20, -20, -20).b(0x60, 0);
    }

    @Test
    void areaFillFollowsTheRuleAndPattern() {
        draw(nested(0x00));
        // GOCA x -35 on the y 0 line lies between the two squares.
        assertEquals(RED, px(360 - 35, 191));     // between the squares
        assertEquals(0, px(360, 191));            // even-odd: the inner square is a hole
        draw(nested(0x20));
        assertEquals(RED, px(360, 191));          // non-zero winding fills it
        plane.clear();
        // A box order whose corners are (-50,-50) and (50,50).
        draw(new G().b(0x28, 15).b(0xC0, 10, 0x40, 0).xy(-50, -50, 50, 50));
        assertEquals(0, px(360, 191));            // pattern 15 is blank
        draw(new G().b(0x28, 10).b(0xC0, 10, 0x40, 0).xy(-50, -50, 50, 50));
        // Canvas row 192 is GOCA y -1.
        assertEquals(RED, px(360, 192));          // horizontal lines every 8th row
        assertEquals(0, px(360, 193));
        // A four-point 16x16 square, built directly without the decoder.
        FillArea area = new FillArea(new int[] {0, 16, 16, 0}, new int[] {0, 0, 16, 16}, new int[] {4}, 1, java.awt.Color.RED);
        area.set8x8Pattern(new byte[] {(byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55});
        BufferedImage img = (BufferedImage) area.getImage();
        // Row 4's pattern byte is 0xAA; read from its high bit, it gives 1 at x 4 and 0 at x 5.
        assertEquals(java.awt.Color.RED.getRGB(), img.getRGB(4, 4)); // the caller's checkerboard
        assertEquals(0, img.getRGB(5, 4));
    }

    @Test
    void linesFollowTypeWidthAndMix() {
        draw(new G().b(0x18, 1).b(0xC1, 8).xy(-100, 0, 100, 0));
        int on = 0;
        for (int x = 260; x <= 460; x++) if (px(x, 191) != 0) on++;
        // The line covers 201 pixels from -100 to 100. In repeats of four, 50 full repeats give
        // 100 lit pixels, and pixel 200 starts a new repeat, making 101.
        assertEquals(101, on);                    // dotted: two on, two off
        plane.clear();
        // The line is 3 wide, and 0x81 draws from the current position, the end (100,0) of the
        // first line, to (100,50).
        draw(new G().b(0x19, 3).b(0xC1, 8).xy(-100, 0, 100, 0).b(0x81, 4).xy(100, 50));
        assertEquals(DEFAULT, px(360, 190));
        assertEquals(DEFAULT, px(360, 192));      // three pixels wide
        assertEquals(0, px(360, 193));
        // Canvas (460,160) is GOCA (100,31), a point on the second line.
        assertEquals(DEFAULT, px(460, 160));      // on from the current position
        // Mix 4 draws the same line over the default-coloured line still on the plane.
        draw(new G().b(0x0C, 4).b(0xC1, 8).xy(-100, 0, 100, 0));
        assertEquals(0, px(360, 191));            // XOR twice leaves nothing
    }

    @Test
    void procedureSegmentsStartFromTheDefaults() {
        // Each 0x70 segment carries seven 16-bit values. The first segment sets colour 2 and draws
        // from y 0 to 5; the second has no colour order.
        byte[] d = new G().b(0x70, 14).xy(0, 0, 0, 12, 0, 0, 0).b(0x0A, 2, 0xC1, 8).xy(0, 0, 0, 5)
                .b(0x70, 14).xy(0, 0, 0, 10, 0, 0, 0).b(0xC1, 8).xy(0, 10, 0, 20).get();
        decoder.processProcedureOrders(d, 0, d.length);
        assertEquals(RED, px(360, 191));
        // Canvas row 176 is GOCA y 15, on the second segment's line.
        assertEquals(DEFAULT, px(360, 176));      // the second segment is in the default colour
    }

    @Test
    void viewingWindowMapsBothWays() {
        // The asserts show that GOCA (-100,100) maps to the canvas corner (0,0).
        plane.setViewingWindow(100, -100, -100, 100);
        assertEquals(new Point(0, 0), plane.toCanvas(-100, 100));
        Point p = plane.toCanvas(30, -40);
        // Mapping the canvas point back gives the original GOCA point.
        assertEquals(new Point(30, -40), plane.toGoca(p.x, p.y));
    }

    @Test
    void symbolsAreStagedDrawnAndAdapted() {
        // LCID 0x42 from 0xC1: a 9x16 symbol whose top row is set, then a triple-plane one.
        byte[] single = new byte[3 + 32];
        // Byte 1 is the LCID and byte 2 the code point, followed by two bytes per row. 0xFF 0x80
        // sets the first nine pixels of row 0.
        single[1] = 0x42; single[2] = (byte) 0xC1; single[3] = (byte) 0xFF; single[4] = (byte) 0x80;
        psm.loadps(single);
        // loadps only stages the symbol; getSymbol returns it once it is committed.
        assertNull(psm.getSymbol(0x42, 0xC1));
        psm.commitStagedSymbols();
        ProgramSymbolSet.SymbolSlot s = psm.getSymbol(0x42, 0xC1);
        assertEquals(1, s.getPixelData()[8]);
        assertEquals(0, s.getPixelData()[9]);
        // A first byte of 0x80 marks the triple-plane form.
        psm.loadps(new byte[] {(byte) 0x80, 0x43, 0x41, 4, 8, 1, 1, (byte) 0x80, 0, (byte) 0x80});
        psm.commitStagedSymbols();
        assertEquals(5, psm.getSymbol(0x43, 0x41).getPixelData()[0]);   // red and blue planes

        // Selects colour 2 and symbol set 0x42, then a string order at (0,0) with the code point
        // 0xC1.
        draw(new G().b(0x0A, 2, 0x38, 0x42, 0xC3, 5).xy(0, 0).b(0xC1));
        // The cell covers canvas rows 175 to 190, the 16 rows above the baseline at 191.
        assertEquals(RED, px(360, 175));          // top row of the cell above the baseline
        assertEquals(0, px(360, 176));

        HODProgramSymbolManager hod = new HODProgramSymbolManager(psm);
        BufferedImage out = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        // Draws the symbol in colour 2 at (0,0), with a cell 16 high and 9 wide.
        hod.drawHODImageCharacter(out.getGraphics(), 0x42, 0xC1, new Point(0, 0), 2, 16, 9);
        assertEquals(RED, out.getRGB(8, 0));      // nine wide
        assertEquals(0, out.getRGB(9, 0));
        out = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(hod.getHODBitImage(0x42, 0xC1).getHODImage(7), 0, 0, null);
        out.getGraphics().drawImage(hod.getHODBitImage(0x43, 0x41).getHODImage(7), 10, 0, null);
        // The single-plane symbol takes the colour passed to getHODImage, while the triple-plane
        // one keeps its own plane colour.
        assertEquals(GocaConstants.GOCA_COLORS[7], out.getRGB(8, 0));
        assertEquals(0, out.getRGB(0, 1));
        assertEquals(GocaConstants.GOCA_COLORS[3], out.getRGB(10, 0));   // pink
    }

    @Test
    void imagesDrawThroughHodBitImage() {
        // 0xD1 begins an 8x2 image at (0,0), and each 0x92 carries one row byte. 0xF0 lights x 0-3
        // of row 0, 0x0F lights x 4-7 of row 1, and 0x93 ends the image.
        draw(new G().b(0x0A, 2, 0xD1, 10).xy(0, 0).b(0, 0).xy(8, 2).b(0x92, 1, 0xF0, 0x92, 1, 0x0F, 0x93, 0));
        assertEquals(RED, px(360, 191));
        assertEquals(0, px(364, 191));
        assertEquals(RED, px(364, 192));
        HODBitImage bits = new HODBitImage(null, 8, 2, new byte[] {(byte) 0xFF, 0}, 2, 1, false);
        // Built directly, without a plane.
        assertNotNull(bits.getHODImage(16, 4, 4));
        assertEquals(32, bits.getHODImage(32, 8, 4).getWidth(null));   // not the older size
    }
}
