public final class ScoreState { 
	/**
	 * Six plain int fields with no behaviour; callers give them meaning.
	 */
	public int  first, second, third, fourth, fifth, sixth;
}
