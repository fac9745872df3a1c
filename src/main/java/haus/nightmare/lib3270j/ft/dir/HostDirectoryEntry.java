package haus.nightmare.lib3270j.ft.dir;

/** One file of a host listing. */
public interface HostDirectoryEntry {
    /** The name the host's IND$FILE takes for this file. */
    String getName();
}
