package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Saves the screen as text or as a PNG image. */
public final class ScreenExporter {
    private ScreenExporter() {}

    /** Asks for a file and saves the screen there: a PNG image for *.png, plain text otherwise. */
    public static void showExportDialog(Component parent, Telnet3270Client client, TerminalPanel panel) {
        // Without a session there is no screen buffer to read, so no file dialog is shown at all.
        if (client == null) {
            JOptionPane.showMessageDialog(parent, "There is no session screen to save.", "Save Screen",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Screen As");
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("Text (*.txt)", "txt"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG image (*.png)", "png"));
        chooser.setSelectedFile(new File("screen.txt"));
        ThemeManager.applyTheme(chooser);
        // Cancel or close leaves no file behind.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        // A chosen type decides the format: its extension is added to a name without it.
        if (chooser.getFileFilter() instanceof FileNameExtensionFilter type && !type.accept(file)) {
            // The filter's first extension is appended whenever the name fails the chosen filter,
            // so "screen.txt" saved under the PNG filter becomes "screen.txt.png" and is written
            // as an image.
            file = new File(file.getPath() + "." + type.getExtensions()[0]);
        }
        try {
            save(file, client, panel);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Could not save the screen: " + e.getMessage(),
                    "Save Screen", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Writes the panel as painted (*.png) or the screen's rows as lines of text. */
    static void save(File file, Telnet3270Client client, TerminalPanel panel) throws IOException {
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
            // A panel that was never laid out has width 0, and a BufferedImage cannot be 0 pixels
            // wide, so it is sized to its preferred size first.
            if (panel.getWidth() == 0) panel.setSize(panel.getPreferredSize());
            BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            try {
                panel.paint(g);
            } finally {
                g.dispose();
            }
            ImageIO.write(img, "png", file);
            return;
        }
        // The rows as shown: the text of a hidden field (a password) is not written out.
        ScreenBuffer sb = client.getScreenBuffer();
        StringBuilder text = new StringBuilder();
        // Columns, attributes, cells and text are read under one lock so they all describe the
        // same screen.
        synchronized (sb.getRenderLock()) {
            int cols = sb.getDisplayCols();
            int[] fas = sb.getDisplayFieldAttributes();
            ExtendedAttribute[] cells = sb.getDisplaySnapshot();
            // One character per address, so index i in the string matches cell i and attribute i.
            String screen = client.getPS().getString(0, fas.length);
            for (int i = 0; i < fas.length; i++) {
                // A right half of a double-byte character adds nothing, as in Copy.
                if (cells[i].db != 2) text.append(DS3270Constants.faIsHidden(fas[i]) ? ' ' : screen.charAt(i));
                // A line break after every cols cells, e.g. with 80 columns after addresses 79,
                // 159 and so on.
                if ((i + 1) % cols == 0) text.append(System.lineSeparator());
            }
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
