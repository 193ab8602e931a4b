/*
 * Keeps a static list of extension contexts and sends every log line asynchronously to each one.
 * Each addContext also installs a new provider with fm.Log, but all providers share the same
 * static list.
 */
package fm.icelink;

import com.adobe.fre.FREContext;

import java.util.ArrayList;
import java.util.List;

import fm.Log;
import fm.LogProvider;

/**
 * Sends the SDK's log messages to each registered extension context as a status event (code: the
 * message, level: the log level).
 */
public class AdobeLogProvider implements LogProvider
{
    private static final List<FREContext> contexts = new ArrayList<FREContext>();

    public static void addContext(FREContext context)
    {
        // Locking on the list keeps log from iterating while a context is added or removed.
        synchronized (contexts)
        {
            contexts.add(context);
        }
        Log.setProvider(new AdobeLogProvider());
    }

    public static void removeContext(FREContext context)
    {
        synchronized (contexts)
        {
            contexts.remove(context);
        }
    }

    @Override
    public void log(String level, String message)
    {
        synchronized (contexts)
        {
            for (FREContext context : contexts)
            {
                context.dispatchStatusEventAsync(message, level);
            }
        }
    }
}
