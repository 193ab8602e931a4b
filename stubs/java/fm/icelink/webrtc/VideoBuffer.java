package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's video buffer: size, one plane and its format.
 */
public class VideoBuffer {
	private final int width;
	private final int height;
	private final VideoPlane plane;
	private final VideoFormat format;

	public VideoBuffer(int width, int height, VideoPlane plane, VideoFormat format) {
		this.width = width;
		this.height = height;
		this.plane = plane;
		this.format = format;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public VideoPlane getPlane() { return plane; }
	public VideoFormat getFormat() { return format; }
}
