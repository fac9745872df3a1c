package haus.nightmare.lib3270j.input;

import haus.nightmare.lib3270j.OIA;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.logging.Logger;

import static haus.nightmare.lib3270j.protocol.DS3270Constants.*;

/**
 * The keyboard: typing into fields under the field rules (protected, numeric, overflow, insert
 * mode, MDT), cursor movement, the editing keys, and the AIDs with the inbound data they send.
 * In NVT mode characters go out as ASCII; in SSCP-LU mode Enter sends the typed text.
 * <p>
 * Every change to the screen is made under the screen's render lock and ends with a fresh display
 * snapshot. An operator error (OIA 2, 3, 4 or 6) inhibits input until Reset; an AID locks the
 * keyboard (OIA 1) until the host restores it.
 */
public class InputProcessor {

    private static final Logger log = Logger.getLogger(InputProcessor.class.getName());

    /** Invariant EBCDIC codes of the selector-pen designators. */
    private static final int DESIG_QUERY = 0x6F, DESIG_SELECTED = 0x6E, DESIG_AMP = 0x50;

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final OIA oia;
    private volatile DataStreamProcessor.OutputSender outputSender;
    private volatile Consumer<String> nvtSender;
    private volatile Consumer<byte[]> sscpSender;
    /** The EBCDIC text typed in SSCP-LU mode since the last Enter. */
    private final ByteArrayOutputStream sscpInput = new ByteArrayOutputStream();
    private volatile int lastAid = AID_NO;
    private volatile boolean insertMode;

