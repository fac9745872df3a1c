package haus.nightmare.j3270.ui;

import java.awt.Frame;

import javax.swing.JDialog;

/** A 3287 printer session for the current host. */
public class PrinterSessionDialog extends JDialog {
    public PrinterSessionDialog(Frame owner, String host, int port, boolean tls) {
        super(owner, "3287 Printer Session", false);
    }
}
