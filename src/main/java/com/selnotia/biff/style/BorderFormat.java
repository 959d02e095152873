/*
 * Holds a cell border spec packed into two 32-bit words. The first word holds four 4-bit line
 * styles, two 7-bit colour indexes and two flags. The second holds top, bottom and diagonal colour
 * indexes plus a diagonal style. Reading fills every field from the words, mapping colour indexes
 * through the reader; write packs them back in the same order, with null styles as 0 and null
 * flags as false. StyleRecord decides which fields are really absent: it nulls them after reading
 * and uses hasValues to decide whether to write the part.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.ParseError;

import java.io.IOException;

public class BorderFormat
{
  public Integer leftStyle; // bits 0-3
  public Integer rightStyle; // bits 4-7
  public Integer topStyle; // bits 8-11
  public Integer bottomStyle; // bits 12-15
  public RGBColor leftColor; // bits 16-22
  public RGBColor rightColor; // bits 23-29
  public Boolean flagG; // bit 30
  public Boolean flagH; // bit 31
  public RGBColor topColor; // bits 32-38
  public RGBColor bottomColor; // bits 39-45
  public RGBColor diagonalColor; // bits 46-52
  public Integer diagonalStyle; // bits 53-56
  // bits 57-63 are absent


  public boolean hasValues() {
    // True if any field is set; StyleRecord writes the border part only then.
    return leftStyle != null ||
        rightStyle != null ||
        topStyle != null ||
        bottomStyle != null ||
        leftColor != null ||
        rightColor != null ||
        flagG != null ||
        flagH != null ||
        topColor != null ||
        bottomColor != null ||
        diagonalColor != null ||
        diagonalStyle != null
    ;
  }


  public BorderFormat() {
  }


  public BorderFormat(final BiffReader reader)
    throws ParseError, IOException
  {
    // First word: 4+4+4+4+7+7+1+1 = 32 bits.
    BitReader bitReader = reader.readIntBits();
    leftStyle = bitReader.readBits(4);
    rightStyle = bitReader.readBits(4);
    topStyle = bitReader.readBits(4);
    bottomStyle = bitReader.readBits(4);
    leftColor = reader.getColor(bitReader.readBits(7));
    rightColor = reader.getColor(bitReader.readBits(7));

    flagG = Boolean.valueOf(bitReader.readBit());
    flagH = Boolean.valueOf(bitReader.readBit());

    bitReader = reader.readIntBits();
    topColor = reader.getColor(bitReader.readBits(7));
    bottomColor = reader.getColor(bitReader.readBits(7));
    diagonalColor = reader.getColor(bitReader.readBits(7));
    diagonalStyle = bitReader.readBits(4);
    // The second word holds 7+7+7+4 = 25 bits; skipping the last 7 only mirrors the writer's
    // padding.
    bitReader.skip(7);
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    // first word
    BitWriter bitWriter = new BitWriter();
    bitWriter.write((leftStyle != null) ?(leftStyle.intValue()) :(0), 4);
    bitWriter.write((rightStyle != null) ?(rightStyle.intValue()) :(0), 4);
    bitWriter.write((topStyle != null) ?(topStyle.intValue()) :(0), 4);
    bitWriter.write((bottomStyle != null) ?(bottomStyle.intValue()) :(0), 4);
    bitWriter.write(writer.getColorIndex(leftColor, null), 7);
    bitWriter.write(writer.getColorIndex(rightColor, null), 7);
    bitWriter.writeNullableBit(flagG);
    bitWriter.writeNullableBit(flagH);

    writer.writeIntBits(bitWriter);

    // second word
    bitWriter = new BitWriter();
    bitWriter.write(writer.getColorIndex(topColor, null), 7);
    bitWriter.write(writer.getColorIndex(bottomColor, null), 7);
    bitWriter.write(writer.getColorIndex(diagonalColor, null), 7);
    bitWriter.write((diagonalStyle != null) ?(diagonalStyle.intValue()) :(0), 4);
    bitWriter.skip(7);
    writer.writeIntBits(bitWriter);
  }
}
