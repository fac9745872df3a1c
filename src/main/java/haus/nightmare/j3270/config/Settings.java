package haus.nightmare.j3270.config;

import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.Color;
import java.io.IOException;

/** The program's settings, kept in one per-user INI file that every setter saves. */
public final class Settings {

    private Settings() {}

    /** What the program does at a start without a host on the command line. */
    public enum StartupBehavior { SHOW_CONNECT, AUTO_CONNECT, DO_NOTHING }

    public static UITheme getJavaUiTheme() { throw new UnsupportedOperationException("TODO"); }
    public static void setJavaUiTheme(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static String getCodePage() { throw new UnsupportedOperationException("TODO"); }
    public static void setCodePage(String cp) { throw new UnsupportedOperationException("TODO"); }
    public static GraphicsMode getGraphicsMode() { throw new UnsupportedOperationException("TODO"); }
    public static void setGraphicsMode(GraphicsMode m) { throw new UnsupportedOperationException("TODO"); }
    public static StartupBehavior getStartupBehavior() { throw new UnsupportedOperationException("TODO"); }
    public static void setStartupBehavior(StartupBehavior b) { throw new UnsupportedOperationException("TODO"); }
    public static String getAutoConnectHost() { throw new UnsupportedOperationException("TODO"); }
    public static void setAutoConnectHost(String h) { throw new UnsupportedOperationException("TODO"); }
    public static int getAutoConnectPort() { throw new UnsupportedOperationException("TODO"); }
    public static void setAutoConnectPort(int p) { throw new UnsupportedOperationException("TODO"); }
    public static boolean getAutoConnectTls() { throw new UnsupportedOperationException("TODO"); }
    public static void setAutoConnectTls(boolean b) { throw new UnsupportedOperationException("TODO"); }
    public static boolean getAutoConnectVerifyCert() { throw new UnsupportedOperationException("TODO"); }
    public static void setAutoConnectVerifyCert(boolean b) { throw new UnsupportedOperationException("TODO"); }
    public static boolean getAutoConnectTn3270e() { throw new UnsupportedOperationException("TODO"); }
    public static int getDynamicRows() { throw new UnsupportedOperationException("TODO"); }
    public static void setDynamicRows(int r) { throw new UnsupportedOperationException("TODO"); }
    public static int getDynamicCols() { throw new UnsupportedOperationException("TODO"); }
    public static void setDynamicCols(int c) { throw new UnsupportedOperationException("TODO"); }
    public static String getFontFamily() { throw new UnsupportedOperationException("TODO"); }
    public static void setFontFamily(String f) { throw new UnsupportedOperationException("TODO"); }
    public static int getFontSize() { throw new UnsupportedOperationException("TODO"); }
    public static void setFontSize(int s) { throw new UnsupportedOperationException("TODO"); }
    public static boolean getBlockSelectMode() { throw new UnsupportedOperationException("TODO"); }
    public static void setBlockSelectMode(boolean b) { throw new UnsupportedOperationException("TODO"); }
    public static String getCursorStyle() { throw new UnsupportedOperationException("TODO"); }
    public static void setCursorStyle(String s) { throw new UnsupportedOperationException("TODO"); }
    public static boolean getCrosshairRuler() { throw new UnsupportedOperationException("TODO"); }
    public static void setCrosshairRuler(boolean b) { throw new UnsupportedOperationException("TODO"); }
    public static String getKeyBinding(String action, String def) { throw new UnsupportedOperationException("TODO"); }
    public static void setKeyBinding(String action, String binding) { throw new UnsupportedOperationException("TODO"); }
    public static Color getColorOverride(int index, Color def) { throw new UnsupportedOperationException("TODO"); }
    public static void setColorOverride(int index, Color c) { throw new UnsupportedOperationException("TODO"); }
    public static Color getMonoColorOverride(String name, Color def) { throw new UnsupportedOperationException("TODO"); }
    public static void setMonoColorOverride(String name, Color c) { throw new UnsupportedOperationException("TODO"); }
    public static void loadFromIniFile(String path) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static void exportToIniFile(String path) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
