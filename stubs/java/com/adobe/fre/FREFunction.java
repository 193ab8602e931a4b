package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's native function: the runtime calls it by its name.
 */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
