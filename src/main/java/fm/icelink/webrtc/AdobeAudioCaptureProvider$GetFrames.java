package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeUtil;

class AdobeAudioCaptureProvider$GetFrames implements FREFunction
{
    final AdobeAudioCaptureProvider owner;

    AdobeAudioCaptureProvider$GetFrames(AdobeAudioCaptureProvider owner)
    {
        this.owner = owner;
    }
    
    @Override
    public FREObject call(FREContext context, FREObject[] objects)
    {
        try
        {
            // args[0] is the frame count. Frames go out through setActionScriptData, and the
            // return value is always null.
            int length = objects[0].getAsInt();
            context.setActionScriptData(AdobeUtil.fromDatas(owner.popFrames(length)));
        }
        catch (Exception ex)
        {
            Log.error("Could not call AndroidAudioCaptureProvider.getFrames.", ex);
        }
        return null;
    }
}
