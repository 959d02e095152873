package com.selnotia.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats a number with a number format pattern, for TEXT, DOLLAR and FIXED: digit placeholders 0
 * and #, thousands separators, decimals, percent, exponents, quoted and escaped text, the date and
 * time codes y, m, d, h, s and AM/PM, General and the text placeholder @. A pattern with sections
 * takes the second one for negative numbers and the third for zero.
 */
final class NumberText {

    private NumberText() {
    }

    static String format(double value, String pattern) {
        String[] sections = splitSections(pattern);
        String section = sections[0];
        boolean negativeSection = false;
        if (value < 0 && sections.length > 1) {
            section = sections[1];
            negativeSection = true;
        } else if (value == 0 && sections.length > 2) {
            section = sections[2];
        }
        String stripped = section.replaceAll("\\[[^\\]]*\\]", "");
        if (stripped.isEmpty() && (negativeSection || (value == 0 && sections.length > 2))) {
            return "";
        }
        if (stripped.trim().equalsIgnoreCase("General") || stripped.isEmpty()) {
            return com.selnotia.util.MatrixCell.formatGeneral(negativeSection ? -value : value);
        }
        if (isDate(stripped)) {
            return formatDate(value, stripped);
        }
        return formatNumber(negativeSection ? Math.abs(value) : value, stripped);
    }

    private static String[] splitSections(String pattern) {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && i + 1 < pattern.length()) {
                sb.append(c).append(pattern.charAt(++i));
                continue;
            } else if (c == ';' && !quoted) {
                list.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        list.add(sb.toString());
        return list.toArray(new String[0]);
    }

