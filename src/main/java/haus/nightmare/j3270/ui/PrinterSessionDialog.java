/*
 * Connect builds a printer-mode ConnectionConfig from the host, port and TLS flag given at
 * construction plus the code page and certificate setting from Settings, creates a new
 * Telnet3270Client and connects it on a daemon thread. Print lines, page ends and connection
 * events arrive on the session's threads and are passed to the EDT with invokeLater before they
 * touch the text area, the status label or the fields. The client field marks the current session:
 * state and LU events from any other session are dropped, and ended() resets the controls only for
 * the current one. Disconnect, an error or a close by the host clears the session and unlocks the
 * LU choice for the next Connect.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.printer.PrintSCS3270;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A 3287 printer session for the current host: connects a printer LU (by name, or the one
 * associated with a terminal LU) and shows what it prints as text, page ends as a separator line.
 * Closing the window only hides it, so the session keeps printing; dispose() disconnects.
 */
public class PrinterSessionDialog extends JDialog {

    private static final Logger log = Logger.getLogger(PrinterSessionDialog.class.getName());
    /** The line that stands for a form feed in the output. */
    private static final String PAGE_SEPARATOR = "-------------------- form feed --------------------";

    /**
     * May be null or empty when the terminal has no connection, in which case connect() refuses
     * and shows why in the status line.
     */
    private final String host;
    private final int port;
    private final boolean tls;

    private final JRadioButton associateRadio = new JRadioButton("Associate with terminal LU", true);
    private final JRadioButton printerRadio = new JRadioButton("Printer LU");
    private final JTextField luField = new JTextField(12);
    private final JButton connectButton = new JButton("Connect");
    private final JButton disconnectButton = new JButton("Disconnect");
    private final JLabel statusLabel = new JLabel("Not connected");
    /**
     * 24 rows by 82 columns sets the preferred size that pack() uses, leaving room for an
     * 80-column print line.
     */
    private final JTextArea output = new JTextArea(24, 82);

    /** The session, null when none is up; touched on the EDT only. */
    private Telnet3270Client client;
    /**
     * The LU text "name (device type)" once TN3270E negotiation reports it; null before that and
     * after the session ends.
     */
    private String lu;

    /**
     * Not modal, so the terminal window stays usable while the printer session runs.
     */
    public PrinterSessionDialog(Frame owner, String host, int port, boolean tls) {
        super(owner, "3287 Printer Session", false);
        this.host = host;
        this.port = port;
        this.tls = tls;
        buildUI();
        pack();
        setLocationRelativeTo(owner);
    }

    private void buildUI() {
        JPanel core = new JPanel(new BorderLayout(8, 8));
        core.setBorder(new EmptyBorder(10, 12, 10, 12));
        Font labelFont = new Font("SansSerif", Font.PLAIN, 13);

        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.setOpaque(false);
        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        form.setOpaque(false);
        JLabel hostLabel = new JLabel("Host: " + (host == null || host.isEmpty() ? "(none)" : host + ":" + port)
                + (tls ? " [TLS]" : ""));
        hostLabel.setFont(labelFont);
        ButtonGroup group = new ButtonGroup();
        group.add(associateRadio);
        group.add(printerRadio);
        ThemeManager.styleRadioButton(associateRadio);
        ThemeManager.styleRadioButton(printerRadio);
        associateRadio.setToolTipText("The LU shown on the terminal's status bar");
        printerRadio.setToolTipText("A printer LU by name; empty takes any free printer LU");
        luField.setFont(new Font("Monospaced", Font.PLAIN, 13));
        ThemeManager.styleTextField(luField);
        ThemeManager.styleButton(connectButton, ThemeManager.ButtonVariant.PRIMARY);
        ThemeManager.styleButton(disconnectButton, ThemeManager.ButtonVariant.DEFAULT);
        connectButton.addActionListener(e -> connect());
        disconnectButton.addActionListener(e -> disconnect());
        // Disabled until a session exists; setButtons later switches this and the connect controls
        // as a pair.
        disconnectButton.setEnabled(false);
        form.add(hostLabel);
        form.add(associateRadio);
        form.add(printerRadio);
        form.add(luField);
        form.add(connectButton);
        form.add(disconnectButton);
        top.add(form, BorderLayout.CENTER);
        statusLabel.setFont(labelFont);
        top.add(statusLabel, BorderLayout.SOUTH);
        core.add(top, BorderLayout.NORTH);

        output.setEditable(false);
        output.setFont(new Font("Monospaced", Font.PLAIN, 12));
        ThemeManager.styleTextArea(output);
        JScrollPane scroll = new JScrollPane(output);
        ThemeManager.styleScrollPane(scroll);
        core.add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bottom.setOpaque(false);
        JButton saveButton = new JButton("Save Output...");
        ThemeManager.styleButton(saveButton, ThemeManager.ButtonVariant.DEFAULT);
        saveButton.addActionListener(e -> saveOutput());
        bottom.add(saveButton);
        core.add(bottom, BorderLayout.SOUTH);

        setContentPane(core);
        ThemeManager.applyThemeToWindow(this);
        getRootPane().setDefaultButton(connectButton);
    }

