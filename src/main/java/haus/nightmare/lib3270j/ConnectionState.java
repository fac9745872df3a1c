package haus.nightmare.lib3270j;

/**
 * The states a session goes through, from the TCP connect to a 3270, SSCP-LU or NVT session.
 */
public enum ConnectionState {
    NOT_CONNECTED,
    TCP_PENDING,
    TELNET_PENDING,
    CONNECTED_3270,
    CONNECTED_TN3270E,
    CONNECTED_SSCP,
    CONNECTED_NVT,
    CONNECTED_NVT_CHAR,
    CONNECTED_E_NVT,
    CONNECTED_UNBOUND;

    /** A 3270 session that takes keystrokes. */
    public boolean isFullSession() {
        // The only states in which keystrokes go through the 3270 data stream.
        return this == CONNECTED_3270 || this == CONNECTED_TN3270E;
    }

    /** True once the telnet session is up, whatever it carries. */
    public boolean isConnected() {
        // Relies on declaration order: every state from CONNECTED_3270 on counts as connected, so
        // new connected states must be declared after it.
        return ordinal() >= CONNECTED_3270.ordinal();
    }
}
