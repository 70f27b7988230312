public final class Animation {

	/**
	 * The sound setting (1 on, 0 off) and the speed setting (0..9).
	 */
	public int sound;
	public int speed;
}