    private void connect() {
        // The LU name is upper-cased; an empty name is allowed for a printer LU but refused when
        // associating.
        String name = luField.getText().trim().toUpperCase();
        if (host == null || host.isEmpty()) {
            showStatus("No host: connect the terminal session first", true);
            return;
        }
        if (associateRadio.isSelected() && name.isEmpty()) {
            showStatus("Enter the terminal LU to associate with", true);
            return;
        }
        ConnectionConfig config = new ConnectionConfig(host, port, TerminalModel.IBM_3279_2, tls);
        config.setPrinter(true);
        config.setCodePage(Settings.getCodePage());
        // The same certificate check setting as the auto-connect session.
        config.setTlsVerifyCert(Settings.getAutoConnectVerifyCert());
        // The prompt is owned by this dialog and is called from within c.connect(), which runs on
        // the connect thread.
        config.setCertificateVerifier((chain, authType, ex) ->
                UntrustedCertificateDialog.showPrompt(this, host, port, chain, ex));
        // Associate sends the terminal LU to pair with; a printer LU sets the LU name, and an
        // empty name sets neither.
        if (associateRadio.isSelected()) {
            config.setAssociateLu(name);
        } else if (!name.isEmpty()) {
            config.setLuName(name);
        }
        Telnet3270Client c = new Telnet3270Client(config);
        // Each session gets its own listener bound to it, so its events can be matched against the
        // current client.
        c.addConnectionListener(new SessionListener(c));
        c.getDataStreamProcessor().getEmbeddedScsProcessor().addPrintListener(new PrintSCS3270.PrintListener() {
            @Override
            public void onLine(String line) {
                // The text area is touched only on the EDT, so each printed line is appended
                // there.
                SwingUtilities.invokeLater(() -> output.append(line + "\n"));
            }

            @Override
            public void onPageEnd() {
                SwingUtilities.invokeLater(() -> output.append(PAGE_SEPARATOR + "\n"));
            }
        });
        // Set before the connect thread starts, so the first events of this session pass the
        // session == client checks.
        client = c;
        lu = null;
        setButtons(true);
        showStatus("Connecting to " + host + ":" + port + "...", false);
        // connect() blocks on the socket (and may ask about a certificate): off the EDT.
        Thread t = new Thread(() -> {
            try {
                c.connect();
            } catch (IOException ex) {
                // The session has told its listener, which shows the error.
                log.warning("Printer session connect failed: " + ex.getMessage());
            }
        }, "printer-session-connect");
        // A daemon thread, so a connect that hangs cannot keep the JVM running after the windows
        // close.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The field is cleared before c.disconnect(), so the NOT_CONNECTED event that follows is
     * dropped by the listener instead of being shown as a disconnect by the host. With no session
     * it only resets the controls.
     */
    private void disconnect() {
        Telnet3270Client c = client;
        client = null;
        lu = null;
        setButtons(false);
        showStatus("Not connected", false);
        if (c != null) {
            c.disconnect();
        }
    }

    /** The session c is over; the message says why. */
    private void ended(Telnet3270Client c, String message) {
        // Only the current session resets the controls; a message from an older one still reaches
        // the status line.
        if (c == client) {
            client = null;
            lu = null;
            setButtons(false);
        }
        showStatus(message, true);
    }

    /**
     * True locks the LU choice and Connect and enables Disconnect; false does the reverse.
     */
    private void setButtons(boolean sessionUp) {
        connectButton.setEnabled(!sessionUp);
        disconnectButton.setEnabled(sessionUp);
        associateRadio.setEnabled(!sessionUp);
        printerRadio.setEnabled(!sessionUp);
        luField.setEnabled(!sessionUp);
    }

    private void showStatus(String text, boolean alert) {
        statusLabel.setText(text);
        statusLabel.setForeground(alert ? ThemeManager.getOiaFgAlert() : ThemeManager.getOiaFgNormal());
    }

    private void saveOutput() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Printer Output");
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // Writes the whole text area, separator lines included, as UTF-8; an existing file of
            // that name is overwritten.
            Files.writeString(chooser.getSelectedFile().toPath(), output.getText(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Could not save: " + ex.getMessage(), "Save Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Disconnects the printer session, then disposes of the dialog. */
    @Override
    public void dispose() {
        // Disconnecting first ends the session, which a close by the title bar alone would leave
        // running.
        disconnect();
        super.dispose();
    }

    /** Shows one session's state and LU; its events arrive on the session's threads. */
    private final class SessionListener implements ConnectionListener {
        private final Telnet3270Client session;

        SessionListener(Telnet3270Client session) {
            this.session = session;
        }

        @Override
        public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
            SwingUtilities.invokeLater(() -> {
                // Drops events from a session that Disconnect or a newer Connect has replaced.
                if (session != client) return;
                if (newState == ConnectionState.NOT_CONNECTED) {
                    // Disconnect clears the client before disconnecting, so a current session that
                    // reaches NOT_CONNECTED was closed from the host side.
                    ended(session, "Disconnected by the host");
                } else {
                    showStatus("State: " + newState + (lu != null ? "    LU: " + lu : ""), false);
                }
            });
        }

        @Override
        public void onConnectionError(String message) {
            // A session closed by Disconnect reports no error, so every error is news.
            SwingUtilities.invokeLater(() -> ended(session, "Error: " + message));
        }

        @Override
        public void onTN3270ENegotiated(String deviceType, String luName) {
            SwingUtilities.invokeLater(() -> {
                if (session != client) return;
                // For example luName "PRT1" and deviceType "IBM-3287-1" give "PRT1 (IBM-3287-1)",
                // which later state lines also show.
                lu = luName + " (" + deviceType + ")";
                showStatus("State: " + session.getConnectionState() + "    LU: " + lu, false);
            });
        }
    }
}
