package com.selnotia.chart.ref;

import com.selnotia.util.CodedObject;

public interface ChartOptions
    extends OptionSet
{

    public Placement getPlacement();

    public Emphasis getEmphasis();

    public void setPlacement( Placement value );

    public void setEmphasis( Emphasis value );

    // ---- the settings as the pivot API names them

    /** The subtotals of the field: automatic, the functions flagged (custom), or none. */
    default Emphasis getSubtotalType()
    {
        return getEmphasis();
    }

    default void setSubtotalType( Emphasis value )
    {
        setEmphasis( value );
    }

    /** How the items of the field are sorted. */
    default Placement getSortOrder()
    {
        return getPlacement();
    }

    default void setSortOrder( Placement value )
    {
        setPlacement( value );
    }

    /** The names of the items of the field. */
    default String[] getItemNames()
    {
        return getNames();
    }

    /** True when the item at index is hidden (its flag set is its being shown). */
    default boolean isItemHidden( int index )
    {
        return !isSet( index );
    }

    default void setItemHidden( int index, boolean hidden )
    {
        setFlag( index, !hidden );
    }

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
