/*
 * Decodes Base64 text with the MIME decoder, which skips line breaks and other characters outside
 * the alphabet, and turns malformed input into a checked DecodeException.
 */
package com.valnelin.codec;

import java.util.Base64;

/**
 * Base64 decoding of keys and signatures.
 */
public final class Base642 {

    public static final class DecodeException extends Exception {
        DecodeException(Throwable cause) {
            super(cause);
        }
    }

    private Base642() {
    }

    public static byte[] decode(String text) throws DecodeException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new DecodeException(e);
        }
    }
}
