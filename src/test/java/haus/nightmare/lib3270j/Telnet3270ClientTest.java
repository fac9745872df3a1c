/*
 * Connects real Telnet3270Client instances to one HostStandIn shared by the whole class. Each test
 * checks both sides: the client's screen, connection state and listener events, and the lines the
 * host reports through host.waitFor. connect() registers a listener before dialling, so even the
 * first state changes are recorded in events. Clients made that way are disconnected after each
 * test. Host replies arrive asynchronously, so waitScreen and await poll until a condition holds,
 * and each test's steps are ordered around those waits.
 */
package haus.nightmare.lib3270j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static haus.nightmare.HostStandIn.await;
import static haus.nightmare.HostStandIn.waitScreen;

import haus.nightmare.HostStandIn;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ConnectionListener;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Telnet3270Client against the host stand-in: TN3270E, TN3270, sizes, code pages, SSCP-LU, TLS and NVT. */
class Telnet3270ClientTest {

    /**
     * Started once before all tests and closed after them, so every test dials the same host's
     * ports.
     */
    private static HostStandIn host;
    private final List<Telnet3270Client> clients = new ArrayList<>();
    /**
     * A copy-on-write list lets the test stream over events, or call toString on it, while
     * listener callbacks may still be adding entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startHost() throws IOException {
        host = HostStandIn.start();
    }

    @AfterAll
    static void stopHost() {
        if (host != null) host.close();
    }

    @AfterEach
    void disconnect() {
        clients.forEach(Telnet3270Client::disconnect);
    }

    private ConnectionConfig config(TerminalModel model) {
        return new ConnectionConfig("127.0.0.1", host.port(), model);
    }

    private ConnectionConfig config(String codePage) {
        ConnectionConfig config = config(TerminalModel.IBM_3279_2);
        config.setCodePage(codePage);
        return config;
    }

    /** A client whose listener events go to events, connected. */
    private Telnet3270Client connect(ConnectionConfig config) throws IOException {
        Telnet3270Client c = new Telnet3270Client(config);
        clients.add(c);
        c.addConnectionListener(new ConnectionListener() {
            // Records only the new state, by its enum name.
            @Override public void onConnectionStateChanged(ConnectionState o, ConnectionState n) { events.add(n.name()); }
            @Override public void onConnectionError(String message) { events.add("ERROR " + message); }
            @Override public void onTN3270ENegotiated(String type, String lu) { events.add("E " + type + " " + lu); }
        });
        c.connect();
        return c;
    }

    private static String screen(Telnet3270Client c) {
        return c.getPS().getString(0, c.getPS().getSize());
    }


    @Test
    void tn3270eSessionEchoesTypedFieldsAndRefusesAnLuInUse() throws IOException {
        Telnet3270Client c = connect(config(TerminalModel.IBM_3279_2));
        waitScreen(c, "WELCOME");
        String lu = c.getTelnetFSM().getConnectedLu();
        // The host hands out LU names of TERM plus digits. The name read here is reused below to
        // ask for the same LU.
        assertTrue(lu.matches("TERM\\d+"), lu);
        // Both the order and the exact entries are checked: TCP, Telnet negotiation, TN3270E
        // connected, then the negotiated device type with the LU.
        assertEquals(List.of("TCP_PENDING", "TELNET_PENDING", "CONNECTED_TN3270E", "E IBM-3279-2-E " + lu), events);
        assertTrue(screen(c).contains("LU " + lu));

        // Bracketed key names work in either case: [tab] and [TAB] both reach the next field, as
        // the four echoed fields confirm.
        c.sendKeys("HELLO[tab]alice[TAB]SECRET[tab]123[enter]");
        waitScreen(c, "ENTER RECEIVED");
        String s = screen(c);
        assertTrue(s.contains("COMMAND: 'HELLO'") && s.contains("USER: 'alice'")
                && s.contains("PASSWORD LENGTH: 6") && s.contains("NUMBER: '123'"), s);
        host.waitFor("FIELD USER='alice'", 5000);
        // The host asked for a response to its screen
        host.waitFor("RESPONSE positive seq=", 5000);

        c.attn();
        waitScreen(c, "ATTN RECEIVED");
        c.sysReq();
        waitScreen(c, "SYSREQ RECEIVED");

        events.clear();
        // This asks for the LU the first session already holds.
        ConnectionConfig same = config(TerminalModel.IBM_3279_2);
        same.setLuName(lu);
        Telnet3270Client second = connect(same);
        // The refusal shows as an error event naming DEVICE-IN-USE, with the second client back at
        // NOT_CONNECTED, while the first session stays connected.
        await(() -> second.getConnectionState() == ConnectionState.NOT_CONNECTED
                && events.stream().anyMatch(e -> e.startsWith("ERROR") && e.contains("DEVICE-IN-USE")), events::toString);
        assertEquals(ConnectionState.CONNECTED_TN3270E, c.getConnectionState());
    }

