/*
 * Shows every field of the current 3270 screen in a read-only table in a non-modal window and
 * keeps it current as the host changes the screen. The constructor registers the dialog as a
 * screen update listener and unregisters it when the window closes, and the Close button goes
 * through that same closing event. Screen and size change callbacks queue refreshFields on the
 * Swing event thread, and refreshFields rebuilds every row from the client's field list. Selecting
 * a row moves the screen buffer's cursor to that field and highlights the field in the
 * TerminalPanel.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Live viewer for the field attribute map of the 3270 screen.
 */
public class FieldInspectorDialog extends JDialog implements ScreenUpdateListener {

    /**
     * May be null. The dialog then registers no listener, and Refresh shows the not-connected
     * message.
     */
    private final Telnet3270Client client;
    private final TerminalPanel terminalPanel;
    private DefaultTableModel tableModel;
    private JTable table;
    private JLabel countLabel;
    /** True while refreshFields restores the selection, which must not move the cursor. */
    private boolean restoringSelection;

    public FieldInspectorDialog(Frame owner, Telnet3270Client client, TerminalPanel terminalPanel) {
        // false makes the dialog non-modal, so the terminal stays usable while the inspector is
        // open.
        super(owner, "3270 Presentation Space Field Inspector", false);
        this.client = client;
        this.terminalPanel = terminalPanel;

        buildUI();
        setSize(850, 420);
        setLocationRelativeTo(owner);

        if (client != null) {
            client.addScreenUpdateListener(this);
            refreshFields();
        }

        // Removes the listener on close so a closed dialog stops receiving refreshes. The Close
        // button triggers this too.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (client != null) {
                    client.removeScreenUpdateListener(FieldInspectorDialog.this);
                }
            }
        });
    }

    private void buildUI() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Header: Field counter stats
        JPanel statsPanel = new JPanel(new BorderLayout());
        statsPanel.setOpaque(false);
        countLabel = new JLabel("0 fields detected on screen");
        countLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        statsPanel.add(countLabel, BorderLayout.WEST);

        JButton refreshBtn = new JButton("Refresh");
        ThemeManager.styleButton(refreshBtn, ThemeManager.ButtonVariant.DEFAULT);
        refreshBtn.addActionListener(e -> refreshFields());
        statsPanel.add(refreshBtn, BorderLayout.EAST);
        panel.add(statsPanel, BorderLayout.NORTH);

        // Table Setup
        String[] columns = {
            "#", "Pos", "Start", "End", "Len", "Prot", "MDT", "Num", "Hi-Int", "Hidden", "Pen-Sel", "Content Text"
        };
        // No sorter is installed, so a view row index equals its position in the client's field
        // list, and selectFieldOnTerminal relies on that.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // read-only table
            }
        };
        table = new JTable(tableModel);
        ThemeManager.styleTable(table);
        table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(20);
        table.getTableHeader().setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));

        // Column widths
        int[] widths = {35, 45, 60, 60, 40, 45, 45, 45, 50, 55, 60, 260};
        for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        DefaultTableCellRenderer centered = new DefaultTableCellRenderer();
        centered.setHorizontalAlignment(SwingConstants.CENTER);
        // Columns 5 to 10 are the YES/- flag columns from Prot to Pen-Sel.
        for (int i = 5; i <= 10; i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(centered);
        }

        // Highlight field on terminal when selected row changes
        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while a mouse drag is still adjusting, and skips the
            // programmatic reselect done by refreshFields.
            if (!e.getValueIsAdjusting() && !restoringSelection && table.getSelectedRow() >= 0) {
                selectFieldOnTerminal(table.getSelectedRow());
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        ThemeManager.styleScrollPane(scroll);
        panel.add(scroll, BorderLayout.CENTER);

        // Footer: Action buttons
        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        footerPanel.setOpaque(false);
        
        JButton jumpBtn = new JButton("Jump to Selected Field");
        ThemeManager.styleButton(jumpBtn, ThemeManager.ButtonVariant.PRIMARY);
        jumpBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                selectFieldOnTerminal(row);
            }
        });

        JButton closeBtn = new JButton("Close");
        ThemeManager.styleButton(closeBtn, ThemeManager.ButtonVariant.CANCEL);
        // Dispatching WINDOW_CLOSING runs the same windowClosing handler as the title-bar close,
        // so the listener is removed either way.
        closeBtn.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));

        footerPanel.add(jumpBtn);
        footerPanel.add(closeBtn);
        panel.add(footerPanel, BorderLayout.SOUTH);

        setContentPane(panel);
        ThemeManager.applyThemeToWindow(this);
    }

    /**
     * Refreshes the table data with live mainframe field state.
     */
    public synchronized void refreshFields() {
        // The table is cleared and not filled unless the connection state reports a full session.
        if (client == null || !client.getConnectionState().isFullSession()) {
            tableModel.setRowCount(0);
            countLabel.setText("Not connected or screen unformatted");
            return;
        }

        List<ECLField> fields = client.getFieldList().getFields();
        // Only the row index is remembered. After a screen change, the same index may hold a
        // different field.
        int selectedRow = table.getSelectedRow();

        tableModel.setRowCount(0);
        // cols is used only in the count label text.
        int cols = client.getScreenBuffer().getDisplayCols();

        for (int i = 0; i < fields.size(); i++) {
            ECLField fld = fields.get(i);
            
            // Convert to 1-based ruler coordinates
            int startRow = fld.getStartRow() + 1;
            int startCol = fld.getStartCol() + 1;
            int endRow = fld.getEndRow() + 1;
            int endCol = fld.getEndCol() + 1;

            String text = fld.getText();
            if (fld.isHidden()) {
                // Hidden fields always show eight bullets, whatever their real length.
                text = "••••••••"; // Scrub password text in table listing
            }

            tableModel.addRow(new Object[]{
                i + 1,                             // #
                fld.getStart(),                    // Pos (raw address)
                String.format("%02d/%02d", startRow, startCol), // Start (Row/Col)
                String.format("%02d/%02d", endRow, endCol), // End (Row/Col)
                fld.getLength(),                   // Len
                fld.isProtected() ? "YES" : "-",   // Prot
                fld.isModified() ? "YES" : "-",    // MDT
                fld.isNumeric() ? "YES" : "-",     // Num
                fld.isHighIntensity() ? "YES" : "-", // Hi-Int
                fld.isHidden() ? "YES" : "-",      // Hidden
                fld.isPenSelectable() ? "YES" : "-", // Pen-Sel
                text                               // Content Text
            });
        }

        countLabel.setText(fields.size() + " fields detected on screen (" + 
                           client.getScreenBuffer().getDisplayRows() + "x" + cols + ")");

        // The saved index is restored only if the new table is long enough. Otherwise the
        // selection is dropped.
        if (selectedRow >= 0 && selectedRow < tableModel.getRowCount()) {
            // The listener skips this restore, so a screen update leaves the cursor where the host put it.
            restoringSelection = true;
            table.setRowSelectionInterval(selectedRow, selectedRow);
            restoringSelection = false;
        }
    }

    /**
     * The field is fetched again from the current list by index, so the bounds check guards
     * against a screen that now has fewer fields than when the table was built.
     */
    private void selectFieldOnTerminal(int fieldIndex) {
        if (client == null || fieldIndex < 0) return;
        List<ECLField> fields = client.getFieldList().getFields();
        if (fieldIndex < fields.size()) {
            ECLField fld = fields.get(fieldIndex);
            // Move actual terminal cursor coordinates inside screen buffer
            client.getScreenBuffer().setCursorAddress(fld.getDataStart());
            // Highlight within terminal panel
            if (terminalPanel != null) {
                // The highlight runs from the field's data start to its end, matching where the
                // cursor was placed.
                terminalPanel.setSelectionRange(fld.getDataStart(), fld.getEnd());
                terminalPanel.repaint();
            }
        }
    }

    @Override
    public void onScreenUpdated() {
        // The client may call this from any thread, so the table work is queued onto the Swing
        // event thread.
        SwingUtilities.invokeLater(this::refreshFields);
    }

    @Override
    public void onScreenSizeChanged(int rows, int cols) {
        SwingUtilities.invokeLater(this::refreshFields);
    }

    @Override
    public void onSoundAlarm() {}
}
