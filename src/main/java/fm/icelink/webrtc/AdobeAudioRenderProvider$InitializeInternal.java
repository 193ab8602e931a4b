package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeUtil;

class AdobeAudioRenderProvider$InitializeInternal implements FREFunction
{
    final AdobeAudioRenderProvider owner;

    AdobeAudioRenderProvider$InitializeInternal(AdobeAudioRenderProvider owner)
    {
        this.owner = owner;
    }
    
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            // args[0] must hold JSON for AudioRenderInitializeArgs. A missing or malformed
            // argument is logged, and initialization does not happen.
            owner.provider.initializeInternal(AudioRenderInitializeArgs.fromJson(AdobeUtil.toString(args[0])));
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioRenderProvider.initializeInternal.", ex);
        }
        return null;
    }
}
