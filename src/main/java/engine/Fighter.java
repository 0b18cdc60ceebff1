package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy, built from its record in /property.bin. levelTables[i] holds
 * { base, bonus, percent, total } of stat i: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP,
 * 6 attack, 7 defence, 8 magic, 9 magic defence, 10 agility, 11 gold reward. stats[] holds effect
 * totals: [11] below 0 has acted this round, [12] below 0 cannot cast, [50]/[51] double exp/gold.
 */
public class Fighter extends Item {
	public Object[] levelTables = new Object[12];
	public int[] stats = new int[52];
	public short[] actions;
	public short[] drops;
	public short[] equipIds = new short[5];
	public int level;
	public int growthIndex;
	public boolean inFront;
	public boolean dead;
	public boolean benched;
	public boolean queued;
	public boolean counted;
	public boolean acting;
	public boolean ready;
	public boolean highlighted;
	public int slot;
	public int actionIndex;
	public int turnsTaken;
	public int respawnTimer;
	public int posX;
	public int posY;
	public String imageKey;
	public String faceKey;
	private int actionType;
	private FighterList targets;
	private int targetSlot;
	private boolean targetFallen;
	private int actionItem;
	private int actionTimer;
	private int hitValue;
	private int hitTimer;

	public Fighter(final int id, final boolean enemy) {
		super(id, (byte) 0, null, "", (short) 0, null, null);
		final GroupRecord record = DataCache.getGroup(id);
		this.name = record.name;
		this.level = record.values[1];
		this.growthIndex = record.values[2];
		for (int i = 0; i < this.levelTables.length; ++i) {
			this.levelTables[i] = new short[] { record.stats[i], 0, 100, record.stats[i] };
		}
		// A copy, since "magic" fills the empty (0) slots of one member's list.
		this.actions = new short[record.actions == null ? 0 : record.actions.length];
		if (this.actions.length > 0) {
			System.arraycopy(record.actions, 0, this.actions, 0, this.actions.length);
		}
		this.drops = record.drops;
		this.inFront = enemy;
		this.imageKey = "fighter_" + id;
	}

	public int getStat(final int i, final int j) {
		return ((short[]) this.levelTables[i])[j];
	}

	/**
	 * set true sets column j, false adds to it; the total is worked out again.
	 */
	public void setStat(final int i, final int j, final int v, final boolean set) {
		final short[] t = (short[]) this.levelTables[i];
		t[j] = (short) (set ? v : t[j] + v);
		t[3] = (short) ((t[0] + t[1]) * t[2] / 100);
	}

	/**
	 * true marks the fighter as having acted this round, false clears the mark.
	 */
	public void setActive(final boolean acted) {
		this.stats[11] = acted ? -1 : 0;
	}

	/**
	 * Wears the item in the slot of its kind (10 to 14), taking off what was there, or takes it
	 * off; its effects go into the stat bonuses.
	 */
	public void equip(final Item item, final boolean on) {
		if (item == null) {
			return;
		}
		final int s = item.kind - 10;
		if (on) {
			this.equip(DataCache.getItem(this.equipIds[s]), false);
			this.equipIds[s] = (short) item.id;
			++item.extra;
		}
		else {
			this.equipIds[s] = 0;
			--item.extra;
		}
		for (int i = 0; item.effects != null && i + 1 < item.effects.length; i += 2) {
			this.addEffect(item.effects[i], 1, on ? item.effects[i + 1] : -item.effects[i + 1]);
		}
	}

	/**
	 * Adds to column j of stat i, or to the effect total stats[i] past the twelve stats.
	 */
	private void addEffect(final int i, final int j, final int amount) {
		if (i < this.levelTables.length) {
			this.setStat(i, j, amount, false);
		}
		else {
			this.stats[i] += amount;
		}
	}

	public void useItem(final Item item) {
		this.applyEffects(item, 0);
	}

	/**
	 * Kinds (less 20 for spells) 0 to 3 heal, and 2 and 3 also raise the fallen; 4 and 5 hurt by
	 * the effect amounts plus bonus, less half the magic defence.
	 */
	private void applyEffects(final Item item, final int bonus) {
		final int kind = item.kind % 20;
		if (kind >= 2 && kind <= 3) {
			this.dead = false;
		}
		for (int i = 0; item.effects != null && i + 1 < item.effects.length; i += 2) {
			final int stat = item.effects[i];
			final int amount = item.effects[i + 1];
			if (kind >= 4) {
				this.hurt(amount + bonus - this.getStat(9, 3) / 2);
			}
			else if (stat == 3 || stat == 5) {
				this.setStat(stat, 0, Math.min(this.getStat(stat, 0) + amount, this.getStat(stat - 1, 3)), true);
			}
			else {
				this.addEffect(stat, 0, amount);
			}
		}
	}

