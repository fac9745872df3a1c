/*
 * Shows a non-modal Find on Screen dialog that searches the terminal's presentation space for
 * typed text and moves the cursor to the match. The Find Next button and the public findNext and
 * findPrevious methods all lead into find, which first checks the input and the session. It then
 * computes a start cell next to the cursor, wrapping at the screen edges, and calls the client's
 * search. On a hit it moves the screen buffer cursor and asks the terminal panel to highlight the
 * match. Static fields keep the last search text and options across dialog instances.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Find on Screen search and navigation dialog.
 */
public class FindDialog extends JDialog {

    /**
     * Gives the connection state, the screen buffer and the presentation-space search; find checks
     * it for null before each search.
     */
    private final Telnet3270Client client;
    /**
     * Receives the match highlight; may be null, in which case find only moves the cursor and
     * updates the status label.
     */
    private final TerminalPanel terminalPanel;

    private JTextField searchField;
    private JCheckBox matchCaseCheck;
    private JRadioButton forwardRadio;
    private JRadioButton backwardRadio;
    private JLabel statusLabel;

    /**
     * Shared by every FindDialog instance: buildUI seeds the new controls from these, and find
     * overwrites them only after a search passes the empty-text and connection checks.
     */
    private static String lastSearchText = "";
    private static boolean lastMatchCase = false;
    private static boolean lastForward = true;

    public FindDialog(Frame parentFrame, Telnet3270Client client, TerminalPanel panel) {
        // The false argument makes the dialog non-modal, so the terminal stays usable while it is
        // open.
        super(parentFrame, "Find on Screen", false);
        this.client = client;
        this.terminalPanel = panel;

        // The components must exist before pack() so that the packed size includes them.
        buildUI();
        pack();
        setLocationRelativeTo(parentFrame);
        setResizable(false);
    }

