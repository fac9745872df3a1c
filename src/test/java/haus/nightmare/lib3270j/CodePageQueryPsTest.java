/*
 * Covers code-page handling on the screen and keyboard, the query replies the data stream
 * processor sends, and ECLPS searching and field lists. Sessions come from ScreenInputTest.
 * Records passed to its host() produce the replies read back from its sent list, and parse()
 * splits such a reply record into a map from query code to body for the assertions.
 */
package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.ecl.ECLPS;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Code pages on the screen and keyboard, the query replies parsed back, ECLPS and its fields. */
class CodePageQueryPsTest {

    @Test
    void codePage273NationalCharacters() {
        ScreenInputTest t = ScreenInputTest.session("273");
        t.host(0xF5, 0xC2, 0x4A, 0x5A, 0x5B, 0xC0, 0xD0, 0xE0, 0x7C, 0xA1);
        // Under 273 these eight bytes read as national letters; under 037 the same cells read
        // differently, as shown below.
        assertEquals("ÄÜ$äüÖ§ß", t.text(0, 8));
        t.screen.setCursorAddress(10);
        // Typing Ö stores 0xE0, the same byte that showed as Ö in cell 5 above, so the keyboard
        // and the screen use the same page.
        assertTrue(t.in.typeChar('Ö'));
        assertEquals((byte) 0xE0, t.screen.getCell(10).ec);
        // A switch in place re-reads the same bytes in the new page.
        t.client.setCodePage("037");
        t.screen.translateToUnicode();
        t.screen.updateDisplaySnapshot();
        assertEquals("¢!${}\\@~", t.text(0, 8));
        // A page no charset serves falls back to 037.
        assertEquals("037", new EbcdicTranslator("999").getCodePage(), "no charset serves 999");
    }

    @Test
    void dbcsPageDecodesAndTypesSoSiRuns() {
        ScreenInputTest t = ScreenInputTest.session("930");
        t.host(0xF5, 0xC2, 0xC1, 0x0E, 0x45, 0x62, 0x0F, 0xC2, 0x1D, 0x40);
        // Six cells give six characters; the double-byte character shows once, in cell 2, which is
        // the cell with db set to 1.
        assertEquals("A \u65E5  B", t.text(0, 6));
        assertEquals(1, t.screen.getCell(2).db);
        // Typing at cell 7 opens a run of SO, two cells for the character, then SI, so the cursor
        // stops at 10, on the SI. A second character extends the run, and its end moves to cell
        // 12.
        t.screen.setCursorAddress(7);
        assertTrue(t.in.typeChar('\u672C'));
        assertEquals(10, t.screen.getCursorAddress(), "the cursor waits on the run's SI");
        assertTrue(t.in.typeChar('\u65E5'));
        assertEquals(12, t.screen.getCursorAddress());
        assertEquals(" \u672C \u65E5  ", t.text(7, 6));
        assertEquals(0x0F, t.screen.getCell(12).ec);
    }

    /** The replies of one inbound record by query code, after checking the 0x88 AID. */
    static Map<Integer, byte[]> parse(byte[] rec) {
        assertEquals((byte) 0x88, rec[0]);
        Map<Integer, byte[]> replies = new HashMap<>();
        for (int i = 1; i < rec.length; ) {
            // Each reply begins with a big-endian two-byte length that counts its own four header
            // bytes, followed by 0x81 and the query code; for example, length bytes 0x00 0x0A give
            // a six-byte body.
            int len = (rec[i] & 0xFF) << 8 | (rec[i + 1] & 0xFF);
            assertEquals((byte) 0x81, rec[i + 2]);
            byte[] body = new byte[len - 4];
            System.arraycopy(rec, i + 4, body, 0, body.length);
            replies.put(rec[i + 3] & 0xFF, body);
            // Stepping by the length lands on the next reply, so a well-formed record ends the
            // loop exactly at its last byte.
            i += len;
        }
        return replies;
    }

