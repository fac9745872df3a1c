/*
 * Collects the options of one IND$FILE transfer in a modal dialog, checks the file names and
 * numeric attributes, builds an FTConfig from the controls and hands it to the FileTransfer given
 * at construction. The direction buttons and the host type combo decide which attribute controls
 * are enabled, and FileTransfer.command uses the same rule when it builds the command. The Browse
 * buttons fill the text fields from a local file chooser or from a host directory dialog that
 * shares the transfer's client. The dialog closes itself before it starts the transfer, so
 * progress and the result arrive only through the transfer's callback.
 */
package haus.nightmare.j3270.ft;

import haus.nightmare.j3270.ui.HostDirectoryDialog;
import haus.nightmare.j3270.ui.ThemeManager;
import haus.nightmare.lib3270j.ft.FTConfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The options of an IND$FILE transfer, the local file chooser, the host file with its browser, and
 * the Transfer button that starts it and closes the dialog.
 */
public class FileTransferDialog extends JDialog {

    /**
     * Supplies the client for the host browser, the running-transfer check before a start, and
     * start() itself.
     */
    private final FileTransfer transfer;
    private final JComboBox<FTConfig.HostType> hostTypeCombo = new JComboBox<>(FTConfig.HostType.values());
    private final JRadioButton receiveRadio = new JRadioButton("Receive from host (GET)", true);
    private final JRadioButton sendRadio = new JRadioButton("Send to host (PUT)");
    private final JTextField localField = new JTextField(28);
    private final JTextField hostField = new JTextField(28);
    private final JCheckBox asciiBox = new JCheckBox("ASCII", true);
    private final JCheckBox crlfBox = new JCheckBox("CRLF", true);
    private final JCheckBox appendBox = new JCheckBox("APPEND");
    /**
     * Index 0, "Default", sets no record format; onTransfer copies the choice only for an index
     * above 0.
     */
    private final JComboBox<String> recfmCombo = new JComboBox<>(new String[]{"Default", "F", "V", "U"});
    private final JTextField lreclField = new JTextField(6);
    private final JTextField blksizeField = new JTextField(6);
    private final JTextField spacePrimaryField = new JTextField(4);
    private final JTextField spaceSecondaryField = new JTextField(4);
    private final JComboBox<FTConfig.SpaceUnit> spaceUnitCombo = new JComboBox<>(FTConfig.SpaceUnit.values());

    /**
     * Modal, so setVisible blocks the caller until the dialog is disposed by Cancel or by a
     * started transfer.
     */
    public FileTransferDialog(Frame owner, FileTransfer transfer) {
        super(owner, "File Transfer", true);
        this.transfer = transfer;
        buildUI();
        pack();
        setLocationRelativeTo(owner);
    }

    private void buildUI() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        // One constraints object serves both panels; row() overwrites gridx, gridy and weightx on
        // every call, but gridwidth stays as last set.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;

        ButtonGroup direction = new ButtonGroup();
        direction.add(receiveRadio);
        direction.add(sendRadio);
        JButton localButton = new JButton("Browse...");
        localButton.addActionListener(e -> chooseLocalFile());
        JButton hostButton = new JButton("Browse Host...");
        hostButton.addActionListener(e -> browseHost());

        row(form, gc, 0, "System:", hostTypeCombo, null);
        row(form, gc, 1, "Direction:", flow(receiveRadio, sendRadio), null);
        row(form, gc, 2, "Local file:", localField, localButton);
        row(form, gc, 3, "Host file:", hostField, hostButton);
        row(form, gc, 4, "Options:", flow(asciiBox, crlfBox, appendBox), null);

        // The attributes shape the file the host creates, so they count for PUT only
        JPanel attrs = new JPanel(new GridBagLayout());
        attrs.setBorder(ThemeManager.createTitledBorder("New host file (PUT)"));
        row(attrs, gc, 0, "Record format:", flow(recfmCombo, new JLabel("LRECL:"), lreclField,
                new JLabel("BLKSIZE:"), blksizeField), null);
        row(attrs, gc, 1, "Space (TSO):", flow(spacePrimaryField, new JLabel(","), spaceSecondaryField,
                spaceUnitCombo), null);
        // The attribute panel spans the label, field and button columns on row 5; gridwidth goes
        // back to 1 so that any later row() call fills a single cell again.
        gc.gridx = 0; gc.gridy = 5; gc.gridwidth = 3;
        form.add(attrs, gc);
        gc.gridwidth = 1;

        JButton transferButton = new JButton("Transfer");
        transferButton.addActionListener(e -> onTransfer());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        ThemeManager.styleButton(transferButton, ThemeManager.ButtonVariant.PRIMARY);
        ThemeManager.styleButton(cancelButton, ThemeManager.ButtonVariant.CANCEL);
        ThemeManager.styleButton(localButton, ThemeManager.ButtonVariant.DEFAULT);
        ThemeManager.styleButton(hostButton, ThemeManager.ButtonVariant.DEFAULT);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(transferButton);
        buttons.add(cancelButton);

        for (JComboBox<?> c : new JComboBox<?>[]{hostTypeCombo, recfmCombo, spaceUnitCombo}) ThemeManager.styleComboBox(c);
        for (JTextField f : new JTextField[]{localField, hostField, lreclField, blksizeField, spacePrimaryField,
                spaceSecondaryField}) ThemeManager.styleTextField(f);
        for (JCheckBox b : new JCheckBox[]{asciiBox, crlfBox, appendBox}) ThemeManager.styleCheckBox(b);
        ThemeManager.styleRadioButton(receiveRadio);
        ThemeManager.styleRadioButton(sendRadio);

