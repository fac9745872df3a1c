package haus.nightmare.lib3270j.screen;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The 3270 presentation space: the live cells that the data stream and the keyboard change under
 * getRenderLock(), the default (24x80) and alternate sizes, the buffer and cursor addresses, and a
 * display snapshot that painting reads.
 * <p>
 * Only the implicit partition 0 is drawn; partitions the host creates are noted by id.
 */
public class ScreenBuffer {

    private static final Logger log = Logger.getLogger(ScreenBuffer.class.getName());

    private static final int DEFAULT_ROWS = 24, DEFAULT_COLS = 80;

    private final Object renderLock = new Object();

    private int defRows = DEFAULT_ROWS, defCols = DEFAULT_COLS;
    private int altRows, altCols;
    private int rows = DEFAULT_ROWS, cols = DEFAULT_COLS;
    /**
     * Sized for the larger of both sizes and never shrunk; only the first rows*cols cells are in
     * use.
     */
    private ExtendedAttribute[] cells;
    private int bufferAddress, cursorAddress;
    private boolean formatted;
    private int replyMode;
    private EbcdicTranslator translator;

    /** Ids of the partitions the host created, so a use of another one is logged. */
    private final Set<Integer> partitions = new HashSet<>();

    /** Set by markAllChanged (and by size changes); updateDisplaySnapshot copies only then. */
    private boolean changed = true;
    /**
     * The snapshot arrays are replaced whole, never changed in place, so a painter holding an old
     * array keeps a consistent screen without the lock.
     */
    private volatile ExtendedAttribute[] snapshot;
    private volatile int[] snapshotFa;
    private volatile int snapRows, snapCols;

    /** A buffer whose alternate size is altRows x altCols; the default size is 24x80. */
    public ScreenBuffer(int altRows, int altCols) {
        // Allocates the cells the first snapshot reads; changed starts true, so that snapshot is
        // always made.
        setAlternateSize(altRows, altCols);
        updateDisplaySnapshot();
    }

    public Object getRenderLock() { return renderLock; }

    /** The translator that translateToUnicode uses and whose code page the query replies name. */
    public void setTranslator(EbcdicTranslator translator) { this.translator = translator; }
    public EbcdicTranslator getTranslator() { return translator; }

    public int getRows() { return rows; }
    public int getCols() { return cols; }
    public int getMaxRows() { return Math.max(defRows, altRows); }
    public int getMaxCols() { return Math.max(defCols, altCols); }
    /** Rows of the display snapshot. */
    public int getDisplayRows() { return snapRows; }
    /** Columns of the display snapshot. */
    public int getDisplayCols() { return snapCols; }

    /** The live cell at addr (0 .. rows*cols-1). */
    public ExtendedAttribute getCell(int addr) { return cells[addr]; }

    /**
     * Copies of the cells as last snapshotted by updateDisplaySnapshot, getDisplayRows() x
     * getDisplayCols() of them; painting reads these, never the live cells.
     */
    public ExtendedAttribute[] getDisplaySnapshot() { return snapshot; }

    /**
     * For each snapshot cell, the field attribute of the field it lies in (0 on an unformatted
     * screen).
     */
    public int[] getDisplayFieldAttributes() { return snapshotFa; }

    public int getBufferAddress() { return bufferAddress; }
    public void setBufferAddress(int addr) { bufferAddress = addr; }
    public int getCursorAddress() { return cursorAddress; }
    public void setCursorAddress(int addr) {
        int size = rows * cols;
        // Wraps both ways: with 1920 cells, -1 becomes 1919 and 1920 becomes 0.
        cursorAddress = ((addr % size) + size) % size;
    }
    public int getCursorRow() { return cursorAddress / cols; }
    public int getCursorCol() { return cursorAddress % cols; }

    /** Clears every cell and selects the alternate (alt) or default size. */
    public void erase(boolean alt) {
        // The cell array stays; only the size in use changes.
        rows = alt ? altRows : defRows;
        cols = alt ? altCols : defCols;
        clear();
    }

    /** Erase/Reset: erase(alt) and the reply mode back to field mode. */
    public void eraseReset(boolean alt) {
        erase(alt);
        replyMode = 0;
    }

    /** Clears every cell, keeping the size; addresses go to 0. */
    public void clear() {
        // Clears the whole array, including cells beyond the size in use.
        for (ExtendedAttribute c : cells) c.clear();
        bufferAddress = 0;
        cursorAddress = 0;
        formatted = false;
        changed = true;
    }

