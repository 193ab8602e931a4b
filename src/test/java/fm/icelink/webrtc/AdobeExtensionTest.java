/*
 * Plays the AIR runtime against AdobeExtension: each test asks for contexts by name and calls
 * their functions by name through call, with values wrapped as FREObject. It then checks the
 * returned values, the ActionScript data left on the context, the status events sent, and the PCM
 * that ShadowAudioTrack reports as played. The before and after steps give the runtime an activity
 * and attach and detach the listener that collects played bytes. The last test checks
 * AndroidImageUtility's conversions between Bitmap and VideoBuffer.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elvotra.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The AIR audio extension as the AIR runtime uses it: contexts by name, functions by name. */
public class AdobeExtensionTest extends AppTest {
	/**
	 * Collects every PCM byte written to any AudioTrack during a test, in write order.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);

	@Before
	public void runtime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext.setRuntimeActivity(activity);
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void endRuntime() {
		// ShadowAudioTrack keeps its listeners statically, so removing this one keeps later tests
		// from writing into this instance's stream.
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	static FREObject call(FREContext context, String function, FREObject... args) {
		return context.getFunctions().get(function).call(context, args);
	}

	/**
	 * The length is set before acquiring because the ByteBuffer from getBytes covers the bytes at
	 * their current length; the bytes can be reached only between acquire and release.
	 */
	static FREByteArray byteArray(byte[] data) {
		FREByteArray array = FREByteArray.newByteArray();
		array.setLength(data.length);
		array.acquire();
		array.getBytes().put(data);
		array.release();
		return array;
	}

	@Test
	public void contextsAreCreatedByNameWithTheirFunctions() {
		AdobeExtension extension = new AdobeExtension();
		assertEquals(new HashSet<>(java.util.Arrays.asList("initializeInternal", "destroyInternal", "startInternal", "stopInternal", "getDeviceNames", "getLabel", "getFrames")),
				extension.createContext("AdobeAudioCaptureProvider").getFunctions().keySet());
		assertEquals(new HashSet<>(java.util.Arrays.asList("initializeInternal", "destroyInternal", "renderInternal")),
				extension.createContext("AdobeAudioRenderProvider").getFunctions().keySet());
		assertNull(extension.createContext("AdobeVideoCaptureProvider"));
	}

	@Test
	public void captureHandsTheOldestFramesToActionScriptInOrder() throws Exception {
		int[] counter = {0};
		// The fake microphone fills each read with one more than the last read's value, so the nth
		// frame holds byte n, and it sleeps 5 ms a read to pace the capture thread.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				java.util.Arrays.fill(data, offset, offset + size, (byte) ++counter[0]);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		FREContext capture = new AdobeExtension().createContext("AdobeAudioCaptureProvider");
		// At 8000 Hz mono each frame is 8000 / 50 = 160 samples of 2 bytes, the 320 checked below.
		call(capture, "initializeInternal", FREObject.newObject("{\"clockRate\": 8000, \"channels\": 1}"));
		assertTrue(call(capture, "startInternal").getAsBool());
		assertEquals("Microphone", ((FREArray) call(capture, "getDeviceNames")).getObjectAt(0).getAsString());
		assertTrue(call(capture, "getLabel").getAsString().startsWith("Android audio capture"));
		while (counter[0] < 4) Thread.sleep(10);
		// getFrames returns null and leaves the frames as ActionScript data, expected to be the
		// oldest three in capture order, holding bytes 1, 2 and 3.
		assertNull(call(capture, "getFrames", FREObject.newObject(3)));
		FREArray frames = (FREArray) capture.getActionScriptData();
		assertEquals(3, frames.getLength());
		for (int i = 0; i < 3; i++) {
			FREByteArray frame = (FREByteArray) frames.getObjectAt(i);
			assertEquals(320, frame.getLength());
			frame.acquire();
			assertEquals(i + 1, frame.getBytes().get(0));
			frame.release();
		}
		call(capture, "stopInternal");
		call(capture, "destroyInternal");
		capture.dispose();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void renderDecodesPcmuAndPlaysIt() {
		FREContext render = new AdobeExtension().createContext("AdobeAudioRenderProvider");
		call(render, "initializeInternal", FREObject.newObject("{\"clockRate\": 8000, \"channels\": 1}"));
		// Offset 1 and count 3 select 0xFF, 0x80 and 0x00 and leave the outer 9s unplayed;
		// PcmuCodec.decode gives 0, 32124 and -32124 for them, written as little-endian pairs.
		byte[] pcmu = {9, (byte) 0xFF, (byte) 0x80, 0x00, 9};
		call(render, "renderInternal", byteArray(pcmu), FREObject.newObject(1), FREObject.newObject(3));
		assertArrayEquals(new byte[] {0, 0, 0x7C, 0x7D, (byte) 0x84, (byte) 0x82}, played.toByteArray());

		// A string where the bytes should be must play nothing, leaving the 6 bytes from before.
		call(render, "renderInternal", FREObject.newObject("not bytes"), FREObject.newObject(0), FREObject.newObject(3));
		assertEquals(6, played.size());
		call(render, "destroyInternal");
		render.dispose();
	}

	@Test
	public void sdkLogMessagesReachEveryRegisteredContext() {
		AdobeExtension extension = new AdobeExtension();
		FREContext capture = extension.createContext("AdobeAudioCaptureProvider");
		FREContext render = extension.createContext("AdobeAudioRenderProvider");
		// The JSON is cut short, so initializing fails, and the error must arrive as a status
		// event on both contexts made by the same extension.
		call(capture, "initializeInternal", FREObject.newObject("{clockRate"));
		String event = "error: Could not call AndroidAudioCaptureProvider.initializeInternal.";
		assertTrue(capture.getStatusEvents().toString(), capture.getStatusEvents().get(0).startsWith(event));
		assertTrue(render.getStatusEvents().get(0).startsWith(event));

		// Once render is disposed, a further error from capture must reach only capture, so a
		// disposed context gets no more events.
		render.dispose();
		call(capture, "getFrames", FREObject.newObject(1));
		assertEquals(1, render.getStatusEvents().size());
		assertEquals(2, capture.getStatusEvents().size());
		capture.dispose();
	}

	@Test
	public void imagesGoToBuffersAndBack() {
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		// The half-transparent pixel shows that alpha survives the round trip.
		bitmap.setPixel(2, 1, Color.argb(128, 10, 20, 30));
		VideoBuffer buffer = AndroidImageUtility.bitmapToBuffer(bitmap);
		assertEquals(3, buffer.getWidth());
		Bitmap back = AndroidImageUtility.bufferToBitmap(buffer);
		assertEquals(2, back.getHeight());
		assertTrue(back.sameAs(bitmap));
		// The plane holds rows of 3 pixels of 4 bytes, 12 bytes each; copying them into 16-byte
		// rows checks that a stride wider than the row is honoured.
		byte[] padded = new byte[2 * 16];
		for (int row = 0; row < 2; row++) System.arraycopy(buffer.getPlane().getData(), row * 12, padded, row * 16, 12);
		assertTrue(AndroidImageUtility.bufferToBitmap(new VideoBuffer(3, 2, new VideoPlane(padded, 0, padded.length, 16), VideoFormat.ARGB)).sameAs(bitmap));

		// A plane marked as I420 cannot be turned into a bitmap, so null is expected.
		assertNull(AndroidImageUtility.bufferToBitmap(new VideoBuffer(3, 2, buffer.getPlane(), VideoFormat.I420)));
	}
}
