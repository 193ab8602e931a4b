/*
 * After every test, undoes what a process end would: AppRun.end destroys the app's activities,
 * endServing detaches the served files, and the reset methods of the Parse SDK's plugin classes
 * are called by reflection.
 */
package com.elvotra;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/**
 * Base of the app's tests: each test is a new start of the app's process, so the Parse SDK's
 * process-wide set-up is undone after each one, and so are its activities and the test's own server answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	@After
	public void endProcess() throws Exception {
		AppRun.end();
		AppRun.endServing();
		Object corePlugins = call(Class.forName("com.parse.ParseCorePlugins"), null, "getInstance");
		call(corePlugins.getClass(), corePlugins, "reset");
		call(Class.forName("com.parse.ParsePlugins"), null, "reset");
	}

	/**
	 * Finds only no-argument methods declared by that exact class. setAccessible allows non-public
	 * ones, and a null target serves static methods.
	 */
	private static Object call(Class<?> type, Object target, String name) throws Exception {
		Method method = type.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}
}
