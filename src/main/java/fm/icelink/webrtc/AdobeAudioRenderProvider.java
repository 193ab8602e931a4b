package fm.icelink.webrtc;

import com.adobe.fre.FREContext;

import fm.Log;
import fm.icelink.AdobeLogProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * FRE context that decodes PCMU payloads from ActionScript and passes the audio to
 * AndroidAudioRenderProvider.
 */
public class AdobeAudioRenderProvider extends FREContext
{
    AndroidAudioRenderProvider provider;
    PcmuCodec codec;

    public AdobeAudioRenderProvider()
    {
        AdobeLogProvider.addContext(this);
        codec = new PcmuCodec();
        try
        {
            // Uses the same PCMU, 8000 Hz, one-channel settings as the capture context's encoder.
            // A failure is only logged.
            codec.initialize(CodecUsage.Decoder, null, null, null, null, "PCMU", 8000, 1);
        }
        catch (Exception ex)
        {
            Log.error("Could not initialize PCMU codec for Adobe native audio render.", ex);
        }

        provider = new AndroidAudioRenderProvider();

    }

    @Override
    public void dispose()
    {
        // Releases the codec and log registration only. The render provider is torn down through
        // destroyInternal.
        codec.destroyInternal();
        AdobeLogProvider.removeContext(this);
    }

    @Override
    public Map getFunctions()
    {
        Map map = new HashMap();
        map.put("initializeInternal", new AdobeAudioRenderProvider$InitializeInternal(this));
        map.put("destroyInternal", new AdobeAudioRenderProvider$DestroyInternal(this));
        map.put("renderInternal", new AdobeAudioRenderProvider$RenderInternal(this));
        return map;
    }   
}
