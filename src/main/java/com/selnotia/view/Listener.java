/*
 * Empty marker type for objects registered as text component listeners.
 */
package com.selnotia.view;

public interface Listener {

}
