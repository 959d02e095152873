package com.selnotia.biff;

/** What owns the text a text editor of a sheet's view edits (WidgetFactory.createTextEditor). */
public interface EditOwner {
}
