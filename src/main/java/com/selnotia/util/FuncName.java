package com.selnotia.util;

/**
 * The name of a worksheet function as the formula parser matches it, character by character.
 */
public final class FuncName {
    public final char[] chars;

    public FuncName(String name) {
        chars = name.toCharArray();
    }

    @Override
    public String toString() {
        return new String(chars);
    }
}
