/*
 * Names 60 built-in table styles as constants (28 Medium, 21 Light and 11 Dark) and lets callers
 * test a string against those names without the exception that Enum.valueOf throws for unknown
 * names.
 */
package com.selnotia.enums;

/**
 * enumeration table built-in styles collection. Represent an internal Excel
 * table styles.
 */
public enum TableBuiltInStyles {
	/**
	 * Within each group the constants run in descending number, with Medium first, then Light,
	 * then Dark; reordering them changes the ordinal() values and the order that values() returns.
	 */
	TableStyleMedium28,
	TableStyleMedium27,
	TableStyleMedium26,
	TableStyleMedium25,
	TableStyleMedium24,
	TableStyleMedium23,
	TableStyleMedium22,
	TableStyleMedium21,
	TableStyleMedium20,
	TableStyleMedium19,
	TableStyleMedium18,
	TableStyleMedium17,
	TableStyleMedium16,
	TableStyleMedium15,
	TableStyleMedium14,
	TableStyleMedium13,
	TableStyleMedium12,
	TableStyleMedium11,
	TableStyleMedium10,
	TableStyleMedium9,
	TableStyleMedium8,
	TableStyleMedium7,
	TableStyleMedium6,
	TableStyleMedium5,
	TableStyleMedium4,
	TableStyleMedium3,
	TableStyleMedium2,
	TableStyleMedium1,
	TableStyleLight21,
	TableStyleLight20,
	TableStyleLight19,
	TableStyleLight18,
	TableStyleLight17,
	TableStyleLight16,
	TableStyleLight15,
	TableStyleLight14,
	TableStyleLight13,
	TableStyleLight12,
	TableStyleLight11,
	TableStyleLight10,
	TableStyleLight9,
	TableStyleLight8,
	TableStyleLight7,
	TableStyleLight6,
	TableStyleLight5,
	TableStyleLight4,
	TableStyleLight3,
	TableStyleLight2,
	TableStyleLight1,
	TableStyleDark11,
	TableStyleDark10,
	TableStyleDark9,
	TableStyleDark8,
	TableStyleDark7,
	TableStyleDark6,
	TableStyleDark5,
	TableStyleDark4,
	TableStyleDark3,
	TableStyleDark2,
	TableStyleDark1;

	/** name is the name of a built-in table style. */
	public static boolean contains(String name) {
		// A null name returns false instead of throwing.
		if (name == null)
			return false;
		// Every constant is scanned and compared with its exact, case-sensitive name(), so
		// "tablestylemedium2" is not found.
		for (TableBuiltInStyles style : values())
			if (style.name().equals(name))
				return true;
		return false;
	}
 }
