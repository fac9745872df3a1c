package haus.nightmare.lib3270j.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * The telnet option negotiation of a TN3270 (RFC 1576) or TN3270E (RFC 2355) session: BINARY,
 * EOR, TERMINAL-TYPE, TN3270E device type and functions, and the LU the host assigned.
 * It takes the host's bytes as they arrive, answers the options itself and hands records (ended by
 * IAC EOR), NVT text and the outcome of the negotiation to its {@link Handler}.
 */
public class TelnetFSM {

    private static final Logger log = Logger.getLogger(TelnetFSM.class.getName());

    // Telnet commands (RFC 854, 885) and options (RFC 856, 857, 858, 1091, 2355)
    public static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250,
            IP = 244, BRK = 243, SE = 240, EOR = 239;
    private static final int OPT_BINARY = 0, OPT_ECHO = 1, OPT_SGA = 3, OPT_TTYPE = 24,
            OPT_EOR = 25, OPT_TN3270E = 40;

    // TN3270E subnegotiation codes
    private static final int E_ASSOCIATE = 0, E_CONNECT = 1, E_DEVICE_TYPE = 2, E_FUNCTIONS = 3,
            E_IS = 4, E_REASON = 5, E_REJECT = 6, E_REQUEST = 7, E_SEND = 8;
    private static final String[] REASONS = {"CONN-PARTNER", "DEVICE-IN-USE", "INV-ASSOCIATE",
        "INV-NAME", "INV-DEVICE-TYPE", "TYPE-NAME-ERROR", "UNKNOWN-ERROR", "UNSUPPORTED-REQ"};

    /** TN3270E functions. */
    public static final int FN_BIND_IMAGE = 0, FN_RESPONSES = 2, FN_SYSREQ = 4;
    /**
     * Each function is the bit of an int mask at its code; these three are all this side agrees
     * to.
     */
    private static final int WANTED_FUNCTIONS =
            1 << FN_BIND_IMAGE | 1 << FN_RESPONSES | 1 << FN_SYSREQ;

    /** What the negotiation hands to its session. */
    public interface Handler {
        /** Raw bytes for the host. */
        void send(byte[] bytes) throws IOException;

        /** A record ended by IAC EOR, IAC doubling undone; in TN3270E mode it starts with its header. */
        void record(byte[] data);

        /** Bytes that arrived outside 3270 mode. */
        void nvtData(byte[] data);

        /** TN3270E functions agreed (again on a change), TN3270 mode changed, or the echo changed. */
        void negotiated();

        /** The host refused the TN3270E device type or LU, with its reason. */
        void rejected(String reason);
    }

    private static final int S_DATA = 0, S_IAC = 1, S_OPT = 2, S_SB = 3, S_SB_IAC = 4;

    private final String terminalType;
    private final boolean tn3270eWanted;
    private final String connectLu;
    private final String associateLu;
    private final Handler handler;

    // Options in effect on our side (we WILL) and on the host's side (it WILL)
    private final boolean[] us = new boolean[256];
    /**
     * Indexed by option code 0-255; true means that side's WILL is in effect.
     */
    private final boolean[] him = new boolean[256];
    /**
     * The parse state persists across receive calls, so an IAC sequence split between two reads is
     * still understood.
     */
    private int rstate = S_DATA;
    private int verb;
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    private final ByteArrayOutputStream sub = new ByteArrayOutputStream();
    private final ByteArrayOutputStream nvt = new ByteArrayOutputStream();

    /**
     * Volatile so the getters see negotiation results on any thread; the parse state above is
     * touched only inside receive.
     */
    private volatile boolean tn3270e;
    private volatile boolean mode3270;
    private volatile int functions;
    private volatile String deviceType;
    private volatile String connectedLu;

    /**
     * @param terminalType the type to ask for, e.g. IBM-3279-4-E
     * @param tn3270e whether to accept TN3270E when the host offers it
     * @param connectLu the LU to CONNECT to, or null
     * @param associateLu for a printer: the terminal LU to ASSOCIATE with, or null
     */
    public TelnetFSM(String terminalType, boolean tn3270e, String connectLu, String associateLu,
            Handler handler) {
        this.terminalType = terminalType;
        this.tn3270eWanted = tn3270e;
        this.connectLu = connectLu;
        this.associateLu = associateLu;
        this.handler = handler;
    }

    /** The LU name the host assigned (TN3270E DEVICE-TYPE IS ... CONNECT), or null. */
    public String getConnectedLu() { return connectedLu; }

    /** The device type the host confirmed in TN3270E, or null. */
    public String getDeviceType() { return deviceType; }

