package haus.nightmare.j3270.ft;

import haus.nightmare.lib3270j.Telnet3270Client;

/** Runs IND$FILE transfers for the program and reports them. */
public class FileTransfer {

    public interface FileTransferCallback {
        void onTransferStarted();

        void onTransferRunning();

        void onBytesTransferred(long bytes);

        void onTransferComplete(String message);

        void onTransferAborted(String reason);
    }

    public FileTransfer(Telnet3270Client client, FileTransferCallback callback) {
    }

    public void cancel() { throw new UnsupportedOperationException("TODO"); }
    public void onScreenUpdated() { throw new UnsupportedOperationException("TODO"); }
    public boolean isTransferActive() { throw new UnsupportedOperationException("TODO"); }
}
