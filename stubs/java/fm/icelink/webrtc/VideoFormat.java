package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's video formats.
 */
public enum VideoFormat {
	ARGB,
	I420
}
