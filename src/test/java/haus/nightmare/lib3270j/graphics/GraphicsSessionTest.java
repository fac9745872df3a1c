package haus.nightmare.lib3270j.graphics;

import static haus.nightmare.HostStandIn.await;
import static haus.nightmare.HostStandIn.waitScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.HostStandIn;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.datastream.QueryReplyBuilder;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Graphics structured fields through the DataStreamProcessor, and GRAPH from the host stand-in. */
class GraphicsSessionTest {

    static final int RED = GocaConstants.GOCA_COLORS[2];

    /**
     * Reads one RGB pixel of the processor's graphics plane, which must be backed by a
     * BufferedImage.
     */
    static int px(DataStreamProcessor p, int x, int y) {
        return ((BufferedImage) p.getGraphicsPlane().getImage()).getRGB(x, y);
    }

    @Test
    void structuredFieldsDrawLoadAndActivateUntilErased() {
        DataStreamProcessor p = new DataStreamProcessor(new ScreenBuffer(24, 80), new EbcdicTranslator("037"));
        byte[] goca = new GocaDecoderTest.G().b(0x0A, 2, 0xC0, 10, 0x40, 0).xy(-10, -10, 10, 10).get();
        byte[] symbol = new byte[32];
        symbol[0] = (byte) 0xFF;
        // One WSF (0xF3) with three fields. Load Programmed Symbols has length 38: 2 length bytes,
        // 4 header bytes naming set 0x42, code 0xC1, then 32 symbol bytes. The GOCA field has
        // length 7 + goca.length: 2 length bytes plus 5 header bytes. The last is a 4-byte 0x0F
        // 0x0F that activates the graphics cursor.
        byte[] record = new GocaDecoderTest.G().b(0xF3)
                .xy(38).b(0x06, 0x00, 0x42, 0xC1).raw(symbol)
                .xy(7 + goca.length).b(0x0F, 0x10, 0, 0xC0, 0).raw(goca)
                .b(0, 4, 0x0F, 0x0F).get();
        p.processRecord(record, 0, record.length, true);
        assertEquals(RED, px(p, 360, 191));
        assertTrue(p.getGocaDecoder().isGraphicsCursorActive());
        // The loaded symbol only becomes current after a Write.
        assertNull(p.getProgramSymbolManager().getSymbol(0x42, 0xC1));
        p.processRecord(new byte[] {(byte) 0xF1, (byte) 0xC3}, 0, 2, true);
        assertEquals(1, p.getProgramSymbolManager().getSymbol(0x42, 0xC1).getPixelData()[0]);
        // Erase/Write clears the plane and drops the graphics cursor.
        p.processRecord(new byte[] {(byte) 0xF5, (byte) 0xC3}, 0, 2, true);
        assertEquals(0, px(p, 360, 191));
        assertFalse(p.getGocaDecoder().isGraphicsCursorActive());
    }

    @Test
    void graphicsRepliesOnlyInVectorMode() {
        QueryReplyBuilder q = new QueryReplyBuilder(new ScreenBuffer(24, 80));
        assertFalse(summary(q.buildAllQueryReplies(80, 24, 1920)).contains("b4"));
        q.setGraphicsMode(GraphicsMode.VECTOR);
        byte[] all = q.buildAllQueryReplies(80, 24, 1920);
        assertTrue(summary(all).contains("a8 b0 b1 b2 b4 b6"), summary(all));
        int ids = 0;
        // Replies follow the AID byte, each led by its two-byte length, so stepping by that length
        // counts them.
        for (int i = 1; i < all.length; i += ((all[i] & 0xFF) << 8) | (all[i + 1] & 0xFF)) ids++;
        assertEquals(summary(all).split(" ").length, ids);   // a reply for each listed ID
    }

    /** The IDs the Summary (the first reply) lists, in hex. */
    static String summary(byte[] r) {
        StringBuilder sb = new StringBuilder();
        // The IDs start at offset 5, after the AID, two length bytes and 0x81 0x80. The bound adds
        // 1 for the AID.
        for (int i = 5; i < (((r[1] & 0xFF) << 8) | (r[2] & 0xFF)) + 1; i++) sb.append(String.format("%02x ", r[i]));
        return sb.toString().trim();
    }

    @Test
    void graphCommandDrawsBarsAndTakesAPick() throws Exception {
        try (HostStandIn host = HostStandIn.start()) {
            ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2);
            config.setGraphicsMode(GraphicsMode.VECTOR);
            Telnet3270Client c = new Telnet3270Client(config);
            try {
                c.connect();
                waitScreen(c, "WELCOME");
                c.sendKeys("GRAPH 3 6");
                c.sendEnter();
                DataStreamProcessor p = c.getDataStreamProcessor();
                // "PS BARS: " fills columns 0-9 of row 10, with its attribute at column 0. The
                // symbols start at column 10, so cell 10 * 80 + 11 holds the second bar, code
                // 0x42.
                await(() -> p.getGocaDecoder().isGraphicsCursorActive()
                        && (c.getScreenBuffer().getCell(10 * 80 + 11).cs & 0xFF) == 0x42, () -> "the graphics");
                assertEquals(0x42, c.getScreenBuffer().getCell(10 * 80 + 11).ec & 0xFF);
                int blue = 0, red = 0;
                for (int y = 0; y < 384; y++) {
                    for (int x = 0; x < 720; x++) {
                        if (px(p, x, y) == GocaConstants.GOCA_COLORS[1]) blue++;
                        if (px(p, x, y) == RED) red++;
                    }
                }
                // The bars share one width and their heights follow 3 and 6, so red covers about
                // twice the blue area.
                assertEquals(2.0, red / (double) blue, 0.1);   // bars of 3 and 6
                // The first bar is round(3 * 16 / 6) = 8 rows high, filling rows 8 to 15 of 16.
                // Each row is 0x7F: column 0 stays clear and column 1 is set.
                byte[] bar = p.getProgramSymbolManager().getSymbol(0x42, 0x41).getPixelData();
                assertEquals(0, bar[7 * 9 + 1]);
                assertEquals(1, bar[8 * 9 + 1]);   // the lower half of the cell
                c.getPS().getGraphicsServices().mousePressed(12, -40, 1);
                host.waitFor("PICK x=12 y=-40 button=1", 20000);
                waitScreen(c, "PICK AT X=12 Y=-40");
            } finally {
                c.disconnect();
            }
        }
    }
}
