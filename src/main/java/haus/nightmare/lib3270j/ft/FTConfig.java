package haus.nightmare.lib3270j.ft;

import java.nio.file.Path;

/**
 * The options of one IND$FILE transfer: the host type, the direction, the two files, the ASCII /
 * CRLF / APPEND flags and the data set attributes that IND$FILE takes when it creates the host file.
 * A zero number or a null record format leaves that attribute to the host.
 */
public class FTConfig {

    public enum HostType { TSO, CMS }

    /** SEND puts the local file on the host (IND$FILE PUT); RECEIVE gets a host file (GET). */
    public enum Direction { SEND, RECEIVE }

    /** The unit of a TSO SPACE allocation. */
    public enum SpaceUnit { TRACKS, CYLINDERS }

    /**
     * The defaults are a TSO download (GET into the local file).
     */
    private HostType hostType = HostType.TSO;
    private Direction direction = Direction.RECEIVE;
    /**
     * FTDft opens this path when the host opens the data channel. A null path ends the transfer
     * with an abort reply.
     */
    private Path localFile;
    private String hostFile;
    private boolean ascii;
    private boolean crlf;
    /**
     * This is honoured only when receiving: the local file is opened for append rather than
     * truncated.
     */
    private boolean append;
    private String recfm;
    private int lrecl;
    private int blksize;
    private int spacePrimary;
    private int spaceSecondary;
    /**
     * The unit applies only when spacePrimary is above 0.
     */
    private SpaceUnit spaceUnit = SpaceUnit.TRACKS;

    public HostType getHostType() { return hostType; }
    public void setHostType(HostType hostType) { this.hostType = hostType; }
    public Direction getDirection() { return direction; }
    public void setDirection(Direction direction) { this.direction = direction; }
    public Path getLocalFile() { return localFile; }
    public void setLocalFile(Path localFile) { this.localFile = localFile; }
    public String getHostFile() { return hostFile; }
    public void setHostFile(String hostFile) { this.hostFile = hostFile; }
    public boolean isAscii() { return ascii; }
    public void setAscii(boolean ascii) { this.ascii = ascii; }
    public boolean isCrlf() { return crlf; }
    public void setCrlf(boolean crlf) { this.crlf = crlf; }
    public boolean isAppend() { return append; }
    public void setAppend(boolean append) { this.append = append; }
    /** F, V or U (U on TSO only), or null for the host's default. */
    public String getRecfm() { return recfm; }
    public void setRecfm(String recfm) { this.recfm = recfm; }
    public int getLrecl() { return lrecl; }
    public void setLrecl(int lrecl) { this.lrecl = lrecl; }
    /** TSO only. */
    public int getBlksize() { return blksize; }
    public void setBlksize(int blksize) { this.blksize = blksize; }
    /** TSO only: SPACE(primary[,secondary]) in the space unit; no SPACE when primary is 0. */
    public int getSpacePrimary() { return spacePrimary; }
    public void setSpacePrimary(int spacePrimary) { this.spacePrimary = spacePrimary; }
    public int getSpaceSecondary() { return spaceSecondary; }
    public void setSpaceSecondary(int spaceSecondary) { this.spaceSecondary = spaceSecondary; }
    public SpaceUnit getSpaceUnit() { return spaceUnit; }
    public void setSpaceUnit(SpaceUnit spaceUnit) { this.spaceUnit = spaceUnit; }
}
