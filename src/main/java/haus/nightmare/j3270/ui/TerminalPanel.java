package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.graphics.GraphicsPlane;
import haus.nightmare.lib3270j.graphics.ProgramSymbolManager;
import haus.nightmare.lib3270j.graphics.ProgramSymbolSet;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Paints the 3270 screen and takes the keyboard and mouse.
 * <p>
 * Painting reads the screen buffer's display snapshot under its render lock: field attributes pick
 * the mono colours for cells without an extended colour, extended colours pick one of the 16 host
 * colours; reverse, underscore and blink (a timer) follow the highlighting. Keys go through the key
 * bindings of {@link Settings} to the client's keyboard; printable characters type into fields.
 * </p>
 */
public class TerminalPanel extends JPanel implements Printable {

    private static final Logger log = Logger.getLogger(TerminalPanel.class.getName());

    public enum CursorStyle { BLOCK, UNDERLINE }

    /** The host colours in 3270 order: X'F0' (index 0) to X'FF' (index 15). */
    public static final Color[] DEFAULT_HOST_COLORS = {
        new Color(0x000000), // neutral / black
        new Color(0x5C8DFF), // blue
        new Color(0xFF3B3B), // red
        new Color(0xFF7FDF), // pink
        new Color(0x3BFF3B), // green
        new Color(0x40E0E0), // turquoise
        new Color(0xFFFF40), // yellow
        new Color(0xFFFFFF), // neutral / white
        new Color(0x000000), // black
        new Color(0x2020CD), // deep blue
        new Color(0xFFA500), // orange
        new Color(0xA020F0), // purple
        new Color(0x98FB98), // pale green
        new Color(0xAFEEEE), // pale turquoise
        new Color(0xBEBEBE), // grey
        new Color(0xFFFFFF), // white
    };
    public static final Color DEFAULT_MONO_NORMAL = Color.GREEN;
    public static final Color DEFAULT_MONO_INTENSIFY = Color.WHITE;
    public static final Color DEFAULT_MONO_PROTECTED = Color.CYAN;
    public static final Color DEFAULT_MONO_PROTECTED_HIGH = Color.WHITE;
    public static final Color DEFAULT_BG_COLOR = Color.BLACK;

    /** The keyboard actions SettingsDialog lists, besides PF1-24 and PA1-3. */
    private static final String[] ACTIONS = {
        "ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT", "HOME", "END", "PAGE_UP",
        "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE", "CLEAR", "ERASE_INPUT", "NEWLINE",
        "DUP", "FIELD_MARK", "ATTN", "SYSREQ", "CURSEL"
    };

    private static final Color SELECTION = new Color(0x80, 0xA0, 0xFF, 0x70);
    private static final Color SEARCH = new Color(0xFF, 0xE0, 0x00, 0x70);
    private static final Color RULER = new Color(0xFF, 0xFF, 0xFF, 0x60);

    /** Stands in for the system clipboard where there is none (headless). */
    private static final Clipboard LOCAL_CLIPBOARD = new Clipboard("j3270");

    /**
     * Read once into a local by each caller, so the null check and the later uses see the same
     * client even if setClient or dispose runs meanwhile.
     */
    private volatile Telnet3270Client client;

    private Font font;
    private int cellW, cellH, ascent;
    private final Color[] hostColors = new Color[16];
    private Color monoNormal, monoIntensify, monoProtected, monoProtectedHigh, bgColor;
    private Map<KeyStroke, String> bindings = new HashMap<>();
    private boolean blockSelect;
    private CursorStyle cursorStyle;
    private boolean crosshair;
    private boolean lightPen;

    /** Selection corners as addresses (-1: none); a rectangle when selBlock, else a stream. */
    private int selStart = -1, selEnd = -1;
    private boolean selBlock;
    private int searchAddr = -1, searchLen;

    private final Timer blinkTimer;
    private boolean blinkOn = true;
    private boolean blinkShown;

