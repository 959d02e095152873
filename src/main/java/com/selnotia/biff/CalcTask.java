package com.selnotia.biff;

/**
 * A piece of calculation an engine hands out to be run: recalculating what an event changed, or
 * what was pending.
 */
public interface CalcTask extends Runnable {
}
