package fm.icelink.webrtc;

/**
 * Stand-in for the IceLink SDK's PCMU codec: G.711 mu-law, 16-bit PCM to one byte a sample and back.
 */
public class PcmuCodec {
	private static final int BIAS = 0x84;
	private CodecUsage usage;

	public void initialize(CodecUsage codecUsage, Object rtpPayload, Object encoderSettings, Object decoderSettings, Object extra, String encodingName, int clockRate, int channels) throws Exception {
		if (!"PCMU".equalsIgnoreCase(encodingName) || clockRate != 8000 || channels != 1) {
			throw new Exception("PCMU is 8000 Hz mono, not " + encodingName + " " + clockRate + "/" + channels);
		}
		usage = codecUsage;
	}

	public byte[] encodeInternal(AudioBuffer buffer) {
		checkUsage(CodecUsage.Encoder);
		byte[] encoded = new byte[buffer.getLength() / 2];
		for (int i = 0; i < encoded.length; i++) {
			int at = buffer.getIndex() + 2 * i;
			encoded[i] = encode((short) ((buffer.getData()[at] & 0xff) | (buffer.getData()[at + 1] << 8)));
		}
		return encoded;
	}

	public AudioBuffer decodeInternal(byte[] encoded) {
		checkUsage(CodecUsage.Decoder);
		byte[] pcm = new byte[encoded.length * 2];
		for (int i = 0; i < encoded.length; i++) {
			short sample = decode(encoded[i]);
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return new AudioBuffer(pcm, 0, pcm.length);
	}

	public void destroyInternal() {
		usage = null;
	}

	private void checkUsage(CodecUsage wanted) {
		if (usage != wanted) throw new IllegalStateException("the codec is not initialized as " + wanted);
	}

	static byte encode(short pcm) {
		int sign = (pcm >> 8) & 0x80;
		int magnitude = Math.min(sign != 0 ? -pcm : pcm, 32635) + BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
		int mantissa = (magnitude >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short decode(byte ulaw) {
		int value = ~ulaw & 0xff;
		int magnitude = ((((value & 0x0f) << 3) + BIAS) << ((value & 0x70) >> 4)) - BIAS;
		return (short) ((value & 0x80) != 0 ? -magnitude : magnitude);
	}
}