    /** True once the host confirmed a TN3270E device type: records carry the 5-byte header. */
    public boolean isTn3270e() { return tn3270e; }

    /** True in plain TN3270 mode: terminal type, BINARY and EOR both ways. */
    public boolean is3270() { return mode3270; }

    /** True when the TN3270E function was agreed. */
    public boolean hasFunction(int fn) { return (functions & 1 << fn) != 0; }

    /** True when the host echoes what it gets (NVT character mode). */
    public boolean isHostEcho() { return him[OPT_ECHO]; }

    /** Takes bytes from the host: answers options, collects records and NVT text. */
    public void receive(byte[] buf, int len) throws IOException {
        // Only the first len bytes of buf are read.
        for (int i = 0; i < len; i++) {
            int b = buf[i] & 0xFF;
            switch (rstate) {
                case S_DATA:
                    if (b == IAC) rstate = S_IAC;
                    else data(b);
                    break;
                case S_IAC:
                    rstate = S_DATA;
                    if (b == IAC) {
                        // IAC IAC is one data byte, 0xFF.
                        data(b);
                    } else if (b == EOR) {
                        // A record is handed on only in TN3270 or TN3270E mode; an EOR outside it
                        // just empties the record buffer.
                        if (in3270()) handler.record(record.toByteArray());
                        record.reset();
                    } else if (b >= WILL && b <= DONT) {
                        verb = b;
                        rstate = S_OPT;
                    } else if (b == SB) {
                        sub.reset();
                        rstate = S_SB;
                    }
                    // NOP, GA, DM and the other commands carry nothing for a 3270 session
                    break;
                case S_OPT:
                    rstate = S_DATA;
                    // The byte after IAC WILL, WONT, DO or DONT is the option code.
                    option(verb, b);
                    break;
                case S_SB:
                    if (b == IAC) rstate = S_SB_IAC;
                    else sub.write(b);
                    break;
                default: // S_SB_IAC
                    if (b == SE) {
                        rstate = S_DATA;
                        subnegotiation(sub.toByteArray());
                    } else {
                        sub.write(b);
                        rstate = S_SB;
                    }
                    break;
            }
        }
        // NVT text goes out once per call, after the whole buffer has been read.
        if (nvt.size() > 0) {
            byte[] text = nvt.toByteArray();
            nvt.reset();
            handler.nvtData(text);
        }
    }

    private boolean in3270() {
        return tn3270e || mode3270;
    }

    /**
     * The mode is checked per byte, so bytes after a mode change in the same buffer go to the new
     * destination.
     */
    private void data(int b) {
        (in3270() ? record : nvt).write(b);
    }

    /** Options we take on our side when the host asks (DO). */
    private boolean ourOption(int opt) {
        // TN3270E is taken only when the constructor asked for it; ECHO is never taken on our
        // side.
        return opt == OPT_BINARY || opt == OPT_EOR || opt == OPT_SGA || opt == OPT_TTYPE
                || opt == OPT_TN3270E && tn3270eWanted;
    }

    /** Options we let the host take (WILL). */
    private static boolean hostOption(int opt) {
        return opt == OPT_BINARY || opt == OPT_EOR || opt == OPT_SGA || opt == OPT_ECHO;
    }

    private void option(int verb, int opt) throws IOException {
        // DO and DONT concern our side, WILL and WONT the host's.
        boolean ours = verb == DO || verb == DONT;
        boolean on = verb == DO || verb == WILL;
        int yes = ours ? WILL : DO, no = ours ? WONT : DONT;
        // A request for an option we do not support is refused every time and nothing is recorded.
        // A WONT or DONT for such an option is ignored below, since its flag is already false.
        if (on && !(ours ? ourOption(opt) : hostOption(opt))) {
            handler.send(new byte[] {(byte) IAC, (byte) no, (byte) opt});
            return;
        }
        boolean[] side = ours ? us : him;
        // Answer only a change, so the two sides never loop (RFC 854)
        if (side[opt] == on) return;
        side[opt] = on;
        handler.send(new byte[] {(byte) IAC, (byte) (on ? yes : no), (byte) opt});
        log.fine(() -> "telnet " + (ours ? "we " : "host ") + (on ? "will " : "won't ") + opt);
        boolean was3270 = mode3270;
        // Plain TN3270 needs terminal type from us and BINARY and EOR both ways. It stays off once
        // TN3270E is confirmed, because tn3270e is never cleared here.
        mode3270 = !tn3270e && us[OPT_TTYPE] && us[OPT_BINARY] && him[OPT_BINARY]
                && us[OPT_EOR] && him[OPT_EOR];
        // The handler hears of every mode change and every change to the host's echo.
        if (mode3270 != was3270 || opt == OPT_ECHO) handler.negotiated();
    }

