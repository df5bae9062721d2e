// Replacement, written for this project, of the outside Logger: keeps the newest records (at most
// bufferSize characters of messages) for the report and writes each one to logcat.
package com.urbandroid.common.logging;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Logger {

    public static class LogRecord {
        private final long time;
        private final String message;

        LogRecord(long time, String message) {
            this.time = time;
            this.message = message;
        }

        public String getFormattedRecord() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)) + " " + message;
        }
    }

    private static final LinkedList<LogRecord> records = new LinkedList<>();
    private static String tag = "Logger";
    private static int bufferSize = 100000;
    private static int size = 0;

    /** The last two arguments are not used by this replacement. */
    public static synchronized void initialize(Context context, String tag, int bufferSize, int unused1, int unused2) {
        Logger.tag = tag;
        Logger.bufferSize = bufferSize;
    }

    public static synchronized void logInfo(String message) {
        Log.i(tag, message);
        records.add(new LogRecord(System.currentTimeMillis(), message));
        size += message.length();
        while (size > bufferSize && records.size() > 1) {
            size -= records.removeFirst().message.length();
        }
    }

    public static synchronized List<LogRecord> getLogBuffer() {
        return new ArrayList<>(records);
    }
}
