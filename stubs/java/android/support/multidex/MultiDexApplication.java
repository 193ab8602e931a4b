package android.support.multidex;

import android.app.Application;

/**
 * Stand-in for the support library's MultiDexApplication: on the JVM there are no dex files to
 * install, so it is a plain Application.
 */
public class MultiDexApplication extends Application {
}
