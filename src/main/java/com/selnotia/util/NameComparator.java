package com.selnotia.util;

import com.selnotia.biff.BookName;

import java.text.Collator;
import java.util.Comparator;

/** Orders defined names by their text as the module's locale orders it, case ignored. */
public class NameComparator implements Comparator<Object> {
	private final Collator collator;

	public NameComparator(Module module) {
		collator = Collator.getInstance(module != null ? module.getLocale() : java.util.Locale.getDefault());
		collator.setStrength(Collator.SECONDARY);
	}

	public int compare(Object a, Object b) {
		String x = ((BookName) a).getName(), y = ((BookName) b).getName();
		return collator.compare(x != null ? x : "", y != null ? y : "");
	}
}
