/*
 * Writes one pivot field and its items in two encodings: an XML pivotField element through
 * XmlWriter, and a run of typed binary records through BinaryWriter. Both entry points call
 * prepare on the field before any getter is read. They then emit the field's attributes, its item
 * list and a sort-type step, in that order. The XML path maps the numeric codes for item type,
 * axis and sort type to names, while the binary path packs the same booleans into bit fields.
 * Items are read by index from the field's token list, each as a PivotItem.
 */
package com.selnotia.pivot;

import com.selnotia.sheet.BinaryWriter;
import com.selnotia.core.XmlWriter;

import java.io.IOException;

import com.selnotia.chart.ref.FormulaTokenList;
public class PivotFieldSerializer {
    public PivotFieldSerializer() {
    }

    /**
     * writeFieldAttributes runs before writeItems, so every pivotField attribute comes before the
     * items child that writeItems opens, and endElement closes pivotField after that optional
     * block.
     */
    protected void writeXml(FormulaTokenList field, XmlWriter xml) throws IOException, PivotException {
        xml.startElement("pivotField");
        field.prepare();
        writeFieldAttributes(field, xml);
        writeItems(field, xml);
        writeSortEmpty(field, xml);
        xml.endElement();
    }

    private void writeSortEmpty(FormulaTokenList field, XmlWriter xml) throws IOException {
        // nothing is written for the sort type here
        if (field.getSortType() != 0) {
        }
    }

    /**
     * Writes an items child only when the token list is non-empty and returns whether it did; with
     * a size of zero or less nothing is emitted and false is returned. The count attribute is
     * passed with 0 as its default, and each item becomes one item element in token-list order.
     */
    private boolean writeItems(FormulaTokenList field, XmlWriter xml) throws IOException, PivotException {
        int count = field.getTokenListSize();
        if (count > 0) {
            xml.startElement("items");
            xml.writeAttribute("count", count, 0);
            for (int i = 0; i < count; i++) {
                PivotItem item = field.getTokenAtIndex(i);
                xml.startElement("item");
                // Each attribute is passed together with a default value: n with null, the
                // booleans with false except sd and e with true, and x with -1.
                xml.writeAttribute("n", item.getCustomName(), null);
                int type = item.getItemType();
                // Type 0 items get no t attribute; other types are named through aggregateName, so
                // type 2 gives t="sum".
                if (type != 0) {
                    xml.writeAttribute("t", aggregateName(type));
                }
                xml.writeAttribute("h", item.isHidden(), false);
                xml.writeAttribute("s", item.hasStringValue(), false);
                xml.writeAttribute("sd", item.isShowDetails(), true);
                xml.writeAttribute("f", item.isFormula(), false);
                xml.writeAttribute("m", item.isMissing(), false);
                xml.writeAttribute("c", item.hasChildItems(), false);
                xml.writeAttribute("x", item.getIndex(), -1);
                xml.writeAttribute("d", item.isExpanded(), false);
                xml.writeAttribute("e", item.isDrillAcross(), true);
                xml.endElement();
            }
            xml.endElement();
            return true;
        }
        return false;
    }

    /**
     * Maps an item type code from 0 to 14 to its name, for example 8 to "count" and 13 to "grand";
     * codes outside that range give null. writeItems calls it only for nonzero codes.
     */
    private String aggregateName(int type) {
        switch (type) {
            case 0:
                return "data";
            case 1:
                return "default";
            case 2:
                return "sum";
            case 3:
                return "countA";
            case 4:
                return "avg";
            case 5:
                return "max";
            case 6:
                return "min";
            case 7:
                return "product";
            case 8:
                return "count";
            case 9:
                return "stdDev";
            case 10:
                return "stdDevP";
            case 11:
                return "var";
            case 12:
                return "varP";
            case 13:
                return "grand";
            case 14:
                return "blank";
            default:
                return null;
        }
    }

    /**
     * Axis codes are single bits: 1 for row, 2 for column, 4 for page and 8 for values, with 0 for
     * none; any other value, including a combination such as 3, gives null.
     */
    private String axisName(int axis) {
        switch (axis) {
            case 0:
                return "axisNone";
            case 1:
                return "axisRow";
            case 2:
                return "axisCol";
            case 4:
                return "axisPage";
            case 8:
                return "axisValues";
            default:
                return null;
        }
    }

