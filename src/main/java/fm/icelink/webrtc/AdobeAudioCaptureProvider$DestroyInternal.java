package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;

/**
 * Bound to destroyInternal. Errors are only logged, and ActionScript always receives null.
 */
class AdobeAudioCaptureProvider$DestroyInternal implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$DestroyInternal(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }
    
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            owner.provider.destroyInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.destroyInternal.", ex);
        }
        return null;
    }
}
