package pt.cytafen.core.ggutils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; a null message is logged as "null".
 */
public class GGLogger {
    /**
     * Used only by log_d; the other methods take the caller's tag.
     */
    private static final String TAG = "GGLogger";

    public static void log_d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log_i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log_w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void log_e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Logs the throwable and its stack trace as an error tagged with the class name.
     */
    public static void log_exception(Class<?> c, Throwable e) {
        // getMessage may be null; String.valueOf turns that into "null" so Log.e always gets text.
        Log.e(c.getName(), String.valueOf(e.getMessage()), e);
    }
}
