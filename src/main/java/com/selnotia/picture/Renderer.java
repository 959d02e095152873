package com.selnotia.picture;

/**
 * What is drawn over the view of a sheet besides its cells (a selection, a drawn object): it
 * knows the model of the view it is drawn in.
 */
public interface Renderer {
	/** The surface a drawing is made on while the view paints. */
	interface Context {
	}

	com.selnotia.biff.OwnerModel getOwnerModel();
}
