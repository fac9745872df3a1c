package haus.nightmare.lib3270j.ecl;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.EventObject;

/**
 * A graphics event of a presentation space. Listeners in this program only learn that an event
 * came and from which presentation space; the type, image and area the services pass are not
 * read by anyone, so they are not kept.
 */
public class ECLPSGraphicsEvent extends EventObject {

    public ECLPSGraphicsEvent(ECLPS source, int type) {
        // EventObject refuses a null source, and the services may run without a presentation space.
        super(source != null ? source : ECLPSGraphicsEvent.class);
    }

    /**
     * The image is dropped; the result equals the two-argument event.
     */
    public ECLPSGraphicsEvent(ECLPS source, int type, Image image) {
        this(source, type);
    }

    /**
     * The image and the area are dropped; the result equals the two-argument event.
     */
    public ECLPSGraphicsEvent(ECLPS source, int type, Image image, Rectangle rect) {
        this(source, type);
    }
}
