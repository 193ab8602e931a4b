package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;

class AdobeAudioCaptureProvider$GetLabel implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$GetLabel(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }
    
    public FREObject call(FREContext context, FREObject[] objects)
    {
        // Stays null if getLabel or newObject throws, so ActionScript receives null.
        FREObject result = null;
        try
        {
            result = FREObject.newObject(owner.provider.getLabel());
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.getLabel.", ex);
        }
        return result;
    }
}
