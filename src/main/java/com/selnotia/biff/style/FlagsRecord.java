/*
 * Packs two optional flags into the low two bits of a 16-bit word; StyleRecord decides whether to
 * write it via hasValues and nulls either flag after reading when its absent bit is set.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

/**
 * Two flags in a 16-bit word; the other 14 bits are unused.
 */
public class FlagsRecord
{
  public Boolean first; // bit 0
  public Boolean second; // bit 1


  /**
   * A flag holding false still counts as a value.
   */
  public boolean hasValues() {
    return first != null ||
        second != null
    ;
  }


  public FlagsRecord() {
  }


  public FlagsRecord(final BiffReader reader)
    throws ParseError, IOException
  {
    BitReader bitReader = reader.readShortBits();
    first = Boolean.valueOf(bitReader.readBit());
    second = Boolean.valueOf(bitReader.readBit());
    bitReader.skip(14); // bits 2-15 are absent
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    BitWriter bitWriter = new BitWriter();
    // Null is written as 0, so it reads back as false.
    bitWriter.writeBit(first != null && first.booleanValue());
    bitWriter.writeBit(second != null && second.booleanValue());
    bitWriter.skip(14);
    writer.writeShortBits(bitWriter);
  }
}
