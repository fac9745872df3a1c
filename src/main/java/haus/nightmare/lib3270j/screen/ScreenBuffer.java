package haus.nightmare.lib3270j.screen;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;

/**
 * The 3270 presentation space: the live cells that the data stream and the keyboard change under
 * getRenderLock(), the default (24x80) and alternate sizes, the buffer and cursor addresses, and a
 * display snapshot that painting reads.
 */
public class ScreenBuffer {

    private final Object renderLock = new Object();

    /** A buffer whose alternate size is altRows x altCols; the default size is 24x80. */
    public ScreenBuffer(int altRows, int altCols) {
        throw new UnsupportedOperationException("TODO");
    }

    public Object getRenderLock() { return renderLock; }

    /** The translator that translateToUnicode uses. */
    public void setTranslator(EbcdicTranslator translator) { throw new UnsupportedOperationException("TODO"); }

    public int getRows() { throw new UnsupportedOperationException("TODO"); }
    public int getCols() { throw new UnsupportedOperationException("TODO"); }
    public int getMaxRows() { throw new UnsupportedOperationException("TODO"); }
    public int getMaxCols() { throw new UnsupportedOperationException("TODO"); }
    /** Rows of the display snapshot. */
    public int getDisplayRows() { throw new UnsupportedOperationException("TODO"); }
    /** Columns of the display snapshot. */
    public int getDisplayCols() { throw new UnsupportedOperationException("TODO"); }

    /** The live cell at addr (0 .. rows*cols-1). */
    public ExtendedAttribute getCell(int addr) { throw new UnsupportedOperationException("TODO"); }

    /**
     * Copies of the cells as last snapshotted by updateDisplaySnapshot, getDisplayRows() x
     * getDisplayCols() of them; painting reads these, never the live cells.
     */
    public ExtendedAttribute[] getDisplaySnapshot() { throw new UnsupportedOperationException("TODO"); }

    /**
     * For each snapshot cell, the field attribute of the field it lies in (0 on an unformatted
     * screen).
     */
    public int[] getDisplayFieldAttributes() { throw new UnsupportedOperationException("TODO"); }

    public int getBufferAddress() { throw new UnsupportedOperationException("TODO"); }
    public void setBufferAddress(int addr) { throw new UnsupportedOperationException("TODO"); }
    public int getCursorAddress() { throw new UnsupportedOperationException("TODO"); }
    public void setCursorAddress(int addr) { throw new UnsupportedOperationException("TODO"); }
    public int getCursorRow() { throw new UnsupportedOperationException("TODO"); }
    public int getCursorCol() { throw new UnsupportedOperationException("TODO"); }

    /** Clears every cell and selects the alternate (alt) or default size. */
    public void erase(boolean alt) { throw new UnsupportedOperationException("TODO"); }
    /** Erase/Reset: erase(alt) and the reply mode back to field mode. */
    public void eraseReset(boolean alt) { throw new UnsupportedOperationException("TODO"); }
    /** Clears every cell, keeping the size; addresses go to 0. */
    public void clear() { throw new UnsupportedOperationException("TODO"); }
    /** Nulls unprotected fields, resets their MDTs, cursor to the first unprotected field. */
    public void eraseAllUnprotected() { throw new UnsupportedOperationException("TODO"); }

    /** Sets each cell's ucs4 from its ec through the translator (DBCS runs included). */
    public void translateToUnicode() { throw new UnsupportedOperationException("TODO"); }
    public void markAllChanged() { throw new UnsupportedOperationException("TODO"); }
    public void updateDisplaySnapshot() { throw new UnsupportedOperationException("TODO"); }

    public boolean isFormatted() { throw new UnsupportedOperationException("TODO"); }
    public void setFormatted(boolean formatted) { throw new UnsupportedOperationException("TODO"); }
    /** Sets formatted from whether any field attribute is on the screen. */
    public void updateFormatted() { throw new UnsupportedOperationException("TODO"); }

    /** Address of the field attribute of the field holding addr, or -1 when unformatted. */
    public int findFieldAttribute(int addr) { throw new UnsupportedOperationException("TODO"); }
    /** The field attribute (unsigned) that governs addr, 0 when unformatted. */
    public int getFieldAttributeAt(int addr) { throw new UnsupportedOperationException("TODO"); }
    /**
     * First data address of the next unprotected field after addr (wrapping); 0 when there is
     * none, as Program Tab and Tab need.
     */
    public int findNextUnprotected(int addr) { throw new UnsupportedOperationException("TODO"); }

    public void setReplyMode(int mode) { throw new UnsupportedOperationException("TODO"); }
    public int getReplyMode() { throw new UnsupportedOperationException("TODO"); }

    public void createPartition(int pid, int rows, int cols) { throw new UnsupportedOperationException("TODO"); }
    public void destroyPartition(int pid) { throw new UnsupportedOperationException("TODO"); }
    public void activatePartition(int pid) { throw new UnsupportedOperationException("TODO"); }
    public void setActivePartition(int pid) { throw new UnsupportedOperationException("TODO"); }

    /** Size from a BIND image: rows x cols become the alternate size, defRows x 80 the default. */
    public void setScreenToBindSize(int ulx, int uly, int cols, int rows, int defRows) { throw new UnsupportedOperationException("TODO"); }
    public void setScrSizetoDefault(boolean alt) { throw new UnsupportedOperationException("TODO"); }

    /** Changes the alternate size, as a dynamic model or the settings ask. */
    public void setAlternateSize(int rows, int cols) { throw new UnsupportedOperationException("TODO"); }
}
