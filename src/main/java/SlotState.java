public final class SlotState {
	public int offset;
	public int length;
	/**
	 * Keys and values are parallel three-slot arrays.
	 */
	public int[] keys = new int[3];
	public int[] values = new int[3];  
}
