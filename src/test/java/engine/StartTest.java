/*
 * Checks start-up: the splash (stage 0, argument 0) appears once item, property and system image
 * data are loaded, and the title (argument 1) follows. A "stage 0 0" script then restarts the
 * splash, which must draw its first logo again.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadsShowsSplashThenTitle() throws Exception {
		Game.waitFor("splash (state 0, argument 0)", () -> Game.stage() == 0 && Game.argument() == 0);
		assertNotNull("initGame loaded /item.bin", Game.call(Game.type("DataCache"), "getItem", 1));
		assertNotNull("initGame loaded /property.bin", Game.call(Game.type("DataCache"), "getGroup", 1));
		assertNotNull("initGame loaded the system sheets", Game.call(Game.type("DataCache"), "getImage", "system_11"));
		Game.waitFor("title (state 0, argument 1)", () -> Game.stage() == 0 && Game.argument() == 1);
		Game.script("stage 0 0;");
		Game.waitFor("the splash again", () -> Game.stage() == 0 && Game.argument() == 0);
		Image screen = Image.createImage(176, 208);
		// Paints under the engine's lock so the paint does not overlap code holding it; the centre
		// pixel of the 176 by 208 screen, with alpha masked off, must be 0xc8c8c8.
		synchronized (Game.engine()) {
			Game.call(Game.state(0), "paint", screen.getGraphics());
		}
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 88, 104, 1, 1);
		assertEquals("the first logo is drawn again", 0xc8c8c8, pixel[0] & 0xffffff);
		Game.waitFor("title", () -> Game.stage() == 0 && Game.argument() == 1);
	}
}
