package haus.nightmare.lib3270j.ecl;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.EventObject;

/**
 * A graphics event of a presentation space: its type, and the image and area it concerns when
 * there are any.
 */
public class ECLPSGraphicsEvent extends EventObject {

    private final int type;
    private final transient Image image;
    private final Rectangle rect;

    public ECLPSGraphicsEvent(ECLPS source, int type) {
        this(source, type, null, null);
    }

    public ECLPSGraphicsEvent(ECLPS source, int type, Image image) {
        this(source, type, image, null);
    }

    public ECLPSGraphicsEvent(ECLPS source, int type, Image image, Rectangle rect) {
        // EventObject refuses a null source, and the services may run without a presentation space.
        super(source != null ? source : ECLPSGraphicsEvent.class);
        this.type = type;
        this.image = image;
        this.rect = rect;
    }

    public int getType() { return type; }

    public Image getImage() { return image; }

    public Rectangle getRectangle() { return rect; }
}
