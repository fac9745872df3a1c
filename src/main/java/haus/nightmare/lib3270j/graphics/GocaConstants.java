package haus.nightmare.lib3270j.graphics;

/** GOCA constants: the colour table. */
public final class GocaConstants {
    /**
     * Constants only, never instantiated.
     */
    private GocaConstants() {}

    /**
     * ARGB by GOCA colour index: 0 the drawing default (green, as 3270 text is by default),
     * 1 blue, 2 red, 3 pink, 4 green, 5 turquoise, 6 yellow, 7 neutral (white on a dark screen),
     * 8 black (the background), 9 dark blue, 10 orange, 11 purple, 12 dark green,
     * 13 dark turquoise, 14 mustard, 15 grey, 16 brown.
     */
    public static final int[] GOCA_COLORS = {
        0xFF00FF00, 0xFF5078FF, 0xFFFF0000, 0xFFFF00FF, 0xFF00FF00, 0xFF00FFFF,
        0xFFFFFF00, 0xFFFFFFFF, 0xFF000000, 0xFF000080, 0xFFFF8000, 0xFF800080,
        0xFF008000, 0xFF008080, 0xFFC0A000, 0xFF808080, 0xFF804000
    };

    /** The ARGB of a GOCA colour index; an index outside the table gives the default colour. */
    public static int getGocaColorArgb(int index) {
        // Indexes 0 and 4 give the same green; -1 or 17 also give index 0's colour, 0xFF00FF00.
        return index >= 0 && index < GOCA_COLORS.length ? GOCA_COLORS[index] : GOCA_COLORS[0];
    }
}
