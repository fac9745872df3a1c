package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host directory listings, parsed from listing text (the presentation space, a row every screen
 * width) or fetched from the host by pattern: on TSO with the ISPF-style {@code DSLIST pattern},
 * on CMS with {@code LISTFILE pattern}.
 */
public class Xfer {

    private static final Logger log = Logger.getLogger(Xfer.class.getName());
    /**
     * Upper bound on waiting for a listing's answer; after it, fetch returns whatever screen is
     * showing then.
     */
    private static final long ANSWER_WAIT_MS = 10_000;

    /** Data set name, volume, recfm, lrecl, blksize, tracks, extents. */
    private static final Pattern TSO_ROW = Pattern.compile(
            "^\\s*([A-Z#$@][A-Z0-9#$@-]{0,7}(?:\\.[A-Z#$@][A-Z0-9#$@-]{0,7})*)\\s+(\\S{1,6})\\s+"
            + "([FVU][BAMS]{0,2})\\s+(\\d{1,9})\\s+(\\d{1,9})\\s+(\\d{1,9})\\s+(\\d{1,9})(?:\\s|$)");
    /** Filename, filetype, filemode, format, lrecl, records, blocks, date, time. */
    private static final Pattern CMS_ROW = Pattern.compile(
            "^\\s*(\\S{1,8})\\s+(\\S{1,8})\\s+([A-Z][0-9]?)\\s+([FV])\\s+(\\d{1,9})\\s+(\\d{1,9})\\s+(\\d{1,9})\\s+"
            + "(\\d{1,2}/\\d{1,2}/\\d{2,4})\\s+(\\d{1,2}:\\d{2}(?::\\d{2})?)(?:\\s|$)");

    private final Telnet3270Client client;

    public Xfer(Telnet3270Client client) {
        this.client = client;
    }

    /**
     * Takes a pattern or listing text; each screen row matching TSO_ROW becomes an entry, and rows
     * that do not match, such as headers or messages, are skipped.
     */
    public List<TSODirectoryEntry> getTsoDirectory(String patternOrScreenText) {
        return list(patternOrScreenText, "DSLIST ", TSO_ROW, m -> new TSODirectoryEntry(m.group(1), m.group(2),
                m.group(3), num(m, 4), num(m, 5), num(m, 6), num(m, 7)));
    }

    public List<CMSDirectoryEntry> getCmsDirectory(String patternOrScreenText) {
        return list(patternOrScreenText, "LISTFILE ", CMS_ROW, m -> new CMSDirectoryEntry(m.group(1), m.group(2),
                m.group(3), m.group(4), num(m, 5), num(m, 6), m.group(8), m.group(9)));
    }

    /**
     * Types a command at the cursor (erasing the rest of the field first) and Enter, and returns
     * the screen text right after, before the host's answer can change it: the render lock keeps
     * the reader from processing that answer until then.
     */
    public String typeCommand(String command) {
        // The lock is held across sending and reading, so the text returned is the screen before
        // the answer, which fetch compares against.
        synchronized (client.getScreenBuffer().getRenderLock()) {
            client.sendKeys("[eraseeof]" + command + "[enter]");
            return screenText();
        }
    }

    /** The whole presentation space as text. */
    public String screenText() {
        return client.getPS().getString(0, client.getPS().getSize());
    }

    /**
     * Text shorter than a screen row is a pattern: the listing command runs for it and the answer
     * screen is parsed; anything longer is listing text and is parsed as it is.
     */
    private <T> List<T> list(String text, String command, Pattern row, Function<Matcher, T> entry) {
        int cols = client.getScreenBuffer().getDisplayCols();
        List<T> entries = new ArrayList<>();
        if (text == null || text.isBlank()) return entries;
        // A pattern is anything shorter than a row; at 80 columns, "USER.*" becomes the command
        // "DSLIST USER.*".
        if (text.length() < cols) text = fetch(command + text.trim());
        // Rows are cut every cols characters, so 1920 characters at 80 columns make 24 rows; an
        // entry spanning two rows matches neither.
        for (int i = 0; i < text.length(); i += cols) {
            Matcher m = row.matcher(text.substring(i, Math.min(text.length(), i + cols)));
            // The patterns are anchored at the row start, so each row gives at most one entry.
            if (m.find()) entries.add(entry.apply(m));
        }
        return entries;
    }

    /** Runs a listing command and waits for the host's answer: a changed screen, keyboard free. */
    private String fetch(String command) {
        log.info("Listing: " + command);
        String before = typeCommand(command);
        long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
        String now = screenText();
        // Waits until the screen differs from the one typed on and the keyboard is free; on
        // timeout the last screen is returned even if unchanged, and the old screen's rows get
        // parsed.
        while ((now.equals(before) || client.getInputProcessor().isKeyboardLocked())
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and ends the wait early.
                Thread.currentThread().interrupt();
                break;
            }
            now = screenText();
        }
        return now;
    }

    private static int num(Matcher m, int group) {
        // The patterns allow at most 9 digits, so 999999999 is the largest value and parseInt
        // cannot overflow.
        return Integer.parseInt(m.group(group));
    }
}
