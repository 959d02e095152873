package com.selnotia.peer;

/**
 * Loads the images and embedded objects of a view in the background (see
 * ComponentBase.createLoader).
 */
public interface Loader {
    /** Starts loading; priority 0 loads first what is shown now. */
    void start(int priority);
}
