package com.selnotia.util;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * This class returns a FormatSpec object to implement a built-in format.
 */

public class BuiltinDateFormats implements Defaults.FormatHandler {

    /**
     * The default locale is captured once, when the class loads.
     */
    static Locale defaultLocale = Locale.getDefault();
    private ObjectCache pendingCache = null;
    private ObjectCache activeCache = null;
    private static final byte[] currencyFormatIds = {5, 6, 7, 8, 42, 41, 44, 43, 23, 24, 25, 26};

    /**
     * Sets up the separator and escape characters of the calendar for the
     * given locale index.
     */
    private void applyRules(UnicodeRangeSet set, CalendarSystem calendar, int localeIndex) {
        // The formula separator is ';' for every locale.
        calendar.formulaSeparator = new CharValue(set, ';');
        // The locale table is used only for a non-negative index and a locale that is not dynamic;
        // otherwise the fixed defaults below apply.
        if (localeIndex >= 0 && !Defaults.isDynamicLocale(calendar.localeCode)) {
            calendar.listSeparator = new CharValue(set,
                    ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
                    localeIndex + 0);
            // 44 is ',' in char code terms. When the locale's decimal mark is a comma, the column
            // separator becomes a backslash so the two cannot collide.
            calendar.columnSeparator = new CharValue(set, calendar.numberSymbols.decimal != 44 ? ',' : '\\');
            // The same rule applies for a decimal mark of ';' (59): the row separator then becomes
            // a backslash.
            calendar.rowSeparator = new CharValue(set, calendar.numberSymbols.decimal != 59 ? ';' : '\\');
        } else {
            calendar.listSeparator = new CharValue(set, ',');
            calendar.columnSeparator = new CharValue(set, ',');
            calendar.rowSeparator = new CharValue(set, ';');
        }
        // This must run after both branches, because it copies whichever list separator was
        // chosen.
        calendar.separatorChars[0] = calendar.listSeparator.value;
        // The flag is the table character at localeIndex + 33, so index 0 reads character 33. A
        // negative index gives false, and an index that runs past the end of the table throws
        // StringIndexOutOfBoundsException.
        calendar.localeOption = localeIndex >= 0
                ? ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                .charAt(localeIndex + 33) == 'Y' : false;
        // The escape character comes from the locale's formats only when the format code is known
        // and the locale is not dynamic; otherwise it is a backslash.
        calendar.escapeChar = Defaults.isKnownLocale(calendar.formatCode) && !Defaults.isDynamicLocale(calendar.localeCode)
                ? LocaleFormats.forLocale((CacheOwner) null, calendar.formatCode).charValue(set, 1073741833)
                : new CharValue(set, '\\');
        // The country code is looked up with a trailing space appended, so every entry in the
        // list, including the last, must end with a space. This is true only for a known locale
        // whose country is not in the list.
        calendar.outsideAmericas = Defaults.isKnownLocale(calendar.localeCode)
                && "AR AS BR BS BM BO CA CL CO CR CU DM DO EC GD GP GU GT GY HN HT JM KN KY LC MX NI PA PE PR PY SR SV TC US UM UY VC VE VI "
                .indexOf(Defaults.countryCode(calendar.localeCode) + " ") == -1;
    }

    /**
     * Creates a new date FormatSpec object.
     *
     * @param owner       The cache owner, may be null
     * @param localeCode  The id of language/country pairing
     * @param formatCode  The internal identifier of the format
     * @return  FormatSpec object defines valid format
     */
    public FormatSpec createFormat(CacheOwner owner, int localeCode, int formatCode) {
        FormatSpec spec;
        CacheEntry cached;
        if (activeCache == null)
            activeCache = new ObjectCache(4);
        // A locale code of 0 means the current default locale id.
        if (localeCode == 0)
            localeCode = getLocaleId();
        // A format code of 0 falls back to the locale code, so the pair still forms a distinct
        // cache key.
        if (formatCode == 0)
            formatCode = localeCode;
        if (owner!=null)
            cached = owner.lookup(FormatSpec.cacheKind(), localeCode, formatCode);
        else 
            cached = null;
        // The owner's cache is checked without locking; only the shared cache lookup and build are
        // synchronized on this handler.
        if (cached == null) {
            synchronized (this) {
                cached = activeCache.get(localeCode, formatCode);
                if (cached == null) {
                    int index = findLocaleCode(localeCode);
                    spec = new FormatSpec(localeCode, formatCode);
                    select(localeCode).buildFormat(owner, spec, index);
                    // Dynamic locale or format codes are never stored in the shared cache, so each
                    // call without an owner hit rebuilds them.
                    if (!Defaults.isDynamicLocale(localeCode)
                    &&  !Defaults.isDynamicLocale(formatCode))
                        activeCache.put(spec);
                } else spec = (FormatSpec)cached;
            }
            // On a miss the owner always receives the spec, including dynamic ones that the shared
            // cache skips.
            if (owner!=null)
                owner.store(spec);
        } else spec = (FormatSpec)cached;
        return spec;
    }
    
