package com.selnotia.core;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * A number format as the printers apply it to a value (util.NumberFormat is one).
 */
public interface ValueFormat {
	/** Writes value as the format shows it, in the locale of the context. */
	void format(CacheOwner context, MatrixCell value, LocaleInfo out);

	/** Writes value into out in place of what out held (callers reuse one buffer for several values). */
	default void format(CacheOwner context, MatrixCell value, TextBuffer out) {
		LocaleInfo text = new LocaleInfo();
		format(context, value, text);
		out.clear();
		out.append(text.toString());
	}
}
