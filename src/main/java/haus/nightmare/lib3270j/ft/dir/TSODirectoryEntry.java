package haus.nightmare.lib3270j.ft.dir;

/** A TSO data set of a listing. */
public class TSODirectoryEntry implements HostDirectoryEntry {
    @Override public String getName() { throw new UnsupportedOperationException("TODO"); }
    public String getDatasetName() { throw new UnsupportedOperationException("TODO"); }
    public String getVolume() { throw new UnsupportedOperationException("TODO"); }
    public String getRecfm() { throw new UnsupportedOperationException("TODO"); }
    public int getLrecl() { throw new UnsupportedOperationException("TODO"); }
    public int getBlksize() { throw new UnsupportedOperationException("TODO"); }
    public int getTracksAllocated() { throw new UnsupportedOperationException("TODO"); }
    public int getExtents() { throw new UnsupportedOperationException("TODO"); }
}
