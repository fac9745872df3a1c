/*
 * Tn3270Host stands in for a TN3270(E) mainframe host, for j3270's tests and for manual runs. It is
 * not a host: it negotiates TN3270E (RFC 2355), or TN3270 (RFC 1576) when the client refuses, asks the
 * terminal what it can do (Read Partition Query) and answers each key with a screen built from what
 * the terminal sent.
 *
 *   java stubs/Tn3270Host.java --port 3270 [--tls 3992] [--nvt 3023] [--files DIR]
 *
 * It listens on 127.0.0.1 only, prints READY once every listener is up, then one stdout line per event.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The host stand-in: listeners, the hooks other parts register, and one {@link Session} per connection. */
public class Tn3270Host {

    // ---- Extension hooks: the graphics, file transfer and printer parts register theirs in main() ----

    /** A command typed at the Command field (Enter); true when handled. */
    interface Command { boolean run(Session s, String line) throws IOException; }
    static final List<Command> COMMANDS = new ArrayList<>();   // registered in main()
    /** An inbound 3270-DATA record (AID first) before the screen logic; true when consumed. */
    interface Inbound { boolean take(Session s, byte[] record) throws IOException; }
    static final List<Inbound> INBOUND = new ArrayList<>();
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();  // live sessions by LU
    static Path FILES;                                                         // --files DIR, or null
    /** TN3270E functions agreed when the client asks for them: BIND-IMAGE, RESPONSES, SYSREQ. */
    static final Set<Integer> FUNCTIONS = new HashSet<>(List.of(0, 2, 4));

    // Telnet commands and options
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, IP = 244, BRK = 243,
            SE = 240, EOR = 239;
    static final int BINARY = 0, TTYPE = 24, OPT_EOR = 25, TN3270E = 40;
    // TN3270E sub-negotiation codes and data types (RFC 2355)
    static final int ASSOCIATE = 0, CONNECT = 1, DEVICE_TYPE = 2, FUNCTIONS_SB = 3, IS = 4, REASON = 5,
            REJECT = 6, REQUEST = 7, SEND = 8;
    static final int DT_3270 = 0, DT_SCS = 1, DT_RESPONSE = 2, DT_BIND = 3, DT_UNBIND = 4, DT_SSCP = 7;
    static final int F_BIND_IMAGE = 0, F_RESPONSES = 2;
    static final String[] FUNCTION_NAMES = {"BIND-IMAGE", "DATA-STREAM-CTL", "RESPONSES", "SCS-CTL-CODES", "SYSREQ"};
    static final String[] REASONS = {"CONN-PARTNER", "DEVICE-IN-USE", "INV-ASSOCIATE", "INV-NAME", "INV-DEVICE-TYPE"};
    /** 3270 code table: 6-bit values as sent in 12-bit addresses, WCCs and field attributes. */
    static final int[] CODE = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
    /** The code points whose characters differ between the national EBCDIC code pages. */
    static final byte[] NATIONAL = {0x4A, 0x5A, 0x5B, 0x5F, 0x6A, 0x7B, 0x7C, (byte) 0xA1, (byte) 0xC0,
        (byte) 0xD0, (byte) 0xE0};
    /** Field attributes (before the code table): protected, intensified, detectable, hidden, numeric. */
    static final int PROT = 0x20, BRIGHT = 0x08, PEN = 0x04, HIDDEN = 0x0C, NUMERIC = 0x10;
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        int port = 3270, tls = 0, nvt = 0;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--tls": tls = Integer.parseInt(args[i + 1]); break;
                case "--nvt": nvt = Integer.parseInt(args[i + 1]); break;
                case "--files": FILES = Paths.get(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        registerFileTransfer();
        registerPrinter();
        registerGraphics();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        serve(new ServerSocket(port, 50, lo), s -> new Session(s).run());
        if (tls > 0) {
            serve(tlsContext().getServerSocketFactory().createServerSocket(tls, 50, lo), s -> new Session(s).run());
        }
        if (nvt > 0) {
            serve(new ServerSocket(nvt, 50, lo), Tn3270Host::nvt);
        }
        log("READY");
    }

    static void log(String line) {
        OUT.println(line);
    }

