package fm.icelink.webrtc;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeUtil;

class AdobeAudioRenderProvider$RenderInternal implements FREFunction
{
    final AdobeAudioRenderProvider owner;

    AdobeAudioRenderProvider$RenderInternal(AdobeAudioRenderProvider owner)
    {
        this.owner = owner;
    }
    
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            // args[0] must be a ByteArray, and args[1] and args[2] are read as ints for toData. A
            // wrong type or a missing argument drops this call.
            byte[] data = AdobeUtil.toData(
                (FREByteArray)args[0],
                args[1].getAsInt(),
                args[2].getAsInt());

            // Uses the context's shared decoder. Any exception here or in rendering drops this
            // payload after logging it.
            AudioBuffer buffer = owner.codec.decodeInternal(data);
            owner.provider.renderInternal(buffer);
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioRenderProvider.renderInternal.", ex);
        }
        return null;
    }
}
