package haus.nightmare.j3270.ui;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;

/** Paints the 3270 screen and takes the keyboard and mouse. */
public class TerminalPanel extends JPanel implements Printable {

    public enum CursorStyle { BLOCK, UNDERLINE }

    public static final Color[] DEFAULT_HOST_COLORS = new Color[16];
    public static final Color DEFAULT_MONO_NORMAL = Color.GREEN;
    public static final Color DEFAULT_MONO_INTENSIFY = Color.WHITE;
    public static final Color DEFAULT_MONO_PROTECTED = Color.CYAN;
    public static final Color DEFAULT_MONO_PROTECTED_HIGH = Color.WHITE;
    public static final Color DEFAULT_BG_COLOR = Color.BLACK;

    public TerminalPanel() {
    }

    public void setClient(Telnet3270Client client) { throw new UnsupportedOperationException("TODO"); }
    public void refreshScreen() { throw new UnsupportedOperationException("TODO"); }
    public void guardedPack() { throw new UnsupportedOperationException("TODO"); }
    public void dispose() { throw new UnsupportedOperationException("TODO"); }
    public void reloadSettings() { throw new UnsupportedOperationException("TODO"); }
    public int getFontSize() { throw new UnsupportedOperationException("TODO"); }
    public void setFontSize(int size) { throw new UnsupportedOperationException("TODO"); }
    public CursorStyle getCursorStyle() { throw new UnsupportedOperationException("TODO"); }
    public void setCursorStyle(CursorStyle s) { throw new UnsupportedOperationException("TODO"); }
    public boolean isCrosshairRulerEnabled() { throw new UnsupportedOperationException("TODO"); }
    public void setCrosshairRulerEnabled(boolean b) { throw new UnsupportedOperationException("TODO"); }
    public void toggleLightPen() { throw new UnsupportedOperationException("TODO"); }
    public void copySelection() { throw new UnsupportedOperationException("TODO"); }
    public void pasteClipboard() { throw new UnsupportedOperationException("TODO"); }
    public void pasteLineWrap(String text, int margin, boolean wrap) { throw new UnsupportedOperationException("TODO"); }
    public void selectAll() { throw new UnsupportedOperationException("TODO"); }
    public void clearSelection() { throw new UnsupportedOperationException("TODO"); }
    public void setSelectionRange(int start, int end) { throw new UnsupportedOperationException("TODO"); }
    public void setSearchHighlight(int addr, int length) { throw new UnsupportedOperationException("TODO"); }
    public void clearSearchHighlight() { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int print(Graphics g, PageFormat pf, int page) { throw new UnsupportedOperationException("TODO"); }
}
