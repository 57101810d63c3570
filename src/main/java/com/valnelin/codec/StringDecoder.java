/*
 * A single static pass-through with no state; a null argument comes back as null.
 */
package com.valnelin.codec;

/**
 * Hidden strings are not decoded: decode returns its input unchanged.
 */
public final class StringDecoder {

    public static String decode(String text) {
        return text;
    }
}
