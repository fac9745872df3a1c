/*
 * Republishes graphics HODPart under eNetwork.ECL.hostgraphics; each constructor forwards its
 * component, size, bounds or source part unchanged to the superclass.
 */
package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

public class HODPart extends haus.nightmare.lib3270j.graphics.HODPart {

	public HODPart() {
		super();
	}

	public HODPart(Component c) {
		super(c);
	}

	public HODPart(Component c, Dimension d) {
		super(c,d);
	}

	public HODPart(Component c, Rectangle r) {
		super(c,r);
	}

	public HODPart(HODPart srcPart) {
		super(srcPart);
	}


}
