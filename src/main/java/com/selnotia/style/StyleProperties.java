/*
 * Collects style properties in an EnumMap keyed by StyleProperty, together with a long bit mask
 * that records which keys are set. readFromSheet turns a chart's formatting into properties on a
 * target StyleProperties, storing only values that differ from their default. writeRecords
 * serializes the stored properties in ordinal order, each with a payload whose size depends on the
 * kind of value. putValue and putValueIf are the only writers of the map and mask, and they and
 * getValue check that the two agree.
 */
package com.selnotia.style;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.ChartModel;
import com.selnotia.sheet.BinaryWriter;
import com.selnotia.biff.RecordUtil;
import com.selnotia.biff.RefFormatter;
import com.selnotia.biff.XlsWriter;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.BaseObject;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StyleProperties extends BaseObject {
    /**
     * An EnumMap iterates its keys in ordinal order, which fixes the order in which writeRecords
     * emits entries.
     */
    private final Map values = new EnumMap( StyleProperty.class );
    /**
     * Mirrors the map's keys with one bit per property from getBitMask; a bit is set exactly when
     * that key is in values, and this is checked on every put and get.
     */
    private long flags = 0L;

    @Override
    public int hashCode() {
        // XOR over key and value hashes, so the result does not depend on iteration order; an
        // empty set hashes to 0.
        int hash = 0;
        for( Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            hash ^= RefFormatter.hashOf( entry.getKey() ) ^ RefFormatter.hashOf( entry.getValue() );
        }
        return hash;
    }

    /**
     * Returns the map's key view, so its size is the count that writeRecords writes first.
     */
    public Set getSetKeys() {
        return values.keySet();
    }

    public void putValue( StyleProperty type, Object value, Object defValue ) {
        // A value equal to defValue, compared null-safe, is skipped, so with a null default only
        // non-null values are stored; nothing in this class removes an entry once stored.
        if( !RefFormatter.equalsNullSafe( value, defValue ) ) {
            values.put( type, value );
            flags |= type.getBitMask();
        }
        if( ( ( flags & type.getBitMask() ) != 0L ) != values.containsKey( type ) )
            throw new AssertionError();
    }

    public void putValueIf( boolean condition, StyleProperty type, Object value, Object defValue ) {
        // Stores only when condition is false, then applies the same default check as putValue.
        if( !condition && !RefFormatter.equalsNullSafe( value, defValue ) ) {
            values.put( type, value );
            flags |= type.getBitMask();
        }
        if( ( ( flags & type.getBitMask() ) != 0L ) != values.containsKey( type ) )
            throw new AssertionError();
    }

    public Object getValue( StyleProperty type ) {
        if( ( ( flags & type.getBitMask() ) != 0L ) != values.containsKey( type ) )
            throw new AssertionError();
        return values.get( type );
    }

    /**
     * Used on the rotation. Values 0 to 90 pass through, 91 to 180 become 90 minus the value (135
     * gives -45), 255 gives 91, 181 to 254 give 0, and values below 0 pass through.
     */
    private int mapPaletteIndex( int colIdx ) {
        if( colIdx > 90 ) {
            if( colIdx > 180 ) {
                if( colIdx == 255 )
                    return 91;
                return 0;
            }
            return 90 - colIdx;
        }
        return colIdx;
    }

    public void readFromSheet( BiffBook book, ChartModel sheet, StyleProperties st ) throws IOException {
        // Builds the chart's formatting, then fills st rather than this object; every put uses a
        // null default, so properties the chart leaves unset stay absent.
        CellFormat opts = new CellFormat( XlsWriter.convertChartOptions( book, sheet, true ) );
        FormatWriter numfmt = opts.numberFormat.format;
        // The number format is rendered to text through the book's format settings and stored as a
        // string.
        if( numfmt != null ) {
            TextBuffer text = new TextBuffer();
            numfmt.format( book.getFormatSettings(), book.getFormatSettings().getFormat( 1073741825 ), text );
            st.putValue( StyleProperty.NUMBER_FORMAT, text.toString(), null );
        }
        FontFormat font = opts.font;
        st.putValue( StyleProperty.FONT_NAME, RefFormatter.toStringOrNull( font.name ), null );
        st.putValue( StyleProperty.FONT_SIZE_TWIPS, font.attributes.sizeTwips, null );
        // Italic and strikethrough are taken from the locked and hidden bits of the font
        // attributes' protection flags.
        st.putValue( StyleProperty.FONT_ITALIC, font.attributes.protection.locked, null );
        st.putValue( StyleProperty.FONT_STRIKETHROUGH, font.attributes.protection.hidden, null );
        st.putValue( StyleProperty.FONT_BOLD, font.attributes.bold, null );
        st.putValue( StyleProperty.FONT_UNDERLINE, font.attributes.underline, null );
        st.putValue( StyleProperty.FONT_FAMILY, font.attributes.family, null );
        st.putValue( StyleProperty.FONT_CHARSET, font.attributes.charset, null );
        st.putValue( StyleProperty.FONT_COLOR, font.color, null );
        AlignmentFormat align = opts.alignment;
        st.putValue( StyleProperty.ALIGNMENT_HORIZONTAL, align.horizontal, null );
        st.putValue( StyleProperty.ALIGNMENT_WRAP, align.wrap, null );
        st.putValue( StyleProperty.ALIGNMENT_VERTICAL, align.vertical, null );
        // Rotation is remapped by mapPaletteIndex and stored as a Short, which writeRecords
        // accepts alongside Integer.
        st.putValue( StyleProperty.ALIGNMENT_ROTATION, align.rotation == null ? null : new Short( (short) mapPaletteIndex( align.rotation.shortValue() ) ), null );
        st.putValue( StyleProperty.ALIGNMENT_ABSOLUTE_INDENT, align.absoluteIndent, null );
        st.putValue( StyleProperty.ALIGNMENT_SHRINK_TO_FIT, align.shrinkToFit, null );
        st.putValue( StyleProperty.ALIGNMENT_MERGE_CELLS, align.mergeCells, null );
        st.putValue( StyleProperty.ALIGNMENT_READING_ORDER, align.readingOrder, null );
        st.putValue( StyleProperty.ALIGNMENT_RELATIVE_INDENT, align.relativeIndent, null );
        BorderFormat border = opts.border;
        // BorderEdge.create returns null unless both style and color are present, so only complete
        // edges are stored.
        st.putValue( StyleProperty.BORDER_LEFT, BorderEdge.create( border.leftStyle, border.leftColor ), null );
        st.putValue( StyleProperty.BORDER_RIGHT, BorderEdge.create( border.rightStyle, border.rightColor ), null );
        st.putValue( StyleProperty.BORDER_TOP, BorderEdge.create( border.topStyle, border.topColor ), null );
        st.putValue( StyleProperty.BORDER_BOTTOM, BorderEdge.create( border.bottomStyle, border.bottomColor ), null );
        // The diagonal edge is stored only if at least one direction flag is set, and each
        // direction flag only if the diagonal style and color are both present. With style 1, a
        // color, down true and up null, BORDER_DIAGONAL and BORDER_DIAGONAL_DOWN are stored and
        // BORDER_DIAGONAL_UP is not.
        st.putValueIf( ( border.diagonalDown == null && border.diagonalUp == null ), StyleProperty.BORDER_DIAGONAL, BorderEdge.create( border.diagonalStyle, border.diagonalColor ), null );
        st.putValueIf( ( border.diagonalStyle == null || border.diagonalColor == null ), StyleProperty.BORDER_DIAGONAL_DOWN, border.diagonalDown, null );
        st.putValueIf( ( border.diagonalStyle == null || border.diagonalColor == null ), StyleProperty.BORDER_DIAGONAL_UP, border.diagonalUp, null );
        FillFormat fill = opts.fill;
        st.putValue( StyleProperty.FILL_PATTERN, fill.pattern, null );
        st.putValue( StyleProperty.FILL_BACKGROUND_COLOR, fill.backgroundColor, null );
        // The foreground color is stored only when a pattern is present and is not 1.
        if( fill.pattern != null && fill.pattern.intValue() != 1 )
            st.putValue( StyleProperty.FILL_FOREGROUND_COLOR, fill.foregroundColor, null );
        ProtectionFormat protect = opts.protection;
        st.putValue( StyleProperty.PROTECTION_LOCKED, protect.locked, null );
        st.putValue( StyleProperty.PROTECTION_HIDDEN, protect.hidden, null );
    }

    /**
     * Writes the entry count, then for each entry its ordinal, its length and the payload bytes, each count and
     * length in two bytes, as the XFProps of a differential format (BrtDXF) hold them.
     */
    public void writeRecords( BinaryWriter writer ) throws IOException {
        // shared across entries: keeps the previous value when a value is neither Integer nor Short
        int valAsInt = 0;
        writer.writeUnsignedShort( getSetKeys().size() );
        for( Iterator it = getSetKeys().iterator(); it.hasNext(); ) {
            StyleProperty type = (StyleProperty) it.next();
            // The ordinal serves as the entry id, so it depends on the constant order in
            // StyleProperty.
            writer.writeUnsignedShort( type.ordinal() );
            switch( type ) {
                case FILL_PATTERN:
                case ALIGNMENT_HORIZONTAL:
                case ALIGNMENT_VERTICAL:
                case ALIGNMENT_ROTATION:
                case ALIGNMENT_READING_ORDER:
                case FONT_CHARSET:
                case FONT_FAMILY:
                case FONT_SCHEME: {
                    // Each length counts the 2-byte id and the 2-byte length plus the payload, so
                    // 5 here leaves one byte.
                    Object value = getValue( type );
                    if( value instanceof Integer )
                        valAsInt = ( (Integer) getValue( type ) ).intValue();
                    else if( value instanceof Short )
                        valAsInt = ( (Short) getValue( type ) ).shortValue();
                    writer.writeUnsignedShort( 5 );
                    // The cast keeps the low 8 bits, so a rotation of -45 is written as 0xD3 and a
                    // value of 300 as 44.
                    writer.writeByte( (byte) valAsInt );
                    break;
                }
                case FILL_FOREGROUND_COLOR:
                case FILL_BACKGROUND_COLOR:
                case FONT_COLOR: {
                    RGBColor col = (RGBColor) getValue( type );
                    // A length of 12 leaves eight bytes for the color written by
                    // RecordUtil.writeColor.
                    writer.writeUnsignedShort( 12 );
                    RecordUtil.writeColor( writer, col );
                    break;
                }
                case BORDER_TOP:
                case BORDER_BOTTOM:
                case BORDER_LEFT:
                case BORDER_RIGHT:
                case BORDER_DIAGONAL:
                case BORDER_VERTICAL:
                case BORDER_HORIZONTAL: {
                    BorderEdge edge = (BorderEdge) getValue( type );
                    RGBColor col = edge.getColor();
                    int index = edge.getIndex().intValue();
                    // A length of 14 covers the id, the length, the 8-byte color and the 2-byte
                    // index, written in that order.
                    writer.writeUnsignedShort( 14 );
                    RecordUtil.writeColor( writer, col );
                    writer.writeUnsignedShort( index );
                    break;
                }
                case ALIGNMENT_ABSOLUTE_INDENT:
                case FONT_SCRIPT:
                case NUMBER_NUMFORMATINDEX:
                case ALIGNMENT_RELATIVE_INDENT: {
                    // These values must be Short; an Integer here throws ClassCastException.
                    short val = ( (Short) getValue( type ) ).shortValue();
                    writer.writeUnsignedShort( 6 );
                    writer.writeShort( val );
                    break;
                }
                case BORDER_DIAGONAL_UP:
                case BORDER_DIAGONAL_DOWN:
                case ALIGNMENT_WRAP:
                case ALIGNMENT_DISTRIBUTED:
                case ALIGNMENT_SHRINK_TO_FIT:
                case ALIGNMENT_MERGE_CELLS:
                case FONT_ITALIC:
                case FONT_STRIKETHROUGH:
                case FONT_OUTLINE:
                case FONT_SHADOW:
                case FONT_CONDENSED:
                case FONT_EXTENDED:
                case PROTECTION_LOCKED:
                case PROTECTION_HIDDEN:
                    // Booleans take one byte, 1 for true and 0 for false, and also overwrite
                    // valAsInt.
                    valAsInt = ( (Boolean) getValue( type ) ).booleanValue() ? 1 : 0;
                    writer.writeUnsignedShort( 5 );
                    writer.writeByte( (byte) valAsInt );
                    break;
                case FONT_NAME:
                case NUMBER_FORMAT: {
                    String text = (String) getValue( type );
                    // The size in bytes (the type, the size, the length, the chars), then the length
                    // and one 16-bit unit per char. "Arial" gives 16, 5 and then five shorts.
                    int len = text.length();
                    writer.writeUnsignedShort( 6 + 2 * len );
                    writer.writeUnsignedShort( len );
                    // Each char is one 16-bit unit, so a character stored as a surrogate pair
                    // counts twice in len.
                    for( int i = 0; i < len; i++ )
                        writer.writeShort( (short) text.charAt( i ) );
                    break;
                }
                case FONT_BOLD: {
                    boolean bold = ( (Boolean) getValue( type ) ).booleanValue();
                    writer.writeUnsignedShort( 6 );
                    // Bold is written as a weight, 700 or 400, the same pair ExtendedFormat uses.
                    writer.writeShort( (short) ( bold ? 700 : 400 ) );
                    break;
                }
                case FONT_UNDERLINE: {
                    int underline = ( (Integer) getValue( type ) ).intValue();
                    writer.writeUnsignedShort( 6 );
                    writer.writeShort( (short) underline );
                    break;
                }
                case FONT_SIZE_TWIPS: {
                    int size = ( (Integer) getValue( type ) ).intValue();
                    // A length of 8 leaves four bytes for the size in twips.
                    writer.writeUnsignedShort( 8 );
                    writer.writeFixedInt( size );
                    break;
                }
                default:
                    break;
            }
        }
    }
}
