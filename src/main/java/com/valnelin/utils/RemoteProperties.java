/*
 * Holds key-value settings read from an ini-style file in the app's shared_prefs folder. The file
 * is loaded once in the constructor, and getLong reads from the IniFile's current section.
 */
package com.valnelin.utils;

import android.content.Context;

import app.common.IniFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class RemoteProperties {
    public Listener listener;
    public final String name;
    public final String fileName;
    public final IniFile properties;
    public boolean dirty = false;
    public boolean loaded = false;
    private final Context context;

    public RemoteProperties(Context context, String name) {
        this(context, name, name.toLowerCase());
    }

    private RemoteProperties(Context context, String name, String fileName) {
        this.context = context;
        this.name = name;
        // Adds the extension unless present, e.g. name "Config" gives fileName
        // "config.properties".
        this.fileName = fileName.endsWith(".properties") ? fileName : fileName + ".properties";
        properties = new IniFile();
        final File file = getRemoteFile();
        // A missing file leaves the IniFile as constructed, and an IOException while reading is
        // swallowed.
        if (file.exists()) {
            try (FileInputStream stream = new FileInputStream(file)) {
                properties.load(stream);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public final File getRemoteFile() {
        // The shared_prefs folder sits beside the files directory, under the app's data directory.
        File dirParent = context.getFilesDir().getParentFile();
        File sharedPrefs = new File(dirParent, "shared_prefs");
        return new File(sharedPrefs, "remote.properties");
    }

    public final long getLong(String key, long defaultValue) {
        return properties.getCurrentSection().getOrCreateEntry(key).getLong(defaultValue);
    }

    public interface Listener {
        void onLoaded(RemoteProperties remoteProperties);
    }
}
