/*
 * Holds only ToggleKind, whose NONE and SET values OptionState maps to and from the outline flag.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.CodedObject;

public interface ToggleListener
{

    public final class ToggleKind
        extends CodedObject
    {

        public static final ToggleKind NONE = new ToggleKind();

        public static final ToggleKind SET = new ToggleKind();

    }

}
