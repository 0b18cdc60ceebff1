package engine;

/**
 * An item, spell or menu entry. counts: [0] icon frame in system_10, [1] job allowed (0 any),
 * [2] MP cost. effects: pairs { stat, amount }. category is the menu level confirming it opens.
 * count is how many the party holds and extra how many of them are equipped.
 */
public class Item {
	public int id;
	public byte kind;
	public String name;
	public String desc;
	public short price;
	public short[] counts;
	public short[] effects;
	public byte category;
	public byte count;
	public byte extra;

	public Item(final int id, final byte kind, final String name, final String desc, final short price, final short[] counts, final short[] effects) {
		this.id = id;
		this.kind = kind;
		this.name = name;
		this.desc = desc;
		this.price = price;
		this.counts = counts;
		this.effects = effects;
	}
}
