package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

/**
 * The presentation space of a session as the ECL API sees it: text by address, search, and the
 * graphics services. Text is read from the display snapshot, a row every getDisplayCols()
 * characters.
 */
public class ECLPS {

    private final Telnet3270Client client;
    private final DefaultPSGraphicsServices graphicsServices = new DefaultPSGraphicsServices(this);

    public ECLPS(Telnet3270Client client) {
        this.client = client;
    }

    public InputProcessor getInputProcessor() { return client.getInputProcessor(); }

    /** rows x cols of the screen. */
    public int getSize() {
        ScreenBuffer sb = client.getScreenBuffer();
        return sb.getDisplayRows() * sb.getDisplayCols();
    }

    /** length characters of screen text from address start (0-based); nulls read as spaces. */
    public String getString(int start, int length) {
        ExtendedAttribute[] cells = client.getScreenBuffer().getDisplaySnapshot();
        // Out-of-range bounds are clamped, so this never throws. A negative length, or a start
        // past the end, gives an empty string.
        int from = Math.max(0, start), to = Math.min(cells.length, start + length);
        StringBuilder sb = new StringBuilder(Math.max(0, to - from));
        for (int i = from; i < to; i++) sb.append(shown(cells[i]));
        return sb.toString();
    }

    /** The character a cell shows: nulls, attributes and controls as a space. */
    static char shown(ExtendedAttribute cell) {
        char c = cell.ucs4;
        // C0 and C1 controls become a space. Each cell maps to exactly one char, so string indexes
        // are screen addresses.
        return cell.isFieldAttribute() || c < ' ' || (c >= 0x7F && c <= 0x9F) ? ' ' : c;
    }

    /**
     * The address of the first match of text at or after (row, col) going forward (direction 1),
     * or at or before it going backward (2), wrapping around the screen; -1 when there is none.
     */
    public int searchString(String text, int row, int col, int direction, boolean ignoreCase) {
        // Empty or null text never matches.
        if (text == null || text.isEmpty()) return -1;
        // The whole screen is one string, so a match may run across the end of a row.
        String screen = getString(0, getSize());
        if (ignoreCase) {
            screen = lower(screen);
            text = lower(text);
        }
        int from = row * client.getScreenBuffer().getDisplayCols() + col;
        if (direction == 2) {
            // This finds a match starting at or before from. Failing that, it takes the last match
            // on the screen. Any direction other than 2 searches forward.
            int at = screen.lastIndexOf(text, from);
            return at >= 0 ? at : screen.lastIndexOf(text);
        }
        int at = screen.indexOf(text, from);
        // If nothing is found at or after from, the first match on the screen is the wrap-around
        // hit.
        return at >= 0 ? at : screen.indexOf(text);
    }

    /** Lower case char by char, so indexes stay those of the screen. */
    private static String lower(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    public DefaultPSGraphicsServices getGraphicsServices() { return graphicsServices; }
}
