/*
 * Bridges an AIR native extension context to an Android audio render provider. ActionScript sends
 * PCMU-encoded audio through renderInternal, which decodes it with a PCMU decoder set up at 8000
 * Hz, one channel. The resulting AudioBuffer is then handed to the provider. The other two
 * functions forward initialization and teardown, and every function logs and swallows exceptions,
 * returning null.
 */
package fm.icelink.webrtc;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeLogProvider;
import fm.icelink.AdobeUtil;

import java.util.HashMap;
import java.util.Map;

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
            // A failure here is only logged; construction continues and the provider is still
            // created.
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
        // Only the decoder and the log registration are released here. The provider is torn down
        // only through the destroyInternal function.
        codec.destroyInternal();
        AdobeLogProvider.removeContext(this);
    }

    @Override
    public Map<String, FREFunction> getFunctions()
    {
        Map<String, FREFunction> map = new HashMap<String, FREFunction>();
        map.put("initializeInternal", new InitializeInternal(this));
        map.put("destroyInternal", new DestroyInternal(this));
        map.put("renderInternal", new RenderInternal(this));
        return map;
    }

    static class InitializeInternal implements FREFunction
    {
        final AdobeAudioRenderProvider owner;

        InitializeInternal(AdobeAudioRenderProvider owner)
        {
            this.owner = owner;
        }

        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            try
            {
                // args[0] holds the render settings as a JSON string, parsed before delegating.
                owner.provider.initializeInternal(AudioRenderInitializeArgs.fromJson(AdobeUtil.toString(args[0])));
            }
            catch (Exception ex)
            {
                Log.error("Could not call AndroidAudioRenderProvider.initializeInternal.", ex);
            }
            return null;
        }
    }

    static class DestroyInternal implements FREFunction
    {
        final AdobeAudioRenderProvider owner;

        DestroyInternal(AdobeAudioRenderProvider owner)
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
                Log.error("Could not call AndroidAudioRenderProvider.destroyInternal.", ex);
            }
            return null;
        }
    }

    static class RenderInternal implements FREFunction
    {
        final AdobeAudioRenderProvider owner;

        RenderInternal(AdobeAudioRenderProvider owner)
        {
            this.owner = owner;
        }

        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            try
            {
                // args[0] must be an ActionScript ByteArray, or the cast throws into the catch.
                // The two integer arguments go to AdobeUtil.toData along with it to produce the
                // encoded bytes.
                byte[] data = AdobeUtil.toData(
                    (FREByteArray)args[0],
                    args[1].getAsInt(),
                    args[2].getAsInt());

                // Decoding comes first because the provider takes an AudioBuffer, not encoded
                // bytes. An exception in either step skips this packet and is logged.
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
}
