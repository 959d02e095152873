package com.selnotia.util;

/**
 * An object a copy operation copies by its own steps: newCopy makes the copy, copyFrom fills it;
 * resolve gives the object that stands for this one (or for its owner) in the copy.
 */
public interface Reusable {

	Object resolve(com.selnotia.biff.CopyContext context);
}
