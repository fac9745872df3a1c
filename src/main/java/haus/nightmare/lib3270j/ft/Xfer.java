package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.ft.dir.CMSDirectoryEntry;
import haus.nightmare.lib3270j.ft.dir.TSODirectoryEntry;

import java.util.List;

/** Host directory listings, parsed from listing text or fetched from the host by pattern. */
public class Xfer {

    public Xfer(Telnet3270Client client) {
    }

    public List<TSODirectoryEntry> getTsoDirectory(String patternOrScreenText) { throw new UnsupportedOperationException("TODO"); }
    public List<CMSDirectoryEntry> getCmsDirectory(String patternOrScreenText) { throw new UnsupportedOperationException("TODO"); }
}
