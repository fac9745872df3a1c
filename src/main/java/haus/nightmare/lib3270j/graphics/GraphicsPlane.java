package haus.nightmare.lib3270j.graphics;

import java.awt.Graphics;
import java.awt.Image;

/** An ARGB canvas that GOCA draws on. */
public class GraphicsPlane {

    /** The GOCA standard fill patterns as 8x8 bitmaps, a byte a row, bit 7 leftmost. */
    public static final byte[][] PATTERN_DATA = {};

    public GraphicsPlane(int width, int height) {
        throw new UnsupportedOperationException("TODO");
    }

    public int getCanvasWidth() { throw new UnsupportedOperationException("TODO"); }
    public int getCanvasHeight() { throw new UnsupportedOperationException("TODO"); }
    public void setPixel(int x, int y, int argb) { throw new UnsupportedOperationException("TODO"); }
    public void drawLine(int x1, int y1, int x2, int y2) { throw new UnsupportedOperationException("TODO"); }
    public void drawLine(double x1, double y1, double x2, double y2, int color, int type, int width) { throw new UnsupportedOperationException("TODO"); }
    public void setColor(int argb) { throw new UnsupportedOperationException("TODO"); }
    public void setLineWidth(int width) { throw new UnsupportedOperationException("TODO"); }
    public void setLineType(int type) { throw new UnsupportedOperationException("TODO"); }
    public void setMixMode(int mix) { throw new UnsupportedOperationException("TODO"); }
    public void setDimensions(int width, int height) { throw new UnsupportedOperationException("TODO"); }
    public void resize(int width, int height) { throw new UnsupportedOperationException("TODO"); }
    public void clear() { throw new UnsupportedOperationException("TODO"); }
    public Graphics getGraphics() { throw new UnsupportedOperationException("TODO"); }
    public Image getImage() { throw new UnsupportedOperationException("TODO"); }
    public void setScreenDimensions(int cols, int rows) { throw new UnsupportedOperationException("TODO"); }
    public void setViewingWindow(int top, int left, int bottom, int right) { throw new UnsupportedOperationException("TODO"); }
    public void setProgramSymbolManager(ProgramSymbolManager psm) { throw new UnsupportedOperationException("TODO"); }
}
