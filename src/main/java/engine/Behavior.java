package engine;

/**
 * How a sprite moves: one shared instance per name ("still" stands), all per-sprite state lives
 * in Sprite. A sprite walks tile by tile; the tile it stands on or walks to is marked in the
 * detail layer with -(index + 1), so other sprites are blocked by it. Directions: 0 up, 1 right,
 * 2 down, 3 left.
 */
public class Behavior {
	public ScriptEngine game;

	public Behavior(final ScriptEngine game) {
		this.game = game;
	}

	/**
	 * Marks the sprite's tile, keeping what was there in coveredTile, then begins.
	 */
	public void place(final Sprite sprite) {
		sprite.column = (short) (sprite.x / 16);
		sprite.row = (short) (sprite.y / 16);
		this.mark(sprite);
		this.begin(sprite);
	}

	private void mark(final Sprite sprite) {
		final int i = sprite.row * sprite.mapCols + sprite.column;
		sprite.coveredTile = sprite.tileMap[i];
		sprite.tileMap[i] = (byte) -(sprite.index + 1);
	}

	public boolean begin(final Sprite sprite) {
		sprite.phase = 0;
		return true;
	}

	/**
	 * Walks on towards the sprite's tile; standing, it turns when asked to (turnTo) and runs
	 * its script, or else decides its next step.
	 */
	public void update(final Sprite sprite) {
		final int dx = sprite.column * 16 - sprite.x;
		final int dy = sprite.row * 16 - sprite.y;
		if (dx != 0 || dy != 0) {
			sprite.x += Math.abs(dx) < sprite.speed ? dx : GameUtils.sign(dx) * sprite.speed;
			sprite.y += Math.abs(dy) < sprite.speed ? dy : GameUtils.sign(dy) * sprite.speed;
			if (sprite.x == sprite.column * 16 && sprite.y == sprite.row * 16) {
				this.finishTurn(sprite);
			}
			return;
		}
		if (sprite.turning) {
			sprite.turning = false;
			sprite.heading = sprite.turnDirection;
			sprite.setDirection(sprite.turnDirection);
			this.game.queueCommands(sprite.userData, false);
			return;
		}
		this.handleMove(sprite);
		if (sprite.phase == 1) {
			this.step(sprite);
		}
	}

	/**
	 * One tile in direction heading, or performAction with the sprite index in the way (-1 for the
	 * map's edge or a blocked tile).
	 */
	private void step(final Sprite sprite) {
		sprite.turning = false;
		sprite.setDirection(sprite.heading);
		final int column = sprite.column + (sprite.heading == 1 ? 1 : sprite.heading == 3 ? -1 : 0);
		final int row = sprite.row + (sprite.heading == 2 ? 1 : sprite.heading == 0 ? -1 : 0);
		int blocker = -1;
		if (column >= 0 && row >= 0 && column < sprite.mapCols && row < sprite.mapRows) {
			final byte v = sprite.tileMap[row * sprite.mapCols + column];
			if (v == 0) {
				sprite.restoreTile();
				sprite.column = (short) column;
				sprite.row = (short) row;
				this.mark(sprite);
				return;
			}
			if (v < 0) {
				blocker = -v - 1;
			}
		}
		this.performAction(sprite, blocker);
	}

	/**
	 * Decides the next step: phase 1 walks one tile in direction heading, 0 stands.
	 */
	public void handleMove(final Sprite sprite) {
		sprite.phase = 0;
		sprite.setMode((byte) 0);
	}

	/**
	 * Called when the sprite reaches the tile it walked to.
	 */
	public void finishTurn(final Sprite sprite) {
	}

	public boolean performAction(final Sprite sprite, final int blocker) {
		sprite.setMode((byte) 0);
		return false;
	}
}
