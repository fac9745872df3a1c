package haus.nightmare.lib3270j;

/**
 * The Operator Information Area state: why input is inhibited, and whether the cursor is in a
 * numeric field.
 */
public class OIA {
    public static final int NONE = 0, SYSTEM = 1, NUMERIC = 2, PROTECTED = 3, OVERFLOW = 4,
            COMM_CHECK = 5, OPERATOR = 6;

    private volatile int inputInhibited = SYSTEM;
    private volatile boolean numeric;

    /** 0 none, 1 system, 2 numeric, 3 protected, 4 overflow, 5 comm check, 6 operator. */
    public int getInputInhibited() { return inputInhibited; }

    public void setInputInhibited(int code) { this.inputInhibited = code; }

    /** True when the cursor is in a numeric field. */
    public boolean isNumeric() { return numeric; }

    public void setNumeric(boolean numeric) { this.numeric = numeric; }
}
