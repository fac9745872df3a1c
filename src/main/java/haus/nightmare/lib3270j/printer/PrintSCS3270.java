package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * A 3287 printer: SCS data and LU3 screen prints become text lines and pages, handed to whoever
 * listens.
 * <p>
 * SCS positions are counted as the printer does: print positions 1..MPP across a line and lines
 * 1..MPL down a form. A line goes to the listeners once the print position leaves it; lines skipped
 * over (blank lines, the top margin) go out as empty lines before the next one that holds text.
 */
public class PrintSCS3270 {

    private static final Logger log = Logger.getLogger(PrintSCS3270.class.getName());

    /** Hears each finished line and the end of each page. */
    public interface PrintListener {
        void onLine(String line);

        void onPageEnd();
    }

    // SCS control codes.
    private static final int VCS = 0x04, HT = 0x05, RNL = 0x06, GE = 0x08, VT = 0x0B, FF = 0x0C,
            CR = 0x0D, SO = 0x0E, SI = 0x0F, ENP = 0x14, NL = 0x15, BS = 0x16, IRS = 0x1E,
            INP = 0x24, LF = 0x25, SA = 0x28, CSP = 0x2B, IR = 0x33, PP = 0x34, TRN = 0x35,
            RFF = 0x3A, RSP = 0x41;
    // CSP classes, and the Presentation Position functions.
    private static final int SHF = 0xC1, SVF = 0xC2;
    private static final int AHPP = 0xC0, RHPP = 0xC8, AVPP = 0xC4, RVPP = 0x4C;
    /** The line length until Set Horizontal Format gives one. */
    private static final int DEFAULT_MPP = 132;

    private final EbcdicTranslator translator;
    private final List<PrintListener> listeners = new CopyOnWriteArrayList<>();
    /** The line at the print position; index 0 is print position 1. */
    private final StringBuilder line = new StringBuilder();
    /** A control sequence cut off at the end of the last record, finished by the next. */
    private byte[] pending = new byte[0];

    /**
     * Margins are print positions, 1-based like col.
     */
    private int lm = 1, rm = DEFAULT_MPP;
    /** Top and bottom margin; the bottom 0 until Set Vertical Format gives one: only FF ends a page. */
    private int tm = 1, bm;
    private int[] hTabs = {}, vTabs = {};
    /**
     * printed counts the lines of this page already handed on.
     */
    private int col = 1, lineNo = 1, printed;
    private boolean pageUsed, inhibited, dbcs;

    public PrintSCS3270(EbcdicTranslator translator) {
        this.translator = translator;
    }

    public void addPrintListener(PrintListener l) {
        listeners.add(l);
    }

    /** Prints SCS data; a control sequence may be split across calls. */
    public synchronized void processHostData(byte[] data, int off, int len) {
        byte[] b = data;
        int i = off, end = off + len;
        // The cut-off sequence is put in front of the new data, and the indexes then refer to the
        // joined array.
        if (pending.length > 0) {
            b = Arrays.copyOf(pending, pending.length + len);
            System.arraycopy(data, off, b, pending.length, len);
            i = 0;
            end = b.length;
            pending = new byte[0];
        }
        while (i < end) {
            int n = step(b, i, end);
            if (n < 0) {
                // step returns -1 before it acts, so the kept bytes are obeyed exactly once with
                // the next record.
                pending = Arrays.copyOfRange(b, i, end);
                return;
            }
            i += n;
        }
    }

