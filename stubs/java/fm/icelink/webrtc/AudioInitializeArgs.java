package fm.icelink.webrtc;

import org.json.JSONObject;

/**
 * Stand-in for what the IceLink SDK's audio set-up arguments share: clock rate and channels, from JSON.
 */
public class AudioInitializeArgs {
	private final int clockRate;
	private final int channels;

	AudioInitializeArgs(String json) throws Exception {
		JSONObject args = new JSONObject(json);
		clockRate = args.getInt("clockRate");
		channels = args.getInt("channels");
	}

	public int getClockRate() { return clockRate; }
	public int getChannels() { return channels; }
}
