/*
 * Saves the stack trace of an uncaught exception to crash_report.txt in the app's files directory
 * and reads it back later. The first getInstance call creates the single reporter. That
 * construction installs it as the process-wide default handler and keeps whichever handler was set
 * before. On a crash, uncaughtException writes the trace over any older report and then passes the
 * crash on to that earlier handler. The read methods treat a missing file and an empty file alike,
 * as no report.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Keeps the stack trace of the last crash in a file, so the diagnostic screen can offer to send it.
 * From its first use on it writes the trace of any uncaught exception before the default handler
 * ends the app.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static CrashReporter instance;

    /**
     * The handler that was in place before this one, captured once in the constructor; it is null
     * when none had been set.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashReporter() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public boolean crashReportExists() {
        // File.length gives 0 for a file that does not exist, so a missing report and an empty
        // report both count as none.
        return getReportFile().length() > 0;
    }

    /**
     * @return the saved stack trace, or "" when there is none
     */
    public String getCrashReport() {
        try {
            return crashReportExists() ? FileUtils.readFileToString(getReportFile(), "UTF-8") : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Any IOException is only logged here, so the chained handler below still runs and the app
        // still ends as it normally would.
        try (PrintStream out = new PrintStream(new FileOutputStream(getReportFile()))) {
            throwable.printStackTrace(out);
        } catch (IOException e) {
            CCLogger.error(CrashReporter.class, "uncaughtException", "cannot save the crash report", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private File getReportFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }
}
