package com.selnotia.util;

// Rule table lookup and format classification helpers of the class.
public class BuiltinDateFormats implements Defaults.FormatHandler {

	// Fixed-width locale rules: the date order letter sits at offset 15 and the
	// separator text starts at offset 19 of each rule.
	private final static String rulesets =
		",.,2YR:    nm  Y224/R    LYLYYN2LYN;"
        + ",.1YR:PD  MD  Y224-Lek  RNRNNN2LYN"
        + ",.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;"
        + ", 1NR:        D224.man. RYRYNN2LYN;"
        + ",.2NR:        Y224/\u20ac    RYRYNN0LYN;"
        + ", 2NR:        D224.\u0440.   RYRYNN2LYN;"
        + ", 2NR:        D124.\u043b\u0432   RYRYNN2LYN;"
        + ",.2NR:        D224.\u20ac    RYRYNN2LYN"
        + ",.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN"
        + ",.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN"
        + ",.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN"
        + ",.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN"
        + ",.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;"
        + ",.1NR:        D114.kn   RYRYNN2LYN;"
        + ", 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;"
        + ",.2NR:        D224-kr   LYLYNY2LYN;"
        + ",.1NR:        D214/\u20ac    RYRYNN2LYN;"
        + ",.1NR:        D114-\u20ac    LYLYNN2RYN"
        + ",.,1YR:AM  PM  D214/$    LNLNNN2LYN;"
        + ".,2YR:AM  PM  D224/BZ$  LNLNNY2LYN"
        + ",.,1YR:AM  PM  D224/$    LNLNNN2LYN"
        + ",.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN"
        + ",.,2YR:AM  PM  D224/J$   LNLNNN2LNN"
        + ",.,1YR:a.m.p.m.D214/$    LNLNNN2LYN"
        + ",.,1YR:AM  PM  M114/Php  LNLNNY2LNN"
        + ",.,2YR:AM  PM  Y224/R    LYLYYN2LYN;"
        + ".,2YR:AM  PM  D224/TT$  LNLNNY2LYN"
        + ",.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN"
        + ",.,1YR:AM  PM  M114/$    LNLNNY2LNN"
        + ",.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;"
        + ", 1NR:EL  PL  D214.kr   RYRYNN2LYN;"
        + ",.2NR.        D224-kr   LYLYNY2LYN;"
        + ", 1NR:        D114.\u20ac    RYRYNN2LYY;"
        + ",.1NR:        D214/\u20ac    RYRYNN2LYN;"
        + ", 2NR:        Y224-$    RYRYNY2LYN;"
        + ", 2NR:        D224/\u20ac    RYRYNN2LYN;"
        + ", 2NR:        D224/\u20ac    RYRYNN2LYN;"
        + ", 2NR:        D224/\u20ac    RYRYNN2LYN;"
        + ".'2NR:        D224.SFr. LYLYYN2LYN;"
        + ",.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;"
        + ",.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;"
        + ", 1NR:        D224.Lari RYRYNN2LYN;"
        + ",.2NR:        D224.\u20ac    LYLYNN2LYN;"
        + ",.2NR:        D224.\u20ac    RYRYNN2LYN;"
        + ".'2NR:        D224.CHF  LYLYYN2LYN;"
        + ",.2NR:        D224.\u20ac    RYRYNN2LYN;"
        + ".'2NR:        D224.SFr. LYLYYN2LYN;"
        + ",.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;"
        + ", 1NR:de. du. Y224.Ft   RYRYNN2LYN;"
        + ",.2NR:        D114.kr.  RYRYNN2LYN;"
        + ",.1NR:        D224/Rp   LNLNNY0LYN;"
        + ",.1NR.        D224/\u20ac    LYLYNN2LYN;"
        + ".'2NR:        D224.SFr. LYLYYN2LYN"
		+ ",.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;"
		+ ", 1NR:        D224.\u0422    LNLNNN2LYN"
		+ ",.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN"
		+ ",.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;"
		+ ", 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;"
        + ", 1NR:        Y224.Ls   LYLYNN2LYN;"
        + ",.2NR:        Y224.Lt   RYRYNN2LYN;"
        + ",.1NR:        D224/$    LNLNNY0LYN;"
        + ",.1NR:        D224/R    LNLNNY0LYN;"
        + ", 1NR:        Y222.\u20ae    RNRNNN2LYN;"
        + ", 2NR:        D224.kr   LYLYNY2LYY;"
        + ", 2NR:        Y224-z\u0142   RYRYNN2LYN;"
        + ",.2NR:        D114/R$   LYLYNY2LYN;"
        + ",.1NR:        D224-\u20ac    RYRYNN2LYN;"
        + ",.2NR:        D224.lei  RYRYNN2LYN;"
        + ", 1NR:        D224.\u0440.   RNRNNN2LYN;"
        + ",.1NR:        D114.Din. RYRYNN2LYN;"
        + ", 1NR:        D114.Sk   RYRYNN2LYN;"
        + ",.1NR:        D114.SIT  RYRYNN2LYN"
        + ",,.2YR:a.m.p.m.D224/$    LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN"
        + ",,.1NR:a.m.p.m.D224-$    LYLYNN2LYN"
        + ",,.2YR:a.m.p.m.D224/$    LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN"
        + ",.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN"
        + ",,.1NR:a.m.p.m.D224/$    LYLYYN2LYN"
        + ",.,2YR:a.m.p.m.D224/$    LNLNNY2LYN"
        + ",.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN"
        + ",.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN"
        + ",.,2YR:a.m.p.m.D224/$    LNLNNN2LYN"
        + ",.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN"
        + ",.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN"
        + ",.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN"
        + ",.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;"
        + ",.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN"
        + ",,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN"
        + ",.,1YR:AM  PM  M114/S    LNLNNY2LNN;"
        + ", 2NR:        Y224-kr   RYRYNN2LYN;"
        + ", 2NR:        D114.\u20ac    RYRYNN2LYY;"
        + ", 1NR:        D224.\u0440.   RYRYNN2LYN"
        + ",.,1NR:        D114/\u0e3f    LNLNNN2LYN;"
        + ",.2NR:        D224.TL   RYRYNN2LYN;"
        + ", 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;"
        + ", 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN"
        + ",,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN";
	
