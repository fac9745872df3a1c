package haus.nightmare.j3270.config;

import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's settings, kept in one per-user INI file that every setter saves.
 * <p>
 * The file is {@code ~/.j3270/j3270.ini}, or the file the system property {@code j3270.settings}
 * names; it is read on first use. It holds {@code key=value} lines under {@code [section]}
 * headers: plain settings under {@code [general]}, key bindings under {@code [keys]}, host colour
 * overrides under {@code [colors]} and mono colour overrides under {@code [mono]}. Lines starting
 * with {@code #} or {@code ;} are comments. Colours are stored as {@code #RRGGBB}.
 * </p>
 */
public final class Settings {

    /**
     * Warnings only: a settings file that cannot be read or written never stops the program.
     */
    private static final Logger log = Logger.getLogger(Settings.class.getName());

    private static final String GENERAL = "general";

    /** Current values by "section.key" ("key" alone for the general section); null until loaded. */
    private static Map<String, String> values;

    private Settings() {}

    /** What the program does at a start without a host on the command line. */
    public enum StartupBehavior { SHOW_CONNECT, AUTO_CONNECT, DO_NOTHING }

    public static UITheme getJavaUiTheme() { return getEnum("javaUiTheme", UITheme.DARK); }
    public static void setJavaUiTheme(UITheme t) { put("javaUiTheme", t.name()); }
    public static String getCodePage() { return get("codePage", "037"); }
    public static void setCodePage(String cp) { put("codePage", cp); }
    public static GraphicsMode getGraphicsMode() { return getEnum("graphicsMode", GraphicsMode.NONE); }
    public static void setGraphicsMode(GraphicsMode m) { put("graphicsMode", m.name()); }
    public static StartupBehavior getStartupBehavior() { return getEnum("startupBehavior", StartupBehavior.SHOW_CONNECT); }
    public static void setStartupBehavior(StartupBehavior b) { put("startupBehavior", b.name()); }
    public static String getAutoConnectHost() { return get("autoConnectHost", ""); }
    public static void setAutoConnectHost(String h) { put("autoConnectHost", h); }
    public static int getAutoConnectPort() { return getInt("autoConnectPort", 23, 1, 65535); }
    public static void setAutoConnectPort(int p) { put("autoConnectPort", Integer.toString(p)); }
    public static boolean getAutoConnectTls() { return getBool("autoConnectTls", false); }
    public static void setAutoConnectTls(boolean b) { put("autoConnectTls", Boolean.toString(b)); }
    public static boolean getAutoConnectVerifyCert() { return getBool("autoConnectVerifyCert", true); }
    public static void setAutoConnectVerifyCert(boolean b) { put("autoConnectVerifyCert", Boolean.toString(b)); }
    public static boolean getAutoConnectTn3270e() { return getBool("autoConnectTn3270e", true); }
    // The ranges are those of the dialogs' spinners, which throw on a value outside them.
    public static int getDynamicRows() { return getInt("dynamicRows", 24, 24, 255); }
    public static void setDynamicRows(int r) { put("dynamicRows", Integer.toString(r)); }
    public static int getDynamicCols() { return getInt("dynamicCols", 80, 80, 255); }
    public static void setDynamicCols(int c) { put("dynamicCols", Integer.toString(c)); }
    /** The logical monospaced family exists on every platform. */
    public static String getFontFamily() { return get("fontFamily", Font.MONOSPACED); }
    public static void setFontFamily(String f) { put("fontFamily", f); }
    public static int getFontSize() { return getInt("fontSize", 16, 8, 72); }
    public static void setFontSize(int s) { put("fontSize", Integer.toString(s)); }
    public static boolean getBlockSelectMode() { return getBool("blockSelectMode", false); }
    public static void setBlockSelectMode(boolean b) { put("blockSelectMode", Boolean.toString(b)); }
    public static String getCursorStyle() { return get("cursorStyle", "BLOCK"); }
    public static void setCursorStyle(String s) { put("cursorStyle", s); }
    public static boolean getCrosshairRuler() { return getBool("crosshairRuler", false); }
    public static void setCrosshairRuler(boolean b) { put("crosshairRuler", Boolean.toString(b)); }

    /** The chords bound to an action, several separated by ", ", or "UNBOUND". */
    public static String getKeyBinding(String action, String def) { return get("keys." + action, def); }
    public static void setKeyBinding(String action, String binding) { put("keys." + action, binding); }
    public static Color getColorOverride(int index, Color def) { return getColor("colors." + index, def); }
    public static void setColorOverride(int index, Color c) { put("colors." + index, hex(c)); }
    public static Color getMonoColorOverride(String name, Color def) { return getColor("mono." + name, def); }
    public static void setMonoColorOverride(String name, Color c) { put("mono." + name, hex(c)); }

    /**
     * Reads an INI file of the same keys and makes its values current in place of all others
     * (keys it lacks fall back to their defaults). The per-user file is written by the next setter.
     *
     * @throws IOException when the file cannot be read or a line is neither a comment, a section
     *         header nor {@code key=value}
     */
    public static synchronized void loadFromIniFile(String path) throws IOException {
        // The assignment happens only after the whole file parses, so on an IOException the
        // current values stay untouched.
        values = parse(Paths.get(path));
    }

    /** Writes every current value to an INI file. */
    public static synchronized void exportToIniFile(String path) throws IOException {
        // values() loads the per-user file first if nothing has been read yet.
        write(Paths.get(path));
    }

    // ----------------------------------------------------------------
    // Storage
    // ----------------------------------------------------------------

    private static Path userFile() {
        String p = System.getProperty("j3270.settings");
        // An empty property counts as unset.
        return p != null && !p.isEmpty() ? Paths.get(p)
                : Paths.get(System.getProperty("user.home"), ".j3270", "j3270.ini");
    }

    /** The current values, read from the per-user file on first use. */
    private static synchronized Map<String, String> values() {
        // Loaded once. If the file exists but will not parse, the empty map stays current, so the
        // next setter replaces that file with only the values set since.
        if (values == null) {
            Path file = userFile();
            // The empty map goes in before parsing, so a failed parse leaves defaults in place and
            // is not retried on later calls.
            values = new TreeMap<>();
            if (Files.exists(file)) {
                try {
                    values = parse(file);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Settings file " + file + " unreadable, using defaults", e);
                }
            }
        }
        return values;
    }

    private static synchronized String get(String key, String def) {
        String v = values().get(key);
        return v != null ? v : def;
    }

    /**
     * Every setter rewrites the whole file. A failed write is only logged, and the new value stays
     * current in memory.
     */
    private static synchronized void put(String key, String value) {
        values().put(key, value);
        Path file = userFile();
        try {
            // getParent() is null when the property names a bare file name in the working
            // directory.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            write(file);
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not save settings to " + file, e);
        }
    }

    private static Map<String, String> parse(Path file) throws IOException {
        Map<String, String> map = new TreeMap<>();
        String section = GENERAL;
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            int eq = line.indexOf('=');
            // Headers are tested before key=value, so "[a=b]" is a section. "[]" has no '=' and is
            // rejected.
            if (line.startsWith("[") && line.endsWith("]") && line.length() > 2) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (eq > 0) {
                String key = line.substring(0, eq).trim();
                // A round trip needs dot-free section names and general keys. write() splits at
                // the first dot, so "[a.b]" with key "c" comes back as section "a", key "b.c".
                map.put(GENERAL.equals(section) ? key : section + "." + key, line.substring(eq + 1).trim());
            } else {
                throw new IOException(file + " line " + n + " is not key=value: " + line);
            }
        }
        return map;
    }

    private static void write(Path file) throws IOException {
        // Group by section: "keys.ENTER" goes under [keys] as "ENTER", plain keys under [general].
        Map<String, List<String>> sections = new TreeMap<>();
        for (Map.Entry<String, String> e : values().entrySet()) {
            String k = e.getKey();
            int dot = k.indexOf('.');
            // The section is split off at the first dot only, so "mono.x" goes under [mono] as
            // "x".
            String section = dot > 0 ? k.substring(0, dot) : GENERAL;
            sections.computeIfAbsent(section, s -> new ArrayList<>())
                    .add(k.substring(dot + 1) + "=" + e.getValue());
        }
        List<String> out = new ArrayList<>();
        // Read back as a comment line and skipped.
        out.add("# j3270 settings");
        for (Map.Entry<String, List<String>> s : sections.entrySet()) {
            out.add("[" + s.getKey() + "]");
            out.addAll(s.getValue());
        }
        Files.write(file, out, StandardCharsets.UTF_8);
    }

    // ----------------------------------------------------------------
    // Typed values; a value that does not parse gives the default
    // ----------------------------------------------------------------

    private static int getInt(String key, int def, int min, int max) {
        try {
            // An out-of-range number is clamped, not replaced. fontSize=100 gives 72, fontSize=3
            // gives 8, and fontSize=abc gives 16.
            return Math.max(min, Math.min(max, Integer.parseInt(get(key, "" + def))));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean getBool(String key, boolean def) {
        // Anything but "true" in any case reads as false, even where the default is true.
        // autoConnectVerifyCert=yes gives false.
        return Boolean.parseBoolean(get(key, Boolean.toString(def)));
    }

    private static <E extends Enum<E>> E getEnum(String key, E def) {
        try {
            // Names must match the constant exactly: "dark" gives the default, not DARK.
            return Enum.valueOf(def.getDeclaringClass(), get(key, def.name()));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    private static Color getColor(String key, Color def) {
        String v = get(key, null);
        try {
            // Every '#' is removed and the rest is read as hex. The Color is opaque, so "#FF8000"
            // gives 255,128,0. Eight digits above 7FFFFFFF do not parse and give the default.
            return v != null ? new Color(Integer.parseInt(v.replace("#", ""), 16)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String hex(Color c) {
        // Alpha is masked off, so a translucent colour is saved opaque: Color(255,128,0,64) gives
        // "#FF8000".
        return String.format("#%06X", c.getRGB() & 0xFFFFFF);
    }
}
