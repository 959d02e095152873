package com.selnotia.core;

import com.selnotia.util.Defaults;

import java.nio.charset.Charset;

/**
 * The locale ids of the book's shared state: validity, default, language and country, Windows
 * font charset, and the contexts, engines and encoders that belong to them.
 */
public class Locales {

	private static boolean initialized;

	public static synchronized void init() {
		if (!initialized) {
			Defaults.init();
			initialized = true;
		}
	}

	public static int defaultLocale() {
		return Defaults.getDefaultLocaleId();
	}

	public static boolean isValid(int lcid) {
		return Defaults.isKnownLocale(lcid);
	}

	public static String language(int lcid) {
		String language = Defaults.languageCode(lcid);
		return language != null ? language : Defaults.toLocale(lcid).getLanguage();
	}

	public static String country(int lcid) {
		String country = Defaults.countryCode(lcid);
		return country != null ? country : Defaults.toLocale(lcid).getCountry();
	}

	public static Context contextFor(Sheet2 owner, int localeId, int codePage) {
		return new Context(localeId, Defaults.toLocale(localeId));
	}

	public static Engine engineFor(Sheet2 owner, int localeId, int codePage) {
		return new Engine(localeId, codePage);
	}

	/** The Windows font charset of a locale: 0 for the Western ones. */
	public static short charsetFor(int lcid) {
		String language = language(lcid);
		switch (language) {
			case "ja": return 128;
			case "ko": return 129;
			case "zh": return "TW".equals(country(lcid)) || "HK".equals(country(lcid)) ? (short) 136 : (short) 134;
			case "el": return 161;
			case "tr": return 162;
			case "he": return 177;
			case "ar": return 178;
			case "et": case "lv": case "lt": return 186;
			case "ru": case "uk": case "be": case "bg": case "mk": return 204;
			case "th": return 222;
			case "cs": case "pl": case "hu": case "sk": case "sl": case "hr": case "ro": case "sq": return 238;
			default: return 0;
		}
	}

	/** The encoder of the code page of owner's locale. */
	public static Encoder encoderFor(Sheet2 owner) {
		String name;
		switch (charsetFor(owner.getLocaleId())) {
			case 128: name = "Shift_JIS"; break;
			case 129: name = "x-windows-949"; break;
			case 134: name = "GBK"; break;
			case 136: name = "Big5"; break;
			case 161: name = "windows-1253"; break;
			case 162: name = "windows-1254"; break;
			case 177: name = "windows-1255"; break;
			case 178: name = "windows-1256"; break;
			case 186: name = "windows-1257"; break;
			case 204: name = "windows-1251"; break;
			case 222: name = "x-windows-874"; break;
			case 238: name = "windows-1250"; break;
			default: name = "windows-1252"; break;
		}
		return new Encoder(Charset.isSupported(name) ? Charset.forName(name) : Charset.forName("ISO-8859-1"));
	}
}
