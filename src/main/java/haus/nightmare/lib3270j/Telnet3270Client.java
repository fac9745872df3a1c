/*
 * Builds one session's parts at construction: translator, screen, OIA, keyboard, data stream
 * processor, file transfer, optional printer and ECL views. It also owns the socket they share.
 * connect opens TCP (and TLS), then a daemon reader thread feeds the bytes to that connection's
 * TelnetFSM, whose handler calls back into onNegotiated, onRecord and onNvt. Those callbacks
 * update the screen under its render lock, move the connection state and notify listeners.
 * Outbound bytes go through writeOrFail under writeLock, either raw or framed by sendRecord. The
 * socket, its stream and the FSM change together under the client's monitor, and closeSocket's
 * identity check decides which single path reports a close.
 */
package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ft.FTDft;
import haus.nightmare.lib3270j.ft.Xfer;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.printer.PrintSCS3270;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.protocol.TelnetFSM;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A TN3270 / TN3270E client session: the socket (TLS when asked), the telnet negotiation on a
 * reader thread, and the data stream processor, screen, keyboard and OIA that it joins.
 */
public class Telnet3270Client {

    private static final Logger log = Logger.getLogger(Telnet3270Client.class.getName());

    // TN3270E data types (RFC 2355)
    private static final int DT_3270 = 0, DT_SCS = 1, DT_RESPONSE = 2, DT_BIND = 3, DT_UNBIND = 4,
            DT_NVT = 5, DT_SSCP = 7;
    /**
     * These are values of the response flag at header byte 2. ALWAYS asks for a response to every
     * record; ERROR asks for one only when processing fails.
     */
    private static final int RESPONSE_ERROR = 1, RESPONSE_ALWAYS = 2;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /** How long sendKeys waits for the host to restore the keyboard after an AID. */
    private static final long KEYBOARD_WAIT_MS = 10000;

    private final ConnectionConfig config;
    private final EbcdicTranslator translator;
    private final ScreenBuffer screen;
    private final OIA oia;
    private final InputProcessor input;
    private final DataStreamProcessor processor;
    private final FTDft ftDft;
    private final PrintSCS3270 printer;
    private final Xfer xfer;
    private final ECLPS ps;
    private final ECLFieldList fieldList;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenUpdateListener> screenListeners = new CopyOnWriteArrayList<>();
    /**
     * Serialises writes from the reader thread (negotiation replies) and the caller's thread, so
     * two writes never interleave.
     */
    private final Object writeLock = new Object();

    /**
     * Replaced on each connect. Methods copy it into a local variable when they use it more than
     * once, so they see one FSM throughout.
     */
    private volatile TelnetFSM fsm;
    private volatile ConnectionState state = ConnectionState.NOT_CONNECTED;
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile SSLSession sslSession;

    public Telnet3270Client(ConnectionConfig config) {
        this.config = config;
        translator = new EbcdicTranslator(config.getCodePage());
        // Sized to the config's alternate size, whether that comes from the model or from
        // setDynamicDimensions.
        screen = new ScreenBuffer(config.getRows(), config.getCols());
        screen.setTranslator(translator);
        oia = new OIA(screen);
        input = new InputProcessor(screen, translator, oia);
        processor = new DataStreamProcessor(screen, translator);
        processor.setInputProcessor(input);
        // Processor output leaves as DT_3270 records with response flag 0 and sequence 0.
        processor.setOutputSender(data -> sendRecord(DT_3270, 0, 0, data));
        processor.getQueryReplyBuilder().setGraphicsMode(config.getGraphicsMode());
        ftDft = new FTDft(processor);
        processor.setFTDft(ftDft);
        printer = config.isPrinter() ? new PrintSCS3270(translator) : null;
        if (printer != null) processor.setEmbeddedScsProcessor(printer);
        xfer = new Xfer(this);
        ps = new ECLPS(this);
        fieldList = new ECLFieldList(screen);
        // Created here so that sendRecord and getTelnetFSM have an FSM before the first connect,
        // which builds a fresh one.
        fsm = newTelnetFSM();
        // Typing stays blocked until the host unlocks the keyboard.
        input.setKeyboardLocked(true);
    }

