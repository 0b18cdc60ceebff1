package engine;

/**
 * Walks the rows { direction, steps } of sprite.handler in order, holding the script through
 * game.waitCount until the last step, then stands. spanX is the next row, spanY the steps left.
 */
public class SerialControl extends Behavior {
	public SerialControl(final ScriptEngine game) {
		super(game);
	}

	public void handleMove(final Sprite sprite) {
		super.handleMove(sprite);
		if (sprite.handler == null) {
			return;
		}
		if (!sprite.pending) {
			sprite.pending = true;
			sprite.spanX = 0;
			sprite.spanY = 0;
			++this.game.waitCount;
		}
		while (sprite.spanY <= 0) {
			if (sprite.spanX >= sprite.handler.size()) {
				sprite.handler = null;
				--this.game.waitCount;
				return;
			}
			final String[] row = (String[]) sprite.handler.get(sprite.spanX++);
			sprite.depth = (byte) Integer.parseInt(row[0]);
			sprite.spanY = (short) Integer.parseInt(row[1]);
		}
		sprite.phase = 1;
		sprite.setMode((byte) 1);
	}

	public void finishTurn(final Sprite sprite) {
		--sprite.spanY;
	}
}
