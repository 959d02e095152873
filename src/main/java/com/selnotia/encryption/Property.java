package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The Property represents a typed property of a property set.
 */
public class Property {	
	public VariantType type;	
	private int propertyId;
	private String name;	
	public   Object value;
	private int flagMask = 1 << 24;
	private int extraFlags = 0;


    public Property() {
    	this.type = VariantType.Empty;
    }

    public Property(int id) {
    	this.propertyId = id;
    	this.type = VariantType.Empty;
    }
    
    /**
     * Creates the array.
     */
    private Object[] createArray(VariantType type, int count) {
        switch (type)
        {
            case AsciiString:
            case String:
                return new String[count];
            case Int:
            case Int32:
            	return new Integer[count];
            default:            	
                return new Object[count];
        }
    }
   
    /**
     * Reads a variant.
     * @return Object, parsed object
     */
    private Object readVariant(RandomReader rr, int length) throws IOException {
        Object value = null;        
        byte[] ary = new byte[4];        
        
        VariantType type = VariantType.fromCode(BinaryIo.readInt32(rr, ary));
        
        //variant type can be 0x0000.
        value = readValue(type, rr, length - 4);
        return value;
    }

    /**
     * Reads the property.
     * @param rr The reader.
     */
    public void read(RandomReader rr, int length) throws IOException
    {
    	byte[] ary = new byte[4];
        this.type = VariantType.fromCode(BinaryIo.readInt32(rr, ary));

        if (((this.type.code & VariantType.Vector.code) != VariantType.Empty.code))
        {
            value = readArray(rr, length);
        }
        else
        {            
            value = readValue(this.type, rr, length);
        }
    }
    
    /**
     * Reads the value.
     * @param type The value type.
     * @param length the byte size of the value.
     * @return the value read.
     */
    private Object readValue(VariantType type, RandomReader rr, int length) throws IOException {
        Object value;        
        byte[] ary8 = new byte[8];
        
        value = null;
        switch (type)
        {
            case AsciiString:
                value = BinaryIo.readAnsiString(rr, length - 4);
                break;
            case String:
                value = BinaryIo.readSizedUnicodeString(rr, length - 4);
                break;
            case DateTime:
                rr.read(ary8, 0, 8);
                long dt = ByteUtils.readLong(ary8, 0);
                //convert to ad time.
                Date d = new Date((dt - 116444736000000000L) / 10000);
                // a date never set (0, as other programs write one) is none; the edit time (10) is a span
                value = dt == 0 && getPropertyId() != 10 ? null : d;
                break;
            case Blob:
                int size = BinaryIo.readInt32(rr, ary8);
                checkAvailable(rr, size);
                byte[] bytes = new byte[size];                
                rr.read(bytes, 0, size);
                value = bytes;
                break;
            case Bool:
                int iv = BinaryIo.readInt32(rr, ary8);
                value = iv != 0 ? true : false;
                break;
            case Int:
            case Int32:
                value = BinaryIo.readInt32(rr, ary8);
                break;
            case UInt32:
            	value = BinaryIo.readInt32(rr, ary8);
                break;
            case Double:            	
                value = BinaryIo.readDouble(rr, ary8);
                break;
            case Int16:
            	value = BinaryIo.readUInt16(rr, ary8);
            	//skip extra 2 bytes to align 4.
            	rr.seek(rr.getPosition() + 2);
                break;
            //nullable type, indicates the type stored at the memory.
            case Object:
                value = readVariant(rr, length - 4);
                break;
            case Empty:
            case Null:            	
                break;
        }
        return value;
    }

    /**
     * Reads the array.
     * @param rr The reader
     * @return Array object.
     */
    private Object[] readArray(RandomReader rr, int length) throws IOException {
        byte[] ary4 = new byte[4];
        int cnt = BinaryIo.readInt32(rr, ary4);
        checkAvailable(rr, cnt);
        //clear vector flags.
        VariantType svt = VariantType.fromCode(this.type.code & ~VariantType.Vector.code);
        Object[] result = createArray(svt, cnt);
        for (int i = 0; i < cnt; i++)
        {
            Object obj = readValue(svt, rr, length - 4);
            result[i] = obj;
        }
        return result;
    }
    
    /**
     * Checks that a size read from the stream is not negative and does not
     * exceed the bytes left in the stream.
     */
    private static void checkAvailable(RandomReader rr, int size) throws IOException {
        long remaining = rr.length() - rr.getPosition();
        if (size < 0 || size > remaining)
            throw new IOException("Invalid size: " + size);
    }

    public int write(RandomWriter rw) throws IOException {
        int bytes = BinaryIo.writeInt32(rw, this.type.code);
        if (((this.type.code & VariantType.Vector.code) == VariantType.Vector.code))
            bytes += writeArray(rw, (Object[])value);
        else
        {
        	if (this.getPropertyId() == 0) {
        		//dictionary property: overwrite the type field.
        		rw.seek(rw.getPosition() - 4);
        		bytes += writeMap(rw, (HashMap<Integer, String>)value);
            }
            else
                bytes += writeValue(rw, value, this.type);
        }
        //write padding
        bytes += BinaryIo.writePadding(rw, bytes);
        return bytes;
    }
    
