package com.selnotia.util;

/**
 * An object that a copy operation can write into, or that stands for a copy already made.
 */
public interface CopyTarget extends Constraint {
}
