package com.selnotia.util;

/**
 * The formats of a locale as a book caches them: the format spec of the locale, with the locale
 * that its formats are taken from.
 */
public class LocaleFormat extends CacheEntry {

	private static final int CACHE_TYPE = 0x4C4652;

	private final FormatSpec spec;

	private LocaleFormat(FormatSpec spec, int localeId, int altLocaleId) {
		super(CACHE_TYPE, localeId, altLocaleId);
		this.spec = spec;
	}

	public static int cacheKey() {
		return CACHE_TYPE;
	}

	public static LocaleFormat create(CacheOwner owner, int localeId, int altLocaleId) {
		FormatSpec spec = Defaults.getFormatHandler().createFormat(owner, localeId, altLocaleId);
		return new LocaleFormat(spec, localeId, altLocaleId);
	}

	public FormatSpec getSpec() {
		return spec;
	}
}
