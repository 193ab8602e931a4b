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

		return new VideoBuffer(width, height, new VideoPlane(bytes, 0, bytes.length, bitmap.getRowBytes()), VideoFormat.ARGB);
	}

	public static Bitmap bufferToBitmap(VideoBuffer buffer)
	{
		int width = buffer.getWidth();
		int height = buffer.getHeight();
		VideoPlane plane = buffer.getPlane();
		byte[] data = plane.getData();
		int start = plane.getIndex();

		int stride = plane.getStride();
		if (stride == 0)
		{
			stride = width * 4;
		}

		// Only ARGB data can be converted.
		if (buffer.getFormat() == VideoFormat.ARGB)
		{
			// Sized for 4 bytes per pixel, so 640x480 needs 1,228,800 bytes. Each row is read at
			// its stride, so row padding is left out.
			ByteBuffer byteBuffer = ByteBuffer.allocate(width * 4 * height);
			for (int row = 0; row < height; row++)
			{
				byteBuffer.put(data, start + row * stride, width * 4);
			}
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
