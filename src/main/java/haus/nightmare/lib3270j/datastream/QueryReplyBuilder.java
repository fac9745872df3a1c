package haus.nightmare.lib3270j.datastream;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.graphics.GraphicsMode;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

/**
 * Builds the inbound query reply structured fields (AID 0x88 first) for a Read Partition Query
 * or Query List.
 */
public class QueryReplyBuilder {

    public QueryReplyBuilder(ScreenBuffer screen) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setGraphicsMode(GraphicsMode mode) { throw new UnsupportedOperationException("TODO"); }
    public GraphicsMode getGraphicsMode() { throw new UnsupportedOperationException("TODO"); }

    /** The translator whose code page the Character Sets reply names. */
    public void setTranslator(EbcdicTranslator translator) { throw new UnsupportedOperationException("TODO"); }

    public byte[] buildAllQueryReplies(int cols, int rows, int size) { throw new UnsupportedOperationException("TODO"); }
    public byte[] buildCompleteQueryReplies(int cols, int rows, int size) { throw new UnsupportedOperationException("TODO"); }
    public byte[] buildQueryReplies(byte[] requestList, int cols, int rows, int size) { throw new UnsupportedOperationException("TODO"); }
}
