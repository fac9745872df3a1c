package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.input.InputProcessor;

/**
 * The presentation space of a session as the ECL API sees it: text by address, search, and the
 * graphics services.
 */
public class ECLPS {

    public ECLPS(Telnet3270Client client) {
        throw new UnsupportedOperationException("TODO");
    }

    public InputProcessor getInputProcessor() { throw new UnsupportedOperationException("TODO"); }

    /** rows x cols of the screen. */
    public int getSize() { throw new UnsupportedOperationException("TODO"); }

    /** length characters of screen text from address start (0-based); nulls read as spaces. */
    public String getString(int start, int length) { throw new UnsupportedOperationException("TODO"); }

    /**
     * The address of the first match of text at or after (row, col) going forward (direction 1),
     * or at or before it going backward (2), wrapping around the screen; -1 when there is none.
     */
    public int searchString(String text, int row, int col, int direction, boolean ignoreCase) { throw new UnsupportedOperationException("TODO"); }

    public DefaultPSGraphicsServices getGraphicsServices() { throw new UnsupportedOperationException("TODO"); }
}
