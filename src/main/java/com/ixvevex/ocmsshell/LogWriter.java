package com.ixvevex.ocmsshell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tiny append-only diagnostic log. Entries go to Logcat and, when a log file is set, to that file
 * as UTF-8 text.
 */
public final class LogWriter {
    private static final String TAG = "OcmsShell";
    private static final long ROLL_BYTES = 512 * 1024;

    private static File logFile;
    private static Context appContext;

    /** Clears the log file, so entries go to Logcat only. */
    public static synchronized void init(Context ctx) {
        logFile = null;
    }

    /** Append one tagged entry (safe to call from any thread). */
    public static synchronized void write(String tag, String msg) {
        // Logcat always gets the entry, even when no file is set; the tag becomes OcmsShell:<tag>.
        Log.i(TAG + ":" + tag, msg);
        if (logFile == null) return;
        FileOutputStream fos = null;
        OutputStreamWriter w = null;
        try {
            // Opened in append mode and closed on every call, so no handle stays open between
            // entries.
            fos = new FileOutputStream(logFile, true);
            w = new OutputStreamWriter(fos, "UTF-8");
            String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            // Example line: 14:03:07.250  net  connected. The timestamp has no date part.
            w.write(ts + "  " + tag + "  " + msg + "\n");
            w.flush();
        } catch (IOException e) {
            // Best-effort only — a log write must never crash the app.
            Log.w(TAG, "log write failed: " + e);
        } finally {
            // Closing the writer also closes fos; the second close is still attempted in case the
            // writer was never created.
            if (w != null) try { w.close(); } catch (IOException ignored) { }
            if (fos != null) try { fos.close(); } catch (IOException ignored) { }
        }
    }

    /** The current log file, or null. */
    public static synchronized File getLogFile() {
        return logFile;
    }
}
