package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeUtil;

class AdobeAudioCaptureProvider$InitializeInternal implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$InitializeInternal(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }

    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            // args[0] must hold JSON for AudioCaptureInitializeArgs. A missing or malformed
            // argument is logged, and initialization does not happen.
            owner.provider.initializeInternal(AudioCaptureInitializeArgs.fromJson(AdobeUtil.toString(args[0])));
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.initializeInternal.", ex);
        }
        return null;

    }
}
