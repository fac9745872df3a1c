package haus.nightmare.lib3270j.datastream;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the inbound query reply structured fields (AID 0x88 first) for a Read Partition Query
 * or Query List. Each reply is a structured field: two length bytes, 0x81 and its query code.
 */
public class QueryReplyBuilder {

    /**
     * The query codes that go after 0x81 in each reply, and that a Query List names in its request
     * list.
     */
    private static final int QR_SUMMARY = 0x80, QR_USABLE_AREA = 0x81, QR_ALPHA_PARTITIONS = 0x84,
            QR_CHARSETS = 0x85, QR_COLOR = 0x86, QR_HIGHLIGHTING = 0x87, QR_REPLY_MODES = 0x88,
            QR_DDM = 0x95, QR_IMPLICIT_PARTITION = 0xA6;

    private static final int QR_TRANSPARENCY = 0xA8, QR_SEGMENT = 0xB0, QR_PROCEDURE = 0xB1,
            QR_LINE_TYPE = 0xB2, QR_GRAPHIC_COLOR = 0xB4, QR_GRAPHIC_SYMBOL_SETS = 0xB6;

    /** The graphics replies a VECTOR terminal adds after the base ones. */
    private static final int[] GRAPHICS = {QR_TRANSPARENCY, QR_SEGMENT, QR_PROCEDURE, QR_LINE_TYPE,
        QR_GRAPHIC_COLOR, QR_GRAPHIC_SYMBOL_SETS};

    /** The base replies in the order they are sent (Summary first). */
    private static final int[] BASE = {QR_USABLE_AREA, QR_ALPHA_PARTITIONS, QR_CHARSETS, QR_COLOR,
        QR_HIGHLIGHTING, QR_REPLY_MODES, QR_IMPLICIT_PARTITION, QR_DDM};

    private final ScreenBuffer screen;
    /**
     * Volatile, so a mode set on one thread is seen by the next build on another.
     */
    private volatile GraphicsMode graphicsMode = GraphicsMode.NONE;

    public QueryReplyBuilder(ScreenBuffer screen) {
        this.screen = screen;
    }

    /**
     * A null mode counts as no graphics, so build never compares against null.
     */
    public void setGraphicsMode(GraphicsMode mode) { graphicsMode = mode == null ? GraphicsMode.NONE : mode; }

    /** Every reply this terminal has, for a Query or a Query List of all base replies. */
    public byte[] buildAllQueryReplies(int cols, int rows, int size) {
        return build(null, cols, rows, size);
    }

    /** The same set: every reply the terminal has is also the complete one. */
    public byte[] buildCompleteQueryReplies(int cols, int rows, int size) {
        // This gives the same bytes as buildAllQueryReplies.
        return build(null, cols, rows, size);
    }

    /** The requested query codes only (those this terminal has), with the Summary. */
    public byte[] buildQueryReplies(byte[] requestList, int cols, int rows, int size) {
        return build(requestList, cols, rows, size);
    }

    /**
     * Replies go out in BASE order, then GRAPHICS order. The request list only filters. Its order,
     * duplicates and codes this terminal lacks change nothing. An empty list leaves only the
     * Summary.
     */
    private byte[] build(byte[] requested, int cols, int rows, int size) {
        List<Integer> codes = new ArrayList<>();
        for (int c : BASE) codes.add(c);
        if (graphicsMode != GraphicsMode.NONE) {
            for (int c : GRAPHICS) codes.add(c);
        }
        if (requested != null) {
            List<Integer> wanted = new ArrayList<>();
            for (byte b : requested) wanted.add(b & 0xFF);
            // Filtering an ArrayList keeps BASE and GRAPHICS order whatever the order of the
            // request.
            codes.removeIf(c -> !wanted.contains(c));
        }
        // Added after filtering, so the Summary is sent even when not asked for. Its body, built
        // from codes, then lists itself first.
        codes.add(0, QR_SUMMARY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DS3270Constants.AID_SF);
        for (int code : codes) {
            byte[] body = reply(code, codes, cols, rows, size);
            // The length counts its own two bytes, 0x81 and the code. A 4-byte Alpha Partitions
            // body gives 00 08.
            int len = body.length + 4;
            // ByteArrayOutputStream.write(int) keeps the low 8 bits, so these two writes put out
            // the high byte and then the low byte.
            out.write(len >> 8);
            out.write(len);
            out.write(0x81);
            out.write(code);
            out.writeBytes(body);
        }
        return out.toByteArray();
    }

