package com.selnotia.draw;

import com.selnotia.util.CodedObject;

/**
 * A format with an effect type, given by a code: typeFor gives the one type object of a code,
 * so types are compared by identity.
 */
public interface EffectTyped
{
    /**
     * The type of an effect, by its code.
     */
    public static class Type extends CodedObject
    {
        public Type(short code)
        {
            super(code);
        }
    }

    Type typeFor(short code);
}
