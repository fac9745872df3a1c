package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * The terminal side of IND$FILE's DFT (Distributed Function Terminal) protocol, carried in
 * structured field 0xD0. The host drives it with requests: Open of the data channel ("FT:DATA") or
 * of the message channel ("FT:MSG "), Insert and Data Insert to hand a record to the terminal, Get
 * to ask the terminal for its next record, and Close. A request that wants an answer gets one
 * inbound structured field (AID 0x88), held until the host's Read Modified asks for it.
 * <p>
 * In ASCII mode IND$FILE itself translates between EBCDIC and ASCII and, with CRLF, ends each
 * record with CR LF, so the local file is written and read here byte for byte.
 */
public class FTDft {

    private static final Logger log = Logger.getLogger(FTDft.class.getName());

    // Host requests: the two bytes after the SF ID
    static final int OPEN = 0x0012, CLOSE = 0x4112, SET_CURSOR = 0x4511, GET = 0x4611,
            INSERT = 0x4711, DATA_INSERT = 0x4704;
    // Terminal replies; an error reply is the request's first byte with 0x08
    static final int OPEN_ACK = 0x0009, CLOSE_ACK = 0x4109, DATA_ACK = 0x4705, GET_DATA = 0x4605;
    /** Error codes: the local file is at its end (answers a Get), and the terminal gave up. */
    static final int ERR_EOF = 0x2200, ERR_ABORT = 0x4700;
    /** Data bytes per record sent to the host, well within the DDM reply's inbound limit. */
    private static final int CHUNK = 2000;

    /** Hears one transfer; called on the session's reader thread. */
    public interface Listener {
        /** The host opened the data channel. */
        void running();

        /** The data bytes moved so far. */
        void bytes(long total);

        /** The transfer ended: the host's message (TRANS03 when it completed), or why it stopped here. */
        void ended(String message);
    }

    private final DataStreamProcessor processor;
    private FTConfig config;
    /**
     * A null listener means no transfer is running. An Open of the data channel is then refused
     * with an abort.
     */
    private Listener listener;              // set while a transfer runs
    private OutputStream out;               // receiving into the local file
    private InputStream in;                 // sending from the local file
    private ByteArrayOutputStream message;  // the text of an open FT:MSG channel
    private long bytes;
    private int recordNumber;
    /**
     * Only one reply is held; a reply not yet fetched is overwritten by the next one.
     */
    private byte[] pending;                 // the reply the next Read Modified sends

    public FTDft(DataStreamProcessor processor) {
        this.processor = processor;
    }

    /** Gets ready for the transfer the IND$FILE command about to be sent starts. */
    public synchronized void start(FTConfig config, Listener listener) {
        // Any file left open by an earlier transfer is closed before the new settings take over.
        closeLocal();
        this.config = config;
        this.listener = listener;
        message = null;
        pending = null;
    }

    /**
     * Stops the running transfer here without a report; the host learns it from the error reply
     * to its next request.
     */
    public synchronized void cancel() {
        // The listener is dropped without ended(), as the javadoc says.
        if (listener != null) log.info("Transfer canceled");
        closeLocal();
        listener = null;
    }

    /** True when the transfer answered a Read Modified in place of the screen. */
    public synchronized boolean readModified() {
        // False tells the caller to answer the Read Modified with the screen as usual.
        if (pending == null) return false;
        DataStreamProcessor.OutputSender sender = processor.getOutputSender();
        // With no sender the reply is lost, but it is still cleared and reported as sent.
        if (sender != null) sender.send3270Data(pending);
        pending = null;
        return true;
    }

    /** One 0xD0 structured field; pos is at its length bytes, len its whole length. */
    public synchronized void processStructuredField(byte[] data, int pos, int len) {
        // Below 5 bytes there is no request type to read.
        if (len < 5) return;
        int type = (data[pos + 3] & 0xFF) << 8 | (data[pos + 4] & 0xFF);
        log.fine(() -> String.format("DFT request 0x%04x, %d bytes", type, len));
        switch (type) {
            // The channel name is the last 7 bytes, in ASCII
            case OPEN -> open(len >= 12 ? new String(data, pos + len - 7, 7, StandardCharsets.ISO_8859_1) : "");
            case DATA_INSERT -> insert(data, pos, len);
            case GET -> get();
            case CLOSE -> close();
            case INSERT, SET_CURSOR -> { } // they announce data or place the cursor: no answer
            default -> log.fine(() -> String.format("Unknown DFT request 0x%04x", type));
        }
    }

    private void open(String name) {
        // This matches "FT:MSG " with its trailing space. The message channel opens even with no
        // transfer running.
        if (name.startsWith("FT:MSG")) {
            message = new ByteArrayOutputStream();
            reply(OPEN_ACK);
            return;
        }
        if (listener == null) {
            error(OPEN, ERR_ABORT);
            return;
        }
        Path local = config.getLocalFile();
        try {
            if (config.getDirection() == FTConfig.Direction.SEND) in = Files.newInputStream(local);
            else out = new FileOutputStream(local.toFile(), config.isAppend());
        } catch (IOException | RuntimeException e) {
            error(OPEN, ERR_ABORT);
            stop("Cannot open local file " + local + ": " + e.getMessage());
            return;
        }
        // Byte count and record numbers restart with each data channel, so the first record is 1.
        bytes = 0;
        recordNumber = 0;
        reply(OPEN_ACK);
        log.info("Transfer data channel open, local file " + local);
        listener.running();
    }

