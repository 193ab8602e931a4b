package com.elvotra;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Base of the app's tests: each test is a new start of the app's process, so the Parse SDK's
 * process-wide set-up is undone after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void endProcess() throws Exception {
		Object corePlugins = call(Class.forName("com.parse.ParseCorePlugins"), null, "getInstance");
		call(corePlugins.getClass(), corePlugins, "reset");
		call(Class.forName("com.parse.ParsePlugins"), null, "reset");
	}

	private static Object call(Class<?> type, Object target, String name) throws Exception {
		Method method = type.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}
}
