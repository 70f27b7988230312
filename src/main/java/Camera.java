public final class Camera {

	/**
	 * The soft-key icons shown at the bottom of the screen; 12 shows none.
	 */
	public int leftIcon;
	public int rightIcon;
	public int centerIcon;
}
