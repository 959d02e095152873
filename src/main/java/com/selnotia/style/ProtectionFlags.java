/*
 * Reads and writes two optional flags, locked and hidden, at fixed bit positions inside one 32-bit
 * value, with the reading constructor and write walking the same layout. ExtendedFormat reads and
 * writes its protection field through this class.
 */
package com.selnotia.style;

import com.selnotia.biff.BiffReader;
import com.selnotia.biff.BiffRecordWriter;
import com.selnotia.biff.style.BitReader;
import com.selnotia.biff.style.BitWriter;
import com.selnotia.util.ParseError;

import java.io.IOException;

/**
 * Two optional flags packed into 32 bits.
 */
public class ProtectionFlags {
    public Boolean locked;
    public Boolean hidden;

    public ProtectionFlags() {
    }

    /**
     * True when either flag is non-null, so a new instance reports no values.
     */
    public boolean hasValues() {
        return locked != null || hidden != null;
    }

    /**
     * Reads 32 bits: skip 1, locked, skip 5, hidden, skip 24 (1+1+5+1+24 = 32).
     */
    public ProtectionFlags( BiffReader br ) throws ParseError, IOException {
        BitReader reader = br.readIntBits();
        reader.skip( 1 );
        // After one skipped bit, the second bit holds locked, and hidden comes at the eighth bit.
        locked = reader.readBit();
        reader.skip( 5 );
        hidden = reader.readBit();
        reader.skip( 24 );
    }

    /**
     * Must use the same bit positions as the reading constructor.
     */
    public void write( BiffRecordWriter bw ) throws Exception {
        BitWriter writer = new BitWriter();
        writer.skip( 1 );
        writer.writeNullableBit( locked );
        writer.skip( 5 );
        writer.writeNullableBit( hidden );
        writer.skip( 24 );
        // The writer must cover 32 bits in total, matching the skips and bits read.
        bw.writeIntBits( writer );
    }
}
