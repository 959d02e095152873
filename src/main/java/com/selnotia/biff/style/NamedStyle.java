/*
 * Reads and writes one style block whose absence flags map to null fields of the shared
 * ExtendedFormat. After reading, a set locked, hidden, underline or bold flag nulls that field;
 * write derives each flag from whether the field is null. Read and write walk the same sequence:
 * fixed 4-byte gaps separate the colour, the protection flags and the absence ints, and two data
 * bytes and a closing short come last.
 */
package com.selnotia.biff.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.TextBuffer;
import com.selnotia.draw.support.ValueHolder;
import com.selnotia.util.ParseError;
import com.selnotia.style.ExtendedFormat;
import com.selnotia.style.ProtectionFlags;

import java.io.IOException;

/**
 * Fixed-layout block: a name padded to 62 bytes, an ExtendedFormat, a colour and flags that mark
 * ExtendedFormat fields as absent, each of four bytes.
 */
public class NamedStyle
{
  public TextBuffer name; // optional
  public final ExtendedFormat format;
  public RGBColor color; // optional
  public Integer dataValue1; // optional
  public Integer dataValue2; // optional


  public boolean hasValues() {
    return name != null ||
        format.hasValues() ||
        color != null ||
        dataValue1 != null ||
        dataValue2 != null
    ;
  }


  public NamedStyle() {
    format = new ExtendedFormat();
  }


  public NamedStyle(final BiffReader reader)
    throws ParseError, IOException
  {
    ValueHolder length = new ValueHolder();
    name = new TextBuffer();
    int nameLength = reader.readByte();
    reader.readChars(name, nameLength, length);
    // The padding depends on the byte width the holder reports; e.g. a 10-character name pads 52
    // bytes when it is true and 42 when it is false.
    int skip = (62 - name.length() * ((((Boolean) length.get()).booleanValue()) ?(1) :(2)));
    reader.skip(skip);

    format = new ExtendedFormat(reader);

    // the colour and the two flags take four bytes each, as write gives them
    color = reader.getColor(reader.readInt());

    skip = 4;
    reader.skip(skip);

    ProtectionFlags flags = new ProtectionFlags(reader);

    skip = 4;
    reader.skip(skip);

    boolean underlineAbsent = (reader.readInt() != 0);
    boolean boldAbsent = (reader.readInt() != 0);
    reader.skip(4);
    dataValue1 = reader.readUnsignedByte();
    dataValue2 = reader.readUnsignedByte();

    short typeInfo = reader.readShort();
    if(flags.locked) format.protection.locked = null;
    if(flags.hidden) format.protection.hidden = null;
    if(underlineAbsent) format.underline = null;
    if(boldAbsent) format.bold = null;
    // A closing short of 0 drops the name; write always sends 1, so a missing name is signalled
    // instead by StyleRecord's noStyleName bit.
    if(typeInfo == 0) name = null;
  }


  public void write(final BiffRecordWriter writer)
    throws Exception
  {
    final ProtectionFlags flags = new ProtectionFlags();
    flags.locked = (format.protection.locked == null);
    flags.hidden = (format.protection.hidden == null);
    final boolean underlineAbsent = (format.underline == null);
    final boolean boldAbsent = (format.bold == null);

    ValueHolder length = new ValueHolder();
    // A null name is written as an empty one.
    int nameLength = (name != null)
        ?(writer.prepareText(name))
        :(writer.prepareString("")) // empty name
    ;
    writer.writeByte((byte) nameLength);
    writer.writePreparedText(length);

    int skip = (62 - nameLength * ((((Boolean) length.get()).booleanValue()) ?(1) :(2)));
    while(skip-- > 0)
    {
      writer.writeByte((byte) 0);
    }

    format.write(writer);

    // A null colour becomes -1; the read side passes that int straight to getColor.
    writer.writeInt((color != null) ?(writer.getColorIndex(color, new RGBColor(0x7FFF))) :(-1));

    // This zero, and the 1 and 0 written after the flags, are gaps the reader skips unread.
    writer.writeInt(0);

    flags.write(writer);

    writer.writeInt(1);

    writer.writeInt((underlineAbsent) ?(1) :(0));
    writer.writeInt((boldAbsent) ?(1) :(0));

    writer.writeInt(0);

    writer.writeOptionalByte(dataValue1);
    writer.writeOptionalByte(dataValue2);

    writer.writeShort((short) 1);
  }
}
