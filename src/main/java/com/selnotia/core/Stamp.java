package com.selnotia.core;

import com.selnotia.biff.CopyContext;

/**
 * A copy that marks what it takes with a stamp of its own: objects stamped with the current stamp
 * take part, and reset starts again with a new stamp. The scope says how far the copy reaches.
 */
public class Stamp extends CopyContext
{
    private final int scope;

    public Stamp(int scope)
    {
        this.scope = scope;
    }

    public int getScope()
    {
        return scope;
    }

    /**
     * Starts afresh with a new stamp.
     */
    public void reset()
    {
        clear();
    }
}