    private void buildUI() {
        JPanel core = new JPanel(new BorderLayout(10, 10));
        core.setBorder(new EmptyBorder(12, 14, 12, 14));

        // Center form properties
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;

        Font labelFont = new Font("SansSerif", Font.PLAIN, 13);

        // Row 0: Text input
        gc.gridx = 0; gc.gridy = 0;
        JLabel lblText = new JLabel("Find what:");
        lblText.setFont(labelFont);
        form.add(lblText, gc);

        gc.gridx = 1; gc.weightx = 1.0;
        searchField = new JTextField(20);
        searchField.setText(lastSearchText);
        searchField.setFont(new Font("Monospaced", Font.PLAIN, 13));
        ThemeManager.styleTextField(searchField);
        form.add(searchField, gc);

        // Row 1: Match options
        gc.gridx = 1; gc.gridy = 1;
        matchCaseCheck = new JCheckBox("Match case", lastMatchCase);
        ThemeManager.styleCheckBox(matchCaseCheck);
        matchCaseCheck.setFont(labelFont);
        form.add(matchCaseCheck, gc);

        // Row 2: Direction options
        gc.gridx = 1; gc.gridy = 2;
        JPanel dirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dirPanel.setOpaque(false);
        JLabel lblDir = new JLabel("Direction: ");
        lblDir.setFont(labelFont);
        forwardRadio = new JRadioButton("Down", lastForward);
        backwardRadio = new JRadioButton("Up", !lastForward);
        ThemeManager.styleRadioButton(forwardRadio);
        ThemeManager.styleRadioButton(backwardRadio);
        ButtonGroup dirGroup = new ButtonGroup();
        dirGroup.add(forwardRadio);
        dirGroup.add(backwardRadio);
        dirPanel.add(lblDir);
        dirPanel.add(forwardRadio);
        dirPanel.add(Box.createHorizontalStrut(10));
        dirPanel.add(backwardRadio);
        form.add(dirPanel, gc);

        // Row 3: Status label
        gc.gridx = 0; gc.gridy = 3; gc.gridwidth = 2;
        // A single space gives the label a text line's height, so pack() leaves room for the
        // status messages set later.
        statusLabel = new JLabel(" ");
        statusLabel.setForeground(ThemeManager.getOiaFgAlert());
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        form.add(statusLabel, gc);

        core.add(form, BorderLayout.CENTER);

        // Panel Bottom buttons
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bottom.setOpaque(false);

        JButton btnFindNext = new JButton("Find Next");
        ThemeManager.styleButton(btnFindNext, ThemeManager.ButtonVariant.PRIMARY);
        btnFindNext.setFont(labelFont);
        btnFindNext.addActionListener(e -> findNext());

        JButton btnClose = new JButton("Close");
        ThemeManager.styleButton(btnClose, ThemeManager.ButtonVariant.CANCEL);
        btnClose.setFont(labelFont);
        btnClose.addActionListener(e -> setVisible(false));

        bottom.add(btnFindNext);
        bottom.add(btnClose);

        core.add(bottom, BorderLayout.SOUTH);

        setContentPane(core);
        ThemeManager.applyThemeToWindow(this);
        getRootPane().setDefaultButton(btnFindNext);

        // Shortcut key bindings
        KeyAdapter searchKeyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }
        };
        // Enter is left to the default button, so one press in the field runs one search.
        searchField.addKeyListener(searchKeyAdapter);
    }

    /**
     * Searches in the direction chosen by the Down/Up radio buttons.
     */
    public void findNext() {
        boolean down = forwardRadio.isSelected();
        find(down);
    }

    /**
     * Searches against the chosen direction without changing the radio buttons, so lastForward
     * still records the radio setting rather than this search's direction.
     */
    public void findPrevious() {
        boolean down = !forwardRadio.isSelected();
        find(down);
    }

    /**
     * Empty text and a missing or partial session each stop the search with an alert message
     * before any state is saved or the screen is touched.
     */
    private void find(boolean forward) {
        String text = searchField.getText();
        if (text == null || text.isEmpty()) {
            statusLabel.setText("Please enter search text.");
            statusLabel.setForeground(ThemeManager.getOiaFgAlert());
            return;
        }

        if (client == null || !client.getConnectionState().isFullSession()) {
            statusLabel.setText("Terminal is not connected.");
            statusLabel.setForeground(ThemeManager.getOiaFgAlert());
            return;
        }

        lastSearchText = text;
        lastMatchCase = matchCaseCheck.isSelected();
        lastForward = forwardRadio.isSelected();

        ScreenBuffer sb = client.getScreenBuffer();
        // The cursor is a linear cell address, split into row and column by the display width; for
        // example, address 165 on an 80-column screen gives row 2, column 5.
        int cursor = sb.getCursorAddress();
        int cols = sb.getDisplayCols();
        int row = cursor / cols;
        int col = cursor % cols;

        // Start search from the next position based on direction
        int startRow = row;
        int startCol = col;
        // The search starts one cell past the cursor, so repeating the search does not find the
        // match already under the cursor. Both steps wrap: forward from column 79 of an 80-column
        // screen goes to column 0 of the next row, past the last row to row 0, and backward from
        // address 0 goes to the last cell of the last row.
        if (forward) {
            startCol++;
            if (startCol >= cols) {
                startCol = 0;
                startRow++;
                if (startRow >= sb.getDisplayRows()) {
                    startRow = 0;
                }
            }
        } else {
            startCol--;
            if (startCol < 0) {
                startCol = cols - 1;
                startRow--;
                if (startRow < 0) {
                    startRow = sb.getDisplayRows() - 1;
                }
            }
        }

        int direction = forward ? 1 : 2; // 1 = forward, 2 = backward
        // The last argument is the opposite of Match case, so an unchecked box asks for a
        // case-insensitive search; a negative result means no match.
        int foundIndex = client.getPS().searchString(text, startRow, startCol, direction, !matchCaseCheck.isSelected());

        if (foundIndex >= 0) {
            // The message shows 1-based values: index 165 on an 80-column screen reads "Found at
            // position 166 (3/6)".
            statusLabel.setText("Found at position " + (foundIndex + 1) + " (" +
                    ((foundIndex / cols) + 1) + "/" + ((foundIndex % cols) + 1) + ")");
            statusLabel.setForeground(new Color(100, 255, 100)); // Bright success green
            // Update terminal cursor to show match
            sb.setCursorAddress(foundIndex);
            if (terminalPanel != null) {
                terminalPanel.setSearchHighlight(foundIndex, text.length());
                terminalPanel.repaint();
            }
        } else {
            statusLabel.setText("Text not found: \"" + text + "\"");
            statusLabel.setForeground(new Color(255, 120, 120)); // bright warning red
            // Clear the search highlight when nothing is found
            if (terminalPanel != null) {
                // Clearing the highlight keeps an earlier match from staying marked after a failed
                // search.
                terminalPanel.clearSearchHighlight();
                terminalPanel.repaint();
            }
        }
    }

    /**
     * Let other code read the options of the last search that passed the checks in find.
     */
    public static String getLastSearchText() { return lastSearchText; }
    public static boolean getLastMatchCase() { return lastMatchCase; }
    public static boolean getLastForward() { return lastForward; }
}