    private void writeFieldAttributes(FormulaTokenList field, XmlWriter xml) throws IOException {
        xml.writeAttribute("name", field.getName(), null);
        int axis = field.getAxis();
        // Axis 0 and axis 8 produce no axis attribute, so only codes 1, 2 and 4 reach axisName
        // here; for example axis 2 writes axis="axisCol".
        if (!(axis == 0 || axis == 8)) {
            xml.writeAttribute("axis", axisName(axis));
        }
        xml.writeAttribute("dataField", field.isDataField(), false);
        xml.writeAttribute("subtotalCaption", field.getSubtotalCaption(), null);
        xml.writeAttribute("showDropDowns", field.isShowDropDowns(), true);
        xml.writeAttribute("hiddenLevel", field.isHiddenLevel(), false);
        xml.writeAttribute("uniqueMemberProperty", field.getUniqueMemberProperty(), null);
        xml.writeAttribute("compact", field.isCompact(), true);
        xml.writeAttribute("allDrilled", field.isAllDrilled(), false);
        // numFmtId is the legacy index of the field's number format, or 0 when the field has none,
        // and 0 is also the default passed with it.
        xml.writeAttribute("numFmtId", field.getNumberFormat() != null ? field.getNumberFormat().getLegacyNewIndex() : 0, 0);
        xml.writeAttribute("outline", field.isOutline(), true);
        xml.writeAttribute("subtotalTop", field.isSubtotalTop(), true);
        xml.writeAttribute("dragToRow", field.isDragToRow(), true);
        xml.writeAttribute("dragToCol", field.isDragToCol(), true);
        xml.writeAttribute("multipleItemSelectionAllowed", field.isMultipleItemSelectionAllowed(), false);
        xml.writeAttribute("dragToPage", field.isDragToPage(), true);
        xml.writeAttribute("dragToData", field.isDragToData(), true);
        xml.writeAttribute("dragOff", field.isDragOff(), true);
        xml.writeAttribute("showAll", field.isShowAll(), true);
        xml.writeAttribute("insertBlankRow", field.isInsertBlankRow(), false);
        xml.writeAttribute("serverField", field.isServerField(), false);
        xml.writeAttribute("insertPageBreak", field.isInsertPageBreak(), false);
        // autoShow is kept in a local because it also decides, further down, whether rankBy is
        // written.
        boolean autoShow = field.isAutoShow();
        xml.writeAttribute("autoShow", autoShow, false);
        xml.writeAttribute("topAutoShow", field.isTopAutoShow(), true);
        xml.writeAttribute("hideNewItems", field.isHideNewItems(), false);
        xml.writeAttribute("measureFilter", field.isMeasureFilter(), false);
        xml.writeAttribute("includeNewItemsInFilter", field.isIncludeNewItemsInFilter(), false);
        xml.writeAttribute("itemPageCount", field.getItemPageCount(), 10);
        int sortType = field.getSortType();
        // Sort type 0 writes no sortType attribute, so sortTypeName is reached here only with 1
        // (ascending) or 2 (descending).
        if (sortType != 0) {
            xml.writeAttribute("sortType", sortTypeName(sortType));
        }
        xml.writeAttribute("dataSourceSort", field.isDataSourceSort(), false);
        xml.writeAttribute("nonAutoSortDefault", field.isNonAutoSortDefault(), false);
        // rankBy has no default and is written only for auto-show fields; the binary header writes
        // it in every case.
        if (autoShow) {
            xml.writeAttribute("rankBy", field.getRankBy());
        }
        xml.writeAttribute("defaultSubtotal", field.isDefaultSubtotal(), true);
        xml.writeAttribute("sumSubtotal", field.isSumSubtotal(), false);
        xml.writeAttribute("countASubtotal", field.isCountASubtotal(), false);
        xml.writeAttribute("avgSubtotal", field.isAvgSubtotal(), false);
        xml.writeAttribute("maxSubtotal", field.isMaxSubtotal(), false);
        xml.writeAttribute("minSubtotal", field.isMinSubtotal(), false);
        xml.writeAttribute("productSubtotal", field.isProductSubtotal(), false);
        xml.writeAttribute("countSubtotal", field.isCountSubtotal(), false);
        xml.writeAttribute("stdDevSubtotal", field.isStdDevSubtotal(), false);
        xml.writeAttribute("stdDevPSubtotal", field.isStdDevPSubtotal(), false);
        xml.writeAttribute("varSubtotal", field.isVarSubtotal(), false);
        xml.writeAttribute("varPSubtotal", field.isVarPSubtotal(), false);
        xml.writeAttribute("showPropCell", field.isShowPropCell(), false);
        xml.writeAttribute("showPropTip", field.isShowPropTip(), false);
    }

    /**
     * Returns null for any code other than 0, 1 or 2.
     */
    private String sortTypeName(int type) {
        switch (type) {
            case 0:
                return "manual";
            case 1:
                return "ascending";
            case 2:
                return "descending";
            default:
                return null;
        }
    }

