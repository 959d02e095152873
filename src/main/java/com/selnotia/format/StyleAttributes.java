/*
 * Holds a cell style's non-default attribute values in an EnumMap keyed by StyleKey, fills one
 * from a workbook's resolved table style, and serializes it. load resolves the style once and
 * passes each font, alignment, border, fill and protection value through put, which drops values
 * equal to the default (null here), so only set attributes reach the map. A long bit mask mirrors
 * the map's keys through each key's mask, and put, putUnlessLocked and get assert that the two
 * agree. write then emits the count of stored keys and one tagged entry per key in ordinal order.
 */
package com.selnotia.format;

import com.selnotia.format.ColorRecord;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.BaseAttributes;
import com.selnotia.util.ValueFormatter;
import com.selnotia.sheet.BinaryWriter;
import com.selnotia.sheet.ColorWriter;
import com.selnotia.sheet.FormulaWriter;
import com.selnotia.sheet.StyleResolver;
import com.selnotia.sheet.TableStyleEntry;
import com.selnotia.sheet.Workbook;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Attribute values of a cell style, keyed by {@link StyleKey}.
 */
public class StyleAttributes extends BaseAttributes {

    /**
     * Stored attribute values; as an EnumMap its key set iterates in StyleKey ordinal order, which
     * fixes the order of the entries that write emits.
     */
    private final Map values;
    /**
     * Union of the masks of the stored keys; the assertions in put, putUnlessLocked and get check
     * that a key's bit is set exactly when the map holds that key.
     */
    private long flags;

    public StyleAttributes() {
        values = new EnumMap(StyleKey.class);
        flags = 0;
    }