    /** Data Insert: C0 80 61, a 2-byte length that counts these 5 bytes, then the data. */
    private void insert(byte[] data, int pos, int len) {
        // n is the declared length minus its 5 header bytes, capped to the bytes present after
        // offset 10, never below 0. With len 30 and declared length 25 or 100, n is 20.
        int n = len < 10 ? 0 : Math.max(0, Math.min(((data[pos + 8] & 0xFF) << 8 | (data[pos + 9] & 0xFF)) - 5, len - 10));
        // While FT:MSG is open, inserts go to the message, not to the local file.
        if (message != null) {
            message.write(data, pos + 10, n);
        } else if (out == null) {
            error(DATA_INSERT, ERR_ABORT);
            return;
        } else {
            try {
                out.write(data, pos + 10, n);
            } catch (IOException e) {
                error(DATA_INSERT, ERR_ABORT);
                stop("Cannot write local file: " + e.getMessage());
                return;
            }
            // out is set only while a listener is, so progress always has one.
            progress(n);
        }
        // Every accepted insert, message text included, is acknowledged with the next record
        // number.
        reply(DATA_ACK, record(0));
    }

    private void get() {
        if (in == null) {
            error(GET, ERR_ABORT);
            return;
        }
        byte[] buf = new byte[CHUNK];
        int n;
        try {
            // readNBytes fills the whole chunk unless the file ends, so only the last record is
            // short.
            n = in.readNBytes(buf, 0, CHUNK);
        } catch (IOException e) {
            error(GET, ERR_ABORT);
            stop("Cannot read local file: " + e.getMessage());
            return;
        }
        // At the end of the file the host gets the EOF error. The file stays open until Close.
        if (n == 0) {
            error(GET, ERR_EOF);
            return;
        }
        // After the record number: C0 80 61, a length that counts these 5 bytes, the data.
        byte[] body = record(5 + n);
        body[6] = (byte) 0xC0;
        body[7] = (byte) 0x80;
        body[8] = 0x61;
        body[9] = (byte) ((n + 5) >> 8);
        body[10] = (byte) (n + 5);
        System.arraycopy(buf, 0, body, 11, n);
        reply(GET_DATA, body);
        progress(n);
    }

    private void close() {
        // Close is always acknowledged. A data channel Close only closes the file; the transfer
        // ends when the host's FT:MSG message closes.
        reply(CLOSE_ACK);
        if (message == null) {
            closeLocal();
            return;
        }
        // ISO-8859-1 maps each byte to one char; NULs are turned to spaces before trimming.
        String text = message.toString(StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
        message = null;
        log.info("Host message: " + text);
        // A message with no transfer running is only logged.
        if (listener != null) stop(text);
    }

    private void stop(String reason) {
        closeLocal();
        // The listener is cleared before ended() runs. A listener that starts the next transfer
        // from ended() therefore keeps its new listener.
        Listener l = listener;
        listener = null;
        if (l != null) l.ended(reason);
    }

    private void progress(int n) {
        bytes += n;
        listener.bytes(bytes);
    }

    private void closeLocal() {
        try {
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (IOException e) {
            log.warning("Closing local file: " + e.getMessage());
        }
        // The references are cleared even when a close fails.
        out = null;
        in = null;
    }

    /** The record number header (63 06 and 4 bytes) of the next record, with room after it. */
    private byte[] record(int extra) {
        // Pre-increment makes the first record 1.
        int n = ++recordNumber;
        byte[] b = new byte[6 + extra];
        b[0] = 0x63;
        b[1] = 0x06;
        // The number is written big-endian; 258 gives 00 00 01 02.
        for (int i = 0; i < 4; i++) b[2 + i] = (byte) (n >> (24 - 8 * i));
        return b;
    }

    private void error(int request, int code) {
        log.info(() -> String.format("DFT error reply to 0x%04x: 0x%04x", request, code));
        reply(request & 0xFF00 | 0x08, (byte) 0x69, (byte) 0x04, (byte) (code >> 8), (byte) code);
    }

    /** Holds AID 0x88 and the structured field: length, 0xD0, the reply type and its body. */
    private void reply(int type, byte... body) {
        // The length counts its own two bytes, 0xD0, the type and the body, but not the AID.
        // CLOSE_ACK gives 88 00 05 D0 41 09.
        int len = 5 + body.length;
        byte[] r = new byte[1 + len];
        r[0] = (byte) DS3270Constants.AID_SF;
        r[1] = (byte) (len >> 8);
        r[2] = (byte) len;
        r[3] = (byte) 0xD0;
        r[4] = (byte) (type >> 8);
        r[5] = (byte) type;
        System.arraycopy(body, 0, r, 6, body.length);
        pending = r;
    }
}
