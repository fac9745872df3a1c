package haus.nightmare.j3270.ft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.HostStandIn;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.FTConfig.Direction;
import haus.nightmare.lib3270j.ft.FTConfig.HostType;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.HostDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileTransfer and the session's FTDft and Xfer against the host stand-in. */
class FileTransferTest {

    @TempDir
    static Path dir;
    private static Path hostDir;
    private static HostStandIn host;
    private static Telnet3270Client client;
    /**
     * The host command of the last transfer started; settle() waits for the screen echoing it and
     * then clears it.
     */
    private static String lastCommand;
    /**
     * JUnit makes a new instance for each test, so every test gets its own queue and events from
     * one test cannot leak into the next.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final FileTransfer ft = new FileTransfer(client, new FileTransfer.FileTransferCallback() {
        @Override public void onTransferStarted() { }
        @Override public void onTransferRunning() { }
        @Override public void onBytesTransferred(long bytes) { events.add("bytes"); }
        @Override public void onTransferComplete(String message) { events.add("complete " + message); }
        @Override public void onTransferAborted(String reason) { events.add("aborted " + reason); }
    });

    @BeforeAll
    static void connect() throws Exception {
        hostDir = Files.createDirectory(dir.resolve("host"));
        host = HostStandIn.start(hostDir);
        client = new Telnet3270Client(new ConnectionConfig("127.0.0.1", host.port(), TerminalModel.IBM_3279_2));
        client.connect();
        host.waitFor("SCREEN EW", 20_000);
    }

    @AfterAll
    static void close() {
        client.disconnect();
        host.close();
    }

    /**
     * Waits for the screen the host draws after the last transfer's message; the structured fields
     * of a transfer free the keyboard, so it cannot tell when the host is done.
     */
    private static void settle() {
        // Matching the command text ties the wait to the screen of that particular transfer, not
        // to any earlier screen.
        if (lastCommand != null) HostStandIn.waitScreen(client, "COMMAND: '" + lastCommand + "'");
        lastCommand = null;
    }

    private void start(HostType type, Direction way, Path local, String hostFile, boolean ascii) throws Exception {
        settle();
        FTConfig c = new FTConfig();
        c.setHostType(type);
        c.setDirection(way);
        c.setLocalFile(local);
        c.setHostFile(hostFile);
        c.setAscii(ascii);
        // CRLF is set exactly when ascii is, so the text round trip uses both options and the
        // binary one uses neither.
        c.setCrlf(ascii);
        ft.start(c);
        // Stored after start so that the next settle() can find this transfer's command on the
        // host's screen.
        lastCommand = FileTransfer.command(c);
        // A successful start must mark the transfer active at once, before any event arrives.
        assertTrue(ft.isTransferActive());
    }

    /** The transfer's end event after its byte counts. */
    private String end() throws InterruptedException {
        String e;
        do {
            // Byte events can arrive any number of times, including none, so they are skipped up
            // to the first complete or aborted event; 30 s with no event fails the test.
            e = events.poll(30, TimeUnit.SECONDS);
            assertNotNull(e, "no end of the transfer");
        } while (e.equals("bytes"));
        // By the time the end event is delivered, the transfer must no longer be active.
        assertFalse(ft.isTransferActive());
        return e;
    }

    private void roundTrip(HostType type, String hostFile, boolean ascii, byte[] content) throws Exception {
        // The local names are derived from the host file name, so each round trip has its own pair
        // of files; the .down file is created by the receive.
        Path up = Files.write(dir.resolve(hostFile + ".up"), content);
        Path down = dir.resolve(hostFile + ".down");
        start(type, Direction.SEND, up, hostFile, ascii);
        assertEquals("complete TRANS03 File transfer complete", end());
        start(type, Direction.RECEIVE, down, hostFile, ascii);
        assertEquals("complete TRANS03 File transfer complete", end());
        // Byte-for-byte equality after a send and a receive shows that the text conversions undo
        // each other and that binary data passes through unchanged.
        assertArrayEquals(content, Files.readAllBytes(down));
    }