    /**
     * Opens the socket (TLS when the config asks) and starts the reader thread that negotiates;
     * the states then go on from TELNET_PENDING as the host answers.
     */
    public void connect() throws IOException {
        // Set before anything can fail, so listeners see the attempt even when it ends in an
        // error.
        setState(ConnectionState.TCP_PENDING);
        Socket raw = new Socket();
        synchronized (this) {
            socket = raw; // so that disconnect() can stop a connect in progress
        }
        Socket s = raw;
        try {
            raw.connect(new InetSocketAddress(config.getHost(), config.getPort()), CONNECT_TIMEOUT_MS);
            if (config.isUseTls()) {
                SSLSocket tls = (SSLSocket) tlsContext().getSocketFactory()
                        .createSocket(raw, config.getHost(), config.getPort(), true);
                if (config.isTlsVerifyCert()) {
                    // The platform's check then also matches the host name
                    SSLParameters p = tls.getSSLParameters();
                    // With "HTTPS" endpoint identification the host name must match the
                    // certificate. Without it, only the chain's trust is checked.
                    p.setEndpointIdentificationAlgorithm("HTTPS");
                    tls.setSSLParameters(p);
                }
                // The handshake runs here, so Trust.check and any verifier prompt run on the
                // caller's thread, and a refusal surfaces as an exception from connect.
                tls.startHandshake();
                sslSession = tls.getSession();
                s = tls;
            }
        } catch (IOException | GeneralSecurityException e) {
            // When disconnect took the socket first, no error is fired and nothing is thrown.
            if (!closeSocket(raw)) return; // disconnect() stopped it
            setState(ConnectionState.NOT_CONNECTED);
            fireError("Connection to " + config.getHost() + ":" + config.getPort() + " failed: " + e.getMessage());
            // GeneralSecurityException is wrapped so that callers handle only IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Each connection gets a fresh FSM, so negotiation state from an earlier session does not
        // carry over.
        TelnetFSM f = newTelnetFSM();
        synchronized (this) {
            // If disconnect ran during the handshake, the socket field no longer holds raw. The
            // new socket is then closed (with raw, through autoClose) and no state is reported.
            if (socket != raw) {
                s.close();
                return;
            }
            socket = s;
            // The stream is published together with the socket, so writers always reach the
            // current connection.
            out = s.getOutputStream();
            fsm = f;
        }
        setState(ConnectionState.TELNET_PENDING);
        Socket sock = s;
        // The reader gets its own socket and FSM as arguments, so an older reader keeps working on
        // its own connection after the fields change. The daemon flag keeps it from holding the
        // JVM open.
        Thread reader = new Thread(() -> readLoop(sock, f), "TN3270-Reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the connection; the keyboard stays locked until the next session. */
    public void disconnect() {
        // Only the call that actually closes the socket reports. The reader's own closeSocket then
        // returns false, so it neither sets COMM_CHECK nor reports a lost connection.
        if (closeSocket(socket)) {
            input.setKeyboardLocked(true);
            setState(ConnectionState.NOT_CONNECTED);
        }
    }

    public boolean isConnected() { return state.isConnected(); }
    public ConnectionState getConnectionState() { return state; }

    public void addConnectionListener(ConnectionListener l) { connectionListeners.add(l); }

    public void addScreenUpdateListener(ScreenUpdateListener l) {
        // The listener is kept in both lists. The processor fires it after data stream output, and
        // this class fires it after NVT, SSCP, UNBIND and 3270 records.
        screenListeners.add(l);
        processor.addScreenUpdateListener(l);
    }

    public void removeScreenUpdateListener(ScreenUpdateListener l) {
        screenListeners.remove(l);
        processor.removeScreenUpdateListener(l);
    }

    public ConnectionConfig getConfig() { return config; }
    public ScreenBuffer getScreenBuffer() { return screen; }
    public DataStreamProcessor getDataStreamProcessor() { return processor; }
    public InputProcessor getInputProcessor() { return input; }
    public ECLPS getPS() { return ps; }
    public ECLFieldList getFieldList() { return fieldList; }
    public OIA getOIA() { return oia; }
    public TelnetFSM getTelnetFSM() { return fsm; }
    /** The TLS session, or null without TLS. */
    public SSLSession getSslSession() { return sslSession; }
    public String getCodePage() { return translator.getCodePage(); }
    /** Switches the translator of the processor, keyboard, screen and query replies. */
    public void setCodePage(String codePage) { translator.setCodePage(codePage); }
    /** The IND$FILE transfer of this session (DFT), joined to the processor. */
    public FTDft getFTDft() { return ftDft; }
    /** Host directory listings. */
    public Xfer getXfer() { return xfer; }

    /** Types text at the cursor and runs each bracketed mnemonic, e.g. "USER[tab]PW[enter]". */
    public void sendKeys(String keys) {
        boolean afterAid = false;
        for (int i = 0; i < keys.length(); i++) {
            if (afterAid) {
                // The wait comes before the next character, so typing after an AID never lands on
                // a locked keyboard.
                awaitKeyboard();
                afterAid = false;
            }
            int end = keys.charAt(i) == '[' ? keys.indexOf(']', i) : -1;
            if (end > i) {
                String key = keys.substring(i + 1, end).toLowerCase(Locale.ROOT);
                Boolean aid = runKey(key);
                if (aid != null) {
                    // Only enter, clear, sysreq, cursel, pf and pa send an AID and cause a wait.
                    afterAid = aid;
                    i = end;
                    continue;
                }
            }
            input.typeChar(keys.charAt(i));
        }
    }

    /** Runs a mnemonic; null when it is none, else whether it sent an AID. */
    private Boolean runKey(String key) {
        switch (key) {
            case "enter": sendEnter(); return true;
            case "clear": sendClear(); return true;
            case "sysreq": sysReq(); return true;
            case "cursel": cursorSelect(); return true;
            case "attn": attn(); return false;
            case "tab": input.tab(); return false;
            case "backtab": input.backTab(); return false;
            case "reset": reset(); return false;
            case "eraseeof": input.eraseEOF(); return false;
            case "eraseinput": eraseInput(); return false;
            case "newline": input.newLine(); return false;
            case "dup": input.dup(); return false;
            case "fm": input.fieldMark(); return false;
            case "up": input.cursorUp(); return false;
            case "down": input.cursorDown(); return false;
            case "left": input.cursorLeft(); return false;
            case "right": input.cursorRight(); return false;
            case "home": input.home(); return false;
            default:
                // For example, "pf12" gives PF12 and "pa2" gives PA2. "pf0", "pf25", "pa4" and
                // "pf012" all return null and are typed as text.
                int n = key.matches("p[fa]\\d{1,2}") ? Integer.parseInt(key.substring(2)) : 0;
                if (key.startsWith("pf") && n >= 1 && n <= 24) input.pf(n);
                else if (key.startsWith("pa") && n >= 1 && n <= 3) input.pa(n);
                else return null;
                return true;
        }
    }

    /** Waits until the host restores the keyboard an AID locked, so the next keys are not lost. */
    private void awaitKeyboard() {
        // Polls every 20 ms until the keyboard unlocks, the connection drops or 10 s pass on the
        // wall clock, then returns silently. On interruption it restores the flag and returns
        // early, and sendKeys types the remaining keys anyway.
        long end = System.currentTimeMillis() + KEYBOARD_WAIT_MS;
        while (input.isKeyboardLocked() && isConnected() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void sendEnter() { input.enter(); }
    public void sendClear() { input.clear(); }
    public void reset() { input.reset(); }
    public void eraseInput() { input.eraseInput(); }

    /** ATTN: telnet BREAK (IAC BRK). */
    public void attn() {
        // Goes through writeRaw, so a failed send is only logged.
        writeRaw(new byte[] {(byte) TelnetFSM.IAC, (byte) TelnetFSM.BRK});
    }

    /** SYSREQ: IAC IP in TN3270E with the SYSREQ function, else the System Request AID (0xF0). */
    public void sysReq() {
        TelnetFSM f = fsm;
        if (f.isTn3270e() && f.hasFunction(TelnetFSM.FN_SYSREQ)) {
            writeRaw(new byte[] {(byte) TelnetFSM.IAC, (byte) TelnetFSM.IP});
        } else {
            // Without the TN3270E SYSREQ function, the AID goes out with the current cursor
            // address.
            input.sendAid(DS3270Constants.AID_SYSREQ, screen.getCursorAddress());
        }
    }

    public void cursorSelect() { input.cursorSelect(); }

    // ---- Connection ----

    private TelnetFSM newTelnetFSM() {
        // A printer session names the printer device type and may associate with a terminal LU; a
        // terminal session passes no associate LU.
        String type = config.isPrinter() ? "IBM-3287-1" : config.getModel().getTerminalType();
        return new TelnetFSM(type, config.isTn3270eEnabled(), config.getLuName(),
                config.isPrinter() ? config.getAssociateLu() : null, new TelnetFSM.Handler() {
                    // Unlike writeRaw, this path lets the FSM see a failed send as an IOException.
                    @Override public void send(byte[] bytes) throws IOException { writeOrFail(bytes); }
                    @Override public void record(byte[] data) { onRecord(data); }
                    @Override public void nvtData(byte[] data) { onNvt(data, 0, data.length, false); }
                    @Override public void negotiated() { onNegotiated(); }
                    @Override public void rejected(String reason) {
                        fireError("The host rejected the TN3270E device: " + reason);
                        // The disconnect makes the reader's later closeSocket return false, so no
                        // "Connection lost" error follows this message.
                        disconnect();
                    }
                });
    }

    private void readLoop(Socket s, TelnetFSM f) {
        String error = null;
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[16384];
            // read returns -1 when the host closes the connection. The loop then ends with error
            // still null, so COMM_CHECK and NOT_CONNECTED are set without an error message.
            for (int n; (n = in.read(buf)) >= 0; ) {
                f.receive(buf, n);
            }
        } catch (IOException | RuntimeException e) {
            // An IOException is logged at FINE; a RuntimeException from the FSM is logged at
            // WARNING. String.valueOf turns a null message into "null".
            log.log(e instanceof IOException ? Level.FINE : Level.WARNING, "reader ended", e);
            error = String.valueOf(e.getMessage());
        }
        // A socket that disconnect() closed is not a lost connection
        if (closeSocket(s)) {
            oia.setInputInhibited(OIA.COMM_CHECK);
            setState(ConnectionState.NOT_CONNECTED);
            if (error != null) fireError("Connection lost: " + error);
        }
    }

    /** Closes s if it is still the session's socket; false when it was closed already. */
    private boolean closeSocket(Socket s) {
        synchronized (this) {
            // The identity check under the monitor lets exactly one caller close a given socket.
            // Clearing out makes later writes fail with "not connected".
            if (s == null || socket != s) return false;
            socket = null;
            out = null;
        }
        try {
            // The socket is closed outside the monitor, so a slow close does not block state
            // changes.
            s.close();
        } catch (IOException e) {
            log.fine("close: " + e.getMessage());
        }
        return true;
    }

    private SSLContext tlsContext() throws GeneralSecurityException {
        X509ExtendedTrustManager platform = null;
        if (config.isTlsVerifyCert()) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore loads the platform's default trust store. If
            // several X509ExtendedTrustManagers appear, the last one is used.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) platform = (X509ExtendedTrustManager) tm;
            }
            if (platform == null) throw new GeneralSecurityException("no X.509 trust manager");
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the null SecureRandom
        // selects the default source.
        ctx.init(null, new TrustManager[] {new Trust(platform)}, null);
        return ctx;
    }

    /**
     * The platform's trust check, whose refusal the config's CertificateVerifier may overrule;
     * without a platform check (no verification) every certificate is accepted.
     */
    private final class Trust extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager platform;

        Trust(X509ExtendedTrustManager platform) { this.platform = platform; }

        private void check(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            if (platform == null) return;
            try {
                platform.checkServerTrusted(chain, authType, s);
            } catch (CertificateException e) {
                ConnectionConfig.CertificateVerifier v = config.getCertificateVerifier();
                // For example, when the platform refuses an expired certificate and the verifier
                // returns true, the handshake continues. With no verifier, or a false answer, the
                // original exception is rethrown and connect fails. The verifier may block, since
                // it runs on the handshake thread.
                if (v == null || !v.verify(chain, authType, e)) throw e;
                log.info("Certificate accepted by the verifier: " + chain[0].getSubjectX500Principal());
            }
        }

        @Override public void checkServerTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException { check(c, a, s); }
        @Override public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) throws CertificateException { check(c, a, null); }
        @Override public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException { check(c, a, null); }
        /**
         * All three client-check forms refuse, because this manager only judges server chains.
         */
        @Override public void checkClientTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException { refuseClient(); }
        @Override public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) throws CertificateException { refuseClient(); }
        @Override public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { refuseClient(); }
        @Override public X509Certificate[] getAcceptedIssuers() {
            return platform != null ? platform.getAcceptedIssuers() : new X509Certificate[0];
        }

        private void refuseClient() throws CertificateException {
            throw new CertificateException("a client session trusts no client");
        }
    }

