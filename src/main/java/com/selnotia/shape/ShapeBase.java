package com.selnotia.shape;

import com.selnotia.biff.CopyContext;
import com.selnotia.core.BaseNode;
import com.selnotia.core.Source;

import java.util.TreeMap;

/**
 * Base of shapes and shape sheets: an id, a stamp for copies, a change count and a set of numbered
 * properties. A property counts as set when it is present and not zero or false.
 */
public abstract class ShapeBase extends BaseNode
{
    private TreeMap<Short, Number> properties = new TreeMap<Short, Number>();
    private ShapeBase prototype;
    private int stamp;
    private int changeCount;
    private int id;

    protected ShapeBase()
    {
    }

    /**
     * A copy of source; the source stays its prototype.
     */
    protected ShapeBase(ShapeBase source, CopyContext context)
    {
        super(source, context);
        this.prototype = source;
        this.id = source.id;
    }

    @Override
    protected void copyState(Source source, CopyContext context)
    {
        ShapeBase other = (ShapeBase) source;
        this.properties = new TreeMap<Short, Number>(other.properties);
        this.stamp = other.stamp;
        this.id = other.id;
    }

    /**
     * The shape this one was copied from, or null.
     */
    public ShapeBase getPrototype()
    {
        return prototype;
    }

    /**
     * Records a change of the shape.
     */
    public void touch()
    {
        changeCount++;
    }

    public int getChangeCount()
    {
        return changeCount;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getStamp()
    {
        return stamp;
    }

    public void setStamp(int stamp)
    {
        this.stamp = stamp;
    }

    /**
     * The object that stands for this one in the target of a copy, or null.
     */
    public Object findCopy(CopyContext context)
    {
        return context.getReferenceMapper().getMapped(this);
    }

    public boolean hasProperty(short key)
    {
        Number value = properties.get(key);
        return value != null && value.doubleValue() != 0;
    }

    public int getIntProperty(short key)
    {
        Number value = properties.get(key);
        return value == null ? 0 : value.intValue();
    }

    public void setIntProperty(short key, int value)
    {
        properties.put(key, value);
    }

    public boolean getBoolProperty(short key)
    {
        // the group's flags (959): the shape prints (fPrint) unless they set fUsefPrint with fPrint clear
        if (key == 959)
            return (getIntProperty(key) & 0x10001) != 0x10000;
        return hasProperty(key);
    }

    public void setBoolProperty(short key, boolean value)
    {
        properties.put(key, value ? 1 : 0);
    }

    public double getDoubleProperty(short key)
    {
        Number value = properties.get(key);
        return value == null ? 0 : value.doubleValue();
    }

    public void setDoubleProperty(short key, double value)
    {
        properties.put(key, value);
    }

    /**
     * The properties that are present, by key, as a view that cannot be changed.
     */
    public java.util.SortedMap<Short, Number> getProperties()
    {
        return java.util.Collections.unmodifiableSortedMap(properties);
    }

    public void removeProperty(short key)
    {
        properties.remove(key);
    }
}
