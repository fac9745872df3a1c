package haus.nightmare.lib3270j.graphics;

/** Loaded programmed symbol sets, by LCID; loads are staged until committed. */
public class ProgramSymbolManager {

    public ProgramSymbolManager() {
    }

    /** Load Programmed Symbols parameters (structured field 0x06 without its header). */
    public void loadps(byte[] parms) { throw new UnsupportedOperationException("TODO"); }
    public void loadProgrammedSymbolSet(byte[] data, int off, int len) { throw new UnsupportedOperationException("TODO"); }
    public void commitStagedSymbols() { throw new UnsupportedOperationException("TODO"); }
    public ProgramSymbolSet.SymbolSlot getSymbol(int set, int slot) { throw new UnsupportedOperationException("TODO"); }
    public void clearAll() { throw new UnsupportedOperationException("TODO"); }
}
