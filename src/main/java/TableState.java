public final class TableState {

	public int size;
	/**
	 * Keys and values are parallel 17-slot arrays; size is kept by callers.
	 */
	public int[] keys = new int[17];
	public int[] values = new int[17];
}