    @Test
    void plainTn3270WhenTn3270eIsOffAndHostCloseIsACommCheck() throws IOException {
        ConnectionConfig config = config(TerminalModel.IBM_3278_2);
        // With TN3270E off, the session settles in CONNECTED_3270 and has no LU name.
        config.setTn3270eEnabled(false);
        Telnet3270Client c = connect(config);
        waitScreen(c, "WELCOME");
        assertEquals(ConnectionState.CONNECTED_3270, c.getConnectionState());
        assertNull(c.getTelnetFSM().getConnectedLu());
        // The host still sees the terminal type with the -E suffix.
        host.waitFor("type=IBM-3278-2-E tn3270e=false", 5000);

        c.sysReq();   // the System Request AID in TN3270
        waitScreen(c, "SYSREQ RECEIVED");

        c.sendKeys("[pf3]");   // the stand-in closes a TN3270 session on PF3
        await(() -> c.getConnectionState() == ConnectionState.NOT_CONNECTED, events::toString);
        // The host's close leaves the OIA in COMM_CHECK and raises no error event.
        assertEquals(OIA.COMM_CHECK, c.getOIA().getInputInhibited());
        assertFalse(events.stream().anyMatch(e -> e.startsWith("ERROR")), events.toString());
    }

    @Test
    void model5AndDynamicSizeReachTheScreenAndTheHost() throws IOException {
        ConnectionConfig dynamic = config(TerminalModel.IBM_DYNAMIC);
        // The dynamic config asks for 40 rows by 100 columns. getRows and getCols below read back
        // the size each config carries.
        dynamic.setDynamicDimensions(40, 100);
        for (ConnectionConfig config : List.of(config(TerminalModel.IBM_3278_5), dynamic)) {
            int rows = config.getRows(), cols = config.getCols();
            Telnet3270Client c = connect(config);
            // The host paints the size as rows, "X", columns, for example "40X100" for the dynamic
            // config.
            waitScreen(c, rows + "X" + cols);
            assertEquals(rows, c.getScreenBuffer().getRows());
            assertEquals(cols, c.getScreenBuffer().getCols());
            // The size must reach the host twice: in its usable-area line and in the line for its
            // EWA screen.
            host.waitFor("USABLE AREA rows=" + rows + " cols=" + cols, 5000);
            host.waitFor("SCREEN EWA rows=" + rows + " cols=" + cols, 5000);
        }
        host.waitFor("type=IBM-DYNAMIC ", 5000);
    }

    @Test
    void nationalLineDbcsSampleAndFieldCodes() throws IOException {
        Telnet3270Client c = connect(config("273"));
        waitScreen(c, "NATIONAL:");
        host.waitFor("CHARSET cpgid=273", 5000);
        // The expected text is these bytes decoded through the JDK's IBM273 charset. The screen
        // must therefore show the host's national line in code page 273.
        String national = new String(new byte[] {0x4A, 0x5A, 0x5B, 0x5F, 0x6A, 0x7B, 0x7C, (byte) 0xA1,
            (byte) 0xC0, (byte) 0xD0, (byte) 0xE0}, Charset.forName("IBM273"));
        // Address 81 is row 1, column 1.
        assertEquals("NATIONAL: " + national, c.getPS().getString(81, 10 + national.length()));
        InputProcessor in = c.getInputProcessor();
        c.getScreenBuffer().setCursorAddress(83);
        assertFalse(in.typeChar('x'));
        assertEquals(OIA.PROTECTED, c.getOIA().getInputInhibited());
        // Reset clears the protected error, then four tabs reach the numeric field.
        c.sendKeys("[reset][tab][tab][tab][tab]");
        assertTrue(c.getOIA().isNumeric());
        assertFalse(in.typeChar('x'));
        assertEquals(OIA.NUMERIC, c.getOIA().getInputInhibited());

        Telnet3270Client dbcs = connect(config("930"));
        waitScreen(dbcs, "NATIONAL:");
        // waitFor returns the host's CHARSET line, and group 1 captures the double-byte sample
        // quoted in it.
        Matcher m = Pattern.compile("dbcs='(.*)'").matcher(host.waitFor("CHARSET cpgid=\\d+ charset=x-IBM930", 5000));
        assertTrue(m.find());
        // Spaces are stripped from both sides, so the check does not depend on how the row spaces
        // out the characters.
        assertTrue(dbcs.getPS().getString(160, 80).replace(" ", "").contains(m.group(1).replace(" ", "")));
    }

