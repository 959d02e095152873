package com.selnotia.chart;

import com.selnotia.model.Mappable;
import com.selnotia.model.SharedObject;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

import java.util.ArrayList;

/**
 * The axes of one axis group of a chart drawing as the engine keeps them: the slots of its axes,
 * the first being the group's own (primary) slot.
 */
class AxisGroup extends SharedObject implements Mappable
{
    /**
     * The slots of a group in the order they were added.
     */
    static class Slots
    {
        AxisSlot first;
        private final ArrayList<AxisSlot> all = new ArrayList<AxisSlot>();

        void add(AxisSlot slot)
        {
            if (first == null)
                first = slot;
            all.add(slot);
        }

        int size()
        {
            return all.size();
        }
    }

    final Slots slots = new Slots();
    private final Drawing owner;

    AxisGroup(Drawing owner)
    {
        this.owner = owner;
    }

    @Override
    public Copyable2 createCopy(CopyInfo copyInfo)
    {
        return new AxisGroup(owner);
    }

    /**
     * A copy gets slots of its own, one for each of the source's.
     */
    @Override
    public void copyState(Constraint source, CopyInfo copyInfo)
    {
        AxisGroup other = (AxisGroup) source;
        for (int i = 0; i < other.slots.size(); i++)
            addSlot();
    }

    BookState getContext()
    {
        return owner.getBook();
    }

    Drawing getOwner()
    {
        return owner;
    }

    AxisSlot addSlot()
    {
        AxisSlot slot = new AxisSlot(this);
        slots.add(slot);
        return slot;
    }
}