    // ---- Output ----

    private void writeOrFail(byte[] bytes) throws IOException {
        // The stream is read under writeLock. After closeSocket it is null and the write fails
        // with an IOException.
        synchronized (writeLock) {
            OutputStream o = out;
            if (o == null) throw new IOException("not connected");
            o.write(bytes);
            // Each write is flushed at once, so a record leaves without waiting for more data.
            o.flush();
        }
    }

    private void writeRaw(byte[] bytes) {
        try {
            writeOrFail(bytes);
        } catch (IOException e) {
            log.warning("send failed: " + e.getMessage());
        }
    }

    /** A record to the host: TN3270E header when negotiated, IAC doubled, IAC EOR. */
    private void sendRecord(int type, int flag, int seq, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(data.length + 16);
        if (fsm.isTn3270e()) {
            // The header is type, 0, response flag, then the sequence number high byte first. It
            // is doubled too because those bytes can be 0xFF; sequence 0x01FF becomes 01 FF FF.
            b.writeBytes(DataStreamProcessor.doubleFF(
                    new byte[] {(byte) type, 0, (byte) flag, (byte) (seq >> 8), (byte) seq}, 5));
        }
        b.writeBytes(DataStreamProcessor.doubleFF(data, data.length));
        b.write(TelnetFSM.IAC);
        // IAC EOR marks the end of the record for the host.
        b.write(TelnetFSM.EOR);
        writeRaw(b.toByteArray());
    }

