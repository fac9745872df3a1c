package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

/**
 * The Operator Information Area state: why input is inhibited, and whether the cursor is in a
 * numeric field.
 */
public class OIA {
    public static final int NONE = 0, SYSTEM = 1, NUMERIC = 2, PROTECTED = 3, OVERFLOW = 4,
            COMM_CHECK = 5, OPERATOR = 6;

    private final ScreenBuffer screen;
    /**
     * Starts as SYSTEM, so input is inhibited until something clears it.
     */
    private volatile int inputInhibited = SYSTEM;

    /** The OIA of a screen, whose cursor field the numeric flag reads. */
    public OIA(ScreenBuffer screen) {
        this.screen = screen;
    }

    /** 0 none, 1 system, 2 numeric, 3 protected, 4 overflow, 5 comm check, 6 operator. */
    public int getInputInhibited() { return inputInhibited; }

    public void setInputInhibited(int code) { this.inputInhibited = code; }

    /** True when the cursor is in a numeric input field, wherever the cursor was put from. */
    public boolean isNumeric() {
        // Under the render lock, so the cursor and its field attribute come from the same screen
        // state.
        synchronized (screen.getRenderLock()) {
            int cur = screen.getCursorAddress();
            int fa = screen.getFieldAttributeAt(cur);
            // A cursor on the attribute byte itself is in no field, and an unformatted screen is
            // never numeric.
            return screen.isFormatted() && !screen.getCell(cur).isFieldAttribute()
                    && !DS3270Constants.faIsProtected(fa) && DS3270Constants.faIsNumeric(fa);
        }
    }
}
