/*
 * Carries a format as text behind a 16-bit prefix: read skips the prefix, and write fills it with
 * the encoded text length plus 5.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.ParseError;

import java.io.IOException;

public class FormatStringRecord
{
  public TextBuffer text;


  public FormatStringRecord() {
  }


  public FormatStringRecord(final BiffReader reader)
    throws ParseError, IOException
  {
    reader.skip(2);
    text = new TextBuffer();
    reader.readText(text);
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    // E.g. an encoded length of 12 writes 17.
    writer.writeShort((short) (text.getEncodedLength() + 5));
    writer.writeText(text);
  }
}
