/*
 * Provides a modeless dialog where the user composes a keystroke script, inserts bracketed key
 * tokens from a button palette, loads or saves the text as UTF-8 files, and streams it to the
 * connected 3270 host. Execution checks the text and the session on the Swing event thread. It
 * then hands the lines to a background thread that passes each one to the client's sendKeys with a
 * short pause, reporting the outcome through the status label via invokeLater. A nested wrapping
 * FlowLayout lets the token palette break into as many rows as the dialog width needs.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ScriptDialog extends JDialog {

    /**
     * Session the script lines are sent to; it may be null, in which case execution is refused
     * with a warning.
     */
    private final Telnet3270Client client;
    /**
     * Repainted after a successful run so the terminal view shows the host's response; it may be
     * null, and is then skipped.
     */
    private final TerminalPanel terminalPanel;

    /**
     * Created in buildUI, which the constructor calls before any action can read it.
     */
    private JTextArea scriptArea;
    /**
     * Footer label that each outcome is written to: empty script, not connected, running,
     * finished, error, loaded or saved.
     */
    private JLabel statusLabel;

    public ScriptDialog(Frame parent, Telnet3270Client client, TerminalPanel terminalPanel) {
        // The false argument makes the dialog modeless, so the terminal window stays usable while
        // it is open.
        super(parent, "Run Keystrokes / ECL Script", false);
        this.client = client;
        this.terminalPanel = terminalPanel;
        buildUI();
        setSize(600, 480);
        setLocationRelativeTo(parent);
    }

    private void buildUI() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(12, 14, 12, 14));
        Font uiFont = new Font("SansSerif", Font.PLAIN, 13);

        // Top Header Panel
        JPanel headerPanel = new JPanel(new BorderLayout(5, 5));
        headerPanel.setOpaque(false);
        JLabel instructionsLabel = new JLabel(
                "<html>Compose keystrokes and ECL bracketed mnemonics to stream to the mainframe.<br>"
                + "Example: <code>TSO[enter]USER[tab]PASSWORD[enter]</code> or <code>[pf3][clear]</code></html>");
        instructionsLabel.setFont(uiFont);
        headerPanel.add(instructionsLabel, BorderLayout.CENTER);
        panel.add(headerPanel, BorderLayout.NORTH);

        // Script Editing Area
        scriptArea = new JTextArea();
        scriptArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
        scriptArea.setLineWrap(true);
        scriptArea.setWrapStyleWord(false);
        ThemeManager.styleTextArea(scriptArea);
        JScrollPane scrollPane = new JScrollPane(scriptArea);
        ThemeManager.styleScrollPane(scrollPane);

        // Tool palette (Quick-insert helpers)
        JPanel toolPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 4, 4));
        toolPanel.setOpaque(false);
        toolPanel.setBorder(ThemeManager.createTitledBorder("Insert Keystroke Token"));

        // Each entry becomes one button whose label is also the exact text inserted into the
        // script.
        String[] tokens = { "[enter]", "[tab]", "[backtab]", "[clear]", "[reset]",
                "[eraseeof]", "[eraseinput]", "[newline]", "[dup]", "[fm]", "[attn]", "[sysreq]", "[cursel]",
                "[pf1]", "[pf2]", "[pf3]", "[pf4]", "[pf5]", "[pf6]",
                "[pf7]", "[pf8]", "[pf9]", "[pf10]", "[pf11]", "[pf12]",
                "[pf13]", "[pf14]", "[pf15]", "[pf16]", "[pf17]", "[pf18]",
                "[pf19]", "[pf20]", "[pf21]", "[pf22]", "[pf23]", "[pf24]",
                "[pa1]", "[pa2]", "[pa3]", "[up]", "[down]", "[left]", "[right]", "[home]"
        };

        for (String token : tokens) {
            JButton btn = new JButton(token);
            btn.setFont(new Font("Monospaced", Font.PLAIN, 11));
            ThemeManager.styleButton(btn, ThemeManager.ButtonVariant.DEFAULT);
            // Unfocusable so a click leaves the text area's caret and selection in place for
            // insertToken to replace.
            btn.setFocusable(false);
            btn.setMargin(new Insets(2, 4, 2, 4));
            // The lambda captures this iteration's token, so each button inserts its own label.
            btn.addActionListener(e -> insertToken(token));
            toolPanel.add(btn);
        }

        JPanel centerPanel = new JPanel(new BorderLayout(6, 6));
        centerPanel.setOpaque(false);
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        centerPanel.add(toolPanel, BorderLayout.SOUTH);
        panel.add(centerPanel, BorderLayout.CENTER);

        // Bottom Status + Action Buttons
        JPanel footerPanel = new JPanel(new BorderLayout(5, 5));
        footerPanel.setOpaque(false);

        statusLabel = new JLabel("Ready");
        statusLabel.setForeground(ThemeManager.getFgMuted());
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        footerPanel.add(statusLabel, BorderLayout.WEST);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttonsPanel.setOpaque(false);

        JButton loadBtn = new JButton("Load Script...");
        ThemeManager.styleButton(loadBtn, ThemeManager.ButtonVariant.DEFAULT);
        loadBtn.setFont(uiFont);
        loadBtn.addActionListener(e -> loadScript());

        JButton saveBtn = new JButton("Save Script...");
        ThemeManager.styleButton(saveBtn, ThemeManager.ButtonVariant.DEFAULT);
        saveBtn.setFont(uiFont);
        saveBtn.addActionListener(e -> saveScript());

        JButton execBtn = new JButton("Execute");
        ThemeManager.styleButton(execBtn, ThemeManager.ButtonVariant.PRIMARY);
        execBtn.setFont(uiFont);
        execBtn.addActionListener(e -> executeScript());

        JButton closeBtn = new JButton("Close");
        ThemeManager.styleButton(closeBtn, ThemeManager.ButtonVariant.CANCEL);
        closeBtn.setFont(uiFont);
        closeBtn.addActionListener(e -> dispose());

        buttonsPanel.add(loadBtn);
        buttonsPanel.add(saveBtn);
        buttonsPanel.add(Box.createHorizontalStrut(10));
        buttonsPanel.add(execBtn);
        buttonsPanel.add(closeBtn);

        footerPanel.add(buttonsPanel, BorderLayout.EAST);
        panel.add(footerPanel, BorderLayout.SOUTH);

        setContentPane(panel);
        // Runs after the content pane is set, once every component of the dialog exists.
        ThemeManager.applyThemeToWindow(this);
    }

    private void insertToken(String token) {
        // Replaces any selected text with the token, or inserts it at the caret when nothing is
        // selected; e.g. selecting x in AxB and clicking [tab] gives A[tab]B.
        scriptArea.replaceSelection(token);
        // Returns focus to the editor so typing continues right after the inserted token.
        scriptArea.requestFocusInWindow();
    }

    private void executeScript() {
        String script = scriptArea.getText();
        // Whitespace-only text counts as empty, so nothing is sent and no thread is started.
        if (script == null || script.trim().isEmpty()) {
            statusLabel.setText("Script is empty.");
            return;
        }

        // Only a full session is accepted; a client that is still connecting, or in a state
        // isFullSession rejects, gets the same warning as a missing client.
        if (client == null || !client.getConnectionState().isFullSession()) {
            statusLabel.setText("Not connected to host.");
            JOptionPane.showMessageDialog(this,
                    "Connect to a 3270 session before executing scripts.",
                    "Not Connected",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        statusLabel.setText("Executing keystrokes...");
        // Separate commands or lines and submit them asynchronously
        new Thread(() -> {
            // Runs off the event thread so the per-line sleeps do not freeze the UI; the thread is
            // named ScriptRunner.
            try {
                // CRLF is replaced before lone CR so a Windows line end becomes one newline, not
                // two; e.g. A\r\nB\rC becomes A\nB\nC and splits into three lines.
                String normalized = script.replace("\r\n", "\n").replace("\r", "\n");
                String[] lines = normalized.split("\n");

                for (int i = 0; i < lines.length; i++) {
                    // Trimming ignores indentation, so a line such as "  # note" is still treated
                    // as a comment.
                    String line = lines[i].trim();
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                        continue; // skip empty lines and comments
                    }

                    // The whole trimmed line, plain text and bracketed tokens together, goes to
                    // the client in one call; interpreting the tokens is left to sendKeys.
                    client.sendKeys(line);
                    
                    // Short pause between lines
                    Thread.sleep(100);
                }

                // Swing components are touched from this worker thread only through invokeLater.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Script execution completed successfully.");
                    if (terminalPanel != null) {
                        terminalPanel.repaint();
                    }
                });

            } catch (Exception e) {
                // Any exception, including an interrupted sleep, stops the loop; lines already
                // sent stay sent, and the message appears both in the status label and in an error
                // dialog.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Error executing script: " + e.getMessage());
                    JOptionPane.showMessageDialog(this,
                            "Execution error: " + e.getMessage(),
                            "Script Error",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "ScriptRunner").start();
    }

    private void loadScript() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Open Script File");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // Reads the whole file and decodes it as UTF-8, replacing the editor's current
                // text entirely.
                byte[] bytes = Files.readAllBytes(fc.getSelectedFile().toPath());
                scriptArea.setText(new String(bytes, StandardCharsets.UTF_8));
                statusLabel.setText("Loaded script: " + fc.getSelectedFile().getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Could not open file: " + e.getMessage(), "Open Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void saveScript() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save Script File");
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // Writes UTF-8 bytes with default options, which creates the file or truncates an
                // existing one without asking.
                Files.write(fc.getSelectedFile().toPath(), scriptArea.getText().getBytes(StandardCharsets.UTF_8));
                statusLabel.setText("Saved script: " + fc.getSelectedFile().getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Could not save file: " + e.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Custom FlowLayout helper that wraps dynamically */
    private static class WrapLayout extends FlowLayout {
        /**
         * Passes alignment and gaps straight to FlowLayout, which still positions the components;
         * only the size calculations are overridden.
         */
        public WrapLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            // Uses each component's preferred size, so the height covers every row the buttons
            // wrap into.
            return layoutSize(target, true);
        }

        @Override
        public Dimension minimumLayoutSize(Container target) {
            Dimension minimum = layoutSize(target, false);
            // Reports a minimum width hgap+1 pixels below the computed one, so the stated minimum
            // is narrower than the widest row.
            minimum.width -= (getHgap() + 1);
            return minimum;
        }

        private Dimension layoutSize(Container target, boolean preferred) {
            // Holds the AWT tree lock, as layout code does, so the component list and sizes do not
            // change mid-calculation.
            synchronized (target.getTreeLock()) {
                int targetWidth = target.getWidth();
                // A width of zero means the container has not been laid out yet; treating it as
                // unbounded puts every component on one row.
                if (targetWidth == 0) {
                    targetWidth = Integer.MAX_VALUE;
                }

                int hgap = getHgap();
                int vgap = getVgap();
                Insets insets = target.getInsets();
                int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
                // Width available to a row. Example: a target 300 wide with insets of 5 left and
                // right and hgap 4 gives 300 - (5+5+8) = 282.
                int maxWidth = targetWidth - horizontalInsetsAndGap;

                Dimension dim = new Dimension(0, 0);
                int rowWidth = 0;
                int rowHeight = 0;

                int n = target.getComponentCount();
                for (int i = 0; i < n; i++) {
                    Component m = target.getComponent(i);
                    if (m.isVisible()) {
                        Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                        // Starts a new row when this component would overflow; with maxWidth 282
                        // and 80-wide buttons, the row grows 80, 164, 248, and the fourth would
                        // reach 328, so it wraps.
                        if (rowWidth + d.width > maxWidth) {
                            addRow(dim, rowWidth, rowHeight);
                            rowWidth = 0;
                            rowHeight = 0;
                        }
                        // The gap is added only between components, never before the first one in
                        // a row.
                        if (rowWidth != 0) {
                            rowWidth += hgap;
                        }
                        rowWidth += d.width;
                        rowHeight = Math.max(rowHeight, d.height);
                    }
                }
                // Closes the last row, which the loop itself never flushes.
                addRow(dim, rowWidth, rowHeight);
                dim.width += horizontalInsetsAndGap;
                // Adds a vertical gap above and below all rows, as well as the top and bottom
                // insets.
                dim.height += insets.top + insets.bottom + vgap * 2;
                return dim;
            }
        }

        private void addRow(Dimension dim, int rowWidth, int rowHeight) {
            dim.width = Math.max(dim.width, rowWidth);
            // The vertical gap separates rows, so it is added only when a row has already been
            // counted.
            if (dim.height > 0) {
                dim.height += getVgap();
            }
            dim.height += rowHeight;
        }
    }
}
