/*
 * Builds a modal settings editor over the static Settings store. It has tabs for appearance,
 * startup behaviour and advanced colour and key mappings. Form controls and the temp colour and
 * binding collections hold pending values, and Settings only changes when applySettings runs from
 * Apply, OK or Export. applySettings writes every field in one pass, then asks the terminal panel
 * to reload and re-themes this window. Cancel disposes the dialog without writing anything, so
 * staged edits are lost.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Modal settings dialog owned by the main application window; all controls are built once in the
 * constructor and read back in applySettings.
 */
public class SettingsDialog extends JDialog {
    /**
     * Kept so applySettings can reach the terminal panel and make it reload after saving.
     */
    private final J3270App parentApp;
    
    /**
     * These controls are pre-selected from Settings when built and read directly when settings are
     * applied.
     */
    private JComboBox<UITheme> uiThemeBox;
    private JComboBox<String> fontBox;
    private JSpinner fontSizeSpinner;
    private JComboBox<GraphicsMode> graphicsModeBox;
    
    /**
     * Behaviour tab controls; host and port are only saved when AUTO_CONNECT is the selected
     * startup behaviour.
     */
    private JComboBox<Settings.StartupBehavior> startupBehaviorBox;
    private JPanel autoConnectPanel;
    private JTextField hostField;
    private JTextField portField;
    private JCheckBox blockSelectCheck;
    private JSpinner dynamicRowsSpinner;
    private JSpinner dynamicColsSpinner;
    
    /**
     * Pending host colours, indexed 0 to 15, matching the 16 swatches and the 16 overrides written
     * in applySettings.
     */
    private final Color[] tempHostColors = new Color[16];
    /**
     * Pending monochrome and background colours keyed by the names in createColorsPanel's
     * monoNames array.
     */
    private final Map<String, Color> tempMonoColors = new HashMap<>();
    /**
     * Values are comma-plus-space separated key strokes, for example "F1, ctrl K", or the word
     * UNBOUND when no key is assigned.
     */
    private final Map<String, String> tempKeyBindings = new HashMap<>(); // Stores comma separated strings
    
    /**
     * Table view of tempKeyBindings; each binding edit writes to both so the visible row and the
     * staged value stay in step.
     */
    private DefaultTableModel keymapModel;

    /**
     * Loads current Settings into the controls, then sizes the dialog and centres it over the
     * parent.
     */
    public SettingsDialog(J3270App parentApp) {
        super(parentApp, "Settings", true);
        this.parentApp = parentApp;
        
        // Must run before setSize so the content pane is populated; it also fills the temp colour
        // and binding collections from Settings.
        initComponents();
        setSize(560, 480);
        setLocationRelativeTo(parentApp);
    }

    /**
     * Builds the three tabs and the button row; OK closes only when applySettings reports success,
     * while Apply leaves the dialog open.
     */
    private void initComponents() {
        JTabbedPane tabbedPane = new JTabbedPane();
        ThemeManager.styleTabbedPane(tabbedPane);
        
        // Tab 1: Appearance & General
        tabbedPane.addTab("Appearance", createAppearancePanel());
        
        // Tab 2: Auto-Connect / Host Behavior
        tabbedPane.addTab("Behavior", createBehaviorPanel());
        
        // Tab 3: Advanced (Color Mapping / Key Mapping)
        tabbedPane.addTab("Advanced", createAdvancedPanel());
        
        // Bottom Buttons
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton exportButton = new JButton("Export Config...");
        ThemeManager.styleButton(exportButton, ThemeManager.ButtonVariant.DEFAULT);
        JButton applyButton = new JButton("Apply");
        ThemeManager.styleButton(applyButton, ThemeManager.ButtonVariant.DEFAULT);
        JButton cancelButton = new JButton("Cancel");
        ThemeManager.styleButton(cancelButton, ThemeManager.ButtonVariant.CANCEL);
        JButton okButton = new JButton("OK");
        ThemeManager.styleButton(okButton, ThemeManager.ButtonVariant.PRIMARY);
        
        exportButton.addActionListener(e -> exportConfig());
        // If applySettings catches an exception it returns false, and the dialog stays open so the
        // user can correct the input.
        okButton.addActionListener(e -> { if (applySettings()) dispose(); });
        applyButton.addActionListener(e -> applySettings());
        cancelButton.addActionListener(e -> dispose());
        
        bottomPanel.add(exportButton);
        // Fixed 20 pixel gap separating Export from the apply/cancel/ok group.
        bottomPanel.add(Box.createHorizontalStrut(20));
        bottomPanel.add(applyButton);
        bottomPanel.add(cancelButton);
        bottomPanel.add(okButton);
        
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        
        // Themed last so every control added above receives the current theme.
        ThemeManager.applyThemeToWindow(this);
    }
    
