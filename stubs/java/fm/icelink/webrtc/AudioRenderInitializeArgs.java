package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's audio render set-up arguments.
 */
public class AudioRenderInitializeArgs extends AudioInitializeArgs {

	private AudioRenderInitializeArgs(String json) throws Exception {
		super(json);
	}

	public static AudioRenderInitializeArgs fromJson(String json) throws Exception {
		return new AudioRenderInitializeArgs(json);
	}
}
