/*
 * Republishes the graphics FillArea under eNetwork.ECL.hostgraphics; each constructor forwards the
 * fill rule, or the path arrays, count and color, unchanged.
 */
package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Color;

public class FillArea extends haus.nightmare.lib3270j.graphics.FillArea {

	public FillArea() {
		super();
	}

	public FillArea(int fillRule) {
		super(fillRule);
	}

	public FillArea(int[] x, int[] y, int[] subpathVertexCount, int pathCount, Color c)
	{
		super(x,y,subpathVertexCount,pathCount,c);
	}


}
