package fm.icelink.webrtc;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeUtil;

class AdobeAudioCaptureProvider$GetDeviceNames implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$GetDeviceNames(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }

    public FREObject call(FREContext context, FREObject[] args)
    {
        // Stays null if listing or converting the names throws, so ActionScript gets null instead
        // of an error.
        FREArray obj = null;
        try
        {
            obj = AdobeUtil.fromStrings(owner.provider.getDeviceNames());
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.getDeviceNames.", ex);
        }
        return obj;
    }
}
