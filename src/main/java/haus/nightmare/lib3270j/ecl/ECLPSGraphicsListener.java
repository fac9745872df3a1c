package haus.nightmare.lib3270j.ecl;

/** Hears the graphics events of a presentation space. */
public interface ECLPSGraphicsListener {
    /**
     * The event tells the listener only which presentation space sent it.
     */
    void graphicsUpdated(ECLPSGraphicsEvent event);

    void graphicsEvent(ECLPSGraphicsEvent event);
}
