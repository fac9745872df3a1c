/*
 * Drives a Telnet3270Client that is never connected by feeding host records straight into its
 * DataStreamProcessor and calling the InputProcessor as a keyboard would. It then checks
 * presentation space text, cell attributes, cursor, OIA state and the inbound records captured in
 * sent. bytes() builds host bytes from ints, byte arrays and code-page strings, and sba() and
 * addr() encode 24x80 buffer addresses. Most tests start with form(), so their cursor positions
 * and field addresses refer to that layout. sent fills in order and is indexed from zero, because
 * JUnit runs each test on a fresh instance.
 */
package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The data stream onto the screen, the keyboard's field rules and the inbound data it sends. */
class ScreenInputTest {

    Telnet3270Client client;
    DataStreamProcessor dsp;
    ScreenBuffer screen;
    InputProcessor in;
    OIA oia;
    /**
     * Holds every outbound record in the order the processor hands it to the sender set in open().
     */
    final List<byte[]> sent = new ArrayList<>();

    ScreenInputTest() {
        // The default code page is 037. session() calls open() again, which replaces the client
        // and every component taken from it.
        open("037");
    }

    /** A session in that code page, not connected, whose inbound records go to sent. */
    static ScreenInputTest session(String codePage) {
        ScreenInputTest t = new ScreenInputTest();
        t.open(codePage);
        return t;
    }

    private void open(String codePage) {
        // No test here calls connect(), so the address and port only satisfy the constructor.
        ConnectionConfig config = new ConnectionConfig("127.0.0.1", 3270, TerminalModel.IBM_3279_2);
        config.setCodePage(codePage);
        client = new Telnet3270Client(config);
        dsp = client.getDataStreamProcessor();
        // The sender must be set before any host record is processed, so that AID and Read
        // Modified replies land in sent.
        dsp.setOutputSender(sent::add);
        screen = client.getScreenBuffer();
        in = client.getInputProcessor();
        oia = client.getOIA();
    }