    private int writeMap(RandomWriter rw, HashMap<Integer, String> map) throws IOException {
        int bytes = 0;
        bytes += BinaryIo.writeInt32(rw, map.size());                
        
        for (Map.Entry<Integer, String> entry : map.entrySet())
        {
            bytes += BinaryIo.writeInt32(rw, entry.getKey());
            bytes += BinaryIo.writeAnsiString(rw, entry.getValue());
        }
        return bytes;
    }

    private int writeValue(RandomWriter rw, Object value, VariantType svt) throws IOException {
    	int bytes = 0;        
        switch (svt)
        {
            case String:
                bytes += BinaryIo.writeCountedUnicode(rw, (String)value);                
                break;
            case AsciiString:
                bytes += BinaryIo.writeAnsiString(rw, (String)value);
                break;
            case Blob:
                bytes += writeBytes(rw, (byte[])value);
                break;
            case Bool:
                bytes += BinaryIo.writeInt32(rw, (Boolean)value ? 1 : 0);
                break;
            case Int:
            case Int32:
                bytes += BinaryIo.writeInt32(rw, (Integer)value);
                break;
            case UInt32:
                bytes += BinaryIo.writeInt32(rw, (Integer)value);
                break;
            case Double:                
                bytes += BinaryIo.writeDouble(rw, (Double)value);
                break;
            case Int16:
            	bytes += BinaryIo.writeUInt16(rw, (Integer)value);
            	break;
            case DateTime:
            	Date d = (Date)value;
                //unregistered propertyID.
                if (getPropertyId() != 10)
                	d = (Date)value;                
                long ticks = d.getTime() * 10000 + 116444736000000000L;                
	            byte[] ary = ByteUtils.toBytes(ticks);
	            rw.write(ary, 0, ary.length);
	            bytes += ary.length;
                break;
            case Empty:
            case Null:
                break;
            case Object:
                bytes += writeTypedValue(rw, value);
                break;
            default:
                throw new IOException();
        }
        return bytes;
    }
    
    private int writeBytes(RandomWriter rw, byte[] ary) throws IOException {
        int bytes = 0;
        int length = ary.length;
        bytes += BinaryIo.writeInt32(rw, length);
        rw.write(ary, 0, length);
        bytes += length;
        return bytes;
    }

    /**
     * Writes the array.
     * @return written bytes.
     */
    private int writeArray(RandomWriter rw, Object[] value) throws IOException {
        int count = value.length;
        BinaryIo.writeInt32(rw, count);
        int bytes = 4;
        //element type without the vector flag.
        VariantType svt = VariantType.fromCode(this.type.code & ~VariantType.Vector.code);
        for (int i = 0; i < count; i++)
        {
            Object item = value[i];
            bytes += writeValue(rw, item, svt);
        }
        return bytes;
    }
    
    /// <summary>
    /// Sets the variant Value and its type.
    /// </summary>
    public boolean trySetValue(Object value, VariantType svt) throws IOException {
        int code = svt.code;
        if (code <= (VariantType.String.code) ||
        	code <= (VariantType.UInt32.code))
        {
            switch (svt)
            {                    
                //Int is 0x16.
            	case Empty:
                case Null:                        
                case Int16:
                case Int32:
                case UInt32: 
                case Bool:                
                case Double:
                case Object:
                    this.value = value;
                    this.type = svt;
                    return true;
                case String:              
                case AsciiString:
                case Int:
                	this.value = value;
                    this.type = svt;
                    return true;
            }
        }
        else if (code <= (VariantType.Vector.code))
        {
            switch (svt)
            {
                case Vector:
                case Blob:
                case DateTime:
                    this.value = value;
                    this.type = svt;
                    return true;
            }
        }
        else
        {
            switch (svt)
            {
                case ObjectArray:
                case StringArray:
                case AsciiStringArray:
                    this.value = value;
                    this.type = svt;
                    return true;
            }
        }
        return false;
    }
                
    private int writeTypedValue(RandomWriter rw, Object value) throws IOException {
        //must be single value.
    	VariantType svt = null;
        if (value instanceof Integer) {        	
            svt = VariantType.Int32;            
        }
        else if (value instanceof Double) {        	
            svt = VariantType.Double;            
        }
        else if (value instanceof Boolean) {        	
            svt = VariantType.Bool;            
        }
        else if (value instanceof String) {        	
            svt = VariantType.String;          
        }            
        else
            throw new IOException();
        
        BinaryIo.writeInt32(rw, svt.code);
        
        int written = writeValue(rw, value, svt) + 4;
        return written;
    }
    
    //flags
    public boolean hasFlag() 
    { 
        return (getPropertyId() & flagMask) != 0; 
    }

    /// <summary>
    /// Gets the real property id without the extra flags.
    /// </summary>
    public int getPlainId()
    {
        if (!hasFlag())
            return getPropertyId();
        return getPropertyId() - flagMask;
    }
                
    public VariantType getType() {
		return type;
	}

	public void setType(VariantType type) {
		this.type = type;
	}
	
	public int getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(int propertyId) {
		this.propertyId = propertyId;
	}

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
 
}
