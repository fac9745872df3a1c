/*
 * Checks that the Settings setters persist. An INI export and the live settings file must both
 * load back every value. A file that lacks keys must fall back to defaults, with an out-of-range
 * font size clamped, and malformed or missing files must throw IOException. Unless the
 * j3270.settings property is already set, the static block points it at a temporary file before
 * the test runs, so the round trip never reads or writes a user's real settings.
 */
package haus.nightmare.j3270.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    static {
        // Never the user's own settings file.
        if (System.getProperty("j3270.settings") == null) {
            // The process id keeps test JVMs running at the same time from sharing one file, and
            // deleteOnExit removes it when the JVM ends.
            java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "j3270-test-" + ProcessHandle.current().pid() + ".ini");
            f.deleteOnExit();
            System.setProperty("j3270.settings", f.getPath());
        }
    }

    @Test
    void settersSaveExportLoadsBackAndBadFilesThrow(@TempDir Path dir) throws IOException {
        // Each setter has to write through to the settings file, because the second pass of the
        // loop below loads that file and expects these same values.
        Settings.setJavaUiTheme(UITheme.LIGHT);
        Settings.setCodePage("273");
        Settings.setGraphicsMode(GraphicsMode.VECTOR);
        Settings.setStartupBehavior(Settings.StartupBehavior.AUTO_CONNECT);
        Settings.setAutoConnectHost("127.0.0.1");
        Settings.setAutoConnectPort(3270);
        Settings.setAutoConnectTls(true);
        Settings.setFontSize(20);
        Settings.setKeyBinding("shift TAB", "shift TAB, alt B");
        Settings.setColorOverride(3, new Color(0x123456));
        Settings.setMonoColorOverride("PROTECTED_HIGH", new Color(0xABCDEF));
        String ini = dir.resolve("export.ini").toString();
        // The export is made before small.ini is loaded, so it captures the values set above
        // rather than the defaults.
        Settings.exportToIniFile(ini);

        // A file without those keys gives the defaults; an out-of-range size is held to 8..72.
        Path small = Files.writeString(dir.resolve("small.ini"), "# test\n[general]\nfontSize=200\n");
        // Loading resets the settings that are absent from the file: the code page, startup
        // behaviour, port, key binding and colour set above all revert to their defaults.
        Settings.loadFromIniFile(small.toString());
        assertEquals("037", Settings.getCodePage());
        assertEquals(Settings.StartupBehavior.SHOW_CONNECT, Settings.getStartupBehavior());
        assertEquals(23, Settings.getAutoConnectPort());
        // With nothing stored, getKeyBinding and getColorOverride return the fallback they are
        // given.
        assertEquals("shift TAB", Settings.getKeyBinding("shift TAB", "shift TAB"));
        assertEquals(Color.RED, Settings.getColorOverride(3, Color.RED));
        // fontSize=200 lies above the 8..72 range, so it is held at the upper bound, 72.
        assertEquals(72, Settings.getFontSize());

        // The export is loaded first and restores every value; the settings file is read second
        // and must hold the same values.
        for (String path : new String[] {ini, System.getProperty("j3270.settings")}) {
            Settings.loadFromIniFile(path);
            assertEquals(UITheme.LIGHT, Settings.getJavaUiTheme());
            assertEquals("273", Settings.getCodePage());
            assertEquals(GraphicsMode.VECTOR, Settings.getGraphicsMode());
            assertEquals(Settings.StartupBehavior.AUTO_CONNECT, Settings.getStartupBehavior());
            assertEquals("127.0.0.1", Settings.getAutoConnectHost());
            assertEquals(3270, Settings.getAutoConnectPort());
            assertEquals(true, Settings.getAutoConnectTls());
            assertEquals(20, Settings.getFontSize());
            assertEquals("shift TAB, alt B", Settings.getKeyBinding("shift TAB", "shift TAB"));
            assertEquals(new Color(0x123456), Settings.getColorOverride(3, Color.RED));
            assertEquals(new Color(0xABCDEF), Settings.getMonoColorOverride("PROTECTED_HIGH", Color.RED));
        }

        // One line that is not key=value makes the whole file fail, even though the line before it
        // is a valid key.
        Path bad = Files.writeString(dir.resolve("bad.ini"), "fontSize=12\nthis is not a setting\n");
        assertThrows(IOException.class, () -> Settings.loadFromIniFile(bad.toString()));
        assertThrows(IOException.class, () -> Settings.loadFromIniFile(dir.resolve("missing.ini").toString()));
    }
}
