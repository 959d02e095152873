package com.selnotia.util;

/**
 * An object that copies refer to instead of duplicating: a copy operation maps it to the object
 * that stands for it in the target.
 */
public interface SharedRef {
}