	/**
	 * A negative text means no rule applies. The result is kind 0 with a '/' separator.
	 */
	private void parseRule(UnicodeRangeSet ranges, CalendarSystem target, int text) {
		if (text < 0)
			target.kind = 0;
		else {
			// text must be the start of a rule, with text + 15 inside rulesets, or charAt throws.
			// Only 'D' and 'Y' map to a kind. Any other letter, such as 'M', gives kind 0.
			switch (rulesets.charAt(text + 15)) {
				case 'D':
					target.kind = 1;
					break;
				case 'Y':
					target.kind = 2;
					break;
				default:
					target.kind = 0;
			}
		}
		// With no rule, or when the code asks for the default separator, '/' is used. Otherwise
		// the separator is read at offset 19 of the rule.
		target.value = text < 0 || Defaults.usesDefaultSeparator(target.code) ? new CharValue(ranges, '/')
			: new CharValue(ranges, rulesets, text + 19);
	}

	private void classifyFormat(UnicodeRangeSet ranges, CalendarSystem fmt, int text) {
		// Both fields are reset first, so a reused object never keeps an earlier result when no
		// case matches.
		fmt.category = 0; fmt.flag = false;
		// The mask keeps the low 11 bits (0 to 2047), so codes that differ only above bit 10 share
		// a category here.
		switch (fmt.code & 0x7ff) {
			case 71: fmt.category = 4; break;
			case 115: fmt.category = 7; break;
			case 129: case 133: case 180: case 201: case 207: case 274: case 307:
			case 463: case 616: case 620: case 626: case 1487: fmt.category = 1; break;
			case 277: fmt.category = 2; break;
			case 321: fmt.category = 8; break;
			case 367: fmt.category = 9; break;
			case 406: fmt.category = 10; break;
			case 619: fmt.category = 11; break;
			case 625: fmt.category = 3; break;
			case 648: fmt.category = 13; break;
			case 840: fmt.category = 5; break;
			case 1556: fmt.category = 12; break;
			case 1864: fmt.category = 6; break;
			default:
			// Only reached when the low 11 bits match no case above, so those cases win over this
			// one. The mask keeps bits 11 to 21, and 212992 is 104 shifted left by 11. For
			// example, code 213000 has low bits 8, which is unlisted, so it gets category 1.
			switch (fmt.code & 0x3ff800) {
				case 212992: fmt.category = 1; break;
			}
		}
		// This reads fmt.value, so parseRule must run on fmt before this method. The flag is set
		// only for categories whose expected separator differs from the chosen one: '.' for
		// categories 1, 2, 4, 7 and 11, and '/' for 12. Every other category keeps flag false.
		switch (fmt.category) {
			case 1: case 2: case 4: case 7: case 11:
			fmt.flag = fmt.value.ch != '.'; break;
			case 12: fmt.flag = fmt.value.ch != '/'; break;
		}
	}
}
