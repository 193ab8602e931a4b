/*
 * Static helpers that convert between FREObject values and Java strings and byte arrays. ByteArray
 * memory is touched only between acquire and release, and when reading, the release is in a
 * finally block.
 */
package fm.icelink;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;

/**
 * Converts between ActionScript values and Java ones for the audio extension.
 */
public class AdobeUtil
{
    public static String toString(FREObject obj)
    {
        return obj.getAsString();
    }

    /**
     * Copies length bytes from offset of the ActionScript ByteArray.
     */
    public static byte[] toData(FREByteArray byteArray, int offset, int length)
    {
        byteArray.acquire();
        try
        {
            byte[] data = new byte[length];
            ByteBuffer bytes = byteArray.getBytes();
            // The buffer is set to offset, and get then fills all length bytes; if fewer remain,
            // ByteBuffer throws BufferUnderflowException, and the finally block still releases the
            // array.
            bytes.position(offset);
            bytes.get(data);
            return data;
        }
        finally
        {
            byteArray.release();
        }
    }

    public static FREArray fromStrings(String[] strings)
    {
        FREArray array = FREArray.newArray(strings.length);
        for (int index = 0; index < strings.length; index++)
        {
            // Each string becomes its own ActionScript String object at the same index.
            array.setObjectAt(index, FREObject.newObject(strings[index]));
        }
        return array;
    }

    /**
     * An ActionScript Array of ByteArrays, one for each byte array, in order.
     */
    public static FREArray fromDatas(byte[][] datas)
    {
        FREArray array = FREArray.newArray(datas.length);
        for (int index = 0; index < datas.length; index++)
        {
            FREByteArray byteArray = FREByteArray.newByteArray();
            // The length is set before acquire, so the buffer is sized for put to copy the whole
            // source array.
            byteArray.setLength(datas[index].length);
            byteArray.acquire();
            byteArray.getBytes().put(datas[index]);
            byteArray.release();
            array.setObjectAt(index, byteArray);
        }
        return array;
    }
}