    private static boolean isDate(String pattern) {
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\') {
                i++;
            } else if (!quoted && "yYdDhHsS".indexOf(c) >= 0) {
                return true;
            } else if (!quoted && (c == 'm' || c == 'M') && pattern.replaceAll("\"[^\"]*\"", "").matches(".*[dDyYhHsS].*|^[mM]+$")) {
                return true;
            }
        }
        return false;
    }

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private static String formatDate(double value, String pattern) {
        int serial = (int) Math.floor(value);
        int[] ymd = DateMath.ymd(serial);
        long seconds = Math.round((value - serial) * 86400.0);
        if (seconds >= 86400) {
            seconds -= 86400;
        }
        int hour = (int) (seconds / 3600);
        int minute = (int) (seconds / 60 % 60);
        int second = (int) (seconds % 60);
        boolean ampm = pattern.toUpperCase().contains("AM/PM") || pattern.toUpperCase().contains("A/P");
        StringBuilder out = new StringBuilder();
        boolean lastWasHour = false;
        for (int i = 0; i < pattern.length(); ) {
            char c = pattern.charAt(i);
            int run = 1;
            while (i + run < pattern.length() && Character.toLowerCase(pattern.charAt(i + run)) == Character.toLowerCase(c)) {
                run++;
            }
            char lc = Character.toLowerCase(c);
            if (c == '"') {
                int end = pattern.indexOf('"', i + 1);
                end = end < 0 ? pattern.length() : end;
                out.append(pattern, i + 1, end);
                i = end + 1;
                continue;
            }
            if (c == '\\' && i + 1 < pattern.length()) {
                out.append(pattern.charAt(i + 1));
                i += 2;
                continue;
            }
            if (pattern.regionMatches(true, i, "AM/PM", 0, 5)) {
                out.append(hour < 12 ? "AM" : "PM");
                i += 5;
                continue;
            }
            if (pattern.regionMatches(true, i, "A/P", 0, 3)) {
                out.append(hour < 12 ? "A" : "P");
                i += 3;
                continue;
            }
            switch (lc) {
                case 'y':
                    out.append(run <= 2 ? String.format("%02d", ymd[0] % 100) : String.valueOf(ymd[0]));
                    break;
                case 'm': {
                    boolean minutes = lastWasHour || nextIsSecond(pattern, i + run);
                    if (minutes && run <= 2) {
                        out.append(run == 2 ? String.format("%02d", minute) : String.valueOf(minute));
                    } else if (run == 1) {
                        out.append(ymd[1]);
                    } else if (run == 2) {
                        out.append(String.format("%02d", ymd[1]));
                    } else if (run == 3) {
                        out.append(MONTHS[ymd[1] - 1], 0, 3);
                    } else if (run == 5) {
                        out.append(MONTHS[ymd[1] - 1].charAt(0));
                    } else {
                        out.append(MONTHS[ymd[1] - 1]);
                    }
                    break;
                }
                case 'd':
                    if (run == 1) {
                        out.append(ymd[2]);
                    } else if (run == 2) {
                        out.append(String.format("%02d", ymd[2]));
                    } else {
                        String day = DAYS[DateMath.weekday(serial)];
                        out.append(run == 3 ? day.substring(0, 3) : day);
                    }
                    break;
                case 'h': {
                    int h = ampm ? (hour % 12 == 0 ? 12 : hour % 12) : hour;
                    out.append(run >= 2 ? String.format("%02d", h) : String.valueOf(h));
                    break;
                }
                case 's':
                    out.append(run >= 2 ? String.format("%02d", second) : String.valueOf(second));
                    break;
                default:
                    out.append(pattern, i, i + run);
                    break;
            }
            if (lc != ' ' && lc != ':') {
                lastWasHour = lc == 'h';
            }
            i += run;
        }
        return out.toString();
    }

    private static boolean nextIsSecond(String pattern, int from) {
        for (int i = from; i < pattern.length(); i++) {
            char c = Character.toLowerCase(pattern.charAt(i));
            if (c == 's') {
                return true;
            }
            if (Character.isLetter(c)) {
                return false;
            }
        }
        return false;
    }

    private static String formatNumber(double value, String pattern) {
        StringBuilder prefix = new StringBuilder();
        StringBuilder suffix = new StringBuilder();
        StringBuilder number = new StringBuilder();
        int state = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            boolean digitPart = "0#?.,".indexOf(c) >= 0 || (c == 'E' || c == 'e') && state == 1;
            if (c == '"') {
                int end = pattern.indexOf('"', i + 1);
                end = end < 0 ? pattern.length() : end;
                (state == 0 ? prefix : suffix).append(pattern, i + 1, end);
                i = end;
                continue;
            }
            if (c == '\\' && i + 1 < pattern.length()) {
                (state == 0 ? prefix : suffix).append(pattern.charAt(++i));
                continue;
            }
            if (c == '_' && i + 1 < pattern.length()) {
                (state == 0 ? prefix : suffix).append(' ');
                i++;
                continue;
            }
            if (c == '*') {
                i++;
                continue;
            }
            if (c == '@') {
                (state == 0 ? prefix : suffix).append(com.selnotia.util.MatrixCell.formatGeneral(value));
                continue;
            }
            if (digitPart && state < 2) {
                state = 1;
                number.append(c);
                if ((c == 'E' || c == 'e') && i + 1 < pattern.length() && "+-".indexOf(pattern.charAt(i + 1)) >= 0) {
                    number.append(pattern.charAt(++i));
                }
            } else {
                if (state == 1) {
                    state = 2;
                }
                (state == 0 ? prefix : suffix).append(c);
            }
        }
        String all = prefix.toString() + suffix;
        int percents = all.length() - all.replace("%", "").length();
        for (int k = 0; k < percents; k++) {
            value *= 100;
        }
        if (number.length() == 0) {
            return all;
        }
        String digits = number.toString();
        String sign = value < 0 ? "-" : "";
        value = Math.abs(value);
        int exp = Math.max(digits.indexOf('E'), digits.indexOf('e'));
        if (exp >= 0) {
            String mantissaPattern = digits.substring(0, exp);
            String expPattern = digits.substring(exp + 1);
            boolean plus = expPattern.startsWith("+");
            expPattern = expPattern.replaceAll("[+-]", "");
            int intDigits = Math.max(1, countInt(mantissaPattern));
            int e = value == 0 ? 0 : (int) Math.floor(Math.log10(value)) - (intDigits - 1);
            double mantissa = value / Math.pow(10, e);
            String m = plainNumber(mantissa, mantissaPattern);
            if (m.startsWith(String.valueOf((int) Math.pow(10, intDigits)))) {
                e++;
                m = plainNumber(value / Math.pow(10, e), mantissaPattern);
            }
            String es = String.valueOf(Math.abs(e));
            while (es.length() < expPattern.length()) {
                es = "0" + es;
            }
            return sign + prefix + m + "E" + (e < 0 ? "-" : plus ? "+" : "") + es + suffix;
        }
        // trailing commas scale by thousands
        while (digits.endsWith(",")) {
            value /= 1000;
            digits = digits.substring(0, digits.length() - 1);
        }
        String text = plainNumber(value, digits);
        if (text.matches("[0.,]*") && sign.length() > 0 && Double.parseDouble(text.replace(",", "").isEmpty() ? "0" : text.replace(",", "")) == 0) {
            sign = "";
        }
        return sign + prefix + text + suffix;
    }

    private static int countInt(String pattern) {
        int point = pattern.indexOf('.');
        String intPart = point < 0 ? pattern : pattern.substring(0, point);
        return intPart.replaceAll("[^0#?]", "").length();
    }

    /** The number with the decimals and integer digits the digit pattern asks for. */
    private static String plainNumber(double value, String pattern) {
        int point = pattern.indexOf('.');
        String intPart = point < 0 ? pattern : pattern.substring(0, point);
        String fracPart = point < 0 ? "" : pattern.substring(point + 1).replace(",", "");
        boolean grouping = intPart.contains(",");
        int minInt = intPart.replaceAll("[^0]", "").length();
        int maxFrac = fracPart.replaceAll("[^0#?]", "").length();
        int minFrac = fracPart.replaceAll("[^0]", "").length();
        BigDecimal d = new BigDecimal(Double.toString(value)).setScale(maxFrac, RoundingMode.HALF_UP);
        String plain = d.toPlainString();
        String ip = plain;
        String fp = "";
        int dot = plain.indexOf('.');
        if (dot >= 0) {
            ip = plain.substring(0, dot);
            fp = plain.substring(dot + 1);
        }
        while (fp.length() > minFrac && fp.endsWith("0")) {
            fp = fp.substring(0, fp.length() - 1);
        }
        if (ip.equals("0") && minInt == 0) {
            ip = "";
        }
        while (ip.length() < minInt) {
            ip = "0" + ip;
        }
        if (grouping && ip.length() > 3) {
            StringBuilder sb = new StringBuilder();
            int lead = ip.length() % 3;
            for (int i = 0; i < ip.length(); i++) {
                if (i > 0 && (i - lead) % 3 == 0) {
                    sb.append(',');
                }
                sb.append(ip.charAt(i));
            }
            ip = sb.toString();
        }
        return point >= 0 && (fp.length() > 0 || pattern.endsWith(".")) ? ip + "." + fp : ip;
    }
}
