public final class TableState {

	public int total;
	/**
	 * The computer characters' action weights: each action's base weight and its rise per level,
	 * parallel 17-slot arrays; total is the sum the callers work out.
	 */
	public int[] baseWeights = new int[17];
	public int[] weightSteps = new int[17];
}