    /** Nulls unprotected fields, resets their MDTs, cursor to the first unprotected field. */
    public void eraseAllUnprotected() {
        int size = rows * cols;
        if (!formatted) {
            clear();
            return;
        }
        // Starts with the attribute that governs address 0, the last one on the screen, so cells
        // before the first attribute belong to the field that wraps around the end.
        int fa = getFieldAttributeAt(0);
        for (int i = 0; i < size; i++) {
            ExtendedAttribute c = cells[i];
            if (c.isFieldAttribute()) {
                fa = c.fa & 0xFF;
                // Protected fields keep their MDT.
                if (!DS3270Constants.faIsProtected(fa)) c.fa &= ~DS3270Constants.FA_MODIFY;
            } else if (!DS3270Constants.faIsProtected(fa)) {
                // Only the character and its set are nulled; colour and highlighting stay.
                c.ec = 0;
                c.ucs4 = 0;
                c.cs = 0;
            }
        }
        // Starting at the last cell also finds an attribute there, whose field begins at 0. With
        // no unprotected field the cursor goes to 0.
        cursorAddress = findNextUnprotected(size - 1);
        changed = true;
    }

    /**
     * Sets each cell's ucs4 from its ec through the translator. GE cells (cs 4) get their APL
     * character; DUP and FM show as '*' and ';'. On a DBCS page each SO..SI run (ended at a field
     * attribute too) decodes byte pairs: the left cell of a pair holds the character with db 1, the
     * right cell holds 0 with db 2; the SO and SI cells show blank.
     */
    public void translateToUnicode() {
        if (translator == null) return;
        // Marked changed before the loop, since any cell may be rewritten.
        changed = true;
        int size = rows * cols;
        boolean dbcs = translator.isDbcs();
        boolean inRun = false;
        for (int i = 0; i < size; i++) {
            ExtendedAttribute c = cells[i];
            if (c.isFieldAttribute()) {
                inRun = false;
                c.ucs4 = ' ';
                continue;
            }
            int ec = c.ec & 0xFF;
            // db is reset on every character cell so marks from an earlier pair do not linger.
            c.db = 0;
            if (dbcs && (ec == DS3270Constants.EBC_SO || ec == DS3270Constants.EBC_SI)) {
                inRun = ec == DS3270Constants.EBC_SO;
                c.ucs4 = ' ';
            } else if (inRun && i + 1 < size && !cells[i + 1].isFieldAttribute()
                    && (cells[i + 1].ec & 0xFF) != DS3270Constants.EBC_SI) {
                c.ucs4 = translator.dbcsToUnicode(ec, cells[i + 1].ec & 0xFF);
                c.db = 1;
                // Skips the right cell so it is not translated again.
                ExtendedAttribute right = cells[++i];
                right.ucs4 = 0;
                right.db = 2;
            } else if (c.cs == 4) {
                c.ucs4 = translator.mapAPL(ec);
            } else if (ec == 0) {
                c.ucs4 = 0;
            } else if (ec == DS3270Constants.EBC_DUP) {
                c.ucs4 = '*';
            } else if (ec == DS3270Constants.EBC_FM) {
                c.ucs4 = ';';
            } else {
                c.ucs4 = translator.ebcdicToUnicode(ec);
            }
        }
    }

    /** Marks the whole screen changed, so the next updateDisplaySnapshot copies it. */
    public void markAllChanged() { changed = true; }

    /** Copies the live cells and their field attributes into a new display snapshot when changed. */
    public void updateDisplaySnapshot() {
        synchronized (renderLock) {
            if (!changed) return;
            int size = rows * cols;
            ExtendedAttribute[] snap = new ExtendedAttribute[size];
            int[] fas = new int[size];
            // Uses the same wrapping start as eraseAllUnprotected: with a single attribute at 100,
            // cells 0 to 99 get its value too.
            int fa = getFieldAttributeAt(0);
            for (int i = 0; i < size; i++) {
                // Fresh arrays and copies every time, so painting never sees a live cell.
                snap[i] = new ExtendedAttribute();
                snap[i].copyFrom(cells[i]);
                if (cells[i].isFieldAttribute()) fa = cells[i].fa & 0xFF;
                fas[i] = fa;
            }
            snapshot = snap;
            snapshotFa = fas;
            snapRows = rows;
            snapCols = cols;
            changed = false;
        }
    }

