package com.selnotia.biff;

/**
 * A book as the model its views show: a selection on a protected sheet asks the locks of its
 * sheet about it.
 */
public interface BookModel extends WorkbookContext {
}