    /** Typed NVT text as ASCII (Latin-1): raw in NVT, an NVT-DATA record in TN3270E. */
    private void sendNvt(String text) {
        // Characters outside Latin-1 become '?', as String.getBytes does for unmappable
        // characters.
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        if (fsm.isTn3270e()) sendRecord(DT_NVT, 0, 0, data);
        else writeRaw(DataStreamProcessor.doubleFF(data, data.length));
        // Line mode: the host does not echo, so the terminal shows what it sends.
        if (state == ConnectionState.CONNECTED_NVT) onNvt(data, 0, data.length, false);
    }

    // ---- Input from the host ----

    private void onNegotiated() {
        TelnetFSM f = fsm;
        if (f.isTn3270e()) {
            // The TN3270E state and the onTN3270ENegotiated callback fire only on the first
            // negotiation; a later one while connected changes nothing.
            if (!state.isConnected()) {
                setState(ConnectionState.CONNECTED_TN3270E);
                for (ConnectionListener l : connectionListeners) {
                    l.onTN3270ENegotiated(f.getDeviceType(), f.getConnectedLu());
                }
            }
        } else if (f.is3270()) {
            setState(ConnectionState.CONNECTED_3270);
        } else if (state == ConnectionState.CONNECTED_NVT || state == ConnectionState.CONNECTED_NVT_CHAR) {
            setState(f.isHostEcho() ? ConnectionState.CONNECTED_NVT_CHAR : ConnectionState.CONNECTED_NVT);
        }
    }

