package engine;

/**
 * A fighter's record in /property.bin: values { portrait frame, job, growth index }, the twelve
 * base stats, the action list and the drops { itemId, chance%, ... }.
 */
public class GroupRecord {
	public String name;
	public short[] values;
	public short[] stats;
	public short[] actions;
	public short[] drops;

	public GroupRecord(final String name, final short[] values, final short[] stats, final short[] actions, final short[] drops) {
		this.name = name;
		this.values = values;
		this.stats = stats;
		this.actions = actions;
		this.drops = drops;
	}
}
