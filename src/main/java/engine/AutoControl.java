package engine;

/**
 * Walks at random: now and then one tile in a random direction.
 */
public class AutoControl extends Behavior {
	public AutoControl(final ScriptEngine game) {
		super(game);
	}

	public void handleMove(final Sprite sprite) {
		if (GameUtils.randomInt(30) == 0) {
			sprite.phase = 1;
			sprite.heading = (byte) GameUtils.randomInt(4);
			sprite.setMode((byte) 1);
		}
		else {
			super.handleMove(sprite);
		}
	}
}