        // Keeps the enabled controls in step with the choices; the direct call below sets the
        // first state, where receive is selected and every attribute control is disabled.
        hostTypeCombo.addActionListener(e -> updateEnabled());
        receiveRadio.addActionListener(e -> updateEnabled());
        sendRadio.addActionListener(e -> updateEnabled());
        updateEnabled();

        JPanel content = new JPanel(new BorderLayout());
        content.add(form, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter anywhere in the dialog presses Transfer.
        getRootPane().setDefaultButton(transferButton);
        ThemeManager.applyThemeToWindow(this);
    }

    /**
     * Puts the label in column 0, the field in column 1 with all the extra width (weightx 1), and
     * an optional button in column 2.
     */
    private static void row(JPanel panel, GridBagConstraints gc, int y, String label, JComponent field, JComponent button) {
        gc.gridy = y;
        gc.gridx = 0; gc.weightx = 0;
        panel.add(new JLabel(label), gc);
        gc.gridx = 1; gc.weightx = 1;
        panel.add(field, gc);
        gc.gridx = 2; gc.weightx = 0;
        if (button != null) panel.add(button, gc);
    }

    private static JPanel flow(JComponent... parts) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        // Not opaque, so the themed background of the enclosing panel shows behind the grouped
        // controls.
        p.setOpaque(false);
        for (JComponent c : parts) p.add(c);
        return p;
    }

    /** Attributes only for PUT; block size and space only on TSO. */
    private void updateEnabled() {
        boolean put = sendRadio.isSelected();
        boolean tso = hostTypeCombo.getSelectedItem() == FTConfig.HostType.TSO;
        recfmCombo.setEnabled(put);
        lreclField.setEnabled(put);
        // For example CMS with PUT enables record format and LRECL but leaves BLKSIZE and space
        // disabled, as command() writes those only for TSO.
        blksizeField.setEnabled(put && tso);
        spacePrimaryField.setEnabled(put && tso);
        spaceSecondaryField.setEnabled(put && tso);
        spaceUnitCombo.setEnabled(put && tso);
    }

    private void chooseLocalFile() {
        JFileChooser chooser = new JFileChooser();
        if (!localField.getText().isBlank()) chooser.setSelectedFile(new File(localField.getText().trim()));
        // An open dialog for a send, since the local file is read, and a save dialog for a
        // receive, since it is written.
        int r = sendRadio.isSelected() ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) localField.setText(chooser.getSelectedFile().getPath());
    }

    private void browseHost() {
        HostDirectoryDialog d = new HostDirectoryDialog(this, transfer.getClient(),
                (FTConfig.HostType) hostTypeCombo.getSelectedItem(), hostField.getText().trim());
        d.setVisible(true);
        // The host field changes only when the browser reports a confirmed choice; otherwise the
        // typed text stays.
        if (d.isConfirmed()) hostField.setText(d.getSelectedHostFile());
    }

    private void onTransfer() {
        if (localField.getText().isBlank() || hostField.getText().isBlank()) {
            warn("Enter the local file and the host file.");
            return;
        }
        // Checked here so that the user sees a warning instead of the IllegalStateException that
        // start() throws while another transfer runs.
        if (transfer.isTransferActive()) {
            warn("A file transfer is already running.");
            return;
        }
        FTConfig c = new FTConfig();
        c.setHostType((FTConfig.HostType) hostTypeCombo.getSelectedItem());
        c.setDirection(sendRadio.isSelected() ? FTConfig.Direction.SEND : FTConfig.Direction.RECEIVE);
        c.setLocalFile(Path.of(localField.getText().trim()));
        c.setHostFile(hostField.getText().trim());
        c.setAscii(asciiBox.isSelected());
        c.setCrlf(crlfBox.isSelected());
        c.setAppend(appendBox.isSelected());
        if (recfmCombo.getSelectedIndex() > 0) c.setRecfm((String) recfmCombo.getSelectedItem());
        // Always set, but command() writes the unit only on a TSO PUT with a primary space above
        // 0.
        c.setSpaceUnit((FTConfig.SpaceUnit) spaceUnitCombo.getSelectedItem());
        try {
            // Disabled fields are parsed as well, so bad text in one still stops the transfer;
            // command() ignores their values unless the direction and host type call for them.
            c.setLrecl(number(lreclField));
            c.setBlksize(number(blksizeField));
            c.setSpacePrimary(number(spacePrimaryField));
            c.setSpaceSecondary(number(spaceSecondaryField));
        } catch (NumberFormatException e) {
            warn("LRECL, BLKSIZE and space take whole numbers (or stay empty).");
            return;
        }
        // Every check has passed by now; each earlier return leaves the dialog open so the user
        // can correct the input.
        dispose();
        transfer.start(c);
    }

    /** An empty field leaves the attribute to the host. */
    private static int number(JTextField f) {
        String t = f.getText().trim();
        if (t.isEmpty()) return 0;
        // For example "" gives 0, " 80 " gives 80, and "-1" or "8O" throws; a 0 is left out of the
        // command because command() tests each value for more than 0.
        int n = Integer.parseInt(t);
        if (n < 0) throw new NumberFormatException(t);
        return n;
    }

    private void warn(String text) {
        // Shows a modal warning over this dialog, which stays open.
        JOptionPane.showMessageDialog(this, text, "File Transfer", JOptionPane.WARNING_MESSAGE);
    }
}
