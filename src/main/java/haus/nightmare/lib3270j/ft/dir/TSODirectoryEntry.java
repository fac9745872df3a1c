/*
 * Holds one row of a TSO data set listing as Xfer builds it from a matched DSLIST line: the name,
 * volume, record format and four counts. getName gives the bare data set name for IND$FILE.
 */
package haus.nightmare.lib3270j.ft.dir;

/** A TSO data set of a listing. */
public class TSODirectoryEntry implements HostDirectoryEntry {

    private final String datasetName;
    /**
     * In a parsed row this is one to six non-blank characters.
     */
    private final String volume;
    /**
     * In a parsed row this is F, V or U, then up to two of B, A, M and S, for example FB or VBA.
     */
    private final String recfm;
    private final int lrecl;
    private final int blksize;
    private final int tracksAllocated;
    private final int extents;

    public TSODirectoryEntry(String datasetName, String volume, String recfm, int lrecl, int blksize,
                             int tracksAllocated, int extents) {
        this.datasetName = datasetName;
        this.volume = volume;
        this.recfm = recfm;
        this.lrecl = lrecl;
        this.blksize = blksize;
        this.tracksAllocated = tracksAllocated;
        this.extents = extents;
    }

    /** The data set name, as IND$FILE takes it (quoted there). */
    @Override public String getName() { return datasetName; }
    public String getDatasetName() { return datasetName; }
    public String getVolume() { return volume; }
    public String getRecfm() { return recfm; }
    public int getLrecl() { return lrecl; }
    public int getBlksize() { return blksize; }
    public int getTracksAllocated() { return tracksAllocated; }
    public int getExtents() { return extents; }
}
