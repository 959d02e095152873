package com.selnotia.util;

/**
 * Escaping of text for XML parts. escape replaces the characters that markup reserves by their
 * entities. escapeXml encodes the characters XML 1.0 cannot hold, such as control characters, in
 * the form _xHHHH_ that spreadsheet parts use; unescapeXml turns such sequences back into the
 * characters.
 */
public class XmlEscaper {

    /**
     * @return s with &amp; &lt; &gt; &quot; and &apos; in place of the characters; "" for null
     */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isXmlChar(char c) {
        return c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c < 0xFFFE);
    }

    private static boolean isEscapeAt(String s, int i) {
        if (i + 7 > s.length() || s.charAt(i) != '_' || s.charAt(i + 1) != 'x' || s.charAt(i + 6) != '_') {
            return false;
        }
        for (int k = i + 2; k < i + 6; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static void appendEscape(StringBuilder sb, int c) {
        String hex = Integer.toHexString(c).toUpperCase();
        sb.append("_x");
        for (int k = hex.length(); k < 4; k++) {
            sb.append('0');
        }
        sb.append(hex).append('_');
    }

    /**
     * Encodes each character XML cannot hold as _xHHHH_. With keepLiterals, an underscore that
     * would itself read as the start of such a sequence is written as _x005F_, so the text comes
     * back unchanged from unescapeXml. Null gives "".
     */
    public static String escapeXml(String s, boolean keepLiterals) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isXmlChar(c) || (keepLiterals && isEscapeAt(s, i))) {
                appendEscape(sb, c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return s with each _xHHHH_ sequence replaced by its character; null stays null
     */
    public static String unescapeXml(String s) {
        if (s == null || s.indexOf("_x") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (isEscapeAt(s, i)) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
