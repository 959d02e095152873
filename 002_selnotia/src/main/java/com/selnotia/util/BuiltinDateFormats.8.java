package com.selnotia.util;
import java.util.Locale;

public class BuiltinDateFormats implements Defaults.FormatHandler
{
    /**
     * Captured once when the class loads. Later changes to the JVM default locale are not
     * reflected here.
     */
    static Locale defaultLocale = Locale.getDefault();

    /**
     * Returns the slot index of the locale in the built-in list, or -1 when the locale is not
     * valid or neither language_country nor language is listed.
     */
    private static int findLocaleIndex(int i)
    {
        int index = -1;
        if (Defaults.isValidLocale(i))
        {
            String language = Defaults.getLanguage(i);
            String country = Defaults.getCountry(i);
            if (language != null)
            {
                language = language.substring(0, 2);
            }
            if (language == null || language.length() != 2)
            {
                // set to en_US
                language = "en";
                country = "US";
            }
            else if (country == null || country.length() != 2)
            {
                // try to identify country
                int spaceIdx = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA"
                    .indexOf(" " + language);
                if (spaceIdx != -1)
                {
                    country = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA"
                        .substring(spaceIdx + 4, spaceIdx + 6);
                }
            }
            if (country != null && country.length() == 2)
            {
                String localeText = language + '_' + country;
                // Each slot in this table is exactly 6 characters, padded with spaces, so the
                // match offset divided by 6 is the slot index. For example, "ko " is found at
                // offset 6, giving 1, and "de_AT " at offset 78, giving 13.
                int localeIndex = "zh    ko    ja    eu    hr    cs    da    nl    en    et    fi    fr    de    de_AT el    hu    it    no    pl    pt_BR pt    ro    ru    sk    sl    es    es_ES sv    th    tr    "
                    .indexOf(localeText + ' ');
                if (localeIndex != -1)
                {
                    index = localeIndex / 6;
                }
            }

            // neutral culture
            if (index < 0)
            {
                int localeIndex = "zh    ko    ja    eu    hr    cs    da    nl    en    et    fi    fr    de    de_AT el    hu    it    no    pl    pt_BR pt    ro    ru    sk    sl    es    es_ES sv    th    tr    "
                    .indexOf(language + ' ');
                if (localeIndex != -1)
                {
                    index = localeIndex / 6;
                }
            }
        }
        return index;
    }

