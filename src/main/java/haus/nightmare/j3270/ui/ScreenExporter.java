package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.awt.Component;

/** Saves the screen as text or as a PNG image. */
public final class ScreenExporter {
    private ScreenExporter() {}

    public static void showExportDialog(Component parent, Telnet3270Client client, TerminalPanel panel) { throw new UnsupportedOperationException("TODO"); }
}
