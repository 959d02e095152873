package com.selnotia.util;

/** A class that is intended to encapsulate a nesting counter and assert the
  * nesting is balanced. */
public class NestingCounter
{
    public NestingCounter() { }

    public void enter() { depth++; }

    /**
     * The check runs only with assertions enabled; otherwise depth can go negative.
     */
    public void exit() { assert(depth > 0); depth--; }

    private int depth = 0;
}
