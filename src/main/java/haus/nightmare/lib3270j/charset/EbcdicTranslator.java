package haus.nightmare.lib3270j.charset;

import com.ibm.icu.charset.CharsetProviderICU;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import static haus.nightmare.lib3270j.protocol.DS3270Constants.EBC_SI;
import static haus.nightmare.lib3270j.protocol.DS3270Constants.EBC_SO;

/**
 * EBCDIC to Unicode and back for one host code page, through java.nio charsets (the JDK's, ICU4J's
 * for the rest); a page that no charset serves falls back to 037. DBCS pages decode SO/SI runs.
 * Single bytes go through 256-entry tables built once per page; double-byte codes are decoded on
 * first use and kept.
 */
public class EbcdicTranslator {

    private static final Logger log = Logger.getLogger(EbcdicTranslator.class.getName());

    /** Mixed (SBCS + DBCS) pages and the CPGID of their single-byte half. */
    private static final Map<String, Integer> DBCS_PAGES = Map.of("930", 290, "939", 1027,
            "935", 836, "1388", 836, "937", 37, "1371", 1159, "933", 833);

    /** The APL / GE characters of code page 310 as (code, character) pairs, underscored letters aside. */
    private static final String APL_PAIRS =
            "\u0070\u25CA\u0071\u2227\u0072\u00A8\u0073\u233B\u0074\u2378\u0075\u2377\u0076\u22A2"
            + "\u0077\u22A3\u0078\u2228\u0080\u223C\u0081\u2551\u0082\u2550\u0083\u23B8\u0084\u23B9"
            + "\u0085\u2502\u008A\u2191\u008B\u2193\u008C\u2264\u008D\u2308\u008E\u230A\u008F\u2192"
            + "\u0090\u2395\u0091\u258C\u0092\u2590\u0093\u2580\u0094\u2584\u0095\u2588\u009A\u2283"
            + "\u009B\u2282\u009C\u00A4\u009D\u25CB\u009E\u00B1\u009F\u2190\u00A0\u00AF\u00A1\u00B0"
            + "\u00A2\u2500\u00A3\u2022\u00AA\u2229\u00AB\u222A\u00AC\u22A5\u00AD\u005B\u00AE\u2265"
            + "\u00AF\u2218\u00B0\u237A\u00B1\u220A\u00B2\u2373\u00B3\u2374\u00B4\u2375\u00B6\u00D7"
            + "\u00B7\u2216\u00B8\u00F7\u00BA\u2207\u00BB\u2206\u00BC\u22A4\u00BD\u005D\u00BE\u2260"
            + "\u00BF\u2223\u00C0\u007B\u00C1\u207D\u00C2\u207A\u00C3\u220E\u00C4\u2514\u00C5\u250C"
            + "\u00C6\u251C\u00C7\u2534\u00C8\u00A7\u00CA\u2372\u00CB\u2371\u00CC\u2337\u00CD\u233D"
            + "\u00CE\u2342\u00CF\u2349\u00D0\u007D\u00D1\u207E\u00D2\u207B\u00D3\u253C\u00D4\u2518"
            + "\u00D5\u2510\u00D6\u2524\u00D7\u252C\u00D8\u00B6\u00DA\u2336\u00DB\u0021\u00DC\u2352"
            + "\u00DD\u234B\u00DE\u235E\u00DF\u235D\u00E0\u2261\u00E1\u2081\u00E2\u2082\u00E3\u2083"
            + "\u00E4\u2364\u00E5\u2365\u00E6\u236A\u00E7\u20AC\u00EA\u233F\u00EB\u2340\u00EC\u2235"
            + "\u00ED\u2296\u00EE\u2339\u00EF\u2355\u00F0\u2070\u00F1\u00B9\u00F2\u00B2\u00F3\u00B3"
            + "\u00F4\u2074\u00F5\u2075\u00F6\u2076\u00F7\u2077\u00F8\u2078\u00F9\u2079\u00FB\u236B"
            + "\u00FC\u2359\u00FD\u235F\u00FE\u234E";

    /** GE code to character; 0 where code page 310 has none. */
    private static final char[] APL = new char[256];

