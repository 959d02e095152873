/*
 * Ties a callback to an optional ListenerTarget: fireNotify runs the callback and records that the
 * handle fired, and release then frees the target, firing it first only when no notification went
 * out. forBook builds a handle without a target, so releasing it does nothing, while forValue uses
 * the value node as its target.
 */
package com.selnotia.chart.ref;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.ListenerTarget;
import com.selnotia.biff.ValueNode;
import com.selnotia.util.XlsException;

public class ListenerHandle
    {
        private final Callback owner;
        private final ListenerTarget target;
        private boolean fired;

        //Construction

        protected static ListenerHandle forBook(Callback callback, BiffBook book)
        {
            return new ListenerHandle(callback, null);
        }

        protected static ListenerHandle forValue(Callback callback, ValueNode value)
        {
            return new ListenerHandle(callback, value);
        }

        private ListenerHandle(Callback callback, ListenerTarget source)
        {
            owner = callback;
            target = source;
        }

        //Ownership

        protected void notifyOwner(Callback originator) throws XlsException
        {
            // A null originator still marks the handle as fired, so a later release skips
            // target.fire().
            if (originator != null)
                originator.invoke();
            fired = true;
        }

        protected void fireNotify() throws XlsException
        {
            notifyOwner(owner);
        }

        protected void release()
        {
            // A book's handle has no target (a book fires and frees nothing), so release does nothing.
            if (target != null)
            {
                // the target still has to fire when no notification was sent
                if (!fired)
                {
                    target.fire();
                }
                target.release();
            }
        }

        //Callback interface

        public interface Callback
        {
            void invoke() throws XlsException;
        }
    }