    /**
     * Completes definition of locale dependent date format based
     * upon builtin rules contained in this class.
     *
     * @param owner  The cache owner used to obtain the UnicodeRangeSet
     * @param spec   The FormatSpec object
     * @param localeIndex  The language/country pairing to use
     */
    protected void buildFormat(CacheOwner owner, FormatSpec spec, int localeIndex) {
        // The calendar is built before the range set is obtained and outside the try, so a failure
        // here is not retried.
        buildCalendar(owner, spec, localeIndex) ;
        UnicodeRangeSet set = UnicodeRangeSet.getInstance(owner);
        try {
            setupFormat(set, spec, localeIndex);
            parseDecimal(set, spec, localeIndex);
            parseDate(set, spec, localeIndex);
            parseTime(set, spec, localeIndex);
            parseFraction(set, spec, localeIndex);
        }
        catch (Throwable e) {
            fillMonthNames(set, spec, localeIndex);
            setFormatFlags(set, spec, localeIndex);
            applyRules(set, spec, localeIndex);
            fillTables(set, spec, localeIndex);
            addBuiltinFormats(set, spec, localeIndex);
        }
    }

    /**
     * The default runs fillMonthNames. Overriding replaces only this step.
     */
    protected void setupFormat(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        fillMonthNames(set, spec, localeIndex);
    }

    /**
     * The default runs setFormatFlags.
     */
    protected void parseDecimal(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        setFormatFlags(set, spec, localeIndex);
    }

    /**
     * The default runs applyRules.
     */
    protected void parseDate(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        applyRules(set, spec, localeIndex);
    }

    /**
     * The default runs fillTables.
     */
    protected void parseTime(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        fillTables(set, spec, localeIndex);
    }

    /**
     * The default runs addBuiltinFormats.
     */
    protected void parseFraction(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        addBuiltinFormats(set, spec, localeIndex);
    }


