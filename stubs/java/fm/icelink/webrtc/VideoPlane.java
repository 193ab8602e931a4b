package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's video plane: part of a byte array, with its row stride (0: packed).
 */
public class VideoPlane {
	private final byte[] data;
	private final int index;
	private final int length;
	private final int stride;

	public VideoPlane(byte[] data, int index, int length, int stride) {
		this.data = data;
		this.index = index;
		this.length = length;
		this.stride = stride;
	}

	public byte[] getData() { return data; }
	public int getIndex() { return index; }
	public int getLength() { return length; }
	public int getStride() { return stride; }
}
