/*
 * Holds one row of a CMS file listing as Xfer builds it from a matched LISTFILE line: the three
 * name parts, record format, record length, record count, and the listing's date and time. getName
 * joins the name parts with single spaces for IND$FILE.
 */
package haus.nightmare.lib3270j.ft.dir;

/** A CMS file of a listing. */
public class CMSDirectoryEntry implements HostDirectoryEntry {

    private final String filename;
    private final String filetype;
    private final String filemode;
    /**
     * In a parsed row this is F or V.
     */
    private final String recfm;
    private final int lrecl;
    private final int numRecords;
    /**
     * The date and time stay as the listing's text and are not parsed. The listing's block count
     * is not kept.
     */
    private final String date;
    private final String time;

    public CMSDirectoryEntry(String filename, String filetype, String filemode, String recfm,
                             int lrecl, int numRecords, String date, String time) {
        this.filename = filename;
        this.filetype = filetype;
        this.filemode = filemode;
        this.recfm = recfm;
        this.lrecl = lrecl;
        this.numRecords = numRecords;
        this.date = date;
        this.time = time;
    }

    /** "fn ft fm", as IND$FILE takes it. */
    @Override public String getName() { return filename + " " + filetype + " " + filemode; }
    public String getFilename() { return filename; }
    public String getFiletype() { return filetype; }
    public String getFilemode() { return filemode; }
    public String getRecfm() { return recfm; }
    public int getLrecl() { return lrecl; }
    public int getNumRecords() { return numRecords; }
    public String getDate() { return date; }
    public String getTime() { return time; }
}
