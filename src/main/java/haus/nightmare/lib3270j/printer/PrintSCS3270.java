package haus.nightmare.lib3270j.printer;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

/**
 * A 3287 printer: SCS data and LU3 screen prints become text lines and pages, handed to whoever
 * listens.
 */
public class PrintSCS3270 {

    /** Hears each finished line and the end of each page. */
    public interface PrintListener {
        void onLine(String line);

        void onPageEnd();
    }

    public PrintSCS3270(EbcdicTranslator translator) {
    }

    public void addPrintListener(PrintListener l) { throw new UnsupportedOperationException("TODO"); }

    public void processHostData(byte[] data, int off, int len) { throw new UnsupportedOperationException("TODO"); }

    /** Prints an LU3 buffer: its rows as lines (as a Write with start-print asks). */
    public void printScreen(ScreenBuffer screen) { throw new UnsupportedOperationException("TODO"); }
}
