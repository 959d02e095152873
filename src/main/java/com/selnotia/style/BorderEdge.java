/*
 * Holds one border edge as an integer index plus a color. Equality and hashing ignore the color
 * when the index is 0, and create yields null unless both parts are present.
 */
package com.selnotia.style;

import com.selnotia.draw.RGBColor;

public class BorderEdge {
    public BorderEdge( Integer index, RGBColor color ) {
        this.index = index;
        this.color = color;
    }

    @Override
    public boolean equals( Object obj ) {
        if( getClass() != obj.getClass() )
            return false;
        BorderEdge other = (BorderEdge) obj;
        // With index 0 the colors are not compared, so EMPTY equals any edge whose index is 0,
        // whatever its color.
        return index.equals( other.index ) && ( index.intValue() == 0 || color.sameAs( other.color ) );
    }

    @Override
    public int hashCode() {
        int hash = index.hashCode();
        // Skipping the color for index 0 keeps hashCode in step with equals.
        if( index.intValue() != 0 )
            hash ^= color.hashCode();
        return hash;
    }

    public static BorderEdge create( Integer index, RGBColor color ) {
        if( index != null && color != null )
            return new BorderEdge( index, color );
        else
            return null;
    }

    public Integer getIndex() {
        return index;
    }

    public RGBColor getColor() {
        return color;
    }

    public static final RGBColor EMPTY_COLOR = new RGBColor( 0 );
    public static final BorderEdge EMPTY = new BorderEdge( 0, EMPTY_COLOR );
    private final Integer index;
    private final RGBColor color;
}
