package engine;

import javax.microedition.lcdui.Graphics;

/**
 * How a sprite is animated, from a spec "D*M*F": D directions (1 or 4), M modes (1 stands only,
 * 2 stands and walks), F frames. The sheet has a row of F frames of 16x24 per direction.
 */
public class Scene {
	public String spec;
	private int directions;
	private int modes;
	private int frames;

	public Scene(final String spec) {
		this.spec = spec;
		final int a = spec.indexOf('*');
		final int b = spec.indexOf('*', a + 1);
		this.directions = GameUtils.parseIntRange(spec, 0, a);
		this.modes = GameUtils.parseIntRange(spec, a + 1, b);
		this.frames = GameUtils.parseIntRange(spec, b + 1, spec.length());
	}

	/**
	 * While walking (mode 1 of sprite.animKey), the frame advances every sprite.frameTicks ticks;
	 * standing shows frame 0.
	 */
	public void update(final Sprite sprite) {
		if (this.modes < 2 || sprite.animKey.value % 100 == 0) {
			sprite.spriteFrame = 0;
			return;
		}
		if (++sprite.frameTick > sprite.frameTicks) {
			sprite.frameTick = 1;
			sprite.spriteFrame = (byte) ((sprite.spriteFrame + 1) % this.frames);
		}
	}

	public void draw(final Graphics g, final int x, final int y, final Sprite sprite) {
		final FrameImage image = DataCache.getImage(sprite.sheet);
		if (image != null) {
			final int row = this.directions > 1 ? sprite.getDirection() : 0;
			image.drawFrame(g, row * this.frames + sprite.spriteFrame, x, y);
			g.setClip(0, 0, 176, 208);
		}
	}
}
