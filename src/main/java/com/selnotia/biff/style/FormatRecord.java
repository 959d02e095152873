/*
 * Resolves a style's number format to a shared FormatWriter in one of two encodings, chosen by the
 * caller's isBuiltin flag. When the flag is true the format comes as text that is parsed and
 * registered with the book; otherwise it comes as a book format index. StyleRecord sets that flag
 * on write from needsRewrite, so a format that is not built in goes out as text and a built-in one
 * goes out by its index.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.CalendarSystem;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.ParseError;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

import java.io.IOException;

public class FormatRecord
{
  public FormatWriter format;


  public FormatRecord() {
  }


  public FormatRecord(final BiffReader reader, final boolean isBuiltin)
    throws ParseError, IOException
  {
    if(isBuiltin)
    {
      // format given as a string
      final FormatStringRecord record = new FormatStringRecord(reader);
      final StringParser parser = reader.getParser();
      parser.setText(record.text);

      format = new FormatWriter();
      CalendarSystem calendarSystem = reader.getBook().getFormatManager().getCalendarSystem();
      // If parsing fails, the parser is reset and its whole text is kept as the raw format string.
      if(!format.parse(reader.getBook().getFormatManager(), parser, null, calendarSystem))
      {
        // keep the raw text if it cannot be parsed
        parser.reset();
        format.formatString = new TextBuffer(parser.toString());
      }
      // The field keeps whatever addFormat returns, not necessarily the object parsed here.
      format = reader.getBook().addFormat(format);
    }
    else
    {
      // format given by index
      final FormatIndexRecord record = new FormatIndexRecord(reader);
      format = reader.getBook().getFormat(record.index);
    }
  }


  public boolean hasFormat() {
    return(format != null);
  }


  /**
   * Dereferences format, so callers must check for a format first, as StyleRecord does.
   */
  public boolean needsRewrite(final BiffRecordWriter writer) {
    // Only a format that isn't built in needs the string form.
    return !format.isBuiltIn();
  }


  public void write(final BiffRecordWriter writer, final boolean isBuiltin)
    throws Exception
  {
    final BiffBook workbook = writer.getBiffBook();
    CalendarSystem calendarSystem = workbook.getFormatManager().getCalendarSystem();

    if(isBuiltin)
    {
      FormatStringRecord record = new FormatStringRecord();
      record.text = new TextBuffer();
      format.appendTo(workbook.getFormatManager(), calendarSystem, record.text);
      record.write(writer);
    }
    else
    {
      FormatIndexRecord record = new FormatIndexRecord();
      record.index = format.getLegacyNewIndex();
      record.write(writer);
    }
  }
}
