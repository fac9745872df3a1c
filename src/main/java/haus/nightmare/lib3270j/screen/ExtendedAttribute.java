package haus.nightmare.lib3270j.screen;

/**
 * One screen cell: a character (EBCDIC and Unicode) with its extended attributes, or, when fa is
 * set, a field attribute.
 */
public class ExtendedAttribute {
    /** Field attribute; 0 for a character cell. */
    public byte fa;
    /** EBCDIC character code. */
    public byte ec;
    /** Foreground colour (0 default, 0xF0-0xF7 host colours). */
    public byte fg;
    /** Background colour. */
    public byte bg;
    /** Highlighting: 1 blink, 2 reverse, 4 underscore, 8 intensify. */
    public byte gr;
    /** Character set (0 base, 4 APL / GE, 0x40-0xEF a programmed symbol set). */
    public byte cs;
    /** Outlining. */
    public byte ol;
    /** Transparency. */
    public byte tr;
    /** Double-byte character set mark. */
    public byte db;
    /** Validation. */
    public byte vl;
    /** Input control. */
    public byte ic;
    /** The character as shown. */
    public char ucs4;

    public void clear() {
        // ucs4 is a char and cannot join this chain of byte assignments, so it is cleared on its
        // own.
        fa = ec = fg = bg = gr = cs = ol = tr = db = vl = ic = 0;
        ucs4 = 0;
    }

    public boolean isFieldAttribute() {
        // Any non-zero fa marks an attribute cell; setting fa to 0 turns the cell back into a
        // character cell.
        return fa != 0;
    }

    /** Copies every value of another cell into this one. */
    public void copyFrom(ExtendedAttribute o) {
        // All twelve values are primitives, so the copy shares nothing with o.
        fa = o.fa; ec = o.ec; fg = o.fg; bg = o.bg; gr = o.gr; cs = o.cs;
        ol = o.ol; tr = o.tr; db = o.db; vl = o.vl; ic = o.ic; ucs4 = o.ucs4;
    }
}
