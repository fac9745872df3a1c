/*
 * Checks that FTDft answers the host's file-transfer structured fields only through the Read
 * Modified that follows each one. request() sends a Write Structured Field holding one 0xD0 field,
 * then a Read Modified, and expects exactly one record out for that pair. The test walks through a
 * refused open and then an upload of a three-byte file: open, two data requests and close. A last
 * Read Modified with nothing pending is left to the screen.
 */
package haus.nightmare.lib3270j.ft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.datastream.DataStreamProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTDft joined to a DataStreamProcessor: its replies wait for the host's Read Modified. */
class FTDftTest {

    /**
     * Receives records in order once the test sets the sender, which happens before FTDft is
     * attached.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final DataStreamProcessor processor = new DataStreamProcessor(new ScreenBuffer(24, 80), new EbcdicTranslator("037"));

    /** Feeds a Write Structured Field with one 0xD0 field of the type, then a Read Modified; returns the reply. */
    private byte[] request(int type, byte... body) {
        // The record layout is the command byte, a two-byte field length, 0xD0, a two-byte type,
        // then the body. r[1] stays zero, so the body must keep the length below 256.
        byte[] r = new byte[6 + body.length];
        r[0] = (byte) 0xF3;
        // The length counts itself. For "FT:DATA" it is 12: two length bytes, 0xD0, two type bytes
        // and seven body bytes.
        r[2] = (byte) (5 + body.length);
        r[3] = (byte) 0xD0;
        r[4] = (byte) (type >> 8);
        r[5] = (byte) type;
        System.arraycopy(body, 0, r, 6, body.length);
        processor.processRecord(r, 0, r.length, false);
        int before = sent.size();
        // The reply to the structured field is sent only in response to this Read Modified.
        processor.processRecord(new byte[] {(byte) 0xF6}, 0, 1, false);
        assertEquals(before + 1, sent.size());
        return sent.get(before);
    }

    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    @Test
    void repliesGoOutOnReadModified(@TempDir Path dir) throws Exception {
        processor.setOutputSender(sent::add);
        FTDft dft = new FTDft(processor);
        processor.setFTDft(dft);
        byte[] open = "FT:DATA".getBytes("ISO-8859-1");

        // No transfer set up: the host's Open is refused with the abort code
        assertArrayEquals(bytes(0x88, 0, 9, 0xD0, 0x00, 0x08, 0x69, 0x04, 0x47, 0x00), request(0x0012, open));

        Path local = Files.write(dir.resolve("up.bin"), bytes(0x00, 0xFF, 0x7A));
        FTConfig c = new FTConfig();
        c.setDirection(FTConfig.Direction.SEND);
        c.setLocalFile(local);
        List<String> heard = new ArrayList<>();
        dft.start(c, new FTDft.Listener() {
            @Override public void running() { heard.add("running"); }
            @Override public void bytes(long total) { heard.add("bytes " + total); }
            @Override public void ended(String message) { heard.add(message); }
        });
        // Once a SEND transfer has started, the same open is accepted.
        assertArrayEquals(bytes(0x88, 0, 5, 0xD0, 0x00, 0x09), request(0x0012, open));
        // The first data request returns record number 1 and the file's three bytes.
        assertArrayEquals(bytes(0x88, 0, 0x13, 0xD0, 0x46, 0x05, 0x63, 0x06, 0, 0, 0, 1, 0xC0, 0x80, 0x61, 0, 8,
                0x00, 0xFF, 0x7A), request(0x4611));
        // The second request finds no data left in the file.
        assertArrayEquals(bytes(0x88, 0, 9, 0xD0, 0x46, 0x08, 0x69, 0x04, 0x22, 0x00), request(0x4611));
        assertArrayEquals(bytes(0x88, 0, 5, 0xD0, 0x41, 0x09), request(0x4112));
        // The listener has not reported ended, even after the close reply.
        assertEquals(List.of("running", "bytes 3"), heard);

        // Nothing pending: the Read Modified is the screen's
        processor.processRecord(new byte[] {(byte) 0xF6}, 0, 1, false);
        assertNotEquals((byte) 0x88, sent.get(sent.size() - 1)[0]);
    }
}