    /**
     * Thin wrapper that delegates theming of a single component to ThemeManager.
     */
    private void applyTheme(Component c) {
        ThemeManager.applyTheme(c);
    }

    /**
     * Four label/control rows in a two-column grid; column 0 holds labels with no fill and column
     * 1 holds controls stretched horizontally.
     */
    private JPanel createAppearancePanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("Java UI Theme:"), gbc);
        // If the stored theme is not among the enum values, the box keeps its default first entry.
        uiThemeBox = new JComboBox<>(UITheme.values());
        uiThemeBox.setSelectedItem(Settings.getJavaUiTheme());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(uiThemeBox, gbc);
        
        gbc.gridx = 0; gbc.gridy = 1; gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Terminal Font:"), gbc);
        // Lists the font families installed on this machine, so the choices depend on the host
        // system.
        String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontBox = new JComboBox<>(fontFamilies);
        String currentFont = Settings.getFontFamily();
        // Matches the stored family case-insensitively; when nothing matches, the combo box keeps
        // its initial first family, and that family is what Apply saves.
        for (int i = 0; i < fontFamilies.length; i++) {
            if (fontFamilies[i].equalsIgnoreCase(currentFont)) {
                fontBox.setSelectedIndex(i);
                break;
            }
        }
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fontBox, gbc);
        
        gbc.gridx = 0; gbc.gridy = 2; gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Font Size:"), gbc);
        // Range 8 to 72 in steps of 1; SpinnerNumberModel rejects a stored size outside that range
        // by throwing at construction.
        SpinnerNumberModel sizeModel = new SpinnerNumberModel(Settings.getFontSize(), 8, 72, 1);
        fontSizeSpinner = new JSpinner(sizeModel);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(fontSizeSpinner, gbc);

        gbc.gridx = 0; gbc.gridy = 3; gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Graphics Mode:"), gbc);
        graphicsModeBox = new JComboBox<>(GraphicsMode.values());
        graphicsModeBox.setSelectedItem(Settings.getGraphicsMode());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(graphicsModeBox, gbc);
        
        // A glue row with weighty 1.0 takes the spare vertical space, keeping the rows packed at
        // the top.
        gbc.gridy = 4; gbc.weighty = 1.0;
        panel.add(Box.createGlue(), gbc);
        
        return panel;
    }

    /**
     * The host/port sub-panel is shown only while AUTO_CONNECT is chosen, and the remaining rows
     * cover block selection and the default dynamic screen size.
     */
    private JPanel createBehaviorPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Startup Behavior
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("Startup Action:"), gbc);
        startupBehaviorBox = new JComboBox<>(Settings.StartupBehavior.values());
        startupBehaviorBox.setSelectedItem(Settings.getStartupBehavior());
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(startupBehaviorBox, gbc);
        
        // Auto Connect Fields
        autoConnectPanel = new JPanel(new GridBagLayout());
        GridBagConstraints aGbc = new GridBagConstraints();
        aGbc.insets = new Insets(5, 5, 5, 5);
        aGbc.anchor = GridBagConstraints.WEST;
        
        JLabel hostLabel = new JLabel("Host:");
        aGbc.gridx = 0; aGbc.gridy = 0;
        autoConnectPanel.add(hostLabel, aGbc);
        hostField = new JTextField(Settings.getAutoConnectHost(), 15);
        aGbc.gridx = 1;
        autoConnectPanel.add(hostField, aGbc);
        
        JLabel portLabel = new JLabel("Port:");
        aGbc.gridx = 2;
        autoConnectPanel.add(portLabel, aGbc);
        portField = new JTextField(String.valueOf(Settings.getAutoConnectPort()), 4);
        aGbc.gridx = 3;
        autoConnectPanel.add(portField, aGbc);
        
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        panel.add(autoConnectPanel, gbc);
        
        // Re-evaluates visibility on every selection change, so switching away from AUTO_CONNECT
        // hides host and port but leaves their text unchanged.
        startupBehaviorBox.addActionListener(e -> {
            boolean show = (startupBehaviorBox.getSelectedItem() == Settings.StartupBehavior.AUTO_CONNECT);
            autoConnectPanel.setVisible(show);
        });
        // Sets the initial visibility from the stored behaviour, because the listener above only
        // fires on later changes.
        autoConnectPanel.setVisible(Settings.getStartupBehavior() == Settings.StartupBehavior.AUTO_CONNECT);
        
        // Block Select Mode
        gbc.gridy = 2; gbc.gridwidth = 2;
        // The checkbox spans both columns, since it carries its own text and has no separate
        // label.
        blockSelectCheck = new JCheckBox("Block selection mode (rectangular select)", Settings.getBlockSelectMode());
        panel.add(blockSelectCheck, gbc);

        gbc.gridy = 3; gbc.gridwidth = 1; gbc.gridx = 0;
        panel.add(new JLabel("Default Dynamic Screen:"), gbc);
        JPanel dynSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dynSizePanel.setOpaque(false);
        dynSizePanel.add(new JLabel("Rows:"));
        // Rows range from 24 to 255 and columns from 80 to 255; a stored value outside these
        // ranges makes the model constructor throw.
        dynamicRowsSpinner = new JSpinner(new SpinnerNumberModel(Settings.getDynamicRows(), 24, 255, 1));
        ThemeManager.styleSpinner(dynamicRowsSpinner);
        dynSizePanel.add(dynamicRowsSpinner);
        dynSizePanel.add(new JLabel("Cols:"));
        dynamicColsSpinner = new JSpinner(new SpinnerNumberModel(Settings.getDynamicCols(), 80, 255, 1));
        ThemeManager.styleSpinner(dynamicColsSpinner);
        dynSizePanel.add(dynamicColsSpinner);
        gbc.gridx = 1;
        panel.add(dynSizePanel, gbc);
        
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 2; gbc.weighty = 1.0;
        panel.add(Box.createGlue(), gbc);
        
        return panel;
    }

    /**
     * Wraps the Colors and Keymap editors in a nested tabbed pane.
     */
    private JPanel createAdvancedPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JTabbedPane subTabs = new JTabbedPane();
        
        // Color Tab
        subTabs.addTab("Colors", createColorsPanel());
        
        // Key Mapping Tab
        subTabs.addTab("Keymap", createKeymapPanel());
        
        panel.add(subTabs, BorderLayout.CENTER);
       return panel;
    }

    /**
     * Swatches show the staged colours; clicking one opens a colour chooser and, if the user
     * confirms, updates both the staged value and the swatch background.
     */
    private JPanel createColorsPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        // Host Colors
        JPanel hostPanel = new JPanel(new GridLayout(2, 8, 5, 5));
        // Sixteen host colours are laid out in a 2 by 8 grid.
        hostPanel.setBorder(BorderFactory.createTitledBorder("Host Colors"));
        
        for (int i = 0; i < 16; i++) {
            final int colorIndex = i;
            // Seeds the staged array with any stored override, falling back to the terminal's
            // built-in colour for that index.
            tempHostColors[i] = Settings.getColorOverride(i, TerminalPanel.DEFAULT_HOST_COLORS[i]);
            
            JPanel swatch = new JPanel();
            swatch.setName("colorSwatch");
            swatch.setBackground(tempHostColors[i]);
            swatch.setPreferredSize(new Dimension(30, 30));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));
            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The chooser starts from the staged colour rather than the stored one, so
                    // repeated edits before Apply build on each other.
                    Color c = JColorChooser.showDialog(mainPanel, "Select Color " + colorIndex, tempHostColors[colorIndex]);
                    // A null result means the chooser was cancelled, and the staged colour is left
                    // as it was.
                    if (c != null) {
                        tempHostColors[colorIndex] = c;
                        swatch.setBackground(c);
                    }
                }
            });
            hostPanel.add(swatch);
        }
        
        // Monochrome and BG Colors
        JPanel monoPanel = new JPanel(new GridLayout(2, 3, 5, 5));
        // Five named entries in a 2 by 3 grid, so one cell stays empty.
        monoPanel.setBorder(BorderFactory.createTitledBorder("Monochrome / BG Colors"));
        
        // The names serve as keys both in tempMonoColors and in Settings' mono overrides; each
        // position pairs with the same index in monoDefaults.
        String[] monoNames = {"NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND"};
        Color[] monoDefaults = {TerminalPanel.DEFAULT_MONO_NORMAL, TerminalPanel.DEFAULT_MONO_INTENSIFY, TerminalPanel.DEFAULT_MONO_PROTECTED, TerminalPanel.DEFAULT_MONO_PROTECTED_HIGH, TerminalPanel.DEFAULT_BG_COLOR};
        
        for (int i = 0; i < monoNames.length; i++) {
            final String name = monoNames[i];
            // Uses the stored override when present, otherwise the default at the same index.
            Color current = Settings.getMonoColorOverride(name, monoDefaults[i]);
            tempMonoColors.put(name, current);
            
            JPanel p = new JPanel(new BorderLayout());
            p.add(new JLabel(name, SwingConstants.CENTER), BorderLayout.NORTH);
            JPanel swatch = new JPanel();
            swatch.setName("colorSwatch");
            swatch.setBackground(current);
            swatch.setPreferredSize(new Dimension(40, 40));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));
            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Color c = JColorChooser.showDialog(mainPanel, "Select " + name, tempMonoColors.get(name));
                    if (c != null) {
                        tempMonoColors.put(name, c);
                        swatch.setBackground(c);
                    }
                }
            });
            p.add(swatch, BorderLayout.CENTER);
            monoPanel.add(p);
        }
        
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton resetBtn = new JButton("Reset to Defaults");
        ThemeManager.styleButton(resetBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Only the staged values are reset here; nothing is saved until Apply or OK writes them to
        // Settings.
        resetBtn.addActionListener(e -> {
            for (int i = 0; i < 16; i++) tempHostColors[i] = TerminalPanel.DEFAULT_HOST_COLORS[i];
            for (int i = 0; i < monoNames.length; i++) tempMonoColors.put(monoNames[i], monoDefaults[i]);
            JOptionPane.showMessageDialog(mainPanel, "Colors reset. Click Apply to save.");
        });
        bottomPanel.add(resetBtn);
        
        mainPanel.add(hostPanel, BorderLayout.NORTH);
        mainPanel.add(monoPanel, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        
        return mainPanel;
    }

    /**
     * Rows are built in three groups: named actions, then PF1 to PF24, then PA1 to PA3. The cells
     * are read-only and every change goes through the capture buttons.
     */
    private JPanel createKeymapPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        // For most entries the action name is also its default key stroke; the exceptions are
        // remapped in the loop below.
        String[] actions = {
            "ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT",
            "HOME", "END", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE",
            "CLEAR", "ERASE_INPUT", "NEWLINE", "DUP", "FIELD_MARK", "ATTN", "SYSREQ", "CURSEL"
        };
        
        // Editing is disabled so that a binding can only change through the buttons, which keep
        // tempKeyBindings and the table in step.
        keymapModel = new DefaultTableModel(new Object[]{"Action", "Key Binding"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        // These defaults must agree with getDefaultBinding, which Reset All uses to rebuild the
        // same values.
        for (String action : actions) {
            String defaultVal = action;
            // Actions with no key of the same name get Alt- or Shift-based defaults; for example
            // DUP defaults to "alt D".
            if (defaultVal.equals("ERASE_INPUT")) defaultVal = "alt E";
            else if (defaultVal.equals("NEWLINE")) defaultVal = "shift ENTER";
            else if (defaultVal.equals("DUP")) defaultVal = "alt D";
            else if (defaultVal.equals("FIELD_MARK")) defaultVal = "alt M";
            else if (defaultVal.equals("ATTN")) defaultVal = "alt A";
            else if (defaultVal.equals("SYSREQ")) defaultVal = "alt S";
            else if (defaultVal.equals("CURSEL")) defaultVal = "alt Q";
            else if (defaultVal.equals("CLEAR")) defaultVal = "alt C";
            // The stored binding wins over the default; either way the result is staged and shown
            // in the table.
            String binding = Settings.getKeyBinding(action, defaultVal);
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        for (int i = 1; i <= 24; i++) {
            // PF1 to PF12 map to F1 to F12, and PF13 to PF24 wrap onto Shift plus F1 to F12; for
            // example, i = 15 gives "shift F3".
            String defaultKey = i <= 12 ? "F" + i : "shift F" + (i - 12);
            String action = "PF" + i;
            String binding = Settings.getKeyBinding(action, defaultKey);
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        // PA1 to PA3 default to Alt plus the digit, for example "alt 2".
        for (int i = 1; i <= 3; i++) {
            String action = "PA" + i;
            String binding = Settings.getKeyBinding(action, "alt " + i);
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        JTable table = new JTable(keymapModel);
        ThemeManager.styleTable(table);
        // Single selection matters because every button acts on the one selected row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
        
        // Key Capture Helper
        BiConsumer<String, Consumer<String>> capture = (title, cb) -> {
            // Opens a small modal dialog owned by this dialog; because it is modal, setVisible
            // blocks until a key is captured and the dialog disposed.
            JDialog d = new JDialog(this, title, true);
            d.setSize(320, 100);
            d.setLocationRelativeTo(this);
            d.add(new JLabel("Press any key combination now...", SwingConstants.CENTER));
            ThemeManager.applyThemeToWindow(d);
            
            // The listener sits on the dialog itself, which only receives key events while it has
            // focus.
            d.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent ke) {
                    int k = ke.getKeyCode();
                    // Modifier keys pressed alone are skipped, so a combination such as Shift+F3
                    // is captured when F3 goes down rather than at Shift.
                    if (k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_ALT || k == KeyEvent.VK_CONTROL || k == KeyEvent.VK_META) {
                        return;
                    }
                    // Builds the stroke from the key code plus the held modifiers.
                    KeyStroke ks = KeyStroke.getKeyStrokeForEvent(ke);
                    if (ks != null) {
                        // KeyStroke.toString gives text such as "shift pressed F3"; dropping
                        // "pressed " leaves "shift F3", the same form as the default bindings.
                        String val = ks.toString().replace("pressed ", "");
                        cb.accept(val);
                        d.dispose();
                    }
                }
            });
            // The callback runs before this call returns, because the modal dialog blocks until
            // dispose.
            d.setVisible(true);
        };

        JButton replaceBtn = new JButton("Replace Binding");
        ThemeManager.styleButton(replaceBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Overwrites every existing binding for the action with the single captured stroke.
        replaceBtn.addActionListener(e -> {
            // With no row selected, getSelectedRow returns -1 and every button does nothing.
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            capture.accept("Press key for " + action, (k) -> {
                tempKeyBindings.put(action, k);
                keymapModel.setValueAt(k, row, 1);
            });
        });
        btnPanel.add(replaceBtn);

        JButton addBtn = new JButton("Add Binding");
        ThemeManager.styleButton(addBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Appends the captured stroke to the existing list; an empty, missing or UNBOUND value is
        // replaced instead of appended to.
        addBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            capture.accept("Press additional key for " + action, (k) -> {
                String cur = tempKeyBindings.get(action);
                // For example, "F1" plus a captured "ctrl K" becomes "F1, ctrl K", while "UNBOUND"
                // plus "ctrl K" becomes just "ctrl K".
                String next = (cur == null || cur.isEmpty() || "UNBOUND".equals(cur)) ? k : cur + ", " + k;
                tempKeyBindings.put(action, next);
                keymapModel.setValueAt(next, row, 1);
            });
        });
        btnPanel.add(addBtn);

        JButton removeBtn = new JButton("Remove Last");
        ThemeManager.styleButton(removeBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Drops the last stroke from the comma list, or marks the action UNBOUND when only one
        // stroke remains.
        removeBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            String cur = tempKeyBindings.get(action);
            // Nothing to remove when the action is already unbound.
            if (cur == null || "UNBOUND".equals(cur)) return;
            
            int lastComma = cur.lastIndexOf(',');
            // For example, "F1, ctrl K" yields "F1", while "F1" has no comma and becomes
            // "UNBOUND".
            String next = (lastComma > 0) ? cur.substring(0, lastComma).trim() : "UNBOUND";
            tempKeyBindings.put(action, next);
            keymapModel.setValueAt(next, row, 1);
        });
        btnPanel.add(removeBtn);

        JButton unbindBtn = new JButton("Unbind All");
        ThemeManager.styleButton(unbindBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Writes the UNBOUND marker rather than clearing the value, so the action is saved as
        // having no key at all.
        unbindBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) return;
            String action = (String) keymapModel.getValueAt(row, 0);
            tempKeyBindings.put(action, "UNBOUND");
            keymapModel.setValueAt("UNBOUND", row, 1);
        });
        btnPanel.add(unbindBtn);

        JButton resetBtn = new JButton("Reset All");
        ThemeManager.styleButton(resetBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Walks every table row and restores the defaults from getDefaultBinding, replacing any
        // additional or captured strokes.
        resetBtn.addActionListener(e -> {
            for (int i = 0; i < keymapModel.getRowCount(); i++) {
                String action = (String) keymapModel.getValueAt(i, 0);
                String def = getDefaultBinding(action);
                tempKeyBindings.put(action, def);
                keymapModel.setValueAt(def, i, 1);
            }
        });
        btnPanel.add(resetBtn);

        mainPanel.add(new JScrollPane(table), BorderLayout.CENTER);
        mainPanel.add(btnPanel, BorderLayout.SOUTH);

        return mainPanel;
    }

    /**
     * Returns the default binding used by Reset All; the rules mirror the ones used when the table
     * is filled.
     */
    private String getDefaultBinding(String action) {
        if (action.startsWith("PF")) {
            // For example, "PF13" parses to 13 and returns "shift F1", while "PF7" returns "F7".
            int n = Integer.parseInt(action.substring(2));
            return n <= 12 ? "F" + n : "shift F" + (n - 12);
        }
        // PAGE_UP / PAGE_DOWN also start with "PA", so only match PA followed by digits
        if (action.matches("PA\\d+")) return "alt " + action.substring(2);
        // Actions with no key of the same name get fixed Alt or Shift combinations, matching the
        // values set in createKeymapPanel.
        if (action.equals("CLEAR")) return "alt C";
        if (action.equals("ERASE_INPUT")) return "alt E";
        if (action.equals("NEWLINE")) return "shift ENTER";
        if (action.equals("DUP")) return "alt D";
        if (action.equals("FIELD_MARK")) return "alt M";
        if (action.equals("ATTN")) return "alt A";
        if (action.equals("SYSREQ")) return "alt S";
        if (action.equals("CURSEL")) return "alt Q";
        // Any other action, such as "ENTER" or "shift TAB", is its own default key stroke.
        return action;
    }

    /**
     * Writes every control and staged value to Settings, reloads the terminal panel and re-themes
     * the dialog; returns false and shows an error if any step throws. Writes done before the
     * failure are not undone.
     */
    private boolean applySettings() {
        try {
            // Appearance
            UITheme theme = (UITheme) uiThemeBox.getSelectedItem();
            // The theme is stored and also made current in ThemeManager, so the later
            // applyThemeToWindow uses it.
            if (theme != null) {
                Settings.setJavaUiTheme(theme);
                ThemeManager.setTheme(theme);
            }
            
            // Saves the family exactly as listed by the system, even when the stored name matched
            // it only case-insensitively.
            String font = (String) fontBox.getSelectedItem();
            if (font != null) Settings.setFontFamily(font);
            
            // The spinners only hold values inside their model ranges, so these values are saved
            // without further checks.
            Settings.setFontSize((Integer) fontSizeSpinner.getValue());

            if (graphicsModeBox.getSelectedItem() != null) {
                Settings.setGraphicsMode((GraphicsMode) graphicsModeBox.getSelectedItem());
            }
            
            // Behavior
            Settings.StartupBehavior startup = (Settings.StartupBehavior) startupBehaviorBox.getSelectedItem();
            // Host and port are only written when auto-connect is selected, so values typed under
            // another behaviour are discarded.
            if (startup != null) Settings.setStartupBehavior(startup);
            if (startup == Settings.StartupBehavior.AUTO_CONNECT) {
                Settings.setAutoConnectHost(hostField.getText().trim());
                // A port that does not parse as an integer is skipped, and the previously stored
                // port remains.
                try {
                    Settings.setAutoConnectPort(Integer.parseInt(portField.getText().trim()));
                } catch (NumberFormatException ignored) {}
            }

            Settings.setBlockSelectMode(blockSelectCheck.isSelected());
            // Both spinners are always created by createBehaviorPanel during construction, so this
            // guard passes whenever the dialog is built normally.
            if (dynamicRowsSpinner != null && dynamicColsSpinner != null) {
                Settings.setDynamicRows((Integer) dynamicRowsSpinner.getValue());
                Settings.setDynamicCols((Integer) dynamicColsSpinner.getValue());
            }
            
            // Advanced
            for (int i = 0; i < 16; i++) Settings.setColorOverride(i, tempHostColors[i]);
            // Every staged colour is written, including ones still equal to the defaults.
            for (Map.Entry<String, Color> entry : tempMonoColors.entrySet()) {
                Settings.setMonoColorOverride(entry.getKey(), entry.getValue());
            }
            // Bindings go out as their raw strings, including the comma-separated lists and the
            // UNBOUND marker.
            for (Map.Entry<String, String> entry : tempKeyBindings.entrySet()) {
                Settings.setKeyBinding(entry.getKey(), entry.getValue());
            }

            // Apply to UI
            parentApp.getTerminalPanel().reloadSettings();
            // Re-theming the dialog picks up a theme change made above without reopening it.
            ThemeManager.applyThemeToWindow(this);
            return true;
        } catch (Exception ex) {
            // Any runtime failure from Settings or the terminal reload lands here, and its message
            // is shown to the user.
            JOptionPane.showMessageDialog(this, "Failed to completely apply settings: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Asks for a target file, confirms any overwrite, pushes the current form into Settings and
     * then asks Settings to write the INI file.
     */
    private void exportConfig() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export Configuration");
        // Suggests j3270.ini in the chooser's starting directory.
        chooser.setSelectedFile(new File("j3270.ini"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("INI Files (*.ini)", "ini");
        chooser.setFileFilter(filter);
        
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The extension check ignores case; for example "Config.INI" is kept as is, while
            // "config" becomes "config.ini".
            if (!file.getName().toLowerCase().endsWith(".ini")) {
                file = new File(file.getAbsolutePath() + ".ini");
            }
            // The existence check runs after the extension is added, so it tests the path that
            // will actually be written.
            if (file.exists()) {
                int res = JOptionPane.showConfirmDialog(this, "File already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                if (res != JOptionPane.YES_OPTION) return;
            }
            try {
                // Apply current UI state to memory so export is accurate
                applySettings();
                // applySettings runs just before this call and its result is not checked; it shows
                // its own error dialog if it fails, and the export still goes ahead.
                Settings.exportToIniFile(file.getAbsolutePath());
                JOptionPane.showMessageDialog(this, "Configuration exported to:\n" + file.getAbsolutePath(), "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Export failed: " + ex.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
