public final class BoardState {

	public int count;
	public int returnState;
	public int returnMode;
	/**
	 * Ten-slot stack of screen states; count is the index of the top entry, kept by callers.
	 */
	public int[] buffer = new int[10];
	public int nextState;
	public int nextMode;
}
