/*
 * Draws graphics onto a wrapped GraphicsPlane and keeps a bounding box of what has been drawn.
 * Color, line width, line type and mix mode are stored here and passed on to the delegate. Lines
 * use the delegate's own drawing, while arcs and images go through its Graphics with the current
 * color. Every drawing call then widens the shared HODBounds through updateHODBounds, and resize
 * and clear reset those bounds to the whole canvas.
 */
package haus.nightmare.lib3270j.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Płaszczyzna graficzna, na którą nanoszona jest grafika
 **/
public class HODGraphicsPlane
{
    /**
     * GraphicsPlane
     */
    private final GraphicsPlane delegate;

    /**
     * Obwiednia narysowanej grafiki
     */
    private final HODBounds bounds = new HODBounds();


    private Color currentColor = Color.GREEN;

    /**
     * GOCA color index passed to HODBitImage when drawing images. Only the int overload of
     * setHODGraphColor changes it, so after a Color is set, images keep the last indexed color.
     */
    private int currentColorIndex = 4;
    private int currentLineWidth = 1;
    private int currentLineType = 0;
    private int currentForegroundMix = 0;
    private int patternSymbol = 0;
    private int symbolSet = 0;

    /**
     * Konstruktor domyslny
     */
    public HODGraphicsPlane() {
        this(new GraphicsPlane(720, 512));
    }
    /**
     * Konstruktor
     * @param width Szerokość
     * @param height Wysokość
     */
    public HODGraphicsPlane(int width, int height)
    {
        this(new GraphicsPlane(width, height));
    }
    /**
     * A null delegate is replaced by a 720 by 512 plane. The bounds start out covering the whole
     * canvas, so drawing inside the canvas leaves them unchanged.
     */
    public HODGraphicsPlane(GraphicsPlane delegate)
    {
        this.delegate = delegate != null ? delegate : new GraphicsPlane(720, 512);
        this.bounds.set(0, 0, this.delegate.getCanvasWidth(), this.delegate.getCanvasHeight());
    }
    public GraphicsPlane getDelegate()
    {
        return delegate;
    }

    /**
     * Resize the graphics plane (image)
     * @param size What size we want.
     * @param wasGDDM Not used.
     *
     */
    public void resize(Dimension size, boolean wasGDDM)
    {
        // A null size is ignored. Otherwise the bounds are reset to the new size, dropping any
        // growth from earlier drawing.
        if (size == null) return;
        delegate.setDimensions(size.width, size.height);
        this.bounds.set(0, 0, size.width, size.height);
    }
    /**
     * Czyści płaszczyznę graficzną
     */
    public void clear()
    {
        delegate.clear();
        this.bounds.set(0, 0, delegate.getCanvasWidth(), delegate.getCanvasHeight());
    }
    public Graphics getHODGraphics()
    {
        return delegate.getGraphics();
    }
    public Image getHODImage()
    {
        return delegate.getImage();
    }
    public void setHODTemporaryGraphics(Graphics newGraphics)
    {
    }
    public void restoreHODGraphics()
    {
    }
    public void setHODGraphColor(int colorIndex)
    {
        this.currentColorIndex = colorIndex;
        int rgb = GocaConstants.getGocaColorArgb(colorIndex);
        this.currentColor = new Color(rgb, true);
        delegate.setColor(rgb);
    }
    public void setHODGraphColor(Color color)
    {
        if (color != null)
        {
            this.currentColor = color;
            delegate.setColor(color.getRGB());
        }
    }
    public void setHODLineWidth(int width)
    {
        // Widths below one are raised to one, so 0 or -3 both give a one pixel line.
        this.currentLineWidth = Math.max(1, width);
        delegate.setLineWidth(this.currentLineWidth);
    }
    public void setHODLineType(int lineType)
    {
        this.currentLineType = lineType;
        delegate.setLineType(lineType);
    }
    public void setHODPatternSym(int symbol, int set)
    {
        this.patternSymbol = symbol;
        this.symbolSet = set;
    }
    public void setHODForegroundMix(int mixMode)
    {
        this.currentForegroundMix = mixMode;
        delegate.setMixMode(mixMode);
    }
    public void drawHODLine(int x1, int y1, int x2, int y2)
    {
        delegate.drawLine(x1, y1, x2, y2);
        updateHODBounds(x1, y1);
        updateHODBounds(x2, y2);
    }
    public void drawHODLines(int[] xPoints, int[] yPoints, int nPoints)
    {
        if (xPoints == null || yPoints == null || nPoints < 2)
        {
            return;
        }
        // Joins each point to the previous one, giving nPoints - 1 segments. The loop also stops
        // at the end of the shorter array, so three points give two segments, but a two-element
        // yPoints limits it to one.
        for (int i = 1; i < nPoints && i < xPoints.length && i < yPoints.length; i++)
        {
            drawHODLine(xPoints[i - 1], yPoints[i - 1], xPoints[i], yPoints[i]);
        }
    }
    public void drawHODArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        Graphics graphics = delegate.getGraphics();
        if (graphics != null)
        {
            graphics.setColor(currentColor);
            graphics.drawArc(x, y, width, height, startAngle, arcAngle);
            // The bounds take the corners of the arc's enclosing rectangle, not the points the arc
            // passes through.
            updateHODBounds(x, y);
            updateHODBounds(x + width, y + height);
        }
    }
    public void fillHODArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        Graphics graphics = delegate.getGraphics();
        if (graphics != null)
        {
            graphics.setColor(currentColor);
            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
            updateHODBounds(x, y);
            updateHODBounds(x + width, y + height);
        }
    }
    public void drawHODImage(HODBitImage image, int x, int y, int width, int height)
    {
        if (image == null)
        {
            return;
        }
        // HODBitImage returns null for a zero or negative size, which ends the call with nothing
        // drawn.
        Image bitmap = image.getHODImage(width, height, currentColorIndex);
        if (bitmap == null)
        {
            return;
        }
        Graphics graphics = delegate.getGraphics();
        if (graphics != null)
        {
            graphics.drawImage(bitmap, x, y, null);
            updateHODBounds(x, y);
            updateHODBounds(x + width, y + height);
        }
    }
    public void fillHODArea(FillArea area)
    {
        if (area == null)
        {
            return;
        }
        int fillColor = currentColor.getRGB();
        area.fill(delegate, fillColor, 0, 16, false, 0, 0, 1, 0, 0, null);
        Rectangle areaBounds = area.getBounds();
        updateHODBounds(areaBounds.x, areaBounds.y);
        updateHODBounds(areaBounds.x + areaBounds.width, areaBounds.y + areaBounds.height);
    }
    /**
     * Each setter also recomputes the width or height of the bounds. With bounds spanning x 0 to
     * 720, a point at x 800 moves the lower right x to 800 and makes the width 801.
     */
    public void updateHODBounds(int x, int y)
    {
        // Grow the bounds so that they include the given point
        if (x < bounds.getHODUpperLeftX()) bounds.setHODUpperLeftX(x);
        if (y < bounds.getHODUpperLeftY()) bounds.setHODUpperLeftY(y);
        if (x > bounds.getHODLowerRightX()) bounds.setHODLowerRightX(x);
        if (y > bounds.getHODLowerRightY()) bounds.setHODLowerRightY(y);
    }
    /**
     * The live object is returned, so HODTransform.calculate, which scales it in place, changes
     * the plane's own bounds.
     */
    public HODBounds getHODBounds()
    {
        return bounds;
    }
}