    @Test
    void uploadThenDownloadGivesTheSameFile() throws Exception {
        // CRLF line ends, an empty line and two non-ASCII characters, encoded as ISO-8859-1 bytes.
        roundTrip(HostType.TSO, "FT.TEXT.DATA", true,
                "FIRST LINE\r\nsecond line, £ and é\r\n\r\nlast\r\n".getBytes(StandardCharsets.ISO_8859_1));
        byte[] all = new byte[256 * 20];
        // i * 7 wraps round the byte range; for example, i = 37 gives 259, which is stored as 3.
        // Because 7 is odd, each run of 256 values of i hits all 256 byte values, so the 5120
        // bytes cover every value 20 times.
        for (int i = 0; i < all.length; i++) all[i] = (byte) (i * 7);
        roundTrip(HostType.CMS, "FTBIN DATA A", false, all);
    }

    @Test
    void hostErrorsAbortTheTransfer() throws Exception {
        Path local = dir.resolve("missing.txt");
        start(HostType.TSO, Direction.RECEIVE, local, "NO.SUCH.FILE", true);
        // An abort for a missing host file must not leave a local file behind.
        assertEquals("aborted TRANS34 Host file 'NO.SUCH.FILE' not found: file transfer canceled", end());
        assertFalse(Files.exists(local));

        // A one-word CMS name is answered with TRANS17 rather than a transfer.
        start(HostType.CMS, Direction.RECEIVE, local, "ONLYNAME", true);
        assertTrue(end().startsWith("aborted TRANS17 Invalid host file name"));
    }

    @Test
    void cancelStopsTheTransferAndTellsTheHost() throws Exception {
        // Five million zero bytes keep the download running long enough for the cancel to land in
        // the middle of it.
        Files.write(hostDir.resolve("FT.BIG"), new byte[5_000_000]);
        start(HostType.TSO, Direction.RECEIVE, dir.resolve("big"), "FT.BIG", false);
        // Waiting for the first byte event makes sure data is flowing before the cancel.
        assertEquals("bytes", events.poll(30, TimeUnit.SECONDS));
        ft.cancel();
        assertEquals("aborted Transfer canceled", end());
        host.waitFor("TRANSFER ABORTED", 20_000);
        // The partial local file remains, shorter than the host file.
        assertTrue(Files.size(dir.resolve("big")) < 5_000_000);
    }

    @Test
    void listingsByPatternAndFromTheScreen() throws Exception {
        // Three lines, the longest being the seven characters of 'TWO TWO', which the CMS listing
        // below reports as lrecl 7 and 3 records.
        byte[] text = "ONE\nTWO TWO\nTHREE\n".getBytes("IBM037");
        Files.write(hostDir.resolve("LIST.ONE.DATA"), text);
        Files.write(hostDir.resolve("LIST.CMS"), text);
        // Lets the screen of any earlier transfer finish before the listing commands run.
        settle();
        List<TSODirectoryEntry> tso = client.getXfer().getTsoDirectory("LIST");
        // The TSO pattern LIST matches both files, listed in name order, so LIST.CMS comes before
        // LIST.ONE.DATA.
        assertEquals(List.of("LIST.CMS", "LIST.ONE.DATA"), tso.stream().map(HostDirectoryEntry::getName).toList());
        assertEquals("VB", tso.get(1).getRecfm());
        assertEquals(255, tso.get(1).getLrecl());
        assertEquals(27998, tso.get(1).getBlksize());

        List<CMSDirectoryEntry> cms = client.getXfer().getCmsDirectory("LIST *");
        // The CMS pattern LIST * matches only the file LIST.CMS, which is listed by name, type and
        // mode.
        assertEquals(List.of("LIST CMS A1"), cms.stream().map(HostDirectoryEntry::getName).toList());
        assertEquals(7, cms.get(0).getLrecl());
        assertEquals(3, cms.get(0).getNumRecords());
        assertTrue(cms.get(0).getTime().matches("\\d\\d:\\d\\d:\\d\\d"));

        // getCmsDirectory also accepts a whole screen's text and parses the listing still on
        // display, giving the same entry as before.
        String screen = client.getPS().getString(0, client.getPS().getSize());
        assertEquals(List.of("LIST CMS A1"), client.getXfer().getCmsDirectory(screen).stream()
                .map(HostDirectoryEntry::getName).toList());
    }
}
