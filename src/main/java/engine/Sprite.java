package engine;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public Sprite(final int index, final String name, final int tileX, final int tileY, final byte heading, final byte mode, final byte speedIndex, final byte frameTicksIndex, final Scene animation, final String sheet, final Behavior behavior, final FighterList path, final byte kind, final Object[] userData) {
		this.active = true;
		this.listening = true;
		this.frameTick = 1;
		this.animKey = new IntKey();
		this.index = index;
		this.name = name;
		// Tile coordinates become pixels at 16 per tile, e.g. tile (3, 2) is pixel (48, 32).
		this.x = tileX * 16;
		this.y = tileY * 16;
		this.heading = heading;
		this.setDirection(heading);
		this.setMode(mode);
		// Each of these setters calls refresh(), so animKey ends up built from the final direction
		// and mode.
		this.setAnimation(animation);
		// "1*1*1" animations take the raw values instead of table lookups
		if (animation.spec == "1*1*1") {
			this.speed = speedIndex;
			this.frameTicks = frameTicksIndex;
		}
		else {
			// speedIndex and frameTicksIndex must be valid indexes into the GameFonts tables.
			this.speed = GameFonts.speeds[speedIndex];
			this.frameTicks = GameFonts.frameTicks[frameTicksIndex];
		}
		this.sheet = sheet;
		// This must run after x and y are set, because it derives tileX and tileY from them.
		this.setBehavior(behavior);
		this.setPath(path);
		this.kind = kind;
		this.userData = userData;
		this.behavior = behavior;
	}

	public void reverse() {
		this.reversing = true;
	}

	public byte getDirection() {
		return this.direction;
	}

	public void draw(final Graphics graphics, final int mapX, final int mapY) {
		if (this.visible) {
			if (this.animation != null) {
				this.animation.draw(graphics, mapX + this.x, mapY + this.y, this);
			}
		}
	}

	private void refresh() {
		// Packs direction and mode into one key, e.g. direction 2 and mode 1 give 201. The
		// animation also restarts at frame 0 and frameTick 1.
		this.animKey.value = this.direction * 100 + this.mode;
		this.spriteFrame = 0;
		this.frameTick = 1;
	}

	public void restoreTile() {
		// Row-major index: row 2 and column 5 with 10 columns gives cell 25. coveredTile is narrowed
		// to a byte.
		this.tileMap[this.row * this.mapCols + this.column] = (byte)this.coveredTile;
	}

	public void setAnimation(final Scene animation) {
		this.animation = animation;
		this.refresh();
	}

	public void setBehavior(final Behavior behavior) {
		this.behavior = behavior;
		// Integer division drops sub-tile pixels, e.g. x 50 gives tile 3.
		this.tileX = (short)(this.x / 16);
		this.tileY = (short)(this.y / 16);
		this.phase = 0;
	}

	public void setMap(final int mapCols, final int mapRows, final byte[] tileMap) {
		this.mapCols = mapCols;
		this.mapRows = mapRows;
		this.tileMap = tileMap;
		this.behavior.place(this);
	}

	public void moveTo(final int column, final int row, final byte heading) {
		// Writes coveredTile at the current row and column before the position changes.
		this.restoreTile();
		this.x = column * 16;
		this.y = row * 16;
		this.behavior.place(this);
		this.heading = heading;
		this.setDirection(heading);
	}

	public void setPath(final FighterList path) {
		this.path = path;
		this.holdingScript = false;
	}

	public void setFrameTicks(final byte frameTicks) {
		this.frameTicks = frameTicks;
	}

	public void setMode(final byte mode) {
		// Only modes 0 and 1 are accepted. Repeats and out-of-range values are ignored, so the
		// animation does not restart.
		if (mode != this.mode && mode >= 0 && mode < 2) {
			this.mode = mode;
			this.refresh();
		}
	}

	public void setDirection(final byte direction) {
		// Only directions 0 to 3 are accepted. Out-of-range values and repeats leave the sprite
		// unchanged.
		if (direction != this.direction && direction >= 0 && direction < 4) {
			this.direction = direction;
			this.refresh();
		}
	}

	public void turnTo(final int direction) {
		this.turning = true;
		this.turnDirection = (byte)direction;
		// Keeps the heading at the moment of turning.
		this.lastHeading = this.heading;
	}

	public void update() {
		// The behavior runs only while listening. The animation runs whenever one is set.
		if (this.listening && this.behavior != null) {
			this.behavior.update(this);
		}
		if (this.animation != null) {
			this.animation.update(this);
		}
	}

	public int index;
	public int mapCols;
	public int mapRows;
	public byte[] tileMap;
	public int x;
	public int y;
	public short column;
	public short row;
	public byte phase;
	private byte direction;
	public byte speed;
	public byte frameTicks;
	private byte mode;
	public byte kind;
	public byte colorIndex;
	public short offsetX;
	public byte spriteFrame;
	public boolean flipped;
	public boolean visible = true;
	public FighterList path;
	public String name;
	public boolean active;
	public boolean locked;
	public boolean holdingScript;
	public boolean hidden;
	private Scene animation;
	public boolean listening;
	public boolean reversing;
	public short tileX;
	public short tileY;
	public byte heading;
	public String sheet;
	public short clipX;
	public short clipY;
	public byte frameTick;
	public short coveredTile;
	public IntKey animKey;
	public byte lastHeading;
	public boolean turning;
	public byte turnDirection;
	public Object[] userData;
	public boolean tileChecked;
	public short pathRow;
	public short stepsLeft;
	private Behavior behavior;
}
