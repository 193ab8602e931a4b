/*
 * Entry point of the AIR native extension. createContext builds the capture or render context
 * whose exact name ActionScript requests and returns null for any other name. The extension-level
 * initialize and dispose do nothing, and each context releases its own resources.
 */
package fm.icelink.webrtc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AdobeExtension implements FREExtension
{
    public AdobeExtension()
    {
    }

    @Override
    public FREContext createContext(String name)
    {
        if (name.equals("AdobeAudioCaptureProvider"))
        {
            return new AdobeAudioCaptureProvider();
        }
        else if (name.equals("AdobeAudioRenderProvider"))
        {
            return new AdobeAudioRenderProvider();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void initialize()
    {
    }

    @Override
    public void dispose()
    {
    }
}
