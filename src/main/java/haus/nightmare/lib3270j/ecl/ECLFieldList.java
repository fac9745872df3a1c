package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.List;

/** The fields of the presentation space, read afresh from the screen on each call. */
public class ECLFieldList {

    private final ScreenBuffer screen;

    public ECLFieldList(ScreenBuffer screen) {
        this.screen = screen;
    }

    /** The fields in address order of their attributes; none on an unformatted screen. */
    public List<ECLField> getFields() {
        List<ECLField> fields = new ArrayList<>();
        // Holding the render lock keeps every cell read below from one screen state.
        synchronized (screen.getRenderLock()) {
            int cols = screen.getCols(), size = screen.getRows() * cols;
            for (int a = 0; a < size; a++) {
                ExtendedAttribute fa = screen.getCell(a);
                if (!fa.isFieldAttribute()) continue;
                StringBuilder text = new StringBuilder();
                // The scan stops at the next attribute, or back at this one. A lone attribute's
                // field therefore covers the whole rest of the screen, wrapping around.
                for (int d = (a + 1) % size; d != a && !screen.getCell(d).isFieldAttribute(); d = (d + 1) % size) {
                    text.append(ECLPS.shown(screen.getCell(d)));
                }
                // The mask gives the attribute byte as 0..255.
                fields.add(new ECLField(a, text.length(), size, cols, fa.fa & 0xFF, text.toString()));
            }
        }
        return fields;
    }
}
