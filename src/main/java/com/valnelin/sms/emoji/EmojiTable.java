package com.valnelin.sms.emoji;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-way lookup built once at construction: encodeMap maps a key from getKeys() to the source
 * code at the same index, and decodeMap maps that code back.
 */
abstract class EmojiTable {
    private final EmojiImageNames source;
    final Map<String,String> encodeMap = new HashMap<String,String>();
    final Map<String,String> decodeMap = new HashMap<String,String>();

    /**
     * init() runs from the constructor and calls the overridable getKeys(), so subclasses must not
     * depend on their own fields in getKeys().
     */
    EmojiTable(EmojiImageNames source) {
        this.source = source;
        this.init();
    }

    /**
     * Must return at least 844 non-duplicate keys in an order matching the source codes.
     */
    protected abstract String[] getKeys();

    private void init() {
        final String[] keys = this.getKeys();

        // Pairs the first 844 keys with the source codes at the same index.
        for(int i = 0; i < 844; i++) {
            // The count is fixed at 844, so both keys and source.allNames must have at least 844
            // entries.
            String key = keys[i];
            String value = this.source.allNames[i];

            // A repeated key keeps only its last code here, while decodeMap still maps every one
            // of those codes to the key.
            this.encodeMap.put(key, value);
            this.decodeMap.put(value, key);
        }
    }
}
