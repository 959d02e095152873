/*
 * Two-byte record naming a format by number: a leading byte, skipped on read and written as 0,
 * then the index as an unsigned byte.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

public class FormatIndexRecord
{
  public int index;


  public FormatIndexRecord() {
  }


  public FormatIndexRecord(final BiffReader reader)
    throws ParseError, IOException
  {
    reader.skip(1);
    // Masking turns the signed byte into 0..255, e.g. (byte)0xC8 gives 200.
    index = reader.readByte() & 0xFF;
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    writer.writeByte((byte) 0);
    writer.writeByte((byte) index);
  }
}
