/*
 * Enumerates the style properties that StyleProperties can store. Each is given a value class, a
 * StyleGroup, a text flag and a single-bit mask computed from its ordinal.
 */
package com.selnotia.style;

import com.selnotia.draw.RGBColor;

public enum StyleProperty {
    /**
     * Declaration order sets each ordinal, and with it each bit mask and the id that writeRecords
     * writes; FILL_PATTERN is 0 and PROTECTION_HIDDEN is 44.
     */
    FILL_PATTERN( Integer.class, StyleGroup.FILL ),
    FILL_FOREGROUND_COLOR( RGBColor.class, StyleGroup.FILL ),
    FILL_BACKGROUND_COLOR( RGBColor.class, StyleGroup.FILL ),
    /**
     * FILL_GRADIENT, FILL_GRADIENTSTOP and FONT_SCRIPT are given no value class.
     */
    FILL_GRADIENT( null, StyleGroup.FILL ),
    FILL_GRADIENTSTOP( null, StyleGroup.FILL ),
    FONT_COLOR( RGBColor.class, StyleGroup.FONT ),
    BORDER_TOP( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_BOTTOM( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_LEFT( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_RIGHT( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_DIAGONAL( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_VERTICAL( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_HORIZONTAL( BorderEdge.class, StyleGroup.BORDER ),
    BORDER_DIAGONAL_UP( Boolean.class, StyleGroup.BORDER ),
    BORDER_DIAGONAL_DOWN( Boolean.class, StyleGroup.BORDER ),
    ALIGNMENT_HORIZONTAL( Integer.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_VERTICAL( Integer.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_ROTATION( Integer.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_ABSOLUTE_INDENT( Integer.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_READING_ORDER( Integer.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_WRAP( Boolean.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_DISTRIBUTED( Boolean.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_SHRINK_TO_FIT( Boolean.class, StyleGroup.ALIGNMENT ),
    ALIGNMENT_MERGE_CELLS( Boolean.class, StyleGroup.ALIGNMENT ),
    FONT_NAME( String.class, StyleGroup.FONT ),
    FONT_BOLD( Boolean.class, StyleGroup.FONT ),
    FONT_UNDERLINE( Integer.class, StyleGroup.FONT ),
    FONT_SCRIPT( null, StyleGroup.FONT ),
    FONT_ITALIC( Boolean.class, StyleGroup.FONT ),
    FONT_STRIKETHROUGH( Boolean.class, StyleGroup.FONT ),
    FONT_OUTLINE( Boolean.class, StyleGroup.FONT ),
    FONT_SHADOW( Boolean.class, StyleGroup.FONT ),
    FONT_CONDENSED( Boolean.class, StyleGroup.FONT ),
    FONT_EXTENDED( Boolean.class, StyleGroup.FONT ),
    FONT_CHARSET( Integer.class, StyleGroup.FONT ),
    FONT_FAMILY( Integer.class, StyleGroup.FONT ),
    FONT_SIZE_TWIPS( Integer.class, StyleGroup.FONT ),
    FONT_SCHEME( String.class, StyleGroup.FONT ),
    /**
     * Only the three NUMBER text constants pass true for the text flag; the others use the
     * two-argument constructor, which passes false.
     */
    NUMBER_FORMAT( String.class, StyleGroup.NUMBER, true ),
    NUMBER_RESERVED1( String.class, StyleGroup.NUMBER, true ),
    NUMBER_RESERVED2( String.class, StyleGroup.NUMBER, true ),
    NUMBER_NUMFORMATINDEX( Integer.class, StyleGroup.NUMBER ),
    ALIGNMENT_RELATIVE_INDENT( Integer.class, StyleGroup.ALIGNMENT ),
    PROTECTION_LOCKED( Boolean.class, StyleGroup.PROTECTION ),
    PROTECTION_HIDDEN( Boolean.class, StyleGroup.PROTECTION );

    private StyleProperty( Class<?> valueType, StyleGroup group ) {
        this( valueType, group, false );
    }

    private StyleProperty( Class<?> valueType, StyleGroup group, boolean textFormat ) {
        this.valueType = valueType;
        this.group = group;
        this.textFormat = textFormat;
        // each property owns one bit of a long mask
        assert ordinal() < 64;
        // The shift must be on a long: with an int, FONT_CONDENSED at ordinal 32 would get 1 << 32
        // == 1, the same mask as FILL_PATTERN.
        bitMask = 1L << ordinal();
    }

    /**
     * Package-private so StyleProperties can set and test bits in its flags field.
     */
    long getBitMask() {
        return bitMask;
    }

    private final Class valueType;
    private final StyleGroup group;
    private final boolean textFormat;
    private final long bitMask;
}
