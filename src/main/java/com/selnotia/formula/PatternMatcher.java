package com.selnotia.formula;

import java.util.regex.Pattern;

/**
 * A text pattern of criteria: '*' stands for any run of characters, '?' for any one character and
 * '~' makes the character after it stand for itself. Case is ignored unless asked otherwise.
 */
public class PatternMatcher {
    private Pattern regex;
    private boolean wildcards;

    /**
     * Compiles the first length characters of pattern; returns true when they hold a wildcard, so
     * that the pattern matches more than its own text.
     */
    public boolean compile(char[] pattern, int length, boolean ignoreCase) {
        StringBuilder sb = new StringBuilder();
        wildcards = false;
        for (int i = 0; i < length; i++) {
            char c = pattern[i];
            if (c == '~' && i + 1 < length) {
                sb.append(Pattern.quote(String.valueOf(pattern[++i])));
            } else if (c == '*') {
                sb.append(".*");
                wildcards = true;
            } else if (c == '?') {
                sb.append('.');
                wildcards = true;
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        regex = Pattern.compile(sb.toString(), flags);
        return wildcards;
    }

    /** A matcher of the pattern, case ignored, for the workbook owner reads texts for. */
    public static PatternMatcher compile(Object owner, String pattern) {
        PatternMatcher m = new PatternMatcher();
        m.compile(pattern.toCharArray(), pattern.length(), true);
        return m;
    }

    /** The whole text matches the pattern. */
    public boolean matches(CharSequence text) {
        return regex != null && regex.matcher(text).matches();
    }

    /** The pattern holds a wildcard. */
    public boolean hasWildcards() {
        return wildcards;
    }
}
