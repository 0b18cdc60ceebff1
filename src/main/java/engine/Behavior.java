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
	 * Marks the sprite's tile, keeping what was there in tileValue, then begins.
	 */
	public void place(final Sprite sprite) {
		sprite.column = (short) (sprite.x / 16);
		sprite.row = (short) (sprite.y / 16);
		this.mark(sprite);
		this.begin(sprite);
	}

	private void mark(final Sprite sprite) {
		final int i = sprite.row * sprite.mapCols + sprite.column;
		sprite.tileValue = sprite.tileMap[i];
		sprite.tileMap[i] = (byte) -(sprite.index + 1);
	}

	public boolean begin(final Sprite sprite) {
		sprite.phase = 0;
		return true;
	}

	/**
	 * Walks on towards the sprite's tile; standing, it turns when asked to (setGroup) and runs
	 * its script, or else decides its next step.
	 */
	public void update(final Sprite sprite) {
		final int dx = sprite.column * 16 - sprite.x;
		final int dy = sprite.row * 16 - sprite.y;
		if (dx != 0 || dy != 0) {
			sprite.x += Math.abs(dx) < sprite.width ? dx : GameUtils.sign(dx) * sprite.width;
			sprite.y += Math.abs(dy) < sprite.width ? dy : GameUtils.sign(dy) * sprite.width;
			if (sprite.x == sprite.column * 16 && sprite.y == sprite.row * 16) {
				this.finishTurn(sprite);
			}
			return;
		}
		if (sprite.bound) {
			sprite.bound = false;
			sprite.depth = sprite.group;
			sprite.setDirection(sprite.group);
			this.game.queueCommands(sprite.userData, false);
			return;
		}
		this.handleMove(sprite);
		if (sprite.phase == 1) {
			this.step(sprite);
		}
	}

	/**
	 * One tile in direction depth, or performAction with the sprite index in the way (-1 for the
	 * map's edge or a blocked tile).
	 */
	private void step(final Sprite sprite) {
		sprite.bound = false;
		sprite.setDirection(sprite.depth);
		final int column = sprite.column + (sprite.depth == 1 ? 1 : sprite.depth == 3 ? -1 : 0);
		final int row = sprite.row + (sprite.depth == 2 ? 1 : sprite.depth == 0 ? -1 : 0);
		int blocker = -1;
		if (column >= 0 && row >= 0 && column < sprite.mapCols && row < sprite.mapRows) {
			final byte v = sprite.tileMap[row * sprite.mapCols + column];
			if (v == 0) {
				sprite.storeTile();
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
	 * Decides the next step: phase 1 walks one tile in direction depth, 0 stands.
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
