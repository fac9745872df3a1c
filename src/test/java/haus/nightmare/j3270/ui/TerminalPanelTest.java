package haus.nightmare.j3270.ui;

import static haus.nightmare.HostStandIn.waitScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.HostStandIn;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TerminalPanel's keys, paste, selection, print and export on a session with the host stand-in. */
class TerminalPanelTest {

    static {
        // Never the user's own settings file.
        if (System.getProperty("j3270.settings") == null) {
            // The process id keeps test JVMs running at the same time apart, and the file is
            // deleted when the JVM exits.
            File f = new File(System.getProperty("java.io.tmpdir"), "j3270-test-" + ProcessHandle.current().pid() + ".ini");
            f.deleteOnExit();
            System.setProperty("j3270.settings", f.getPath());
        }
    }

    private static HostStandIn host;
    private static Telnet3270Client client;
    private static TerminalPanel panel;

    @BeforeAll
    static void connect() throws Exception {
        host = HostStandIn.start();
        // PF5 gets two chords, so alt P acts as PF5 in the binding test; BACK_SPACE is set to
        // UNBOUND to test a key the panel leaves unconsumed.
        Settings.setKeyBinding("PF5", "F5, alt P");
        Settings.setKeyBinding("BACK_SPACE", "UNBOUND");
        // Stream selection is the starting mode; the copy test switches between modes itself.
        Settings.setBlockSelectMode(false);
        client = new Telnet3270Client(new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3278_2));
        panel = new TerminalPanel();
        panel.setClient(client);
        client.connect();
        // Every test starts from the host's WELCOME screen with the keyboard free.
        waitScreen(client, "WELCOME");
    }

    @AfterAll
    static void disconnect() {
        if (client != null) client.disconnect();
        if (host != null) host.close();
    }

    /** A key press (and the character it types) through the panel's key handling; true if consumed. */
    private static boolean key(int code, int mods, char ch) {
        // A press carries no character and a typed event carries no key code, matching how AWT
        // splits a keystroke.
        KeyEvent press = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED);
        KeyEvent typed = new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, mods, KeyEvent.VK_UNDEFINED, ch);
        // Each listener gets the full press, typed and release sequence; the typed event is
        // skipped when no character is given.
        for (KeyListener l : panel.getKeyListeners()) {
            l.keyPressed(press);
            if (ch != KeyEvent.CHAR_UNDEFINED) l.keyTyped(typed);
            l.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, mods, code, ch));
        }
        // True if any listener consumed the press or the typed character; the release does not
        // count.
        return press.isConsumed() || typed.isConsumed();
    }

    private static void type(String s) {
        // An undefined key press plus a typed character stands for plain typing, where only the
        // typed event carries the text.
        for (char ch : s.toCharArray()) key(KeyEvent.VK_UNDEFINED, 0, ch);
    }

    @Test
    void bindingsAndTypingReachTheHost() throws Exception {
        type("logon");
        // TAB is consumed and moves the cursor from the Command field to the User field, as the
        // host's FIELD USER='bob' line confirms below.
        assertTrue(key(KeyEvent.VK_TAB, 0, '\t'));
        type("bob");
        // An UNBOUND key is left to the rest of the window; a second chord of PF5 sends it.
        assertFalse(key(KeyEvent.VK_BACK_SPACE, 0, '\b'));
        // alt P is PF5: its 'p' must not be typed into the field as well.
        assertTrue(key(KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK, 'p'));
        assertEquals("AID PF5 cursor=498", host.waitFor("AID PF5", 5_000));
        // The modified fields arrive with the AID, so both typed values must appear in the host's
        // log.
        host.waitFor("FIELD COMMAND='logon'", 5_000);
        host.waitFor("FIELD USER='bob'", 5_000);
        waitScreen(client, "PF5 RECEIVED");
    }

    @Test
    void pasteLineWrapGoesOnInTheNextRowsField() throws Exception {
        // The Command field starts in column 16: five characters fit before the margin at 20, the
        // rest goes on in the next row with an input field (User), a newline into Password.
        panel.pasteLineWrap("abcdefgh\nxy", 20, true);
        // Enter sends the modified fields so that the host logs each one.
        assertTrue(key(KeyEvent.VK_ENTER, 0, '\n'));
        host.waitFor("FIELD COMMAND='abcde'", 5_000);
        host.waitFor("FIELD USER='fgh'", 5_000);
        host.waitFor("FIELD PASSWORD length=2", 5_000);
        waitScreen(client, "ENTER RECEIVED");
    }

    @Test
    void copySelectionAsStreamOrBlock() throws Exception {
        // Both modes copy the same drag, from row 6 column 0 to row 7 column 4.
        for (boolean block : new boolean[] {false, true}) {
            Settings.setBlockSelectMode(block);
            // reloadSettings is what makes the panel pick up the changed selection mode.
            panel.reloadSettings();
            drag(6, 0, 7, 4);
            panel.copySelection();
            // Block mode takes only columns 0 to 4 of each row, giving ' USER' and ' PASS'; stream
            // mode takes row 6 from column 0 onward and row 7 up to column 4.
            assertEquals(block ? " USER\n PASS" : " USER     ===>\n PASS",
                    TerminalPanel.clipboard().getData(DataFlavor.stringFlavor));
        }
    }

    private static void drag(int r1, int c1, int r2, int c2) {
        // The cell size comes from the preferred size of the 80 by 24 screen; for example, 800 by
        // 480 pixels gives cells of 10 by 20.
        int cw = panel.getPreferredSize().width / 80, ch = panel.getPreferredSize().height / 24;
        // The +1 puts each point just inside the cell's top-left corner, so it maps to that cell
        // and not to its neighbour.
        MouseEvent press = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                c1 * cw + 1, r1 * ch + 1, 1, false, MouseEvent.BUTTON1);
        MouseEvent drag = new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
                c2 * cw + 1, r2 * ch + 1, 1, false, MouseEvent.BUTTON1);
        // Only the first registered mouse listener and mouse motion listener receive the events.
        panel.getMouseListeners()[0].mousePressed(press);
        panel.getMouseMotionListeners()[0].mouseDragged(drag);
        panel.getMouseListeners()[0].mouseReleased(drag);
    }

    @Test
    void printsOnePageAndExportsTheRowsAsText(@TempDir Path dir) throws Exception {
        BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        // The screen fits on one page: page 0 exists and page 1 does not.
        assertEquals(Printable.PAGE_EXISTS, panel.print(page.getGraphics(), new PageFormat(), 0));
        assertEquals(Printable.NO_SUCH_PAGE, panel.print(page.getGraphics(), new PageFormat(), 1));
        boolean drawn = false;
        // A new TYPE_INT_RGB image starts all black, so any pixel that is not black shows
        // something was drawn.
        for (int x = 0; x < 600 && !drawn; x++) {
            for (int y = 0; y < 800 && !drawn; y++) drawn = (page.getRGB(x, y) & 0xFFFFFF) != 0;
        }
        assertTrue(drawn, "the screen is printed");

        // The text typed into the hidden Password field is not written out.
        client.sendKeys("[home][tab][tab]secret");
        File text = dir.resolve("screen.txt").toFile();
        ScreenExporter.save(text, client, panel);
        // Erasing the input afterwards leaves the shared session without the typed secret for the
        // other tests.
        client.sendKeys("[eraseinput]");
        List<String> lines = Files.readAllLines(text.toPath());
        // The export writes every row, each padded to the 80-column width.
        assertEquals(24, lines.size());
        assertEquals(80, lines.get(6).length());
        assertTrue(lines.get(6).startsWith(" USER     ===>"), lines.get(6));
        assertFalse(lines.get(7).contains("secret"), lines.get(7));

        // A double-byte character is written once, as Copy does: "A", SO, 日 (two cells), SI, "B".
        ConnectionConfig dbcsConfig = new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2);
        // This client is never connected; the record is handed straight to its data stream
        // processor.
        dbcsConfig.setCodePage("930");
        Telnet3270Client dbcs = new Telnet3270Client(dbcsConfig);
        byte[] write = {(byte) 0xF5, (byte) 0xC2, (byte) 0xC1, 0x0E, 0x45, 0x62, 0x0F, (byte) 0xC2};
        dbcs.getDataStreamProcessor().processRecord(write, 0, write.length, false);
        ScreenExporter.save(text, dbcs, panel);
        // Trailing blanks are stripped, and SO and SI show as single blanks on either side of the
        // character.
        assertEquals("A \u65E5 B", Files.readAllLines(text.toPath()).get(0).stripTrailing());
    }
}
