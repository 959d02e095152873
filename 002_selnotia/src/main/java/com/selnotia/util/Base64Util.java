package com.selnotia.util;

import java.util.Base64;

/**
 * Base64 text for binary values in XML.
 */
public class Base64Util {
    /** Told of what a subclass does; it has nothing to implement. */
    public interface Listener {
    }

    public static byte[] decode(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }

    public static String encode(byte[] data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data);
    }
}
