package com.selnotia.util;
import java.util.Locale;

/**
 * Date and time format generation
 */
public class BuiltinDateFormats implements Defaults.FormatHandler
{
    static Locale defaultLocale = Locale.getDefault();
    private ObjectCache primaryCache = null;
    private ObjectCache secondaryCache = null;
    private static final byte[] EMPTY_EXTRA = {};

    protected void fillTables(UnicodeRangeSet ranges, FormatSpec spec, int index)
    {
        int count = sectionCount(spec);
        spec.patterns = new String[count];
        spec.optional = new boolean[count];
        spec.sources = new int[count];
        spec.special = new boolean[count];

        int e;
        for (e = 0; e < count; e++)
        {
            spec.patterns[e] = expandCodes(spec, e);
            spec.optional[e] = isOptional(spec, e);
            spec.sources[e] = remapIndex(spec, e);
            spec.special[e] = isSpecial(spec, e);
        }

        // sections without a pattern take the one of the section they map to
        for (e = 0; e < count; e++)
        {
            if (spec.patterns[e] == null)
            {
                spec.patterns[e] = spec.patterns[spec.sources[e]];
            }
        }

        spec.extra = getExtra(spec);
    }

    // replaces the control codes of the section pattern with the texts of the spec
    public String expandCodes(FormatSpec spec, int index)
    {
        String source = getOverride(spec, index);
        if (source == null)
        {
            return null;
        }
        TextBuffer text = new TextBuffer(source);
        TextBuffer part = new TextBuffer();
        for (int pos = 0; pos < text.length(); pos++)
        {
            char code = text.charAt(pos);
            int value = code;
            if (value >= 2 && value <= 17)
            {
                value -= 2;
                boolean isLong = value >= 8;
                boolean isLeading = value % 8 < 4;
                switch (value % 4)
                {
                    case 0: part = spec.yearPart(isLong, isLeading); break;
                    case 1: part = spec.monthPart(isLong, isLeading); break;
                    case 2: part = spec.dayPart(isLong, isLeading); break;
                    case 3: part = spec.weekdayPart(isLong, isLeading); break;
                    default: break;
                }
                if (part.length() == 0)
                {
                    text.delete(pos, 1);
                    pos--;
                    continue;
                }
            }
            else
            {
                switch (code)
                {
                    case '\u0001':
                        part.append('.');
                        part.append('0', spec.decimals != 0 ? spec.decimals : 2);
                        break;
                    case '\u0012':
                        part = spec.leadingText();
                        if (part.length() != 0)
                        {
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u0013':
                        part = spec.trailingText();
                        if (part.length() != 0)
                        {
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u0014': part.setText(spec.yearDigits != 4 ? "" : "yyyy"); break;
                    case '\u0015': part.setText(spec.shortDateText); break;
                    case '\u0016': part.setText(spec.longDateText); break;
                    case '\u0017': part.setText(spec.timeText); break;
                    case '\u0018':
                        if (spec.twelveHour)
                        {
                            part.setText("");
                            part.append("");
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u0019':
                        part.append('h', spec.hourDigits);
                        break;
                    case '\u001a':
                        if (!spec.twelveHour)
                        {
                            part.setText("");
                            part.append("");
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u001b': part.setText(spec.regional.separator != '/' ? "" : ""); break;
                    case '\u001c': part.setText(spec.amText); break;
                    case '\u001d': part.setText(spec.pmText); break;
                    case '\u001e': part.setText(spec.ampmText); break;
                    case '\u001f':
                        // escape: the next character selects the text
                        if (pos >= text.length() - 1)
                        {
                            break;
                        }
                        text.delete(pos, 1);
                        switch (text.charAt(pos))
                        {
                            case '\u0001':
                                part.append('?', spec.decimals != 0 ? spec.decimals : 2);
                                break;
                            case '\u0002': part.setText(spec.eraText); break;
                            case '\u0003': part.setText(spec.eraShortText); break;
                            case '\u0004': part.setText(spec.yearText); break;
                            case '\u0005': part.setText(spec.monthText); break;
                            case '\u0006': part.setText(spec.monthShortText); break;
                            case '\u0007': part.setText(spec.monthLongText); break;
                            case '\b': part.setText(spec.dayText); break;
                            case '\t': part.setText(spec.dayShortText); break;
                            case '\n': part.setText(spec.dayLongText); break;
                            case '\u000b': part.setText(spec.alternateCalendar ? "" : ""); break;
                            case '\f': part.setText(spec.dayStyle != 2 ? "" : ""); break;
                            case '\r': part.setText(spec.hourText); break;
                            case '\u000e': part.setText(spec.minuteText); break;
                            case '\u000f': part.setText(spec.secondText); break;
                            case '\u0010': part.setText(spec.monthStyle != 2 ? "" : ""); break;
                            case '\u0011': part.setText(spec.weekdayText); break;
                            case '\u0012': part.setText(spec.weekdayShortText); break;
                            case '\u0013': part.setText(spec.weekdayLongText); break;
                            case '\u0014': part.setText(spec.yearDigits != 4 ? "" : "????"); break;
                            case '\u0015': part.setText(spec.quarterText); break;
                            case '\u0016': part.setText(spec.quarterShortText); break;
                            case '\u0017': part.setText(spec.quarterLongText); break;
                            case '\u0018': part.setText(spec.hourDigits != 2 ? "" : ""); break;
                            default:
                                text.insert('\u001f', pos++);
                                continue;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (part.length() != 0)
            {
                text.replace(pos, 1, part);
                pos += part.length() - 1;
                part.clear();
            }
        }
        return text.toString();
    }

    protected int sectionCount(FormatSpec spec)
    {
        return tokenTable.length;
    }

    protected String getOverride(FormatSpec spec, int index)
    {
        switch (index)
        {
            // these have conditions
            case 14:
                switch (spec.kind)
                {
                    case 2:
                    case 10:
                        if (spec.variant == 2) return "";
                        break;
                    case 4:
                        if (spec.variant == 1) return "";
                        break;
                    case 7:
                        if (spec.variant == 1) return "";
                        break;
                    case 11: return "";
                }

                break;
            case 15:
                switch (spec.kind)
                {
                    case 1:
                    case 10: return spec.abbreviated ? "" : "";
                    case 2: return spec.abbreviated ? "" : "";
                    case 12: return spec.abbreviated ? "" : "";
                }

                break;
            case 16:
                switch (spec.kind)
                {
                    case 1: return spec.abbreviated ? "" : "";
                    case 2: return spec.abbreviated ? "" : "";
                    case 12: return spec.abbreviated ? "" : "";
                }

                break;
            case 17:
                switch (spec.kind)
                {
                    case 1: return "";
                    case 2: return spec.abbreviated ? "" : "";
                    case 12: return spec.abbreviated ? "" : "";
                }

                break;
            case 18:
            case 19:
                switch (spec.kind)
                {
                    case 5:
                    case 6:
                    case 8:
                    case 9: return "";
                    default:
                        if (!spec.twelveHour && spec.longTime)
                        {
                            break;
                        }
                        return "";
                }
                break;
            case 22:
                switch (spec.kind)
                {
                    case 2:
                    case 10:
                        if (spec.variant == 2) return "";
                        break;
                    case 4:
                        if (spec.variant == 1) return "";
                        break;
                    case 7:
                        if (spec.variant == 1) return "";
                        break;
                    case 11: return "";
                }

                break;
            case 23:
            case 24:
            case 25:
            case 26:
                if ((spec.localeId & 0x7FF) == 0x0748)
                {
                    return "";
                }
                break;
            case 31:
                switch (spec.kind)
                {
                    case 5:
                    case 6:
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 32:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6:
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 33:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6:
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 55:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return "";
                    case 9: return spec.regional.separator != '/' ? "" : "";
                }
                break;
            case 56:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 57:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return spec.regional.separator != '.' ? "" : "";
                    case 9: return "";
                }
                break;
            case 58:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return "";
                    case 9: return spec.variant != 1 ? "" : "";
                }
                break;
        }

        switch (spec.kind)
        {
            case 13:
                switch (index)
                {
                    case 59: return "";
                    case 60: return "";
                    case 61: return "";
                    case 62: return "";
                    case 63: return "";
                    case 64: return "";
                    case 65: return "";
                    case 66: return "";
                    case 67: return "";
                    case 68: return "";
                    case 69: return "";
                    case 70: return "";
                    case 71: return "";
                    case 72: return "";
                    case 73: return "";
                    case 74: return "";
                    case 75: return "";
                    case 76: return "";
                    case 77: return "";
                    case 78: return "";
                    case 79: return "";
                    case 80: return "";
                    case 81: return "";
                }
        }

        return tokenTable[index];
    }

    protected boolean isOptional(FormatSpec spec, int index)
    {
        switch (index)
        {
            case 23:
            case 24:
            case 25:
            case 26:
                return Defaults.isValidLocale(spec.localeId) && (
                        Defaults.calendarType(spec.localeId) != 3
                );
            case 30:
            case 31:
            case 32:
            case 33:
            case 55:
            case 56:
            case 57:
            case 58:
                switch (spec.kind)
                {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        return false;
                    default:
                        return index >= 23 && index <= 36
                                || index >= 50 && index <= 63;
                }
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
                return spec.kind != 13;
        }

        return index >= 23 && index <= 36
                || index >= 50 && index <= 63;
    }

    protected int remapIndex(FormatSpec spec, int index)
    {
        if (index >= 27 && index <= 29
                || index >= 34 && index <= 36
                || index >= 50 && index <= 54
                || index >= 59 && index <= 63)
        {
            return 0;
        }

        if (index == 31 || index >= 55 && index <= 58)
        {
            return 14;
        }
        if (index == 32)
        {
            return spec.longTime ? 18 : 20;
        }
        if (index == 33)
        {
            return spec.longTime ? 19 : 21;
        }

        switch (index)
        {
            case 59: return 1;
            case 60: return 2;
            case 61: return 3;
            case 62: return 4;
            case 63: return 5;
            case 64: return 6;
            case 65: return 7;
            case 66: return 8;
            case 67: return 9;
            case 68: return 10;
            case 69: return 12;
            case 70: return 13;
            case 71: return 14;
            case 72: return 15;
            case 73: return 16;
            case 74: return 17;
            case 75: return 20;
            case 76: return 21;
            case 77: return 22;
            case 78: return 45;
            case 79: return 46;
            case 80: return 47;
            case 81: return 14;
        }

        return index;
    }

    protected boolean isSpecial(FormatSpec spec, int index)
    {
        return index >= 5 && index <= 8
                || index >= 23 && index <= 26
                || index >= 37 && index <= 44;
    }

    protected byte[] getExtra(FormatSpec spec)
    {
        byte[] extra = EMPTY_EXTRA;

        return extra;
    }

    // offset of the locale's language and country in the locale table, -35 if not found
    private static int localeTableOffset(int localeId)
    {
        int offset = -35;
        if (Defaults.isValidLocale(localeId))
        {
            String language = Defaults.languageCode(localeId);
            String country = Defaults.countryCode(localeId);
            if (language != null)
            {
                language = language.substring(0, 2);
            }
            if (language != null)
            {
                if (country != null && country.equalsIgnoreCase(""))
                {
                    return 945;
                }
                if (language.equalsIgnoreCase(""))
                {
                    return -35;
                }
            }
            if (language != null && language.length() == 2)
            {
                if (country == null || country.length() != 2)
                {
                    int found = "".indexOf(" " + language);
                    if (found != -1)
                    {
                        country = "".substring(found + 4, found + 6);
                    }
                }
            }
            else
            {
                language = "";
                country = "";
            }
            if (country != null && country.length() == 2)
            {
                String key = language + '_' + country;
                int found = "".indexOf(key + ' ');
                offset = found != -1 ? found / 6 * 35 : -35;
            }
        }
        return offset;
    }
}
