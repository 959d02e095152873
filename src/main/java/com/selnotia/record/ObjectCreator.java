package com.selnotia.record;

/**
 * What a new drawn object is made from: the place it is anchored at (an anchor makes an object at
 * itself; a container of the drawing layer at the anchor it holds).
 */
public interface ObjectCreator {

	com.selnotia.picture.Anchor getAnchor();
}
