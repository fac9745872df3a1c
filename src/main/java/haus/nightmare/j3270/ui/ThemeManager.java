package haus.nightmare.j3270.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/** The dark and light palettes and the methods that apply them to Swing components. */
public final class ThemeManager {

    private ThemeManager() {}

    public enum ButtonVariant { DEFAULT, PRIMARY, CANCEL }

    public static void setTheme(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static UITheme getTheme() { throw new UnsupportedOperationException("TODO"); }
    public static boolean isDark() { throw new UnsupportedOperationException("TODO"); }
    public static boolean isLight() { throw new UnsupportedOperationException("TODO"); }
    public static void addThemeChangeListener(Consumer<UITheme> l) { throw new UnsupportedOperationException("TODO"); }
    public static void applyUIManagerDefaults(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static void applyThemeToWindow(Window w) { throw new UnsupportedOperationException("TODO"); }
    public static void applyTheme(Component c) { throw new UnsupportedOperationException("TODO"); }
    public static void styleMenuBar(JMenuBar b) { throw new UnsupportedOperationException("TODO"); }
    public static JMenu styleMenu(JMenu m) { throw new UnsupportedOperationException("TODO"); }
    public static void styleMenuItem(JMenuItem i) { throw new UnsupportedOperationException("TODO"); }
    public static void styleButton(AbstractButton b, ButtonVariant v) { throw new UnsupportedOperationException("TODO"); }
    public static void styleCheckBox(JCheckBox c) { throw new UnsupportedOperationException("TODO"); }
    public static void styleRadioButton(JRadioButton r) { throw new UnsupportedOperationException("TODO"); }
    public static void styleComboBox(JComboBox<?> c) { throw new UnsupportedOperationException("TODO"); }
    public static void styleSpinner(JSpinner s) { throw new UnsupportedOperationException("TODO"); }
    public static void styleTextField(JTextField f) { throw new UnsupportedOperationException("TODO"); }
    public static void styleTextArea(JTextArea a) { throw new UnsupportedOperationException("TODO"); }
    public static void styleTable(JTable t) { throw new UnsupportedOperationException("TODO"); }
    public static void styleScrollPane(JScrollPane s) { throw new UnsupportedOperationException("TODO"); }
    public static void styleTabbedPane(JTabbedPane t) { throw new UnsupportedOperationException("TODO"); }
    public static Border createTitledBorder(String title) { throw new UnsupportedOperationException("TODO"); }

    public static Color getFgMuted() { throw new UnsupportedOperationException("TODO"); }
    public static Color getStatusBarBg() { throw new UnsupportedOperationException("TODO"); }
    public static Color getStatusBarBg(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static Color getStatusBarBorder() { throw new UnsupportedOperationException("TODO"); }
    public static Color getStatusBarBorder(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgDim() { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgDim(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgNormal() { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgNormal(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgAlert() { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgAlert(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaFgWarn(UITheme t) { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaStatusSysAvail() { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaAttention() { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaInputInhibited() { throw new UnsupportedOperationException("TODO"); }
    public static Color getOiaCommCheck() { throw new UnsupportedOperationException("TODO"); }
}
