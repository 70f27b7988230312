public final class Bounds {

	/**
	 * Four int edges with no ordering enforced between them.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;

}
