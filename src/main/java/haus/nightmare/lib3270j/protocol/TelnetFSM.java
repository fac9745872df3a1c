package haus.nightmare.lib3270j.protocol;

/**
 * The telnet option negotiation of a TN3270 (RFC 1576) or TN3270E (RFC 2355) session: BINARY,
 * EOR, TERMINAL-TYPE, TN3270E device type and functions, and the LU the host assigned.
 */
public class TelnetFSM {

    /** The LU name the host assigned (TN3270E DEVICE-TYPE IS ... CONNECT), or null. */
    public String getConnectedLu() { throw new UnsupportedOperationException("TODO"); }
}
