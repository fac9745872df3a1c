package haus.nightmare.lib3270j.ecl;

import java.awt.Color;
import java.awt.Component;

/** The graphics services of a presentation space. */
public interface ECLPSGraphicsServices {
    void setVisualComponent(Component c);

    void setGraphicColor(Color[] graphicColor, boolean changeScreen);

    /** A press at GOCA position (xPos, yPos) with the given mouse button. */
    void mousePressed(int xPos, int yPos, int button);

    void addGraphicsListener(ECLPSGraphicsListener l);

    void removeGraphicsListener(ECLPSGraphicsListener l);
}
