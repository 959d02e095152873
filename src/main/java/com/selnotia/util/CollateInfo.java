package com.selnotia.util;

import java.text.Collator;
import java.util.Locale;

/**
 * How texts are ordered when values are compared for sorting and filtering: by the collation of
 * the context's locale, case ignored.
 */
public class CollateInfo {

	private final Collator collator;

	public CollateInfo() {
		this(null);
	}

	public CollateInfo(CacheOwner owner) {
		collator = Collator.getInstance(owner != null ? owner.getLocale() : Locale.getDefault());
		collator.setStrength(Collator.SECONDARY);
	}

	public int compare(String a, String b) {
		return collator.compare(a, b);
	}
}
