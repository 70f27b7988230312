public final class Board {

	/**
	 * The player's online record: nickname, ID, the ten bests, the total split in two, the
	 * achievement masks and the worn item, and the ranking page slot being read.
	 */
	public byte[] name;
	public byte[] userId;
	public int[] scores = new int[10];
	public int savedBonus;
	public int savedWidth;
	public int savedMaskLow;
	public int savedMaskHigh;
	public int savedMaskExtra;
	public int slot;
}
