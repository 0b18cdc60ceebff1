// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the flipped image
// drawing that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