    /** Obeys the code at b[i]; returns the bytes it takes, or -1 when its sequence is cut off. */
    private int step(byte[] b, int i, int end) {
        int c = b[i] & 0xFF;
        int avail = end - i;
        // In a DBCS run every code from 0x40 on is the first byte of a pair; controls below 0x40
        // still act.
        if (dbcs && c >= 0x40) {
            if (avail < 2) return -1;
            graphic(translator.dbcsToUnicode(c, b[i + 1] & 0xFF), 2);
            return 2;
        }
        switch (c) {
            case NL: case RNL: case IRS: case IR:
                moveDown(1);
                col = lm;
                return 1;
            case CR: col = lm; return 1;
            case LF: moveDown(1); return 1;
            case FF: case RFF:
                // At the top of a fresh form there is nothing to eject.
                if (pageUsed) endPage();
                return 1;
            case HT: {
                int t = nextStop(hTabs, col);
                // With no stop to the right, the position moves one.
                col = t > 0 ? t : col + 1;
                return 1;
            }
            case VT: {
                int t = nextStop(vTabs, lineNo);
                // With no stop below, the position moves one line.
                moveDown(t > 0 ? t - lineNo : 1);
                return 1;
            }
            case BS: col = Math.max(1, col - 1); return 1;
            case INP: inhibited = true; return 1;
            case ENP: inhibited = false; return 1;
            // SO starts a DBCS run only when the code page has double-byte characters.
            case SO: dbcs = translator.isDbcs(); return 1;
            case SI: dbcs = false; return 1;
            case RSP: graphic(' ', 1); return 1;
            case GE:
                if (avail < 2) return -1;
                graphic(translator.mapAPL(b[i + 1] & 0xFF), 1);
                return 2;
            case VCS:
                // VCS and its parameter byte are skipped.
                return avail < 2 ? -1 : 2;
            case SA: case PP:
                if (avail < 3) return -1;
                // Set Attribute is skipped with its two bytes.
                if (c == PP) position(b[i + 1] & 0xFF, b[i + 2] & 0xFF);
                return 3;
            case TRN: {
                // Transparent: a count, then that many bytes printed as they are, no controls.
                if (avail < 2 || avail < 2 + (b[i + 1] & 0xFF)) return -1;
                for (int k = 0; k < (b[i + 1] & 0xFF); k++) {
                    graphic(translator.ebcdicToUnicode(b[i + 2 + k] & 0xFF), 1);
                }
                return 2 + (b[i + 1] & 0xFF);
            }
            case CSP: {
                // CSP, class, then a count that includes itself and the parameters after it.
                if (avail < 3) return -1;
                // A count of 0 is taken as 1 so that step always moves on. Example: 2B C1 04 84 05
                // 85 gives MPP 132, LM 5, RM 133, capped to 132.
                int n = Math.max(1, b[i + 2] & 0xFF);
                if (avail < 2 + n) return -1;
                format(b[i + 1] & 0xFF, b, i + 3, n - 1);
                return 2 + n;
            }
            default:
                // The other controls below 0x40 print nothing.
                if (c >= 0x40) graphic(translator.ebcdicToUnicode(c), 1);
                return 1;
        }
    }

    /** Set Horizontal / Vertical Format; a parameter left out or 0 takes its default. */
    private void format(int cls, byte[] b, int p, int n) {
        if (cls == SHF) {
            int mpp = param(b, p, n, 0, DEFAULT_MPP);
            lm = param(b, p, n, 1, 1);
            rm = Math.min(param(b, p, n, 2, mpp), mpp);
            // Margins that cross put the left margin back at position 1.
            if (lm > rm) lm = 1;
            hTabs = stops(b, p + 3, n - 3);
            col = Math.max(col, lm);
        } else if (cls == SVF) {
            int mpl = param(b, p, n, 0, 0);
            tm = Math.min(param(b, p, n, 1, 1), Math.max(mpl, 1));
            // Without MPL the bottom margin stays 0, so only FF ends a page.
            bm = Math.min(param(b, p, n, 2, mpl), mpl);
            vTabs = stops(b, p + 3, n - 3);
        } else {
            log.fine(() -> String.format("SCS control sequence 2B %02X skipped", cls));
        }
    }

    /** Presentation Position: absolute or relative, across or down. */
    private void position(int fn, int n) {
        switch (fn) {
            case AHPP: col = Math.max(1, n); break;
            // A relative move may pass the right margin. The next character then wraps.
            case RHPP: col += n; break;
            case RVPP: moveDown(n); break;
            case AVPP:
                // A line above the print position lies on the next form.
                if (n < lineNo) endPage();
                // The current line itself needs no move.
                if (n > lineNo) moveDown(n - lineNo);
                break;
            default: log.fine(() -> String.format("SCS PP function %02X skipped", fn));
        }
    }

