package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * Base of the tree's nodes. A copy runs in two steps: newCopy makes an empty node of the same
 * kind, and copyState fills it from its source, both within one CopyContext.
 */
public abstract class BaseNode extends AbstractArray implements Node
{
    protected BaseNode()
    {
    }

    protected BaseNode(BaseNode source, CopyContext context)
    {
        super(source, context);
    }

    protected abstract Copyable newCopy(CopyContext context);

    protected abstract void copyState(Source source, CopyContext context);

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return newCopy(toContext(copyInfo));
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        copyState((Source) source, toContext(copyInfo));
    }

    /**
     * The copy context of a copy operation; a plain CopyInfo gets a fresh context.
     */
    protected static CopyContext toContext(CopyInfo copyInfo)
    {
        return copyInfo instanceof CopyContext ? (CopyContext) copyInfo : new CopyContext();
    }
}
