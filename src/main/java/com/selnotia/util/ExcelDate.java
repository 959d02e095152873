/*
 * Converts between spreadsheet day serials and calendar fields, and parses date and time text into
 * those fields. A serial's integer part counts days, with 1 as 1 January 1900, and its fraction is
 * the time of day. computeFields splits a serial into year, month, day, weekday, era and time
 * fields, while normalize and toSerial go the other way and updateSerial joins them. Parsing runs
 * scanTokens to turn text into typed tokens, then matchParts fits those tokens to the FormatSpec's
 * patterns and applyPart writes the fields. The static helpers reuse one shared instance together
 * with a shared Date and Calendar.
 */
package com.selnotia.util;

import java.util.Calendar;
import java.util.Date;

public class ExcelDate
  {
  public short month;
  public short day;
  /**
   * Runs 1 to 7 from the day count: serial 1 gives 1 and serial 0 gives 7.
   */
  public short weekday;
  public short quarter;
  public short year;
  /**
   * This is the year within the era chosen by the calendar system, or year itself when no era
   * applies.
   */
  public short eraYear;
  public short buddhistYear;
  public String eraName;
  public String eraShortName;
  public String eraFullName;
  public short hour24;
  public short hour12;
  public short minute;
  public short second;
  /**
   * After computeFields this holds the sub-second remainder in units set by precision: tenths at
   * 1, hundredths at 2, milliseconds at 3, and 0 otherwise.
   */
  public short millisecond;
  public double serial;

  public ExcelDate()
    {
    }

  /**
   * Returns false, leaving the fields untouched, when serial is below 0 or at least 2958466.
   * Otherwise it fills the date fields, the time fields or both, with precision choosing the
   * sub-second rounding.
   */
  private boolean computeFields(CalendarSystem system, boolean withDate, boolean withTime, int precision)
    {
    if (withDate && !isValidSerialTime())
      return false;

    if (withTime && !isValidSerialDate())
      return false;

    int divisor = 1000;

    // Precision 1, 2 and 3 keep tenths, hundredths and milliseconds, and any other value rounds to
    // whole seconds.
    switch (precision)
      {
      case 1:
        divisor = 100;
        break;
      case 2:
        divisor = 10;
        break;
      case 3:
        divisor = 1;
        break;
      }

    int dayOfYear = (int)serial;
    // Adding .5 rounds to the nearest millisecond, so serial 0.5 gives 43200000.
    int millis = (int)((serial - dayOfYear) * 24.0 * 60.0 * 60.0 * 1000 + .5);
    int remainderMs = millis % 1000;
    int timeMs = millis - remainderMs;
    // The leftover is rounded to the chosen unit, and a carry to a full second moves into timeMs.
    // For example, precision 1 with 950 ms gives 10 tenths, which becomes 0 plus one second.
    remainderMs = (remainderMs + divisor / 2) / divisor;

    if (remainderMs >= 1000 / divisor)
      {
      remainderMs -= 1000 / divisor;
      timeMs += 1000;
      }

    // Rounding can reach midnight, which rolls over into the next day.
    if (timeMs >= 24 * 60 * 60 * 1000)
      {
      dayOfYear++;
      timeMs -= 24 * 60 * 60 * 1000;
      }

    if (withDate)
      {
      // For day count 0, -1 % 7 is -1 in Java, so the result 0 is mapped to 7.
      weekday = (short)((dayOfYear - 1) % 7 + 1);

      if (weekday <= 0)
        weekday = (short)(7 - weekday);

      // Counts up to 36525 fall in the 1900s, and past that each 146097 days adds four centuries
      // from 2000. Serial 36526 gives century 20, the count drops to 1, and the year becomes 2000.
      int century = (dayOfYear <= 36525) ? 19 : 20 + (dayOfYear - 36526) * 4 / 146097;

      if (century > 19)
        dayOfYear -= 36525 + (century - 20) * 36524 + (century - 17) / 4;

      // A century whose first year is leap (19, or any century divisible by 4) has 366 days in
      // year 0, hence the minus one before dividing by 1461 days per four years. Count 367 in
      // century 19 gives 366*4/1461 = 1, so the year is 1901, and the next step leaves day 1.
      int yearFromEpoch = (dayOfYear - ((isLeapYearEra(century)) ? 1 : 0)) * 4 / 1461;
      year = (short)(century * 100 + yearFromEpoch);

      if (yearFromEpoch > 0)
        dayOfYear -= 365 + ((isLeapYearEra(century)) ? 1 : 0) + (yearFromEpoch - 1) * 365 + (yearFromEpoch - 1) / 4;

      // cumulativeDays[month] is the day count through the end of month, and leap years add one
      // from February on. Serial 60 therefore lands on 29 February 1900, because isLeapYear(1900)
      // is true.
      month = 1;
      int cumulative = 0;
      boolean leap = isLeapYear(year);

      while (true)
        {
        int limit = cumulativeDays[month];

        if (month >= 2 && leap)
          limit++;

        if (dayOfYear > limit)
          {
          cumulative = limit;
          month++;
          continue;
          }

        day = (short)(dayOfYear - cumulative);
        quarter = (short)((month - 1) / 3 + 1);

        // Type 6 counts years from 1912, counting backwards for earlier years. Type 8 picks the
        // first era in the table whose start serial is not above serial. Any other type uses the
        // plain year with empty names.
        short systemId = (system != null) ? system.calendarType : 0;

        switch (systemId)
          {
          case 6:
          {
            if (year < 1912)
              {
              eraShortName = (eraName = "民國前");
              eraFullName = "中華民國前";
              eraYear = (short)(1912 - year);
              }
            else
              {
              eraShortName = (eraName = "民國");
              eraFullName = "中華民國";
              eraYear = (short)(year - 1911);
              }
            break;
          }
          case 8:
          {
            int era = 0;

            // eras are listed newest first; find the first one starting on or before the serial
            for (era = 0; eraLimits[era] > serial; era++)
              {
              }

            // A year of 1990 in the era based on 1989 gives eraYear 2.
            eraYear = (short)(year - eraBaseYears[era] + 1);
            eraName = eraShortNames[era];
            eraShortName = eraKanjiInitials[era];
            eraFullName = eraFullNames[era];
            break;
            }
          case 0:
          default:
          {
            eraYear = year;
            eraName = (eraShortName = (eraFullName = ""));
          }
        }

        buddhistYear = (short)(year + 543);
        break;
        }
      }

    if (withTime)
      {
      millisecond = (short)remainderMs;
      hour24 = (short)(timeMs / 3600000);
      // Hour 0 shows as 12, and hours 13..23 show as 1..11.
      hour12 = (short)((hour24 == 0) ? 12 : ((hour24 <= 12) ? hour24 : hour24 - 12));
      minute = (short)(timeMs / 60000 % 60);
      second = (short)(timeMs / 1000 % 60);
      }

    return true;
    }

  public boolean fillDate(CalendarSystem system, int precision)
    {
    return computeFields(system, true, false, precision);
    }

  public boolean fillDateDefault(int precision)
    {
    return computeFields(null, true, false, precision);
    }

  /**
   * Maps a two-digit year into the 1900s, then brings month into 1..12 by moving whole years, so
   * month 14 of 2000 becomes February 2001. It then computes serial from the fields and returns
   * false if the year leaves 1900..9999. Day is added without a range check, so 32 January yields
   * the same serial as 1 February.
   */
  public boolean normalize()
    {
    // fix ambiguous 2-digit years
    year = normalizeYear(year);

    if (year < 1900 || year > 9999)
      return false;

    while (month > 12)
      {
      year++;

      if (year > 9999)
        return false;

      month -= 12;
      }

    while (month < 1)
      {
      year--;

      if (year < 1900)
        return false;

      month += 12;
      }

    // Each year before this one adds 365 days plus one per fourth year counted from 1900, so 1900
    // itself counts as leap, minus the skipped centuries after 2001. For 1 January 2000 this gives
    // 36500 + 25 + 0 + 1 = 36526.
    serial = (year - 1900) * 365 + (year - 1897) / 4 - 
             ((year > 2001) ? ((year - 2001) / 100 - (year - 2001) / 400) : 0) + 
             cumulativeDays[month - 1] + ((isLeapYear(year) && month > 2) ? 1 : 0) + day;

    return isValidSerialTime();
    }

  public boolean fillTime(int precision)
    {
    return computeFields(null, false, true, precision);
    }

  /**
   * Converts the time fields to a fraction of a day (6:00:00.000 gives 0.25) and adds it to serial
   * unless dateless. A negative field fails, and serial is replaced only if the result stays in
   * range.
   */
  public boolean toSerial(boolean dateless)
    {
    if (hour24 < 0 || minute < 0 || second < 0 || millisecond < 0)
      return false;

    double timeFraction = (((hour24 * 60.0 + minute) * 60.0 + second) * 1000.0 + millisecond) / (24.0 * 60 * 60 * 1000);

    if (!dateless)
      timeFraction += serial;

    if (!isNonNegativeSerial(timeFraction))
      return false;

    serial = timeFraction;
    return true;
    }

  public void setNow(CacheOwner cacheOwner)
    {
    setFromClock(cacheOwner);
    }

  public void setCurrent(CacheOwner cacheOwner)
    {
    setFromClock(cacheOwner);
    }

  /**
   * Reads the current time through Date's getters in the default time zone, using
   * cacheOwner.scratchDate as scratch. serial is left unchanged, so updateSerial must follow to
   * get a matching serial.
   */
  public void setFromClock(CacheOwner cacheOwner)
    {
    Date d = cacheOwner.scratchDate;
    long millis = System.currentTimeMillis();
    d.setTime(millis);

    month = (short)(d.getMonth() + 1);
    day = (short)d.getDate();
    year = (short)(d.getYear() + 1900);
    hour24 = (short)d.getHours();
    hour12 = (short)((hour24 == 0) ? 12 : ((hour24 <= 12) ? hour24 : hour24 - 12));
    minute = (short)d.getMinutes();
    second = (short)d.getSeconds();
    millisecond = (short)(millis % 1000);
    }

  public boolean fillDateTime(CalendarSystem system, int precision)
    {
    return computeFields(system, true, true, precision);
    }

  public boolean fillDateTimeDefault(int precision)
    {
    return fillDateTime(null, precision);
    }

  public boolean updateSerial()
    {
    // All three date fields zero marks a time-only value, which is what matchParts leaves after a
    // time-only parse. No date is then normalized, and serial becomes just the time fraction.
    boolean dateless = month == 0 && day == 0 && year == 0;

    if (!dateless && !normalize())
      return false;

    return toSerial(dateless);
    }

  public boolean parse(CacheOwner cacheOwner, StringParser parser, short[] formatIdOut)
    {
    return parseWithFormat(cacheOwner, parser, formatIdOut, cacheOwner.getFormatSpec());
    }

  /**
   * On failure, parser.position is put back where it started. On success, formatIdOut[0] receives
   * the matched format id when an array is given.
   */
  public boolean parseWithFormat(CacheOwner cacheOwner, StringParser parser, short[] formatIdOut, FormatSpec spec)
    {
    int startIndex = parser.position;
    boolean ok = scanTokens(parser, spec);

    if (ok)
      ok = matchParts(cacheOwner, formatIdOut, spec);

    if (!ok)
      parser.position = startIndex;

    return ok;
    }

  /**
   * Sizes the token arrays for the longest date pattern plus the longest time pattern plus one.
   * The arrays only grow and are reused across parses.
   */
  private void computeTokenBuffers(TokenList tokenList)
    {
    int dateFlagsSize = 0;
    int timeFlagsSize = 0;

    for (int tokenIndex = 0; tokenIndex < tokenList.count(); tokenIndex++)
      {
      DatePattern part = (DatePattern)tokenList.item(tokenIndex);

      if (part.hasDateSpecFlag())
        {
        dateFlagsSize = Math.max(dateFlagsSize, part.getTokenCount());
        }
      else
        {
        timeFlagsSize = Math.max(timeFlagsSize, part.getTokenCount());
        }
      }

    if (tokenTypes == null || tokenTypes.length < dateFlagsSize + timeFlagsSize + 1)
      {
      tokenTypes = new int[dateFlagsSize + timeFlagsSize + 1];
      tokenValues = new double[dateFlagsSize + timeFlagsSize + 1];
      }

    if (tokenTypes.length != tokenValues.length)
      throw new AssertionError();
    }

  /**
   * Splits the text into typed tokens in tokenTypes and tokenValues. It records whether bits 16384
   * and 32768 occurred in hasDatePart and hasTimePart, and the union of the tokens' bits in
   * formatMask. It fails on unrecognized text, or when another token would exceed the buffers.
   */
  private boolean scanTokens(StringParser parser, FormatSpec spec)
    {
    computeTokenBuffers(spec.datePatterns);

    hasDatePart = false;
    hasTimePart = false;
    formatMask = 0;
    tokenCount = 0;
    // 255 lacks bit 32768, so the first number never takes the fractional path.
    int previousFlags = 255;
    parser.skipWhitespace();

    while (!parser.atEnd())
      {
      if (tokenCount == tokenTypes.length)
        return false;

      int tokenStart = parser.position;

      // date separators
      if (parser.match(spec.dateSeparator) ||
          parser.match((short)47) ||
          parser.match((short)45))
        {
        tokenTypes[tokenCount] = 16390;
        }
      // time separators
      else if (parser.match(spec.timeSeparator) || parser.match((short)58))
        {
        tokenTypes[tokenCount] = 32778;
        }
      else if (parser.readNumber())
        {
        // Numbers have type 0 and carry the value that readNumber read.
        tokenTypes[tokenCount] = 0;
        tokenValues[tokenCount] = parser.numberValue;

        // after a time token, allow a fractional number (seconds with decimals)
        if ((previousFlags & 32768) != 0)
          {
          // The number is reread from its start as a formatted number only when a decimal symbol
          // is followed by a char in charClass. So 15.5 after a time separator yields 15.5 rather
          // than 15. If the reread fails, the position returns to just after the digits.
          if (parser.peek(0) == spec.numberSymbols.decimal && parser.charClass.contains(parser.peek(1)))
            {
            int afterDigitsIndex = parser.position;
            parser.position = tokenStart;

            if (parser.readFormattedNumber(spec.numberSymbols))
              tokenValues[tokenCount] = parser.formattedValue;
            else
              parser.position = afterDigitsIndex;
            }
          }
        }
      else if (parser.match((short)44))
        {
        tokenTypes[tokenCount] = 7;
        }
      else if (parser.match((short)46))
        {
        tokenTypes[tokenCount] = 8;
        }
      else
        {
        boolean found = false;

        // Named tokens are tried in list order and the first match wins. Its start index becomes
        // the token type and its end index the value, which applyPart later reads as a month, era
        // or AM/PM number.
        for (int refIndex = 0; !found && refIndex < spec.namedTokens.count(); refIndex++)
          {
          NamedReference ref = (NamedReference)spec.namedTokens.item(refIndex);

          if (parser.match(ref.getReference()))
            {
            tokenTypes[tokenCount] = ref.getStartIndex();
            tokenValues[tokenCount] = ref.getEndIndex();
            found = true;
            }
          }

        if (!found)
          return false;
        }

      previousFlags = tokenTypes[tokenCount++];
      hasDatePart |= (previousFlags & 16384) != 0;
      hasTimePart |= (previousFlags & 32768) != 0;
      formatMask |= DatePattern.bitOf(previousFlags);
      parser.skipWhitespace();
      }

    return true;
    }

  /**
   * Checks the tokens from offset against one pattern and writes the fields it names. A date
   * pattern resets day and month to 1 and year to -1, while a time pattern zeroes the time fields.
   * Applying a date part and then a time part therefore leaves both sets filled.
   */
  private boolean applyPart(CacheOwner cacheOwner, DatePattern part, int offset)
    {
    if (part.getTokenCount() > tokenCount - offset)
      throw new AssertionError();

    if (part.hasDateSpecFlag())
      {
      if (part.hasTimeSpecFlag())
        throw new AssertionError();

      day = 1;
      month = 1;
      year = -1;
      }
    else if (part.hasTimeSpecFlag())
      {
      millisecond = 0;
      second = 0;
      minute = 0;
      hour24 = 0;
      hour12 = 0;
      }
    else
      {
      throw new AssertionError();
      }

    int ampm = -1;
    int era = -1;

    for (int tokenIndex = 0; tokenIndex < part.getTokenCount(); tokenIndex++)
      {
      int tokenValue = tokenTypes[offset + tokenIndex];
      int expectedValue = part.getTokenCode(tokenIndex);
      double tokenDouble = tokenValues[offset + tokenIndex];

      // Only the seconds slot, 2048, accepts a fractional value.
      if (tokenDouble != (int)tokenDouble && expectedValue != 2048)
        return false;

      if (tokenValue != expectedValue)
        {
        // A token whose type differs from the slot is accepted only when it is a number (type 0)
        // and the slot is numeric (low 8 bits zero).
        if (tokenValue != 0 || (expectedValue & 255) != 0)
          return false;

        switch (expectedValue)
          {
          case 512:
          {
            if (tokenDouble < 1.0 || tokenDouble > 12.0)
              return false;

            month = (short)tokenDouble;
            break;
            }
          case 256:
          {
            if (tokenDouble < 1.0 || tokenDouble > 31.0)
              return false;

            day = (short)tokenDouble;
            break;
            }
          case 768:
          {
            // Two-digit years use a window at 30, so 29 gives 2029 and 30 gives 1930. Years from
            // 100 to 1899 fail.
            if (tokenDouble < 30.0)
              year = (short)(tokenDouble + 2000.0);
            else if (tokenDouble < 100.0)
              year = (short)(tokenDouble + 1900.0);
            else if ((tokenDouble < 1900.0) || (tokenDouble > 9999.0))
              return false;
            else
              year = (short)tokenDouble;

            break;
            }
          case 1024:
          {
            if (tokenDouble < 1900.0 || tokenDouble > 9999.0)
              return false;

            year = (short)tokenDouble;
            break;
            }
          case 1280:
          {
            if (tokenDouble > 32767.0)
              return false;

            eraYear = (short)tokenDouble;
            break;
            }
          case 1536:
          {
            if (tokenDouble < 0.0 || tokenDouble > 23.0)
              return false;

            hour24 = (short)tokenDouble;
            break;
            }
          case 1792:
          {
            if (tokenDouble < 0.0 || tokenDouble > 59.0)
              return false;

            minute = (short)tokenDouble;
            break;
            }
          case 2048:
          {
            if (tokenDouble < 0.0 || tokenDouble >= 60.0)
              return false;

            second = (short)tokenDouble;
            // A value of 15.5 gives second 15 and millisecond 500.
            millisecond = (short)((tokenDouble - (int)tokenDouble) * 1000);
            break;
            }
          default:
          {
            return false;
            }
          }
        }
      else
        {
        switch (expectedValue)
          {
          // When the types match, a named token's number comes from its value.
          case 16385:
            month = (short)(int)tokenDouble;
            break;
          case 16386:
            era = (int)tokenDouble;
            break;
          case 32777:
            ampm = (int)tokenDouble;
            break;
          default:
            break;
          }
        }
      }

    // With an AM/PM marker, hour24 must be 1..12. Marker 0 turns 12 into 0, and marker 1 adds 12
    // to hours below 12, so 3 with marker 1 gives 15.
    if (ampm >= 0)
      {
      if (hour24 < 1 || hour24 > 12)
        return false;

      hour12 = hour24;

      switch (ampm)
        {
        case 0:
        {
          if (hour24 == 12)
            hour24 = 0;
          break;
          }
        case 1:
        {
          if (hour24 < 12)
            hour24 += 12;
          break;
          }
        default:
        {
          throw new AssertionError();
          }
        }
      }
    else if (hour24 == 0)
      {
      hour12 = 12;
      }
    else
      {
      hour12 = (hour24 > 12) ? (short)(hour24 - 12) : hour24;
      }

    if (part.hasDateSpecFlag())
      {
      if (era >= 0)
        {
        // Era year 1 with base 1989 gives 1989.
        year = (short)(eraYear + eraBaseYears[era] - 1);

        if (year < 1900 || year > 9999)
          return false;
        }
      else if (year < 0)
        {
        // No year token was seen, since year is still -1, so the current year is taken from the
        // clock.
        Date d = cacheOwner.scratchDate;
        d.setTime(System.currentTimeMillis());
        year = (short)(d.getYear() + 1900);
        }

      // Rejects a day past the month's length, such as 30 February, or 29 February outside a leap
      // year.
      if (day > daysInCurrentMonth())
        return false;
      }

    return true;
    }

  /**
   * For mixed text, every pattern is tried as the leading part and every other pattern of the
   * opposite kind as the remainder. Their masks must together equal formatMask and their counts
   * must sum to tokenCount, so both date-first and time-first orders match. Pure date or pure time
   * text needs a single pattern whose kind, mask and count match exactly.
   */
  private boolean matchParts(CacheOwner cacheOwner, short[] formatIdOut, FormatSpec spec)
    {
    if (!hasDatePart && !hasTimePart)
      return false;

    if (hasDatePart && hasTimePart)
      {
      for (int outerIndex = 0; outerIndex < spec.datePatterns.count(); outerIndex++)
        {
        DatePattern outerPart = (DatePattern)spec.datePatterns.item(outerIndex);
        int outerMask = outerPart.getCombinedMask();
        int outerCount = outerPart.getTokenCount();
        boolean outerIsDate = outerPart.hasDateSpecFlag();

        // When the outer part applies but no inner one does, its writes remain until a later
        // attempt resets them.
        if ((outerMask & formatMask) == outerMask && outerCount < tokenCount && applyPart(cacheOwner, outerPart, 0))
          for (int innerIndex = 0; innerIndex < spec.datePatterns.count(); innerIndex++)
            if (outerIndex != innerIndex)
              {
              DatePattern innerPart = (DatePattern)spec.datePatterns.item(innerIndex);

              if (outerIsDate == innerPart.hasTimeSpecFlag() &&
                  (outerMask | innerPart.getCombinedMask()) == formatMask && 
                  outerCount + innerPart.getTokenCount() == tokenCount &&
                  applyPart(cacheOwner, innerPart, outerCount))
                {
                if (outerPart.hasTimeSpecFlag() != innerPart.hasDateSpecFlag())
                  throw new AssertionError();

                if (outerPart.hasTimeSpecFlag() == innerPart.hasTimeSpecFlag())
                  throw new AssertionError();

                if (formatIdOut != null)
                  formatIdOut[0] = 22;

                return true;
                }
              }
        }
      }
    else
      {
      // Fields of the absent kind stay zero. A time-only result thus has month, day and year 0,
      // which updateSerial reads as dateless.
      millisecond = 0;
      second = 0;
      minute = 0;
      hour24 = 0;
      hour12 = 0;
      year = 0;
      day = 0;
      month = 0;

      for (int index = 0; index < spec.datePatterns.count(); index++)
        {
        DatePattern part = (DatePattern)spec.datePatterns.item(index);

        if (hasDatePart == part.hasDateSpecFlag() && formatMask == part.getCombinedMask() && tokenCount == part.getTokenCount() && applyPart(cacheOwner, part, 0))
          {
          if (hasTimePart != part.hasTimeSpecFlag())
            throw new AssertionError();

          if (formatIdOut != null)
            formatIdOut[0] = part.getFormatId();

          return true;
          }
        }
      }

    return false;
    }

  public short daysInCurrentMonth()
    {
    return daysInMonth(month, year);
    }

  public int dayOfYear()
    {
    // 1 March in a leap year gives 59 + 1 + 1 = 61.
    return cumulativeDays[month - 1] + day + ((month > 2 && isLeapYear(year)) ? 1 : 0);
    }

  public short firstMonthOfQuarter()
    {
    return quarterStartMonth(quarter);
    }

  public int absoluteHour()
    {
    // Whole days of serial times 24, plus hour24, so the time fields must already be filled.
    return ((int)serial) * 24 + hour24;
    }

  public int absoluteMinute()
    {
    return absoluteHour() * 60 + minute;
    }

  public double absoluteSecond()
    {
    return absoluteMinute() * 60.0 + second;
    }

  public boolean isValidSerialTime()
    {
    return isValidTime(serial);
    }

  public boolean isValidSerialDate()
    {
    return isNonNegativeSerial(serial);
    }

  public boolean isWeekend()
    {
    return weekday == 1 || weekday == 7;
    }

  public boolean fillDateFromSerial(CalendarSystem system, double excelSerial, int precision)
    {
    serial = excelSerial;
    return fillDate(system, precision);
    }

  public boolean fillDateFromSerialDefault(double excelSerial, int precision)
    {
    serial = excelSerial;
    return fillDateDefault(precision);
    }

  public boolean fillTimeFromSerial(double excelSerial, int precision)
    {
    serial = excelSerial;
    return fillTime(precision);
    }

  /**
   * This fills the date fields as well as the time fields.
   */
  public boolean fillTimeFromSerialWith(CalendarSystem system, double excelSerial, int precision)
    {
    serial = excelSerial;
    return fillDateTime(system, precision);
    }

  public boolean fillTimeFromSerialDefault(double excelSerial, int precision)
    {
    serial = excelSerial;
    return fillDateTime(null, precision);
    }

  public void setDate(int m, int d, int y)
    {
    month = (short)m;
    day = (short)d;
    year = (short)y;
    }

  public void setTime(int hours, int minutes, int secs, int ms)
    {
    hour24 = (short)hours;
    minute = (short)minutes;
    second = (short)secs;
    millisecond = (short)ms;
    }

  private int[] tokenTypes;
  private double[] tokenValues;
  private int tokenCount;
  private boolean hasDatePart;
  private boolean hasTimePart;
  private int formatMask;
  /**
   * Indexes 1..12 hold month lengths, and 0 is a placeholder so month can index directly.
   */
  private static final byte[] daysInMonth = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  /**
   * Entry m is the day count of the first m months of a non-leap year.
   */
  private static final short[] cumulativeDays = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };
  /**
   * Era start serials, newest first, ending with 0 so the era search stops for any non-negative
   * serial.
   */
  private static final double[] eraLimits = { 32516.0, 9856.0, 4595.0, 0.0 };
  private static final short[] eraBaseYears = { 1989, 1926, 1912, 1868 };
  private static final String[] eraShortNames = { "H", "S", "T", "M" };
  private static final String[] eraKanjiInitials = { "平", "昭", "大", "明" };
  private static final String[] eraFullNames = { "平成", "昭和", "大正", "明治" };
  /**
   * Scratch objects reused by every fromMillis call.
   */
  private static ExcelDate shared = new ExcelDate();
  private static Date now = new Date();
  private static Calendar calendar = Calendar.getInstance();
  private MatrixCell parser = null;
  private FormatWriter formatter = null;
  private LocaleInfo locale = null;

  public ExcelDate(double excelSerial)
    {
    serial = excelSerial;
    }

  public static short normalizeYear(int year)
    {
    // Years 0..99 move into the 1900s, so 45 gives 1945. This differs from the window at 30 that
    // applyPart uses.
    if (year >= 0 && year <= 99)
      year += 1900;

    return (short)year;
    }

  public static short daysInMonth(int month, int year)
    {
    if (month == 2 && isLeapYear(year))
      return 29;

    return daysInMonth[month];
    }

  /**
   * Quarters 1..4 map to months 1, 4, 7 and 10.
   */
  public static short quarterStartMonth(int quarter)
    {
    return (short)((quarter - 1) * 3 + 1);
    }

  /**
   * Excludes serials below 1, which isValidTime accepts as pure times.
   */
  public static boolean isValidSerial(double serialValue)
    {
    return (serialValue >= 1 && serialValue < 2958466);
    }

  public static boolean isFractionalSerial(double serialValue)
    {
    return isNonNegativeSerial(serialValue) && Math.floor(serialValue) < serialValue;
    }

  /**
   * True for century 19 and for any century divisible by 4. computeFields uses it to decide
   * whether a century's first year has 366 days.
   */
  private static boolean isLeapYearEra(int century)
    {
    return century % 4 == 0 || century == 19;
    }

  /**
   * 1900 is counted as leap, so serials after February 1900 include 29 February 1900.
   */
  public static boolean isLeapYear(int year)
    {
    return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900);
    }

  public static boolean isValidTime(double serialValue)
    {
    return serialValue >= 0 && serialValue < 2958466;
    }

  public static boolean isNonNegativeSerial(double serialValue)
    {
    return serialValue >= 0 && serialValue < 2958466;
    }

  /**
   * Rounds to whole seconds (precision 0) and rebuilds the value in a fresh Calendar in the
   * default time zone. The Calendar's milliseconds are cleared, so the result is a whole number of
   * seconds.
   */
  public static long toMillis(double serialValue, CalendarSystem system)
    {
    ExcelDate excelDate = new ExcelDate(serialValue);
    excelDate.fillDateTime(system, 0);
    Calendar calendar = Calendar.getInstance();
    calendar.set(excelDate.year, excelDate.month - 1, excelDate.day, excelDate.hour24, excelDate.minute, excelDate.second);
    calendar.set(Calendar.MILLISECOND, 0);
    Date date = calendar.getTime();
    return date.getTime();
    }

  public static double nowSerial()
    {
    return fromMillis(new Date().getTime());
    }

  /**
   * Only the instant is taken from cal, and its fields are then read in the default time zone, not
   * in cal's zone.
   */
  public static double fromCalendar(Calendar cal)
    {
    return fromMillis(cal.getTimeInMillis());
    }

  /**
   * Reads the local calendar fields for timeMillis and builds the serial through updateSerial.
   * Every call reuses shared, now and calendar, and the result is read from shared.serial.
   */
  public static double fromMillis(long timeMillis)
    {
    now.setTime(timeMillis);
    // Zeroing first means a date step that fails before setting serial leaves no earlier value,
    // and the fallback toSerial then yields only the time fraction.
    shared.serial = 0;
    calendar.setTime(now);
    shared.setDate(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.YEAR));
    shared.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
      calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));

    if (!shared.updateSerial())
      shared.toSerial(calendar.get(Calendar.MONTH) == 0 && calendar.get(Calendar.DAY_OF_WEEK) == 0 && calendar.get(Calendar.YEAR) == 0);

    return shared.serial;
    }
  }
