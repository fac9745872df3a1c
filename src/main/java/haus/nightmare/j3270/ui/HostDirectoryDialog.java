/*
 * Lets the user pick a host dataset or file from a table, filled either by querying the transfer
 * layer with a pattern or by parsing the text on the current terminal screen. The System combo
 * selects TSO or CMS and sets which columns the table shows and which directory call is used.
 * runQuery and parseCurrentScreen both reset the columns and add each entry to currentEntries in
 * the same order as the table rows. onConfirmSelection depends on that order to map the selected
 * row back to an entry. The dialog is modal; after it closes, the caller reads isConfirmed and
 * getSelectedHostFile.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ft.FTConfig;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.HostDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Host Directory Listing & Catalog Browser Dialog.
 */
public class HostDirectoryDialog extends JDialog {

    private final Telnet3270Client client;
    /**
     * Only sets the combo's initial selection: CMS selects CMS, and any other value, null
     * included, selects TSO.
     */
    private final FTConfig.HostType initialHostType;

    private JComboBox<FTConfig.HostType> hostTypeCombo;
    private JTextField queryField;
    private JTable table;
    private DefaultTableModel tableModel;
    private JLabel statusLabel;

    /**
     * The result is set only by onConfirmSelection; Cancel and closing without a selection leave
     * confirmed false.
     */
    private String selectedHostFile = null;
    private boolean confirmed = false;
    /**
     * Kept parallel to the table model: index i holds the entry shown in row i, so a selected row
     * index can look up its entry here.
     */
    private final List<HostDirectoryEntry> currentEntries = new ArrayList<>();

    public HostDirectoryDialog(Dialog parent, Telnet3270Client client,
                               FTConfig.HostType type, String initialPattern) {
        // The true argument makes the dialog modal, so setVisible(true) blocks the caller until
        // dispose() runs.
        super(parent, "Host Catalog & Directory Browser", true);
        this.client = client;
        this.initialHostType = type;

        buildUI(initialPattern);
        setSize(700, 420);
        setLocationRelativeTo(parent);
    }

    private void buildUI(String initPattern) {
        JPanel core = new JPanel(new BorderLayout(10, 10));
        core.setBorder(new EmptyBorder(12, 12, 12, 12));

        Font labelFont = new Font("SansSerif", Font.PLAIN, 13);

        // Top control bar
        JPanel top = new JPanel(new GridBagLayout());
        top.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(3, 4, 3, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;

        // 1. System type
        JLabel lblHost = new JLabel("System:");
        lblHost.setFont(labelFont);
        top.add(lblHost, gc);

        gc.gridx = 1;
        hostTypeCombo = new JComboBox<>(new FTConfig.HostType[]{
            FTConfig.HostType.TSO, FTConfig.HostType.CMS
        });
        if (initialHostType == FTConfig.HostType.CMS) hostTypeCombo.setSelectedItem(FTConfig.HostType.CMS);
        else hostTypeCombo.setSelectedItem(FTConfig.HostType.TSO);
        ThemeManager.styleComboBox(hostTypeCombo);
        top.add(hostTypeCombo, gc);

        // 2. Pattern query
        gc.gridx = 2;
        JLabel lblQuery = new JLabel("Query Pattern / Text:");
        lblQuery.setFont(labelFont);
        top.add(lblQuery, gc);

        gc.gridx = 3; gc.weightx = 1.0;
        queryField = new JTextField(initPattern != null ? initPattern : "", 16);
        queryField.setFont(new Font("Monospaced", Font.PLAIN, 13));
        ThemeManager.styleTextField(queryField);
        top.add(queryField, gc);

        // Resets the weight so that only the query field takes up extra width.
        gc.gridx = 4; gc.weightx = 0;
        JButton btnRun = new JButton("Query / Parse");
        ThemeManager.styleButton(btnRun, ThemeManager.ButtonVariant.DEFAULT);
        btnRun.setFont(labelFont);
        btnRun.addActionListener(e -> runQuery());
        top.add(btnRun, gc);

        core.add(top, BorderLayout.NORTH);

        // Middle listing table
        tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Without this override a double click would open a cell editor instead of
                // reaching the mouse listener that confirms the selection.
                return false; // read-only table
            }
        };
        table = new JTable(tableModel);
        ThemeManager.styleTable(table);
        table.setFont(new Font("Monospaced", Font.PLAIN, 12));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(20);
        table.getTableHeader().setFont(new Font("SansSerif", Font.BOLD, 12));

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Double-clicking a row confirms it the same way as the Select Dataset button.
                if (e.getClickCount() == 2 && table.getSelectedRow() >= 0) {
                    onConfirmSelection();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        ThemeManager.styleScrollPane(scrollPane);
        core.add(scrollPane, BorderLayout.CENTER);

        // Bottom button bar
        JPanel bottom = new JPanel(new BorderLayout(5, 5));
        bottom.setOpaque(false);

        statusLabel = new JLabel("Enter a dataset pattern or parse active screen.");
        statusLabel.setForeground(ThemeManager.getFgMuted());
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        bottom.add(statusLabel, BorderLayout.WEST);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnPanel.setOpaque(false);
        
        JButton btnParse = new JButton("Parse Current Screen");
        ThemeManager.styleButton(btnParse, ThemeManager.ButtonVariant.DEFAULT);
        btnParse.setFont(labelFont);
        btnParse.addActionListener(e -> parseCurrentScreen());
        
        JButton btnOk = new JButton("Select Dataset");
        ThemeManager.styleButton(btnOk, ThemeManager.ButtonVariant.PRIMARY);
        btnOk.setFont(labelFont);
        btnOk.addActionListener(e -> onConfirmSelection());

        JButton btnCancel = new JButton("Cancel");
        ThemeManager.styleButton(btnCancel, ThemeManager.ButtonVariant.CANCEL);
        btnCancel.setFont(labelFont);
        btnCancel.addActionListener(e -> {
            // Clears the flag and closes, so the caller sees no selection.
            confirmed = false;
            dispose();
        });

        btnPanel.add(btnParse);
        btnPanel.add(Box.createHorizontalStrut(10));
        btnPanel.add(btnOk);
        btnPanel.add(btnCancel);
        bottom.add(btnPanel, BorderLayout.EAST);

        core.add(bottom, BorderLayout.SOUTH);

        setContentPane(core);
        ThemeManager.applyThemeToWindow(this);

        // The columns are set first, then the table is loaded once: from the query if a pattern
        // was passed in, otherwise from the current screen.
        setupTableColumns();
        if (initPattern != null && !initPattern.isEmpty()) {
            runQuery();
        } else {
            parseCurrentScreen();
        }
    }