    /** Accepts connections for ever, each handled on its own thread. */
    static void serve(ServerSocket server, Consumer<Socket> handler) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> handler.accept(s)).start();
                } catch (IOException e) {
                    log("ERROR accept: " + e.getMessage());
                    return;
                }
            }
        }).start();
    }

    /** A TLS context with a self-signed certificate for CN=localhost that keytool makes now. */
    static SSLContext tlsContext() throws Exception {
        Path dir = Files.createTempDirectory("tn3270host");
        Path store = dir.resolve("host.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, pass);
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Plain line-mode telnet: a greeting, then each line the client sends comes back as text. */
    static void nvt(Socket s) {
        log("NVT CONNECT");
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            out.write("TN3270 HOST STAND-IN, LINE MODE. TYPE A LINE AND PRESS ENTER.\r\n".getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder line = new StringBuilder();
            for (int b, prev = 0; (b = in.read()) >= 0; prev = b) {
                if (b == IAC) {
                    // No options here: refuse what the client offers, skip sub-negotiations.
                    int c = in.read();
                    if (c == DO || c == WILL) {
                        out.write(new byte[] {(byte) IAC, (byte) (c == DO ? WONT : DONT), (byte) in.read()});
                    } else if (c == DONT || c == WONT) {
                        in.read();
                    } else if (c == SB) {
                        while ((c = in.read()) >= 0 && c != SE) { }
                    }
                    b = 0;
                } else if (b == '\r' || b == '\n') {
                    if (b == '\n' && prev == '\r') {
                        continue;
                    }
                    log("NVT LINE '" + line + "'");
                    out.write(("You typed: " + line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    line.setLength(0);
                } else if (b != 0) {
                    line.append((char) b);
                }
            }
        } catch (IOException e) {
            log("ERROR " + e.getMessage());
        }
        log("NVT DISCONNECT");
    }

    /** Decodes a 12-bit (code table) or 14-bit (binary) buffer address. */
    static int address(byte b1, byte b2) {
        return (b1 & 0xC0) == 0 ? ((b1 & 0x3F) << 8) | (b2 & 0xFF) : ((b1 & 0x3F) << 6) | (b2 & 0x3F);
    }

    static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    /** The AID's key name: the PF keys follow the code table (PF1-12 at 0x31-0x3C, PF13-24 at 0x01-0x0C). */
    static String aidName(int aid) {
        switch (aid) {
            case 0x7D: return "ENTER";
            case 0x6D: return "CLEAR";
            case 0x6C: return "PA1";
            case 0x6E: return "PA2";
            case 0x6B: return "PA3";
            case 0x7E: return "SELECT";
            case 0x60: return "NONE";
            default:
        }
        for (int n = 1; n <= 12; n++) {
            if (aid == CODE[0x30 + n]) {
                return "PF" + n;
            }
            if (aid == CODE[n]) {
                return "PF" + (12 + n);
            }
        }
        return String.format("%02X", aid);
    }

    /** The JDK charset for an EBCDIC code page (IBM&lt;n&gt; or x-IBM&lt;n&gt;), or null. */
    static Charset charsetFor(int cpgid) {
        for (String name : new String[] {String.format("IBM%03d", cpgid), String.format("x-IBM%03d", cpgid)}) {
            try {
                return Charset.forName(name);
            } catch (IllegalArgumentException e) {
                // not this name; try the next
            }
        }
        return null;
    }

    /** True for a mixed single/double-byte EBCDIC charset (DBCS runs between SO and SI). */
    static boolean mixed(Charset c) {
        return c.canEncode() && c.newEncoder().maxBytesPerChar() >= 3;
    }

    // ---- File transfer: IND$FILE PUT/GET over DFT (structured field 0xD0), and the host listings ----

    /** DFT types (the two bytes after 0xD0) of the host's requests and the terminal's replies. */
    static final int DFT_OPEN = 0x0012, DFT_OPEN_OK = 0x0009, DFT_CLOSE = 0x4112, DFT_INSERT = 0x4711,
            DFT_DATA = 0x4704, DFT_DATA_OK = 0x4705, DFT_GET = 0x4611, DFT_GET_DATA = 0x4605;
    /** The terminal's error code for the end of its file. */
    static final int DFT_EOF = 0x2200;
    static final int DFT_CHUNK = 2000;   // data bytes per record sent to the terminal
    static final String TSO_NAME = "[A-Z#$@][A-Z0-9#$@-]{0,7}(\\.[A-Z#$@][A-Z0-9#$@-]{0,7})*";
    static final String CMS_NAME = "[A-Z0-9#$@+_-]{1,8}\\.[A-Z0-9#$@+_-]{1,8}";
    /** The inbound DFT replies of each session that runs a transfer. */
    static final Map<Session, BlockingQueue<byte[]>> TRANSFERS = new ConcurrentHashMap<>();

    /**
     * IND$FILE, DSLIST (TSO) and LISTFILE (CMS) at the Command field, and the hook that hands the
     * terminal's DFT replies (AID 0x88, SF 0xD0) to the running transfer.
     */
    static void registerFileTransfer() {
        INBOUND.add((s, r) -> {
            BlockingQueue<byte[]> q = TRANSFERS.get(s);
            if (q == null || r.length < 6 || (r[0] & 0xFF) != 0x88 || (r[3] & 0xFF) != 0xD0) {
                return false;
            }
            q.add(r);
            return true;
        });
        COMMANDS.add((s, line) -> {
            String[] w = line.toUpperCase().split("\\s+", 2);
            if (w[0].equals("IND$FILE")) {
                if (s.queryReplies.contains(0x95)) {
                    // The transfer waits for replies that this session's reader delivers: its own thread
                    new Thread(() -> transfer(s, line)).start();
                } else {
                    log("TRANSFER REFUSED: no DDM query reply");
                    s.redraw("TRANS28 Terminal has no DFT (DDM) support: file transfer canceled");
                }
                return true;
            }
            if (w[0].equals("DSLIST") || w[0].equals("LISTFILE")) {
                listing(s, w[0].equals("DSLIST"), w.length > 1 ? w[1] : "*");
                return true;
            }
            return false;
        });
    }

    /** Runs one IND$FILE command, then tells its TRANSnn message on the DFT message channel and the screen. */
    static void transfer(Session s, String line) {
        BlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
        TRANSFERS.put(s, q);
        try {
            s.socket.setTcpNoDelay(true);   // each request is two small records: no waiting for ACKs
            String msg = indFile(s, q, line);
            log(msg);
            dft(s, q, sf(DFT_OPEN, "FT:MSG ".getBytes(StandardCharsets.ISO_8859_1)));
            dft(s, q, sf(DFT_INSERT), data(msg.getBytes(StandardCharsets.ISO_8859_1), 0, msg.length()));
            dft(s, q, sf(DFT_CLOSE));
            s.redraw(msg);
        } catch (IOException | InterruptedException e) {
            log("ERROR transfer: " + e.getMessage());
        } finally {
            TRANSFERS.remove(s);
        }
    }

    /**
     * IND$FILE PUT|GET 'A.B.C' [options] (TSO) or fn ft [fm] [(options] (CMS), against the file A.B.C or
     * FN.FT of the files folder. In ASCII mode the host keeps the text in its EBCDIC code page, a record a
     * line; CRLF ends each record with CR LF on the terminal's side. Returns the TRANSnn message.
     */
    static String indFile(Session s, BlockingQueue<byte[]> q, String line) throws IOException, InterruptedException {
        List<String> w = Arrays.asList(line.toUpperCase().split("\\s+"));
        boolean put = w.size() > 2 && w.get(1).equals("PUT");
        if (w.size() < 3 || !put && !w.get(1).equals("GET")) {
            return "TRANS17 Give IND$FILE PUT or GET and the host file: file transfer canceled";
        }
        boolean tso = w.get(2).startsWith("'") || w.get(2).contains(".");
        if (!tso) {
            w = Arrays.asList(line.toUpperCase().replace("(", " ( ").trim().split("\\s+"));
        }
        int end = tso ? 3 : w.contains("(") ? w.indexOf("(") : w.size();
        String name = tso ? w.get(2).replace("'", "") : w.get(2) + (end > 3 ? "." + w.get(3) : "");
        // TSO_NAME has no member part, so 'A.B(MEM)' is refused with TRANS17, unlike IND$FILE,
        // which accepts a partitioned data set member.
        if (!name.matches(tso ? TSO_NAME : CMS_NAME) || end > 5) {
            return "TRANS17 Invalid host file name " + String.join(" ", w.subList(2, end)) + ": file transfer canceled";
        }
        List<String> opts = w.subList(Math.min(w.size(), tso ? 3 : end + 1), w.size());
        boolean ascii = false, crlf = false, append = false;
        // The TSO options RECFM, LRECL, BLKSIZE, SPACE, TRACKS and CYLINDERS, and the CMS options
        // RECFM and LRECL, are checked for form only and then ignored: the file is stored as
        // received. IND$FILE on a host uses them to allocate a new data set.
        for (int i = 0; i < opts.size(); i++) {
            String o = opts.get(i);
            if (o.equals("ASCII")) {
                ascii = true;
            } else if (o.equals("CRLF")) {
                crlf = true;
            } else if (o.equals("APPEND")) {
                append = true;
            } else if (tso ? !o.matches("RECFM\\([FVU]\\)|LRECL\\(\\d+\\)|BLKSIZE\\(\\d+\\)|SPACE\\(\\d+(,\\d+)?\\)|TRACKS|CYLINDERS")
                    : !(i + 1 < opts.size() && (o.equals("RECFM") && opts.get(++i).matches("[FV]")
                        || o.equals("LRECL") && opts.get(++i).matches("\\d+")))) {
                return "TRANS17 Invalid option " + o + ": file transfer canceled";
            }
        }
        if (FILES == null) {
            return "TRANS99 The host has no files folder (--files): file transfer canceled";
        }
        Path file = FILES.resolve(name);
        String shown = tso ? "'" + name + "'" : name.replace('.', ' ');
        if (!put && !Files.isRegularFile(file)) {
            return "TRANS34 Host file " + shown + " not found: file transfer canceled";
        }
        log("TRANSFER " + w.get(1) + " " + shown + (ascii ? " ASCII" : "") + (crlf ? " CRLF" : "") + (append ? " APPEND" : ""));
        if (u16(dft(s, q, sf(DFT_OPEN, "FT:DATA".getBytes(StandardCharsets.ISO_8859_1))), 4) != DFT_OPEN_OK) {
            return aborted(s, q);
        }
        int count;
        if (put) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] r;
            while (u16(r = dft(s, q, sf(DFT_GET)), 4) == DFT_GET_DATA && r.length >= 17) {
                got.write(r, 17, Math.min(u16(r, 15) - 5, r.length - 17));   // after 63 06 n n n n C0 80 61 L L
            }
            if (r.length < 10 || u16(r, 8) != DFT_EOF) {
                return aborted(s, q);
            }
            byte[] d = got.toByteArray();
            if (ascii) {
                String t = new String(d, StandardCharsets.ISO_8859_1);
                d = (crlf ? t.replace("\r\n", "\n") : t).getBytes(s.charset);
            }
            Files.write(file, d, append ? new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                    : new StandardOpenOption[0]);
            count = got.size();
        } else {
            byte[] d = Files.readAllBytes(file);
            if (ascii) {
                String t = new String(d, s.charset);
                d = (crlf ? t.replace("\n", "\r\n") : t).getBytes(StandardCharsets.ISO_8859_1);
            }
            for (int off = 0; off < d.length; off += DFT_CHUNK) {
                if (u16(dft(s, q, sf(DFT_INSERT), data(d, off, Math.min(DFT_CHUNK, d.length - off))), 4) != DFT_DATA_OK) {
                    return aborted(s, q);
                }
            }
            count = d.length;
        }
        dft(s, q, sf(DFT_CLOSE));
        log("TRANSFER COMPLETE bytes=" + count);
        return "TRANS03 File transfer complete";
    }

    /** The terminal answered with an error: it canceled. */
    static String aborted(Session s, BlockingQueue<byte[]> q) throws IOException, InterruptedException {
        log("TRANSFER ABORTED");
        dft(s, q, sf(DFT_CLOSE));
        return "TRANS13 File transfer canceled by the terminal";
    }

    /** Sends the structured fields in one Write Structured Field, then Read Modified, and waits for the reply. */
    static byte[] dft(Session s, BlockingQueue<byte[]> q, byte[]... fields) throws IOException, InterruptedException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xF3);
        for (byte[] f : fields) {
            b.writeBytes(f);
        }
        s.send3270(b.toByteArray());
        s.send3270(new byte[] {(byte) 0xF6});
        byte[] r = q.poll(30, TimeUnit.SECONDS);
        if (r == null) {
            throw new IOException("no DFT reply from the terminal");
        }
        return r;
    }

    /** A 0xD0 structured field: length, 0xD0, the type, the body. */
    static byte[] sf(int type, byte... body) {
        byte[] f = new byte[5 + body.length];
        f[0] = (byte) (f.length >> 8);
        f[1] = (byte) f.length;
        f[2] = (byte) 0xD0;
        f[3] = (byte) (type >> 8);
        f[4] = (byte) type;
        System.arraycopy(body, 0, f, 5, body.length);
        return f;
    }

    /** A Data Insert: C0 80 61 and a length that counts these 5 bytes, then n bytes of data. */
    static byte[] data(byte[] d, int off, int n) {
        byte[] body = new byte[5 + n];
        body[0] = (byte) 0xC0;
        body[1] = (byte) 0x80;
        body[2] = 0x61;
        body[3] = (byte) ((n + 5) >> 8);
        body[4] = (byte) (n + 5);
        System.arraycopy(d, off, body, 5, n);
        return sf(DFT_DATA, body);
    }

    /** A data set pattern: * one qualifier or part of one, ** any qualifiers, % one character. */
    static String glob(String p) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '*' && i + 1 < p.length() && p.charAt(i + 1) == '*') {
                r.append(".*");
                i++;
            } else {
                r.append(c == '*' ? "[^.]*" : c == '%' ? "[^.]" : Pattern.quote("" + c));
            }
        }
        return r.toString();
    }

    /**
     * DSLIST pattern (TSO; a pattern without wildcards lists that name and those below it) or LISTFILE
     * fn [ft [fm]] (CMS): a screen with a row for each matching file of the files folder.
     */
    static void listing(Session s, boolean tso, String pattern) throws IOException {
        String[] p = pattern.replace("'", "").trim().split("\\s+");
        String match = tso ? glob(p[0]) + (p[0].matches(".*[*%].*") ? "" : "(\\..*)?")
                : glob(p[0]) + "\\." + glob(p.length > 1 ? p[1] : "*");
        List<String> rows = new ArrayList<>();
        rows.add(tso ? String.format("%-32s %-6s %-5s %5s %7s %6s %3s", "DATA SET NAME", "VOLUME", "RECFM", "LRECL",
                "BLKSIZE", "TRACKS", "XT") : "FILENAME FILETYPE FM FORMAT LRECL       RECS     BLOCKS DATE     TIME");
        List<Path> files = new ArrayList<>();
        if (FILES != null) {
            try (Stream<Path> list = Files.list(FILES)) {
                list.sorted().forEach(files::add);
            }
        }
        for (Path f : files) {
            String n = f.getFileName().toString();
            if (!Files.isRegularFile(f) || !n.matches(tso ? TSO_NAME : CMS_NAME) || !n.matches(match)) {
                continue;
            }
            byte[] d = Files.readAllBytes(f);
            if (tso) {
                // Volume, RECFM, LRECL, BLKSIZE and extents are fixed values, and only the track
                // count follows the size: one more track per 56664 bytes, so 100000 bytes gives 2.
                // TSO's DSLIST shows each data set's own attributes.
                rows.add(String.format("%-32s %-6s %-5s %5d %7d %6d %3d", n, "SIM001", "VB", 255, 27998, d.length / 56664 + 1, 1));
            } else {
                String[] recs = new String(d, s.charset).split("\n");
                LocalDateTime t = LocalDateTime.ofInstant(Files.getLastModifiedTime(f).toInstant(), ZoneId.systemDefault());
                // Mode A1 and format V are fixed for every file. LRECL is the longest line in
                // characters, and the block count is one more per 4096 bytes.
                rows.add(String.format("%-8s %-8s A1 V      %5d %10d %10d %s", n.substring(0, n.indexOf('.')),
                        n.substring(n.indexOf('.') + 1), Arrays.stream(recs).mapToInt(String::length).max().orElse(0),
                        recs.length, d.length / 4096 + 1, t.format(DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss"))));
            }
        }
        ByteArrayOutputStream b = s.erase();
        s.field(b, 0, 0, PROT | BRIGHT, (tso ? "DSLIST " : "LISTFILE ") + pattern);
        s.commandLine(b, 1);
        for (int i = 0; i < rows.size() && i < s.rows - 4; i++) {
            s.field(b, 3 + i, 0, PROT, rows.get(i));
        }
        s.field(b, s.rows - 1, 0, PROT | BRIGHT, (rows.size() - 1) + " FILES LISTED");
        s.send3270(b.toByteArray());
        log("LISTING " + (tso ? "DSLIST " : "LISTFILE ") + pattern + " files=" + (rows.size() - 1));
    }

    // ---- Printer: PRINT at a terminal sends its screen to its printer session, as SCS or as an LU3 write ----

    /**
     * PRINT [LU3] at the Command field: the terminal's screen text goes to the printer associated with it,
     * else to the first printer session, as one SCS job (lines ending in NL, then FF) or, with LU3, as
     * Erase/Writes with start-print in the WCC, one per printer buffer full of lines.
     */
    static void registerPrinter() {
        COMMANDS.add((s, line) -> {
            String[] w = line.toUpperCase().split("\\s+");
            boolean lu3 = w.length == 2 && w[1].equals("LU3");
            if (!w[0].equals("PRINT") || w.length > 2 || w.length == 2 && !lu3) {
                return false;
            }
            Session p = s.printerLu == null ? null : SESSIONS.get(s.printerLu);
            if (p == null) {
                p = SESSIONS.values().stream().filter(x -> x.isPrinter() && x.started)
                        .min((a, b) -> a.lu.compareTo(b.lu)).orElse(null);
            }
            if (p == null || !p.started) {
                log("PRINT REFUSED: no printer session");
                s.redraw("NO PRINTER SESSION: START ONE AND ENTER PRINT AGAIN");
                return true;
            }
            List<String> lines = new ArrayList<>();
            for (int r = 0; s.shown != null && r < s.rows; r++) {
                lines.add(new String(s.shown, r * s.cols, s.cols).stripTrailing());
            }
            List<byte[]> records = new ArrayList<>();
            if (lu3) {
                for (int first = 0; first < lines.size(); first += p.rows) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(0xF5);         // Erase/Write
                    b.write(CODE[0x08]);   // WCC: start printer
                    for (int i = 0; i < p.rows && first + i < lines.size(); i++) {
                        String t = lines.get(first + i);
                        p.sba(b, i * p.cols);
                        b.writeBytes(t.substring(0, Math.min(t.length(), p.cols)).getBytes(s.charset));
                    }
                    records.add(b.toByteArray());
                }
            } else {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (String t : lines) {
                    b.writeBytes(t.getBytes(s.charset));
                    b.write(0x15);         // NL
                }
                b.write(0x0C);             // FF
                records.add(b.toByteArray());
            }
            for (int i = 0; i < records.size(); i++) {
                synchronized (p) {
                    log("PRINT JOB to " + p.lu + " lines=" + (lu3 ? Math.min(p.rows, lines.size() - i * p.rows)
                            : lines.size()) + " type=" + (lu3 ? "LU3" : "SCS") + " seq=" + (p.seq & 0x7FFF));
                    p.send(lu3 ? DT_3270 : DT_SCS, p.functions.contains(F_RESPONSES) ? 2 : 0, records.get(i));
                }
            }
            s.redraw("PRINTED ON " + p.lu + (lu3 ? " AS LU3" : " AS SCS"));
            return true;
        });
    }

    /** Applies a 3270 write the session sends to its screen text (the stand-in writes SBA, SF, IC and text). */
    static void shown(Session s, byte[] r) {
        int cmd = r.length < 2 ? 0 : r[0] & 0xFF, size = s.rows * s.cols;
        if (cmd != 0xF1 && cmd != 0xF5 && cmd != 0x7E) {
            return;
        }
        if (cmd != 0xF1 || s.shown == null || s.shown.length != size) {
            s.shown = new char[size];
            Arrays.fill(s.shown, ' ');
        }
        int a = 0;
        for (int i = 2; i < r.length; ) {
            int c = r[i] & 0xFF;
            if (c == 0x11 && i + 2 < r.length) {
                a = address(r[i + 1], r[i + 2]) % size;
                i += 3;
            } else if (c == 0x1D) {
                s.shown[a] = ' ';
                a = (a + 1) % size;
                i += 2;
            } else if (c < 0x40 && c != 0x0E && c != 0x0F) {
                i++;
            } else {
                int j = i;
                while (j < r.length && ((r[j] & 0xFF) >= 0x40 || r[j] == 0x0E || r[j] == 0x0F)) {
                    j++;
                }
                for (char ch : new String(r, i, j - i, s.charset).toCharArray()) {
                    s.shown[a] = ch;
                    a = (a + 1) % size;
                }
                i = j;
            }
        }
    }

    // ---- Graphics: GRAPH draws a GOCA bar chart and a row of programmed-symbol bars; a pick is shown ----

    /** The programmed-symbol set GRAPH loads, and the screen row its symbols go on. */
    static final int GRAPH_LCID = 0x42, GRAPH_PS_ROW = 10;

    /**
     * GRAPH n1 n2 ... at the Command field: on a terminal whose query replies have graphics (Graphic
     * Color, Graphic Symbol Sets), the screen, then one WSF with Load Programmed Symbols (bars of the
     * numbers' heights), a GOCA bar chart (SF 0x0F subtype 0x10) below the fields and the graphics
     * cursor activation (SF 0x0F subtype 0x0F), then a Write of the symbols in a row. The pick the
     * terminal sends back (AID 0x88, SF 0x0F subtype 0x0F: flags, x, y) is logged and shown.
     */
    static void registerGraphics() {
        INBOUND.add((s, r) -> {
            if (r.length < 10 || (r[0] & 0xFF) != 0x88 || r[3] != 0x0F || r[4] != 0x0F) {
                return false;
            }
            int x = (short) u16(r, 6), y = (short) u16(r, 8);
            log("PICK x=" + x + " y=" + y + ((r[5] & 0x80) != 0 ? " button=1" : ""));
            s.redraw("PICK AT X=" + x + " Y=" + y);
            return true;
        });
        COMMANDS.add((s, line) -> {
            String[] w = line.trim().toUpperCase().split("\\s+");
            if (!w[0].equals("GRAPH")) {
                return false;
            }
            if (!s.queryReplies.containsAll(List.of(0xB4, 0xB6))) {
                log("GRAPH refused: no graphics query replies");
                s.redraw("GRAPH: THIS TERMINAL HAS NO GRAPHICS SUPPORT");
                return true;
            }
            int[] v = new int[w.length - 1];
            try {
                for (int i = 0; i < v.length; i++) {
                    v[i] = Integer.parseInt(w[i + 1]);
                }
            } catch (NumberFormatException e) {
                v = new int[0];
            }
            if (v.length == 0 || v.length > 20 || Arrays.stream(v).anyMatch(n -> n <= 0)) {
                s.redraw("GRAPH: GIVE 1 TO 20 POSITIVE WHOLE NUMBERS");
                return true;
            }
            int max = Arrays.stream(v).max().getAsInt();
            s.redraw(String.join(" ", w) + ": CLICK IN THE GRAPHICS TO PICK A POSITION");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0xF3);
            structuredField(b, graphSymbols(v, max));
            structuredField(b, graphChart(s, v, max));
            structuredField(b, new byte[] {0x0F, 0x0F});
            s.send3270(b.toByteArray());
            // A Write makes the loaded set current; its cells name the set as their character set.
            b.reset();
            b.write(0xF1);
            b.write(CODE[0x03]);
            s.field(b, GRAPH_PS_ROW, 0, PROT, "PS BARS: ");
            b.writeBytes(new byte[] {0x28, 0x43, GRAPH_LCID});
            for (int i = 0; i < v.length; i++) {
                b.write(0x41 + i);
            }
            b.writeBytes(new byte[] {0x28, 0x43, 0x00});
            s.send3270(b.toByteArray());
            log("GRAPH bars=" + v.length + " max=" + max);
            return true;
        });
    }

    /** A structured field: its two length bytes, then body (its ID first). */
    static void structuredField(ByteArrayOutputStream b, byte[] body) {
        b.write(body.length + 2 >> 8);
        b.write(body.length + 2);
        b.writeBytes(body);
    }

    /** Load Programmed Symbols: the set cleared, then from 0x41 a 9x16 single-plane bar a number, bottom up. */
    static byte[] graphSymbols(int[] v, int max) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {0x06, (byte) 0xC0, GRAPH_LCID, 0x41, 4, 9, 16, 0});
        for (int n : v) {
            int h = Math.max(1, Math.round(n * 16f / max));
            for (int row = 0; row < 16; row++) {
                b.write(row >= 16 - h ? 0x7F : 0);
                b.write(0);
            }
        }
        return b.toByteArray();
    }

    /**
     * The GOCA bar chart over rows 14 to rows-4 (GOCA units are pixels of 9x16 cells, (0, 0) the
     * screen's middle, y up): a white base line, a filled area a bar in colours 1 to 6, and each
     * number as a character string in row rows-3 below its bar.
     */
    static byte[] graphChart(Session s, int[] v, int max) {
        int w = s.cols * 9 - 1, xMax = w / 2 + w % 2, yMax = (s.rows * 16 - 1) / 2;
        int left = 18 - xMax, right = w - 18 - xMax;
        int base = yMax - (s.rows - 3) * 16 + 2, top = yMax - 14 * 16 - 4, slot = (right - left) / v.length;
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        g.writeBytes(new byte[] {0x0F, 0x10, 0x00, (byte) 0xC0, 0x00});   // one span
        gocaBytes(g, 0x0A, 7, 0xC1, 8);
        gocaXY(g, left, base, right, base);
        for (int i = 0; i < v.length; i++) {
            int x0 = left + i * slot + slot / 6, x1 = x0 + slot * 2 / 3, y1 = base + (top - base) * v[i] / max;
            gocaBytes(g, 0x0A, 1 + i % 6, 0x68, 0x00, 0xC1, 20);
            gocaXY(g, x0, base, x1, base, x1, y1, x0, y1, x0, base);
            gocaBytes(g, 0x60, 0);
            byte[] label = String.valueOf(v[i]).getBytes(s.charset);
            gocaBytes(g, 0x0A, 7, 0xC3, 4 + label.length);
            gocaXY(g, (x0 + x1) / 2 - label.length * 9 / 2, yMax - (s.rows - 2) * 16);
            g.writeBytes(label);
        }
        return g.toByteArray();
    }

    static void gocaBytes(ByteArrayOutputStream g, int... bytes) {
        for (int x : bytes) {
            g.write(x);
        }
    }

    /** GOCA coordinates: 16-bit signed values. */
    static void gocaXY(ByteArrayOutputStream g, int... values) {
        for (int x : values) {
            g.write(x >> 8);
            g.write(x);
        }
    }

    /** One terminal or printer connection with its negotiation, screen and LU. */
    static final class Session implements Runnable {
        final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        String lu;
        String deviceType;
        boolean tn3270e;
        /** TN3270E functions agreed. */
        final Set<Integer> functions = new LinkedHashSet<>();
        /** The query reply IDs the terminal sent, in its order. */
        final Set<Integer> queryReplies = new LinkedHashSet<>();
        Charset charset = Charset.forName("IBM037");
        int cpgid = 37;
        boolean dbcs;
        /** Field texts of the last inbound record by name (COMMAND, USER, PASSWORD, NUMBER, SELECT). */
        final Map<String, String> fields = new LinkedHashMap<>();
        /** The printer LU that associated with this terminal. */
        String printerLu;
        /** The text of the screen this session was last sent, a char a position (for PRINT). */
        char[] shown;
        private int rows = 24;
        private int cols = 80;
        private String lastAid = "NONE";
        private int lastCursor = -1;
        private final Map<Integer, String> fieldAt = new HashMap<>();   // field data address -> name
        private final Set<Integer> doSent = new HashSet<>();
        private final Set<Integer> willSent = new HashSet<>();
        private final Set<Integer> hisWill = new HashSet<>();
        private final Set<Integer> hisDo = new HashSet<>();
        private boolean started;
        private boolean unbound;
        private int seq;

        Session(Socket socket) {
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isPrinter() {
            return deviceType != null && deviceType.startsWith("IBM-3287");
        }

        /** Sends a 3270 data stream record (command first). */
        void send3270(byte[] record) throws IOException {
            send(DT_3270, 0, record);
        }

        /** Sends a record: the TN3270E header when negotiated, then the data, IACs doubled, and IAC EOR. */
        synchronized void send(int dataType, int responseFlag, byte[] data) throws IOException {
            if (dataType == DT_3270) {
                shown(this, data);
            }
            int s = seq++ & 0x7FFF;
            write(tn3270e ? new byte[] {(byte) dataType, 0, (byte) responseFlag, (byte) (s >> 8), (byte) s} : new byte[0], data);
        }

        private synchronized void write(byte[] header, byte[] data) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (byte[] part : new byte[][] {header, data}) {
                for (byte x : part) {
                    b.write(x);
                    if (x == (byte) IAC) {
                        b.write(IAC);
                    }
                }
            }
            b.write(IAC);
            b.write(EOR);
            out.write(b.toByteArray());
            out.flush();
        }

        private synchronized void sendRaw(int... bytes) throws IOException {
            for (int x : bytes) {
                out.write(x);
            }
            out.flush();
        }

        @Override
        public void run() {
            try {
                doSent.add(TN3270E);
                sendRaw(IAC, DO, TN3270E);
                ByteArrayOutputStream rec = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    if (b != IAC) {
                        rec.write(b);
                        continue;
                    }
                    int c = in.read();
                    if (c == IAC) {
                        rec.write(IAC);
                    } else if (c == EOR) {
                        record(rec.toByteArray());
                        rec.reset();
                    } else if (c >= WILL && c <= DONT) {
                        option(c, in.read());
                    } else if (c == SB) {
                        subnegotiation(readSb());
                    } else if (c == BRK) {
                        interrupt("ATTN");
                    } else if (c == IP) {
                        interrupt("SYSREQ");
                    } else if (c < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log("ERROR " + e.getMessage());
                }
            } finally {
                if (lu != null) {
                    SESSIONS.remove(lu, this);
                }
                log("DISCONNECT lu=" + lu);
                try {
                    socket.close();
                } catch (IOException e) {
                    // already gone
                }
            }
        }

        private byte[] readSb() throws IOException {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                if (b == IAC && ((b = in.read()) == SE || b < 0)) {
                    break;
                }
                sb.write(b);
            }
            return sb.toByteArray();
        }

        /** Answers one option: the host wants TN3270E, failing that TERMINAL-TYPE, EOR and BINARY. */
        private void option(int cmd, int opt) throws IOException {
            boolean wanted = opt == TN3270E || opt == TTYPE || opt == OPT_EOR || opt == BINARY;
            if (cmd == WILL) {
                if (!wanted) {
                    sendRaw(IAC, DONT, opt);
                } else if (hisWill.add(opt)) {
                    if (doSent.add(opt)) {
                        sendRaw(IAC, DO, opt);
                    }
                    if (opt == TN3270E) {
                        sendSb(SEND, DEVICE_TYPE, new byte[0]);
                    } else if (opt == TTYPE) {
                        sendRaw(IAC, SB, TTYPE, 1, IAC, SE);   // SEND
                    } else {
                        plainReady();
                    }
                }
            } else if (cmd == WONT) {
                hisWill.remove(opt);
                if (opt == TN3270E && !tn3270e && doSent.add(TTYPE)) {
                    sendRaw(IAC, DO, TTYPE);
                } else if (opt == TTYPE && doSent.contains(TTYPE) && deviceType == null) {
                    throw new IOException("the client refuses TN3270E and TERMINAL-TYPE");
                }
            } else if (cmd == DO) {
                if (opt != OPT_EOR && opt != BINARY) {
                    sendRaw(IAC, WONT, opt);
                } else if (hisDo.add(opt)) {
                    if (willSent.add(opt)) {
                        sendRaw(IAC, WILL, opt);
                    }
                    plainReady();
                }
            } else {
                hisDo.remove(opt);
            }
        }

        /** Starts plain TN3270 once the terminal type is known and EOR and BINARY hold both ways. */
        private void plainReady() throws IOException {
            List<Integer> both = List.of(OPT_EOR, BINARY);
            if (!tn3270e && !started && deviceType != null && hisWill.containsAll(both) && hisDo.containsAll(both)) {
                start();
            }
        }

        private void subnegotiation(byte[] sb) throws IOException {
            if (sb.length > 1 && (sb[0] & 0xFF) == TTYPE && sb[1] == 0 && deviceType == null) {   // IS
                deviceType = new String(sb, 2, sb.length - 2, StandardCharsets.US_ASCII);
                int reason = claim(null, false);
                if (reason >= 0) {
                    throw new IOException("no LU for " + deviceType + ": " + REASONS[reason]);
                }
                for (int o : new int[] {OPT_EOR, BINARY}) {
                    if (doSent.add(o)) {
                        sendRaw(IAC, DO, o);
                    }
                    if (willSent.add(o)) {
                        sendRaw(IAC, WILL, o);
                    }
                }
                plainReady();
            } else if (sb.length > 2 && (sb[0] & 0xFF) == TN3270E && sb[1] == DEVICE_TYPE && sb[2] == REQUEST) {
                deviceTypeRequest(sb);
            } else if (sb.length > 2 && (sb[0] & 0xFF) == TN3270E && sb[1] == FUNCTIONS_SB) {
                functions(sb[2], sb);
            }
        }

        /** DEVICE-TYPE REQUEST type [CONNECT lu | ASSOCIATE terminal-lu]: answer IS with the LU, or REJECT. */
        private void deviceTypeRequest(byte[] sb) throws IOException {
            int i = 3;
            while (i < sb.length && sb[i] != CONNECT && sb[i] != ASSOCIATE) {
                i++;
            }
            String type = new String(sb, 3, i - 3, StandardCharsets.US_ASCII);
            String name = i < sb.length ? new String(sb, i + 1, sb.length - i - 1, StandardCharsets.US_ASCII) : null;
            deviceType = type;
            int reason = lu != null ? -1 : claim(name, i < sb.length && sb[i] == ASSOCIATE);
            if (reason >= 0) {
                log("REJECT type=" + type + " lu=" + name + " reason=" + REASONS[reason]);
                deviceType = null;   // a fallback to TN3270 sends its TERMINAL-TYPE again
                sendSb(DEVICE_TYPE, REJECT, new byte[] {REASON, (byte) reason});
                return;
            }
            tn3270e = true;
            sendSb(DEVICE_TYPE, IS, (type + (char) CONNECT + lu).getBytes(StandardCharsets.US_ASCII));
        }

        /** IAC SB TN3270E first second data IAC SE, e.g. DEVICE-TYPE IS ... or SEND DEVICE-TYPE. */
        private synchronized void sendSb(int first, int second, byte[] data) throws IOException {
            out.write(new byte[] {(byte) IAC, (byte) SB, TN3270E, (byte) first, (byte) second});
            out.write(data);
            sendRaw(IAC, SE);
        }

        /**
         * Takes an LU for this session: the one named, the printer paired with the named terminal, or the
         * next free one of the pool (TERMnnnn for terminals, PRTnnnnn for printers). Returns -1, or the
         * REJECT reason code.
         */
        private int claim(String name, boolean associate) {
            boolean printer = isPrinter();
            if (!printer && !deviceType.startsWith("IBM-327") && !deviceType.startsWith("IBM-DYNAMIC")) {
                return 4;   // INV-DEVICE-TYPE
            }
            synchronized (SESSIONS) {
                if (associate) {
                    Session t = SESSIONS.get(name);
                    if (!printer || t == null || t.isPrinter()) {
                        return 2;   // INV-ASSOCIATE
                    }
                    name = "PRT0" + t.lu.substring(4);
                    if (SESSIONS.containsKey(name)) {
                        return 1;   // DEVICE-IN-USE
                    }
                    t.printerLu = name;
                } else if (name != null) {
                    if (!name.matches(printer ? "PRT\\d{5}" : "TERM\\d{4}")) {
                        return 3;   // INV-NAME
                    }
                    if (SESSIONS.containsKey(name)) {
                        return 1;
                    }
                } else {
                    int n = 1;
                    while (SESSIONS.containsKey(name = String.format(printer ? "PRT%05d" : "TERM%04d", n))) {
                        n++;
                    }
                }
                lu = name;
                SESSIONS.put(lu, this);
                return -1;
            }
        }

        /** FUNCTIONS REQUEST/IS: agree to the supported ones asked for, or propose that subset. */
        private void functions(int verb, byte[] sb) throws IOException {
            Set<Integer> asked = new LinkedHashSet<>();
            for (int i = 3; i < sb.length; i++) {
                asked.add(sb[i] & 0xFF);
            }
            Set<Integer> agreed = new LinkedHashSet<>(asked);
            agreed.retainAll(FUNCTIONS);
            if (verb == REQUEST) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                agreed.forEach(b::write);
                sendSb(FUNCTIONS_SB, agreed.equals(asked) ? IS : REQUEST, b.toByteArray());
                if (!agreed.equals(asked)) {
                    return;   // the client answers our proposal with IS
                }
            }
            functions.clear();
            functions.addAll(agreed);
            if (!started) {
                start();
            }
        }

        /** The session is up: bind (TN3270E with BIND-IMAGE) and ask a terminal for its query replies. */
        private void start() throws IOException {
            started = true;
            StringBuilder f = new StringBuilder();
            for (int id : functions) {
                f.append(f.length() == 0 ? " functions=" : ",").append(FUNCTION_NAMES[id]);
            }
            log("CONNECT lu=" + lu + " type=" + deviceType + " tn3270e=" + tn3270e + f);
            bind();
            if (!isPrinter()) {
                send3270(new byte[] {(byte) 0xF3, 0, 5, 1, (byte) 0xFF, 2});   // WSF Read Partition Query
            }
        }

        /**
         * Sends a BIND-IMAGE when agreed. Its PS fields (bytes 20-24) give the default size 24x80 and the
         * alternate size from the Usable Area reply (0x7F); before that reply, 0x03 leaves the alternate
         * size to the terminal.
         */
        private void bind() throws IOException {
            if (!tn3270e || !functions.contains(F_BIND_IMAGE)) {
                return;
            }
            boolean known = !queryReplies.isEmpty();
            send(DT_BIND, 0, new byte[] {0x31, 0x01, 0x03, 0x03, (byte) 0xB1, (byte) 0x90, 0x30, (byte) 0x80,
                0, 0, (byte) 0x85, (byte) 0x85, 0, 0, (byte) (isPrinter() ? 1 : 2), 0, 0, 0, 0, 0,
                24, 80, (byte) rows, (byte) cols, (byte) (known ? 0x7F : 0x03), 0, 0});
            log("BIND default=24x80 alternate=" + (known ? rows + "x" + cols : "terminal's"));
        }

        /** One inbound record (after IAC EOR), with its TN3270E header when negotiated. */
        private void record(byte[] r) throws IOException {
            if (!tn3270e) {
                take3270(r);
                return;
            }
            if (r.length < 5) {
                return;
            }
            int type = r[0] & 0xFF;
            int flag = r[2] & 0xFF;
            if (type == DT_RESPONSE) {
                log("RESPONSE " + (flag == 0 ? "positive" : "negative") + " seq=" + u16(r, 3) + " lu=" + lu);
                return;
            }
            if (flag == 2 && functions.contains(F_RESPONSES)) {   // ALWAYS-RESPONSE: positive, same seq
                write(new byte[] {DT_RESPONSE, 0, 0, r[3], r[4]}, new byte[] {0});
            }
            byte[] data = Arrays.copyOfRange(r, 5, r.length);
            if (type == DT_3270) {
                take3270(data);
            } else if (type == DT_SSCP) {
                sscp(data);
            }
        }

        /** A 3270-DATA record (AID first): hooks first, then query replies, keys and fields. */
        private void take3270(byte[] r) throws IOException {
            for (Inbound h : INBOUND) {
                if (h.take(this, r)) {
                    return;
                }
            }
            if (r.length == 0) {
                return;
            }
            int aid = r[0] & 0xFF;
            if (aid == 0x88) {
                queryReply(r);
                return;
            }
            if (aid == 0xF0) {   // TN3270 System Request
                interrupt("SYSREQ");
                return;
            }
            lastAid = aidName(aid);
            lastCursor = r.length >= 3 ? address(r[1], r[2]) : -1;
            fields.clear();
            readFields(r);
            log("AID " + lastAid + (lastCursor < 0 ? "" : " cursor=" + lastCursor));
            fields.forEach((k, v) -> log(k.equals("PASSWORD") ? "FIELD PASSWORD length=" + v.length() : "FIELD " + k + "='" + v + "'"));
            if (aid == 0xF3) {   // PF3
                if (tn3270e) {
                    unbind();
                } else {
                    log("LOGOFF");
                    socket.close();
                }
                return;
            }
            String command = fields.getOrDefault("COMMAND", "").trim();
            if (aid == 0x7D && !command.isEmpty()) {
                for (Command c : COMMANDS) {
                    if (c.run(this, command)) {
                        return;
                    }
                }
            }
            redraw(aid == 0x6D ? "SCREEN REDRAWN AFTER CLEAR" : lastAid + " RECEIVED");
        }

        /** Splits Read Modified data (from byte 3) at each SBA into field texts named by their address. */
        private void readFields(byte[] r) {
            int start = -1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 3; i <= r.length; i++) {
                if (i == r.length || r[i] == 0x11 && i + 2 < r.length) {
                    if (start >= 0 || data.size() > 0) {
                        fields.put(fieldAt.getOrDefault(start, "@" + start), new String(data.toByteArray(), charset));
                    }
                    if (i < r.length) {
                        start = address(r[i + 1], r[i + 2]);
                        data.reset();
                        i += 2;
                    }
                } else {
                    data.write(r[i]);
                }
            }
        }

        /** The query replies: their IDs, the size from Usable Area, the code page from Character Sets. */
        private void queryReply(byte[] r) throws IOException {
            Set<Integer> ids = new LinkedHashSet<>();
            for (int i = 1; i + 4 <= r.length; ) {
                int len = u16(r, i);
                len = len == 0 ? r.length - i : len;
                if (len < 4 || i + len > r.length) {
                    break;
                }
                if ((r[i + 2] & 0xFF) == 0x81) {
                    int id = r[i + 3] & 0xFF;
                    ids.add(id);
                    if (id == 0x81 && len >= 10 && u16(r, i + 6) > 0 && u16(r, i + 8) > 0) {
                        cols = u16(r, i + 6);
                        rows = u16(r, i + 8);
                    } else if (id == 0x85 && len >= 13) {
                        characterSets(r, i, len);
                    }
                }
                i += len;
            }
            if (ids.isEmpty()) {
                log("STRUCTURED FIELD ignored");
                return;
            }
            queryReplies.clear();
            queryReplies.addAll(ids);
            StringBuilder sb = new StringBuilder("QUERY REPLIES:");
            ids.forEach(id -> sb.append(String.format(" %02X", id)));
            log(sb.toString());
            log("USABLE AREA rows=" + rows + " cols=" + cols);
            redraw("WELCOME " + lu + ": FILL IN THE FIELDS AND PRESS ENTER");
        }

        /**
         * Character Sets reply: descriptors of DL bytes from offset 13, each ending with its CGCSGID
         * (GCSGID, CPGID). A mixed SBCS/DBCS charset named by any descriptor wins over a single-byte one.
         */
        private void characterSets(byte[] r, int at, int len) {
            int dl = r[at + 12] & 0xFF;
            Charset pick = null;
            int named = -1;
            for (int d = at + 13; dl >= 7 && d + dl <= at + len; d += dl) {
                int id = u16(r, d + dl - 2);
                Charset c = charsetFor(id);
                named = named < 0 ? id : named;
                if (c != null && (pick == null || !mixed(pick) && mixed(c))) {
                    pick = c;
                    named = id;
                }
            }
            charset = pick != null ? pick : Charset.forName("IBM037");
            cpgid = named < 0 ? 37 : named;
            dbcs = mixed(charset);
            log("CHARSET cpgid=" + cpgid + " charset=" + charset.name() + " national='" + new String(NATIONAL, charset)
                    + "'" + (dbcs ? " dbcs='" + dbcsSample() + "'" : ""));
        }

        /** A few double-byte characters this code page has. */
        private String dbcsSample() {
            for (String s : new String[] {"\u65e5\u672c\u8a9e", "\u4e2d\u6587", "\ud55c\uad6d\uc5b4"}) {
                if (charset.newEncoder().canEncode(s)) {
                    return s;
                }
            }
            return "";
        }

        /** ATTN (IAC BRK) or SYSREQ (IAC IP, or AID 0xF0 in TN3270): logged and shown on the message line. */
        private void interrupt(String what) throws IOException {
            log(what);
            if (started && !unbound && !isPrinter()) {
                redraw(what + " RECEIVED");
            }
        }

        /** PF3 in TN3270E: UNBIND, then the SSCP-LU prompt that asks for LOGON. */
        private void unbind() throws IOException {
            unbound = true;
            if (functions.contains(F_BIND_IMAGE)) {
                send(DT_UNBIND, 0, new byte[] {0x32, 0x01});
                log("UNBIND");
            }
            sscpPrompt("SESSION " + lu + " ENDED BY PF3");
        }

        private void sscpPrompt(String line) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(line.getBytes(charset));
            b.write(0x15);   // NL
            b.writeBytes("ENTER LOGON TO START A NEW SESSION".getBytes(charset));
            b.write(0x15);
            send(DT_SSCP, 0, b.toByteArray());
        }

        /** SSCP-LU text from the terminal: LOGON binds again and shows the screen. */
        private void sscp(byte[] data) throws IOException {
            String text = new String(data, charset).trim();
            log("SSCP '" + text + "'");
            if (text.toUpperCase().contains("LOGON")) {
                log("LOGON");
                unbound = false;
                bind();
                redraw("LOGON ACCEPTED FOR " + lu);
            } else {
                sscpPrompt("UNKNOWN COMMAND '" + text + "'");
            }
        }

        /** Sends the screen for the terminal's size, showing the last inbound data and this message. */
        void redraw(String message) throws IOException {
            ByteArrayOutputStream b = erase();
            field(b, 0, 0, PROT | BRIGHT, "TN3270 HOST STAND-IN   LU " + lu + "   " + deviceType + "   "
                    + rows + "X" + cols + "   CP " + cpgid);
            field(b, 1, 0, PROT, "NATIONAL: ");
            b.writeBytes(NATIONAL);
            if (dbcs) {
                field(b, 2, 0, PROT, "DBCS: " + dbcsSample());
            }
            commandLine(b, 4);
            input(b, 6, "USER     ===>", "USER", 0, 8);
            input(b, 7, "PASSWORD ===>", "PASSWORD", HIDDEN, 8);
            input(b, 8, "NUMBER   ===>", "NUMBER", NUMERIC, 6);
            field(b, 9, 0, PROT, "SELECT   ===>");
            field(b, 9, 14, PROT | PEN, "? CHOOSE ME");   // '?' designator: cursor select toggles it
            fieldAt.put(9 * cols + 15, "SELECT");
            field(b, 9, 26, PROT, "");
            String at = lastCursor < 0 ? "" : lastCursor + " (ROW " + (lastCursor / cols + 1) + " COL " + (lastCursor % cols + 1) + ")";
            field(b, 11, 0, PROT, "LAST AID: " + lastAid + "   CURSOR: " + at);
            field(b, 12, 0, PROT, "COMMAND: '" + fields.getOrDefault("COMMAND", "") + "'");
            field(b, 13, 0, PROT, "USER: '" + fields.getOrDefault("USER", "") + "'   PASSWORD LENGTH: "
                    + fields.getOrDefault("PASSWORD", "").length() + "   NUMBER: '" + fields.getOrDefault("NUMBER", "")
                    + "'   SELECTED: " + (fields.containsKey("SELECT") ? "YES" : "NO"));
            field(b, rows - 2, 0, PROT, "PF3=END   ENTER=SEND   CLEAR=REDRAW   ATTN/SYSREQ ARE SHOWN BELOW");
            field(b, rows - 1, 0, PROT | BRIGHT, message);
            byte[] screen = b.toByteArray();
            send(DT_3270, functions.contains(F_RESPONSES) ? 2 : 0, screen);
            log("SCREEN " + (screen[0] == 0x7E ? "EWA" : "EW") + " rows=" + rows + " cols=" + cols);
        }

        /** Starts a screen: Erase/Write, Erase/Write Alternate for a size other than 24x80. */
        ByteArrayOutputStream erase() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(rows != 24 || cols != 80 ? 0x7E : 0xF5);
            b.write(CODE[0x03]);   // WCC: restore the keyboard, reset MDTs
            fieldAt.clear();
            return b;
        }

        /** The Command field on the row, with the cursor in it (IC). */
        void commandLine(ByteArrayOutputStream b, int row) {
            input(b, row, "COMMAND  ===>", "COMMAND", 0, cols - 17);
            sba(b, row * cols + 15);
            b.write(0x13);
        }

        /** A labelled unprotected input field of len characters on the row, named for Read Modified. */
        private void input(ByteArrayOutputStream b, int row, String label, String name, int attr, int len) {
            field(b, row, 0, PROT, label);
            field(b, row, 14, attr, "");
            fieldAt.put(row * cols + 15, name);
            field(b, row, 15 + len, PROT, "");
        }

        /** SBA to (row, col), a field attribute through the code table, then the text cut to the row. */
        private void field(ByteArrayOutputStream b, int row, int col, int attr, String text) {
            sba(b, row * cols + col);
            b.write(0x1D);   // SF
            b.write(CODE[attr]);
            int room = cols - col - 1;
            b.writeBytes((text.length() > room ? text.substring(0, room) : text).getBytes(charset));
        }

        /** SBA with a 12-bit address, or 14-bit when the screen has more than 4096 positions. */
        private void sba(ByteArrayOutputStream b, int a) {
            b.write(0x11);
            if (rows * cols > 4096) {
                b.write(a >> 8 & 0x3F);
                b.write(a & 0xFF);
            } else {
                b.write(CODE[a >> 6]);
                b.write(CODE[a & 0x3F]);
            }
        }
    }
}
