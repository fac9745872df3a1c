/*
 * Stands for a rectangular area of a parent AWT component, using the inherited Rectangle fields as
 * its position and size. paint first stores the given coordinates as those bounds and then calls
 * the paintHODView hook, which does nothing here, so subclasses supply the drawing. repaint asks
 * the parent to redraw just that area.
 */
package haus.nightmare.lib3270j.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Prostokątny fragment komponentu
 */
public class HODPart extends Rectangle implements Serializable
{
    protected Component hodParent;
    protected Font hodFont;
    protected Color foregroundColor, backgroundColor;
    protected Boolean isTransparent;
    /**
     * These are Boolean objects, and paint draws only on Boolean.TRUE, so a null visible counts as
     * hidden.
     */
    protected Boolean visible = true;

    protected HODPart(){}
    public HODPart(Component component)
    {
        this();
        setHODParent(component);
    }
    public HODPart(Component component, Dimension dimension)
    {
        super(dimension);
        setHODParent(component);
    }
    public HODPart(Component component, Rectangle bounds)
    {
        super(bounds);
        setHODParent(component);
    }
    public HODPart(HODPart part)
    {
        // The copy takes only the size, placing the new part at the origin. isTransparent and
        // visible are not copied.
        this(part.getHODParent(), part.getSize());
        setHODBackground(part.getHODBackground());
        setHODForeground(part.getHODForeground());
        setHODFont(part.getHODFont());
    }
    public Component getHODParent()
    {
        return hodParent;
    }
    public void setHODParent(Component component)
    {
        // A null component, or the one already held, is ignored, so a parent once set can be
        // replaced but never cleared.
        if (component != null && !(component.equals(this.hodParent)))
        {
            this.hodParent = component;
        }
    }
    public void repaint()
    {
        // Without a parent nothing is repainted. The region is whatever bounds the constructor or
        // the last paint set.
        if (hodParent != null)
        {
            hodParent.repaint(x, y, width, height);
        }
    }
    /**
     * The bounds are updated even when the part is hidden, so a later repaint targets the area
     * last passed in.
     */
    public void paint(Component comp, Graphics gr, int x, int y, int width, int height)
    {
        // set coordinates into our bounds
        setBounds(x, y, width, height);
        // paint ourself (if visible)
        if (Boolean.TRUE.equals(visible))
            paintHODView(gr);
    }
    protected void paintHODView(Graphics gr){}
    public Color getHODBackground()
    {
        return backgroundColor;
    }
    public void setHODBackground(Color color)
    {
        backgroundColor = color;
    }
    public Color getHODForeground()
    {
        return foregroundColor;
    }
    public void setHODForeground(Color color)
    {
        foregroundColor = color;
    }
    public Font getHODFont()
    {
        return hodFont;
    }
    public void setHODFont(Font font)
    {
        this.hodFont = font;
    }
    /**
     * Always reports zero insets, whatever the parent's border.
     */
    public Insets getInsets()
    {
        return new Insets(0, 0, 0, 0);
    }
}
