package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffWriter;
import com.selnotia.draw.TextData;
import com.selnotia.util.ParseError;
import com.selnotia.util.TextBuffer;

import java.io.IOException;

/**
 * A two-byte header followed by the text.
 */
public class FormatStringRecord
{
  public TextBuffer text;


  public FormatStringRecord() {
  }


  public FormatStringRecord(final BiffReader reader)
    throws ParseError, IOException
  {
    // The header is skipped on read without being checked.
    reader.skip(2);
    text = new TextData();
    reader.readText((TextData) text);
  }


  public void write(final BiffWriter writer)
    throws Exception
  {
    // Header is the text's encoded length plus 5.
    writer.writeShort((short) (text.getEncodedLength() + 5));
    writer.writeText(text);
  }
}
