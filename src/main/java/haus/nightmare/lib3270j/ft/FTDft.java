package haus.nightmare.lib3270j.ft;

import haus.nightmare.lib3270j.datastream.DataStreamProcessor;

/** The DFT protocol of IND$FILE over structured field 0xD0. */
public class FTDft {

    public FTDft(DataStreamProcessor processor) {
    }

    /** True when the transfer answered a Read Modified in place of the screen. */
    public boolean readModified() { return false; }

    public void processStructuredField(byte[] data, int pos, int len) { throw new UnsupportedOperationException("TODO"); }
}
