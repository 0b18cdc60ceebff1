package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro splash screen displaying logo images.
 * <p>
 * Cycles through logo images with a timed transition, then loads the first
 * stage. The logo files are expected at {@code /logo1.png} and
 * {@code /logo3.png} at the resource root.
 */

public class SplashScreen extends BaseScreen {
	/** Frame counter for elapsed time between screen changes. */
	private int frameTimer;
	/** Loaded logo images to display. */
	private Image[] logoImages;
	/** Resource paths for the logo images. */
	private String[] logoPaths = { "/logo1.png", "/logo3.png" };
	/** Index of the currently displayed logo. */
	private int logoIndex;

	/**
	 * Create the intro screen.
	 * 
	 * @param game
	 *            the game state host
	 */
	public SplashScreen(ScriptEngine game) {
		super(game);

		logoImages = new Image[logoPaths.length];
	}

	@Override
	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 208);
		// A logo that failed to load shows as a plain white screen.
		if (logoImages[logoIndex] == null) {
			return;
		}
		int x = (176 - logoImages[logoIndex].getWidth()) / 2;
		int y = (208 - logoImages[logoIndex].getHeight()) / 2;
		// Anchor 20 is TOP | LEFT, so a 100 px wide logo is placed at x 38.
		g.drawImage(logoImages[logoIndex], x, y, 20);
	}

	@Override
	public void setShown(boolean flag) {
		try {
			if (flag) {
				for (int i = 0; i < logoPaths.length; i++) {
					logoImages[i] = Image.createImage(logoPaths[i]);
				}
				logoIndex = 0;
				frameTimer = 0;
			} else {
				logoImages = new Image[logoPaths.length];
			}
		} catch (Exception e) {
			// A failed load leaves the rest of the logos null instead of aborting.
			return;
		}
	}

	@Override
	public void update() {
		++frameTimer;
		// Each logo stays for 16 updates; after the last one the first stage is queued.
		if (frameTimer > 15) {
			if (logoIndex < logoPaths.length - 1) {
				logoIndex++;
				frameTimer = 0;
			} else {
				game.queueCommands(new String[] { "stage",
						String.valueOf(ScriptEngine.STATE_INIT),
						String.valueOf(1) }, false);
			}
		}
	}
}
