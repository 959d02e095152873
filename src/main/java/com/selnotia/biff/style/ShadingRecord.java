package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.ParseError;

import java.io.IOException;

public class ShadingRecord
{
  public Integer pattern; // bits 10-15
  public RGBColor foreColor; // bits 16-22
  public RGBColor backColor; // bits 23-29
  // bits 30-31 are absent


  public boolean hasValues() {
    return pattern != null ||
        foreColor != null ||
        backColor != null
    ;
  }


  public ShadingRecord() {
  }


  public ShadingRecord(final BiffReader reader)
    throws ParseError, IOException
  {
    BitReader bitReader = reader.readIntBits();
    bitReader.skip(10);
    pattern = bitReader.readBits(6);
    foreColor = reader.getColor(bitReader.readBits(7));
    backColor = reader.getColor(bitReader.readBits(7));
    bitReader.skip(2);
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    BitWriter bitWriter = new BitWriter();
    bitWriter.skip(10);
    // A null pattern is written as 0.
    bitWriter.writeNumber(pattern, 6);
    bitWriter.write(writer.getColorIndex(foreColor, new RGBColor(0x40)), 7);
    bitWriter.write(writer.getColorIndex(backColor, new RGBColor(0x40)), 7);
    bitWriter.skip(2);
    writer.writeIntBits(bitWriter);
  }
}