    public boolean isFormatted() { return formatted; }
    public void setFormatted(boolean formatted) { this.formatted = formatted; }

    /** Sets formatted from whether any field attribute is on the screen. */
    public void updateFormatted() {
        int size = rows * cols;
        for (int i = 0; i < size; i++) {
            if (cells[i].isFieldAttribute()) {
                formatted = true;
                return;
            }
        }
        formatted = false;
    }

    /**
     * Address of the field attribute of the field holding addr (addr itself when it is an
     * attribute), or -1 when unformatted.
     */
    public int findFieldAttribute(int addr) {
        int size = rows * cols;
        for (int k = 0; k < size; k++) {
            // Walks backwards with wrap: from 5 on a 1920-cell screen, k = 6 looks at 1919.
            int a = ((addr - k) % size + size) % size;
            if (cells[a].isFieldAttribute()) return a;
        }
        return -1;
    }

    /** The field attribute (unsigned) that governs addr, 0 when unformatted. */
    public int getFieldAttributeAt(int addr) {
        int a = findFieldAttribute(addr);
        return a < 0 ? 0 : cells[a].fa & 0xFF;
    }

    /**
     * First data address of the next unprotected field after addr (wrapping); 0 when there is
     * none, as Program Tab and Tab need. An unprotected attribute at addr itself counts, so a
     * cursor on it goes to its own field; empty fields are skipped.
     */
    public int findNextUnprotected(int addr) {
        int size = rows * cols;
        for (int k = 0; k < size; k++) {
            int a = (addr + k) % size;
            ExtendedAttribute c = cells[a];
            int next = (a + 1) % size;
            // An unprotected attribute followed directly by another attribute is an empty field
            // and is skipped.
            if (c.isFieldAttribute() && !DS3270Constants.faIsProtected(c.fa & 0xFF)
                    && !cells[next].isFieldAttribute()) {
                // next wraps to 0 for an attribute in the last cell.
                return next;
            }
        }
        return 0;
    }

    public void setReplyMode(int mode) { replyMode = mode; }
    public int getReplyMode() { return replyMode; }

    /** Notes partition pid; only the implicit partition 0 is shown, so its size is not kept. */
    public void createPartition(int pid, int rows, int cols) {
        partitions.add(pid);
    }

    public void destroyPartition(int pid) {
        partitions.remove(pid);
    }

    public void activatePartition(int pid) { setActivePartition(pid); }

    public void setActivePartition(int pid) {
        // Partitions 0 and 0xFF are used without a log entry.
        if (pid != 0 && pid != 0xFF && !partitions.contains(pid)) {
            log.fine("Partition " + pid + " was never created; it is used as the implicit one");
        }
    }

    /** Size from a BIND image: rows x cols become the alternate size, defRows x 80 the default. */
    public void setScreenToBindSize(int ulx, int uly, int cols, int rows, int defRows) {
        // Only a positive defRows changes the default height; the default width stays.
        // Non-positive rows or cols keep the old alternate size.
        if (defRows > 0) this.defRows = defRows;
        if (rows > 0 && cols > 0) setAlternateSize(rows, cols);
        // The screen is always cleared at the default size.
        erase(false);
    }

    /** Selects the default (or with alt, the alternate) size and clears the screen. */
    public void setScrSizetoDefault(boolean alt) { erase(alt); }

    /** Sets the alternate size (24x80 for none); the cells grow to hold the larger of the two sizes. */
    private void setAlternateSize(int rows, int cols) {
        // Non-positive values select 24x80.
        altRows = rows > 0 ? rows : DEFAULT_ROWS;
        altCols = cols > 0 ? cols : DEFAULT_COLS;
        // Max rows times max cols, each taken on its own, so default 24x80 with alternate 27x132
        // needs 27*132 = 3564 cells.
        int size = getMaxRows() * getMaxCols();
        if (cells == null || cells.length < size) {
            ExtendedAttribute[] grown = new ExtendedAttribute[size];
            for (int i = 0; i < size; i++) {
                // Existing cell objects are kept, so their contents survive the growth.
                grown[i] = cells != null && i < cells.length ? cells[i] : new ExtendedAttribute();
            }
            cells = grown;
        }
    }
}
