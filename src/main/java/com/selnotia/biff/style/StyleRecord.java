/*
 * Reads and writes a style definition as two header bit words followed by up to six optional parts
 * in fixed order: format, named style, cell flags, border, shading and flags record. The 32-bit
 * first word holds per-field absence bits, one presence bit per part, and flagC. The 16-bit second
 * word holds the format encoding bit and flags A, B and D. Reading parses each present part, then
 * nulls the fields whose absence bit is set; absent parts become empty instances. write goes the
 * other way and derives every bit from which fields are null, so the part order must stay
 * identical on both sides.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

public class StyleRecord
{
  public boolean flagA = true; // second word, bit 2
  public boolean flagB = true; // second word, bit 15
  public boolean flagC = true; // first word, bit 21
  public boolean flagD = true; // second word, bit 1
  public final FormatRecord formatRecord;
  public final NamedStyle namedStyle;
  public final CellFormatFlags cellFlags;
  public final BorderFormat borderFormat;
  public final ShadingRecord shading;
  public final FlagsRecord flagsRecord;


  /**
   * Every part starts empty, and flags A to D default to true. Writing such a record gives only
   * the two header words: all absence bits, bit 4, noTextDirection and flags A to D are set, and
   * no presence bit is.
   */
  public StyleRecord() {
    formatRecord = new FormatRecord();
    namedStyle = new NamedStyle();
    cellFlags = new CellFormatFlags();
    borderFormat = new BorderFormat();
    shading = new ShadingRecord();
    flagsRecord = new FlagsRecord();
  }


  public StyleRecord(final BiffReader reader)
    throws ParseError, IOException
  {
    BitReader bitReader = reader.readIntBits();

    // first word
    boolean noFontIndex = bitReader.readBit();
    boolean noAlignment = bitReader.readBit();
    boolean noWrapFlag = bitReader.readBit();
    boolean noIndent = bitReader.readBit();
    // Bit 4 is never used when reading; write sets it.
    bitReader.skip(1); // bit 4 is absent
    boolean noBorderSpacing = bitReader.readBit();
    boolean noJustifyFlag = bitReader.readBit();
    boolean noProtectFlag = bitReader.readBit();
    boolean noFirstFlag = bitReader.readBit();
    boolean noSecondFlag = bitReader.readBit();
    boolean noLeftBorderStyle = bitReader.readBit(); // style and color
    boolean noRightBorderStyle = bitReader.readBit(); // style and color
    boolean noTopBorderStyle = bitReader.readBit(); // style and color
    boolean noBottomBorderStyle = bitReader.readBit(); // style and color
    boolean noBorderFlagG = bitReader.readBit();
    boolean noBorderFlagH = bitReader.readBit();
    boolean noPattern = bitReader.readBit();
    boolean noForeColor = bitReader.readBit();
    boolean noBackColor = bitReader.readBit();
    boolean noVersion = bitReader.readBit();
    boolean noStyleName = bitReader.readBit();
    flagC = bitReader.readBit(); // see above
    bitReader.skip(2); // bits 22-23 are absent
    bitReader.skip(1); // bit 24 is absent

    // Bits 25-30 tell which parts follow in the data; bit 31 marks the text direction as absent.
    boolean hasFormatRecord = bitReader.readBit();
    boolean hasNamedStyle = bitReader.readBit();
    boolean hasCellFlags = bitReader.readBit();
    boolean hasBorderFormat = bitReader.readBit();
    boolean hasShading = bitReader.readBit();
    boolean hasFlagsRecord = bitReader.readBit();
    boolean noTextDirection = bitReader.readBit();

    // second word
    bitReader = reader.readShortBits();

    // The second word is 16 bits: bit 0 chooses the format encoding passed to FormatRecord, true
    // for text and false for an index; bits 1, 2 and 15 hold flags D, A and B.
    final boolean addStyleFlagIsBuiltin = bitReader.readBit();
    flagD = bitReader.readBit(); // see above
    flagA = bitReader.readBit(); // see above
    bitReader.skip(12); // bits 3-14 are absent

    flagB = bitReader.readBit(); // see above

    // read data
    if(hasFormatRecord)
    {
      formatRecord = new FormatRecord(reader, addStyleFlagIsBuiltin);
      // noVersion clears the parsed format, though its bytes were still consumed.
      if(noVersion) formatRecord.format = null;
    }
    else
    {
      formatRecord = new FormatRecord();
    }

    if(hasNamedStyle)
    {
      namedStyle = new NamedStyle(reader);
      // The name bit overrides the name the NamedStyle block itself read.
      if(noStyleName) namedStyle.name = null;
    }
    else
    {
      namedStyle = new NamedStyle();
    }

    if(hasCellFlags)
    {
      cellFlags = new CellFormatFlags(reader);
      if(noFontIndex) cellFlags.fontIndex = null;
      if(noAlignment) cellFlags.alignment = null;
      if(noWrapFlag) cellFlags.wrapFlag = null;
      if(noIndent) cellFlags.indent = null;
      // One bit covers both alternatives of the spacing value, so both are cleared together.
      if(noBorderSpacing) cellFlags.borderSpacing = cellFlags.extraValue = null;
      if(noJustifyFlag) cellFlags.justifyFlag = null;
      if(noProtectFlag) cellFlags.protectFlag = null;
      if(noTextDirection) cellFlags.textDirection = null;
    }
    else
    {
      cellFlags = new CellFormatFlags();
    }

    if(hasBorderFormat)
    {
      borderFormat = new BorderFormat(reader);
      // Each side's bit clears both its style and its colour, which keeps the pairing that write
      // asserts.
      if(noLeftBorderStyle) { borderFormat.leftStyle = null; borderFormat.leftColor = null; }
      if(noRightBorderStyle) { borderFormat.rightStyle = null; borderFormat.rightColor = null; }
      if(noTopBorderStyle) { borderFormat.topStyle = null; borderFormat.topColor = null; }
      if(noBottomBorderStyle) { borderFormat.bottomStyle = null; borderFormat.bottomColor = null; }
      if(noBorderFlagG) borderFormat.flagG = null;
      if(noBorderFlagH) borderFormat.flagH = null;
      // The diagonal has no bit of its own: it is dropped only when both flags G and H are absent.
      if(noBorderFlagG && noBorderFlagH) { borderFormat.diagonalStyle = null; borderFormat.diagonalColor = null; }
    }
    else
    {
      borderFormat = new BorderFormat();
    }

    if(hasShading)
    {
      shading = new ShadingRecord(reader);
      if(noPattern) shading.pattern = null;
      if(noForeColor) shading.foreColor = null;
      if(noBackColor) shading.backColor = null;
    }
    else
    {
      shading = new ShadingRecord();
    }

    if(hasFlagsRecord)
    {
      flagsRecord = new FlagsRecord(reader);
      if(noFirstFlag) flagsRecord.first = null;
      if(noSecondFlag) flagsRecord.second = null;
    }
    else
    {
      flagsRecord = new FlagsRecord();
    }
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    final boolean noFontIndex = (cellFlags.fontIndex == null);
    final boolean noAlignment = (cellFlags.alignment == null);
    final boolean noWrapFlag = (cellFlags.wrapFlag == null);
    final boolean noIndent = (cellFlags.indent == null);
    // Spacing counts as present if either alternative is set, mirroring the combined clear on
    // read.
    final boolean noBorderSpacing = (cellFlags.borderSpacing == null) &&(cellFlags.extraValue == null);
    final boolean noJustifyFlag = (cellFlags.justifyFlag == null);
    final boolean noProtectFlag = (cellFlags.protectFlag == null);
    final boolean noFirstFlag = (flagsRecord.first == null);
    final boolean noSecondFlag = (flagsRecord.second == null);
    final boolean noLeftBorderStyle = (borderFormat.leftStyle == null);
    final boolean noRightBorderStyle = (borderFormat.rightStyle == null);
    final boolean noTopBorderStyle = (borderFormat.topStyle == null);
    final boolean noBottomBorderStyle = (borderFormat.bottomStyle == null);
    final boolean noBorderFlagG = (borderFormat.flagG == null);
    final boolean noBorderFlagH = (borderFormat.flagH == null);
    final boolean noPattern = (shading.pattern == null);
    final boolean noForeColor = (shading.foreColor == null);
    final boolean noBackColor = (shading.backColor == null);
    final boolean noVersion = (formatRecord.format == null);
    final boolean noStyleName = (namedStyle.name == null);
    // Both terms reduce to format != null. For named style, cell flags, border and shading, the
    // extra terms are already covered by hasValues, so each of those parts is written exactly when
    // one of its fields is non-null.
    final boolean hasFormatRecord = formatRecord.hasFormat() || !noVersion;
    final boolean hasNamedStyle = namedStyle.hasValues() || !noStyleName;
    final boolean hasCellFlags = cellFlags.hasValues() ||
        !noFontIndex ||
        !noAlignment ||
        !noWrapFlag ||
        !noIndent ||
        !noBorderSpacing ||
        !noJustifyFlag ||
        !noProtectFlag
    ;
    final boolean hasBorderFormat = borderFormat.hasValues() ||
        !noLeftBorderStyle ||
        !noRightBorderStyle ||
        !noTopBorderStyle ||
        !noBottomBorderStyle ||
        !noBorderFlagG ||
        !noBorderFlagH
    ;
    // E.g. with only shading.pattern set, hasShading is the only presence bit (29), so the output
    // is the two header words and one shading word.
    final boolean hasShading = shading.hasValues() ||
        !noPattern || !noForeColor || !noBackColor
    ;
    final boolean hasFlagsRecord = flagsRecord.hasValues() ||
        !noFirstFlag || !noSecondFlag
    ;
    final boolean noTextDirection = (cellFlags.textDirection == null);

    // Text encoding is chosen only for a format that is not built in; built-in formats go by
    // index, and a missing format leaves the bit clear.
    final boolean addStyleIsBuiltin = formatRecord.format != null &&
        formatRecord.needsRewrite(writer);

    // Write requires each border style and its colour to be null together, and the diagonal to be
    // null exactly when both flags are, matching how the reader clears them.
    if((borderFormat.leftStyle == null) !=(borderFormat.leftColor == null)) throw new AssertionError();
    if((borderFormat.rightStyle == null) !=(borderFormat.rightColor == null)) throw new AssertionError();
    if((borderFormat.topStyle == null) !=(borderFormat.topColor == null)) throw new AssertionError();
    if((borderFormat.bottomStyle == null) !=(borderFormat.bottomColor == null)) throw new AssertionError();
    if((borderFormat.diagonalStyle == null) !=(borderFormat.diagonalColor == null)) throw new AssertionError();
    if(((borderFormat.flagG == null) &&(borderFormat.flagH == null)) !=(borderFormat.diagonalStyle == null)) throw new AssertionError();

    // first word
    BitWriter bitWriter = new BitWriter();
    bitWriter.writeBit(noFontIndex);
    bitWriter.writeBit(noAlignment);
    bitWriter.writeBit(noWrapFlag);
    bitWriter.writeBit(noIndent);
    bitWriter.writeBit(true); // bit 4, skipped when reading
    bitWriter.writeBit(noBorderSpacing);
    bitWriter.writeBit(noJustifyFlag);
    bitWriter.writeBit(noProtectFlag);
    bitWriter.writeBit(noFirstFlag);
    bitWriter.writeBit(noSecondFlag);
    bitWriter.writeBit(noLeftBorderStyle);
    bitWriter.writeBit(noRightBorderStyle);
    bitWriter.writeBit(noTopBorderStyle);
    bitWriter.writeBit(noBottomBorderStyle);
    bitWriter.writeBit(noBorderFlagG);
    bitWriter.writeBit(noBorderFlagH);
    bitWriter.writeBit(noPattern);
    bitWriter.writeBit(noForeColor);
    bitWriter.writeBit(noBackColor);
    bitWriter.writeBit(noVersion);
    bitWriter.writeBit(noStyleName);
    bitWriter.writeBit(flagC);
    bitWriter.skip(3); // bits 22-24

    // Presence bits land at 25-30, where the reader expects them after its skips of bits 22-24.
    bitWriter.writeBit(hasFormatRecord);
    bitWriter.writeBit(hasNamedStyle);
    bitWriter.writeBit(hasCellFlags);
    bitWriter.writeBit(hasBorderFormat);
    bitWriter.writeBit(hasShading);
    bitWriter.writeBit(hasFlagsRecord);
    bitWriter.writeBit(noTextDirection);
    writer.writeIntBits(bitWriter);

    // second word
    bitWriter = new BitWriter();
    bitWriter.writeBit(addStyleIsBuiltin);
    bitWriter.writeBit(flagD);
    bitWriter.writeBit(flagA);
    // Bits 3-14, matching the reader's skip of 12.
    bitWriter.skip(12);
    bitWriter.writeBit(flagB);
    writer.writeShortBits(bitWriter);

    // write the present parts
    if(hasFormatRecord) formatRecord.write(writer, addStyleIsBuiltin);
    if(hasNamedStyle) namedStyle.write(writer);
    if(hasCellFlags) cellFlags.write(writer);
    if(hasBorderFormat) borderFormat.write(writer);
    if(hasShading) shading.write(writer);
    if(hasFlagsRecord) flagsRecord.write(writer);
  }
}