    /** A record from the host; in TN3270E its header says what it holds and whether to respond. */
    private void onRecord(byte[] r) {
        boolean tn3270e = fsm.isTn3270e();
        // A TN3270E record shorter than its 5-byte header is dropped with no response.
        if (tn3270e && r.length < 5) return;
        int type = tn3270e ? r[0] & 0xFF : DT_3270, flag = tn3270e ? r[2] & 0xFF : 0;
        // The sequence number is big-endian: bytes 0x01, 0x02 give 258. It is echoed unchanged in
        // any response.
        int seq = tn3270e ? (r[3] & 0xFF) << 8 | r[4] & 0xFF : 0;
        // The payload starts at r.length - n, which is 5 under TN3270E and 0 otherwise.
        int n = r.length - (tn3270e ? 5 : 0);
        boolean ok = true;
        try {
            switch (type) {
                case DT_3270:
                    if (tn3270e) setState(ConnectionState.CONNECTED_TN3270E);
                    feed3270(r, r.length - n, n);
                    break;
                case DT_SCS:
                    // Every type other than DT_3270 can only arrive under TN3270E, so the fixed
                    // offset 5 always skips a real header.
                    processor.processSCSData(r, 5, n);
                    break;
                case DT_BIND:
                    // Resizing and refreshing happen under one lock, so a renderer never sees the
                    // new size with an old snapshot.
                    synchronized (screen.getRenderLock()) {
                        bind(r, 5, n);
                        refresh();
                    }
                    setState(ConnectionState.CONNECTED_TN3270E);
                    break;
                case DT_UNBIND:
                    // The BIND's sizes end with the session: back to the config's, screen cleared
                    synchronized (screen.getRenderLock()) {
                        // Goes back to the config's alternate size with 24 default rows, the same
                        // call bind makes with an image it cannot read.
                        processor.setScreenToBindSize(0, 0, config.getCols(), config.getRows(), 24);
                        refresh();
                    }
                    setState(ConnectionState.CONNECTED_UNBOUND);
                    fireScreenUpdated();
                    break;
                case DT_NVT:
                    onNvt(r, 5, n, true);
                    break;
                case DT_SSCP:
                    setState(ConnectionState.CONNECTED_SSCP);
                    synchronized (screen.getRenderLock()) {
                        processor.processSscpLuData(r, 5, n);
                        refresh();
                    }
                    // The keyboard is unlocked so the user can type to the SSCP.
                    input.setKeyboardLocked(false);
                    fireScreenUpdated();
                    break;
                default:
                    log.fine("TN3270E data type " + type + " ignored");
            }
        } catch (RuntimeException e) {
            // A failure only marks the record for a negative response. The reader thread goes on
            // with the next record.
            ok = false;
            log.log(Level.WARNING, "TN3270E record of type " + type + " failed", e);
        }
        // For example, ALWAYS with success sends a positive response, ERROR with a failure sends a
        // negative one, and ERROR with success sends nothing. Without TN3270E the flag is 0, so no
        // response is ever sent.
        if (type != DT_RESPONSE && (flag == RESPONSE_ALWAYS || flag == RESPONSE_ERROR && !ok)) {
            // Positive (0) or negative (1) response, the data byte 0 meaning device end or
            // command reject
            sendRecord(DT_RESPONSE, ok ? 0 : 1, seq, new byte[] {0});
        }
    }

