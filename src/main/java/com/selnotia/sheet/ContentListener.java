package com.selnotia.sheet;

/**
 * Follows the content of a sheet object (SheetContent): told each time the content changed.
 */
public interface ContentListener
{
    void contentChanged(SheetContent content);
}
