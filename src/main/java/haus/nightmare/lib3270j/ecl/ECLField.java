package haus.nightmare.lib3270j.ecl;

/** One field of the presentation space: where it lies, its text and its attribute flags. */
public class ECLField {
    public int getStart() { throw new UnsupportedOperationException("TODO"); }
    public int getDataStart() { throw new UnsupportedOperationException("TODO"); }
    public int getEnd() { throw new UnsupportedOperationException("TODO"); }
    public int getLength() { throw new UnsupportedOperationException("TODO"); }
    public int getStartRow() { throw new UnsupportedOperationException("TODO"); }
    public int getStartCol() { throw new UnsupportedOperationException("TODO"); }
    public int getEndRow() { throw new UnsupportedOperationException("TODO"); }
    public int getEndCol() { throw new UnsupportedOperationException("TODO"); }
    public String getText() { throw new UnsupportedOperationException("TODO"); }
    public boolean isProtected() { throw new UnsupportedOperationException("TODO"); }
    public boolean isModified() { throw new UnsupportedOperationException("TODO"); }
    public boolean isNumeric() { throw new UnsupportedOperationException("TODO"); }
    public boolean isHighIntensity() { throw new UnsupportedOperationException("TODO"); }
    public boolean isHidden() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPenSelectable() { throw new UnsupportedOperationException("TODO"); }
}
