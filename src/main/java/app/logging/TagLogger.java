package app.logging;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 * A logger with a fixed tag and an optional message prefix built from the given labels.<br>
 *
 * The lowest enabled level is the first one, from Log.VERBOSE up to Log.ASSERT, for which Log.isLoggable accepts the tag.<br>
 */
public class TagLogger {
    private final String tag;
    private final String messagePrefix;
    private final GmsLogger tagFilter;
    private final int logLevel;

    public TagLogger(String tag, String... filters) {
        if (filters.length == 0)
            this.messagePrefix = "";
        else {
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            // Example: filters "a","b" give the prefix "[a,b] "; no filters give an empty prefix.
            for (String filter : filters) {
                if (builder.length() > 1)
                    builder.append(",");
                builder.append(filter);
            }   // foreach filter
            builder.append("] ");
            this.messagePrefix = builder.toString();
        }   // if there are no filters
        this.tag = tag;
        this.tagFilter = new GmsLogger(tag);

        // determine log level
        int logLevel = Log.VERBOSE;
        // Stops at the first loggable level from VERBOSE; if none is loggable, logLevel ends above
        // ASSERT and isLoggable is false for every level.
        while (logLevel <= Log.ASSERT && ! Log.isLoggable(tag, logLevel))
            ++logLevel;
        this.logLevel = logLevel;
    }   // constructor

    /**
     * Log an error event, dynamically formatting the message itself.
     * @param fmt the format string, as in String.format
     * @param objs the parameters for the format string
     */
    public void error(String fmt, Object... objs) {
        // Written regardless of logLevel.
        Log.e(this.tag, formatMessage(fmt, objs));
    }   // method error

    /**
     * Format a debug message if the debug level is enabled; the message is not written out.
     * @param fmt the format string, as in String.format
     * @param objs the parameters for the format string
     */
    public void debug(String fmt, Object... objs) {
        if (isLoggable(Log.DEBUG)) {
            String message = formatMessage(fmt, objs);
        }
    }   // method debug

    /**
     * Test the readiness of the system to accept a message.
     * @param logLevel the log level to test. One of Log.INFO, Log.WARN,...
     * @return true, if the log level is appropriate for log message to be issued
     */
    public boolean isLoggable(int logLevel) {
        return this.logLevel <= logLevel;
    }   // method isLoggable

    /**
     * Do the actual string formatting.
     * @param fmt the format string to use
     * @param objs the parameters for the format string.
     * @return the prefix followed by String.format(Locale.US, fmt, objs), or by fmt when there are no parameters
     */
    protected String formatMessage(String fmt, Object... objs) {
        String message;
        // Without parameters fmt is used verbatim, so a '%' in it is not interpreted. Locale.US
        // keeps number formatting the same on every device.
        if (objs == null || objs.length <= 0)
            message = fmt;
        else
            message = String.format(Locale.US, fmt, objs);
        return messagePrefix.concat(message);
    }   // method formatMessage
}   // class TagLogger
