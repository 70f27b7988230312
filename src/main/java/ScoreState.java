public final class ScoreState { 
	/**
	 * The player's own standing from the ranking's final page: the rank split at 10000, the
	 * points, the achievement masks the server holds and the status byte (1: records sent).
	 */
	public int  rankHigh, rankLow, points, maskLow, maskHigh, status;
}
