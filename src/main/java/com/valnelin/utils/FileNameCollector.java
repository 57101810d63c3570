package com.valnelin.utils;

import com.valnelin.ShellSession;

import c.a.a.c_2;

import java.io.File;
import java.io.FilenameFilter;

final class FileNameCollector implements ShellSession.OutputListener {
    private final FilenameFilter filter;
    private final File directory;
    private final c_2<String> callback;

    @Override
    public final void onOutput(String f) {
        final FilenameFilter filter = this.filter;
        final File directory = this.directory;
        final c_2<String> callback = this.callback;

        // ls -a also prints the current and parent entries, so they are dropped. A null filter
        // accepts every other name.
        if (!".".equals(f) && !"..".equals(f)) {
            if (filter == null || filter.accept(directory, f)) {
                callback.a(f);
            }
        }
    }

    FileNameCollector(FilenameFilter filter, File directory, c_2<String> callback) {
        this.filter = filter;
        this.directory = directory;
        this.callback = callback;
    }
}
