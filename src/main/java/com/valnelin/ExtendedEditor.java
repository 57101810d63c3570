/*
 * Declares the chained editor that SqlPreferenceManager.Editor implements: each setter records a
 * pending change and returns the editor, and commit or apply then writes them.
 */
package com.valnelin;

import android.content.SharedPreferences;

/**
 * SharedPreferences.Editor with chained typed setters. setEncodedString stores the value under
 * the encoded type (7).
 */
public interface ExtendedEditor extends SharedPreferences.Editor {

    ExtendedEditor setString(String key, String value);

    ExtendedEditor setInt(String key, int value);

    ExtendedEditor setBoolean(String key, boolean value);

    ExtendedEditor setLong(String key, long value);

    ExtendedEditor setEncodedString(String key, String value);

    /**
     * Records a null value, which commit treats as removing the key.
     */
    ExtendedEditor removeKey(String key);
}