    private void subnegotiation(byte[] s) throws IOException {
        // A subnegotiation needs at least the option and one code byte; shorter ones are ignored.
        if (s.length < 2) return;
        int opt = s[0] & 0xFF;
        if (opt == OPT_TTYPE && s[1] == 1) { // SEND
            sendSub(OPT_TTYPE, new byte[] {0}, ascii(terminalType)); // IS
        } else if (opt == OPT_TN3270E && us[OPT_TN3270E] && s.length >= 3) {
            tn3270e(s[1], s[2], s);
        }
    }

    private void tn3270e(int what, int op, byte[] s) throws IOException {
        if (what == E_SEND && op == E_DEVICE_TYPE) {
            // ASSOCIATE takes precedence over CONNECT; with neither LU set, the request carries
            // only the device type.
            String lu = associateLu != null ? associateLu : connectLu;
            byte[] how = lu == null ? new byte[0]
                    : new byte[] {(byte) (associateLu != null ? E_ASSOCIATE : E_CONNECT)};
            sendSub(OPT_TN3270E, new byte[] {E_DEVICE_TYPE, E_REQUEST}, ascii(terminalType), how,
                    lu == null ? new byte[0] : ascii(lu));
        } else if (what == E_DEVICE_TYPE && op == E_IS) {
            // The device type runs up to the CONNECT byte and the LU name from after it to the
            // end, so "IBM-3278-2-E" 0x01 "LU1" gives type IBM-3278-2-E and LU LU1. Without a
            // CONNECT byte the LU is null.
            int i = 3;
            while (i < s.length && s[i] != E_CONNECT) i++;
            deviceType = new String(s, 3, i - 3, StandardCharsets.US_ASCII);
            connectedLu = i < s.length ? new String(s, i + 1, s.length - i - 1, StandardCharsets.US_ASCII) : null;
            // From here on records carry the TN3270E header and the plain TN3270 flag stays off.
            tn3270e = true;
            mode3270 = false;
            // Functions are requested straight after the device type is confirmed.
            sendSub(OPT_TN3270E, new byte[] {E_FUNCTIONS, E_REQUEST}, functionBytes(WANTED_FUNCTIONS));
        } else if (what == E_DEVICE_TYPE && op == E_REJECT) {
            // With no REASON byte the code is 6, UNKNOWN-ERROR. A byte of 0x80 or more is negative
            // as a Java byte and is reported by number.
            int code = s.length >= 5 && s[3] == E_REASON ? s[4] : 6;
            handler.rejected(code >= 0 && code < REASONS.length ? REASONS[code] : "reason " + code);
        } else if (what == E_FUNCTIONS && (op == E_IS || op == E_REQUEST)) {
            int asked = 0;
            for (int i = 3; i < s.length; i++) {
                // Codes 0 to 30 fit the int mask; other codes are dropped.
                if (s[i] >= 0 && s[i] < 31) asked |= 1 << s[i];
            }
            if (op == E_REQUEST && (asked & ~WANTED_FUNCTIONS) != 0) {
                // The host wants a function we lack: offer what both of us support
                sendSub(OPT_TN3270E, new byte[] {E_FUNCTIONS, E_REQUEST},
                        functionBytes(asked & WANTED_FUNCTIONS));
                // Functions stay as they were until the host answers with IS or another REQUEST.
                return;
            }
            if (op == E_REQUEST) {
                // A request within our set is accepted by answering IS with the same list.
                sendSub(OPT_TN3270E, new byte[] {E_FUNCTIONS, E_IS}, functionBytes(asked));
            }
            // An IS from the host is taken as the agreed set as it stands.
            functions = asked;
            handler.negotiated();
        }
    }

    private static byte[] functionBytes(int mask) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Codes are written in ascending order, one byte each.
        for (int f = 0; f < 31; f++) {
            if ((mask & 1 << f) != 0) b.write(f);
        }
        return b.toByteArray();
    }

    /** IAC SB opt parts IAC SE; the parts are ASCII and small codes, so no IAC needs doubling. */
    private void sendSub(int opt, byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(IAC);
        b.write(SB);
        b.write(opt);
        for (byte[] p : parts) b.writeBytes(p);
        b.write(IAC);
        b.write(SE);
        handler.send(b.toByteArray());
    }

    private static byte[] ascii(String s) {
        // Characters outside ASCII become '?', so no 0xFF byte can reach sendSub.
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
