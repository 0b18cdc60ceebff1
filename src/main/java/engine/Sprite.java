package engine;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public Sprite(final int index, final String name, final int tileX, final int tileY, final byte depth, final byte mode, final byte widthIndex, final byte transformIndex, final Scene renderer, final String label, final Behavior layer, final FighterList handler, final byte kind, final Object[] userData) {
		this.active = true;
		this.listening = true;
		this.stage = 1;
		this.info = new IntKey();
		this.index = index;
		this.name = name;
		// Tile coordinates become pixels at 16 per tile, e.g. tile (3, 2) is pixel (48, 32).
		this.x = tileX * 16;
		this.y = tileY * 16;
		this.depth = depth;
		this.setDirection(depth);
		this.setMode(mode);
		// Each of these setters calls refresh(), so info ends up built from the final direction
		// and mode.
		this.setRenderer(renderer);
		// "1*1*1" renderers take the raw values instead of table lookups
		if (renderer.spec == "1*1*1") {
			this.width = widthIndex;
			this.transform = transformIndex;
		}
		else {
			// widthIndex and transformIndex must be valid indexes into the GameFonts tables.
			this.width = GameFonts.widths[widthIndex];
			this.transform = GameFonts.transforms[transformIndex];
		}
		this.label = label;
		// This must run after x and y are set, because it derives tileX and tileY from them.
		this.setLayer(layer);
		this.setHandler(handler);
		this.kind = kind;
		this.userData = userData;
		this.layer = layer;
	}

	public void markDirty() {
		this.dirty = true;
	}

	public byte getDirection() {
		return this.direction;
	}

	public void draw(final Graphics graphics, final int n, final int n2) {
		if (this.visible) {
			if (this.renderer != null) {
				this.renderer.draw(graphics, n + this.x, n2 + this.y, this);
			}
		}
	}

	private void refresh() {
		// Packs direction and mode into one key, e.g. direction 2 and mode 1 give 201. The
		// animation also restarts at frame 0 and stage 1.
		this.info.value = this.direction * 100 + this.mode;
		this.spriteFrame = 0;
		this.stage = 1;
	}

	public void storeTile() {
		// Row-major index: row 2 and column 5 with 10 columns gives cell 25. tileValue is narrowed
		// to a byte.
		this.tileMap[this.row * this.mapCols + this.column] = (byte)this.tileValue;
	}

	public void setRenderer(final Scene renderer) {
		this.renderer = renderer;
		this.refresh();
	}

	public void setLayer(final Behavior layer) {
		this.layer = layer;
		// Integer division drops sub-tile pixels, e.g. x 50 gives tile 3.
		this.tileX = (short)(this.x / 16);
		this.tileY = (short)(this.y / 16);
		this.phase = 0;
	}

	public void setMap(final int mapCols, final int n, final byte[] tileMap) {
		this.mapCols = mapCols;
		this.mapRows = n;
		this.tileMap = tileMap;
		this.layer.place(this);
	}

	public void moveTo(final int n, final int n2, final byte depth) {
		// Writes tileValue at the current row and column before the position changes.
		this.storeTile();
		this.x = n * 16;
		this.y = n2 * 16;
		this.layer.place(this);
		this.depth = depth;
		this.setDirection(depth);
	}

	public void setHandler(final FighterList handler) {
		this.handler = handler;
		this.pending = false;
	}

	public void setTransform(final byte transform) {
		this.transform = transform;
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

	public void setGroup(final int n) {
		this.bound = true;
		this.group = (byte)n;
		// Keeps the depth at the moment of grouping.
		this.lastDepth = this.depth;
	}

	public void update() {
		// The layer runs only while listening. The renderer runs whenever one is set.
		if (this.listening && this.layer != null) {
			this.layer.update(this);
		}
		if (this.renderer != null) {
			this.renderer.update(this);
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
	public byte width;
	public byte transform;
	private byte mode;
	public byte kind;
	public byte colorIndex;
	public short offsetX;
	public byte spriteFrame;
	public boolean flipped;
	public boolean visible = true;
	public FighterList handler;
	public String name;
	public boolean active;
	public boolean locked;
	public boolean pending;
	public boolean hidden;
	private Scene renderer;
	public boolean listening;
	public boolean dirty;
	public short tileX;
	public short tileY;
	public byte depth;
	public String label;
	public short clipX;
	public short clipY;
	public byte stage;
	public short tileValue;
	public IntKey info;
	public byte lastDepth;
	public boolean bound;
	public byte group;
	public Object[] userData;
	public boolean selected;
	public short spanX;
	public short spanY;
	private Behavior layer;
}
