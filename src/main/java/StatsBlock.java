public final class StatsBlock {

	/**
	 * Per-event state: the event's flags, the unit carrying an item and that item's id, whether
	 * a hit has landed, and the best combo.
	 */
	public int flags, itemCarrier, itemId, hitLanded, bestCombo;
}
