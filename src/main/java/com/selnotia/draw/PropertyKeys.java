package com.selnotia.draw;

/**
 * Keys of format properties; an interface of key constants extends it.
 */
public interface PropertyKeys
{
    /**
     * A property key, told apart by its id.
     */
    final class Key
    {
        private final short id;

        public Key(short id)
        {
            this.id = id;
        }

        public short getId()
        {
            return id;
        }
    }
}
