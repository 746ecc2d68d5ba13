package remote.iWatchDVR.Type;

/**
 * A width and a height in pixels.
 */
public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
