package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's codec usage.
 */
public enum CodecUsage {
	Encoder,
	Decoder
}
