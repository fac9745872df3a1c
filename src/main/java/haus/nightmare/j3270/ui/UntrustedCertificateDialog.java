package haus.nightmare.j3270.ui;

import java.awt.Component;
import java.security.cert.X509Certificate;

/** Asks the user whether to trust a certificate that the platform's trust check refused. */
public final class UntrustedCertificateDialog {
    private UntrustedCertificateDialog() {}

    public static boolean showPrompt(Component parent, String host, int port, X509Certificate[] chain, Exception error) { throw new UnsupportedOperationException("TODO"); }
}
