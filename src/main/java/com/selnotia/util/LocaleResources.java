package com.selnotia.util;

/**
 * The resource strings of a locale: the default names a book of that locale starts with. The
 * tables of this build hold no text, so each id gives one empty string.
 */
public class LocaleResources extends ResourceTable {

	private static final int TYPE = nextPoolId();
	private static final int BASE = 0x40000000;
	private static final String[] NO_TEXT = { "" };

	private LocaleResources() {
		super(TYPE);
	}

	public static LocaleResources of(CacheOwner owner, int localeId) {
		CacheEntry entry = owner != null ? owner.findCacheEntry(TYPE, 0, localeId) : null;
		if (entry != null)
			return (LocaleResources) entry;
		LocaleResources resources = new LocaleResources();
		resources.cacheKey = localeId;
		if (owner != null)
			owner.addCacheEntry(resources);
		return resources;
	}

	@Override
	public String lookup(int id) {
		return findIndex(id, BASE) >= 0 ? NO_TEXT[0] : null;
	}

	/** The first character of the string of id; a backslash when it has none. */
	public CharValue charValue(UnicodeRangeSet ranges, int id) {
		String s = lookup(id);
		return new CharValue(ranges, s != null && s.length() > 0 ? s.charAt(0) : '\\');
	}

	/** The strings of id. */
	public String[] strings(int id) {
		return lookup(id) != null ? NO_TEXT.clone() : new String[0];
	}
}
