public final class BoardState {

	public int count;
	public int head;
	public int tail;
	/**
	 * Ten-slot int buffer; the count and index fields are kept by callers.
	 */
	public int[] buffer = new int[10];
	public int size;
	public int index;
}
