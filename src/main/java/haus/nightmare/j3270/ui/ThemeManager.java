/*
 * Holds one program-wide theme and turns it into colours. setTheme swaps the volatile theme,
 * writes matching UIManager defaults for components built later, and then notifies the registered
 * listeners. applyTheme and the style helpers recolour an existing component tree from the current
 * palette instead. Every public style helper ends in the same private recursive walk, so the
 * helpers differ only in where the walk starts; styleButton first tags the button with a variant
 * that the walk reads. The getters at the end expose single palette entries to the terminal and
 * status bar, which the walk itself skips.
 */
package haus.nightmare.j3270.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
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
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.JTextComponent;

/**
 * The dark and light palettes and the methods that apply them to Swing components.
 * <p>
 * Every style method goes through one recursive routine that colours a component by its kind
 * (text, button, table, label, other containers) from the current palette; the terminal panel and
 * the status bar keep their own colours, and so do components named "colorSwatch".
 * </p>
 */
public final class ThemeManager {

    private ThemeManager() {}

    /**
     * styleButton stores this as a client property. The walk maps PRIMARY to the accent colours,
     * CANCEL to the cancel background, and DEFAULT or a missing property to surface.
     */
    public enum ButtonVariant { DEFAULT, PRIMARY, CANCEL }

