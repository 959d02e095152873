/*
 * Keeps a list of RowListeners and sends them two kinds of events, one per row and one for the
 * end, with the cursor as the event source. Both event objects are built once in the constructor
 * and reused on every fire, so fireRow only swaps the row held by the shared row event before
 * firing. Each event picks the listener method to call, and the list's dispatch hook hands the
 * event to the listener. Copies rebuild the list and events and copy the cursor, and copy() then
 * brings over the source's listeners.
 */
package com.selnotia.data;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Base64Util;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.ListenerList;
import com.selnotia.util.XlsException;

import java.util.EventListener;
import java.util.EventObject;

public class RowEventDispatcher extends AbstractArray
{
    public RowEventDispatcher(RowCursor rowcursor)
    {
        // The dispatch hook casts, so only RowListeners may sit in the list; addListener accepts
        // nothing else.
        listeners = new ListenerList<XlsException>()
        {

            @Override
            protected void dispatch(EventListener eventlistener, EventObject eventobject) throws XlsException
            {
                ((RowEvent)eventobject).dispatchTo((RowListener)eventlistener);
            }
        };
        cursor = rowcursor;
        rowEvent = createRowEvent();
        endEvent = createEndEvent();
    }

    public void addListener(RowListener rowlistener)
    {
        listeners.addListener(rowlistener);
    }

    private RowEvent createRowEvent()
    {
        return new RowEvent(cursor) {

            @Override
            protected void dispatchTo(RowListener rowlistener) throws XlsException
            {
                rowlistener.onRow(getRow());
            }

        };
    }

    private RowEvent createEndEvent()
    {
        return new RowEvent(cursor) {

            @Override
            protected void dispatchTo(RowListener rowlistener) throws XlsException
            {
                rowlistener.onEnd();
            }
        };
    }

    public void fireRow(RowData rowdata) throws XlsException
    {
        // The row is stored on the reused event before firing and stays there after the call until
        // the next fireRow replaces it.
        rowEvent.setRow(rowdata);
        listeners.fire(rowEvent);
    }

    public void fireEnd() throws XlsException
    {
        listeners.fire(endEvent);
    }

    @Override
    public Copyable2 newInstance(CopyInfo copyinfo)
    {
        return new RowEventDispatcher(this, copyinfo);
    }

    protected RowEventDispatcher(RowEventDispatcher roweventdispatcher, CopyInfo copyinfo)
    {
        super(roweventdispatcher, copyinfo);
        listeners = new ListenerList<XlsException>()
        {

            @Override
            protected void dispatch(EventListener eventlistener, EventObject eventobject) throws XlsException
            {
                ((RowEvent)eventobject).dispatchTo((RowListener)eventlistener);
            }
        };
        cursor = (RowCursor)Base64Util.copyObject((Copyable)roweventdispatcher.cursor, copyinfo);
        rowEvent = createRowEvent();
        endEvent = createEndEvent();
    }

    @Override
    public void copy(Constraint constraint, CopyInfo copyinfo)
    {
        RowEventDispatcher roweventdispatcher = (RowEventDispatcher)constraint;
        listeners.copy(roweventdispatcher.listeners, copyinfo);
        super.copy(constraint, copyinfo);
    }

    private final RowEvent rowEvent;
    private final RowEvent endEvent;
    private final ListenerList<XlsException> listeners;
    private final RowCursor cursor;

    /**
     * Base event whose subclasses pick the listener method: the row event calls onRow with the
     * stored row, and the end event calls onEnd.
     */
    private static abstract class RowEvent extends EventObject
    {

        public void setRow(RowData rowdata)
        {
            row = rowdata;
        }

        public RowData getRow()
        {
            return row;
        }

        protected abstract void dispatchTo(RowListener rowlistener) throws XlsException;

        RowEvent(RowCursor rowcursor)
        {
            super(rowcursor);
        }

        private RowData row;

    }

}
