package com.selnotia.util;

public class BuiltinDateFormats implements Defaults.FormatHandler
{
  private static final byte[] codeTable =
  {
    5, 6, 7, 8, 42, 41, 44, 43, 23, 24, 25, 26
  };

  /**
   * Fills every three-slot field of spec in the order given by spec.dateOrder, so earlier values
   * are always overwritten. Example: monthDigits 2, dayDigits 1, yearDigits 4 with order 1 gives
   * "d", "mm", "yyyy".
   */
  protected void applyDatePattern(UnicodeRangeSet ranges, FormatSpec spec, int id)
  {
    // A digit count of exactly 2 gives the two-letter token; any other value gives one letter.
    // Years give four letters only for exactly 4.
    String month = spec.monthDigits == 2 ? "mm" : "m";
    // Placeholder lengths follow the same digit counts as the tokens above.
    String month2 = spec.monthDigits == 2 ? "??" : "?";
    String day = spec.dayDigits == 2 ? "dd" : "d";
    String day2 = spec.dayDigits == 2 ? "??" : "?";
    String yr= spec.yearDigits == 4 ? "yyyy" : "yy";
    String yr2= spec.yearDigits == 4 ? "????" : "??";
    String era2 = "ge";
    String era4 = "ggge";
    String day3 = "\"\u65e5\"", month3 = "\"\u6708\"", yr3 = "\"\u5e74\"";
    String daySuffix = day3, monthSuffix = month3, yrSuffix = yr3;
    String buddhistYr = "bb";
    switch(spec.localeKind)
    {
      // Kind 6 uses the same single token for short and long era.
      case 6:
        {
          era2 = "e";
          era4 = "e";
          break;
        }
      case 9:
        {
          // Only suffix1-3 change here; cjkSuffix1-3 always take the escaped literals.
          yrSuffix = "\"?\"";
          monthSuffix = "\"?\"";
          daySuffix = "\"?\"";
          break;
        }
      default:
    }
    // Order of the date parts: 1 = day-month-year, 2 = year-month-day, otherwise month-day-year
    switch(spec.dateOrder)
    {
      case 1:
        {
          spec.buddhistPart1 = day;
          spec.datePart1 = day;
          spec.buddhistPart2 = month;
          spec.datePart2 = month;
          spec.numericPart3 = yr;
          spec.datePart3 = yr;
          spec.buddhistPart3 = buddhistYr;
          spec.numericPart1 = day;
          spec.longEraPart1 = day;
          spec.shortEraPart1 = day;
          spec.numericPart2 = month;
          spec.longEraPart2 = month;
          spec.shortEraPart2 = month;
          spec.shortEraPart3 = era2;
          spec.longEraPart3 = era4;
          spec.suffix1 = daySuffix;
          spec.suffix2 = monthSuffix;
          spec.suffix3 = yrSuffix;
          spec.cjkSuffix1 = day3;
          spec.cjkSuffix2 = month3;
          spec.cjkSuffix3 = yr3;
          spec.placeholderPart1 = day2;
          spec.placeholderPart2 = month2;
          spec.placeholderPart3 = yr2;
          break;
        }
      // Year comes first here, so the era and Buddhist year tokens go into slot 1 instead of slot
      // 3.
      case 2:
        {
          spec.numericPart1 = yr;
          spec.datePart1 = yr;
          spec.buddhistPart1 = buddhistYr;
          spec.buddhistPart2 = month;
          spec.datePart2 = month;
          spec.buddhistPart3 = day;
          spec.datePart3 = day;
          spec.shortEraPart1 = era2;
          spec.numericPart2 = month;
          spec.longEraPart2 = month;
          spec.shortEraPart2 = month;
          spec.numericPart3 = day;
          spec.longEraPart3 = day;
          spec.shortEraPart3 = day;
          spec.longEraPart1 = era4;
          spec.suffix1 = yrSuffix;
          spec.suffix2 = monthSuffix;
          spec.suffix3 = daySuffix;
          spec.cjkSuffix1 = yr3;
          spec.cjkSuffix2 = month3;
          spec.cjkSuffix3 = day3;
          spec.placeholderPart1 = yr2;
          spec.placeholderPart2 = month2;
          spec.placeholderPart3 = day2;
          break;
        }
      default:
        {
          spec.buddhistPart1 = month;
          spec.datePart1 = month;
          spec.buddhistPart2 = day;
          spec.datePart2 = day;
          spec.numericPart3 = yr;
          spec.datePart3 = yr;
          spec.buddhistPart3 = buddhistYr;
          spec.numericPart1 = month;
          spec.longEraPart1 = month;
          spec.shortEraPart1 = month;
          spec.numericPart2 = day;
          spec.longEraPart2 = day;
          spec.shortEraPart2 = day;
          spec.shortEraPart3 = era2;
          spec.longEraPart3 = era4;
          spec.suffix1 = monthSuffix;
          spec.suffix2 = daySuffix;
          spec.suffix3 = yrSuffix;
          spec.cjkSuffix1 = month3;
          spec.cjkSuffix2 = day3;
          spec.cjkSuffix3 = yr3;

          spec.placeholderPart1 = month2;
          spec.placeholderPart2 = day2;
          spec.placeholderPart3 = yr2;
          break;
        }
    }
  }
}
