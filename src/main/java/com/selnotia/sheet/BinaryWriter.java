/*
 * Serializes workbook data as length-prefixed records: callers set a record type and an output
 * stream, then append little-endian values, which writeBytes copies into a fixed-capacity buffer.
 * When the buffer fills while bytes remain, flushBuffer writes a header of two varints (the record
 * type, then the buffered length), followed by the buffered bytes, and empties the buffer. An
 * 8-byte scratch array is shared by the typed writers and by writeHeader. compressData and
 * finishPending work as a pair: the first fills the compressed fields through a lazily created
 * Compressor, and the second appends the result.
 */
package com.selnotia.sheet;

import com.selnotia.io.DataSink;
import com.selnotia.encryption.ByteUtils;
import com.selnotia.io.OutputSink;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.TextBuffer;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.MemoryUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Main class for writing a workbook to an output stream.
 */
public class BinaryWriter 
    {
    /**
     * Set by compressData, and 0 when no anchor was given; finishPending compares it with
     * compressedSize.
     */
    int uncompressedSize;
    /**
     * Pending record body: only the first bufferLength bytes are valid, and writeBytes never lets
     * it hold more than bufferCapacity bytes.
     */
    public byte[] buffer;
    public int bufferLength;
    public int compressedSize;
    public WriterSettings settings;
    DataSink out;
    /**
     * Starts with an 8228-byte record buffer, which setRecordLimit can change later. The output is
     * not set here, so setOutput has to come before anything is flushed.
     */
    public BinaryWriter(Workbook wb,WriterSettings settings)
        {
        this.book=wb;
        bufferCapacity = 8228;
        buffer = new byte[8228];
        this.settings=settings;
        scratch = new byte[8];
        }
    /** Makes room for records of up to size bytes, so that none is cut in two. */
    public void setRecordLimit(int size)
        {
        // Arrays.copyOf keeps the bytes already buffered, up to size, and pads with zeros when the
        // buffer grows.
        buffer = java.util.Arrays.copyOf(buffer, size);
        bufferCapacity = size;
        }
    public void setOutput(OutputStream out)
        {
        this.out=new OutputSink(out);
        }
    public void setRecordType(int type)
        {
        recordType=type;
        }
    public void writeByte(byte b)
        {
        scratch[0]=b;
        writeBytes(scratch,0,1);
        }
    /**
     * Same effect as writeByte: one byte through scratch.
     */
    public void writeByte2(byte b)
        {
        scratch[0]=b;
        writeBytes(scratch,0,1);
        }
    /**
     * Copies as much as fits into the buffer; when the buffer is full and bytes remain, it flushes
     * a record and continues with the rest. If the last chunk fills the buffer exactly, the buffer
     * is left unflushed, and with len 0 the method returns at once. Example: with capacity 8228,
     * bufferLength 8200 and len 40, it copies 28 bytes, flushes, then copies the remaining 12.
     */
    public void writeBytes(byte[] bytes,int off,int len)
        {
        int currentWrittenBytes = 0;
        do {
            int bytesAvailableInBuffer = bufferCapacity - bufferLength;
            int bytesToWrite = len - currentWrittenBytes;
            if(bytesToWrite > bytesAvailableInBuffer)
                bytesToWrite = bytesAvailableInBuffer;

            System.arraycopy(bytes, off, buffer, bufferLength, bytesToWrite);

            off += bytesToWrite;
            bufferLength += bytesToWrite;
            currentWrittenBytes += bytesToWrite;

            if(currentWrittenBytes == len)
                return;
            try
            {
                flushBuffer();
            }
            catch (IOException ex)
            {
                // The IOException from flushBuffer is rethrown unchecked, so the write methods
                // need no throws clause.
                throw new RuntimeException(ex);
            }
        } while(true);
        }
    /**
     * Little-endian, low byte first: 0x1234 is written as 0x34, then 0x12.
     */
    public void writeShort(short s)
        {
        scratch[0]=(byte)s;
        scratch[1]=(byte)(s>>8);
        writeBytes(scratch,0,2);
        }
    public void writeUnsignedShort(int s)
        {
        scratch[0]=(byte)s;
        scratch[1]=(byte)(s>>8);
        writeBytes(scratch,0,2);
        }
    /**
     * Four bytes, least significant first.
     */
    public void writeInt(int i)
        {
        scratch[0]=(byte)i;
        scratch[1]=(byte)(i>>8);
        scratch[2]=(byte)(i>>16);
        scratch[3]=(byte)(i>>24);
        writeBytes(scratch,0,4);
        }
    /** An int in four bytes, as writeInt writes it. */
    public void writeFixedInt(int i)
        {
        writeInt(i);
        }
    
    public void writeDouble(double d)
        {
        ByteUtils.putDouble(d,scratch,0);
        writeBytes(scratch,0,8);
        }
    /**
     * Writes a 4-byte length, then each char as a 16-bit code unit. Null and the empty string both
     * produce length -1 and no characters, so a reader cannot tell them apart.
     */
    public void writeString(String s)
        {
        int len=-1;
        if(s!=null && s.length()>0)
            len=s.length();
        writeInt(len);
        for(int i=0;i<len;i++)
            {
            writeShort((short)s.charAt(i));
            }        
        }
    /**
     * Unlike writeString, an empty string is written with length 0.
     */
    public void writeUnicodeString(String s)
        {
        int len=s.length();
        writeInt(len);
        for(int i=0;i<len;i++)
            {
            writeShort((short)s.charAt(i));
            }        
        }

    /**
     * Layout: a flag byte (1 when TextBuffer.find returns formatting runs), the char count and the
     * chars as shorts. With runs, their count follows, then for each run its position and font
     * index as two shorts.
     */
    public void writeIndexList(ArrayFormula idxlist)
        {
        int count = idxlist.count;
        ParagraphMarks styles=TextBuffer.find(idxlist);
        boolean hasStyles = styles != null;
        writeByte((byte) (hasStyles ? 1 : 0));
        writeInt(count);
        int i=0;
        for (i = 0; i < count; i++)
            {
            writeShort((short) idxlist.chars[i]);
            }
        if (hasStyles)
            {
            count=styles.count();
            writeInt(count);
            for (i=0; i<count; i++)
                {
                writeShort((short)styles.getPosition(i));
                // a run without a font of its own (the text after a formatted part) is in the default font
                writeShort((short)(styles.getMark(i) == null ? 0 : styles.getMark(i).getLegacyNewIndex()));
                }                
            }
        }
    
    public void writeHeader() throws IOException
        {
        // Clears leftovers from earlier typed writes before the varints are encoded into scratch.
        MemoryUtils.memzero(scratch, 0, 8);
        int rtype=recordType;
        // The record type is encoded first and the body length after it. Example: type 5 with
        // length 300 gives 0x05, then 0xAC and 0x02, because 300 = 2*128 + 44 and 44 | 0x80 =
        // 0xAC.
        int ptr=encodeVarInt(bufferLength, encodeVarInt(rtype, 0));
        out.write(scratch,0, ptr);
        }
    // Stores value into scratch as 7-bit groups (high bit marks continuation); returns the next free position.
    int encodeVarInt(int value,int ptr)
        {
        int v=value;
        // Example: 127 fits in the single byte 0x7F, while 128 becomes 0x80 followed by 0x01.
        while (v > 0x7f)
            {
            scratch[ptr++] = (byte) ((v & 0x7f) | 0x80);
            v >>= 7;
            }
        scratch[ptr++] = (byte) (v & 0x7f);
        return ptr;    
        }
    
    /**
     * Writes the header, then the body, then empties the buffer; writeBytes also calls it when the
     * buffer overflows.
     */
    public final void flushBuffer() throws IOException
        {
        writeHeader();
        out.write(buffer,0,bufferLength);
        bufferLength=0;
        }
    /**
     * Appends the bytes that compressData produced. A zero int follows when the compressed and
     * uncompressed sizes are equal, which includes both being 0 after a null anchor.
     */
    public void finishPending()
        {
        if(compressedSize>0)
            {
            writeBytes(compressed,0, compressedSize);
            }
        if(compressedSize==uncompressedSize)
            writeInt(0);
        
        }
    /**
     * Clears the sizes left by any earlier call, so a null anchor leaves both at 0 and returns 0.
     * Otherwise the cached Compressor runs with 2048 as its last argument, and its output and
     * sizes are kept for finishPending; the uncompressed size is returned.
     */
    public int compressData(CellAnchor anchor, int prevCol, int col, int symbolId)
        {
        int size;
        compressedSize = 0;
        uncompressedSize=0;
        if(anchor!=null)
            {
            Compressor c=getCompressor();
            size=c.compress(anchor,prevCol,col,symbolId,2048 );
            if (size == 2)
                {
                reset();
                }
            compressed=c.getCompressed();
            uncompressedSize=c.getUncompressedSize();
            compressedSize=c.getCompressedSize();
            }
        return uncompressedSize;
        }
    final FormulaEvaluator getFactory()
        {
        // A factory set in the field is used first; otherwise the workbook's formulas supply the
        // evaluator, fetched anew on each call.
        return (factory == null ? book.formulas.getEvaluator() : factory);
        }
    /**
     * Created once from the factory and cached in compressor, so later calls reuse the same
     * instance.
     */
    public final Compressor getCompressor()
        {
        Compressor result=compressor;
        if(result==null)
            {
            compressor=getFactory().createCompressor(book,(short) 3, false);
            result=compressor;
            }
        return result;
        }
    public final void reset()
        {
        }
    /**
     * Output of the last compressData; finishPending writes only its first compressedSize bytes.
     */
    byte[] compressed;
    Compressor compressor;
    FormulaEvaluator factory;
    public Workbook book;
    private int bufferCapacity;
    private byte[] scratch;
    private int recordType;
    }
