package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's audio capture set-up arguments.
 */
public class AudioCaptureInitializeArgs extends AudioInitializeArgs {

	private AudioCaptureInitializeArgs(String json) throws Exception {
		super(json);
	}

	public static AudioCaptureInitializeArgs fromJson(String json) throws Exception {
		return new AudioCaptureInitializeArgs(json);
	}
}
