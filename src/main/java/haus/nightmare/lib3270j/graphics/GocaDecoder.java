package haus.nightmare.lib3270j.graphics;

/** Decodes GOCA drawing orders onto a GraphicsPlane. */
public class GocaDecoder {

    public GocaDecoder(GraphicsPlane plane) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setProgramSymbolManager(ProgramSymbolManager psm) { throw new UnsupportedOperationException("TODO"); }
    public void decodeStream(byte[] data, int off, int len) { throw new UnsupportedOperationException("TODO"); }
    public void processProcedureOrders(byte[] data, int off, int len) { throw new UnsupportedOperationException("TODO"); }
    public void resetDefaults() { throw new UnsupportedOperationException("TODO"); }
    public void setGraphicsCursorActive(boolean active) { throw new UnsupportedOperationException("TODO"); }
    public boolean isGraphicsCursorActive() { throw new UnsupportedOperationException("TODO"); }
}
