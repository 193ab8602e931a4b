package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;

class AdobeAudioCaptureProvider$StartInternal implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$StartInternal(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }

    public FREObject call(FREContext context, FREObject[] args)
    {
        // Wraps startInternal's result for ActionScript; stays null if the call throws.
        FREObject obj = null;
        try
        {
            obj = FREObject.newObject(owner.provider.startInternal());
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.startInternal.", ex);
        }
        return obj;
    }
}
