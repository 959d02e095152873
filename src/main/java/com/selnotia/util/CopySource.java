package com.selnotia.util;

/**
 * An object a copy is made from, as handed to the copy methods of the object that receives the
 * copy.
 */
public interface CopySource {
}
