package haus.nightmare.lib3270j.graphics;

/** Whether the terminal offers GOCA vector graphics to the host. */
public enum GraphicsMode {
    NONE,
    VECTOR;

    /** The mode of that name, ignoring case; NONE for a name that is neither. */
    public static GraphicsMode fromString(String name) {
        for (GraphicsMode m : values()) {
            // Null or blank gives NONE, and surrounding spaces are trimmed: " vector " gives
            // VECTOR.
            if (m.name().equalsIgnoreCase(name == null ? "" : name.trim())) return m;
        }
        return NONE;
    }
}
