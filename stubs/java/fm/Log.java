package fm;

/**
 * Stand-in for the IceLink SDK's log: messages go to the installed provider, else to the console.
 */
public class Log {
	private static LogProvider provider;

	public static void setProvider(LogProvider logProvider) {
		provider = logProvider;
	}

	public static void error(String message, Exception ex) {
		String text = ex == null ? message : message + " " + ex;
		if (provider != null) provider.log("error", text);
		else System.err.println("error: " + text);
	}
}