    /** The bytes of one reply after its length, 0x81 and its code. */
    private byte[] reply(int code, List<Integer> codes, int cols, int rows, int size) {
        switch (code) {
            case QR_SUMMARY: {
                byte[] b = new byte[codes.size()];
                // This unboxes and then narrows, so a code such as 0xA6 keeps its bit pattern in a
                // byte.
                for (int i = 0; i < b.length; i++) b[i] = (byte) (int) codes.get(i);
                return b;
            }
            case QR_USABLE_AREA:
                // 12/14-bit addressing; cells of 9x12 pels at about 10/741 x 2/111 inch.
                return bytes(0x01, 0x00, cols >> 8, cols, rows >> 8, rows, 0x00,
                        0x00, 0x0A, 0x02, 0xE5, 0x00, 0x02, 0x00, 0x6F, 0x09, 0x0C, size >> 8, size);
            case QR_ALPHA_PARTITIONS:
                // One partition, all of the buffer, no flags.
                return bytes(0x00, size >> 8, size, 0x00);
            case QR_CHARSETS:
                return charsets();
            case QR_COLOR: {
                // The default (green) and the eight colours F1-F7 plus F8-FF.
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The count of 16 is the default pair plus the 15 pairs from 0xF1 to 0xFF.
                b.writeBytes(bytes(0x00, 16, 0x00, 0xF4));
                for (int c = 0xF1; c <= 0xFF; c++) b.writeBytes(bytes(c, c));
                return b.toByteArray();
            }
            case QR_HIGHLIGHTING:
                // Normal, blink, reverse, underscore, intensify.
                return bytes(5, 0x00, 0xF0, 0xF1, 0xF1, 0xF2, 0xF2, 0xF4, 0xF4, 0xF8, 0xF8);
            case QR_REPLY_MODES:
                // Field, extended field and character mode.
                return bytes(0x00, 0x01, 0x02);
            case QR_IMPLICIT_PARTITION: {
                // The default size is fixed at 80x24; the alternate size is the screen's largest.
                int altCols = screen.getMaxCols(), altRows = screen.getMaxRows();
                return bytes(0x00, 0x00, 0x0B, 0x01, 0x00, 0, 80, 0, 24,
                        altCols >> 8, altCols, altRows >> 8, altRows);
            }
            case QR_DDM:
                // Inbound and outbound DDM buffers of 4096 bytes, one subset (file transfer).
                return bytes(0x00, 0x00, 0x10, 0x00, 0x10, 0x00, 0x01, 0x01);
            case QR_TRANSPARENCY:
                // One pair: the graphics background is transparent over the text.
                return bytes(0x01, 0x00, 0xFF);
            case QR_SEGMENT:
                // Segments are drawn at once (none retained), each up to 65535 bytes of orders.
                return bytes(0x00, 0xFF, 0xFF);
            case QR_PROCEDURE:
                // Procedures made of Begin Segment (0x70) introduced segments.
                return bytes(0x00, 0x70);
            case QR_LINE_TYPE:
                // The GOCA line types 1 to 8.
                return bytes(8, 1, 2, 3, 4, 5, 6, 7, 8);
            case QR_GRAPHIC_COLOR: {
                // The GOCA colours 0 (default) to 16.
                byte[] b = new byte[18];
                // 17 entries (colours 0 to 16) follow the count byte, so the array has 18 bytes.
                b[0] = 17;
                for (int i = 1; i < b.length; i++) b[i] = (byte) (i - 1);
                return b;
            }
            case QR_GRAPHIC_SYMBOL_SETS:
                // Triple-plane sets too; 9x16 cells; loadable LCIDs 0x40 to 0xEF.
                return bytes(0x80, 9, 16, 0x40, 0xEF);
            default:
                // Every code in BASE and GRAPHICS has a case, and build only passes those. This is
                // reached only if a code is added to a list without a case here.
                throw new IllegalArgumentException("No query reply 0x" + Integer.toHexString(code));
        }
    }

    /**
     * Character Sets: graphic escape and CGCSGIDs supported; the base set naming the code page,
     * the APL set (LCID F1, CGCSGID 963/310) for GE, and on a DBCS page its double-byte set.
     */
    private byte[] charsets() {
        EbcdicTranslator tr = screen.getTranslator();
        // With no translator, the base set is 697/37, packed as GCSGID in the high 16 bits and
        // CPGID in the low 16.
        int base = tr != null ? tr.getCpgid() : 697 << 16 | 37;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(bytes(0x82, 0x00, 0x09, 0x0C, 0, 0, 0, 0, 0x07));
        b.writeBytes(descriptor(0x00, 0x00, base));
        b.writeBytes(descriptor(0x01, 0xF1, 963 << 16 | 310));
        if (tr != null && tr.isDbcs()) b.writeBytes(descriptor(0x80, 0xF8, tr.getDbcsCpgid()));
        return b.toByteArray();
    }

    /** A 7-byte character set descriptor: SET, FLAGS, LCID, CGCSGID. */
    private static byte[] descriptor(int set, int lcid, int cgcsgid) {
        // The CGCSGID is written big-endian. 963 << 16 | 310 is 0x03C30136, so it gives 03 C3 01
        // 36.
        return bytes(set, 0x00, lcid, cgcsgid >> 24, cgcsgid >> 16, cgcsgid >> 8, cgcsgid);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Only the low 8 bits of each value are kept. That is why callers pass v >> 8, v for
        // two-byte numbers; 132 gives 00 84.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