	private void hurt(final int damage) {
		this.hitValue = Math.max(1, damage);
		this.hitTimer = 10;
		this.setStat(3, 0, Math.max(0, this.getStat(3, 0) - this.hitValue), true);
		this.dead = this.getStat(3, 0) == 0;
	}

	/**
	 * What an action does to this fighter: 1 attack, 2 spell itemId, 3 item itemId, 8 leaves the
	 * battle.
	 */
	public void applyAction(final int type, final int attack, final int magic, final int itemId) {
		if (type == 1) {
			this.hurt(attack - this.getStat(7, 3) / 2);
		}
		if (type == 2 || type == 3) {
			this.applyEffects(DataCache.getItem(itemId), type == 2 ? magic : 0);
		}
		if (type == 8) {
			this.benched = true;
		}
	}

	/**
	 * Starts an action on target (a slot, -1 the party's row, -2 the enemies' row) among the
	 * fallen or the living; it lands when update has run it for a few frames. A spell pays its MP,
	 * an item is used up.
	 */
	public void startAction(final int type, final FighterList fighters, final int target, final boolean fallen, final int itemId) {
		this.actionType = type;
		this.targets = fighters;
		this.targetSlot = target;
		this.targetFallen = fallen;
		this.actionItem = itemId;
		this.actionTimer = 8;
		this.ready = true;
		if (type == 2) {
			this.setStat(5, 0, -DataCache.getItem(itemId).counts[2], false);
		}
		if (type == 3) {
			DataCache.addItem(itemId, -1);
		}
	}

	public void endAction() {
		this.ready = false;
		this.acting = false;
		this.setActive(true);
		++this.turnsTaken;
	}

	public void update() {
		if (this.hitTimer > 0) {
			--this.hitTimer;
		}
		if (this.ready && --this.actionTimer <= 0) {
			for (int i = 0; i < this.targets.size(); ++i) {
				final Fighter f = (Fighter) this.targets.get(i);
				if (!f.benched && f.dead == this.targetFallen && (f.slot == this.targetSlot || this.targetSlot == -1 && !f.inFront || this.targetSlot == -2 && f.inFront)) {
					f.applyAction(this.actionType, this.getStat(6, 3), this.getStat(8, 3), this.actionItem);
				}
			}
			this.endAction();
		}
	}

	/**
	 * (posX, posY) is the bottom right corner. Enemies are one picture, party members a strip of
	 * frames: 0 waiting, 1 acting, 6 fallen.
	 */
	public void draw(final Graphics g) {
		final FrameImage image = DataCache.getImage(this.imageKey);
		if (this.benched || image == null || this.inFront && this.dead) {
			return;
		}
		final int size = image.getFrameHeight();
		final int x = this.posX - size;
		final int y = this.posY - size;
		if (this.inFront) {
			image.drawImage(g, x, y);
		}
		else {
			image.drawFrame(g, this.dead ? 6 : this.acting || this.ready ? 1 : 0, x, y);
		}
		g.setClip(0, 0, 176, 208);
		if (this.highlighted) {
			g.setColor(255, 255, 0);
			GameUtils.drawTriangle(g, x + size / 2, y - 8, 3, true);
		}
		if (this.hitTimer > 0) {
			GameUtils.drawNumber(g, "system_11", x + size, y, this.hitValue, false);
		}
	}

	/**
	 * loadState reads back exactly what this writes.
	 */
	public void saveState(final DataOutputStream out) throws IOException {
		for (int i = 0; i < this.levelTables.length; ++i) {
			for (int j = 0; j < 4; ++j) {
				out.writeShort(this.getStat(i, j));
			}
		}
		for (int i = 0; i < this.stats.length; ++i) {
			out.writeInt(this.stats[i]);
		}
		for (int i = 0; i < this.equipIds.length; ++i) {
			out.writeShort(this.equipIds[i]);
		}
		out.writeInt(this.actions.length);
		for (int i = 0; i < this.actions.length; ++i) {
			out.writeShort(this.actions[i]);
		}
		out.writeBoolean(this.dead);
	}

	public void loadState(final DataInputStream in) throws IOException {
		for (int i = 0; i < this.levelTables.length; ++i) {
			for (int j = 0; j < 4; ++j) {
				((short[]) this.levelTables[i])[j] = in.readShort();
			}
		}
		for (int i = 0; i < this.stats.length; ++i) {
			this.stats[i] = in.readInt();
		}
		for (int i = 0; i < this.equipIds.length; ++i) {
			this.equipIds[i] = in.readShort();
		}
		this.actions = new short[in.readInt()];
		for (int i = 0; i < this.actions.length; ++i) {
			this.actions[i] = in.readShort();
		}
		this.dead = in.readBoolean();
	}
}
