package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's audio buffer: 16-bit little-endian PCM in part of an array.
 */
public class AudioBuffer {
	private final byte[] data;
	private final int index;
	private final int length;

	public AudioBuffer(byte[] data, int index, int length) {
		this.data = data;
		this.index = index;
		this.length = length;
	}

	public byte[] getData() { return data; }
	public int getIndex() { return index; }
	public int getLength() { return length; }
}
