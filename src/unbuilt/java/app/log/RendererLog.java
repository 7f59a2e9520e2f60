package app.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Locale;

import events.LogRecord;

import compat.Logger2;

import sink.LogSink;
import sink.LogSinkState;

/**
 * Logging for the renderer. Messages go to logcat through {@link Log} and are
 * mirrored to the installed {@link LogSink}, if there is one.
 *
 * <p>Messages below {@link #level} are dropped. The level defaults to
 * {@code DEBUG} when the host's {@code BuildConfig.DEBUG} is true or cannot be
 * read, and to {@code WARN} otherwise. {@link #setLevel} changes it.
 */
public abstract class RendererLog {

    /** Optional sink mirroring every emitted message. */
    public static volatile LogSink sink;
    /** Minimum level ({@link Log} constant) that is logged. */
    public static volatile int level = isDebug() ? Log.DEBUG : Log.WARN;

    /**
     * Sets the minimum level that is logged. Accepts {@code verbose},
     * {@code debug}, {@code info}, {@code warn}/{@code warning}, {@code error},
     * or {@code none} (suppress all).
     */
    public static void setLevel(String levelName) {
        // Locale.ROOT keeps matching independent of the device locale, so "DEBUG" or "Info" match
        // their cases in any language setting. A null name throws.
        switch (levelName.toLowerCase(Locale.ROOT)) {
            case "verbose":
                level = Log.VERBOSE;
                break;
            case "debug":
                level = Log.DEBUG;
                break;
            case "info":
                level = Log.INFO;
                break;
            case "warn":
            case "warning":
                level = Log.WARN;
                break;
            case "error":
                level = Log.ERROR;
                break;
            case "none":
                /* Above every real level, so nothing is logged. */
                level = Integer.MAX_VALUE;
                break;
            default:
                // An unsupported name is reported and the current level stays as it was.
                Logger2.reportError("Unsupported Android log level: ".concat(levelName));
        }
    }

    /** @return true when a message at {@code valueRes} should be logged. */
    public static boolean isLoggable(int valueRes) {
        // Log constants rise with severity, so this keeps the given level and everything above it.
        // With level WARN, INFO is dropped and ERROR is logged.
        return valueRes >= level;
    }

    /** Logs at debug level to logcat and the sink; returns logcat's result, or 0 when filtered. */
    public static int debug(String tag, String message) {
        if (!isLoggable(Log.DEBUG)) {
            return 0;
        }
        // The sink is fed before logcat, and only for messages that passed the level filter.
        dispatch(Log.DEBUG, tag, message, null);
        return Log.d(tag, message);
    }

    /** Logs at warning level to logcat and the sink; returns logcat's result, or 0 when filtered. */
    public static int warn(String tag, String message) {
        if (!isLoggable(Log.WARN)) {
            return 0;
        }
        dispatch(Log.WARN, tag, message, null);
        return Log.w(tag, message);
    }

    /** Logs at error level to logcat and the sink; returns logcat's result, or 0 when filtered. */
    public static int error(String tag, String message) {
        if (!isLoggable(Log.ERROR)) {
            return 0;
        }
        dispatch(Log.ERROR, tag, message, null);
        return Log.e(tag, message);
    }

    /**
     * Logs a failure to logcat (with the full throwable) <em>and</em> to the
     * sink (with the stack trace).
     */
    public static void error(String tag, String message, Throwable throwable) {
        if (!isLoggable(Log.ERROR)) {
            return;
        }
        dispatch(Log.ERROR, tag, message, throwable);
        Log.e(tag, message, throwable);
    }

    /** Logs at info level under the renderer tag to logcat and the sink. */
    public static void info(String message) {
        if (!isLoggable(Log.INFO)) {
            return;
        }
        dispatch(Log.INFO, "ProVideoEditor-Renderer", message, null);
        Log.i("ProVideoEditor-Renderer", message);
    }

    /**
     * Mirrors a message to the sink when one is installed, posting it on the
     * sink state's handler.
     */
    public static void dispatch(
            int valueRes, String tag, String message, Throwable throwable) {
        // Read the volatile field once, so a sink cleared by another thread after the null check
        // is never used.
        LogSink currentSink = sink;
        if (currentSink == null) {
            return;
        }
        String levelName;
        switch (valueRes) {
            case Log.VERBOSE:
                levelName = "verbose";
                break;
            case Log.DEBUG:
                levelName = "debug";
                break;
            case Log.INFO:
                levelName = "info";
                break;
            case Log.WARN:
                levelName = "warning";
                break;
            case Log.ERROR:
                levelName = "error";
                break;
            // Levels outside the five mapped ones, such as ASSERT, reach the sink as "info".
            default:
                levelName = "info";
                break;
        }
        LogSinkState state = currentSink.state;
        // The time is taken here, at the call, not when the handler later runs the record.
        long currentTimeMillis = System.currentTimeMillis();
        String stack = null;
        // Only the three-argument error passes a throwable, so only it carries a stack to the
        // sink.
        if (throwable != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            stack = stringWriter.toString();
        }
        // The sink gets the record asynchronously on the state's handler, so dispatch returns
        // before the sink sees it.
        state.handler.post(new LogRecord(state, levelName, tag, message, currentTimeMillis, stack));
    }

    /** Reads the host's {@code BuildConfig.DEBUG}; true when it cannot be read. */
    private static boolean isDebug() {
        // Any failure here falls through to the catch and yields true: a missing class or field, a
        // non-Boolean value, or a null unboxed.
        try {
            Class<?> buildConfig =
                    Class.forName("ch.waio.pro_video_editor.BuildConfig");
            Field field = buildConfig.getField("DEBUG");
            Object v = field.get(null);
            return (Boolean) v;
        } catch (Throwable ignored) {
            return true;
        }
    }
}
