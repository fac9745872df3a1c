package haus.nightmare.lib3270j.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.BitSet;

/**
 * An ARGB canvas that GOCA draws on, transparent where nothing is drawn so the text shows
 * through. Lines are drawn pixel by pixel in the current colour, line type, width and mix; the
 * plane also keeps the screen size and viewing window that map GOCA positions onto it.
 */
public class GraphicsPlane {

    /**
     * The GOCA standard fill patterns as 8x8 bitmaps, a byte a row, bit 7 leftmost: 0 the
     * default (solid), 1..8 dots from dense to sparse, 9 vertical, 10 horizontal, 11/12 diagonal
     * rising to the right (thin/thick), 13/14 diagonal falling to the right, 15 blank, 16 solid.
     */
    public static final byte[][] PATTERN_DATA = {
        rows(0xFF, 0xFF, 0xFF, 0xFF),
        rows(0xFF, 0x77, 0xFF, 0xDD),
        rows(0x77, 0xDD, 0x77, 0xDD),
        rows(0x55, 0xBB, 0x55, 0xEE),
        rows(0x55, 0xAA, 0x55, 0xAA),
        rows(0x11, 0xAA, 0x44, 0xAA),
        rows(0x88, 0x22, 0x88, 0x22),
        rows(0x88, 0x00, 0x22, 0x00),
        rows(0x80, 0x00, 0x08, 0x00),
        rows(0x88, 0x88, 0x88, 0x88),
        rows(0xFF, 0x00, 0x00, 0x00),
        rows(0x11, 0x22, 0x44, 0x88),
        rows(0x33, 0x66, 0xCC, 0x99),
        rows(0x88, 0x44, 0x22, 0x11),
        rows(0x99, 0xCC, 0x66, 0x33),
        rows(0x00, 0x00, 0x00, 0x00),
        rows(0xFF, 0xFF, 0xFF, 0xFF),
    };

    /**
     * On/off masks of the GOCA line types, one bit a pixel step from bit 15 on, repeating:
     * 0 default, 1 dotted, 2 short dashed, 3 dash-dot, 4 double dotted, 5 long dashed,
     * 6 dash-double-dot, 7 solid, 8 invisible.
     */
    private static final int[] LINE_MASKS = {
        0xFFFF, 0xCCCC, 0xFCFC, 0xFF18, 0xCC00, 0xFFF0, 0xF998, 0xFFFF, 0x0000
    };

    private BufferedImage image;
    private int[] pixels;
    /**
     * pixels is the image's backing array, so writes to it show in image; resize must refetch it.
     */
    private Graphics2D graphics;
    /** Pixels of the line being drawn, so each is mixed once however wide the line. */
    private final BitSet linePixels = new BitSet();

    private int color = GocaConstants.GOCA_COLORS[0];
    private int lineWidth = 1;
    private int lineType = 0;
    private int mixMode = 0;

    private final GddmCoordinateTransform transform = new GddmCoordinateTransform();
    /** top, left, bottom, right of the viewing window in GOCA units; null for the whole screen. */
    private int[] window;
    private ProgramSymbolManager programSymbolManager;

    public GraphicsPlane(int width, int height) {
        resize(width, height);
    }

    /**
     * A 4-row pattern repeated to make 8 rows.
     */
    private static byte[] rows(int a, int b, int c, int d) {
        return new byte[] {(byte) a, (byte) b, (byte) c, (byte) d, (byte) a, (byte) b, (byte) c, (byte) d};
    }

    public int getCanvasWidth() { return image.getWidth(); }

    public int getCanvasHeight() { return image.getHeight(); }

    /**
     * Writes one pixel under the current mix: 0 and 2 overpaint, 1 ORs the colour in,
     * 3 underpaints (only where nothing is drawn), 4 XORs (a pixel XORed back to black becomes
     * transparent again), 5 leaves the canvas alone. Pixels off the canvas are ignored.
     */
    public void setPixel(int x, int y, int argb) {
        int w = image.getWidth();
        if (x < 0 || y < 0 || x >= w || y >= image.getHeight()) return;
        int i = y * w + x;
        int dst = pixels[i];
        switch (mixMode) {
            // OR also forces the pixel opaque.
            case 1: pixels[i] = dst | argb | 0xFF000000; break;
            // Underpaint writes only where alpha is 0.
            case 3: if ((dst >>> 24) == 0) pixels[i] = argb; break;
            case 4: {
                // XOR works on RGB only: red on red gives 0 and turns transparent, anything else
                // comes out opaque.
                int rgb = (dst ^ argb) & 0xFFFFFF;
                pixels[i] = rgb == 0 ? 0 : rgb | 0xFF000000;
                break;
            }
            case 5: break;
            // Mix 0, mix 2 and any unknown value overpaint.
            default: pixels[i] = argb; break;
        }
    }

