package haus.nightmare.lib3270j.ft;

/** The options of one IND$FILE transfer. */
public class FTConfig {
    public enum HostType { TSO, CMS }
}
