package haus.nightmare.lib3270j.graphics;

/** GOCA constants: the colour table. */
public final class GocaConstants {
    private GocaConstants() {}

    /** ARGB by GOCA colour index. */
    public static final int[] GOCA_COLORS = {};

    public static int getGocaColorArgb(int index) { throw new UnsupportedOperationException("TODO"); }
}
