/*
 * Exposes the ECL graphics event under the eNetwork.ECL.event package; each constructor passes its
 * source, type, and optional image and rectangle straight to the superclass.
 */
package haus.nightmare.lib3270j.eNetwork.ECL.event;

import haus.nightmare.lib3270j.ecl.ECLPS;

import java.awt.Image;
import java.awt.Rectangle;

public class ECLPSGraphicsEvent extends haus.nightmare.lib3270j.ecl.ECLPSGraphicsEvent {

  public ECLPSGraphicsEvent(ECLPS source, int type) {
    super(source, type);
  }

  public ECLPSGraphicsEvent(ECLPS source, int type, Image image) {
    super(source, type, image);
  }

  public ECLPSGraphicsEvent(ECLPS source, int type, Image image, Rectangle rect) {
    super(source, type, image, rect);
  }

}
