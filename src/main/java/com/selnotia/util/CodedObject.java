package com.selnotia.util;

import java.util.HashMap;

/**
 * Base of the engine's typed constants: each constant is one shared instance, compared by
 * reference, that carries a short code. Constants made without a code are numbered 0, 1, 2 and
 * so on within their class, in the order they are made.
 */
public abstract class CodedObject {

    private static final HashMap<Class, Integer> counts = new HashMap<Class, Integer>();

    private final short code;

    protected CodedObject() {
        synchronized (counts) {
            Integer n = counts.get(getClass());
            int next = n == null ? 0 : n;
            counts.put(getClass(), next + 1);
            this.code = (short) next;
        }
    }

    protected CodedObject(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
