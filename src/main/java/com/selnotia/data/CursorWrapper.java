/*
 * Wraps a RowCursor so that advancing it also notifies RowListeners. Each next() that finds a row
 * fires a row event carrying the delegate, and the first next() that finds none fires an end
 * event. The pending flag is set whenever a delegate is installed, so the end event fires at most
 * once per delegate, even when a listener throws. Copies get a fresh dispatcher with no listeners.
 */
package com.selnotia.data;

import com.selnotia.util.Base64Util;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.XlsException;

import java.sql.SQLException;

public class CursorWrapper extends CopyableObject implements RowCursor
{
    public CursorWrapper(RowCursor rowcursor)
    {
        notifier = new RowEventDispatcher(this);
        pending = false;
        setDelegate(rowcursor);
    }

    public void setDelegate(RowCursor rowcursor)
    {
        // A null delegate becomes an EmptyCursor with null metadata, so the first next() returns
        // false and fires the end event at once.
        delegate = rowcursor == null ? new EmptyCursor(null) : rowcursor;
        // Re-arms the end event for the new delegate.
        pending = true;
    }

    @Override
    public Copyable2 createCopy(CopyInfo copyinfo)
    {
        return new CursorWrapper(this, copyinfo);
    }

    protected CursorWrapper(CursorWrapper cursorwrapper, CopyInfo copyinfo)
    {
        super(cursorwrapper, copyinfo);
        notifier = new RowEventDispatcher(this);
        pending = false;
    }

    @Override
    public void copyFrom(Constraint constraint, CopyInfo copyinfo)
    {
        CursorWrapper cursorwrapper = (CursorWrapper)constraint;
        pending = cursorwrapper.pending;
        super.copyFrom(constraint, copyinfo);
        delegate = (RowCursor)Base64Util.copyObject((Copyable)cursorwrapper.delegate, copyinfo);
    }

    public void addListener(RowListener rowlistener)
    {
        notifier.addListener(rowlistener);
    }

    private void flushPending() throws XlsException
    {
        if(pending)
        {
            notifier.fireEnd();
            pending = false;
        }
    }

    public boolean next() throws XlsException, SQLException
    {
        boolean hasRow = delegateNext();
        if(hasRow)
        {
            try
            {
                notifier.fireRow(fetchRow());
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
                // On a listener failure the end event is still sent if it is owed. A failure while
                // sending it is only printed, so the original throwable is the one rethrown.
                try
                {
                    flushPending();
                }
                catch(Throwable throwable1)
                {
                    throwable1.printStackTrace();
                }
                throw throwable;
            }
        } else
        {
            flushPending();
        }
        return hasRow;
    }

    /**
     * Subclasses can override this to change how the delegate advances while next() keeps firing
     * the events.
     */
    protected boolean delegateNext() throws XlsException, SQLException
    {
        return delegate.next();
    }

    public RowMeta getMetaData()
    {
        return delegate.getMetaData();
    }

    /**
     * Returns the delegate itself rather than a copy, so the row handed to listeners is the live
     * cursor.
     */
    public RowData fetchRow()
    {
        return delegate;
    }

    public CellValue getValue(int i) throws XlsException
    {
        return delegate.getValue(i);
    }

    private final RowEventDispatcher notifier;
    private boolean pending;
    private RowCursor delegate;
}