    private void feed3270(byte[] r, int off, int n) {
        processor.processRecord(r, off, n, false);
        // Requires at least the command byte and the WCC byte before either is read.
        if (printer != null && n >= 2) {
            int cmd = DS3270Constants.cmd2ebc(r[off] & 0xFF);
            boolean write = cmd == DS3270Constants.CMD_W || cmd == DS3270Constants.CMD_EW
                    || cmd == DS3270Constants.CMD_EWA;
            // The screen is printed after processing, and only for write commands whose WCC has
            // the start-printer bit.
            if (write && DS3270Constants.wccStartPrinter(r[off + 1] & 0xFF)) printer.printScreen(screen);
        }
        fireScreenUpdated();
    }

    /**
     * Screen size from an LU type 2 or 3 BIND image: its PS screen size byte says default 24x80
     * only, 24x80 with the model's alternate size (0x03), the given size for both (0x7E), or the
     * given default and alternate sizes (0x7F).
     */
    private void bind(byte[] r, int off, int n) {
        int defRows = 24, altRows = 24, altCols = 80;
        // The LU type is read from byte 14 of the image. An image of 24 bytes or fewer leaves the
        // 24x80 defaults.
        int luType = n > 24 ? r[off + 14] & 0x7F : 0;
        if (luType == 2 || luType == 3) {
            int spec = r[off + 24] & 0xFF;
            if (spec == 0x03) {
                altRows = config.getRows();
                altCols = config.getCols();
            } else if (spec == 0x7E || spec == 0x7F) {
                // For example, with 0x7E, byte 20 = 32 and byte 21 = 80 give 32 default rows and a
                // 32x80 alternate size. With 0x7F, bytes 22 and 23 give the alternate size.
                // Default columns are never read.
                defRows = r[off + 20] & 0xFF;
                altRows = r[off + (spec == 0x7E ? 20 : 22)] & 0xFF;
                altCols = r[off + (spec == 0x7E ? 21 : 23)] & 0xFF;
            }
        }
        processor.setScreenToBindSize(0, 0, altCols, altRows, defRows);
    }

