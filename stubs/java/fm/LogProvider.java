package fm;

/**
 * Stand-in for the IceLink SDK's log provider: receives each log message with its level.
 */
public interface LogProvider {
	void log(String level, String message);
}
