package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Color;

/**
 * Subclass under the eNetwork.ECL.hostgraphics package; constructors pass arguments unchanged to
 * the superclass.
 */
public class FillArea extends haus.nightmare.lib3270j.graphics.FillArea {

	public FillArea() {
		super();
	}

	public FillArea(int maxVert) {
		super(maxVert);
	}

	public FillArea(int[] x, int[] y, int[] contourCount, int vertCount, Color c)
	{
		super(x,y,contourCount,vertCount,c);
	}


}