    /**
     * NVT text into the screen at the cursor: CR, LF, BS, and scrolling at the bottom.
     * @param e3270 true for TN3270E NVT-DATA
     */
    private void onNvt(byte[] d, int off, int n, boolean e3270) {
        // The state is derived on every call. TN3270E NVT-DATA gives E_NVT; otherwise host echo
        // selects character mode.
        setState(e3270 ? ConnectionState.CONNECTED_E_NVT
                : fsm.isHostEcho() ? ConnectionState.CONNECTED_NVT_CHAR : ConnectionState.CONNECTED_NVT);
        synchronized (screen.getRenderLock()) {
            // Addresses are linear: size is rows times cols, and the column is addr % cols.
            int cols = screen.getCols(), size = screen.getRows() * cols;
            int addr = screen.getCursorAddress();
            for (int i = off; i < off + n; i++) {
                char c = (char) (d[i] & 0xFF);
                if (c == '\r') {
                    // CR returns to column 0 of the same row: with 80 columns, address 165 becomes
                    // 160.
                    addr -= addr % cols;
                } else if (c == '\b') {
                    // Backspace moves left but stops at column 0 and erases nothing.
                    if (addr % cols > 0) addr--;
                } else if (c == '\n' || c >= ' ' && c != 0x7F) {
                    if (c != '\n') {
                        ExtendedAttribute cell = screen.getCell(addr);
                        cell.clear();
                        cell.ucs4 = c;
                        // The EBCDIC byte is kept in step with the character, so the cell reads
                        // the same from either side.
                        cell.ec = (byte) translator.unicodeToEbcdic(c);
                    }
                    addr += c == '\n' ? cols : 1;
                    // For example, on a 24x80 screen (size 1920), writing at 1919 moves addr to
                    // 1920, the screen scrolls and addr becomes 1840, the start of the last row.
                    // An LF at 1845 goes to 1925, then back to 1845.
                    if (addr >= size) {
                        scrollUp(cols, size);
                        addr -= cols;
                    }
                }
            }
            screen.setCursorAddress(addr);
            refresh();
        }
        // Every NVT chunk unlocks the keyboard, since NVT mode has no 3270 keyboard restore.
        input.setKeyboardLocked(false);
        fireScreenUpdated();
    }

    /** Brings the display snapshot up to the live cells; called under the render lock. */
    private void refresh() {
        // Marking every cell changed makes the snapshot copy the whole screen, not just cells the
        // processor marked.
        screen.markAllChanged();
        screen.updateDisplaySnapshot();
    }

    private void scrollUp(int cols, int size) {
        for (int a = 0; a < size; a++) {
            // Each row takes a copy of the row below, and the last row is cleared.
            if (a < size - cols) screen.getCell(a).copyFrom(screen.getCell(a + cols));
            else screen.getCell(a).clear();
        }
    }

    // ---- Listeners ----

    private void setState(ConnectionState s) {
        ConnectionState old;
        // The compare-and-set under the monitor gives each real change exactly one notification.
        // Listeners run outside the lock, on whichever thread changed the state.
        synchronized (this) {
            old = state;
            if (old == s) return;
            state = s;
        }
        log.info("State " + old + " -> " + s);
        boolean nvt = s == ConnectionState.CONNECTED_NVT || s == ConnectionState.CONNECTED_NVT_CHAR
                || s == ConnectionState.CONNECTED_E_NVT;
        // The keyboard's senders follow the state: NVT states route typed text to sendNvt, SSCP
        // routes it into DT_SSCP records, and every other state clears both senders.
        input.setNvtSender(nvt ? this::sendNvt : null);
        input.setSscpSender(s == ConnectionState.CONNECTED_SSCP ? data -> sendRecord(DT_SSCP, 0, 0, data) : null);
        for (ConnectionListener l : connectionListeners) l.onConnectionStateChanged(old, s);
    }

    private void fireError(String message) {
        log.warning(message);
        for (ConnectionListener l : connectionListeners) l.onConnectionError(message);
    }

    private void fireScreenUpdated() {
        for (ScreenUpdateListener l : screenListeners) l.onScreenUpdated();
    }
}
