package haus.nightmare.lib3270j.graphics;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Loaded programmed symbol sets, by LCID; loads are staged until committed, so a Load
 * Programmed Symbols takes effect with the next command that writes or reads the screen.
 * A symbol is kept as a {@link ProgramSymbolSet.SymbolSlot}, one byte a pixel: 1 for a set pixel
 * of a single-plane set, the plane bits red 1, green 2, blue 4 for a triple-plane set. Its slot
 * is its character code, HODProgramSymbolManager.MIN_HOD_SLOT..MAX_HOD_SLOT.
 */
public class ProgramSymbolManager {

    private static final Logger log = Logger.getLogger(ProgramSymbolManager.class.getName());

    /** Default symbol cell, the 3270 character cell of the graphics plane. */
    private static final int DEFAULT_WIDTH = 9;
    private static final int DEFAULT_HEIGHT = 16;

    private final Map<Integer, ProgramSymbolSet> sets = new HashMap<>();
    private final Map<Integer, ProgramSymbolSet> staged = new HashMap<>();

    /** Load Programmed Symbols parameters (structured field 0x06 without its header). */
    public void loadps(byte[] parms) {
        if (parms != null) loadProgrammedSymbolSet(parms, 0, parms.length);
    }

    /**
     * Stages one Load Programmed Symbols load. Layout: flags (0x80 extended parameters follow,
     * 0x40 clear the set first), LCID (0x40..0xEF), ST the code of the first symbol; when
     * extended: K (the count of extended bytes, K included), LW cell width, LH cell height,
     * COLOR (0 single plane, else triple plane), further bytes up to K ignored. Then the symbols
     * from ST on, each LH rows of (LW + 7) / 8 bytes, bit 7 leftmost; a triple-plane symbol holds
     * three such bitmaps, the red, green and blue planes. A load of another plane type than the
     * set's replaces the set.
     */
    public synchronized void loadProgrammedSymbolSet(byte[] data, int off, int len) {
        // A load shorter than flags, LCID and ST, or reaching past the array, is dropped without a
        // log entry.
        if (data == null || len < 3 || off < 0 || off + len > data.length) return;
        int end = off + len;
        int flags = data[off] & 0xFF;
        int lcid = data[off + 1] & 0xFF;
        int code = data[off + 2] & 0xFF;
        int pos = off + 3;
        int width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;
        boolean triple = false;
        if ((flags & 0x80) != 0) {
            if (pos >= end) return;
            int k = data[pos] & 0xFF;
            if (k >= 2 && pos + 1 < end) width = data[pos + 1] & 0xFF;
            if (k >= 3 && pos + 2 < end) height = data[pos + 2] & 0xFF;
            if (k >= 4 && pos + 3 < end) triple = data[pos + 3] != 0;
            // K counts itself, so K = 4 skips K, LW, LH and COLOR; a K of 0 still skips the K
            // byte.
            pos += Math.max(1, k);
        }
        // A zero cell size would make every symbol zero bytes long, and the symbol loop would
        // never reach the end of the data.
        if (lcid < 0x40 || lcid > 0xEF || width == 0 || height == 0) {
            log.warning(String.format("Load PS refused: LCID 0x%02X, cell %dx%d", lcid, width, height));
            return;
        }
        ProgramSymbolSet set = staged.get(lcid);
        // A new staged set is made when none is staged yet, or when this load's plane type differs
        // from the staged one.
        if (set == null || set.isTriplePlane() != triple) {
            // Loads build on the staged set, else on the current one, while the plane type holds.
            ProgramSymbolSet old = set != null ? set : sets.get(lcid);
            set = new ProgramSymbolSet(triple);
            if (old != null && old.isTriplePlane() == triple) {
                for (int i = 0; i < ProgramSymbolSet.NUM_SLOTS; i++) set.setSlot(i, old.getSlot(i));
            }
            staged.put(lcid, set);
        }
        // Clearing happens after the copy, so the clear flag empties the staged set and leaves the
        // current set alone until commit.
        if ((flags & 0x40) != 0) set.clear();

        // Example: a 9x16 cell takes 2 bytes a row and 32 bytes a plane, so a triple-plane symbol
        // takes 96 bytes.
        int rowBytes = (width + 7) / 8;
        int planeBytes = rowBytes * height;
        int planes = triple ? 3 : 1;
        int loaded = 0;
        // Stops at the first symbol cut off by the end of the data, or past the last slot;
        // trailing bytes are ignored.
        for (; pos + planeBytes * planes <= end && code <= HODProgramSymbolManager.MAX_HOD_SLOT; code++) {
            byte[] pixels = new byte[width * height];
            for (int p = 0; p < planes; p++, pos += planeBytes) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Plane p sets bit p, so a pixel set in red and blue holds 5.
                        if ((data[pos + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0) pixels[y * width + x] |= 1 << p;
                    }
                }
            }
            set.setSlot(code - HODProgramSymbolManager.MIN_HOD_SLOT,
                    new ProgramSymbolSet.SymbolSlot(width, height, pixels, triple));
            loaded++;
        }
        log.fine(String.format("Load PS: LCID 0x%02X, %d symbols %dx%d%s staged", lcid, loaded, width, height,
                triple ? " triple-plane" : ""));
    }

    /** Makes the staged loads current. */
    public synchronized void commitStagedSymbols() {
        // Each committed LCID replaces its whole set; the staged set already carries the old slots
        // it was built on.
        sets.putAll(staged);
        staged.clear();
    }

    /** The symbol of character code slot in the set loaded as LCID set, or null. */
    public synchronized ProgramSymbolSet.SymbolSlot getSymbol(int set, int slot) {
        ProgramSymbolSet s = sets.get(set);
        // Character codes are turned into slot indexes, so code MIN_HOD_SLOT is index 0.
        return s != null ? s.getSlot(slot - HODProgramSymbolManager.MIN_HOD_SLOT) : null;
    }

    /** Drops every set, the staged ones too. */
    public synchronized void clearAll() {
        sets.clear();
        staged.clear();
    }
}
