/*
 * Declares a listener callback that receives one of two ChangeKind values, FIRST or SECOND, each
 * its own CodedObject instance.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.CodedObject;

import java.util.EventListener;

public interface ChangeListener
    extends EventListener
{

    public void onChange( ChangeKind event );

    public final class ChangeKind
        extends CodedObject
    {

        public static final ChangeKind FIRST = new ChangeKind();

        public static final ChangeKind SECOND = new ChangeKind();
       
    }

}
