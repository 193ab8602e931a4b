package fm.icelink.webrtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Stand-in for the IceLink SDK's Android audio capture: records 16-bit PCM from the microphone
 * with AudioRecord and pushes each 20 ms frame it reads.
 */
public class AndroidAudioCaptureProvider {
	private final Context context;
	private AudioCaptureInitializeArgs args;
	private AudioRecord recorder;
	private Thread reader;
	private volatile boolean running;

	public AndroidAudioCaptureProvider(Context context) {
		this.context = context;
	}

	public void initializeInternal(AudioCaptureInitializeArgs captureArgs) {
		args = captureArgs;
	}

	public boolean startInternal() {
		int channelMask = args.getChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int frameBytes = args.getClockRate() / 50 * args.getChannels() * 2;
		int bufferBytes = Math.max(AudioRecord.getMinBufferSize(args.getClockRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT), frameBytes * 4);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, args.getClockRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) return false;
		recorder.startRecording();
		running = true;
		reader = new Thread() {
			public void run() {
				byte[] frame = new byte[frameBytes];
				while (running) {
					int read = recorder.read(frame, 0, frame.length);
					if (read > 0) pushFrames(new byte[][] { Arrays.copyOf(frame, read) });
				}
			}
		};
		reader.start();
		return true;
	}

	public void stopInternal() throws InterruptedException {
		running = false;
		if (reader != null) reader.join();
		if (recorder != null) recorder.stop();
	}

	public void destroyInternal() throws InterruptedException {
		stopInternal();
		if (recorder != null) recorder.release();
		recorder = null;
	}

	public String[] getDeviceNames() {
		return new String[] { "Microphone" };
	}

	public String getLabel() {
		return "Android audio capture (" + context.getPackageName() + ")";
	}

	protected void pushFrames(byte[][] frames) {
	}
}