    static {
        // Reads the string two chars at a time, code then character, so its length must stay even
        // and every code below 256; a later pair for the same code overwrites an earlier one.
        for (int i = 0; i < APL_PAIRS.length(); i += 2) APL[APL_PAIRS.charAt(i)] = APL_PAIRS.charAt(i + 1);
        // Underscored A-Z, shown as the circled capitals.
        String rows = "\u0041\u0051\u0062";
        int letter = 0;
        for (int r = 0; r < rows.length(); r++) {
            // Each run fills codes until the low digit passes 9: 0x41 to 0x49 (9 letters), 0x51 to
            // 0x59 (9), then 0x62 to 0x69 (8), which makes 26.
            for (int c = rows.charAt(r); (c & 0x0F) <= 9 && letter < 26; c++) APL[c] = (char) (0x24B6 + letter++);
        }
    }

    /**
     * Volatile so other threads see a fully built Page; methods copy it to a local, so one call
     * uses one page even if setCodePage runs meanwhile.
     */
    private volatile Page page;

    /** The tables of one code page, replaced whole by setCodePage. */
    private static final class Page {
        final String name;
        final Charset charset;
        final boolean dbcs;
        final int cpgid;
        final char[] toUni = new char[256];
        /**
         * Indexed by char, so every char has a slot; 0 means the page has no code for it.
         */
        final byte[] fromUni = new byte[65536];
        /** Decoded double-byte codes; 0 where not yet decoded. */
        final char[] dbcsCache;

        Page(String name, Charset charset) {
            this.name = name;
            this.charset = charset;
            Integer sbcs = DBCS_PAGES.get(name);
            dbcs = sbcs != null;
            // Safe to parse: normalize leaves only digits.
            cpgid = dbcs ? sbcs : Integer.parseInt(name);
            dbcsCache = dbcs ? new char[65536] : null;
            CharsetDecoder dec = decoder(charset);
            for (int b = 0; b < 256; b++) {
                // On a DBCS page these are shift controls, not characters, so they stay 0.
                if (dbcs && (b == EBC_SO || b == EBC_SI)) continue;
                String s = decode(dec, new byte[] {(byte) b});
                // A byte that decodes to nothing or to several chars counts as unmappable.
                toUni[b] = s.length() == 1 ? s.charAt(0) : '\uFFFD';
            }
            // Downwards, so the lowest code of a character that two codes share wins; control
            // characters are never typed.
            for (int b = 255; b > 0; b--) {
                char c = toUni[b];
                if (c >= 0x20 && (c < 0x7F || c > 0x9F) && c != '\uFFFD') fromUni[c] = (byte) b;
            }
        }
    }

    public EbcdicTranslator(String codePage) {
        setCodePage(codePage);
    }

    /** Switches to another code page in place, so every part that shares this translator follows. */
    public void setCodePage(String codePage) {
        String name = normalize(codePage);
        Charset cs = name == null ? null : lookup(name);
        if (cs == null) {
            log.warning("No charset serves code page " + codePage + "; using 037");
            name = "037";
            cs = lookup(name);
        }
        page = new Page(name, cs);
    }

    /** "37", "037", "CP037" or "IBM-1047" to the digits with at least three places; null if none. */
    private static String normalize(String codePage) {
        if (codePage == null) return null;
        // "IBM-1047" gives "1047", "CP037" gives "037", and "0" gives "000"; more than five digits
        // gives null.
        String digits = codePage.replaceAll("\\D", "").replaceFirst("^0+(?=\\d)", "");
        if (digits.isEmpty() || digits.length() > 5) return null;
        return digits.length() < 3 ? "000".substring(digits.length()) + digits : digits;
    }

    /** The JDK's or ICU4J's charset for an EBCDIC page, or null. */
    private static Charset lookup(String name) {
        String n = name.replaceFirst("^0+", "");
        // For "037" this tries IBM037, IBM0037 and x-IBM37, then ICU4J's ibm-37.
        for (String alias : new String[] {"IBM" + name, "IBM0" + name, "x-IBM" + n}) {
            try {
                if (Charset.isSupported(alias)) return Charset.forName(alias);
            } catch (IllegalArgumentException e) {
                // not a legal charset name: try the next form
            }
        }
        return new CharsetProviderICU().charsetForName("ibm-" + n);
    }

