/*
 * Turns a refused certificate chain into a plain-text summary and shows it in a modal, themed
 * option pane with Accept and Reject buttons, Reject being the initial choice. The pane always
 * runs on the Swing event thread: directly when already there, otherwise through invokeAndWait,
 * which blocks the caller until the user answers. The answer crosses threads in an AtomicBoolean.
 * Interruption, an exception inside the dialog, or closing the pane without a choice all yield
 * false.
 */
package haus.nightmare.j3270.ui;

import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Asks the user whether to trust a certificate that the platform's trust check refused. */
public final class UntrustedCertificateDialog {

    private static final Logger log = Logger.getLogger(UntrustedCertificateDialog.class.getName());

    private UntrustedCertificateDialog() {}

    /**
     * Shows the host, the leaf certificate (subject, issuer, validity, SHA-256 fingerprint) and the
     * error, and returns true only when the user accepts. Called from the connect thread, it runs
     * the dialog on the event thread and waits for the answer.
     */
    public static boolean showPrompt(Component parent, String host, int port, X509Certificate[] chain, Exception error) {
        String text = describe(host, port, chain, error);
        // Starts false, so every path that does not reach the final set means rejection.
        AtomicBoolean accepted = new AtomicBoolean();
        Runnable ask = () -> {
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            ThemeManager.styleTextArea(area);
            JScrollPane scroll = new JScrollPane(area);
            ThemeManager.styleScrollPane(scroll);
            Object[] options = {"Accept", "Reject"};
            JOptionPane pane = new JOptionPane(scroll, JOptionPane.WARNING_MESSAGE,
                    JOptionPane.YES_NO_OPTION, null, options, options[1]);
            JDialog dialog = pane.createDialog(parent, "Untrusted Certificate");
            // Theming happens after createDialog because the dialog's component tree exists only
            // from then on.
            ThemeManager.applyThemeToWindow(dialog);
            dialog.setVisible(true);
            dialog.dispose();
            // getValue returns the chosen option object, or something else when the window is
            // closed, so only a click on Accept matches.
            accepted.set(options[0].equals(pane.getValue()));
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller and the prompt counts as rejected.
                Thread.currentThread().interrupt();
                return false;
            } catch (InvocationTargetException e) {
                // getCause is the exception thrown inside the dialog code, rather than the
                // wrapper.
                log.log(Level.WARNING, "Certificate prompt failed", e.getCause());
                return false;
            }
        }
        return accepted.get();
    }

    /**
     * Only the leaf chain[0] is described. A null or empty chain gets a single line instead, and a
     * null error prints "unknown".
     */
    private static String describe(String host, int port, X509Certificate[] chain, Exception error) {
        StringBuilder sb = new StringBuilder("The certificate of " + host + ":" + port + " is not trusted.\n\n");
        if (chain != null && chain.length > 0) {
            X509Certificate leaf = chain[0];
            sb.append("Subject:     ").append(leaf.getSubjectX500Principal().getName()).append('\n');
            sb.append("Issuer:      ").append(leaf.getIssuerX500Principal().getName()).append('\n');
            sb.append("Valid from:  ").append(leaf.getNotBefore()).append('\n');
            sb.append("Valid until: ").append(leaf.getNotAfter()).append('\n');
            sb.append("SHA-256:     ").append(fingerprint(leaf)).append('\n');
        } else {
            sb.append("The host sent no certificate.\n");
        }
        sb.append("\nError: ").append(error != null ? error.getMessage() : "unknown").append("\n\n");
        sb.append("Accept this certificate for this connection?");
        return sb.toString();
    }

    /** The certificate's SHA-256 digest as colon-separated hex bytes. */
    private static String fingerprint(X509Certificate cert) {
        try {
            StringBuilder sb = new StringBuilder();
            // The digest covers the DER encoding. Each byte becomes two upper-case hex digits
            // joined by colons, so 0x0A, 0xFF gives "0A:FF" and 32 bytes give 95 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            // The text is returned instead of throwing, so the prompt still shows.
            return "(unavailable: " + e.getMessage() + ")";
        }
    }
}
