/*
 * Base for models described by value, extent, minimum and maximum, which subclasses supply. The
 * constructor gets a peer from the toolkit, and dispose releases it.
 */
package com.selnotia.view;

import com.selnotia.print.Toolkit;

/*
 * Abstract superclass for models
 */

public abstract class RangeModel implements Model {

    private final Peer peer;
    private boolean adjusting = false;

    public RangeModel(Toolkit toolkit) {
	peer = toolkit.createPeer(this);
    }

    public abstract int getValue();
    public abstract int getExtent();
    public abstract int getMinimum();
    public abstract int getMaximum();

    public boolean isAdjusting() {
	return adjusting;
    }

    public void dispose() {
	peer.dispose();
    }

    /**
     * Calls the four abstract getters, so subclasses must answer them whenever the model is
     * printed.
     */
    public String toString() {
	String str = 
	    "value="+getValue()+", "+
	    "extent="+getExtent()+", "+
	    "min="+getMinimum()+", "+
	    "max="+getMaximum()+", "+
	    "adj="+isAdjusting();

	return getClass().getName()+"["+str+"]";
    }
}