    private static CharsetDecoder decoder(Charset cs) {
        return cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    private static String decode(CharsetDecoder dec, byte[] bytes) {
        try {
            // The decoder is reused for all 256 bytes, so state from the previous byte must be
            // cleared.
            dec.reset();
            return dec.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return "\uFFFD";
        }
    }

    /** The code page in use, e.g. "037" (after any fallback). */
    public String getCodePage() { return page.name; }

    /**
     * The CGCSGID the Character Sets query reply names for this page: GCSGID in the high 16 bits,
     * CPGID in the low 16 bits (the SBCS half of a DBCS page).
     */
    public int getCpgid() { return gcsgid(page.cpgid, page.name) << 16 | page.cpgid; }

    /**
     * The CGCSGID of the DBCS set of a DBCS page (as getCpgid), or 0 on an SBCS page. It names the
     * mixed page itself (e.g. 930), so the host can pick its SO/SI conversion from the reply.
     */
    public int getDbcsCpgid() {
        // For page 930 this is 0xFFFF0000 | 930, because the GCSGID is always 65535 here.
        return page.dbcs ? 0xFFFF << 16 | Integer.parseInt(page.name) : 0;
    }

    /** GCSGID 697 names the Latin-1 set and 695 the Latin-1 set with the euro; 65535 the others. */
    private static int gcsgid(int cpgid, String name) {
        // Names 1140 to 1149.
        if (name.matches("114\\d")) return 695;
        // Page 037 gives 697 << 16 | 37; a DBCS page is checked by its SBCS half, so 939 checks
        // 1027 and gets 65535.
        return Arrays.asList(37, 273, 277, 278, 280, 284, 285, 297, 500, 871, 1047).contains(cpgid)
                ? 697 : 0xFFFF;
    }

    public boolean isDbcs() { return page.dbcs; }

    /**
     * The mask turns a signed byte into an index from 0 to 255.
     */
    public char ebcdicToUnicode(int ebc) { return page.toUni[ebc & 0xFF]; }

    /** The EBCDIC code of a character, or 0 when the page has none. */
    public int unicodeToEbcdic(char c) { return page.fromUni[c] & 0xFF; }

    /** The character of a double-byte code (two bytes, b1 high). */
    public char dbcsToUnicode(int b1, int b2) {
        Page p = page;
        if (!p.dbcs) return ' ';
        int code = (b1 & 0xFF) << 8 | (b2 & 0xFF);
        char c = p.dbcsCache[code];
        // 0 marks "not decoded yet", so a code that decodes to U+0000 is decoded again on every
        // call.
        if (c == 0) {
            // Wrapped in SO and SI so the stateful decoder reads the two bytes as one double-byte
            // character.
            String s = decode(decoder(p.charset), new byte[] {EBC_SO, (byte) b1, (byte) b2, EBC_SI});
            c = s.length() == 1 ? s.charAt(0) : '\uFFFD';
            p.dbcsCache[code] = c;
        }
        return c;
    }

    /** The two-byte DBCS code of a character (high byte first), or -1 when it has none. */
    public int unicodeToDbcs(char c) {
        Page p = page;
        if (!p.dbcs) return -1;
        try {
            ByteBuffer bb = p.charset.newEncoder().encode(CharBuffer.wrap(new char[] {c}));
            // A double-byte character comes out as SO b1 b2 SI.
            if (bb.remaining() == 4 && bb.get(0) == EBC_SO) return (bb.get(1) & 0xFF) << 8 | (bb.get(2) & 0xFF);
        } catch (CharacterCodingException e) {
            // unmappable: no DBCS code
        }
        return -1;
    }

    /** The APL / GE character of a code that follows Graphic Escape. */
    public char mapAPL(int ebc) {
        char c = APL[ebc & 0xFF];
        // Codes with no APL character fall back to the page's own character.
        return c != 0 ? c : ebcdicToUnicode(ebc);
    }

    /** The GE code of an APL character, or -1. */
    public int unmapAPL(char c) {
        // Codes below 0x40 are never returned, and a character held by two codes gives the lower
        // one.
        for (int i = 0x40; i < 256; i++) {
            if (APL[i] == c) return i;
        }
        return -1;
    }
}
