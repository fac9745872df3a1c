package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ft.FTDft;
import haus.nightmare.lib3270j.ft.Xfer;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.listener.ScreenUpdateListener;
import haus.nightmare.lib3270j.protocol.TelnetFSM;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.IOException;

import javax.net.ssl.SSLSession;

/**
 * A TN3270 / TN3270E client session: the socket (TLS when asked), the telnet negotiation on a
 * reader thread, and the data stream processor, screen, keyboard and OIA that it joins.
 */
public class Telnet3270Client {

    public Telnet3270Client(ConnectionConfig config) {
        throw new UnsupportedOperationException("TODO");
    }

    public void connect() throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void disconnect() { throw new UnsupportedOperationException("TODO"); }
    public boolean isConnected() { throw new UnsupportedOperationException("TODO"); }
    public ConnectionState getConnectionState() { throw new UnsupportedOperationException("TODO"); }

    public void addConnectionListener(ConnectionListener l) { throw new UnsupportedOperationException("TODO"); }
    public void removeConnectionListener(ConnectionListener l) { throw new UnsupportedOperationException("TODO"); }
    public void addScreenUpdateListener(ScreenUpdateListener l) { throw new UnsupportedOperationException("TODO"); }
    public void removeScreenUpdateListener(ScreenUpdateListener l) { throw new UnsupportedOperationException("TODO"); }

    public ConnectionConfig getConfig() { throw new UnsupportedOperationException("TODO"); }
    public ScreenBuffer getScreenBuffer() { throw new UnsupportedOperationException("TODO"); }
    public DataStreamProcessor getDataStreamProcessor() { throw new UnsupportedOperationException("TODO"); }
    public InputProcessor getInputProcessor() { throw new UnsupportedOperationException("TODO"); }
    public ECLPS getPS() { throw new UnsupportedOperationException("TODO"); }
    public ECLFieldList getFieldList() { throw new UnsupportedOperationException("TODO"); }
    public OIA getOIA() { throw new UnsupportedOperationException("TODO"); }
    public TelnetFSM getTelnetFSM() { throw new UnsupportedOperationException("TODO"); }
    /** The TLS session, or null without TLS. */
    public SSLSession getSslSession() { throw new UnsupportedOperationException("TODO"); }
    public String getCodePage() { throw new UnsupportedOperationException("TODO"); }
    /** Switches the translator of the processor, keyboard, screen and query replies. */
    public void setCodePage(String codePage) { throw new UnsupportedOperationException("TODO"); }
    /** The IND$FILE transfer of this session (DFT), joined to the processor. */
    public FTDft getFTDft() { throw new UnsupportedOperationException("TODO"); }
    /** Host directory listings. */
    public Xfer getXfer() { throw new UnsupportedOperationException("TODO"); }

    /** Types text at the cursor and runs each bracketed mnemonic, e.g. "USER[tab]PW[enter]". */
    public void sendKeys(String keys) { throw new UnsupportedOperationException("TODO"); }
    public void sendEnter() { throw new UnsupportedOperationException("TODO"); }
    public void sendClear() { throw new UnsupportedOperationException("TODO"); }
    public void reset() { throw new UnsupportedOperationException("TODO"); }
    public void eraseInput() { throw new UnsupportedOperationException("TODO"); }
    /** ATTN: telnet BREAK (IAC BRK). */
    public void attn() { throw new UnsupportedOperationException("TODO"); }
    /** SYSREQ: IAC IP in TN3270E with the SYSREQ function, else the System Request AID (0xF0). */
    public void sysReq() { throw new UnsupportedOperationException("TODO"); }
    public void cursorSelect() { throw new UnsupportedOperationException("TODO"); }
}
