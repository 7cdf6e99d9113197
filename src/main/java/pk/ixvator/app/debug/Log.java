/*
 * Sends debug, info and error messages to the platform log under tags built from one shared prefix
 * plus the level name.
 */
package pk.ixvator.app.debug;

/**
 * Debug log utility class
 */

public class Log {

    /**
     * Produces the tags "timeapp.debug", "timeapp.info" and "timeapp.exception".
     */
    private static String logPrefix = "timeapp.";

    public static void debug(String message) {
        android.util.Log.d(logPrefix + "debug", message);
    }

    public static void info(String message) {
        android.util.Log.i(logPrefix + "info", message);
    }

    public static void exception(String message, Throwable exception) {
        android.util.Log.e(logPrefix + "exception", message, exception);
    }
}