    /**
     * Each setRecordType is followed by that record's fields and a flushBuffer. The header bytes
     * from writeBinaryHeader therefore belong to record 285, the item records come between it and
     * record 286, and nothing is written into 286 before it is flushed.
     */
    protected void writeBinary(FormulaTokenList field, BinaryWriter writer) throws IOException {
        field.prepare();
        // record 285 opens the field, 286 closes it
        writer.setRecordType(285);
        writeBinaryHeader(field, writer);
        writer.flushBuffer();
        writeBinaryItems(field, writer);
        writeBinaryEmpty(field, writer);
        writer.setRecordType(286);

        writer.flushBuffer();
    }

    /**
     * Lays out the header as an axis byte, a 16-bit subtotal flag word, an 8-bit field flag byte,
     * a 32-bit number format index, two 16-bit flag words, then item page count and rankBy as
     * 32-bit ints. Up to three strings follow, and flags2 records which ones are present. Unlike
     * the XML path, axis, itemPageCount and rankBy are written whatever their values.
     */
    private void writeBinaryHeader(FormulaTokenList field, BinaryWriter writer) throws IOException {
        // The axis code is narrowed to a byte, so codes 0 to 8 pass unchanged.
        byte axis = (byte) field.getAxis();
        int flags1 = 0;
        byte flags2 = 0;
        int numFmt = field.getNumberFormat() != null ? field.getNumberFormat().getLegacyNewIndex() : 0;
        int flags3 = 0;
        int flags4 = 0;
        int itemPageCount = field.getItemPageCount();
        int rankBy = field.getRankBy();
        String str = field.getName();
        String subtotalCaption = field.getSubtotalCaption();
        String uniqueName = field.getUniqueMemberProperty();
        // flags1 holds one bit per subtotal function, in the same order as the XML attributes,
        // from default (1) to varP (2048); a field with default and sum subtotals gets 1 | 2 = 3.
        if (field.isDefaultSubtotal()) {
            flags1 |= 1;
        }
        if (field.isSumSubtotal()) {
            flags1 |= 2;
        }
        if (field.isCountASubtotal()) {
            flags1 |= 4;
        }
        if (field.isAvgSubtotal()) {
            flags1 |= 8;
        }
        if (field.isMaxSubtotal()) {
            flags1 |= 16;
        }
        if (field.isMinSubtotal()) {
            flags1 |= 32;
        }
        if (field.isProductSubtotal()) {
            flags1 |= 64;
        }
        if (field.isCountSubtotal()) {
            flags1 |= 128;
        }
        if (field.isStdDevSubtotal()) {
            flags1 |= 256;
        }
        if (field.isStdDevPSubtotal()) {
            flags1 |= 512;
        }
        if (field.isVarSubtotal()) {
            flags1 |= 1024;
        }
        if (field.isVarPSubtotal()) {
            flags1 |= 2048;
        }
        // flags2 is a Java byte, so bit 128 for data-source sort makes it negative, but each cast
        // keeps exactly the low eight bits passed to writeByte2.
        if (field.isAllDrilled()) {
            flags2 = (byte) (flags2 | 1);
        }

        boolean drilled = (flags2 & 2) != 0;
        if (field.isHiddenLevel()) {
            flags2 = (byte) (flags2 | 4);
        }
        boolean hasUniqueName = uniqueName != null;
        if (hasUniqueName) {
            flags2 = (byte) (flags2 | 8);
        }
        if (field.isCompact()) {
            flags2 = (byte) (flags2 | 16);
        }
        // Bits 32 and 64 mark a non-null name and a non-null subtotal caption and are read back
        // into barNet and barNetTot; a field with both has 96 set in flags2, and both strings
        // follow the fixed fields.
        if (str != null) {
            flags2 = (byte) (flags2 | 32);
        }
        if (subtotalCaption != null) {
            flags2 = (byte) (flags2 | 64);
        }
        boolean barNet = (flags2 & 32) != 0;
        boolean barNetTot = (flags2 & 64) != 0;
        if (field.isDataSourceSort()) {
            flags2 = (byte) (flags2 | 128);
        }
        // flags3 holds the drag, show and layout bits. Bit 0x400 is never set here,
        // so the value stays within an unsigned short.
        if (field.isDragToRow()) {
            flags3 |= 1;
        }
        if (field.isDragToCol()) {
            flags3 |= 2;
        }
        if (field.isDragToPage()) {
            flags3 |= 4;
        }
        if (field.isDragOff()) {
            flags3 |= 8;
        }
        if (field.isDragToData()) {
            flags3 |= 16;
        }
        if (field.isShowAll()) {
            flags3 |= 32;
        }
        if (field.isOutline()) {
            flags3 |= 64;
        }
        if (field.isInsertBlankRow()) {
            flags3 |= 128;
        }
        if (field.isSubtotalTop()) {
            flags3 |= 256;
        }
        if (field.isServerField()) {
            flags3 |= 512;
        }
        if (field.isInsertPageBreak()) {
            flags3 |= 0x800;
        }
        boolean sharedItems = (flags3 & 0x1000) != 0;
        // A sorted field sets fAutoSort (0x1000), an ascending one fAscendSort (8192) as well.
        if (field.getSortType() != 0) {
            flags3 |= 0x1000;
        }
        if (field.getSortType() == 1) {
            flags3 |= 8192;
        }
        if (field.isAutoShow()) {
            flags3 |= 16384;
        }
        if (field.isTopAutoShow()) {
            flags3 |= 32768;
        }
        // flags4 collects the new-item, filter, selection, sort-default and property-display bits,
        // from 1 through 64.
        if (field.isHideNewItems()) {
            flags4 |= 1;
        }
        if (field.isIncludeNewItemsInFilter()) {
            flags4 |= 2;
        }
        if (field.isMeasureFilter()) {
            flags4 |= 4;
        }
        if (field.isMultipleItemSelectionAllowed()) {
            flags4 |= 8;
        }
        if (field.isNonAutoSortDefault()) {
            flags4 |= 16;
        }
        if (field.isShowPropCell()) {
            flags4 |= 32;
        }
        if (field.isShowPropTip()) {
            flags4 |= 64;
        }
        boolean autoSort = (flags4 & 0x80) != 0;
        boolean nonAutoSort = (flags4 & 0x100) != 0;
        writer.writeByte2(axis);
        writer.writeUnsignedShort(flags1);
        writer.writeByte2(flags2);
        writer.writeInt(numFmt);
        writer.writeUnsignedShort(flags3);
        writer.writeUnsignedShort(flags4);
        writer.writeInt(itemPageCount);
        writer.writeInt(rankBy);
        // name and caption are only written when their flag bits are set
        if (barNet) {
            writer.writeUnicodeString(str);
        }
        if (barNetTot) {
            writer.writeUnicodeString(subtotalCaption);
        }
        // The unique member property is the last string, and bit 8 of flags2 marks its presence.
        if (hasUniqueName) {
            writer.writeUnicodeString(uniqueName);
        }
    }

