package com.selnotia.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

/**
 * Field layout: int format index (-1 means absent), 32 protection bits, short weight, 2 skipped
 * bytes, colour byte (255 means absent), border style byte, border flags byte, 1 pad byte. Any
 * change here must keep read and write in step.
 */
public class ExtendedFormat {
    public Integer numFormatIndex;
    public final ProtectionFlags protection;
    public Boolean bold;
    public Integer colorIndex;
    public Integer borderStyle;
    public Integer borderFlags;

    public ExtendedFormat() {
        protection = new ProtectionFlags();
    }

    public boolean hasValues() {
        return numFormatIndex != null || protection.hasValues() || bold != null || colorIndex != null || borderStyle != null || borderFlags != null;
    }

    public ExtendedFormat( BiffReader reader ) throws ParseError, IOException {
        // -1 reads as absent, and write turns absent back into -1.
        numFormatIndex = reader.readOptionalInt( -1 );
        protection = new ProtectionFlags( reader );
        // Any weight other than 400 or 700 reads as null, and write turns null into -1.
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
        // The 2 bytes skipped here are written as -1 by write.
        reader.skip( 2 );
        int clr = reader.readUnsignedByte();
        colorIndex = clr != 255 ? clr : null;
        // 0 reads as absent, and write emits 0 for null.
        borderStyle = reader.readOptionalByte( 0 );
        borderFlags = reader.readOptionalByte( 0 );
        reader.skip( 1 );
    }

    public void write( BiffRecordWriter writer ) throws Exception {
        writer.writeInt( numFormatIndex != null ? numFormatIndex.intValue() : -1 );
        protection.write( writer );
        if( bold == null ) {
            writer.writeShort( (short) -1 );
        } else {
            writer.writeShort( (short) ( bold.booleanValue() ? 700 : 400 ) );
        }
        writer.writeShort( (short) -1 );
        writer.writeByte( (byte) ( colorIndex != null ? colorIndex.intValue() : 255 ) );
        writer.writeByte( borderStyle != null ? borderStyle.byteValue() : (byte) 0 );
        writer.writeByte( borderFlags != null ? borderFlags.byteValue() : (byte) 0 );
        writer.writeByte( (byte) 0 );
    }
}
