public final class Scene {

	/**
	 * Network and screen-flow state: the packet being built or read, the server address, and the
	 * states to go to after a prompt or an online exchange.
	 */
	public int packetLength;
	public int position;
	public int index;
	public int subIndex;
	public byte[] host;
	public int port;
	public byte[] progress;
	public int targetState;
	public int targetMode;
	public int backState;
	public int backMode;
	public int entryState;
	public byte[] nameText;
}
