package fm.icelink.webrtc;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class AndroidImageUtility
{
	public static VideoBuffer bitmapToBuffer(Bitmap bitmap)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// getRowBytes includes any row padding, so the buffer can be larger than width * 4 *
		// height.
		ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * height);
		bitmap.copyPixelsToBuffer(buffer);
		buffer.rewind();

		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);

		return new VideoBuffer(width, height, new VideoPlane(bytes, 0, bytes.length), VideoFormat.ARGB);
	}

	public static Bitmap bufferToBitmap(VideoBuffer buffer)
	{
		int width = buffer.getWidth();
		int height = buffer.getHeight();
		VideoPlane plane = buffer.getPlane();
		byte[] data = plane.getData();
		int start = plane.getIndex();
		int length = plane.getLength();

		if (plane.getStride() == 0)
		{
			int stride = width * 3;
		}

		// Only ARGB data can be converted.
		if (buffer.getFormat() == VideoFormat.ARGB)
		{
			// Sized for 4 bytes per pixel, so 640x480 needs 1,228,800 bytes. put throws
			// BufferOverflowException if length exceeds this.
			ByteBuffer byteBuffer = ByteBuffer.allocate(width * 4 * height);
			byteBuffer.put(data, start, length);
			byteBuffer.rewind();

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(byteBuffer);
			return bitmap;
		}
		else
		{
			return null;
		}
	}
}