    /**
     * Add builtin formats, which are different between country formats.
     */
    @SuppressWarnings("fallthrough")
    protected void addBuiltinFormats(UnicodeRangeSet charRegEx, FormatSpec fs, int mode)
    {
        // Conditional patterns are flagged only for country codes 1 and 2, and never when the
        // locale id is 46.
        boolean isConditional = (fs.countryCode == 2 || fs.countryCode == 1) && fs.localeInfo.id != 46;

        int code;
        // short formats
        switch (fs.dateOrder)
        {
            case 0:
                addFormat(fs, "M/D/Y", (short) 14); // 14
                break;
            case 1:
                addFormat(fs, "D/M/Y", (short) 14); // 14
                break;
            case 2:
                addFormat(fs, "Y/M/D", (short) 14); // 14
                break;
        }

        // Every path assigns code here, so it is always set before its first use below.
        switch (fs.countryCode)
        {
            case 8:
                code = 56;
                break;
            case 9:
                code = 58;
                break;
            default:
                code = 16;
                break;
        }
        // Date order 2 uses "M/D" as well, not "D/M".
        switch (fs.dateOrder)
        {
            case 0:
            case 2:
                addFormat(fs, "M/D", (short) code);
                break;
            case 1:
                addFormat(fs, "D/M", (short) code);
                break;
        }
        switch (fs.dateOrder)
        {
            case 0:
            case 1:
                addFormat(fs, "M/Y", (short) 17);
                break;
            case 2:
                addFormat(fs, "Y/M", (short) 17);
                break;
        }
        switch (fs.countryCode)
        {
            case 1:
                addConditionalFormat(fs, "D/ [Month] Y", (short) 15, isConditional);
                break;
            case 2:
                addConditionalFormat(fs, "Y/ [Month] D/", (short) 15, isConditional);
                addConditionalFormat(fs, "Y/ [Month] D", (short) 15, isConditional);
                break;
            default:
                addFormat(fs, "D/[Month]/Y", (short) 15);
                break;
        }
        switch (fs.countryCode)
        {
            case 1:
                addConditionalFormat(fs, "D/ [Month]", (short) 16, isConditional);
                addFormat(fs, "D [Month]", (short) 16);
                break;
            case 2:
                addConditionalFormat(fs, "[Month] D/", (short) 16, isConditional);
                addFormat(fs, "[Month] D", (short) 16);
                break;
            default:
                addFormat(fs, "D/[Month]", (short) 16);
                addFormat(fs, "D [Month]", (short) 16);
                break;
        }
        switch (fs.countryCode)
        {
            case 1:
                addFormat(fs, "[Month] Y", (short) 17);
                break;
            case 2:
                addConditionalFormat(fs, "Y/ [Month]", (short) 17, isConditional);
                break;
            default:
                addFormat(fs, "[Month]/Y", (short) 17);
                break;
        }
        addFormat(fs, "[Month] D, Y", (short) 15);
        addFormat(fs, "[Month] D", (short) 16);
        addFormat(fs, "[Month] Y", (short) 17);
        addFormat(fs, "h:m [am/pm]", (short) 18);
        addFormat(fs, "h:m:s [am/pm]", (short) 19);
        addFormat(fs, "h [am/pm]", (short) 18);

        // Skipped for date order 2, where the short pattern added above is already year first.
        if (fs.dateOrder != 2)
        {
            addFormat(fs, "[YYYY]/M/D", (short) 14);
        }

        if (fs.amPmFirst)
        {
            addFormat(fs, "[am/pm] h:m", (short) 18);
            addFormat(fs, "[am/pm] h:m:s", (short) 19);
            addFormat(fs, "[am/pm] h", (short) 18);
        }
        if (fs.countryCode == 3)
        {
            addFormat(fs, "h:m.[am/pm]", (short) 18);
            addFormat(fs, "h:m:s.[am/pm]", (short) 19);
            addFormat(fs, "h.[am/pm]", (short) 18);
        }
        addFormat(fs, "h:m", (short) 20);
        addFormat(fs, "h:m:s", (short) 21);
        addFormat(fs, "m:s", (short) 47);

        // formats with bracketed unit keywords, only for countries 5, 6, 8 and 9
        switch (fs.countryCode)
        {
            case 8:
                switch (fs.dateOrder)
                {
                    case 0:
                        addFormat(fs, "M/D/GE", (short) 57);
                        addFormat(fs, "M.D.GE", (short) 57);
                        addFormat(fs, "M[M]D[D]GE[Y]", (short) 58);
                        break;
                    case 1:
                        addFormat(fs, "D/M/GE", (short) 57);
                        addFormat(fs, "D.M.GE", (short) 57);
                        addFormat(fs, "D[D]M[M]GE[Y]", (short) 58);
                        break;
                    case 2:
                        addFormat(fs, "GE/M/D", (short) 57);
                        addFormat(fs, "GE.M.D", (short) 57);
                        addFormat(fs, "GE[Y]M[M]D[D]", (short) 58);
                        break;
                }
            case 5:
            case 6:
            case 9:
                // In this shared block, 31 is used for countries 5, 6 and 8, and 57 for country 9.
                code = fs.countryCode != 9 ? 31 : 57;
                switch (fs.dateOrder)
                {
                    case 0:
                        addFormat(fs, "M[M]D[D]Y[Y]", (short) code);
                        break;
                    case 1:
                        addFormat(fs, "D[D]M[M]Y[Y]", (short) code);
                        break;
                    case 2:
                        addFormat(fs, "Y[Y]M[M]D[D]", (short) code);
                        break;
                }

                // Only country 9 also gets the H-suffixed unit patterns, and always with code 31.
                if (fs.countryCode == 9)
                {
                    code = 31;
                    switch (fs.dateOrder)
                    {
                        case 0:
                            addFormat(fs, "M[MH]D[DH]Y[YH]", (short) code);
                            break;
                        case 1:
                            addFormat(fs, "D[DH]M[MH]Y[YH]", (short) code);
                            break;
                        case 2:
                            addFormat(fs, "Y[YH]M[MH]D[DH]", (short) code);
                            break;
                    }
                }

                if (fs.countryCode != 9)
                {
                    switch (fs.countryCode)
                    {
                        case 5:
                            code = 58;
                            break;
                        case 6:
                            code = 16;
                            break;
                        case 8:
                            code = 56;
                            break;
                    }
                    addFormat(fs, "M[M]D[D]", (short) code);
                }

                if (fs.countryCode != 9)
                {
                    switch (fs.countryCode)
                    {
                        case 5:
                            code = 57;
                            break;
                        case 6:
                            code = 17;
                            break;
                        case 8:
                            code = 55;
                            break;
                    }
                    addFormat(fs, "Y[Y]M[M]", (short) code);
                }

                // nCode2 keeps 0 only if no case matches. That cannot happen here, because this
                // block is reached only for 5, 6, 8 and 9.
                int nCode2 = 0;
                switch (fs.countryCode)
                {
                    case 5:
                        code = 55;
                        nCode2 = 56;
                        break;
                    case 6:
                        code = 55;
                        nCode2 = 56;
                        break;
                    case 8:
                    case 9:
                        code = 32;
                        nCode2 = 33;
                        break;
                }
                if (fs.amPmFirst)
                {
                    addFormat(fs, "[am/pm] h[h]m[m]", (short) code);
                    addFormat(fs, "[am/pm] h[h]m[m]s[s]", (short) nCode2);
                    addFormat(fs, "[am/pm] h[h]", (short) code);
                }
                else
                {
                    addFormat(fs, "h[h]m[m] [am/pm]", (short) code);
                    addFormat(fs, "h[h]m[m]s[s] [am/pm]", (short) nCode2);
                    addFormat(fs, "h[h] [am/pm]", (short) code);
                }
                addFormat(fs, "h[h]m[m]", (short) 32);
                addFormat(fs, "h[h]m[m]s[s]", (short) 33);
                addFormat(fs, "h[h]", (short) 32);
                break;
            default:
                break;
        }
        // This call comes after the last date pattern is added. New addFormat calls belong above
        // it.
        fs.dateFormats.finish();

        Name reference;
        // month names
        for (int i = 0; i < 12; i++)
        {
            reference = fs.monthNames[i];
            addRefEntry(fs, reference, 0x4001, i + 1);
            reference = fs.shortMonthNames[i];
            addRefEntry(fs, reference, 0x4001, i + 1);
        }
        // AM/PM
        if (!fs.amName.isEmpty())
        {
            reference = fs.amName;
            addRefEntry(fs, reference, 0x8009, 0);
        }
        if (!fs.pmName.isEmpty())
        {
            reference = fs.pmName;
            addRefEntry(fs, reference, 0x8009, 1);
        }
        String keyword;
        // built-in AM/PM keywords
        keyword = "AM";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 0);
        keyword = "PM";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 1);
        keyword = "A";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 0);
        keyword = "P";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 1);
        //add era name and YMD name
        String[] convertDate;
        String[] fullConvertDate;
        String[] translateDate;
        switch (fs.countryCode)
        {
            case 8: // era name
                convertDate = new String[]{"H", "S", "T", "M"};
                fullConvertDate = new String[]{"平", "昭", "大", "明"};
                translateDate = new String[]{"平成", "昭和", "大正", "明治"};
                // The same index i is the value for the single-letter, single-character and
                // two-character forms of one era. For example, "H", "平" and "平成" all map to 0.
                for (int i = 0; i < 4; i++)
                {
                    addNamedRefEntry(fs, charRegEx, convertDate[i], 0x4002, i);
                    addNamedRefEntry(fs, charRegEx, fullConvertDate[i], 0x4002, i);
                    addNamedRefEntry(fs, charRegEx, translateDate[i], 0x4002, i);
                }
            case 5:
            case 6:
                //add YMD name
                addNamedRefEntry(fs, charRegEx, "年", 0x4005, 0);
                addNamedRefEntry(fs, charRegEx, "月", 0x4003, 0);
                addNamedRefEntry(fs, charRegEx, "日", 0x4004, 0);
                //add HMS name
                addNamedRefEntry(fs, charRegEx, fs.countryCode != 5 ? "時" : "时", 0x800b, 0);
                addNamedRefEntry(fs, charRegEx, "分", 0x800c, 0);
                addNamedRefEntry(fs, charRegEx, "秒", 0x800d, 0);
                break;
            case 9:
                addNamedRefEntry(fs, charRegEx, "年", 0x4005, 0);
                addNamedRefEntry(fs, charRegEx, "月", 0x4003, 0);
                addNamedRefEntry(fs, charRegEx, "日", 0x4004, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x4010, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x400e, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x400f, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x800b, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x800c, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x800d, 0);
                break;
            default:
                break;
        }
        // This call follows the last keyword added, after the country switch, so the era and unit
        // names are included.
        fs.keywords.finish();
    }

    public void addFormat(FormatSpec fs, String format, short formatCode)
    {
        fs.dateFormats.add(new DatePattern(format, formatCode));
    }

    public void addConditionalFormat(FormatSpec fs, String format, short formatCode, boolean conditional)
    {
        fs.dateFormats.add(new DatePattern(format, formatCode, conditional));
    }

    public void addRefEntry(FormatSpec fs, Name reference, int formatCode, int value)
    {
        fs.keywords.add(new NamedReference(reference, formatCode, value));
    }

    public void addNamedRefEntry(FormatSpec fs, AbstractRangeTable dr, String name, int formatCode, int value)
    {
        fs.keywords.add(new NamedReference(dr, name, formatCode, value));
    }
}
