package haus.nightmare.j3270.ft;

import java.awt.Frame;

import javax.swing.JDialog;

/** The options of a transfer and the button that starts it. */
public class FileTransferDialog extends JDialog {
    public FileTransferDialog(Frame owner, FileTransfer transfer) {
        super(owner, "File Transfer", true);
    }
}
