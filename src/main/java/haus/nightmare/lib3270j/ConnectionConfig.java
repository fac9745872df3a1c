package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.security.cert.X509Certificate;

/**
 * What a session connects to and how: host, port, model, TLS, TN3270E, LU, code page and
 * graphics mode.
 */
public class ConnectionConfig {

    /**
     * Asked when the platform's trust check refuses the host's certificate; true accepts it.
     */
    @FunctionalInterface
    public interface CertificateVerifier {
        /**
         * Called during the TLS handshake on the connecting thread; returning false keeps the
         * refusal.
         */
        boolean verify(X509Certificate[] chain, String authType, Exception failure);
    }

    private final String host;
    private final int port;
    private final TerminalModel model;
    private boolean useTls;
    private boolean tlsVerifyCert = true;
    /**
     * Null means a refused certificate always fails the connection.
     */
    private CertificateVerifier certificateVerifier;
    private boolean tn3270eEnabled = true;
    private GraphicsMode graphicsMode = GraphicsMode.NONE;
    private String codePage = "037";
    private String luName;
    /**
     * The dynamic size is only used when the model is dynamic.
     */
    private int dynamicRows = 24;
    private int dynamicCols = 80;
    private boolean printer;
    private String associateLu;

    public ConnectionConfig(String host, int port, TerminalModel model) {
        this(host, port, model, false);
    }

    public ConnectionConfig(String host, int port, TerminalModel model, boolean useTls) {
        this.host = host;
        this.port = port;
        // A null model becomes IBM_3279_2.
        this.model = model != null ? model : TerminalModel.IBM_3279_2;
        this.useTls = useTls;
    }

    /**
     * Reads {@code [L:][LU@]host[:port]}: L: asks for TLS, LU@ names the LU, and a port after the
     * host overrides the given one.
     */
    public static ConnectionConfig parseHostString(String hostString, int port, TerminalModel model) {
        // hostString must not be null. The passed port is kept unless the string ends in a port.
        String s = hostString.trim();
        // Case-insensitive. "L:" with nothing after it is not taken as TLS.
        boolean tls = s.length() > 2 && s.regionMatches(true, 0, "L:", 0, 2);
        if (tls) s = s.substring(2);
        String lu = null;
        // The first '@' splits, so the LU cannot contain '@' but the host part can.
        int at = s.indexOf('@');
        if (at >= 0) {
            // "@host" gives no LU.
            lu = at > 0 ? s.substring(0, at) : null;
            s = s.substring(at + 1);
        }
        // The last colon splits, so earlier colons stay in the host. "L:LU1@host:992" gives TLS,
        // LU "LU1", host "host" and port 992.
        int colon = s.lastIndexOf(':');
        // A leading colon is never a port separator.
        String digits = colon > 0 ? s.substring(colon + 1) : "";
        // Only 1 to 5 digits count as a port; "host:abc" stays the whole host name.
        if (!digits.isEmpty() && digits.length() <= 5 && digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
            port = Integer.parseInt(digits);
            s = s.substring(0, colon);
        }
        ConnectionConfig config = new ConnectionConfig(s, port, model, tls);
        config.setLuName(lu);
        return config;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public TerminalModel getModel() { return model; }
    public boolean isUseTls() { return useTls; }
    public void setUseTls(boolean useTls) { this.useTls = useTls; }
    public boolean isTlsVerifyCert() { return tlsVerifyCert; }
    public void setTlsVerifyCert(boolean verify) { this.tlsVerifyCert = verify; }
    public CertificateVerifier getCertificateVerifier() { return certificateVerifier; }
    public void setCertificateVerifier(CertificateVerifier v) { this.certificateVerifier = v; }
    public boolean isTn3270eEnabled() { return tn3270eEnabled; }
    public void setTn3270eEnabled(boolean enabled) { this.tn3270eEnabled = enabled; }
    public GraphicsMode getGraphicsMode() { return graphicsMode; }
    public void setGraphicsMode(GraphicsMode mode) { this.graphicsMode = mode != null ? mode : GraphicsMode.NONE; }
    public String getCodePage() { return codePage; }
    public void setCodePage(String codePage) { this.codePage = codePage; }
    public String getLuName() { return luName; }
    public void setLuName(String luName) { this.luName = luName; }

    /** True when the model takes its size from setDynamicDimensions. */
    public boolean isDynamicModel() { return model.isDynamic(); }

    public void setDynamicDimensions(int rows, int cols) {
        this.dynamicRows = rows;
        this.dynamicCols = cols;
    }

    /** Alternate screen rows: the model's, or the dynamic size. */
    public int getRows() { return model.isDynamic() ? dynamicRows : model.getRows(); }

    /** Alternate screen columns: the model's, or the dynamic size. */
    public int getCols() { return model.isDynamic() ? dynamicCols : model.getCols(); }

    /** A printer session asks for TN3270E device type IBM-3287-1. */
    public boolean isPrinter() { return printer; }
    public void setPrinter(boolean printer) { this.printer = printer; }

    /** For a printer session: the terminal LU to ASSOCIATE with, or null to CONNECT. */
    public String getAssociateLu() { return associateLu; }
    public void setAssociateLu(String lu) { this.associateLu = lu; }
}
