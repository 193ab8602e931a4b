package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;

class AdobeAudioCaptureProvider$StopInternal implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$StopInternal(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }

    /**
     * Bound to stopInternal. Errors are only logged, and ActionScript always receives null.
     */
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            owner.provider.stopInternal();
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.stopInternal.", ex);
        }
        return null;
    }
}