    /**
     * Writes nothing and returns false for an empty list. Otherwise the items sit between a 283
     * record that carries the count and a 284 record with no payload, and each item is a 282
     * record followed by a 281 record with no payload.
     */
    private boolean writeBinaryItems(FormulaTokenList field, BinaryWriter writer) throws IOException {
        int count = field.getTokenListSize();
        if (count <= 0) {
            return false;
        }
        writer.setRecordType(283);
        writer.writeInt(count);
        writer.flushBuffer();
        for (int i = 0; i < count; i++) {
            PivotItem item = field.getTokenAtIndex(i);
            byte type = (byte) item.getItemType();
            int flags = 0;
            int index = item.getIndex();
            String name = item.getCustomName();
            // Items with a nonzero type are written with index -1 and without the expanded bit,
            // whatever the item holds.
            if (type != 0) {
                index = -1;
            }
            if (item.isHidden()) {
                flags = 0 | 1;
            }
            // This bit is the inverse of the XML sd attribute: it is set when details are not
            // shown.
            if (!item.isShowDetails()) {
                flags |= 2;
            }
            if (item.isFormula()) {
                flags |= 4;
            }
            if (item.isMissing()) {
                flags |= 8;
            }
            // For example, a hidden type-0 item with a custom name and hidden details gets flags 1
            // | 2 | 16 = 19, and its name is written after the index.
            boolean hasName = name != null;
            if (hasName) {
                flags |= 16;
            }
            boolean detailed = item.isExpanded();
            if (type != 0) {
                detailed = false;
            }
            if (detailed) {
                flags |= 32;
            }
            if (item.hasChildItems()) {
                flags |= 64;
            }
            if (item.isDrillAcross()) {
                flags |= 128;
            }
            boolean rtl = (flags & 256) != 0;
            writer.setRecordType(282);
            writer.writeByte2(type);
            writer.writeUnsignedShort(flags);
            writer.writeInt(index);
            if (hasName) {
                writer.writeString(name);
            }
            writer.flushBuffer();
            writer.setRecordType(281);
            writer.flushBuffer();
        }
        writer.setRecordType(284);
        writer.flushBuffer();
        return true;
    }

    private void writeBinaryEmpty(FormulaTokenList field, BinaryWriter writer) throws IOException {
        // nothing is written for the sort type here
        if (field.getSortType() != 0) {
        }
    }
}