    @Test
    void pf3UnbindsToSscpLuAndLogonBindsAgain() throws IOException {
        Telnet3270Client c = connect(config(TerminalModel.IBM_3279_5));
        waitScreen(c, "WELCOME");
        events.clear();
        c.sendKeys("[pf3]");
        waitScreen(c, "ENTER LOGON");
        // PF3 drops the bound session to SSCP-LU mode, passing through CONNECTED_UNBOUND.
        assertEquals(List.of("CONNECTED_UNBOUND", "CONNECTED_SSCP"), events);
        c.sendKeys("logon[enter]");
        waitScreen(c, "LOGON ACCEPTED");
        assertEquals(ConnectionState.CONNECTED_TN3270E, c.getConnectionState());
        // The host must log exactly the logon text as a whole line.
        host.waitFor("^LOGON$", 5000);
        // The new BIND names the alternate size (0x7F) that the screen takes again
        host.waitFor("BIND default=24x80 alternate=27x132", 5000);
        // The screen switches to 27x132, the alternate size this BIND names.
        assertEquals(27, c.getScreenBuffer().getRows());
        assertEquals(132, c.getScreenBuffer().getCols());
    }

    @Test
    void tlsTrustIsDecidedByTheVerifierOrSkippedWithoutVerification() throws IOException {
        AtomicInteger asked = new AtomicInteger();
        for (boolean accept : new boolean[] {false, true}) {
            // The fourth argument, true, asks for TLS on the host's TLS port.
            ConnectionConfig config = new ConnectionConfig("127.0.0.1", host.tlsPort(), TerminalModel.IBM_3279_2, true);
            config.setCertificateVerifier((chain, authType, ex) -> {
                asked.incrementAndGet();
                // The verifier accepts only on the second pass, and only when the first
                // certificate in the chain has the subject CN=localhost.
                return accept && chain[0].getSubjectX500Principal().getName().equals("CN=localhost");
            });
            if (!accept) {
                Telnet3270Client refused = new Telnet3270Client(config);
                // A refusal by the verifier makes connect() throw IOException and leaves the
                // client not connected.
                assertThrows(IOException.class, refused::connect);
                assertEquals(ConnectionState.NOT_CONNECTED, refused.getConnectionState());
            } else {
                Telnet3270Client c = connect(config);
                waitScreen(c, "WELCOME");
                assertNotNull(c.getSslSession());
            }
        }
        // One verifier call per connection, two connections in all.
        assertEquals(2, asked.get());

        ConnectionConfig unverified = new ConnectionConfig("127.0.0.1", host.tlsPort(), TerminalModel.IBM_3279_2, true);
        // With verification off the verifier must not be called at all; fail() inside it would end
        // the test.
        unverified.setTlsVerifyCert(false);
        unverified.setCertificateVerifier((chain, authType, ex) -> fail("no verification asked"));
        waitScreen(connect(unverified), "WELCOME");
    }

    @Test
    void nvtHostGetsLineModeText() throws IOException {
        // The NVT port speaks plain Telnet, without 3270 negotiation.
        Telnet3270Client c = connect(new ConnectionConfig("127.0.0.1", host.nvtPort(), TerminalModel.IBM_3279_2));
        waitScreen(c, "LINE MODE");
        assertEquals(ConnectionState.CONNECTED_NVT, c.getConnectionState());
        c.sendKeys("hello");
        // The host does not echo in line mode, so the terminal shows what it sends
        assertTrue(c.getPS().getString(80, 80).startsWith("hello"), screen(c));
        c.sendKeys("[enter]");
        waitScreen(c, "You typed: hello");
        host.waitFor("NVT LINE 'hello'", 5000);
        // CR LF kept the greeting on row 0 and left the cursor at the start of a row
        assertTrue(c.getPS().getString(0, 80).startsWith("TN3270 HOST STAND-IN, LINE MODE"), screen(c));
        assertEquals(0, c.getScreenBuffer().getCursorCol());
    }

    @Test
    void parseHostStringReadsTlsLuHostAndPort() {
        // "L:" asks for TLS and the part before '@' is the LU name. The port after ':' replaces
        // the default 23.
        ConnectionConfig c = ConnectionConfig.parseHostString("L:TERM0007@mainframe.example:2323", 23, TerminalModel.IBM_3279_4);
        assertTrue(c.isUseTls());
        assertEquals("TERM0007", c.getLuName());
        assertEquals("mainframe.example", c.getHost());
        assertEquals(2323, c.getPort());
        assertEquals(TerminalModel.IBM_3279_4, c.getModel());

        // Without a port the default argument, here 992, is kept; with no prefix there is no TLS
        // and no LU.
        c = ConnectionConfig.parseHostString("mainframe.example", 992, TerminalModel.IBM_3279_2);
        assertFalse(c.isUseTls());
        assertNull(c.getLuName());
        assertEquals("mainframe.example", c.getHost());
        assertEquals(992, c.getPort());

        // The TLS prefix is accepted in lower case too.
        c = ConnectionConfig.parseHostString("l:LU1@127.0.0.1", 23, TerminalModel.IBM_3279_2);
        assertTrue(c.isUseTls());
        assertEquals("LU1", c.getLuName());
        assertEquals("127.0.0.1", c.getHost());
        assertEquals(23, c.getPort());
    }
}
