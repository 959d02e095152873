package com.selnotia.util;

/**
 * Matches texts against wildcard patterns, case ignored: '?' stands for one character, '*' for any
 * run of characters, and '~' makes the character after it stand for itself.
 */
public class WildcardMatcher {

	public boolean matches(String text, String pattern) {
		return match(text.toUpperCase(), 0, pattern.toUpperCase(), 0);
	}

	private static boolean match(String t, int ti, String p, int pi) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				while (pi < p.length() && p.charAt(pi) == '*')
					pi++;
				if (pi == p.length())
					return true;
				for (int k = ti; k <= t.length(); k++)
					if (match(t, k, p, pi))
						return true;
				return false;
			}
			if (ti >= t.length())
				return false;
			if (c == '~' && pi + 1 < p.length()) {
				c = p.charAt(++pi);
				if (t.charAt(ti) != c)
					return false;
			}
			else if (c != '?' && t.charAt(ti) != c)
				return false;
			ti++;
			pi++;
		}
		return ti == t.length();
	}
}
