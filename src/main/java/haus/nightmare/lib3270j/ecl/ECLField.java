package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.protocol.DS3270Constants;

/**
 * One field of the presentation space: where it lies, its text and its attribute flags, as read
 * from the screen when the field list was asked for. Addresses are 0-based; start is the
 * attribute's address, dataStart the first data address and end the last (start when empty).
 */
public class ECLField {
    private final int start, dataStart, end, length, cols, fa;
    private final String text;

    ECLField(int start, int length, int size, int cols, int fa, String text) {
        this.start = start;
        // This wraps, so an attribute at the last address has its data starting at 0.
        this.dataStart = (start + 1) % size;
        // The data runs from start + 1 to start + length, modulo size. On 1920 cells, start 1915
        // and length 10 give end 5.
        this.end = length == 0 ? start : (start + length) % size;
        this.length = length;
        this.cols = cols;
        this.fa = fa;
        this.text = text;
    }

    public int getStart() { return start; }
    public int getDataStart() { return dataStart; }
    public int getEnd() { return end; }
    public int getLength() { return length; }
    public int getStartRow() { return start / cols; }
    public int getStartCol() { return start % cols; }
    /**
     * For a field that wraps, the end row can be less than the start row.
     */
    public int getEndRow() { return end / cols; }
    public int getEndCol() { return end % cols; }
    /** The field's data as shown, nulls as spaces. */
    public String getText() { return text; }
    public boolean isProtected() { return DS3270Constants.faIsProtected(fa); }
    public boolean isModified() { return DS3270Constants.faIsModified(fa); }
    public boolean isNumeric() { return DS3270Constants.faIsNumeric(fa); }
    public boolean isHighIntensity() { return DS3270Constants.faIsIntensified(fa); }
    public boolean isHidden() { return DS3270Constants.faIsHidden(fa); }
    public boolean isPenSelectable() { return DS3270Constants.faIsSelectable(fa); }
}
