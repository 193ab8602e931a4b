/*
 * Bridges an AIR native extension context to an Android audio capture provider. ActionScript calls
 * the functions registered in getFunctions, and each one forwards to the wrapped provider, logging
 * any exception instead of rethrowing it. Captured frames flow the other way: the provider's
 * pushFrames override feeds a locked queue, and getFrames drains that queue on request. A PCMU
 * encoder at 8000 Hz, one channel, is set up alongside the provider. Dispose releases the encoder
 * together with the log registration.
 */
package fm.icelink.webrtc;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import fm.Log;
import fm.icelink.AdobeLogProvider;
import fm.icelink.AdobeUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AdobeAudioCaptureProvider extends FREContext
{
    /**
     * Holds frames handed over by the provider that ActionScript has not fetched yet, oldest
     * first. All access goes through framesQueueLock because LinkedList does no synchronization of
     * its own.
     */
    private Queue<byte[]> framesQueue = new LinkedList<byte[]>();
    private Object framesQueueLock = new Object();

    AndroidAudioCaptureProvider provider;
    PcmuCodec codec;

    public AdobeAudioCaptureProvider()
    {
        // Paired with removeContext in dispose, so the registration lasts exactly as long as this
        // context.
        AdobeLogProvider.addContext(this);
        codec = new PcmuCodec();
        try
        {
            // A failure here is only logged, so construction still completes and the provider
            // below is still created.
            codec.initialize(CodecUsage.Encoder, null, null, null, null, "PCMU", 8000, 1);
        }
        catch (Exception ex)
        {
            Log.error("Could not initialize PCMU codec for Adobe native audio capture.", ex);
        }

        // Every batch the Android provider passes to pushFrames is redirected into this context's
        // queue. getActivity comes from FREContext and supplies the application context the
        // provider is built with.
        provider = new AndroidAudioCaptureProvider(getActivity().getApplicationContext())
        {
            @Override
            protected void pushFrames(byte[][] frames)
            {
                AdobeAudioCaptureProvider.this.pushFrames(frames);
            }
        };
    }
    
    @Override
    public void dispose()
    {
        // Only the encoder and the log registration are released here. The provider is stopped and
        // destroyed only through the stopInternal and destroyInternal functions.
        codec.destroyInternal();
        AdobeLogProvider.removeContext(this);
    }
    
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // Keys are the names ActionScript passes to ExtensionContext.call. Each function object
        // keeps its own reference to this context, and only getFrames also uses the context
        // argument.
        Map<String, FREFunction> map = new HashMap<String, FREFunction>();
        map.put("initializeInternal", new InitializeInternal(this));
        map.put("destroyInternal", new DestroyInternal(this));
        map.put("startInternal", new StartInternal(this));
        map.put("stopInternal", new StopInternal(this));
        map.put("getDeviceNames", new GetDeviceNames(this));
        map.put("getLabel", new GetLabel(this));
        map.put("getFrames", new GetFrames(this));
        return map;
    }

    /**
     * The whole batch is appended under one lock hold, so a concurrent popFrames sees either none
     * or all of it, in order.
     */
    final void pushFrames(byte[][] frames)
    {
        synchronized (framesQueueLock)
        {
            for(byte[] frame : frames)
            {
                framesQueue.add(frame);
            }
        }
    }
    /**
     * Removes exactly length frames, oldest first; for example, with 5 queued and length 3 it
     * returns frames 1 to 3 and leaves 2. If fewer are queued, Queue.remove throws
     * NoSuchElementException and nothing is returned. A negative length throws before the lock is
     * taken.
     */
    final byte[][] popFrames(int length)
    {
        byte[][] frames = new byte[length][];
        synchronized (framesQueueLock)
        {
            for(int index = 0; index < length; index++)
            {
                frames[index] = framesQueue.remove();
            }
        }
        return frames;
    }

    static class InitializeInternal implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        InitializeInternal(AdobeAudioCaptureProvider owner)
        {
            this.owner = owner;
        }

        public FREObject call(FREContext context, FREObject[] args)
        {
            try
            {
                // args[0] is read as a JSON string and parsed into capture settings. A missing or
                // unreadable argument lands in the catch, and the call returns null just as on
                // success.
                owner.provider.initializeInternal(AudioCaptureInitializeArgs.fromJson(AdobeUtil.toString(args[0])));
            }
            catch (Exception ex)
            {
                Log.error("Could not call AndroidAudioCaptureProvider.initializeInternal.", ex);
            }
            return null;
        }
    }

    static class DestroyInternal implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        DestroyInternal(AdobeAudioCaptureProvider owner)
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

    static class StartInternal implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        StartInternal(AdobeAudioCaptureProvider owner)
        {
            this.owner = owner;
        }

        public FREObject call(FREContext context, FREObject[] args)
        {
            FREObject result = null;
            try
            {
                // The provider's result is wrapped for ActionScript; on any exception the caller
                // receives null instead.
                result = FREObject.newObject(owner.provider.startInternal());
            }
            catch (Exception ex)
            {
                Log.error("Could not call AndroidAudioCaptureProvider.startInternal.", ex);
            }
            return result;
        }
    }

    static class StopInternal implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        StopInternal(AdobeAudioCaptureProvider owner)
        {
            this.owner = owner;
        }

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

    static class GetDeviceNames implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        GetDeviceNames(AdobeAudioCaptureProvider owner)
        {
            this.owner = owner;
        }

        public FREObject call(FREContext context, FREObject[] args)
        {
            FREArray result = null;
            try
            {
                // The device names come back as an ActionScript array, or null if the lookup or
                // the conversion fails.
                result = AdobeUtil.fromStrings(owner.provider.getDeviceNames());
            }
            catch (Exception ex)
            {
                Log.error("Could not call AndroidAudioCaptureProvider.getDeviceNames.", ex);
            }
            return result;
        }
    }

    static class GetLabel implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        GetLabel(AdobeAudioCaptureProvider owner)
        {
            this.owner = owner;
        }

        public FREObject call(FREContext context, FREObject[] args)
        {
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

    static class GetFrames implements FREFunction
    {
        final AdobeAudioCaptureProvider owner;

        GetFrames(AdobeAudioCaptureProvider owner)
        {
            this.owner = owner;
        }

        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            try
            {
                // args[0] gives the number of frames to take. The frames are not returned but
                // stored as the context's actionScriptData, which ActionScript reads after the
                // call. On failure nothing is stored, so any earlier value stays in place.
                int length = args[0].getAsInt();
                context.setActionScriptData(AdobeUtil.fromDatas(owner.popFrames(length)));
            }
            catch (Exception ex)
            {
                Log.error("Could not call AndroidAudioCaptureProvider.getFrames.", ex);
            }
            return null;
        }
    }
}