    @Override
    public int hashCode() {
        // Entries are combined with XOR, so the result does not depend on iteration order and an
        // empty map hashes to 0.
        int hc = 0;
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            hc ^= FormulaWriter.hash(entry.getKey()) ^ FormulaWriter.hash(entry.getValue());
        }
        return hc;
    }

    public Set keys() {
        return values.keySet();
    }

    /**
     * Puts an attribute value for key if it differs from the default.
     * @param key the style key
     * @param val the value
     * @param defval the default
     */
    public void put(StyleKey key, Object val, Object defval) {
        // A value equal to the default, as judged by FormulaWriter.equal, is not stored; an
        // earlier value for the same key then stays in place.
        if (!FormulaWriter.equal(val, defval)) {
            values.put(key, val);
            flags |= key.getMask();
        }
        // After the update, the key's mask bit and its presence in the map must agree.
        if ((((flags & key.getMask()) != 0) != values.containsKey(key))) {
            throw new AssertionError();
        }
    }

    /**
     * Puts an attribute value for key if it differs from the default and key value is not locked.
     * @param locked value of the locked attribute.
     * @param key the style key
     * @param val the value
     * @param defval the default
     */
    public void putUnlessLocked(boolean locked, StyleKey key, Object val, Object defval) {
        // When locked is true nothing is stored, whatever the value.
        if (!locked && !FormulaWriter.equal(val, defval)) {
            values.put(key, val);
            flags |= key.getMask();
        }
        if ((((flags & key.getMask()) != 0) != values.containsKey(key))) {
            throw new AssertionError();
        }
    }

    /**
     * Returns the attribute value for key.
     * @param key the style key
     * @return object the value or null
     */
    public Object get(StyleKey key) {
        // Returns null for a key that was never stored, after checking that the mask and the map
        // agree for it.
        if ((((flags & key.getMask()) != 0) != values.containsKey(key))) {
            throw new AssertionError();
        }
        return values.get(key);
    }

    /**
     * Values 0 to 90 pass through, 91 to 180 become 90 minus the value (135 gives -45), 255 gives
     * 0x5b (91), and any other value above 180 gives 0.
     */
    private int mapRotation(int aval) {
        if (aval <= 90) {
            return aval;
        } else if (aval > 180) {
            return aval == 255 ? 0x5b : 0;
        } else {
            return 90 - aval;
        }
    }

    public void load(Workbook book, TableStyleEntry table, StyleAttributes attrs) throws IOException {
        // The style is resolved once and every attribute below comes from this result; values go
        // into attrs with null as the default, so any non-null value is stored.
        ResolvedStyle resolved = StyleResolver.resolve(book, table, true);
        ValueFormatter fmt = resolved.number.formatter;
        if (fmt != null) {
            ArrayFormula af = new ArrayFormula();
            // The number format is rendered as text into an ArrayFormula, and that text is what
            // gets stored.
            fmt.format(book.getSettingsRegistry(), book.getSettingsRegistry().optionsFor(1073741825), af);
            attrs.put(StyleKey.NUMBER_FORMAT, af.toString(), null);
        }
        FontInfo font = resolved.font;
        attrs.put(StyleKey.FONT_NAME, FormulaWriter.escape(font.name), null);
        attrs.put(StyleKey.FONT_SIZE_TWIPS, font.style.size, null);
        attrs.put(StyleKey.FONT_ITALIC, font.style.effects.italic, null);
        attrs.put(StyleKey.FONT_STRIKETHROUGH, font.style.effects.strikethrough, null);
        attrs.put(StyleKey.FONT_BOLD, font.style.bold, null);
        attrs.put(StyleKey.FONT_UNDERLINE, font.style.underline, null);
        attrs.put(StyleKey.FONT_FAMILY, font.style.family, null);
        attrs.put(StyleKey.FONT_CHARSET, font.style.charset, null);
        attrs.put(StyleKey.FONT_COLOR, font.color, null);
        AlignmentInfo align = resolved.alignment;
        attrs.put(StyleKey.ALIGNMENT_HORIZONTAL, align.horizontal, null);
        attrs.put(StyleKey.ALIGNMENT_WRAP, align.wrap, null);
        attrs.put(StyleKey.ALIGNMENT_VERTICAL, align.vertical, null);
        // Rotation is remapped by mapRotation before storing; a null rotation stays null and put
        // skips it.
        attrs.put(StyleKey.ALIGNMENT_ROTATION,
                align.rotation == null ? null : new Short((short)mapRotation(align.rotation.shortValue())), null);
        attrs.put(StyleKey.ALIGNMENT_ABSOLUTE_INDENT, align.indent, null);
        attrs.put(StyleKey.ALIGNMENT_SHRINK_TO_FIT, align.shrink, null);
        attrs.put(StyleKey.ALIGNMENT_MERGE_CELLS, align.merge, null);
        attrs.put(StyleKey.ALIGNMENT_READING_ORDER, align.readingOrder, null);
        attrs.put(StyleKey.ALIGNMENT_RELATIVE_INDENT, align.relativeIndent, null);
        BorderInfo border = resolved.border;
        attrs.put(StyleKey.BORDER_LEFT, BorderStyle.of(border.leftStyle, border.leftColor), null);
        attrs.put(StyleKey.BORDER_RIGHT, BorderStyle.of(border.rightStyle, border.rightColor), null);
        attrs.put(StyleKey.BORDER_TOP, BorderStyle.of(border.topStyle, border.topColor), null);
        attrs.put(StyleKey.BORDER_BOTTOM, BorderStyle.of(border.bottomStyle, border.bottomColor), null);
        // The diagonal border is kept only when at least one of diagonalDown or diagonalUp is
        // non-null.
        attrs.putUnlessLocked(border.diagonalDown == null && border.diagonalUp == null,
                StyleKey.BORDER_DIAGONAL, BorderStyle.of(border.diagonalStyle, border.diagonalColor), null);
        // The down flag, like the up flag below, is kept only when both diagonalStyle and
        // diagonalColor are non-null.
        attrs.putUnlessLocked(border.diagonalStyle == null || border.diagonalColor == null,
                StyleKey.BORDER_DIAGONAL_DOWN, border.diagonalDown, null);
        attrs.putUnlessLocked(border.diagonalStyle == null || border.diagonalColor == null,
                StyleKey.BORDER_DIAGONAL_UP, border.diagonalUp, null);
        FillInfo fill = resolved.fill;
        attrs.put(StyleKey.FILL_PATTERN, fill.pattern, null);
        attrs.put(StyleKey.FILL_BACKGROUND_COLOR, fill.backgroundColor, null);
        // The foreground color is stored only for a non-null pattern other than 1.
        if (fill.pattern != null && fill.pattern.intValue() != 1) {
            attrs.put(StyleKey.FILL_FOREGROUND_COLOR, fill.foregroundColor, null);
        }
        ProtectionInfo prot = resolved.protection;
        attrs.put(StyleKey.PROTECTION_LOCKED, prot.locked, null);
        attrs.put(StyleKey.PROTECTION_HIDDEN, prot.hidden, null);
    }

    /**
     * Writes an unsigned short count of stored keys, then for each key its ordinal and, for most
     * ordinals, an unsigned short size followed by the payload.
     */
    public void write(BinaryWriter writer) throws IOException {
        // Shared across loop iterations by the byte-sized numeric and boolean cases.
        int value = 0;
        // values map
        writer.writeUnsignedShort(keys().size());
        for (Iterator it = keys().iterator(); it.hasNext();) {
            StyleKey key = (StyleKey)it.next();
            int keyId = key.ordinal();
            writer.writeUnsignedShort(keyId);
            switch (keyId) {
                // Integer or Short values, written under size 5 as a single byte holding the low
                // eight bits, so 300 is written as 44.
                case 0:
                case 15:
                case 16:
                case 17:
                case 19:
                case 34:
                case 35:
                case 37:
                {
                    Object valObj = get(key);
                    if (valObj instanceof Integer) {
                        value = ((Integer)get(key)).intValue();
                    } else if (valObj instanceof Short) {
                        value = ((Short)get(key)).shortValue();
                    }
                    writer.writeUnsignedShort(5);
                    writer.writeByte2((byte)value);
                    break;
                }

                case 1:
                case 2:
                case 5:
                {
                    // Colors are written under size 12 in the ColorWriter encoding.
                    ColorRecord color = (ColorRecord)get(key);
                    writer.writeUnsignedShort(12);
                    ColorWriter.write(writer, color);
                    break;
                }

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                {
                    // Borders are written under size 14: the color first, then the style as an
                    // unsigned short.
                    BorderStyle borderStyle = (BorderStyle)get(key);
                    ColorRecord color = borderStyle.getColor();
                    int style = borderStyle.getStyle();
                    writer.writeUnsignedShort(14);
                    ColorWriter.write(writer, color);
                    writer.writeUnsignedShort(style);
                    break;
                }

                // Unlike the boolean ordinals further down, these emit no size or payload after
                // the key id, yet the cast still throws ClassCastException on a non-Boolean value.
                case 13:
                case 14:
                {
                    // boolean values that are not written
                    ((Boolean)get(key)).booleanValue();
                    break;
                }

                case 18:
                case 27:
                case 41:
                case 42:
                {
                    // Short values go out under size 6 as a signed short.
                    short shortValue = ((Short)get(key)).shortValue();
                    writer.writeUnsignedShort(6);
                    writer.writeShort((short)shortValue);
                    break;
                }

                case 20:
                case 21:
                case 22:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 43:
                case 44:
                {
                    // Booleans become a size-5 entry whose byte is 1 for true and 0 for false.
                    value = ((Boolean)get(key)).booleanValue() ? 1 : 0;
                    writer.writeUnsignedShort(5);
                    writer.writeByte2((byte)value);
                    break;
                }

                case 24:
                case 38:
                {
                    String str = (String)get(key);
                    int length = str.length();
                    // Size is 6 plus twice the character count. Then come the count and each UTF-16
                    // unit as a short, e.g. "Arial" writes 16, 5, then five shorts.
                    writer.writeUnsignedShort(6 + 2 * length);
                    writer.writeUnsignedShort(length);
                    for (int i = 0; i < length; i++) {
                        writer.writeShort((short)str.charAt(i));
                    }
                    break;
                }

                case 25:
                {
                    // Bold is written as a weight under size 6: 700 when true, 400 when false.
                    boolean isBold = ((Boolean)get(key)).booleanValue();
                    writer.writeUnsignedShort(6);
                    writer.writeShort((short)(isBold ? 700 : 400));
                    break;
                }

                case 26:
                {
                    // The Integer is narrowed to a short under size 6, so only its low 16 bits
                    // survive.
                    int intValue = ((Integer)get(key)).intValue();
                    writer.writeUnsignedShort(6);
                    writer.writeShort((short)intValue);
                    break;
                }

                case 36:
                {
                    // The only four-byte integer entry: size 8, then the int.
                    int intValue = ((Integer)get(key)).intValue();
                    writer.writeUnsignedShort(8);
                    writer.writeInt(intValue);
                    break;
                }

                // Any other ordinal writes just its key id.
                default:
                    break;
            }
        }
    }
}
