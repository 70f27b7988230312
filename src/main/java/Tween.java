public final class Tween {

	/**
	 * Text wrapping state: the scan position, the current row and word, the width limit and the
	 * offset where each row starts.
	 */
	public int position;
	public int lineStart;
	public int wordLength;
	public int lineCount;
	public int currentChar;
	public int charSize;
	public byte[] lineBuffer;
	public int maxWidth;
	public int[] lineStarts = new int[17];
	public int mode;
}
