/*
 * Republishes graphics HODBitImage under eNetwork.ECL.hostgraphics; the sole constructor passes
 * every argument unchanged to the superclass.
 */
package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Component;

public class HODBitImage extends haus.nightmare.lib3270j.graphics.HODBitImage
{
	
	public HODBitImage(Component component, int width, int height, byte[] imageData,
			int color, int depth, boolean useGocaColor) {
		super(component,width,height,imageData,color,depth,useGocaColor);
	}


}