    @Test
    void queryRepliesParseBack() {
        ScreenInputTest t = ScreenInputTest.session("273");
        t.host(0xF3, 0x00, 0x05, 0x01, 0xFF, 0x02);
        Map<Integer, byte[]> r = parse(t.sent.get(0));
        byte[] summary = r.get(0x80);
        // The summary holds one code per reply, its own included, so its length equals the number
        // of replies.
        assertEquals(r.size(), summary.length);
        for (byte id : summary) assertTrue(r.containsKey(id & 0xFF));
        for (int id : new int[] {0x81, 0x84, 0x85, 0x86, 0x87, 0x88, 0x95, 0xA6}) assertTrue(r.containsKey(id));
        byte[] ua = r.get(0x81);
        // Bytes 3 and 5 of the 0x81 body hold the screen width and height.
        assertEquals(80, ua[3]);
        assertEquals(24, ua[5]);
        byte[] cs = r.get(0x85);
        // Bytes 14 and 15 of the character-set body form the code page id, big-endian.
        assertEquals(273, (cs[14] & 0xFF) << 8 | (cs[15] & 0xFF), "base CPGID");
        assertEquals(16, r.get(0x86)[1]);
        // A Query List answers what it names, with the Summary.
        t.host(0xF3, 0x00, 0x07, 0x01, 0xFF, 0x03, 0x00, 0x81);
        // A TreeSet sorts the codes, so the comparison does not depend on HashMap order.
        assertEquals(List.of(0x80, 0x81), List.copyOf(new java.util.TreeSet<>(parse(t.sent.get(1)).keySet())));

        ScreenInputTest big = ScreenInputTest.session("930");
        big.screen.setScreenToBindSize(0, 0, 132, 27, 24);
        // 3564 is 132 × 27, the cell count of the resized screen.
        byte[] rec = big.dsp.getQueryReplyBuilder().buildAllQueryReplies(132, 27, 3564);
        Map<Integer, byte[]> rb = parse(rec);
        assertEquals(132, rb.get(0x81)[3] & 0xFF);
        byte[] ip = rb.get(0xA6);
        assertEquals(132, ip[10] & 0xFF);
        assertEquals(27, ip[12]);
        byte[] dcs = rb.get(0x85);
        // Nine head bytes are followed by three seven-byte sets, each ending in its two-byte id,
        // so the first id sits at 14–15 and the third at 28–29.
        assertEquals(9 + 3 * 7, dcs.length, "base, APL and DBCS sets");
        assertEquals(290, (dcs[14] & 0xFF) << 8 | (dcs[15] & 0xFF));
        assertEquals(930, (dcs[28] & 0xFF) << 8 | (dcs[29] & 0xFF));
    }

    @Test
    void psSearchStringAndFields() {
        ScreenInputTest t = new ScreenInputTest();
        t.form();
        ECLPS ps = t.client.getPS();
        assertEquals(1920, ps.getSize());
        // The arguments are the start row, start column, direction (1 forward, 2 backward) and
        // case folding; a forward search from row 1 wraps round to address 27.
        assertEquals(27, ps.searchString("HELLO", 0, 0, 1, false));
        assertEquals(27, ps.searchString("hello", 1, 0, 1, true), "forward wraps");
        assertEquals(-1, ps.searchString("hello", 0, 0, 1, false));
        assertEquals(1, ps.searchString("NAME", 0, 26, 2, false));
        assertEquals(81, ps.searchString("?OPT", 0, 0, 2, false), "backward wraps");
        t.in.typeChar('a');
        List<ECLField> f = t.client.getFieldList().getFields();
        // The typed 'a' lands in the first input field, which is why that field shows as modified.
        assertEquals(9, f.size());
        ECLField name = f.get(0), input = f.get(1), pen = f.get(5), hidden = f.get(7);
        assertEquals("NAME", name.getText());
        assertTrue(name.isProtected());
        // The attribute is at 5 and the data runs from 6 to 15, ten cells, so getEnd gives the
        // last data cell.
        assertEquals(5, input.getStart());
        assertEquals(6, input.getDataStart());
        assertEquals(15, input.getEnd());
        assertEquals(10, input.getLength());
        assertEquals("a         ", input.getText());
        assertTrue(input.isModified());
        assertTrue(f.get(3).isNumeric());
        assertTrue(pen.isPenSelectable());
        assertTrue(hidden.isHidden());
        assertEquals(2, hidden.getStartRow());
        assertEquals(0, hidden.getStartCol());
    }
}
