package haus.nightmare.lib3270j.listener;

import haus.nightmare.lib3270j.ConnectionState;

/** Hears a session's state changes, its errors and the TN3270E negotiation. */
public interface ConnectionListener {
    /**
     * Called with the state before and after each change.
     */
    void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

    void onConnectionError(String message);

    /**
     * Called once TN3270E has settled the device type and the LU name.
     */
    void onTN3270ENegotiated(String deviceType, String luName);
}
