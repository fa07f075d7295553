package com.obnomex.paylib;

/**
 * Base64 decoding of store keys and purchase signatures.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard Base64; line breaks and other whitespace are skipped.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64 input", e);
        }
    }
}