    public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, OIA oia) {
        this.screen = screen;
        this.translator = translator;
        this.oia = oia;
    }

    /** 3270 inbound data (AIDs, read replies) goes out here. */
    public void setOutputSender(DataStreamProcessor.OutputSender sender) { this.outputSender = sender; }

    /** Non-null while in NVT mode: typed text goes out here as ASCII, Enter as CR LF. */
    public void setNvtSender(Consumer<String> sender) { this.nvtSender = sender; }

    /** Non-null while in SSCP-LU mode: Enter sends the typed text (EBCDIC) here. */
    public void setSscpSender(Consumer<byte[]> sender) {
        // Text typed before the mode changed must not go out with the next Enter.
        synchronized (sscpInput) {
            sscpInput.reset();
        }
        this.sscpSender = sender;
    }

    public int getLastAid() { return lastAid; }
    public void setLastAid(int aid) { lastAid = aid; }

    /** True while the OIA shows an input-inhibit: the system lock of an AID or an error. */
    public boolean isKeyboardLocked() {
        return oia.getInputInhibited() != OIA.NONE;
    }

    /**
     * Locks (system lock in the OIA) or unlocks the keyboard. Unlocking clears only the system lock:
     * an operator error stays until Reset.
     */
    public void setKeyboardLocked(boolean locked) {
        if (locked) {
            oia.setInputInhibited(OIA.SYSTEM);
        } else if (oia.getInputInhibited() == OIA.SYSTEM) {
            oia.setInputInhibited(OIA.NONE);
        }
    }

    public boolean isInsertMode() { return insertMode; }
    public void toggleInsertMode() { insertMode = !insertMode; }

    /**
     * Types one character at the cursor; false when the field rules refused it. A character the
     * code page lacks goes in as a GE (APL) code, or on a DBCS page as a double-byte code inside
     * SO/SI. A numeric field takes digits, '.' and '-'.
     */
    public boolean typeChar(char c) {
        // Read once, so a sender cleared by another thread between the check and the call is never
        // used.
        Consumer<String> nvt = nvtSender;
        if (nvt != null) {
            nvt.accept(String.valueOf(c));
            return true;
        }
        int code = translator.unicodeToEbcdic(c);
        // SSCP-LU mode takes only single-byte codes, and it does not check the keyboard lock.
        if (sscpSender != null) return code != 0 && typeSscp(code);
        // A code of 0 means the code page has no mapping. Only digits, '.' and '-' pass a numeric
        // field.
        if (code != 0) return typeCodes(new int[] {code}, 0, Character.isDigit(c) || c == '.' || c == '-');
        int apl = translator.unmapAPL(c);
        // Character set 4 marks an APL code; inbound data sends it after Graphic Escape.
        if (apl >= 0) return typeCodes(new int[] {apl}, 4, false);
        int dbcs = translator.unicodeToDbcs(c);
        // The double-byte code is split into its high byte and its low byte.
        if (dbcs >= 0) return typeCodes(new int[] {dbcs >> 8, dbcs & 0xFF}, 0, false);
        log.fine("No code for character U+" + Integer.toHexString(c));
        return false;
    }

    /** SSCP-LU mode: the character goes on the unformatted screen and into the text Enter sends. */
    private boolean typeSscp(int code) {
        synchronized (screen.getRenderLock()) {
            int cur = screen.getCursorAddress();
            ExtendedAttribute cell = screen.getCell(cur);
            cell.fa = 0;
            cell.ec = (byte) code;
            cell.cs = 0;
            screen.setCursorAddress(cur + 1);
            refresh();
        }
        synchronized (sscpInput) {
            sscpInput.write(code);
        }
        return true;
    }

    /**
     * Puts codes (cs for each) at the cursor under the field rules; two codes are a DBCS character,
     * wrapped in SO/SI unless the cursor is already inside an SO/SI run.
     */
    private boolean typeCodes(int[] codes, int cs, boolean numericOk) {
        if (isKeyboardLocked()) return false;
        int error;
        synchronized (screen.getRenderLock()) {
            error = put(codes, cs, numericOk);
            if (error == OIA.NONE) refresh();
        }
        // The error is shown outside the render lock, after the screen is left unchanged.
        if (error != OIA.NONE) oia.setInputInhibited(error);
        return error == OIA.NONE;
    }

    /** The work of typeCodes under the render lock: an OIA code, NONE when the codes went in. */
    private int put(int[] codes, int cs, boolean numericOk) {
        int size = size();
        int cur = screen.getCursorAddress();
        int faAddr = screen.findFieldAttribute(cur);
        // The cursor on an attribute cell can take no character.
        if (faAddr == cur) {
            // On an attribute: just past an input field's end is an overflow, else protected.
            int prev = (cur - 1 + size) % size;
            boolean afterInput = !screen.getCell(prev).isFieldAttribute()
                    && !faIsProtected(screen.getFieldAttributeAt(prev));
            return afterInput ? OIA.OVERFLOW : OIA.PROTECTED;
        }
        // An unformatted screen counts as one unprotected field with attribute 0 that starts at
        // address 0.
        int fa = faAddr < 0 ? 0 : screen.getCell(faAddr).fa & 0xFF;
        if (faIsProtected(fa)) return OIA.PROTECTED;
        if (faIsNumeric(fa) && !numericOk) return OIA.NUMERIC;
        int start = faAddr < 0 ? 0 : faAddr + 1;
        int len = fieldLength(faAddr);
        // Example: a field starting at 81 with the cursor at 85 gives offset 4. The modulo covers
        // a field that wraps past the last address.
        int off = (cur - start + size) % size;
        boolean insert = insertMode;
        int cursorStep = codes.length;
        // A two-byte character that starts a run gets its own SO/SI, and the cursor steps only 3.
        // It then sits on the SI, so the next DBCS character extends the run.
        if (codes.length == 2) {
            int run = runState(start, off);
            if (run == 0) {
                codes = new int[] {EBC_SO, codes[0], codes[1], EBC_SI};
                cursorStep = 3;
            } else if (run == 2) {
                // On the run's SI the character is inserted, so the SI moves right instead of
                // being overwritten.
                insert = true;
            }
        }
        if (insert) {
            int nulls = 0;
            // Each inserted code uses up one null between the cursor and the field end, so there
            // must be a null for every code.
            for (int k = off; k < len; k++) {
                if (screen.getCell((start + k) % size).ec == 0) nulls++;
            }
            if (nulls < codes.length) return OIA.OVERFLOW;
        } else if (off + codes.length > len) {
            return OIA.OVERFLOW;
        }
        for (int k = 0; k < codes.length; k++) {
            // Every code shifts the field separately, which keeps the codes in their typed order.
            if (insert) shiftRight(start, off + k);
            ExtendedAttribute cell = screen.getCell((start + off + k) % size);
            cell.ec = (byte) codes[k];
            cell.cs = (byte) cs;
        }
        if (faAddr >= 0) screen.getCell(faAddr).fa |= FA_MODIFY;
        int next = (cur + cursorStep) % size;
        // When the typing reaches or passes the end of the field, the cursor leaves the field.
        if (faAddr >= 0 && off + cursorStep >= len) {
            // Past the field's end the cursor sits on the next attribute, or skips on when that
            // field is protected and numeric (autoskip).
            next = (start + len) % size;
            int nfa = screen.getCell(next).fa & 0xFF;
            // Protected plus numeric is the autoskip attribute, so the cursor skips on to the next
            // unprotected field.
            if (faIsProtected(nfa) && faIsNumeric(nfa)) next = screen.findNextUnprotected(next);
        }
        screen.setCursorAddress(next);
        return OIA.NONE;
    }

    /** 0 outside an SO/SI run at field offset off, 1 inside it, 2 on the SI that ends it. */
    private int runState(int start, int off) {
        int size = size();
        boolean in = false;
        // The run state is rebuilt from the field start every time; no state is kept between keys.
        for (int k = 0; k < off; k++) {
            int ec = screen.getCell((start + k) % size).ec & 0xFF;
            if (ec == EBC_SO) in = true;
            else if (ec == EBC_SI) in = false;
        }
        if (!in) return 0;
        return (screen.getCell((start + off) % size).ec & 0xFF) == EBC_SI ? 2 : 1;
    }

    /** Data cells of the field whose attribute is at faAddr (the whole screen for -1). */
    private int fieldLength(int faAddr) {
        int size = size();
        if (faAddr < 0) return size;
        int len = 0;
        while (len < size - 1 && !screen.getCell((faAddr + 1 + len) % size).isFieldAttribute()) len++;
        return len;
    }

    /** Opens a null cell at field offset off by moving the cells up to the first null right. */
    private void shiftRight(int start, int off) {
        int size = size();
        int nul = off;
        while (screen.getCell((start + nul) % size).ec != 0) nul++;
        for (int k = nul; k > off; k--) {
            screen.getCell((start + k) % size).copyFrom(screen.getCell((start + k - 1) % size));
        }
        nullCell((start + off) % size);
    }

    /** Tab: the first position of the next unprotected field (address 0 when there is none). */
    public void tab() {
        moveCursor(cur -> screen.isFormatted() ? screen.findNextUnprotected(cur) : 0);
    }

    /**
     * Backtab: the start of the cursor's unprotected field, or when already there, of the previous
     * unprotected field.
     */
    public void backTab() {
        moveCursor(cur -> {
            if (!screen.isFormatted()) return 0;
            int size = size();
            // Walks back to an unprotected attribute that has a data cell after it. The next !=
            // cur test makes Backtab from a field's first position reach the previous field.
            for (int k = 1; k < size; k++) {
                int a = (cur - k + size) % size;
                int next = (a + 1) % size;
                ExtendedAttribute c = screen.getCell(a);
                if (c.isFieldAttribute() && !faIsProtected(c.fa & 0xFF)
                        && !screen.getCell(next).isFieldAttribute() && next != cur) {
                    return next;
                }
            }
            // No such field lies behind the cursor, so the search goes forward from the cell just
            // before the cursor.
            return screen.findNextUnprotected((cur - 1 + size) % size);
        });
    }

    /** New Line: the first unprotected position from the start of the next row on. */
    public void newLine() {
        moveCursor(cur -> {
            int size = size();
            // Example: with 80 columns, cursor 85 gives 160. On the last row the modulo wraps the
            // result to 0.
            int from = (cur / screen.getCols() + 1) * screen.getCols() % size;
            if (!screen.isFormatted()) return from;
            // The attribute in effect at from, replaced as attributes are crossed during the scan.
            int fa = screen.getFieldAttributeAt(from);
            for (int k = 0; k < size; k++) {
                int a = (from + k) % size;
                ExtendedAttribute c = screen.getCell(a);
                if (c.isFieldAttribute()) fa = c.fa & 0xFF;
                else if (!faIsProtected(fa)) return a;
            }
            return 0;
        });
    }

    /** Home: the first position of the first unprotected field (0 when there is none). */
    public void home() {
        moveCursor(cur -> screen.isFormatted() ? screen.findNextUnprotected(size() - 1) : 0);
    }

    public void cursorUp() { moveCursor(cur -> cur - screen.getCols()); }
    public void cursorDown() { moveCursor(cur -> cur + screen.getCols()); }
    public void cursorLeft() { moveCursor(cur -> cur - 1); }
    public void cursorRight() { moveCursor(cur -> cur + 1); }

    private void moveCursor(IntUnaryOperator to) {
        // In NVT mode the host owns the cursor.
        if (nvtSender != null) return;
        synchronized (screen.getRenderLock()) {
            screen.setCursorAddress(to.applyAsInt(screen.getCursorAddress()));
        }
    }

    /**
     * Backspace: the cursor moves left; within an unprotected field it also deletes the character
     * there (the rest of the field moves left).
     */
    public void backspace() {
        if (nvtSender != null || isKeyboardLocked()) return;
        // In SSCP-LU mode the last typed byte is dropped too; with nothing typed the key does
        // nothing at all.
        if (sscpSender != null) {
            synchronized (sscpInput) {
                byte[] typed = sscpInput.toByteArray();
                if (typed.length == 0) return;
                sscpInput.reset();
                sscpInput.write(typed, 0, typed.length - 1);
            }
        }
        synchronized (screen.getRenderLock()) {
            int size = size();
            int cur = screen.getCursorAddress();
            int faAddr = screen.findFieldAttribute(cur);
            int prev = (cur - 1 + size) % size;
            // The cell is deleted only when the screen is unformatted, or when the cursor is past
            // its unprotected field's first position. Otherwise the cursor just moves left.
            if (faAddr < 0 || (faAddr != cur && faAddr != prev
                    && !faIsProtected(screen.getCell(faAddr).fa & 0xFF))) {
                screen.setCursorAddress(prev);
                deleteAt(prev, faAddr);
                refresh();
            } else {
                screen.setCursorAddress(prev);
            }
        }
    }

    /** Delete: removes the character at the cursor; the rest of the field moves left. */
    public void delete() {
        editField((cur, faAddr) -> deleteAt(cur, faAddr));
    }

    /** Erase EOF: nulls from the cursor to the end of its field. */
    public void eraseEOF() {
        editField((cur, faAddr) -> {
            int size = size();
            int start = faAddr < 0 ? 0 : faAddr + 1;
            int len = fieldLength(faAddr);
            for (int k = (cur - start + size) % size; k < len; k++) nullCell((start + k) % size);
        });
    }

    /** Erase Input: nulls every unprotected field, resets the MDTs, cursor to the first one. */
    public void eraseInput() {
        if (isKeyboardLocked() || nvtSender != null) return;
        synchronized (screen.getRenderLock()) {
            screen.eraseAllUnprotected();
            refresh();
        }
    }

    /** DUP: the DUP code at the cursor (numeric fields take it too), then Tab. */
    public void dup() {
        // The cursor tabs only when the DUP went in.
        if (nvtSender == null && sscpSender == null && typeCodes(new int[] {EBC_DUP}, 0, true)) tab();
    }

    /** Field Mark: the FM code at the cursor. */
    public void fieldMark() {
        if (nvtSender == null && sscpSender == null) typeCodes(new int[] {EBC_FM}, 0, true);
    }

    private interface FieldEdit {
        void apply(int cur, int faAddr);
    }

    /** Runs an edit of the cursor's field when it is unprotected, else shows PROTECTED. */
    private void editField(FieldEdit edit) {
        if (isKeyboardLocked() || nvtSender != null || sscpSender != null) return;
        boolean ok;
        synchronized (screen.getRenderLock()) {
            int cur = screen.getCursorAddress();
            int faAddr = screen.findFieldAttribute(cur);
            // The cursor on an attribute counts as protected.
            ok = faAddr < 0 || (faAddr != cur && !faIsProtected(screen.getCell(faAddr).fa & 0xFF));
            if (ok) {
                edit.apply(cur, faAddr);
                if (faAddr >= 0) screen.getCell(faAddr).fa |= FA_MODIFY;
                refresh();
            }
        }
        if (!ok) oia.setInputInhibited(OIA.PROTECTED);
    }

    /** Moves the field's cells after addr one left and nulls its last cell. */
    private void deleteAt(int addr, int faAddr) {
        int size = size();
        int start = faAddr < 0 ? 0 : faAddr + 1;
        int len = fieldLength(faAddr);
        // Example: a 10-cell field with the cursor at offset 3 moves offsets 4..9 to 3..8, then
        // nulls offset 9.
        for (int k = (addr - start + size) % size; k < len - 1; k++) {
            screen.getCell((start + k) % size).copyFrom(screen.getCell((start + k + 1) % size));
        }
        nullCell((start + len - 1) % size);
        if (faAddr >= 0) screen.getCell(faAddr).fa |= FA_MODIFY;
    }

    private void nullCell(int addr) {
        ExtendedAttribute c = screen.getCell(addr);
        c.ec = 0;
        c.cs = 0;
        c.ucs4 = 0;
    }

    /** Reset: unlocks the keyboard, clears an input-inhibit and insert mode. */
    public void reset() {
        insertMode = false;
        // A communication check outlasts Reset.
        if (oia.getInputInhibited() != OIA.COMM_CHECK) oia.setInputInhibited(OIA.NONE);
    }

    /**
     * Cursor Select on a pen-selectable field: a '?' designator becomes '>' (MDT on) and back
     * (MDT off); a '&amp;', space or null designator sets the MDT and sends the Select AID with the
     * screen's modified data. Elsewhere it is an operator error.
     */
    public void cursorSelect() {
        if (isKeyboardLocked() || nvtSender != null || sscpSender != null) return;
        boolean send = false, ok = false;
        synchronized (screen.getRenderLock()) {
            int faAddr = screen.findFieldAttribute(screen.getCursorAddress());
            if (faAddr >= 0 && faIsSelectable(screen.getCell(faAddr).fa & 0xFF)) {
                ExtendedAttribute fa = screen.getCell(faAddr);
                ExtendedAttribute desig = screen.getCell((faAddr + 1) % size());
                // The designator is the field's first cell. An attribute there reads as a null
                // designator.
                int d = desig.isFieldAttribute() ? 0 : desig.ec & 0xFF;
                ok = true;
                if (d == DESIG_QUERY) {
                    desig.ec = (byte) DESIG_SELECTED;
                    fa.fa |= FA_MODIFY;
                } else if (d == DESIG_SELECTED) {
                    desig.ec = (byte) DESIG_QUERY;
                    fa.fa &= ~FA_MODIFY;
                } else if (d == DESIG_AMP || d == EBC_SPACE || d == EBC_NULL) {
                    fa.fa |= FA_MODIFY;
                    send = true;
                } else {
                    ok = false;
                }
                refresh();
            }
        }
        // Shown outside the lock; a cursor on no selectable field is an operator error.
        if (!ok) oia.setInputInhibited(OIA.OPERATOR);
        if (send) sendAid(AID_SELECT, screen.getCursorAddress());
    }

    /** Enter: CR LF in NVT, the typed text in SSCP-LU mode, else the Enter AID. */
    public void enter() {
        Consumer<String> nvt = nvtSender;
        Consumer<byte[]> sscp = sscpSender;
        if (nvt != null) {
            nvt.accept("\r\n");
        } else if (sscp != null) {
            byte[] typed;
            synchronized (sscpInput) {
                typed = sscpInput.toByteArray();
                sscpInput.reset();
            }
            sscp.accept(typed);
        } else {
            keyAid(AID_ENTER);
        }
    }

    /** Clear: the Clear AID (short read) after clearing the screen; in SSCP-LU mode only the clear. */
    public void clear() {
        if (sscpSender != null) {
            synchronized (screen.getRenderLock()) {
                screen.clear();
                refresh();
            }
        } else {
            keyAid(AID_CLEAR);
        }
    }

    public void pf(int n) { keyAid(aidPF(n)); }
    public void pa(int n) { keyAid(aidPA(n)); }

    private void keyAid(int aid) {
        if (nvtSender != null || sscpSender != null || isKeyboardLocked()) return;
        sendAid(aid, screen.getCursorAddress());
    }

    /** Sends an AID with the data it carries (short read for Clear and PA) and locks the keyboard. */
    public void sendAid(int aid, int cursorAddr) {
        DataStreamProcessor.OutputSender sender = outputSender;
        byte[] data;
        synchronized (screen.getRenderLock()) {
            if (aid == AID_CLEAR) {
                // Clear empties the screen before the inbound data is built. That data is a short
                // read anyway.
                screen.erase(false);
                refresh();
            }
            // Built under the same lock as the erase, so the data matches the screen the host will
            // see.
            data = build(aid, false, cursorAddr);
            lastAid = aid;
        }
        insertMode = false;
        if (sender == null) {
            log.warning("No output sender: AID 0x" + Integer.toHexString(aid) + " dropped");
            return;
        }
        // Locked before sending, so a fast host answer that restores the keyboard comes after.
        setKeyboardLocked(true);
        sender.send3270Data(data);
    }

    /**
     * Read Modified (all=false) or Read Modified All inbound data: AID, cursor address, then SBA and
     * field data of each modified field, nulls dropped; a short read for Clear and the PA keys.
     */
    public byte[] buildReadModifiedInboundData(int aid, boolean all) {
        synchronized (screen.getRenderLock()) {
            return build(aid, all, screen.getCursorAddress());
        }
    }

    /** Read Modified All differs only in sending the fields for Clear and PA keys too. */
    private byte[] build(int aid, boolean all, int cursorAddr) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aid);
        // Clear and the PA keys send only the AID unless all fields are asked for.
        if (!all && isShortReadAid(aid)) return out.toByteArray();
        int rows = screen.getRows(), cols = screen.getCols(), size = rows * cols;
        out.writeBytes(encodeAddress(cursorAddr, rows, cols));
        if (!screen.isFormatted()) {
            // An unformatted screen sends every non-null cell, with no SBA orders.
            for (int i = 0; i < size; i++) writeData(out, screen.getCell(i));
            return out.toByteArray();
        }
        for (int i = 0; i < size; i++) {
            ExtendedAttribute fa = screen.getCell(i);
            if (!fa.isFieldAttribute() || !faIsModified(fa.fa & 0xFF)) continue;
            int start = (i + 1) % size;
            out.write(ORDER_SBA);
            out.writeBytes(encodeAddress(start, rows, cols));
            // The data ends at the next attribute, or back at this one on a screen with a single
            // field.
            for (int a = start; a != i && !screen.getCell(a).isFieldAttribute(); a = (a + 1) % size) {
                writeData(out, screen.getCell(a));
            }
        }
        return out.toByteArray();
    }

    /** A cell's code for inbound data: nulls dropped, APL characters after Graphic Escape. */
    private static void writeData(ByteArrayOutputStream out, ExtendedAttribute cell) {
        if (cell.ec == 0) return;
        if (cell.cs == 4) out.write(ORDER_GE);
        out.write(cell.ec & 0xFF);
    }

    /**
     * Sends a graphics-cursor pick at GOCA position (x, y) as a structured-field AID and locks the
     * keyboard: AID 0x88, then one structured field of 9 bytes: length (2), ID 0x0F, subtype 0x0F
     * (graphics cursor), flags (0x80 button 1, 0x40 release), x and y (16-bit signed).
     */
    public void sendGraphicMouseAid(int x, int y, boolean button1, boolean release) {
        DataStreamProcessor.OutputSender sender = outputSender;
        if (sender == null) {
            log.warning("No output sender: graphics pick dropped");
            return;
        }
        lastAid = AID_SF;
        setKeyboardLocked(true);
        // A length of 9 counts its own two bytes: 2 + ID + subtype + flags + 2 + 2. The
        // coordinates go high byte first as 16-bit two's complement.
        sender.send3270Data(new byte[] {(byte) AID_SF, 0, 9, 0x0F, 0x0F,
            (byte) ((button1 ? 0x80 : 0) | (release ? 0x40 : 0)), (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y});
    }

    private int size() {
        return screen.getRows() * screen.getCols();
    }

    /** After a change: characters translated and a new display snapshot (render lock held). */
    private void refresh() {
        screen.translateToUnicode();
        screen.updateDisplaySnapshot();
    }
}
