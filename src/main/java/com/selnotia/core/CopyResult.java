package com.selnotia.core;

/**
 * What the first step of a copy makes: the new, still empty object that the second step fills
 * from its source (a sheet model, a formula book).
 */
public interface CopyResult {
}
