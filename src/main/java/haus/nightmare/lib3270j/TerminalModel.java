package haus.nightmare.lib3270j;

/**
 * 3278 (mono) and 3279 (colour) models 2 to 5, and a dynamic model whose size comes from the
 * connection config.
 */
public enum TerminalModel {
    IBM_3278_2(2, 24, 80, false),
    IBM_3278_3(3, 32, 80, false),
    IBM_3278_4(4, 43, 80, false),
    IBM_3278_5(5, 27, 132, false),
    IBM_3279_2(2, 24, 80, true),
    IBM_3279_3(3, 32, 80, true),
    IBM_3279_4(4, 43, 80, true),
    IBM_3279_5(5, 27, 132, true),
    /**
     * Model number 0 and a 0 by 0 size; forModel skips this entry, so it is reached only by name,
     * and the real size comes from the config.
     */
    IBM_DYNAMIC(0, 0, 0, true);

    private final int model;
    private final int rows;
    private final int cols;
    private final boolean color;

    TerminalModel(int model, int rows, int cols, boolean color) {
        this.model = model;
        this.rows = rows;
        this.cols = cols;
        this.color = color;
    }

    /** Alternate screen rows; 0 for the dynamic model, whose size the config holds. */
    public int getRows() { return rows; }

    /** Alternate screen columns; 0 for the dynamic model. */
    public int getCols() { return cols; }

    public boolean isDynamic() { return this == IBM_DYNAMIC; }

    /** The TN3270E terminal type, e.g. IBM-3279-4-E; the dynamic model is IBM-DYNAMIC. */
    public String getTerminalType() {
        // For example IBM_3279_4 gives "IBM-3279-4-E"; the dynamic name has no "-E".
        return isDynamic() ? "IBM-DYNAMIC" : name().replace('_', '-') + "-E";
    }

    /** The model with that number (2 to 5), colour or not; other numbers throw. */
    public static TerminalModel forModel(int model, boolean color) {
        for (TerminalModel m : values()) {
            // 3278 and 3279 share model numbers, so the colour flag picks between them; model 0
            // never matches and throws.
            if (m.model == model && m.color == color && !m.isDynamic()) return m;
        }
        throw new IllegalArgumentException("No 3270 model " + model);
    }
}
