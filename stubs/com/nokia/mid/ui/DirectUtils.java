// Stand-in for the Nokia UI API's DirectUtils (no registry serves it): hands out a DirectGraphics
// that draws through MIDP 2 Graphics.drawRegion transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean v = (manipulation & FLIP_VERTICAL) != 0;
				int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
						: (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
