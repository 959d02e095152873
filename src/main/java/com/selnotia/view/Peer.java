/*
 * Counterpart object created for a model and released with dispose.
 */
package com.selnotia.view;

public interface Peer {
    void dispose();
}