    private static int param(byte[] b, int p, int n, int k, int def) {
        // A parameter of 0 means the default, as a missing one does.
        return k < n && b[p + k] != 0 ? b[p + k] & 0xFF : def;
    }

    private static int[] stops(byte[] b, int p, int n) {
        int[] t = new int[Math.max(0, n)];
        for (int k = 0; k < t.length; k++) t[k] = b[p + k] & 0xFF;
        // Stops of 0 are dropped and the rest sorted, so nextStop can take the first larger one.
        return Arrays.stream(t).filter(v -> v > 0).sorted().toArray();
    }

    private static int nextStop(int[] stops, int pos) {
        for (int s : stops) {
            if (s > pos) return s;
        }
        return -1;
    }

    /** Prints a character w positions wide at the print position, past the right margin on a new line. */
    private void graphic(char ch, int w) {
        // A character that does not fit before the right margin starts the next line. A
        // double-byte character at the margin moves whole.
        if (col + w - 1 > rm) {
            moveDown(1);
            col = lm;
        }
        // Inhibited printing still moves the print position.
        if (!inhibited) {
            put(col, Character.isISOControl(ch) ? ' ' : ch);
            // The second position of a double-byte character holds a mark dropped on output.
            if (w == 2) put(col + 1, '\0');
        }
        col += w;
        pageUsed = true;
    }

    private void put(int pos, char ch) {
        while (line.length() < pos) line.append(' ');
        line.setCharAt(pos - 1, ch);
    }

    private void moveDown(int n) {
        // The line goes out before the line number moves, so it is numbered as the line it was
        // printed on.
        flush();
        lineNo += n;
        pageUsed = true;
        // Past the bottom margin the page ends and printing goes on at the top margin.
        if (bm > 0 && lineNo > bm) endPage();
    }

    /** Hands on the line at the print position, after the blank lines above it on this page. */
    private void flush() {
        // An empty line is not sent here. The printed count fills it in as blank when a later line
        // has text.
        if (line.length() == 0) return;
        for (; printed < lineNo - 1; printed++) emit("");
        // The DBCS marks are removed, so a double-byte character takes one character in the
        // output.
        emit(line.toString().replace("\0", ""));
        printed = lineNo;
        line.setLength(0);
    }

    private void endPage() {
        flush();
        listeners.forEach(PrintListener::onPageEnd);
        lineNo = tm;
        printed = 0;
        col = lm;
        pageUsed = false;
    }

    private void emit(String s) {
        // Trailing blanks are dropped from every line.
        String text = s.stripTrailing();
        listeners.forEach(l -> l.onLine(text));
    }

    /**
     * Prints an LU3 buffer: the rows of its display snapshot (current after the Write with
     * start-print that asks for this) as lines, field attribute cells and non-display fields as
     * blanks, then a page end.
     */
    public void printScreen(ScreenBuffer screen) {
        ExtendedAttribute[] cells;
        int[] fas;
        int cols;
        // The snapshot is taken under the screen's lock and printed under this one, so the two
        // locks are never held together.
        synchronized (screen.getRenderLock()) {
            cells = screen.getDisplaySnapshot();
            fas = screen.getDisplayFieldAttributes();
            cols = screen.getDisplayCols();
        }
        synchronized (this) {
            StringBuilder sb = new StringBuilder(cols);
            for (int a = 0; a < cells.length; a++) {
                ExtendedAttribute cell = cells[a];
                boolean blank = cell.isFieldAttribute() || Character.isISOControl(cell.ucs4)
                        || DS3270Constants.faIsHidden(fas[a]);
                sb.append(blank ? ' ' : cell.ucs4);
                // A line goes out each time a row is full.
                if (sb.length() == cols) {
                    emit(sb.toString());
                    sb.setLength(0);
                }
            }
            listeners.forEach(PrintListener::onPageEnd);
        }
    }
}
