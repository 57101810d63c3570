/*
 * Mirrors Android logcat messages into a text file on external storage. When the shared enabled
 * flag is true, each public method writes to logcat at its own level. If logcat reports a positive
 * byte count, it passes the tag and message to appendToFile. The trace variants add the formatted
 * stack trace to the message before that hand-off. When the flag is false nothing is logged
 * anywhere, because the && skips the logcat call. appendToFile opens, writes and closes the file
 * on every call, so no writer is held between calls.
 */
package com.app.logging;

import app.verify.PackageVerifier;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class FileLogger
{
    /**
     * The file name is resolved against the external storage root on each append.
     */
    private static String LOG_FILE_NAME = "ApplicationLog.txt";
    /**
     * Gates every public method; while false, neither logcat nor the file is written.
     */
    private static boolean enabled = false;

    public static void logError(String tag, String message)
    {
        // Log.e returns the number of bytes written, and a positive count is the condition for
        // copying the entry to the file.
        if (enabled && android.util.Log.e(tag, message) > 0)
            appendToFile(tag, message);
    }

    public static void logErrorWithTrace(String tag, String message, Throwable ex)
    {
        String stack;
        if (enabled && android.util.Log.e(tag, message, ex) > 0)
        {
            stack = android.util.Log.getStackTraceString(ex);
            // The stack trace goes after a CRLF so the file entry holds the message and trace
            // together, while logcat already got them through the three-argument call.
            message = message + "\r\n" + stack;
            appendToFile(tag, message);
        }
    }

    public static void logVerbose(String tag, String message)
    {
        if (enabled && android.util.Log.v(tag, message) > 0)
            appendToFile(tag, message);
    }

    public static void logDebug(String tag, String message)
    {
        if (enabled && android.util.Log.d(tag, message) > 0)
            appendToFile(tag, message);
    }

    public static void logInfo(String tag, String message)
    {
        if (enabled && android.util.Log.i(tag, message) > 0)
            appendToFile(tag, message);
    }

    public static void logWarn(String tag, String message)
    {
        if (enabled && android.util.Log.w(tag, message) > 0)
            appendToFile(tag, message);
    }

    public static void logWarnWithTrace(String tag, String message, Throwable ex)
    {
        String stack;
        if (enabled && android.util.Log.w(tag, message, ex) > 0)
        {
            stack = android.util.Log.getStackTraceString(ex);
            message += "\r\n" + stack;
            appendToFile(tag, message);
        }
    }

    /**
     * Appends one timestamped line per call; any IOException is reported to logcat instead of
     * propagating, so callers never see file failures.
     */
    private static void appendToFile(String tag, String message)
    {
        BufferedWriter writer;
        File file;

        try
        {
            file = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
            if(!file.exists())
            {
                // Missing parent directories are created first, since createNewFile throws an
                // IOException when the directory does not exist.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Above 2 * 1024 * 1024 = 2,097,152 bytes, the file is deleted and recreated empty, so
            // older entries are dropped rather than kept.
            if (PackageVerifier.getFileSize(file) > 1024 * 1024 * 2)
            {
                file.delete();
                file.createNewFile();
            }
            // The true flag opens the file in append mode so earlier entries stay.
            writer = new BufferedWriter(new FileWriter(file, true));
            DateFormat dateInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
            Date currentTime = Calendar.getInstance().getTime();

            // The digits in the format are minimum widths, not argument positions, so a
            // one-character tag is padded to two with a leading space; the arguments fill in order
            // as time, tag and message.
            writer.write(String.format("%1s [%2s]:%3s\r\n", dateInstance.format(currentTime), tag, message));
            writer.close();
        }
        catch (IOException logEx)
        {
            android.util.Log.e("Log", "Unable to log exception to file.", logEx);
        }
    }
}
