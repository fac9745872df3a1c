/*
 * Shows a one-line operator information strip for the active 3270 session: connection mode, TLS
 * state, logical unit, input inhibit or insert mode, field type, code page, screen model and
 * cursor position. The constructor builds fixed labels once. setClient attaches a client and
 * applyTheme restyles the bar, and both end by calling updateStatus, which reads the client's
 * connection state, config, OIA, input processor and screen buffer and rewrites the labels.
 * Nothing in the class listens to the client, so callers must call updateStatus again whenever
 * session state changes.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.OIA;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.net.ssl.SSLSession;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The 3270 Operator Information Area (OIA) status bar.
 * Emulates the classic 3270 OIA layout and font, with detailed status labels
 * for connection state, protection status, security, code page, model, and cursor coordinates.
 */
public class StatusBar extends JPanel {
    /**
     * Each label is created once; afterwards only its text, colour and tooltip change.
     */
    private final JLabel connectionStatus;
    private final JLabel tlsStatus;
    private final JLabel luName;
    private final JLabel lockStatus;
    private final JLabel fieldTypeStatus;
    private final JLabel codePageInfo;
    private final JLabel modelInfo;
    private final JLabel cursorPosition;

    /**
     * Null until setClient is called; updateStatus treats null as disconnected.
     */
    private Telnet3270Client client;
    private TerminalPanel terminalPanel;

