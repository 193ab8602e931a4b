/*
 * Acts as the AIR runtime for AdobeExtension and prints each function's result. A capture context
 * is initialized, started, asked for its devices and label, then after 200 ms of recording for
 * five frames, and stopped. A render context plays a tone encoded as PCMU, then gets a call with a
 * wrong argument type. The status events the render context received are printed at the end.
 */
package fm.icelink.webrtc;

import android.app.Activity;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The README's example of the AIR extension: plays the AIR runtime's part (its activity, the
 * contexts asked for by name, their functions called by name) and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AirExample {

	private static FREObject call(FREContext context, String function, FREObject... args) {
		FREObject result = context.getFunctions().get(function).call(context, args);
		System.out.println("  " + function + " -> " + describe(result));
		return result;
	}

	/**
	 * Arrays are described by recursing into their items. A plain value is tried as a string and,
	 * when FREObject refuses that with IllegalStateException, read as a boolean, so an int result
	 * would throw from getAsBool.
	 */
	private static String describe(FREObject value) {
		if (value == null) return "null";
		if (value instanceof FREByteArray) return ((FREByteArray) value).getLength() + " bytes";
		if (value instanceof FREArray) {
			StringBuilder text = new StringBuilder("[");
			for (int i = 0; i < ((FREArray) value).getLength(); i++) text.append(i > 0 ? ", " : "").append(describe(((FREArray) value).getObjectAt(i)));
			return text.append("]").toString();
		}
		try {
			return "\"" + value.getAsString() + "\"";
		} catch (IllegalStateException e) {
			return String.valueOf(value.getAsBool());
		}
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext.setRuntimeActivity(activity);
		AdobeExtension extension = new AdobeExtension();
		FREObject args = FREObject.newObject("{\"clockRate\": 8000, \"channels\": 1}");

		System.out.println("AdobeAudioCaptureProvider:");
		FREContext capture = extension.createContext("AdobeAudioCaptureProvider");
		call(capture, "initializeInternal", args);
		call(capture, "startInternal");
		call(capture, "getDeviceNames");
		call(capture, "getLabel");
		// 200 ms of capture gives room for about ten 20 ms frames before five are asked for.
		Thread.sleep(200);
		call(capture, "getFrames", FREObject.newObject(5));
		System.out.println("  ActionScript data: " + describe(capture.getActionScriptData()));
		call(capture, "stopInternal");
		call(capture, "destroyInternal");

		System.out.println("AdobeAudioRenderProvider:");
		int[] played = {0};
		// Counts the PCM bytes that the render context writes to its AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
		FREContext render = extension.createContext("AdobeAudioRenderProvider");
		call(render, "initializeInternal", args);
		PcmuCodec encoder = new PcmuCodec();
		// PcmuCodec accepts only PCMU at 8000 Hz mono and throws otherwise.
		encoder.initialize(CodecUsage.Encoder, null, null, null, null, "PCMU", 8000, 1);
		// 1600 bytes hold 800 16-bit samples, 100 ms at 8000 Hz, of a 440 Hz sine with a peak of
		// 8000, stored low byte first.
		byte[] tone = new byte[1600];
		for (int i = 0; i < tone.length / 2; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		// Encoding gives one byte a sample, 800 bytes, and decoding turns each back into two PCM
		// bytes.
		byte[] pcmu = encoder.encodeInternal(new AudioBuffer(tone, 0, tone.length));
		FREByteArray bytes = FREByteArray.newByteArray();
		bytes.setLength(pcmu.length);
		bytes.acquire();
		bytes.getBytes().put(pcmu);
		bytes.release();
		call(render, "renderInternal", bytes, FREObject.newObject(0), FREObject.newObject(pcmu.length));
		System.out.println("  played " + played[0] + " bytes of PCM from " + pcmu.length + " bytes of PCMU");
		// A string in place of a ByteArray takes the error path; its status event is printed
		// below.
		call(render, "renderInternal", FREObject.newObject("not a ByteArray"), FREObject.newObject(0), FREObject.newObject(1));
		call(render, "destroyInternal");
		System.out.println("Status events sent to ActionScript: " + render.getStatusEvents());
		capture.dispose();
		render.dispose();
	}
}
