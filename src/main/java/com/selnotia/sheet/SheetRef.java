package com.selnotia.sheet;

/**
 * The sheet view a range of the engine belongs to, as the range reports to it: the messages of
 * the entries it rejects.
 */
public interface SheetRef extends CopySource {
}
