package engine;

/**
 * Walks the rows { direction, steps } of sprite.path in order, holding the script through
 * game.waitCount until the last step, then stands. pathRow is the next row, stepsLeft the steps left.
 */
public class SerialControl extends Behavior {
	public SerialControl(final ScriptEngine game) {
		super(game);
	}

	public void handleMove(final Sprite sprite) {
		super.handleMove(sprite);
		if (sprite.path == null) {
			return;
		}
		if (!sprite.holdingScript) {
			sprite.holdingScript = true;
			sprite.pathRow = 0;
			sprite.stepsLeft = 0;
			++this.game.waitCount;
		}
		while (sprite.stepsLeft <= 0) {
			if (sprite.pathRow >= sprite.path.size()) {
				sprite.path = null;
				--this.game.waitCount;
				return;
			}
			final String[] row = (String[]) sprite.path.get(sprite.pathRow++);
			sprite.heading = (byte) Integer.parseInt(row[0]);
			sprite.stepsLeft = (short) Integer.parseInt(row[1]);
		}
		sprite.phase = 1;
		sprite.setMode((byte) 1);
	}

	public void finishTurn(final Sprite sprite) {
		--sprite.stepsLeft;
	}
}
