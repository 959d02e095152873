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

        public static final Placement FIRST = new Placement();

        public static final Placement SECOND = new Placement();

        public static final Placement THIRD = new Placement();

        public static final Placement FOURTH = new Placement();

    }

    public final class Emphasis
        extends CodedObject
    {

        public static final Emphasis FIRST = new Emphasis();

        public static final Emphasis SECOND = new Emphasis();

        public static final Emphasis THIRD = new Emphasis();
    }

}
