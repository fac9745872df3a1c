/*
 * Builds a modal form for host, port, terminal model, optional dynamic screen size, LU name,
 * graphics mode, code page and TLS/TN3270E flags, and turns it into a ConnectionConfig. The
 * constructor builds and lays out the form once, with defaults taken partly from Settings. Callers
 * may prefill it through the setInitial methods and then show it. After it closes, isConfirmed and
 * getConnectionConfig report the outcome. The Connect handler validates host and port and fills
 * the config, writing the chosen dynamic size and code page back to Settings so the next dialog
 * starts from them.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class ConnectDialog extends JDialog {

    private JTextField hostField;
    private JTextField portField;
    private JComboBox<TerminalModel> modelCombo;
    /**
     * The label and panel are shown only while the selected model reports isDynamic().
     */
    private JLabel dynamicDimLabel;
    private JPanel dynamicDimPanel;
    private JSpinner dynamicRowsSpinner;
    private JSpinner dynamicColsSpinner;
    private JComboBox<GraphicsMode> graphicsCombo;
    private JComboBox<String> codePageCombo;
    private JTextField luField;
    private JCheckBox tlsCheckBox;
    private JCheckBox verifyCertCheckBox;
    private JCheckBox tn3270eCheckBox;

    /**
     * Starts false and becomes true only in onConnect, after host and port pass validation.
     */
    private boolean confirmed;
    /**
     * Stays null unless Connect gets past host and port validation, so a cancelled dialog yields
     * null from getConnectionConfig.
     */
    private ConnectionConfig result;

    public ConnectDialog(Frame owner) {
        // The third argument makes the dialog modal, so showing it blocks the caller until
        // onConnect or Cancel calls dispose().
        super(owner, "Connect to Host", true);
        buildUI();
        pack();
        setLocationRelativeTo(owner);
        // pack() runs before this, so the fixed size is the packed size for the initially selected
        // model.
        setResizable(false);
    }

    private void buildUI() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        // One constraints object is reused for every row, and its fields carry over between add
        // calls, so each row resets gridx, gridy and weightx explicitly.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 6, 5, 6);
        gc.fill = GridBagConstraints.HORIZONTAL;

        Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
        Font inputFont = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
        Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 13);

        // Host
        gc.gridx = 0; gc.gridy = 0;
        JLabel hostLabel = new JLabel("Host:");
        hostLabel.setFont(labelFont);
        panel.add(hostLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        hostField = createField(20);
        panel.add(hostField, gc);

        // Port
        gc.gridx = 0; gc.gridy = 1; gc.weightx = 0;
        JLabel portLabel = new JLabel("Port:");
        portLabel.setFont(labelFont);
        panel.add(portLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        portField = createField(6);
        // The TLS checkbox listener swaps this default with 992, so it must stay "23" for that
        // swap to happen.
        portField.setText("23");
        panel.add(portField, gc);

        // Terminal Model
        gc.gridx = 0; gc.gridy = 2; gc.weightx = 0;
        JLabel modelLabel = new JLabel("Model:");
        modelLabel.setFont(labelFont);
        panel.add(modelLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        modelCombo = new JComboBox<>(TerminalModel.values());
        modelCombo.setSelectedItem(TerminalModel.IBM_3279_4);
        modelCombo.setFont(monoFont);
        ThemeManager.styleComboBox(modelCombo);
        panel.add(modelCombo, gc);

        // Dynamic dimensions panel (columns: Rows, Cols)
        gc.gridx = 0; gc.gridy = 3; gc.weightx = 0;
        dynamicDimLabel = new JLabel("Screen Size:");
        dynamicDimLabel.setFont(labelFont);
        panel.add(dynamicDimLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        dynamicDimPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dynamicDimPanel.setOpaque(false);
        JLabel dynRowsLabel = new JLabel("Rows:");
        dynRowsLabel.setFont(labelFont);
        // Rows are limited to 24–255 and columns to 80–255. SpinnerNumberModel throws
        // IllegalArgumentException if the value from Settings lies outside its range.
        dynamicRowsSpinner = new JSpinner(
                new SpinnerNumberModel(Settings.getDynamicRows(), 24, 255, 1));
        ThemeManager.styleSpinner(dynamicRowsSpinner);
        JLabel dynColsLabel = new JLabel("Cols:");
        dynColsLabel.setFont(labelFont);
        dynamicColsSpinner = new JSpinner(
                new SpinnerNumberModel(Settings.getDynamicCols(), 80, 255, 1));
        ThemeManager.styleSpinner(dynamicColsSpinner);
        dynamicDimPanel.add(dynRowsLabel);
        dynamicDimPanel.add(dynamicRowsSpinner);
        dynamicDimPanel.add(dynColsLabel);
        dynamicDimPanel.add(dynamicColsSpinner);
        panel.add(dynamicDimPanel, gc);

        // Show/hide dynamic dimension panel based on model selection
        Runnable updateDynamicVisibility = () -> {
            TerminalModel sel = (TerminalModel) modelCombo.getSelectedItem();
            boolean isDynamic = sel != null && sel.isDynamic();
            dynamicDimLabel.setVisible(isDynamic);
            dynamicDimPanel.setVisible(isDynamic);
            pack();
        };
        modelCombo.addActionListener(e -> updateDynamicVisibility.run());
        // Runs once now so the initial visibility matches the default model before any selection
        // event.
        updateDynamicVisibility.run();

        // LU Name
        gc.gridx = 0; gc.gridy = 4; gc.weightx = 0;
        JLabel luLabel = new JLabel("LU Name:");
        luLabel.setFont(labelFont);
        panel.add(luLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        luField = createField(12);
        panel.add(luField, gc);

        // Graphics Mode
        gc.gridx = 0; gc.gridy = 5; gc.weightx = 0;
        JLabel gfxLabel = new JLabel("Graphics:");
        gfxLabel.setFont(labelFont);
        panel.add(gfxLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        graphicsCombo = new JComboBox<>(GraphicsMode.values());
        graphicsCombo.setSelectedItem(Settings.getGraphicsMode());
        graphicsCombo.setFont(inputFont);
        ThemeManager.styleComboBox(graphicsCombo);
        panel.add(graphicsCombo, gc);

        // Code Page
        gc.gridx = 0; gc.gridy = 6; gc.weightx = 0;
        JLabel cpLabel = new JLabel("Code Page:");
        cpLabel.setFont(labelFont);
        panel.add(cpLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        // Each entry has the form "<code> - <description>". onConnect keeps only the text before "
        // -" when it builds the config.
        String[] codePages = {
                "037 - US / Canada / Brazil",
                "1047 - IBM Open Systems / z/OS Unix",
                "500 - International Latin-1",
                "273 - Germany / Austria",
                "277 - Denmark / Norway",
                "278 - Sweden / Finland",
                "280 - Italy",
                "284 - Spain / Latin America",
                "285 - United Kingdom",
                "297 - France",
                "870 - Eastern Europe / Latin-2",
                "871 - Iceland",
                "875 - Greece (Greek)",
                "1026 - Turkey (Turkish Latin-5)",
                "1155 - Turkey (Turkish Latin-5 Euro \u20AC)",
                "905 - Turkey (Turkish Latin-3)",
                "420 - Arabic Bilingual",
                "424 - Hebrew (with Lowercase)",
                "803 - Hebrew Old / Standard",
                "838 - Thai",
                "1160 - Thai (Euro \u20AC)",
                "1025 - Cyrillic Multilingual",
                "1123 - Cyrillic Ukraine",
                "1154 - Cyrillic Multilingual (Euro \u20AC)",
                "880 - Cyrillic Russian",
                "1140 - US / Canada (Euro \u20AC)",
                "1141 - Germany / Austria (Euro \u20AC)",
                "1148 - International (Euro \u20AC)",
                "930 - Japanese Katakana Mixed DBCS",
                "939 - Japanese Latin Mixed DBCS",
                "935 - Simplified Chinese Mixed DBCS",
                "1388 - Simplified Chinese Extended Mixed DBCS",
                "937 - Traditional Chinese Mixed DBCS",
                "1371 - Traditional Chinese Extended Mixed DBCS",
                "933 - Korean Mixed DBCS"
        };
        codePageCombo = new JComboBox<>(codePages);
        // Editable, so the user can type a code page that is not in the list. The typed text
        // reaches the config unchanged unless it contains " -".
        codePageCombo.setEditable(true);
        String savedCp = Settings.getCodePage();
        for (String cp : codePages) {
            // The trailing space prevents prefix collisions: a saved "1140" matches "1140 - US..."
            // but not "1141 - ...". If nothing matches, the combo keeps its first entry.
            if (cp.startsWith(savedCp + " ") || cp.equals(savedCp)) {
                codePageCombo.setSelectedItem(cp);
                break;
            }
        }
        codePageCombo.setFont(inputFont);
        ThemeManager.styleComboBox(codePageCombo);
        panel.add(codePageCombo, gc);

        // TLS/SSL checkbox
        gc.gridx = 1; gc.gridy = 7; gc.weightx = 1;
        tlsCheckBox = new JCheckBox("Enable TLS/SSL");
        ThemeManager.styleCheckBox(tlsCheckBox);
        tlsCheckBox.setFont(labelFont);
        // The port is swapped only while it still holds the other default. For example, "23"
        // becomes "992" when TLS is turned on, but a custom "2323" is left alone.
        tlsCheckBox.addActionListener(e -> {
            boolean tls = tlsCheckBox.isSelected();
            // verifyCertCheckBox is assigned further down, which works because this listener can
            // only fire after buildUI has finished.
            verifyCertCheckBox.setEnabled(tls);

            String portText = portField.getText().trim();
            if (tls && "23".equals(portText)) {
                portField.setText("992");
            } else if (!tls && "992".equals(portText)) {
                portField.setText("23");
            }
        });
        panel.add(tlsCheckBox, gc);

        // Verify Certificate checkbox
        gc.gridx = 1; gc.gridy = 8; gc.weightx = 1;
        verifyCertCheckBox = new JCheckBox("Verify Server Certificate");
        ThemeManager.styleCheckBox(verifyCertCheckBox);
        verifyCertCheckBox.setFont(inputFont);
        verifyCertCheckBox.setSelected(true);
        // The box starts checked but disabled because TLS starts off. Its selected state is still
        // copied into the config even when TLS stays off.
        verifyCertCheckBox.setEnabled(false);
        panel.add(verifyCertCheckBox, gc);

        // TN3270E checkbox
        gc.gridx = 1; gc.gridy = 9; gc.weightx = 1;
        tn3270eCheckBox = new JCheckBox("Enable TN3270E (Extended 3270)");
        ThemeManager.styleCheckBox(tn3270eCheckBox);
        tn3270eCheckBox.setFont(inputFont);
        tn3270eCheckBox.setSelected(Settings.getAutoConnectTn3270e());
        panel.add(tn3270eCheckBox, gc);

        // Buttons
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        JButton connectBtn = new JButton("Connect");
        ThemeManager.styleButton(connectBtn, ThemeManager.ButtonVariant.PRIMARY);
        connectBtn.setFont(labelFont);
        connectBtn.addActionListener(e -> onConnect());

        JButton cancelBtn = new JButton("Cancel");
        ThemeManager.styleButton(cancelBtn, ThemeManager.ButtonVariant.CANCEL);
        cancelBtn.setFont(labelFont);
        // Leaves result untouched, so it stays null on a fresh dialog.
        cancelBtn.addActionListener(e -> {
            confirmed = false;
            dispose();
        });

        // Cancel is added first so that Connect sits rightmost in the right-aligned row.
        btnPanel.add(cancelBtn);
        btnPanel.add(connectBtn);

        // gridwidth 2 makes the button row span both the label and input columns.
        gc.gridx = 0; gc.gridy = 10; gc.gridwidth = 2;
        panel.add(btnPanel, gc);

        setContentPane(panel);
        ThemeManager.applyThemeToWindow(this);
        // Pressing Enter anywhere in the dialog triggers onConnect.
        getRootPane().setDefaultButton(connectBtn);
    }

    /**
     * Text fields use a 14-point monospaced font, one point larger than the combos and labels.
     */
    private JTextField createField(int columns) {
        JTextField field = new JTextField(columns);
        field.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        ThemeManager.styleTextField(field);
        return field;
    }

    /**
     * A failed check moves focus to the offending field and returns without closing, so the user
     * can correct it and press Connect again.
     */
    private void onConnect() {
        String host = hostField.getText().trim();
        if (host.isEmpty()) {
            hostField.requestFocus();
            return;
        }

        int port;
        try {
            // Only the integer parse is checked, so text such as "abc" or "" stops here.
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            portField.requestFocus();
            return;
        }

        TerminalModel model = (TerminalModel) modelCombo.getSelectedItem();
        // The config is created only after both checks pass. The model may be null, which the next
        // check allows for.
        result = new ConnectionConfig(host, port, model);

        // Apply dynamic dimensions if applicable
        if (model != null && model.isDynamic()) {
            int rows = (int) dynamicRowsSpinner.getValue();
            int cols = (int) dynamicColsSpinner.getValue();
            // The spinner models are integer-based, so getValue() returns Integer and the casts
            // unbox it.
            result.setDynamicDimensions(rows, cols);
            Settings.setDynamicRows(rows);
            Settings.setDynamicCols(cols);
        }

        String lu = luField.getText().trim();
        // A blank LU field leaves the LU name unset rather than setting an empty string.
        if (!lu.isEmpty()) {
            result.setLuName(lu);
        }
        result.setGraphicsMode((GraphicsMode) graphicsCombo.getSelectedItem());

        Object cp = codePageCombo.getSelectedItem();
        if (cp != null) {
            String cpVal = cp.toString().trim();
            // If it contains a description after " -", extract the code part
            int dashIdx = cpVal.indexOf(" -");
            if (dashIdx > 0) {
                cpVal = cpVal.substring(0, dashIdx).trim();
            }
            result.setCodePage(cpVal);
            Settings.setCodePage(cpVal);
        }
        result.setUseTls(tlsCheckBox.isSelected());
        result.setTlsVerifyCert(verifyCertCheckBox.isSelected());
        result.setTn3270eEnabled(tn3270eCheckBox.isSelected());

        // confirmed is set before dispose(), so the blocked caller sees the final state once the
        // modal call returns.
        confirmed = true;
        dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public ConnectionConfig getConnectionConfig() {
        return result;
    }

    /**
     * Pre-fill the dialog with initial values.
     */
    public void setInitialHost(String host) {
        // These prefill methods must run before the dialog is shown, because showing a modal
        // dialog blocks the caller until it closes.
        hostField.setText(host);
    }

    public void setInitialPort(int port) {
        portField.setText(String.valueOf(port));
    }

    public void setInitialTls(boolean tls) {
        // setSelected does not fire the checkbox's ActionListener, so the verify box is enabled
        // here by hand, and the 23/992 port swap does not happen.
        tlsCheckBox.setSelected(tls);
        verifyCertCheckBox.setEnabled(tls);
    }

    public void setInitialVerifyCert(boolean verify) {
        verifyCertCheckBox.setSelected(verify);
    }

    public void setInitialTn3270e(boolean enabled) {
        tn3270eCheckBox.setSelected(enabled);
    }

    /**
     * Uses the same prefix-plus-space match as the saved value in buildUI. If nothing matches, the
     * raw code becomes the editable combo's value.
     */
    public void setInitialCodePage(String codePage) {
        if (codePage != null && codePageCombo != null) {
            for (int i = 0; i < codePageCombo.getItemCount(); i++) {
                String item = codePageCombo.getItemAt(i);
                if (item.startsWith(codePage + " ") || item.equals(codePage)) {
                    codePageCombo.setSelectedIndex(i);
                    return;
                }
            }
            codePageCombo.setSelectedItem(codePage);
        }
    }
}
