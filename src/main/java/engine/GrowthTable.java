package engine;

/**
 * Level-up gains per growth index: { max HP gain, max MP gain }.
 */
public class GrowthTable {
	public static final int[][] rates = { { 12, 3 }, { 6, 8 }, { 9, 5 } };
}