    /** A line between canvas pixels in the current colour, line type and width. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(x1, y1, x2, y2, color, lineType, lineWidth);
    }

    /**
     * A line between canvas positions in the given colour, GOCA line type and width (pixels,
     * a square pen), under the current mix.
     */
    public void drawLine(double x1, double y1, double x2, double y2, int color, int type, int width) {
        // An unknown type draws solid; type 8's empty mask returns before anything is touched.
        int mask = LINE_MASKS[type >= 0 && type < LINE_MASKS.length ? type : 0];
        if (mask == 0) return;
        int w = image.getWidth();
        int h = image.getHeight();
        int pen = Math.max(1, width);
        // Centres the square pen: width 3 covers cx-1..cx+1, width 4 covers cx-1..cx+2.
        int lo = -(pen - 1) / 2;
        // One sample per pixel along the longer axis; a zero-length line still marks one point.
        int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= steps; i++) {
            // The step index picks the mask bit from bit 15, restarting with each call: dotted
            // 0xCCCC is 2 on, 2 off.
            if ((mask & (0x8000 >>> (i & 15))) == 0) continue;
            double t = steps == 0 ? 0 : (double) i / steps;
            int cx = (int) Math.round(x1 + (x2 - x1) * t);
            int cy = (int) Math.round(y1 + (y2 - y1) * t);
            for (int py = cy + lo; py < cy + lo + pen; py++) {
                for (int px = cx + lo; px < cx + lo + pen; px++) {
                    // Pixels are only collected here, so overlapping pen squares are mixed once;
                    // under XOR a pixel hit twice would revert.
                    if (px >= 0 && py >= 0 && px < w && py < h) linePixels.set(py * w + px);
                }
            }
        }
        for (int i = linePixels.nextSetBit(0); i >= 0; i = linePixels.nextSetBit(i + 1)) {
            setPixel(i % w, i / w, color);
        }
        // Emptied for the next line.
        linePixels.clear();
    }

    public void setColor(int argb) { this.color = argb; }

    public void setLineWidth(int width) { this.lineWidth = Math.max(1, width); }

    public void setLineType(int type) { this.lineType = type; }

    public void setMixMode(int mix) { this.mixMode = mix; }

    /** Same as {@link #resize}. */
    public void setDimensions(int width, int height) {
        resize(width, height);
    }

    /** A new, empty canvas of that size (at least 1x1); the old drawing was for another size. */
    public void resize(int width, int height) {
        // The old context is disposed, so getGraphics must be called again after a resize.
        if (graphics != null) graphics.dispose();
        // BufferedImage rejects non-positive sizes, so both are held at 1 or more.
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        graphics = image.createGraphics();
    }

    /** Makes the whole canvas transparent. */
    public void clear() {
        // Only the pixels change; the window and mix are kept.
        Arrays.fill(pixels, 0);
    }

    /** The drawing context of the canvas (one, kept for the canvas's life). */
    public Graphics getGraphics() { return graphics; }

    public Image getImage() { return image; }

    /** The screen size in cells, which sets the GOCA coordinate space (9x16 units a cell). */
    public void setScreenDimensions(int cols, int rows) {
        transform.setScreenDimensions(cols, rows);
    }

    /**
     * The GOCA rectangle (16-bit signed values) that is mapped onto the whole canvas; an empty
     * one restores the default space centred on the screen.
     */
    public void setViewingWindow(int top, int left, int bottom, int right) {
        // Only the low 16 bits count, signed: 0xFFFF is -1.
        int t = (short) top, l = (short) left, b = (short) bottom, r = (short) right;
        // A window of zero height or width drops back to the whole screen.
        window = (t == b || l == r) ? null : new int[] {t, l, b, r};
    }

    /** The canvas pixel of a GOCA position, through the viewing window when one is set. */
    public Point toCanvas(int gx, int gy) {
        if (window != null) {
            int xMax = transform.getXMax(), yMax = transform.getYMax();
            // Linear from the window onto [-xMax, xMax] by [-yMax, yMax]: left 0, right 100 puts
            // gx 50 at 0. Top maps to yMax, and a window with top below bottom flips the picture.
            gx = (int) Math.round(-xMax + (gx - window[1]) * 2.0 * xMax / (window[3] - window[1]));
            gy = (int) Math.round(yMax - (window[0] - gy) * 2.0 * yMax / (window[0] - window[2]));
        }
        return transform.gocaToCanvasPixel(gx, gy, getCanvasWidth(), getCanvasHeight());
    }

    /** The GOCA position of a canvas pixel: the inverse of {@link #toCanvas}. */
    public Point toGoca(int px, int py) {
        Point p = transform.canvasPixelToGoca(px, py, getCanvasWidth(), getCanvasHeight());
        if (window != null) {
            int xMax = transform.getXMax(), yMax = transform.getYMax();
            // Rounding happens both ways, so a round trip through toCanvas can be off by a unit.
            p.x = (int) Math.round(window[1] + (p.x + xMax) * (window[3] - window[1]) / (2.0 * xMax));
            p.y = (int) Math.round(window[0] - (yMax - p.y) * (window[0] - window[2]) / (2.0 * yMax));
        }
        return p;
    }

    public void setProgramSymbolManager(ProgramSymbolManager psm) { this.programSymbolManager = psm; }

    /**
     * Draws symbol code of the loaded set lcid scaled into the box at (x, y) of w x h pixels,
     * its set pixels in argb (a triple-plane symbol in its own colours); false when the set has
     * no such symbol.
     */
    public boolean drawSymbol(int lcid, int code, int x, int y, int w, int h, int argb) {
        ProgramSymbolSet.SymbolSlot slot =
                programSymbolManager != null ? programSymbolManager.getSymbol(lcid, code) : null;
        // No manager, no such symbol, or an empty box gives false, and the caller then draws its
        // own glyph.
        if (slot == null || w <= 0 || h <= 0) return false;
        // Drawn through Graphics rather than setPixel, so the mix mode does not apply to symbols.
        graphics.drawImage(slot.getScaledImage(w, h, argb, 0), x, y, null);
        return true;
    }
}
