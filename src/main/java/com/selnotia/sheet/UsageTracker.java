package com.selnotia.sheet;

/**
 * Something outside the sheets that uses the book's names, formats and formulas, and marks them
 * used before the book drops unused ones.
 */
public interface UsageTracker {

	void markUsed(boolean updateNames, boolean markFormulas, boolean includeHidden, short mode) throws InterruptedException;
}
