package haus.nightmare.lib3270j.eNetwork.ECL.hostgraphics;

import java.awt.Image;

/**
 * Subclass under eNetwork.ECL.hostgraphics; constructors forward the image and display mode
 * unchanged.
 */
public class HODWallpaper extends haus.nightmare.lib3270j.graphics.HODWallpaper {

	public HODWallpaper() {
		super();
	}

	public HODWallpaper(int display) {
		super(display);
	}

	public HODWallpaper(Image image, int display) {
		super(image,display);
	}

}
