package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Component;

/**
 * Subclass under eNetwork.ECL.hostgraphics; the single constructor forwards all seven arguments
 * unchanged.
 */
public class HODBitImage extends haus.nightmare.lib3270j.graphics.HODBitImage
{
	
	public HODBitImage(Component plsparent, int width, int height, byte[] off,
			int flag, int action, boolean draw) {
		super(plsparent,width,height,off,flag,action,draw);
	}


}
