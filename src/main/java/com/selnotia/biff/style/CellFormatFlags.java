/*
 * Holds cell text layout values packed into one 32-bit word, with 24 bits used and the top 8
 * skipped, followed by one extra byte. The byte and the 4-bit borderSpacing field are
 * alternatives. Reading keeps the byte unless it is 0xFF and otherwise keeps borderSpacing, so
 * after the constructor exactly one of the two is non-null. write packs the fields back in the
 * same order, turning null numbers into 0 and null flags into false, and refuses to write both
 * alternatives at once.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

public class CellFormatFlags
{
  public Short fontIndex; // bits 0-2
  public Boolean wrapFlag; // bit 3
  public Short alignment; // bits 4-6
  public Boolean shrinkFlag; // bit 7
  public Short indent; // bits 8-15
  public Integer borderSpacing; // bits 16-19, only kept if extraValue is null
  public Boolean justifyFlag; // bit 20
  public Boolean protectFlag; // bit 21
  public Short textDirection; // bits 22-23
  // bits 24-31 are absent
  public Integer extraValue; // following byte, null if 0xFF; otherwise borderSpacing must be null


  public boolean hasValues() {
    return fontIndex != null ||
        wrapFlag != null ||
        alignment != null ||
        shrinkFlag != null ||
        indent != null ||
        borderSpacing != null ||
        justifyFlag != null ||
        protectFlag != null ||
        textDirection != null ||
        extraValue != null
    ;
  }


  public CellFormatFlags() {
  }


  public CellFormatFlags(final BiffReader reader)
    throws ParseError, IOException
  {
    BitReader bitReader = reader.readIntBits();
    fontIndex = bitReader.readShort(3);
    if(fontIndex.shortValue() == 0xFF) fontIndex = null;
    wrapFlag = Boolean.valueOf(bitReader.readBit());
    alignment = bitReader.readShort(3);
    shrinkFlag = Boolean.valueOf(bitReader.readBit());
    indent = bitReader.readShort(8);
    borderSpacing = bitReader.readBits(4);
    justifyFlag = Boolean.valueOf(bitReader.readBit());
    protectFlag = Boolean.valueOf(bitReader.readBit());
    textDirection = bitReader.readShort(2);
    bitReader.skip(8);
    extraValue = reader.readUnsignedByte();
    if(extraValue.intValue() == 0xFF) extraValue = null;
    else borderSpacing = null;
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    // Only one of borderSpacing and extraValue may be set, matching what the constructor produces.
    if(borderSpacing != null && extraValue != null) throw new AssertionError();
    BitWriter bitWriter = new BitWriter();
    // A null fontIndex goes out as 0xFF cut to 3 bits, so all three bits are set (value 7).
    bitWriter.writeShort((fontIndex != null) ?(fontIndex.shortValue()) :((short) 0xFF), 3);
    bitWriter.writeNullableBit(wrapFlag);
    bitWriter.writeShortNumber(alignment, 3);
    bitWriter.writeNullableBit(shrinkFlag);
    bitWriter.writeShortNumber(indent, 8);
    bitWriter.writeNumber(borderSpacing, 4);
    bitWriter.writeNullableBit(justifyFlag);
    bitWriter.writeNullableBit(protectFlag);
    bitWriter.writeShortNumber(textDirection, 2);
    bitWriter.skip(8);
    writer.writeIntBits(bitWriter);
    writer.writeOptionalByte(extraValue);
  }
}
