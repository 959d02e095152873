package com.selnotia.edit;

/**
 * The edit a change to a sheet is made in, for undo; null for a change that is not recorded.
 */
public interface EditContext {
}
