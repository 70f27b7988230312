public final class Bounds {

	/**
	 * The save record cipher's working values: the index into the XOR key table, the running
	 * checksum, the current key byte and the slot being coded.
	 */
	public int keyIndex;
	public int checksum;
	public int mask;
	public int slot;

}
