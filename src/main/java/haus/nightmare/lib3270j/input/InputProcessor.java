package haus.nightmare.lib3270j.input;

import haus.nightmare.lib3270j.OIA;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.function.Consumer;

/**
 * The keyboard: typing into fields under the field rules (protected, numeric, overflow, insert
 * mode, MDT), cursor movement, the editing keys, and the AIDs with the inbound data they send.
 * In NVT mode characters go out as ASCII; in SSCP-LU mode Enter sends the typed text.
 */
public class InputProcessor {

    public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, OIA oia) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setTranslator(EbcdicTranslator translator) { throw new UnsupportedOperationException("TODO"); }

    /** 3270 inbound data (AIDs, read replies) goes out here. */
    public void setOutputSender(DataStreamProcessor.OutputSender sender) { throw new UnsupportedOperationException("TODO"); }

    /** Non-null while in NVT mode: typed text goes out here as ASCII, Enter as CR LF. */
    public void setNvtSender(Consumer<String> sender) { throw new UnsupportedOperationException("TODO"); }

    /** Non-null while in SSCP-LU mode: Enter sends the typed text (EBCDIC) here. */
    public void setSscpSender(Consumer<byte[]> sender) { throw new UnsupportedOperationException("TODO"); }

    public int getLastAid() { throw new UnsupportedOperationException("TODO"); }
    public void setLastAid(int aid) { throw new UnsupportedOperationException("TODO"); }

    public boolean isKeyboardLocked() { throw new UnsupportedOperationException("TODO"); }
    /** Locks (system lock in the OIA) or unlocks the keyboard. */
    public void setKeyboardLocked(boolean locked) { throw new UnsupportedOperationException("TODO"); }

    public boolean isInsertMode() { throw new UnsupportedOperationException("TODO"); }
    public void toggleInsertMode() { throw new UnsupportedOperationException("TODO"); }

    /** Types one character at the cursor; false when the field rules refused it. */
    public boolean typeChar(char c) { throw new UnsupportedOperationException("TODO"); }

    public void tab() { throw new UnsupportedOperationException("TODO"); }
    public void backTab() { throw new UnsupportedOperationException("TODO"); }
    public void newLine() { throw new UnsupportedOperationException("TODO"); }
    public void home() { throw new UnsupportedOperationException("TODO"); }
    public void cursorUp() { throw new UnsupportedOperationException("TODO"); }
    public void cursorDown() { throw new UnsupportedOperationException("TODO"); }
    public void cursorLeft() { throw new UnsupportedOperationException("TODO"); }
    public void cursorRight() { throw new UnsupportedOperationException("TODO"); }
    public void backspace() { throw new UnsupportedOperationException("TODO"); }
    public void delete() { throw new UnsupportedOperationException("TODO"); }
    public void eraseEOF() { throw new UnsupportedOperationException("TODO"); }
    public void eraseInput() { throw new UnsupportedOperationException("TODO"); }
    public void dup() { throw new UnsupportedOperationException("TODO"); }
    public void fieldMark() { throw new UnsupportedOperationException("TODO"); }
    /** Reset: unlocks the keyboard, clears an input-inhibit and insert mode. */
    public void reset() { throw new UnsupportedOperationException("TODO"); }
    /** Cursor Select on a pen-selectable field ('?' to '>' toggle, '&' or ' ' sends). */
    public void cursorSelect() { throw new UnsupportedOperationException("TODO"); }

    public void enter() { throw new UnsupportedOperationException("TODO"); }
    public void clear() { throw new UnsupportedOperationException("TODO"); }
    public void pf(int n) { throw new UnsupportedOperationException("TODO"); }
    public void pa(int n) { throw new UnsupportedOperationException("TODO"); }

    /** Sends an AID with the data it carries (short read for Clear and PA) and locks the keyboard. */
    public void sendAid(int aid, int cursorAddr) { throw new UnsupportedOperationException("TODO"); }

    /**
     * Read Modified (all=false) or Read Modified All inbound data: AID, cursor address, then SBA and
     * field data of each modified field, nulls dropped; a short read for Clear and the PA keys.
     */
    public byte[] buildReadModifiedInboundData(int aid, boolean all) { throw new UnsupportedOperationException("TODO"); }

    /** Sends a graphics-cursor pick at GOCA position (x, y) as a structured-field AID. */
    public void sendGraphicMouseAid(int x, int y, boolean button1, boolean release) { throw new UnsupportedOperationException("TODO"); }
}
