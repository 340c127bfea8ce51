package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

/**
 * Collects timings for performance builds. While isPerformanceLogEnabled is set, a start and end
 * with the same key and message become one entry with the time between them, and timeStamp adds
 * a point entry. Network requests come in from LoggingInterceptor. The entries are kept in memory
 * until they are written out, as CSV lines, to files in the app's external files folder (the
 * internal one when there is no external storage).
 */
public final class PerformanceLogger {

    /** Separates an entity id in a message. */
    public static final String ENTITY_ID = " entityId: ";
    /** Separates a URL in a message. */
    public static final String URL = " url: ";

    /**
     * Calls made while this is false are dropped, not queued. Volatile, so a change is seen on
     * every thread.
     */
    public static volatile boolean isPerformanceLogEnabled = false;

    static final String PERFORMANCE_LOG_FILE = "performance_log.csv";
    static final String NETWORK_LOG_FILE = "network_log.csv";

    /**
     * The key is key + message, so ("ab", "c") and ("a", "bc") share a slot. A second start before
     * its end replaces the earlier start time.
     */
    private static final Map<String, Long> _startTimes = new HashMap<String, Long>();
    private static final List<String> _entries = new ArrayList<String>();
    private static final List<String> _networkEntries = new ArrayList<String>();

    private PerformanceLogger() {
    }

    public static void startTimeStamp(String key, String message) {
        if (isPerformanceLogEnabled) {
            synchronized (_startTimes) {
                // elapsedRealtime is monotonic, so durations are not affected by changes to the
                // wall clock; currentTimeMillis only stamps when the entry was made.
                _startTimes.put(key + message, SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Does nothing without a matching start.
     */
    public static void endTimeStamp(String key, String message) {
        if (isPerformanceLogEnabled) {
            final Long start;
            synchronized (_startTimes) {
                start = _startTimes.remove(key + message);
            }
            if (start != null) {
                // The columns are wall time, key, duration in ms, and quoted message. A start at
                // 1000 and an end at 1250 give a duration of 250.
                addEntry(_entries, System.currentTimeMillis() + "," + key + "," + (SystemClock.elapsedRealtime() - start) + "," + quote(message));
            }
        }
    }

    public static void timeStamp(String key, String message) {
        if (isPerformanceLogEnabled) {
            // The empty duration column marks a point entry.
            addEntry(_entries, System.currentTimeMillis() + "," + key + ",," + quote(message));
        }
    }

    static void networkRequest(String method, String url, int responseCode, long contentLength, long durationMs) {
        if (isPerformanceLogEnabled) {
            // The columns are wall time, method, response code, length (-1 when unknown), ms, and
            // quoted URL.
            addEntry(_networkEntries, System.currentTimeMillis() + "," + method + "," + responseCode + ","
                    + contentLength + "," + durationMs + "," + quote(url));
        }
    }

    /**
     * Appends the collected timings to the performance log file and clears them.
     */
    public static void writePerformanceMetricToFile() {
        writeEntries(_entries, PERFORMANCE_LOG_FILE);
    }

    public static void deletePerformanceMetricFile() {
        final File file = getLogFile(PERFORMANCE_LOG_FILE);
        // A missing file is not an error.
        if (file.exists() && !file.delete()) {
            DpsLog.w(DpsLogCategory.PERFORMANCE, "Unable to delete %s", file);
        }
    }

    /**
     * Appends the collected network requests to the network log file and clears them.
     */
    public static void writeNetworkLog() {
        writeEntries(_networkEntries, NETWORK_LOG_FILE);
    }

    static File getLogFile(String name) {
        final Context context = MainApplication.getAppContext();
        // This is null when external storage is not available.
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        return new File(folder, name);
    }

    private static void addEntry(List<String> entries, String entry) {
        synchronized (entries) {
            entries.add(entry);
        }
    }

    private static void writeEntries(List<String> entries, String fileName) {
        final List<String> toWrite;
        synchronized (entries) {
            // Copying and clearing under the lock lets new entries arrive while the file is
            // written. Entries whose write fails are lost.
            toWrite = new ArrayList<String>(entries);
            entries.clear();
        }

        final File file = getLogFile(fileName);
        Writer writer = null;
        try {
            // True appends, so the file grows across writes until deletePerformanceMetricFile.
            writer = new FileWriter(file, true);
            for (String entry : toWrite) {
                writer.write(entry);
                writer.write('\n');
            }
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Wrote %d entries to %s", toWrite.size(), file);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Unable to write %s", file);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PERFORMANCE, e);
                }
            }
        }
    }

    private static String quote(String text) {
        // CSV quoting doubles inner quotes: a "b" becomes "a ""b""", and null becomes "".
        return "\"" + (text == null ? "" : text.replace("\"", "\"\"")) + "\"";
    }
}