    /** The colours of one theme. */
    private record Palette(Color bg, Color surface, Color fg, Color fgMuted, Color border,
            Color accent, Color accentFg, Color cancel, Color control, Color selBg, Color selFg,
            Color statusBg, Color statusBorder, Color oiaDim, Color oiaNormal, Color oiaAlert,
            Color oiaWarn, Color sysAvail, Color attention, Color inhibited, Color commCheck) {

        /**
         * Wraps each packed 0xRRGGBB int in an opaque Color and passes the colours by position, so
         * the argument order must match the record components exactly. Fewer than 21 values throw
         * ArrayIndexOutOfBoundsException, and any extra values are ignored.
         */
        static Palette of(int... rgb) {
            Color[] c = new Color[rgb.length];
            for (int i = 0; i < rgb.length; i++) c[i] = new Color(rgb[i]);
            return new Palette(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10],
                    c[11], c[12], c[13], c[14], c[15], c[16], c[17], c[18], c[19], c[20]);
        }
    }

    /**
     * Twenty-one values in record order, from bg through commCheck. Adding a record component
     * means inserting a value at the same index in both palettes.
     */
    private static final Palette DARK = Palette.of(
            0x1E1F22, 0x2B2D30, 0xDFE1E5, 0x8C8F94, 0x43454A, 0x3574F0, 0xFFFFFF, 0x5A3A3A,
            0x7A7D82, 0x2E436E, 0xFFFFFF, 0x17181A, 0x3C3F41, 0x8C8F94, 0xC8CCD2, 0xE5C07B, 0xD19A66,
            0x4EC9B0, 0xE5C07B, 0xF44747, 0xFF6B6B);
    private static final Palette LIGHT = Palette.of(
            0xF2F2F2, 0xFFFFFF, 0x1E1E1E, 0x6E6E6E, 0xC9C9C9, 0x2F6FEB, 0xFFFFFF, 0xE8D6D6,
            0xD6D6D6, 0xCCE0FF, 0x000000, 0xE6E6E6, 0xBDBDBD, 0x707070, 0x202020, 0xB26B00, 0xA65E00,
            0x1E7D32, 0xB26B00, 0xC62828, 0xB71C1C);

    private static final String VARIANT = "j3270.buttonVariant";
    /**
     * Copy-on-write, so setTheme can iterate while another thread adds a listener without a
     * ConcurrentModificationException.
     */
    private static final List<Consumer<UITheme>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as DARK. Because setTheme ignores an unchanged theme, calling setTheme(DARK) at
     * startup does not write the UIManager colours; only a direct call to applyUIManagerDefaults
     * does.
     */
    private static volatile UITheme theme = UITheme.DARK;

    /** Makes a theme current; on a change it also sets the UIManager colours and tells the listeners. */
    public static void setTheme(UITheme t) {
        // A null or unchanged theme is a no-op: no defaults are written and no listener is called.
        if (t == null || t == theme) return;
        theme = t;
        // Defaults are written before listeners run, so a listener that rebuilds components
        // already gets the new UIManager colours. Listeners run on the caller's thread, and one
        // that throws stops the rest.
        applyUIManagerDefaults(t);
        for (Consumer<UITheme> l : listeners) l.accept(t);
    }

    public static UITheme getTheme() { return theme; }
    public static boolean isDark() { return theme == UITheme.DARK; }
    public static boolean isLight() { return theme == UITheme.LIGHT; }
    public static void addThemeChangeListener(Consumer<UITheme> l) { listeners.add(l); }

    /**
     * Any theme other than LIGHT maps to DARK.
     */
    private static Palette palette(UITheme t) { return t == UITheme.LIGHT ? LIGHT : DARK; }
    private static Palette palette() { return palette(theme); }

    /**
     * Sets the UIManager colours, so components made later (and option panes) take the theme.
     * Buttons keep the look and feel's colours: some paint their own light gradient under them.
     */
    public static void applyUIManagerDefaults(UITheme t) {
        Palette p = palette(t);
        for (String k : new String[] {"Panel", "OptionPane", "Label", "CheckBox", "RadioButton",
                "TabbedPane", "ScrollPane", "Viewport", "MenuBar", "Menu", "MenuItem",
                "CheckBoxMenuItem", "RadioButtonMenuItem", "PopupMenu", "ToolTip", "TableHeader", "ColorChooser", "FileChooser", "ProgressBar", "Separator"}) {
            // Values are wrapped as ColorUIResource so that look-and-feel code treats them as
            // replaceable defaults. The label branch of style also relies on "instanceof
            // UIResource" to recognise such colours.
            UIManager.put(k + ".background", new ColorUIResource(p.bg));
            UIManager.put(k + ".foreground", new ColorUIResource(p.fg));
            UIManager.put(k + ".selectionBackground", new ColorUIResource(p.selBg));
            UIManager.put(k + ".selectionForeground", new ColorUIResource(p.selFg));
        }
        // Editable and list-like components get the surface colour rather than bg, and a caret
        // colour as well.
        for (String k : new String[] {"TextField", "TextArea", "TextPane", "EditorPane",
                "FormattedTextField", "PasswordField", "ComboBox", "List", "Table", "Spinner", "Tree"}) {
            UIManager.put(k + ".background", new ColorUIResource(p.surface));
            UIManager.put(k + ".foreground", new ColorUIResource(p.fg));
            UIManager.put(k + ".caretForeground", new ColorUIResource(p.fg));
            UIManager.put(k + ".selectionBackground", new ColorUIResource(p.selBg));
            UIManager.put(k + ".selectionForeground", new ColorUIResource(p.selFg));
        }
        UIManager.put("OptionPane.messageForeground", new ColorUIResource(p.fg));
        UIManager.put("TitledBorder.titleColor", new ColorUIResource(p.fg));
        UIManager.put("Table.gridColor", new ColorUIResource(p.border));
        UIManager.put("Label.disabledForeground", new ColorUIResource(p.fgMuted));
        UIManager.put("TabbedPane.selected", new ColorUIResource(p.surface));
    }

    /**
     * Applies the current palette to every component of a window, its menu bar included, and lays
     * the window out again (borders may change sizes; a rebuilt menu bar needs its layout).
     */
    public static void applyThemeToWindow(Window w) {
        // Layout runs after recolouring because the new borders can change insets and preferred
        // sizes.
        applyTheme(w);
        w.validate();
        w.repaint();
    }

    /** Applies the current palette to a component and everything inside it. */
    public static void applyTheme(Component c) {
        // The palette is read once, so the whole tree uses one palette even if setTheme runs
        // during the walk.
        style(c, palette());
    }

    public static void styleMenuBar(JMenuBar b) { applyTheme(b); }
    public static JMenu styleMenu(JMenu m) { applyTheme(m); return m; }
    public static void styleMenuItem(JMenuItem i) { applyTheme(i); }

    public static void styleButton(AbstractButton b, ButtonVariant v) {
        // The property is set before the walk so the JButton branch sees it. It stays on the
        // button, so a later applyThemeToWindow keeps the variant.
        b.putClientProperty(VARIANT, v);
        applyTheme(b);
    }

    public static void styleCheckBox(JCheckBox c) { applyTheme(c); }
    public static void styleRadioButton(JRadioButton r) { applyTheme(r); }
    public static void styleComboBox(JComboBox<?> c) { applyTheme(c); }
    public static void styleSpinner(JSpinner s) { applyTheme(s); }
    public static void styleTextField(JTextField f) { applyTheme(f); }
    public static void styleTextArea(JTextArea a) { applyTheme(a); }
    public static void styleTable(JTable t) { applyTheme(t); }
    public static void styleScrollPane(JScrollPane s) { applyTheme(s); }
    public static void styleTabbedPane(JTabbedPane t) { applyTheme(t); }

    /**
     * Colours are taken from the palette current at creation. A later walk updates the title
     * colour and swaps the inner LineBorder for one in the new border colour. The null font leaves
     * TitledBorder's default font.
     */
    public static Border createTitledBorder(String title) {
        Palette p = palette();
        return BorderFactory.createTitledBorder(new LineBorder(p.border), title,
                TitledBorder.LEADING, TitledBorder.TOP, null, p.fg);
    }

    /** The one styling routine: colours c by its kind, then its children. */
    private static void style(Component c, Palette p) {
        // Returning here skips the whole subtree, so nothing inside these components is recoloured
        // either.
        if (c instanceof TerminalPanel || c instanceof StatusBar || "colorSwatch".equals(c.getName())) {
            return;
        }
        // The kind branches are exclusive and their order matters. BasicArrowButton and a combo
        // box's button are also JButtons, so their branch must come before the general JButton
        // branch.
        if (c instanceof JTextComponent t) {
            t.setBackground(p.surface);
            t.setForeground(p.fg);
            t.setCaretColor(p.fg);
            t.setSelectionColor(p.selBg);
            t.setSelectedTextColor(p.selFg);
        } else if (c instanceof BasicArrowButton || c instanceof JButton && c.getParent() instanceof JComboBox) {
            // The look and feel draws these arrows in a dark colour of its own.
            c.setBackground(p.control);
        } else if (c instanceof JButton b) {
            Object v = b.getClientProperty(VARIANT);
            // For example, PRIMARY gets the accent background with the accentFg text, CANCEL gets
            // the cancel background with fg, and an untagged button gets the surface background
            // with fg.
            b.setBackground(v == ButtonVariant.PRIMARY ? p.accent : v == ButtonVariant.CANCEL ? p.cancel : p.surface);
            b.setForeground(v == ButtonVariant.PRIMARY ? p.accentFg : p.fg);
            b.setFocusPainted(false);
        } else if (c instanceof JTable t) {
            t.setBackground(p.surface);
            t.setForeground(p.fg);
            t.setGridColor(p.border);
            t.setSelectionBackground(p.selBg);
            t.setSelectionForeground(p.selFg);
            // The header is not one of the table's own children (a scroll pane holds it in its
            // column header), so it is styled here. When the walk also reaches it through a scroll
            // pane it only receives the same colours again.
            if (t.getTableHeader() != null) style(t.getTableHeader(), p);
        } else if (c instanceof JList<?> || c instanceof JComboBox<?> || c instanceof JSpinner) {
            c.setBackground(p.surface);
            c.setForeground(p.fg);
        } else if (c instanceof JLabel l) {
            // Only theme colours are replaced; a label coloured on purpose keeps its colour.
            Color f = l.getForeground();
            // For example, a label whose foreground is DARK.fg becomes LIGHT.fg after a switch to
            // LIGHT, and a muted label of either palette takes the current fgMuted. Any other
            // colour set by code stays, and label backgrounds are never touched.
            if (f == null || f instanceof UIResource || f.equals(DARK.fg) || f.equals(LIGHT.fg)) {
                l.setForeground(p.fg);
            } else if (f.equals(DARK.fgMuted) || f.equals(LIGHT.fgMuted)) {
                l.setForeground(p.fgMuted);
            }
        } else if (c instanceof JComponent) {
            // Components that are not JComponents, such as the window itself, get no colours here,
            // but their children are still walked below.
            c.setBackground(p.bg);
            c.setForeground(p.fg);
            // Without opacity the menu bar and items would not paint the background just set.
            if (c instanceof JMenuItem || c instanceof JMenuBar) ((JComponent) c).setOpaque(true);
            if (c instanceof JMenuBar) {
                ((JComponent) c).setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, p.border));
            }
        }
        // This is not in the exclusive chain, so a scroll pane first gets bg from the JComponent
        // branch, then its border and a surface-coloured viewport. Each pass creates a new
        // LineBorder.
        if (c instanceof JScrollPane s) {
            s.setBorder(new LineBorder(p.border));
            s.getViewport().setBackground(p.surface);
        }
        if (c instanceof JComponent j && j.getBorder() instanceof TitledBorder tb) {
            tb.setTitleColor(p.fg);
            // Only a LineBorder inside a title is replaced; any other inner border keeps its
            // colours.
            if (tb.getBorder() instanceof LineBorder) tb.setBorder(new LineBorder(p.border));
        }
        // A menu's items live in its popup menu, not among its own components, so they are walked
        // here explicitly.
        if (c instanceof JMenu m) {
            m.getPopupMenu().setBackground(p.bg);
            for (Component k : m.getMenuComponents()) style(k, p);
        }
        // Recursion depth equals the depth of the component tree.
        if (c instanceof Container ct) {
            for (Component k : ct.getComponents()) style(k, p);
        }
    }

    /**
     * The no-argument forms read the current theme. The UITheme forms let a caller get a colour
     * for a theme that is not current; only some entries offer both.
     */
    public static Color getFgMuted() { return palette().fgMuted; }
    public static Color getStatusBarBg() { return palette().statusBg; }
    public static Color getStatusBarBg(UITheme t) { return palette(t).statusBg; }
    public static Color getStatusBarBorder() { return palette().statusBorder; }
    public static Color getStatusBarBorder(UITheme t) { return palette(t).statusBorder; }
    public static Color getOiaFgDim() { return palette().oiaDim; }
    public static Color getOiaFgDim(UITheme t) { return palette(t).oiaDim; }
    public static Color getOiaFgNormal() { return palette().oiaNormal; }
    public static Color getOiaFgNormal(UITheme t) { return palette(t).oiaNormal; }
    public static Color getOiaFgAlert() { return palette().oiaAlert; }
    public static Color getOiaFgAlert(UITheme t) { return palette(t).oiaAlert; }
    public static Color getOiaFgWarn(UITheme t) { return palette(t).oiaWarn; }
    public static Color getOiaStatusSysAvail() { return palette().sysAvail; }
    public static Color getOiaAttention() { return palette().attention; }
    public static Color getOiaInputInhibited() { return palette().inhibited; }
    public static Color getOiaCommCheck() { return palette().commCheck; }
}
