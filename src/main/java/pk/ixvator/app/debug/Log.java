package pk.ixvator.app.debug;

/**
 * Debug log utility class
 */

public class Log {

    private static String logPrefix = "timeapp.";

    public static void debug(String message) {}

    public static void info(String message) {}

    public static void exception(String message, Throwable exception) {}
}