    /**
     * Clears all rows and sets the headers for the selected system. The combo has no listener, so
     * switching it changes the columns only on the next query or parse.
     */
    private void setupTableColumns() {
        FTConfig.HostType sys = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        tableModel.setRowCount(0);
        if (sys == FTConfig.HostType.CMS) {
            tableModel.setColumnIdentifiers(new Object[]{"Filename", "Filetype", "Filemode", "Format", "Lrecl", "Records", "Date / Time"});
        } else {
            tableModel.setColumnIdentifiers(new Object[]{"Dataset Name", "Volume", "Recfm", "Lrecl", "Blksize", "Tracks", "Extents"});
        }
    }

    private void runQuery() {
        setupTableColumns();
        currentEntries.clear();
        String pattern = queryField.getText().trim();
        FTConfig.HostType sys = (FTConfig.HostType) hostTypeCombo.getSelectedItem();

        // Without a client or transfer object the table stays empty and the status reads "0
        // entries found."
        if (client != null && client.getXfer() != null) {
            if (sys == FTConfig.HostType.CMS) {
                List<CMSDirectoryEntry> list = client.getXfer().getCmsDirectory(pattern);
                // Entries are added to currentEntries in the same order as the rows are added,
                // keeping row indexes aligned with list indexes.
                currentEntries.addAll(list);
                for (CMSDirectoryEntry ent : list) {
                    tableModel.addRow(new Object[]{
                        ent.getFilename(), ent.getFiletype(), ent.getFilemode(),
                        ent.getRecfm(), ent.getLrecl(), ent.getNumRecords(),
                        ent.getDate() + " " + ent.getTime()
                    });
                }
            } else {
                List<TSODirectoryEntry> list = client.getXfer().getTsoDirectory(pattern);
                currentEntries.addAll(list);
                for (TSODirectoryEntry ent : list) {
                    tableModel.addRow(new Object[]{
                        ent.getDatasetName(), ent.getVolume(), ent.getRecfm(),
                        ent.getLrecl(), ent.getBlksize(), ent.getTracksAllocated(), ent.getExtents()
                    });
                }
            }
        }
        statusLabel.setText(currentEntries.size() + " entries found.");
    }

    private void parseCurrentScreen() {
        // Needs a full session because the screen text comes from the live presentation space; the
        // table and currentEntries are left unchanged when this check fails.
        if (client == null || !client.getConnectionState().isFullSession()) {
            statusLabel.setText("No active session to parse.");
            return;
        }
        setupTableColumns();
        currentEntries.clear();
        FTConfig.HostType sys = (FTConfig.HostType) hostTypeCombo.getSelectedItem();
        // Reads the whole presentation space, from address 0 for getSize() cells, as one string
        // and passes it to the same directory call that runQuery uses with a pattern.
        String screenText = client.getPS().getString(0, client.getPS().getSize());

        if (sys == FTConfig.HostType.CMS) {
            List<CMSDirectoryEntry> list = client.getXfer().getCmsDirectory(screenText);
            currentEntries.addAll(list);
            for (CMSDirectoryEntry ent : list) {
                tableModel.addRow(new Object[]{
                    ent.getFilename(), ent.getFiletype(), ent.getFilemode(),
                    ent.getRecfm(), ent.getLrecl(), ent.getNumRecords(),
                    ent.getDate() + " " + ent.getTime()
                });
            }
        } else {
            List<TSODirectoryEntry> list = client.getXfer().getTsoDirectory(screenText);
            currentEntries.addAll(list);
            for (TSODirectoryEntry ent : list) {
                tableModel.addRow(new Object[]{
                    ent.getDatasetName(), ent.getVolume(), ent.getRecfm(),
                    ent.getLrecl(), ent.getBlksize(), ent.getTracksAllocated(), ent.getExtents()
                });
            }
        }
        statusLabel.setText("Parsed " + currentEntries.size() + " entries from presentation space.");
    }

    private void onConfirmSelection() {
        int row = table.getSelectedRow();
        // The bounds check guards against a selected row that has no matching entry in
        // currentEntries.
        if (row >= 0 && row < currentEntries.size()) {
            HostDirectoryEntry ent = currentEntries.get(row);
            // getName comes from the shared HostDirectoryEntry type, so the same line works for
            // TSO and CMS entries.
            selectedHostFile = ent.getName();
            confirmed = true;
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Please select an entry from the table.", "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Meant to be read after the modal setVisible call returns; getSelectedHostFile is null unless
     * isConfirmed is true.
     */
    public boolean isConfirmed() { return confirmed; }
    public String getSelectedHostFile() { return selectedHostFile; }
}
