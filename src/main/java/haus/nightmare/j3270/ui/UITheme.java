package haus.nightmare.j3270.ui;

/** The look of the program's own windows. */
public enum UITheme {
    /**
     * ThemeManager starts with DARK.
     */
    DARK,
    LIGHT
}
