package com.selnotia.print;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;

/**
 * Base of the copyable data of printed and shown objects (see CellData): copyWith makes the copy
 * through the copy constructor, and copyFrom copies the state of another object into this one.
 */
public abstract class PrintBase extends AbstractArray {
    protected PrintBase() {
    }

    protected PrintBase(PrintBase source, CopyInfo info) {
        super(source, info);
    }

    /** A copy of this object made with info. */
    protected abstract Copyable2 copyWith(CopyInfo info);

    /** Copies the state of source into this object; subclasses copy their fields and call this. */
    protected void copyFrom(Constraint source, CopyInfo info) {
        super.copy(source, info);
    }

    public Copyable newInstance(CopyInfo info) {
        return copyWith(info);
    }

    public void copy(Constraint source, CopyInfo info) {
        copyFrom(source, info);
    }
}
