public final class SlotState {
	public int rankLow;
	public int rankHigh;
	/**
	 * One ranking page: each of its three rows' points and level, and the player's own rank on
	 * it, split at 10000.
	 */
	public int[] points = new int[3];
	public int[] levels = new int[3];  
}
