package com.selnotia.biff;

import com.selnotia.util.TextBuffer;

/**
 * Decides which entries count as matches in a search.
 */
public interface FormatMatcher {
	boolean matchesText(String expr, int row);

	boolean matchesValue(TextBuffer expr, boolean dflt);

	boolean matchesFormula(TextBuffer expr, boolean dflt);
}
