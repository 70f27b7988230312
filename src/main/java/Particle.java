public final class Particle {

	/**
	 * One entry of an online match: an opponent (0..3) or the player's own (4), with what the
	 * server sent, the match score and the places and point changes worked out after it.
	 */
	public int id;
	public int level;
	public int wins;
	public int losses;
	public int type;
	public byte[] name;
	public int score;
	public int place;
	public int delta;
	public int startDelta;
	public int state;
	public int rank;
	public int frame;
	public int timer;
	public int boost;
	public int countdown;
}
