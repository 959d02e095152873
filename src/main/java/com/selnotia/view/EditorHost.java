package com.selnotia.view;

/**
 * The owner of an in-place editor (EditorControl): the cell editor it edits for.
 */
public interface EditorHost {
}
