/*
 * Writes timestamped log lines to a file through one background thread, and only while the static
 * enabled flag, false by default, is set. When enabled, init must run before log or clear, since
 * both dereference instance. Callers enqueue messages under the writer's monitor; the LoggerThread
 * takes them one by one and prints each to the PrintStream it gets from the TimedCache base
 * through acquire. When a logger is created over a file larger than 10 MiB, that file is first
 * gzipped into numbered archives, keeping at most five.
 */
package com.valnelin.utils;

import android.content.Context;
import android.util.Log;

import app.common.FileUtils;
import app.verify.PackageVerifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.GZIPOutputStream;

public final class FileLogger {
    /**
     * Rotation threshold: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private static final long maxSize = 10 * 1024 * 1024;
    private static boolean enabled = false;
    private final LogWriter writer;
    private static FileLogger instance;

    /**
     * Falls back to the app's files directory when the folder can't be created. Each call while
     * enabled builds a new logger, which starts another writer thread.
     */
    public static void init(Context context, File folder, String fileName) {
        if (!folder.exists() && !folder.mkdirs())
            folder = context.getFilesDir();
        final File file = new File(folder, fileName);
        if (enabled) {
            instance = new FileLogger(file);
        }
    }

    private FileLogger(File file) {
        if (file.exists() && PackageVerifier.getFileSize(file) > maxSize) {
            try {
                rotateLogs(file);
            } catch (IOException e) {
                // rotation failed; keep appending to the current file
            }
        }
        writer = new LogWriter(file);
    }

    private static void rotateLogs(File file) throws IOException {
        File parent = file.getParentFile();
        String baseName = FileUtils.getBaseName(file);
        // Walks downward so each archive moves up one number before its slot is reused: the .5.gz
        // archive is deleted, .4.gz becomes .5.gz, and so on until .1.gz becomes .2.gz, which
        // frees .1.gz for the current file.
        for (int i = 5; i > 0; i--) {
            File archive = new File(parent, baseName + "." + i + ".gz");
            if (archive.exists()) {
                if (i == 5)
                    archive.delete();
                else
                    archive.renameTo(new File(parent, baseName + "." + (i + 1) + ".gz"));
            }
        }
        GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new File(parent, baseName + ".1.gz"))));
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            FileUtils.copyStream(in, out);
        } finally {
            in.close();
            // Closing the GZIPOutputStream writes the gzip trailer, so the archive is complete
            // only after this close.
            out.close();
        }
        file.delete();
    }

    public static void log(String tag, String message) {
        logWithStack(tag, message, false);
    }

    /**
     * The line reads "[date time] (tag) message"; with includeStack, the stack trace of a fresh
     * Throwable is appended, which shows the caller's call path.
     */
    public static void logWithStack(String tag, String message, boolean includeStack) {
        if (enabled!=false) {
            Date date = Calendar.getInstance().getTime();
            DateFormat format = DateFormat.getDateTimeInstance();
            String msg = "[" + format.format(date) + "] (" + tag + ") " + message;
            if (includeStack) {
                msg = msg + "\n" + Log.getStackTraceString(new Throwable()) + "\n\n";
            }
            // Only queues the line and returns; the logger thread does the file write.
            instance.writer.enqueue(msg);
        }
    }

    public static void clear() {
        if (enabled) {
            // Holds the same monitor that enqueue and the writer loop use, so no line is written
            // while the file is being removed.
            synchronized (instance.writer) {
                instance.writer.clear();
            }
        }
    }

    private static final class LogWriter extends TimedCache implements Runnable {
        private final File file;
        private final Queue<String> pending = new LinkedList<>();
        private boolean running;

        @Override
        protected final void release(Object holder) {
            final PrintStream stream = (PrintStream) holder;
            stream.flush();
            stream.close();
        }

        @Override
        protected final Object create() {
            return createStream();
        }

        LogWriter(File file) {
            this.file = file;
            running = true;
            Thread thread = new Thread(this, "LoggerThread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        final synchronized void clear() {
            // The cached stream is released before the file is deleted.
            releaseValue();
            file.delete();
        }

        private PrintStream createStream() {
            PrintStream stream = null;
            try {
                // Opens in append mode, and the PrintStream flushes on every println, so each line
                // reaches the file as it is written.
                final OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file, true));
                stream = new PrintStream(fileOut, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return stream;
        }

        @Override
        public final void run() {
            while (running) {
                synchronized (this) {
                    // The loop re-checks the queue after each wake-up, and wait releases the
                    // monitor so enqueue can add lines meanwhile. The println below also runs
                    // under the monitor, so callers of enqueue wait while a line is written.
                    while (pending.isEmpty()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }
                    final String msg = pending.poll();
                    final PrintStream ps = (PrintStream) acquire();
                    ps.println(msg);
                }
            }
        }

        final synchronized void enqueue(String msg) {
            pending.offer(msg);
            notifyAll();
        }
    }
}
