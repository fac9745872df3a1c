package haus.nightmare.lib3270j.charset;

/**
 * EBCDIC to Unicode and back for one host code page, through java.nio charsets (the JDK's, ICU4J's
 * for the rest); a page that no charset serves falls back to 037. DBCS pages decode SO/SI runs.
 */
public class EbcdicTranslator {

    public EbcdicTranslator(String codePage) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Switches to another code page in place, so every part that shares this translator follows. */
    public void setCodePage(String codePage) { throw new UnsupportedOperationException("TODO"); }

    /** The code page in use, e.g. "037" (after any fallback). */
    public String getCodePage() { throw new UnsupportedOperationException("TODO"); }

    /** The CGCS/CPGID pair the Character Sets query reply names for this page. */
    public int getCpgid() { throw new UnsupportedOperationException("TODO"); }

    public boolean isDbcs() { throw new UnsupportedOperationException("TODO"); }

    public char ebcdicToUnicode(int ebc) { throw new UnsupportedOperationException("TODO"); }

    /** The EBCDIC code of a character, or 0 when the page has none. */
    public int unicodeToEbcdic(char c) { throw new UnsupportedOperationException("TODO"); }

    /** The character of a double-byte code (two bytes, b1 high). */
    public char dbcsToUnicode(int b1, int b2) { throw new UnsupportedOperationException("TODO"); }

    /** The two-byte DBCS code of a character (high byte first), or -1 when it has none. */
    public int unicodeToDbcs(char c) { throw new UnsupportedOperationException("TODO"); }

    /** The APL / GE character of a code that follows Graphic Escape. */
    public char mapAPL(int ebc) { throw new UnsupportedOperationException("TODO"); }

    /** The GE code of an APL character, or -1. */
    public int unmapAPL(char c) { throw new UnsupportedOperationException("TODO"); }
}
