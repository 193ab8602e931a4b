package fm.icelink.webrtc;

import com.adobe.fre.FREContext;

import fm.Log;
import fm.icelink.AdobeLogProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * FRE context that buffers captured audio frames until the ActionScript side pulls them through
 * getFrames.
 */
public class AdobeAudioCaptureProvider extends FREContext
{
    private Queue framesQueue = new LinkedList();
    /**
     * pushFrames and popFrames both take this lock, so adding and removing frames never
     * interleave.
     */
    private Object framesQueueLock = new Object();

    AndroidAudioCaptureProvider provider;
    PcmuCodec codec;

    public AdobeAudioCaptureProvider()
    {
        AdobeLogProvider.addContext(this);
        codec = new PcmuCodec();
        try
        {
            codec.initialize(CodecUsage.Encoder, null, null, null, null, "PCMU", 8000, 1);
        }
        catch (Exception ex)
        {
            // A failed codec setup is only logged; the context is still constructed.
            Log.error("Could not initialize PCMU codec for Adobe native audio capture.", ex);
        }

        // The subclass sends every captured frame batch into this context's queue.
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
        // Releases the codec and log registration only; the capture provider is torn down through
        // destroyInternal.
        codec.destroyInternal();
        AdobeLogProvider.removeContext(this);
    }
    
    @Override
    public Map getFunctions()
    {
        Map map = new HashMap();
        map.put("initializeInternal", new AdobeAudioCaptureProvider$InitializeInternal(this));
        map.put("destroyInternal", new AdobeAudioCaptureProvider$DestroyInternal(this));
        map.put("startInternal", new AdobeAudioCaptureProvider$StartInternal(this));
        map.put("stopInternal", new AdobeAudioCaptureProvider$StopInternal(this));
        map.put("getDeviceNames", new AdobeAudioCaptureProvider$GetDeviceNames(this));
        map.put("getLabel", new AdobeAudioCaptureProvider$GetLabel(this));
        map.put("getFrames", new AdobeAudioCaptureProvider$GetFrames(this));
        return map;
    }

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
     * Removes exactly length frames, oldest first. Queue.remove throws NoSuchElementException if
     * fewer are queued, and a negative length throws before the lock.
     */
    final byte[][] popFrames(int length)
    {
        byte[][] frames = new byte[length][];
        synchronized (framesQueueLock)
        {
            for(int index = 0; index < length; index++)
            {
                byte[] frame = (byte[])framesQueue.remove();
                frames[index] = frame;
            }
        }
        return frames;
    }
}
