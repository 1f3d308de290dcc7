/*
 * Decodes a title by trying UTF-8 and then Shift_JIS, accepting the first whose text re-encodes to
 * exactly the input bytes; if neither round-trips, the UTF-8 decoding is returned.
 */
package com.evririx.mp4;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TextDecoder {
    public static String decode(byte[] bytes) {
        String ret = null;
        String fallback;
        try {
            ret = new String(bytes, "UTF-8");
            // Invalid UTF-8 sequences decode to replacement characters that re-encode differently,
            // so this comparison fails for them.
            if (Arrays.equals(bytes, ret.getBytes("UTF-8"))) {
                return ret;
            }
            fallback = ret;
        } catch(UnsupportedEncodingException e) {
            fallback = ret;
        }
        try {
            ret = new String(bytes, "SJIS");
            if (Arrays.equals(bytes, ret.getBytes("SJIS"))) {
                return ret;
            }
        } catch(UnsupportedEncodingException e) {}
        // neither encoding round-trips: use the UTF-8 decoding
        return fallback;
    }
}