    /**
     * Initializes month and weekday names for spec
     */
    private void fillMonthNames(UnicodeRangeSet set, FormatSpec spec, int localeIndex) {
        int index = findLocaleIndex(spec.localeCode);
        // do/while(false) acts as a breakable block. A negative index skips it and falls through
        // to the English defaults.
        if (index>=0) do {
            // the entry holds ';'-terminated names: short months, months,
            // short weekdays, weekdays, then optional local variants
            String data = localeNames[index];
            // table selects which name array is filled next; position is the read offset into the
            // entry string.
            int table = 0, position = 0;
            do {
                Name[] names = null;
                switch(table) {
                    case 0: names = spec.shortMonths = new Name[12]; break;
                    case 1: names = spec.months = new Name[12]; break;
                    case 2: names = spec.shortWeekdays = new Name[7]; break;
                    case 3: names = spec.weekdays = new Name[7]; break;
                    case 4: 
                        // An entry that ends after the four standard tables has no local variants,
                        // so the local weekday tables share the standard arrays.
                        if (position >= data.length()) {
                            spec.localShortWeekdays = spec.shortWeekdays;
                            spec.localWeekdays = spec.weekdays;
                            return;
                        }
                        names = spec.localShortWeekdays = new Name[7]; 
                        break;
                    case 5: 
                        // An entry with only five tables reuses the local short weekday names for
                        // the long ones.
                        if (position >= data.length()) {
                            spec.localWeekdays = spec.localShortWeekdays;
                            return;
                        }
                        names = spec.localWeekdays = new Name[7]; 
                        break;
                    default:
                        break;
                }
                for (int i=0;i<names.length;i++) {
                    // Every name, including the last one in the entry, must end with ';'. Without
                    // it indexOf returns -1 and substring throws.
                    int nextInteger = data.indexOf(";",position);
                    names[i] = new Name(set,data.substring(position,nextInteger));
                    position = nextInteger+1;
                }
            } while (++table<6);
            // All six tables were read from the entry, so the defaults below are not used.
            return;
        } while (false);

        // default
        Name N[] = {
            new Name(set,"January"), 
            new Name(set,"February"), 
            new Name(set,"March"), 
            new Name(set,"April"), 
            new Name(set,"May"), 
            new Name(set,"June"), 
            new Name(set,"July"), 
            new Name(set,"August"), 
            new Name(set,"September"), 
            new Name(set,"October"), 
            new Name(set,"November"), 
            new Name(set,"December")
        }, n[] = {
            new Name(set,"Jan"), 
            new Name(set,"Feb"), 
            new Name(set,"Mar"), 
            new Name(set,"Apr"), 
            new Name(set,"May"), 
            new Name(set,"Jun"), 
            new Name(set,"Jul"), 
            new Name(set,"Aug"), 
            new Name(set,"Sep"), 
            new Name(set,"Oct"), 
            new Name(set,"Nov"), 
            new Name(set,"Dec")
        }, D[] = {
            new Name(set,"Sunday"), 
            new Name(set,"Monday"), 
            new Name(set,"Tuesday"), 
            new Name(set,"Wednesday"), 
            new Name(set,"Thursday"), 
            new Name(set,"Friday"), 
            new Name(set,"Saturday")
        }, d[] = {
            new Name(set,"Sun"), 
            new Name(set,"Mon"), 
            new Name(set,"Tue"), 
            new Name(set,"Wed"), 
            new Name(set,"Thu"), 
            new Name(set,"Fri"), 
            new Name(set,"Sat")
        };

        // An unknown locale gets English names, with the local weekday arrays sharing the standard
        // ones.
        if (!(Defaults.isKnownLocale(spec.localeCode))) {
            spec.months = N;
            spec.shortMonths = n;
            spec.weekdays = D;
            spec.localWeekdays = D;
            spec.shortWeekdays = d;
            spec.localShortWeekdays = d;
        } else {
            // The JDK locale is built from the language and country parts of the locale code.
            Locale loc = new Locale(Defaults.languageCode(spec.localeCode), Defaults.countryCode(spec.localeCode));
            DateFormatSymbols dfs = new DateFormatSymbols(loc);
            int month[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
            // Calendar types 5, 6, 8 and 9 skip the names from DateFormatSymbols.
            switch (spec.calendarType) {
                case 5:
                case 6:
                case 8:
                case 9:
                    break;
                default:
                    spec.months = new Name[12];
                    spec.shortMonths = new Name[12];
                    String mns[] = dfs.getMonths();
                    Name[] name = spec.months;
                    // The first pass fills full month names. The second fills short names from
                    // whatever array and order the switch below left in place.
                    for (int j=0; j<2;j++) {
                        for ( int i=0;i<12;i++) 
                            name[i] = new Name(set,mns[month[i]]);
                        mns = dfs.getShortMonths();
                        name = spec.shortMonths;
                        // The replacement short names are chosen only after the first pass, so
                        // they affect short months alone.
                        switch (spec.localeCode & 0x7ff) {
                        case 277: {
                            String sma[] = {
                                "jan",
                                "febr",
                                "m\u00e1rc",
                                "\u00e1pr",
                                "m\u00e1j",
                                "j\u00fan",
                                "j\u00fal",
                                "aug",
                                "szept",
                                "okt",
                                "nov",
                                "dec"
                            };
                            int smi[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
                            mns = sma;
                            month = smi;
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    // DateFormatSymbols weekday arrays are indexed from Calendar.SUNDAY (1);
                    // element 0 is unused, so the days are read from 1 to 7.
                    int day[] = { 1, 2, 3, 4, 5, 6, 7 };
                    spec.localWeekdays = new Name[7];
                    spec.localShortWeekdays = new Name[7];
                    String wds[] = dfs.getWeekdays();
                    Name[] dayNames = spec.localWeekdays;
                    for (int j=0; j<2;j++) {
                        for ( int i=0;i<7;i++) 
                            dayNames[i] = new Name(set,wds[day[i]]);
                        wds = dfs.getShortWeekdays();
                        dayNames = spec.localShortWeekdays;
                    }
                    switch (spec.calendarType) {
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            spec.weekdays = D;
                            spec.shortWeekdays = d;
                            break;
                        default:
                            spec.weekdays = spec.localWeekdays;
                            spec.shortWeekdays = spec.localShortWeekdays;
                            break;
                    }
                    spec.months = N;
                    spec.shortMonths = n;
                    spec.weekdays = D;
                    spec.localWeekdays = D;
                    spec.shortWeekdays = d;
                    spec.localShortWeekdays = d;
                    break;
            }
            spec.months = N;
            spec.shortMonths = n;
        }
    }
}
