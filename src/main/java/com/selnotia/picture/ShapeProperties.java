package com.selnotia.picture;

import com.selnotia.shape.ShapeBase;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The drawing properties of an object, by property id, as an XLS drawing stores them: ints,
 * flags, and data blocks such as a picture, which are allocated, filled and then committed.
 */
public class ShapeProperties extends AbstractArray
{
    private TreeMap<Short, Object> values = new TreeMap<Short, Object>();

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo)
    {
        return new ShapeProperties();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        copyFrom((ShapeProperties) source);
    }

    public void copyFrom(ShapeProperties source)
    {
        values = new TreeMap<Short, Object>();
        for (Map.Entry<Short, Object> e : source.values.entrySet())
        {
            Object v = e.getValue();
            if (v instanceof ByteBuffer)
            {
                ByteBuffer b = (ByteBuffer) v;
                ByteBuffer c = ByteBuffer.allocate(b.capacity()).order(ByteOrder.LITTLE_ENDIAN);
                c.put(b.array(), b.arrayOffset(), b.capacity());
                c.flip();
                v = c;
            }
            values.put(e.getKey(), v);
        }
    }

    /** The ids of the properties set, in order. */
    public java.util.Set<Short> ids()
    {
        return values.keySet();
    }

    public boolean has(short id)
    {
        return values.containsKey(id);
    }

    public int getInt(short id)
    {
        Object v = values.get(id);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public void setInt(short id, int value)
    {
        values.put(id, value);
    }

    public void setBool(short id, boolean value)
    {
        values.put(id, value ? 1 : 0);
    }

    /**
     * A little-endian buffer of size bytes for the data block of id; commit puts it in place.
     */
    public ByteBuffer allocate(short id, int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Stores the bytes written to buffer as the data block of id.
     */
    public void commit(short id, ByteBuffer buffer)
    {
        ByteBuffer b = buffer.duplicate();
        b.flip();
        ByteBuffer copy = ByteBuffer.allocate(b.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        copy.put(b);
        copy.flip();
        values.put(id, copy);
    }

    /**
     * Stores the bytes written into buffer as the value of property id (as commit does).
     */
    public void setBuffer(short id, ByteBuffer buffer)
    {
        commit(id, buffer);
    }

    public ByteBuffer getBuffer(short id)
    {
        Object v = values.get(id);
        return v instanceof ByteBuffer ? ((ByteBuffer) v).duplicate() : null;
    }

    /**
     * Takes the properties of object from the id first on: its own properties, then its drawing
     * properties.
     */
    public void load(DrawObject object, short first)
    {
        values.clear();
        for (Map.Entry<Short, Number> e : ((ShapeBase) object).getProperties().tailMap(first).entrySet())
            values.put(e.getKey(), e.getValue().intValue());
        for (Map.Entry<Short, Object> e : object.properties.values.tailMap(first).entrySet())
            values.put(e.getKey(), e.getValue());
    }

    /**
     * True when both hold the same properties from the id first on.
     */
    public boolean propertiesEqual(ShapeProperties other, short first)
    {
        return values.tailMap(first).equals(other.values.tailMap(first));
    }

    public int propertyHash(short first)
    {
        return values.tailMap(first).hashCode();
    }
}
