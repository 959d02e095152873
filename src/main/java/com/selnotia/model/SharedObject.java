package com.selnotia.model;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;

/**
 * Base of the objects a chart shares between its parts. A copy runs in two steps: createCopy
 * makes an empty object of the same kind and copyState fills it from its source.
 */
public abstract class SharedObject extends AbstractArray
{
    protected SharedObject()
    {
    }

    protected SharedObject(SharedObject source, CopyInfo copyInfo)
    {
        super(source, copyInfo);
    }

    public abstract Copyable2 createCopy(CopyInfo copyInfo);

    public abstract void copyState(Constraint source, CopyInfo copyInfo);

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return createCopy(copyInfo);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        copyState(source, copyInfo);
    }
}