    /** Set by a key press an action took, so the character it also types is dropped. */
    private boolean pressHandled;
    /**
     * -1 while no text press is in progress: no client, or the press went to the graphics cursor
     * or the light pen.
     */
    private int pressAddr = -1;
    private boolean dragging;

    public TerminalPanel() {
        setFocusable(true);
        // Tab and Shift+Tab are 3270 keys here, not focus moves.
        setFocusTraversalKeysEnabled(false);
        setOpaque(true);
        reloadSettings();
        try {
            cursorStyle = CursorStyle.valueOf(Settings.getCursorStyle());
        } catch (IllegalArgumentException e) {
            // An unknown style name in Settings falls back to the block cursor.
            cursorStyle = CursorStyle.BLOCK;
        }
        crosshair = Settings.getCrosshairRuler();

        blinkTimer = new Timer(500, e -> {
            blinkOn = !blinkOn;
            // Repaints only when the last paint had visible blinking cells, so a still screen is
            // not redrawn every 500 ms.
            if (blinkShown) repaint();
        });
        blinkTimer.start();

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                String action = bindings.get(KeyStroke.getKeyStrokeForEvent(e));
                Telnet3270Client c = client;
                pressHandled = action != null && c != null && c.isConnected();
                if (pressHandled) {
                    e.consume();
                    runAction(c, action);
                    repaint();
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                char ch = e.getKeyChar();
                Telnet3270Client c = client;
                if (pressHandled) {
                    e.consume();
                } else if (ch >= ' ' && ch != 0x7F && ch != KeyEvent.CHAR_UNDEFINED
                        && (e.isAltGraphDown() || !(e.isControlDown() || e.isAltDown() || e.isMetaDown()))
                        && c != null && c.isConnected()) {
                    e.consume();
                    c.getInputProcessor().typeChar(ch);
                    repaint();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                pressHandled = false;
            }
        });

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                Telnet3270Client c = client;
                if (c == null) return;
                // Graphics cursor: a press on the graphics goes to the host here, before the text
                // handling below.
                DataStreamProcessor dsp = c.getDataStreamProcessor();
                // The text grid in pixels; a press outside it, where the panel is larger than the
                // grid, goes to the text handling.
                int w = c.getScreenBuffer().getDisplayCols() * cellW, h = c.getScreenBuffer().getDisplayRows() * cellH;
                if (dsp.getGocaDecoder().isGraphicsCursorActive() && e.getX() < w && e.getY() < h) {
                    GraphicsPlane plane = dsp.getGraphicsPlane();
                    // Multiplied before dividing to keep integer precision: with w = 800 and a
                    // 720-pixel canvas, x = 400 gives 400 * 720 / 800 = 360.
                    Point p = plane.toGoca(e.getX() * plane.getCanvasWidth() / w, e.getY() * plane.getCanvasHeight() / h);
                    c.getPS().getGraphicsServices().mousePressed(p.x, p.y, e.getButton());
                    return;
                }
                int addr = addressAt(e.getX(), e.getY());
                if (lightPen && SwingUtilities.isLeftMouseButton(e)) {
                    lightPenSelect(c, addr);
                    return;
                }
                // The press is only remembered; a selection starts once the drag leaves this cell.
                pressAddr = addr;
                dragging = false;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (client == null || pressAddr < 0) return;
                int addr = addressAt(e.getX(), e.getY());
                // Once dragging, the selection follows the mouse even back onto the pressed cell.
                if (addr != pressAddr || dragging) {
                    dragging = true;
                    selStart = pressAddr;
                    selEnd = addr;
                    selBlock = blockSelect;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                Telnet3270Client c = client;
                // A click without a drag moves the cursor and drops any selection.
                if (c != null && pressAddr >= 0 && !dragging) {
                    // In NVT the host places the text, so a click does not move the cursor there.
                    if (c.getConnectionState().isFullSession()) {
                        ScreenBuffer sb = c.getScreenBuffer();
                        synchronized (sb.getRenderLock()) {
                            // The cursor goes to where the button was released, not where it was
                            // pressed.
                            sb.setCursorAddress(addressAt(e.getX(), e.getY()));
                        }
                    }
                    clearSelection();
                }
                pressAddr = -1;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    // ----------------------------------------------------------------
    // Session and settings
    // ----------------------------------------------------------------

    /** Shows this client's screen; null shows an empty screen. */
    public void setClient(Telnet3270Client client) {
        this.client = client;
        if (client != null) client.getPS().getGraphicsServices().setVisualComponent(this);
        // Old selection and search addresses refer to the previous screen.
        selStart = selEnd = -1;
        searchAddr = -1;
        revalidate();
        repaint();
    }

    /** Takes a new display snapshot of the screen and repaints, e.g. after the code page changed. */
    public void refreshScreen() {
        Telnet3270Client c = client;
        if (c != null) {
            ScreenBuffer sb = c.getScreenBuffer();
            synchronized (sb.getRenderLock()) {
                // Every cell is marked first so the snapshot is rebuilt in full, not just from
                // changed cells.
                sb.markAllChanged();
                sb.updateDisplaySnapshot();
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Repacks the window around the panel's preferred size on the event thread; a maximized window
     * is left alone.
     */
    public void guardedPack() {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Window calls must run on the event thread, so the call is posted there again.
            SwingUtilities.invokeLater(this::guardedPack);
            return;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        // Packing would shrink a maximized window to the preferred size.
        if (w == null || (w instanceof Frame f && (f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)) {
            return;
        }
        invalidate();
        w.pack();
        Dimension min = w.getMinimumSize(), size = w.getSize();
        // pack can leave the window below its minimum size; it is grown back to that minimum.
        if (size.width < min.width || size.height < min.height) {
            w.setSize(Math.max(size.width, min.width), Math.max(size.height, min.height));
        }
    }

    /** Stops the blink timer and lets go of the client. */
    public void dispose() {
        blinkTimer.stop();
        client = null;
    }

    /** Reads the font, colours, key bindings and block selection from Settings. */
    public void reloadSettings() {
        for (int i = 0; i < 16; i++) hostColors[i] = Settings.getColorOverride(i, DEFAULT_HOST_COLORS[i]);
        monoNormal = Settings.getMonoColorOverride("NORMAL", DEFAULT_MONO_NORMAL);
        monoIntensify = Settings.getMonoColorOverride("INTENSIFY", DEFAULT_MONO_INTENSIFY);
        monoProtected = Settings.getMonoColorOverride("PROTECTED", DEFAULT_MONO_PROTECTED);
        monoProtectedHigh = Settings.getMonoColorOverride("PROTECTED_HIGH", DEFAULT_MONO_PROTECTED_HIGH);
        bgColor = Settings.getMonoColorOverride("BACKGROUND", DEFAULT_BG_COLOR);
        setBackground(bgColor);
        blockSelect = Settings.getBlockSelectMode();

        Map<KeyStroke, String> map = new HashMap<>();
        for (String action : ACTIONS) bind(map, action);
        for (int i = 1; i <= 24; i++) bind(map, "PF" + i);
        for (int i = 1; i <= 3; i++) bind(map, "PA" + i);
        // Filled in a new map and swapped in at the end, so keyPressed never reads a half-built
        // map.
        bindings = map;

        int oldW = cellW, oldH = cellH;
        applyFont(Settings.getFontFamily(), Settings.getFontSize());
        // cellW is 0 only on the first call from the constructor, when there is no window to pack
        // yet.
        if (oldW != 0 && (oldW != cellW || oldH != cellH)) guardedPack();
        repaint();
    }

    /** Adds the chords bound to action ("a, b"; "UNBOUND" for none). */
    private static void bind(Map<KeyStroke, String> map, String action) {
        // When two actions claim one chord, the later put wins: PA bindings over PF, PF over the
        // other actions.
        for (String chord : Settings.getKeyBinding(action, defaultBinding(action)).split(",")) {
            chord = chord.trim();
            if ("UNBOUND".equals(chord)) continue;
            KeyStroke ks = KeyStroke.getKeyStroke(chord);
            if (ks != null) map.put(ks, action);
            else log.warning("Key binding not understood: " + chord);
        }
    }

    /** The default chords, as SettingsDialog lists them. */
    private static String defaultBinding(String a) {
        if (a.matches("PF\\d+")) {
            int n = Integer.parseInt(a.substring(2));
            // PF1-12 are F1-F12; PF13 is "shift F1" and PF24 is "shift F12".
            return n <= 12 ? "F" + n : "shift F" + (n - 12);
        }
        // PA2 gives "alt 2".
        if (a.matches("PA\\d+")) return "alt " + a.substring(2);
        switch (a) {
            case "CLEAR": return "alt C";
            case "ERASE_INPUT": return "alt E";
            case "NEWLINE": return "shift ENTER";
            case "DUP": return "alt D";
            case "FIELD_MARK": return "alt M";
            case "ATTN": return "alt A";
            case "SYSREQ": return "alt S";
            case "CURSEL": return "alt Q";
            // Other actions default to their own name, which is already a KeyStroke string such as
            // "ENTER" or "shift TAB".
            default: return a;
        }
    }

    private void applyFont(String family, int size) {
        // Clamped to 8-72 points.
        size = Math.max(8, Math.min(72, size));
        font = new Font(family, Font.PLAIN, size);
        // An unknown family comes back as Dialog, which is not monospaced.
        if (Font.DIALOG.equals(font.getFamily()) && !Font.DIALOG.equalsIgnoreCase(family)) {
            font = new Font(Font.MONOSPACED, Font.PLAIN, size);
        }
        FontMetrics fm = getFontMetrics(font);
        // At least 1 pixel, so the divisions by cellW and cellH in addressAt cannot fail.
        cellW = Math.max(1, fm.charWidth('M'));
        cellH = Math.max(1, fm.getHeight());
        ascent = fm.getAscent();
        revalidate();
    }

    public int getFontSize() { return font.getSize(); }

    /** Changes the font size (8 to 72) and keeps it in Settings. */
    public void setFontSize(int size) {
        // The current font's name carries on any monospaced fallback; the size stored is the one
        // after clamping.
        applyFont(font.getName(), size);
        Settings.setFontSize(font.getSize());
        repaint();
    }

    public CursorStyle getCursorStyle() { return cursorStyle; }

    public void setCursorStyle(CursorStyle s) {
        cursorStyle = s;
        repaint();
    }

    public boolean isCrosshairRulerEnabled() { return crosshair; }

    public void setCrosshairRulerEnabled(boolean b) {
        crosshair = b;
        repaint();
    }

    /** Light pen on: a left click selects a pen-selectable field instead of moving the cursor. */
    public void toggleLightPen() {
        lightPen = !lightPen;
        setCursor(Cursor.getPredefinedCursor(lightPen ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    @Override
    public Dimension getPreferredSize() {
        // 24 rows of 80 columns without a session.
        int rows = 24, cols = 80;
        Telnet3270Client c = client;
        if (c != null) {
            ScreenBuffer sb = c.getScreenBuffer();
            synchronized (sb.getRenderLock()) {
                rows = sb.getRows();
                cols = sb.getCols();
            }
        }
        return new Dimension(cols * cellW, rows * cellH);
    }

    // ----------------------------------------------------------------
    // Keyboard and mouse
    // ----------------------------------------------------------------

    private static void runAction(Telnet3270Client c, String action) {
        InputProcessor ip = c.getInputProcessor();
        switch (action) {
            case "ENTER": c.sendEnter(); break;
            case "TAB": ip.tab(); break;
            case "shift TAB": ip.backTab(); break;
            case "UP": ip.cursorUp(); break;
            case "DOWN": ip.cursorDown(); break;
            case "LEFT": ip.cursorLeft(); break;
            case "RIGHT": ip.cursorRight(); break;
            case "HOME": ip.home(); break;
            case "END": ip.eraseEOF(); break;
            case "PAGE_UP": ip.pf(7); break;
            case "PAGE_DOWN": ip.pf(8); break;
            case "ESCAPE": ip.reset(); break;
            case "INSERT": ip.toggleInsertMode(); break;
            case "DELETE": ip.delete(); break;
            case "BACK_SPACE": ip.backspace(); break;
            case "CLEAR": ip.clear(); break;
            case "ERASE_INPUT": ip.eraseInput(); break;
            case "NEWLINE": ip.newLine(); break;
            case "DUP": ip.dup(); break;
            case "FIELD_MARK": ip.fieldMark(); break;
            case "ATTN": c.attn(); break;
            case "SYSREQ": c.sysReq(); break;
            case "CURSEL": ip.cursorSelect(); break;
            default:
                // Only PFn and PAn actions reach here; the number follows their two letters.
                int n = Integer.parseInt(action.substring(2));
                if (action.startsWith("PF")) ip.pf(n); else ip.pa(n);
        }
    }

    /** The screen address under a point, clamped to the screen. */
    private int addressAt(int x, int y) {
        ScreenBuffer sb = client.getScreenBuffer();
        synchronized (sb.getRenderLock()) {
            int cols = sb.getCols();
            // A point past the grid maps to the nearest row and column on the screen.
            int row = Math.max(0, Math.min(sb.getRows() - 1, y / cellH));
            return row * cols + Math.max(0, Math.min(cols - 1, x / cellW));
        }
    }

    private void lightPenSelect(Telnet3270Client c, int addr) {
        ScreenBuffer sb = c.getScreenBuffer();
        boolean selectable;
        synchronized (sb.getRenderLock()) {
            // An unformatted screen has no fields, so nothing there is selectable.
            selectable = sb.isFormatted() && DS3270Constants.faIsSelectable(sb.getFieldAttributeAt(addr));
            if (selectable) sb.setCursorAddress(addr);
        }
        // The cursor has already moved onto a selectable field, even when the beep follows outside
        // a full 3270 session.
        if (selectable && c.getConnectionState().isFullSession()) {
            c.cursorSelect();
            repaint();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    // ----------------------------------------------------------------
    // Selection, clipboard, search highlight
    // ----------------------------------------------------------------

    /** The system clipboard, or a private one where there is none (headless). */
    static Clipboard clipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (HeadlessException e) {
            return LOCAL_CLIPBOARD;
        }
    }

    /** Copies the selected text, rows joined by newlines, to the clipboard. */
    public void copySelection() {
        String text = selectedText();
        if (text != null) clipboard().setContents(new StringSelection(text), null);
    }

    /** The selection as shown (hidden fields as blanks), trailing blanks cut; null with none. */
    private String selectedText() {
        Telnet3270Client c = client;
        if (c == null || selStart < 0) return null;
        ScreenBuffer sb = c.getScreenBuffer();
        StringBuilder out = new StringBuilder();
        synchronized (sb.getRenderLock()) {
            ExtendedAttribute[] cells = sb.getDisplaySnapshot();
            int[] fas = sb.getDisplayFieldAttributes();
            int cols = sb.getDisplayCols();
            int size = sb.getDisplayRows() * cols;
            // Clamped, as the screen may have shrunk since the selection was made.
            int first = Math.min(Math.min(selStart, selEnd), size - 1) / cols;
            int last = Math.min(Math.max(selStart, selEnd), size - 1) / cols;
            for (int row = first; row <= last; row++) {
                StringBuilder line = new StringBuilder();
                for (int addr = row * cols; addr < (row + 1) * cols; addr++) {
                    ExtendedAttribute cell = cells[addr];
                    // A right half of a double-byte character adds nothing.
                    if (!isSelected(addr, cols) || cell.db == 2) continue;
                    // Attribute cells, control characters and hidden fields copy as blanks.
                    boolean blank = cell.isFieldAttribute() || cell.ucs4 < ' ' || DS3270Constants.faIsHidden(fas[addr]);
                    line.append(blank ? ' ' : cell.ucs4);
                }
                // Newlines go only between rows, never after the last one.
                if (row > first) out.append('\n');
                out.append(line.toString().stripTrailing());
            }
        }
        return out.toString();
    }

    /** Types the clipboard's text into the fields; a newline goes on in the next row's field. */
    public void pasteClipboard() {
        try {
            Object text = clipboard().getData(DataFlavor.stringFlavor);
            if (text instanceof String s) pasteLineWrap(s, 0, false);
        } catch (Exception e) {
            log.log(Level.FINE, "Nothing to paste", e);
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Types text at the cursor under the field rules. A newline goes on in the first unprotected
     * field of the next row (or of a later row, when that one has none). With a right margin
     * (1-based column, 0 for none), text that reaches past it goes on the same way when wrap is
     * set, and is dropped up to the next newline when not. Typing stops at the first character the
     * field rules refuse.
     */
    public void pasteLineWrap(String text, int margin, boolean wrap) {
        Telnet3270Client c = client;
        if (c == null || text == null || !c.isConnected()) return;
        ScreenBuffer sb = c.getScreenBuffer();
        InputProcessor ip = c.getInputProcessor();
        // The row of the current pasted line, so a newline goes below it even after the cursor has
        // moved.
        int lineRow = sb.getCursorRow();
        boolean dropping = false;
        for (char ch : text.toCharArray()) {
            if (ch == '\n') {
                dropping = false;
                if ((lineRow = nextInputRow(sb, lineRow + 1)) < 0) break;
                continue;
            }
            // Other control characters, such as the CR of CRLF and tabs, are skipped.
            if (ch < ' ' || dropping) continue;
            // The margin is 1-based and the column 0-based: with margin 72, columns 0-71 are typed
            // and column 72 is past it.
            if (margin > 0 && sb.getCursorCol() >= margin) {
                if (!wrap) {
                    dropping = true;
                    continue;
                }
                if ((lineRow = nextInputRow(sb, lineRow + 1)) < 0) break;
            }
            if (!ip.typeChar(ch)) break;
            // The field rules may have moved on to a field on a later row.
            lineRow = Math.max(lineRow, sb.getCursorRow());
        }
        repaint();
    }

    /**
     * Puts the cursor on the first unprotected data position at or after the start of row and
     * returns that position's row; -1 when no row from there on has one.
     */
    private static int nextInputRow(ScreenBuffer sb, int row) {
        synchronized (sb.getRenderLock()) {
            int cols = sb.getCols();
            for (int addr = row * cols; addr < sb.getRows() * cols; addr++) {
                // On an unformatted screen every address takes input, so the row's first address
                // is used.
                if (!sb.isFormatted() || (!sb.getCell(addr).isFieldAttribute()
                        && !DS3270Constants.faIsProtected(sb.getFieldAttributeAt(addr)))) {
                    sb.setCursorAddress(addr);
                    return addr / cols;
                }
            }
        }
        return -1;
    }

    public void selectAll() {
        Telnet3270Client c = client;
        if (c == null) return;
        ScreenBuffer sb = c.getScreenBuffer();
        // The last address of the displayed screen, e.g. 1919 on 24x80.
        setSelectionRange(0, sb.getDisplayRows() * sb.getDisplayCols() - 1);
    }

    public void clearSelection() {
        selStart = selEnd = -1;
        repaint();
    }

    /** Selects the addresses start to end as a stream. */
    public void setSelectionRange(int start, int end) {
        selStart = start;
        selEnd = end;
        selBlock = false;
        repaint();
    }

    public void setSearchHighlight(int addr, int length) {
        searchAddr = addr;
        searchLen = length;
        repaint();
    }

    public void clearSearchHighlight() {
        searchAddr = -1;
        repaint();
    }

    private boolean isSelected(int addr, int cols) {
        if (selStart < 0) return false;
        if (!selBlock) return addr >= Math.min(selStart, selEnd) && addr <= Math.max(selStart, selEnd);
        int r = addr / cols, col = addr % cols;
        // A block spans the corners' rows and columns: corners 85 and 250 on 80 columns select
        // rows 1-3, columns 5-10.
        return r >= Math.min(selStart, selEnd) / cols && r <= Math.max(selStart, selEnd) / cols
                && col >= Math.min(selStart % cols, selEnd % cols) && col <= Math.max(selStart % cols, selEnd % cols);
    }

    // ----------------------------------------------------------------
    // Painting and printing
    // ----------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g) {
        // No super call: paintScreen fills the whole area with the background itself.
        paintScreen((Graphics2D) g, getWidth(), getHeight());
    }

    /** Paints the screen, cursor, ruler and highlights onto an area of width x height. */
    private void paintScreen(Graphics2D g, int width, int height) {
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        Telnet3270Client c = client;
        if (c == null) return;
        ScreenBuffer sb = c.getScreenBuffer();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        char[] ch = new char[1];
        boolean blinking = false;
        ProgramSymbolManager symbols = c.getDataStreamProcessor().getProgramSymbolManager();
        synchronized (sb.getRenderLock()) {
            ExtendedAttribute[] cells = sb.getDisplaySnapshot();
            int[] fas = sb.getDisplayFieldAttributes();
            int rows = sb.getDisplayRows(), cols = sb.getDisplayCols(), size = rows * cols;
            int cursor = sb.getCursorAddress();
            Color cursorFg = monoNormal, cursorBg = bgColor;
            char cursorCh = 0;

            // Characters take the colours and highlighting of their field's attribute cell unless
            // they have their own; a field that wraps starts at the last attribute on the screen.
            ExtendedAttribute field = null;
            // Cells before the first attribute belong to the field that starts at the last
            // attribute and wraps.
            for (int i = size - 1; i >= 0 && field == null; i--) {
                if (cells[i].isFieldAttribute()) field = cells[i];
            }
            for (int i = 0; i < size; i++) {
                ExtendedAttribute cell = cells[i];
                if (cell.isFieldAttribute()) {
                    field = cell;
                    continue;
                }
                int fa = fas[i];
                // 0 means "not set", so the field's value applies; with no field at all the cell's
                // own 0 stays.
                int fgv = (cell.fg != 0 || field == null ? cell.fg : field.fg) & 0xFF;
                int bgv = (cell.bg != 0 || field == null ? cell.bg : field.bg) & 0xFF;
                int gr = (cell.gr != 0 || field == null ? cell.gr : field.gr) & 0xFF;
                // Neutral (X'F0') is white as a foreground on a display, black as a background.
                Color fg = fgv >= 0xF0 ? hostColors[fgv == 0xF0 ? 7 : fgv & 0x0F] : monoColor(fa, gr);
                Color bg = bgv >= 0xF0 ? hostColors[bgv & 0x0F] : bgColor;
                // Bit 2 of the highlighting reverses, bit 1 blinks, bit 4 underscores and bit 8
                // intensifies.
                if ((gr & 2) != 0) {
                    Color t = fg;
                    fg = bg;
                    bg = t;
                }
                int x = (i % cols) * cellW, y = (i / cols) * cellH;
                // The whole area was filled with bgColor already, so only other backgrounds are
                // painted.
                if (!bg.equals(bgColor)) {
                    g.setColor(bg);
                    g.fillRect(x, y, cellW, cellH);
                }
                boolean hidden = DS3270Constants.faIsHidden(fa);
                // Hidden blinking cells show nothing, so they do not keep the timer repainting.
                blinking |= (gr & 1) != 0 && !hidden;
                // A cell whose character set names a loaded programmed-symbol set shows that symbol.
                ProgramSymbolSet.SymbolSlot symbol = cell.cs != 0 && !hidden
                        ? symbols.getSymbol(cell.cs & 0xFF, cell.ec & 0xFF) : null;
                // Blanks and nulls draw nothing; a blinking cell is left out during the off phase.
                boolean show = symbol == null && !hidden && cell.ucs4 > ' ' && ((gr & 1) == 0 || blinkOn);
                if (symbol != null && ((gr & 1) == 0 || blinkOn)) {
                    g.drawImage(symbol.getScaledImage(cellW, cellH, fg.getRGB(), 0), x, y, null);
                }
                if (show) {
                    ch[0] = cell.ucs4;
                    g.setColor(fg);
                    g.drawChars(ch, 0, 1, x, y + ascent);
                }
                if (!hidden && (gr & 4) != 0) {
                    g.setColor(fg);
                    g.fillRect(x, y + cellH - 2, cellW, 1);
                }
                if (i == cursor) {
                    cursorFg = fg;
                    cursorBg = bg;
                    // 0 when the cell shows no character, so the block cursor draws no glyph over
                    // it.
                    cursorCh = show ? cell.ucs4 : 0;
                }
            }

            // Graphics plane: the host graphics (9x16 pixels a cell) scaled onto the cells, over the
            // text and under the cursor, selection and ruler.
            g.drawImage(c.getDataStreamProcessor().getGraphicsPlane().getImage(), 0, 0, cols * cellW, rows * cellH, null);

            // The cursor address may lie past a screen that has shrunk.
            if (cursor < size) {
                int x = (cursor % cols) * cellW, y = (cursor / cols) * cellH;
                g.setColor(cursorFg);
                if (cursorStyle == CursorStyle.UNDERLINE) {
                    int th = Math.max(2, cellH / 8);
                    g.fillRect(x, y + cellH - th, cellW, th);
                } else {
                    // The block cursor fills the cell in the foreground colour and redraws the
                    // character in the background colour.
                    g.fillRect(x, y, cellW, cellH);
                    if (cursorCh != 0) {
                        ch[0] = cursorCh;
                        g.setColor(cursorBg);
                        g.drawChars(ch, 0, 1, x, y + ascent);
                    }
                }
                if (crosshair) {
                    g.setColor(RULER);
                    g.fillRect(0, y + cellH - 1, cols * cellW, 1);
                    g.fillRect(x, 0, 1, rows * cellH);
                }
            }
            for (int i = 0; i < size; i++) {
                boolean sel = isSelected(i, cols);
                // Where a cell is both selected and found, the selection colour wins.
                boolean found = searchAddr >= 0 && i >= searchAddr && i < searchAddr + searchLen;
                if (sel || found) {
                    g.setColor(sel ? SELECTION : SEARCH);
                    g.fillRect((i % cols) * cellW, (i / cols) * cellH, cellW, cellH);
                }
            }
        }
        // Read by the blink timer to decide whether the next phase needs a repaint.
        blinkShown = blinking;
    }

    /** The mono colour of a cell without an extended colour, from its field attribute. */
    private Color monoColor(int fa, int gr) {
        // Bright when the field is intensified or the highlighting sets bit 8.
        boolean high = DS3270Constants.faIsIntensified(fa) || (gr & 8) != 0;
        if (DS3270Constants.faIsProtected(fa)) return high ? monoProtectedHigh : monoProtected;
        return high ? monoIntensify : monoNormal;
    }

    /** Prints the screen as shown, scaled onto one page. */
    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        // The whole screen fits on one page, so there is no second page.
        if (page > 0) return NO_SUCH_PAGE;
        Dimension d = getPreferredSize();
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Keeps the aspect ratio: an 800x480 screen on a 468x648 area scales by min(0.585,
            // 1.35) = 0.585.
            double scale = Math.min(pf.getImageableWidth() / d.width, pf.getImageableHeight() / d.height);
            g2.translate(pf.getImageableX(), pf.getImageableY());
            g2.scale(scale, scale);
            // Painted at the preferred size, whatever size the panel has on screen.
            paintScreen(g2, d.width, d.height);
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }
}
