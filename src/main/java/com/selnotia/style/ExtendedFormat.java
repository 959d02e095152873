/*
 * Holds optional font attributes and protection flags, and reads or writes them as a fixed 16-byte
 * block. Reading maps sentinel values to null, and writing maps null back to those sentinels.
 */
package com.selnotia.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

/**
 * Field layout: int size in twips (-1 means absent), 32 protection bits, short weight, 2 skipped
 * bytes, underline byte (255 means absent), family byte, character set byte, 1 pad byte. Any
 * change here must keep read and write in step.
 */
public class ExtendedFormat {
    public Integer sizeTwips;
    public final ProtectionFlags protection;
    public Boolean bold;
    public Integer underline;
    public Integer family;
    public Integer charset;

    public ExtendedFormat() {
        // Always created, so hasValues and write can use it without a null check.
        protection = new ProtectionFlags();
    }

    public boolean hasValues() {
        return sizeTwips != null || protection.hasValues() || bold != null || underline != null || family != null || charset != null;
    }

    public ExtendedFormat( BiffReader reader ) throws ParseError, IOException {
        sizeTwips = reader.readOptionalInt( -1 );
        protection = new ProtectionFlags( reader );
        // Only weights 400 and 700 map to a bold value; any other weight, such as 550, reads as
        // null and is written back as -1.
        switch( reader.readShort() ) {
            default:
            bold = null;
            break;
            case 400:
            bold = false;
            break;
            case 700:
            bold = true;
            break;
        }
        // The two skipped bytes are written back as -1 (0xFFFF), so whatever was read there is not
        // kept.
        reader.skip( 2 );
        int underlineValue = reader.readUnsignedByte();
        underline = underlineValue != 255 ? underlineValue : null;
        family = reader.readOptionalByte( 0 );
        charset = reader.readOptionalByte( 0 );
        reader.skip( 1 );
    }

    public void write( BiffRecordWriter writer ) throws Exception {
        writer.writeInt( sizeTwips != null ? sizeTwips.intValue() : -1 );
        protection.write( writer );
        if( bold == null ) {
            writer.writeShort( (short) -1 );
        } else {
            writer.writeShort( (short) ( bold.booleanValue() ? 700 : 400 ) );
        }
        writer.writeShort( (short) -1 );
        writer.writeByte( (byte) ( underline != null ? underline.intValue() : 255 ) );
        // A null family or charset is written as 0, the same value passed to readOptionalByte when
        // reading.
        writer.writeByte( family != null ? family.byteValue() : (byte) 0 );
        writer.writeByte( charset != null ? charset.byteValue() : (byte) 0 );
        writer.writeByte( (byte) 0 );
    }
}
