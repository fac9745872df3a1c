package haus.nightmare.j3270.ft;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.FTDft;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Runs IND$FILE transfers for the program: types the IND$FILE command for the host type, lets the
 * session's {@link FTDft} carry the data, and reports through the callback on the EDT. A transfer
 * ends with the host's TRANSnn message, from the DFT message channel or from the screen.
 */
public class FileTransfer {

    /**
     * Logs each command and result at INFO.
     */
    private static final Logger log = Logger.getLogger(FileTransfer.class.getName());
    /** The host's IND$FILE message; TRANS03 says the transfer completed. */
    private static final Pattern TRANS_MESSAGE = Pattern.compile("TRANS\\d\\d\\b");

    public interface FileTransferCallback {
        void onTransferStarted();

        void onTransferRunning();

        void onBytesTransferred(long bytes);

        void onTransferComplete(String message);

        void onTransferAborted(String reason);
    }

    private final Telnet3270Client client;
    private final FileTransferCallback callback;
    private final AtomicBoolean active = new AtomicBoolean();
    /** The screen right after the command was typed; a TRANS message already on it is stale. */
    private volatile String screenAtStart;

    public FileTransfer(Telnet3270Client client, FileTransferCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public Telnet3270Client getClient() { return client; }

    /** Starts a transfer; one runs at a time. */
    public void start(FTConfig config) {
        // Claims the single slot atomically, so two concurrent starts cannot both proceed. Only
        // end() or cancel() clears it.
        if (!active.compareAndSet(false, true)) throw new IllegalStateException("A file transfer is already running");
        String command = command(config);
        log.info("Starting transfer: " + command);
        SwingUtilities.invokeLater(callback::onTransferStarted);
        // Cleared before the command is typed, so onScreenUpdated ignores every screen until
        // typeCommand has returned a baseline.
        screenAtStart = null;
        client.getFTDft().start(config, new FTDft.Listener() {
            @Override public void running() { SwingUtilities.invokeLater(callback::onTransferRunning); }
            @Override public void bytes(long total) { SwingUtilities.invokeLater(() -> callback.onBytesTransferred(total)); }
            @Override public void ended(String message) { end(message); }
        });
        try {
            screenAtStart = client.getXfer().typeCommand(command);
        } catch (RuntimeException e) {
            // The DFT side is stopped before end() so it reports nothing further for this
            // transfer.
            client.getFTDft().cancel();
            end("Cannot send the command: " + e.getMessage());
        }
    }

    /** Stops a running transfer; the host hears of it in the error reply to its next request. */
    public void cancel() {
        if (!active.compareAndSet(true, false)) return;
        client.getFTDft().cancel();
        SwingUtilities.invokeLater(() -> callback.onTransferAborted("Transfer canceled"));
    }

    /** Ends the transfer when the host has put its TRANSnn message on a new screen. */
    public void onScreenUpdated() {
        String before = screenAtStart;
        if (!active.get() || before == null) return;
        String text = client.getXfer().screenText();
        // An unchanged screen means any TRANS message on it was already there before the command.
        if (text.equals(before)) return;
        Matcher m = TRANS_MESSAGE.matcher(text);
        if (!m.find()) return;
        int cols = client.getScreenBuffer().getDisplayCols();
        client.getFTDft().cancel();
        // The message runs from the match to the end of its row. With 80 columns and a match at
        // 170, the row ends at 240. Math.min guards text shorter than that.
        end(text.substring(m.start(), Math.min(text.length(), (m.start() / cols + 1) * cols)).trim());
    }

    public boolean isTransferActive() { return active.get(); }

    private void end(String message) {
        // Whichever of the DFT listener, the screen check or cancel() comes first wins. Later
        // endings are dropped.
        if (!active.compareAndSet(true, false)) return;
        log.info("Transfer ended: " + message);
        // Only TRANS03 counts as success. Every other message, including a failed command send,
        // reports an abort.
        if (message.startsWith("TRANS03")) SwingUtilities.invokeLater(() -> callback.onTransferComplete(message));
        else SwingUtilities.invokeLater(() -> callback.onTransferAborted(message));
    }

    /**
     * The IND$FILE command: TSO {@code IND$FILE PUT 'A.B.C' ASCII CRLF RECFM(F) LRECL(80) ...},
     * CMS {@code IND$FILE PUT FN FT FM (ASCII CRLF RECFM F LRECL 80}. The data set attributes go
     * with PUT only, as they shape the file the host creates.
     */
    static String command(FTConfig c) {
        boolean tso = c.getHostType() == FTConfig.HostType.TSO;
        boolean put = c.getDirection() == FTConfig.Direction.SEND;
        String name = c.getHostFile().trim();
        // TSO names are quoted so they are not prefixed. A name already quoted is kept as typed.
        if (tso && !name.startsWith("'")) name = "'" + name + "'";
        StringBuilder opts = new StringBuilder();
        if (c.isAscii()) opts.append(" ASCII");
        if (c.isCrlf()) opts.append(" CRLF");
        if (c.isAppend()) opts.append(" APPEND");
        if (put) {
            String recfm = c.getRecfm();
            if (recfm != null && !recfm.isEmpty()) opts.append(tso ? " RECFM(" + recfm + ")" : " RECFM " + recfm);
            if (c.getLrecl() > 0) opts.append(tso ? " LRECL(" + c.getLrecl() + ")" : " LRECL " + c.getLrecl());
            if (tso && c.getBlksize() > 0) opts.append(" BLKSIZE(").append(c.getBlksize()).append(')');
            if (tso && c.getSpacePrimary() > 0) {
                opts.append(" SPACE(").append(c.getSpacePrimary());
                if (c.getSpaceSecondary() > 0) opts.append(',').append(c.getSpaceSecondary());
                opts.append(") ").append(c.getSpaceUnit());
            }
        }
        String cmd = "IND$FILE " + (put ? "PUT " : "GET ") + name;
        if (opts.length() == 0) return cmd;
        // The CMS option list opens with " (" and has no closing parenthesis. substring(1) drops
        // the leading space: " ASCII CRLF" gives "IND$FILE GET FN FT FM (ASCII CRLF".
        return tso ? cmd + opts : cmd + " (" + opts.substring(1);
    }
}
