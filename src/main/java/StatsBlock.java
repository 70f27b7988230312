public final class StatsBlock {

	/**
	 * Five plain int fields with no behaviour; meaning is set by their users.
	 */
	public int first, second, third, fourth, fifth;
}
