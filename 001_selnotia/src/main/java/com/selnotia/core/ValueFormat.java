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

	default void format(CacheOwner context, MatrixCell value, TextBuffer out) {
		LocaleInfo text = new LocaleInfo();
		format(context, value, text);
		out.append(text.toString());
	}
}
