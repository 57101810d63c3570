/*
 * Lists directories either through a shared ShellSession or through java.io.File, and deletes
 * directory trees depth first. The File-based methods return null when the path is a file or an
 * unreadable directory. They return an empty array when the directory is readable but listFiles
 * still fails, so callers can tell the two cases apart.
 */
package com.valnelin.utils;

import android.util.Log;

import com.valnelin.ShellSession;

import app.function.ImageLoadCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public final class FileUtils {

    public boolean listing;
    public ShellSession shell;

    /**
     * Points the shell's working directory and output listener at this request before running the
     * listing, so names reach the callback through FileNameCollector; the lock covers only calls
     * through this instance, and exceptions are logged rather than rethrown.
     */
    public final synchronized void listWithShell(File directory, FilenameFilter filter, ImageLoadCallback<String> callback) {
        try {
            shell.workingDir = directory;
            shell.outputListener = new FileNameCollector(filter, directory, callback);
            shell.runCommand("ls -a");

        } catch (Exception e) {
            Log.e("FileUtils", e.getMessage(), e);
        }
    }

    public static File[] listFiltered(File directory, FilenameFilter filenameFilter) {
        return filenameFilter == null
                ? listFiles(directory)
                : listWithFileFilter(directory, FilenameFilterAdapter.of(filenameFilter));
    }

    public static File[] listWithFileFilter(File directory, FileFilter filter) {
        File[] files;
        if (filter == null) {
            files = listFiles(directory);
        } else if (directory.isFile() || !directory.canRead()) {
            files = null;
        } else {
            files = directory.listFiles(filter);
            if (files == null) {
                files = app.common.FileUtils.NO_FILES;
            }
        }
        return files;
    }

    public static File[] listFiles(File directory) {
        File[] files;
        if (directory.isFile() || !directory.canRead()) {
            files = null;
        } else {
            files = directory.listFiles();
            if (files == null) {
                files = app.common.FileUtils.NO_FILES;
            }
        }
        return files;
    }

    /**
     * Stops at the first child that cannot be deleted and returns false, leaving already deleted
     * entries gone; an unlistable directory is left untouched, and a plain file takes a single
     * delete.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            final File[] files = listFiles(directory);
            if (files == null) {
                return false;
            }
            boolean allFilesDeleted = true;
            for (final File child : files) {
                if (child.isDirectory()) {
                    allFilesDeleted = deleteRecursively(child);
                } else {
                    allFilesDeleted = child.delete();
                }
                if (!allFilesDeleted) {
                    break;
                }
            }
            if (!allFilesDeleted) {
                return false;
            }
        }
        return directory.delete();
    }
}
