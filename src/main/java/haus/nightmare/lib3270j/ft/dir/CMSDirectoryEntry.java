package haus.nightmare.lib3270j.ft.dir;

/** A CMS file of a listing. */
public class CMSDirectoryEntry implements HostDirectoryEntry {
    @Override public String getName() { throw new UnsupportedOperationException("TODO"); }
    public String getFilename() { throw new UnsupportedOperationException("TODO"); }
    public String getFiletype() { throw new UnsupportedOperationException("TODO"); }
    public String getFilemode() { throw new UnsupportedOperationException("TODO"); }
    public String getRecfm() { throw new UnsupportedOperationException("TODO"); }
    public int getLrecl() { throw new UnsupportedOperationException("TODO"); }
    public int getNumRecords() { throw new UnsupportedOperationException("TODO"); }
    public String getDate() { throw new UnsupportedOperationException("TODO"); }
    public String getTime() { throw new UnsupportedOperationException("TODO"); }
}