    /**
     * Labels start with the colour getters that take no theme; updateStatus later recolours them
     * from the current theme.
     */
    public StatusBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(ThemeManager.getStatusBarBg());
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ThemeManager.getStatusBarBorder()));
        setPreferredSize(new Dimension(800, 22));

        Font monoFont = new Font("Monospaced", Font.PLAIN, 12);

        connectionStatus = createLabel("Not Connected", monoFont, ThemeManager.getOiaFgDim());
        tlsStatus = createLabel("", monoFont, ThemeManager.getOiaFgNormal());
        luName = createLabel("", monoFont, ThemeManager.getOiaFgNormal());
        lockStatus = createLabel("", monoFont, ThemeManager.getOiaFgAlert());
        fieldTypeStatus = createLabel("", monoFont, ThemeManager.getOiaFgDim());
        codePageInfo = createLabel("", monoFont, ThemeManager.getOiaFgDim());
        modelInfo = createLabel("", monoFont, ThemeManager.getOiaFgDim());
        cursorPosition = createLabel("001/001 [0000]", monoFont, ThemeManager.getOiaFgNormal());

        // Layout composition of status bar elements
        add(Box.createHorizontalStrut(6));
        add(connectionStatus);
        add(Box.createHorizontalStrut(10));
        add(tlsStatus);
        add(Box.createHorizontalStrut(10));
        add(luName);
        add(Box.createHorizontalStrut(12));
        add(lockStatus);
        add(Box.createHorizontalStrut(10));
        add(fieldTypeStatus);
        
        // Glue absorbs spare width, pushing code page, model and cursor to the right edge while
        // the session labels stay on the left.
        add(Box.createHorizontalGlue());
        
        add(codePageInfo);
        add(Box.createHorizontalStrut(12));
        add(modelInfo);
        add(Box.createHorizontalStrut(12));
        add(cursorPosition);
        add(Box.createHorizontalStrut(6));
    }

    private JLabel createLabel(String text, Font font, Color fg) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(fg);
        return l;
    }

    public void setClient(Telnet3270Client client, TerminalPanel terminalPanel) {
        this.client = client;
        this.terminalPanel = terminalPanel;
        // Refreshes at once so the bar matches the newly attached client without waiting for a
        // later update.
        updateStatus();
    }

    public void applyTheme(UITheme theme) {
        setBackground(ThemeManager.getStatusBarBg(theme));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ThemeManager.getStatusBarBorder(theme)));
        // Background and border use the passed theme, while the label colours set by updateStatus
        // come from ThemeManager's current theme and its no-argument getters.
        updateStatus();
    }

    /**
     * Refreshes the OIA labels by fetching current states from the Telnet3270Client,
     * ScreenBuffer, and InputProcessor.
     */
    public void updateStatus() {
        UITheme t = ThemeManager.getTheme();
        
        // Without a client every label is blanked, and the cursor shows 001/001 without the
        // address suffix the constructor used.
        if (client == null) {
            connectionStatus.setText("Not Connected");
            connectionStatus.setForeground(ThemeManager.getOiaFgDim(t));
            tlsStatus.setText("");
            luName.setText("");
            lockStatus.setText("");
            fieldTypeStatus.setText("");
            codePageInfo.setText("");
            modelInfo.setText("");
            cursorPosition.setText("001/001");
            return;
        }

        ConnectionState state = client.getConnectionState();
        
        // --- 1. Update Connection State ---
        switch (state) {
            // TCP and Telnet negotiation share one Connecting label, and the three NVT modes
            // collapse to NVT; any state not listed shows its enum name in the dim colour.
            case NOT_CONNECTED:
                connectionStatus.setText("Not Connected");
                connectionStatus.setForeground(ThemeManager.getOiaFgDim(t));
                break;
            case TCP_PENDING:
            case TELNET_PENDING:
                connectionStatus.setText("Connecting...");
                connectionStatus.setForeground(ThemeManager.getOiaFgAlert(t));
                break;
            case CONNECTED_3270:
                connectionStatus.setText("TN3270");
                connectionStatus.setForeground(ThemeManager.getOiaStatusSysAvail());
                break;
            case CONNECTED_TN3270E:
                connectionStatus.setText("TN3270E");
                connectionStatus.setForeground(ThemeManager.getOiaStatusSysAvail());
                break;
            case CONNECTED_SSCP:
                connectionStatus.setText("SSCP-LU");
                connectionStatus.setForeground(ThemeManager.getOiaStatusSysAvail());
                break;
            case CONNECTED_NVT:
            case CONNECTED_NVT_CHAR:
            case CONNECTED_E_NVT:
                connectionStatus.setText("NVT");
                connectionStatus.setForeground(ThemeManager.getOiaStatusSysAvail());
                break;
            case CONNECTED_UNBOUND:
                connectionStatus.setText("Unbound");
                connectionStatus.setForeground(ThemeManager.getOiaAttention());
                break;
            default:
                connectionStatus.setText(state.name());
                connectionStatus.setForeground(ThemeManager.getOiaFgDim(t));
                break;
        }

        // --- 2. Update TLS Status ---
        if (state.isConnected() && client.getConfig().isUseTls()) {
            boolean verify = client.getConfig().isTlsVerifyCert();
            SSLSession session = client.getSslSession();
            // Before a session object exists, both tooltip parts fall back to the word TLS, giving
            // "TLS / TLS (Verified)".
            String cipher = session != null ? session.getCipherSuite() : "TLS";
            String protocol = session != null ? session.getProtocol() : "TLS";
            
            if (verify) {
                tlsStatus.setText("\uD83D\uDD12 TLS"); // locked padlock emoji
                tlsStatus.setForeground(ThemeManager.getOiaStatusSysAvail());
                tlsStatus.setToolTipText(protocol + " / " + cipher + " (Verified)");
            } else {
                tlsStatus.setText("\uD83D\uDD13 TLS (Unverified)"); // unlocked padlock emoji
                tlsStatus.setForeground(ThemeManager.getOiaAttention());
                tlsStatus.setToolTipText(protocol + " / " + cipher + " (Verification Bypassed)");
            }
        } else {
            tlsStatus.setText("");
            tlsStatus.setToolTipText(null);
        }

        // --- 3. Update Negotiated LU ---
        String actualLu = "";
        // The LU reported by the Telnet negotiation wins; the configured LU name is the fallback,
        // and if both are null or empty the label is blank.
        if (client.getTelnetFSM() != null && client.getTelnetFSM().getConnectedLu() != null && !client.getTelnetFSM().getConnectedLu().isEmpty()) {
            actualLu = "LU:" + client.getTelnetFSM().getConnectedLu();
        } else if (client.getConfig().getLuName() != null && !client.getConfig().getLuName().isEmpty()) {
            actualLu = "LU:" + client.getConfig().getLuName();
        }
        luName.setText(actualLu);
        luName.setForeground(ThemeManager.getOiaStatusSysAvail());

        // --- 4. Update Protection/Input Locking Status ---
        int inhibited = client.getOIA().getInputInhibited();
        // Every case below reassigns lockColor, so its initial value is never the one applied.
        if (inhibited != OIA.NONE) {
            Color lockColor = ThemeManager.getOiaInputInhibited();
            switch (inhibited) {
                case OIA.SYSTEM:
                    lockStatus.setText("X SYSTEM");
                    lockColor = ThemeManager.getOiaInputInhibited();
                    break;
                case OIA.COMM_CHECK:
                    lockStatus.setText("X COMM");
                    lockColor = ThemeManager.getOiaCommCheck();
                    break;
                case OIA.PROTECTED:
                    lockStatus.setText("X PROT");
                    lockColor = ThemeManager.getOiaInputInhibited();
                    break;
                case OIA.NUMERIC:
                    lockStatus.setText("X NUM");
                    lockColor = ThemeManager.getOiaAttention();
                    break;
                case OIA.OVERFLOW:
                    lockStatus.setText("X >");
                    lockColor = ThemeManager.getOiaAttention();
                    break;
                case OIA.OPERATOR:
                    lockStatus.setText("X OP");
                    lockColor = ThemeManager.getOiaAttention();
                    break;
                // Inhibit codes without their own case get the generic X LOCKED text.
                default:
                    lockStatus.setText("X LOCKED");
                    lockColor = ThemeManager.getOiaInputInhibited();
                    break;
            }
            lockStatus.setForeground(lockColor);
        } else {
            // Keyboard is unlocked
            if (client.getInputProcessor().isInsertMode()) {
                lockStatus.setText("INSERT");
                lockStatus.setForeground(ThemeManager.getOiaStatusSysAvail());
            } else {
                lockStatus.setText("");
            }
        }

        // --- 5. Update Current Field Type ("NUM" or "ALPHA") ---
        if (state.isFullSession() && client.getScreenBuffer().isFormatted()) {
            if (client.getOIA().isNumeric()) {
                fieldTypeStatus.setText("NUM");
                fieldTypeStatus.setForeground(ThemeManager.getOiaFgWarn(t));
            } else {
                fieldTypeStatus.setText("ALPHA");
                fieldTypeStatus.setForeground(ThemeManager.getOiaFgDim(t));
            }
        } else {
            fieldTypeStatus.setText("");
        }

        // --- 6. Update Code Page Information ---
        String cp = client.getCodePage();
        // A code page string such as 037 is shown as CP037; null clears both the text and the
        // tooltip.
        codePageInfo.setText(cp != null ? "CP" + cp : "");
        codePageInfo.setForeground(ThemeManager.getOiaFgDim(t));
        codePageInfo.setToolTipText(cp != null ? "Active EBCDIC Code Page: CP" + cp : null);

        // --- 7. Update Model Details ---
        ScreenBuffer sb = client.getScreenBuffer();
        int rows = sb.getDisplayRows();
        int cols = sb.getDisplayCols();
        
        String modelText;
        // Either the config's dynamic flag or a model marked dynamic gives the IBM-DYNAMIC label;
        // rows and columns always come from the screen buffer's display size.
        if (client.getConfig().isDynamicModel() || (client.getConfig().getModel() != null && client.getConfig().getModel().isDynamic())) {
            modelText = "IBM-DYNAMIC [" + rows + "x" + cols + "]";
        } else {
            // The model's enum name has its underscores replaced by hyphens, so a name like A_B on
            // a 24 by 80 screen shows A-B [24x80].
            modelText = client.getConfig().getModel().name().replace('_', '-') + " [" + rows + "x" + cols + "]";
        }
        modelInfo.setText(modelText);
        modelInfo.setForeground(ThemeManager.getOiaFgDim(t));

        // --- 8. Update Cursor Coordinate Position ---
        int cursorAddr = sb.getCursorAddress();
        // Row and column are shown counting from 1, while the buffer address is shown as stored;
        // e.g. row index 3, column 9 and address 249 display as 004/010 [0249].
        int row = sb.getCursorRow() + 1; // 1-based for display
        int col = sb.getCursorCol() + 1;

        // Zero padding keeps the text the same width for rows and columns below 1000 and addresses
        // below 10000, so the label does not shift as the cursor moves.
        cursorPosition.setText(String.format("%03d/%03d [%04d]", row, col, cursorAddr));
        cursorPosition.setForeground(ThemeManager.getOiaFgNormal(t));
    }
}
