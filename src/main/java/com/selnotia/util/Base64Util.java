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

    /**
     * The copy of an object for a copy operation: the one already made for it in the operation,
     * else a new one; null stays null, and without a copy operation the object itself is kept. A
     * shared object (a sheet) is not duplicated: it stays, unless the operation maps it to another.
     */
    public static Object copyObject(Copyable source, CopyInfo copyInfo) {
        if (source == null || copyInfo == null)
            return source;
        Object copied = copyInfo.getCopied(source);
        if (copied != null)
            return copied;
        if (source instanceof SharedRef)
            return source;
        copyInfo.begin();
        try {
            Object copy = source.clone(copyInfo);
            copyInfo.setCopied(source, copy);
            return copy;
        }
        finally {
            copyInfo.end();
        }
    }

    /**
     * The copy of a value: copyable values are copied for the operation, others are shared.
     */
    public static Object copyValue(Object source, CopyInfo copyInfo) {
        return source instanceof Copyable ? copyObject((Copyable) source, copyInfo) : source;
    }

    /**
     * A new array of the same type holding the copies of the source's elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyArray(T[] source, CopyInfo copyInfo) {
        if (source == null)
            return null;
        T[] copy = (T[]) java.lang.reflect.Array.newInstance(source.getClass().getComponentType(), source.length);
        for (int i = 0; i < source.length; i++)
            copy[i] = (T) copyValue(source[i], copyInfo);
        return copy;
    }
}
