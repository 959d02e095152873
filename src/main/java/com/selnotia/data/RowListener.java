/*
 * Receives each row fired by a RowEventDispatcher, then the end notification.
 */
package com.selnotia.data;

import com.selnotia.util.XlsException;

import java.util.EventListener;

public interface RowListener extends EventListener
{
    public abstract void onRow(RowData rowdata) throws XlsException;

    public abstract void onEnd() throws XlsException;
}
