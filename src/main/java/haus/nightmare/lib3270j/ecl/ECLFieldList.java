package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.List;

/** The fields of the presentation space, read afresh from the screen on each call. */
public class ECLFieldList {

    public ECLFieldList(ScreenBuffer screen) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<ECLField> getFields() { throw new UnsupportedOperationException("TODO"); }
}
