package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Image;

/**
 * Subclass under eNetwork.ECL.hostgraphics; constructors forward the image and plane count
 * unchanged.
 */
public class HODWallpaper extends haus.nightmare.lib3270j.graphics.HODWallpaper {

	public HODWallpaper() {
		super();
	}

	public HODWallpaper(int numberOfPlanes) {
		super(numberOfPlanes);
	}

	public HODWallpaper(Image image, int numberOfPlanes) {
		super(image,numberOfPlanes);
	}

}
