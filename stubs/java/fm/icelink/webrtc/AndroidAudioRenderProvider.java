package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Stand-in for the IceLink SDK's Android audio render: plays 16-bit PCM through AudioTrack.
 */
public class AndroidAudioRenderProvider {
	private AudioTrack track;

	public void initializeInternal(AudioRenderInitializeArgs args) {
		int channelMask = args.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int bufferBytes = Math.max(AudioTrack.getMinBufferSize(args.getClockRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT), args.getClockRate() / 5);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, args.getClockRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
		track.play();
	}

	public void renderInternal(AudioBuffer buffer) {
		track.write(buffer.getData(), buffer.getIndex(), buffer.getLength());
	}

	public void destroyInternal() {
		if (track != null) {
			track.stop();
			track.release();
		}
		track = null;
	}
}