    /** Bytes from ints, byte arrays and strings (in the session's code page). */
    byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) out.write((Integer) p);
            else if (p instanceof byte[]) out.writeBytes((byte[]) p);
            else out.writeBytes(((String) p).getBytes(Charset.forName("IBM" + client.getCodePage())));
        }
        return out.toByteArray();
    }

    static byte[] sba(int addr) {
        byte[] a = DS3270Constants.encodeAddress(addr, 24, 80);
        // 0x11 is the Set Buffer Address order, followed by the two encoded address bytes.
        return new byte[] {0x11, a[0], a[1]};
    }

    static byte[] addr(int addr) {
        return DS3270Constants.encodeAddress(addr, 24, 80);
    }

    void host(Object... parts) {
        byte[] r = bytes(parts);
        dsp.processRecord(r, 0, r.length, false);
    }

    String text(int start, int len) {
        // Null cells read back as spaces, as the asserts on erased areas show.
        return client.getPS().getString(start, len);
    }

    /**
     * Protected "NAME" (0), input 6-15, autoskip " NUM" (16), numeric input 22-25, protected
     * "HELLO" (26); pen field "?OPT" (80); hidden input 161-168; cursor at 6; keyboard restored.
     */
    void form() {
        // Erase/Write comes first, with WCC 0xC3, whose restore bit unlocks the keyboard. Each
        // Start Field takes one cell, so "NAME" sits at 1-4 and the input field starts at 6, after
        // its attribute at 5. The attributes are protected 0x60, unprotected 0x40, autoskip 0x70
        // (protected plus numeric), numeric 0x50, pen-detectable 0x64 and nondisplay input 0x4C.
        // The last SBA and Insert Cursor (0x13) leave the cursor at 6.
        host(0xF5, 0xC3, sba(0), 0x1D, 0x60, "NAME", 0x1D, 0x40, sba(16), 0x1D, 0x70, " NUM",
                0x1D, 0x50, sba(26), 0x1D, 0x60, "HELLO", sba(80), 0x1D, 0x64, "?OPT", 0x1D, 0x60,
                sba(160), 0x1D, 0x4C, sba(169), 0x1D, 0x60, sba(6), 0x13);
    }

    @Test
    void ordersBuildTheScreen() {
        // The trace goes like this. SFE at 80 makes an unprotected field with red foreground (0x42
        // 0xF2), and "AB" lands at 81-82. Set Attribute 0xF4 applies to "C" at 83, Repeat to
        // Address fills 84-89 with X, and Graphic Escape puts 0x8A at 90. Insert Cursor marks 91.
        // "Z" goes to 161, then Program Tab wraps past the protected fields to 81, where "Q"
        // overwrites A.
        host(0xF5, 0xC2, sba(0), 0x1D, 0x60, "HELLO", sba(80), 0x29, 2, 0xC0, 0x40, 0x42, 0xF2, "AB",
                0x28, 0x42, 0xF4, "C", 0x3C, addr(90), "X", 0x08, 0x8A, 0x13, sba(160), 0x1D, 0x60,
                "Z", 0x05, "Q");
        assertEquals(" HELLO ", text(0, 7));
        assertEquals(" QBCXXXXXX\u2191 ", text(80, 12));
        assertEquals(91, screen.getCursorAddress());
        // The SFE attribute cell itself carries the field colour.
        assertEquals((byte) 0xF2, screen.getCell(80).fg);
        // The Set Attribute value stays in effect for the repeated characters too.
        assertEquals((byte) 0xF4, screen.getCell(85).fg);
        assertEquals(4, screen.getCell(90).cs);
        assertEquals(0x60, screen.getFieldAttributeAt(3));
        // Address 100 is inside the field started at 80, which runs until the SF at 160.
        assertEquals(0x40, screen.getFieldAttributeAt(100));
        assertTrue(screen.isFormatted());
        // EUA from 82 around to 0 nulls the unprotected cells only.
        host(0xF1, 0x00, sba(82), 0x12, addr(0));
        // The unprotected cells 82 to 159 become nulls. The protected field at 160, passed over on
        // the wrap to 0, keeps its Z.
        assertEquals(" Q         ", text(80, 11));
        assertEquals(" HELLO", text(0, 6));
        assertEquals(" Z", text(160, 2));
    }

    @Test
    void modifyFieldStepsPastTheAttributeItChanges() {
        form();
        // SBA goes to the autoskip attribute at 16, then Modify Field sets one pair, foreground
        // 0xF2, then "X" follows.
        host(0xF1, 0x00, sba(16), 0x2C, 1, 0x42, 0xF2, "X");
        assertEquals((byte) 0xF2, screen.getCell(16).fg);
        assertEquals(" XNUM", text(16, 5), "the data after MF lands past the attribute");
        screen.setBufferAddress(26);
        // Called directly, MF at 26 still moves the buffer address one cell on, to 27.
        dsp.processMF(new byte[] {0x42, (byte) 0xF4});
        assertEquals(27, screen.getBufferAddress());
    }

    @Test
    void onlyTheWccRestoreBitUnlocksTheKeyboard() {
        form();
        assertFalse(in.isKeyboardLocked());
        // Enter sends the AID and inhibits input with SYSTEM until the host restores the keyboard.
        in.enter();
        assertEquals(OIA.SYSTEM, oia.getInputInhibited());
        // WCC 0x00 has no restore bit, so this write leaves the lock in place.
        host(0xF1, 0x00, sba(30), "Y");
        assertTrue(in.isKeyboardLocked());
        assertFalse(in.typeChar('a'));
        host(0xF1, 0x02);
        assertEquals(OIA.NONE, oia.getInputInhibited());
    }

    @Test
    void aidsAndReadModifiedSendModifiedFields() {
        form();
        in.typeChar('a');
        in.typeChar('b');
        in.enter();
        // The record is AID 0x7D (Enter), then cursor address 8 after typing at 6 and 7, then an
        // SBA to 6 with the field's text. Unmodified fields are left out.
        byte[] enter = bytes(0x7D, addr(8), sba(6), "ab");
        assertArrayEquals(enter, sent.get(0));
        // Read Modified (0xF6) produces the same record again.
        host(0xF6);
        assertArrayEquals(enter, sent.get(1));
        host(0xF1, 0x02);
        in.pa(1);
        // A PA key sends its AID alone.
        assertArrayEquals(new byte[] {0x6C}, sent.get(2));
        // Read Modified All sends the fields even after a PA key.
        host(0x6E);
        assertArrayEquals(bytes(0x6C, addr(8), sba(6), "ab"), sent.get(3));
        // WCC 0x03 restores the keyboard and also resets the modified flags, so PF12 (0x7C)
        // carries only the cursor address.
        host(0xF1, 0x03);
        in.pf(12);
        assertArrayEquals(bytes(0x7C, addr(8)), sent.get(4));
        host(0xF1, 0x02);
        in.clear();
        assertArrayEquals(new byte[] {0x6D}, sent.get(5));
        assertFalse(screen.isFormatted());
        assertEquals(" ".repeat(80), text(0, 80));
        // Unformatted: every non-null character, no SBA.
        host(0xF1, 0x02, sba(100), "hi");
        screen.setCursorAddress(3);
        in.typeChar('x');
        in.enter();
        // After Clear the screen is unformatted. Typing x at 3 moves the cursor to 4, and every
        // non-null cell is sent in address order: "x" and then "hi".
        assertArrayEquals(bytes(0x7D, addr(4), "xhi"), sent.get(6));
    }

    @Test
    void fieldRules() {
        form();
        screen.setCursorAddress(2);
        assertFalse(in.typeChar('x'));
        assertEquals(OIA.PROTECTED, oia.getInputInhibited());
        assertEquals(" NAME", text(0, 5));
        screen.setCursorAddress(6);
        assertFalse(in.typeChar('x'), "an operator error holds until Reset");
        in.reset();
        assertTrue(in.typeChar('x'));
        // Typing sets the modified bit in the field's attribute cell at 5, not in the typed cell.
        assertTrue(DS3270Constants.faIsModified(screen.getCell(5).fa));
        in.tab();
        assertEquals(22, screen.getCursorAddress(), "Tab skips the protected field");
        assertTrue(oia.isNumeric());
        assertFalse(in.typeChar('x'));
        assertEquals(OIA.NUMERIC, oia.getInputInhibited());
        in.reset();
        // Digits and the period pass the numeric check. The fourth character fills 25, and the
        // cursor stops on the attribute at 26, which is protected but not autoskip.
        for (char c : "12.4".toCharArray()) assertTrue(in.typeChar(c));
        assertEquals(26, screen.getCursorAddress());
        assertFalse(in.typeChar('5'));
        assertEquals(OIA.OVERFLOW, oia.getInputInhibited());
        in.reset();
        // Filling a field before an autoskip field skips to the next input field.
        in.home();
        for (char c : "abcdefghi".toCharArray()) in.typeChar(c);
        assertEquals(15, screen.getCursorAddress());
        // At 15 the field becomes full. The next field, at 16, is autoskip, so the cursor goes on
        // to the next unprotected field at 22.
        in.typeChar('j');
        assertEquals(22, screen.getCursorAddress());
        // Insert mode shifts the rest right up to a null; a full field overflows.
        in.eraseInput();
        assertEquals(6, screen.getCursorAddress());
        assertFalse(DS3270Constants.faIsModified(screen.getCell(5).fa));
        in.typeChar('a');
        in.typeChar('c');
        in.cursorLeft();
        in.toggleInsertMode();
        // The cursor is at 7, between a and c. Each of the eight characters pushes c right into
        // the nulls, and ten characters fill the ten-cell field.
        for (char c : "b1234567".toCharArray()) assertTrue(in.typeChar(c));
        assertEquals("ab1234567c", text(6, 10));
        assertFalse(in.typeChar('z'));
        assertEquals(OIA.OVERFLOW, oia.getInputInhibited());
        in.reset();
        // Reset also turns insert mode off.
        assertFalse(in.isInsertMode());
        screen.setCursorAddress(8);
        in.eraseEOF();
        assertEquals("ab        ", text(6, 10));
        // Backspace from 8 moves to 7 and removes the b there.
        in.backspace();
        assertEquals("a         ", text(6, 10));
        assertEquals(7, screen.getCursorAddress());
        in.backTab();
        assertEquals(6, screen.getCursorAddress());
        in.backTab();
        assertEquals(161, screen.getCursorAddress(), "Backtab from a field start wraps back");
        // New Line looks for the first input position from the next row on, here wrapping round to
        // 6.
        in.newLine();
        assertEquals(6, screen.getCursorAddress());
        in.delete();
        assertEquals(" ".repeat(10), text(6, 10));
        screen.setCursorAddress(22);
        assertTrue(oia.isNumeric(), "the flag follows a cursor put there from outside the keyboard");
        // DUP stores '*' and moves to the next unprotected field, at 161.
        in.dup();
        assertEquals('*', screen.getCell(22).ucs4);
        assertEquals(161, screen.getCursorAddress());
        screen.setCursorAddress(27);
        in.eraseEOF();
        assertEquals(OIA.PROTECTED, oia.getInputInhibited());
    }

    @Test
    void cursorSelectTogglesAndSends() {
        form();
        // Address 82 is inside the pen-detectable field at 80, whose designator at 81 is '?'.
        screen.setCursorAddress(82);
        in.cursorSelect();
        assertEquals(" >OPT", text(80, 5));
        assertTrue(DS3270Constants.faIsModified(screen.getCell(80).fa));
        in.cursorSelect();
        assertEquals(" ?OPT", text(80, 5));
        assertFalse(DS3270Constants.faIsModified(screen.getCell(80).fa));
        host(0xF1, 0x02, sba(81), "&");
        // With '&' as the designator, a selection acts as an attention. It sends AID 0x7E, the
        // cursor address and the field's data, then locks the keyboard.
        in.cursorSelect();
        assertArrayEquals(bytes(0x7E, addr(82), sba(81), "&OPT"), sent.get(0));
        assertTrue(in.isKeyboardLocked());
        host(0xF1, 0x02);
        screen.setCursorAddress(30);
        // Address 30 lies in the protected HELLO field, which is not pen-detectable.
        in.cursorSelect();
        assertEquals(OIA.OPERATOR, oia.getInputInhibited());
    }
}
