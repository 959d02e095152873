package com.selnotia.chart.ref;

import com.selnotia.util.CodedObject;

public interface ChartOptions
    extends OptionSet
{

    public Placement getPlacement();

    public Emphasis getEmphasis();

    public void setPlacement( Placement value );

    public void setEmphasis( Emphasis value );

    public final class Placement
        extends CodedObject
    {

        /** Items in the order of the source. */
        public static final Placement AUTO = new Placement();

        public static final Placement ASCEND = new Placement();

        public static final Placement DESCEND = new Placement();

        /** Items in an order set by hand. */
        public static final Placement MANUAL = new Placement();

    }

    public final class Emphasis
        extends CodedObject
    {

        /** The automatic subtotal, by each data item's own function. */
        public static final Emphasis AUTOMATIC = new Emphasis();

        /** One subtotal for each function chosen. */
        public static final Emphasis CUSTOM = new Emphasis();

        public static final Emphasis NONE = new Emphasis();
    }

}
