package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's native extension interface (the runtime cannot be had here).
 */
public interface FREExtension {
	FREContext createContext(String contextType);

	void initialize();

	void dispose();
}
