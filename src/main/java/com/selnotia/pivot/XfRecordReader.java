/*
 * Reads a pivot field and its items from a BiffReader into a FormulaTokenList. readRecords first
 * reads the field record: applyDefaults resets each setting and readXf overwrites them from fixed
 * fields, flag bits and optional strings. It then walks the following records, adding one item per
 * 282 record and checking the item count at 284, until it reaches 286 or the end marker -1. Every
 * read advances the shared input, so the order of reads must match the record layout exactly.
 */
package com.selnotia.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.common.CorruptFileException;
import com.selnotia.sheet.BiffReader;

import java.io.IOException;

import org.w3c.dom.Element;

import com.selnotia.chart.ref.FormulaTokenList;
public class XfRecordReader {

    private final PivotCacheReader2 cacheReader;
    /**
     * Shared cursor: each read advances it, and readRecords moves it from record to record.
     */
    private BiffReader input;

    public XfRecordReader(PivotCacheReader2 cacheReader, BiffReader input) {
        this.cacheReader = cacheReader;
        this.input = input;
    }

    private void applyDefaults(FormulaTokenList t) {

        // Gives each setting a value before readXf sets it again from the record.
        t.setDataField(false);
        t.setShowDropDowns(true);
        t.setHiddenLevel(false);
        t.setCompact(true);
        t.setAllDrilled(false);
        t.setOutline(true);
        t.setSubtotalTop(true);
        t.setDragToRow(true);
        t.setDragToCol(true);
        t.setMultipleItemSelectionAllowed(false);
        t.setDragToPage(true);
        t.setDragToData(true);
        t.setDragOff(true);
        t.setShowAll(true);
        t.setInsertBlankRow(false);
        t.setServerField(false);
        t.setInsertPageBreak(false);
        t.setAutoShow(false);
        t.setTopAutoShow(true);
        t.setHideNewItems(false);
        t.setMeasureFilter(false);
        t.setIncludeNewItemsInFilter(false);
        t.setItemPageCount(10);
        t.setDataSourceSort(false);
        t.setNonAutoSortDefault(false);
        t.setDefaultSubtotal(true);
        t.setSumSubtotal(false);
        t.setCountASubtotal(false);
        t.setAvgSubtotal(false);
        t.setMaxSubtotal(false);
        t.setMinSubtotal(false);
        t.setProductSubtotal(false);
        t.setCountSubtotal(false);
        t.setStdDevSubtotal(false);
        t.setStdDevPSubtotal(false);
        t.setVarSubtotal(false);
        t.setVarPSubtotal(false);
        t.setShowPropCell(false);
        t.setShowPropTip(false);

    }

    private void readXf(FormulaTokenList t, Element e) throws CorruptFileException, IOException {
        applyDefaults(t);
        // Fixed part of the field record, read in this order: byte, short, byte, int, short,
        // short, int, int, which is 20 bytes in all.
        byte xfindex = input.readByte();
        short flags1 = input.readShort();
        byte flags2 = input.readByte();
        int halign = input.readInt();
        short flags3 = input.readShort();
        short flags4 = input.readShort();
        int outlevel = input.readInt();
        int icvar = input.readInt();
        // Bits 0x1 to 0x800 of the first flag short are the subtotal switches applied at the end
        // of this method.
        boolean fl0 = (flags1 & 0x1) != 0;
        boolean fl1 = (flags1 & 0x2) != 0;
        boolean fl2 = (flags1 & 0x4) != 0;
        boolean fl3 = (flags1 & 0x8) != 0;
        boolean fl4 = (flags1 & 0x10) != 0;
        boolean fl5 = (flags1 & 0x20) != 0;
        boolean fl6 = (flags1 & 0x40) != 0;
        boolean fl7 = (flags1 & 0x80) != 0;
        boolean fl8 = (flags1 & 0x100) != 0;
        boolean fl9 = (flags1 & 0x200) != 0;
        boolean fl10 = (flags1 & 0x400) != 0;
        boolean fl11 = (flags1 & 0x800) != 0;
        boolean fl12 = (flags2 & 0x1) != 0;
        boolean fl13 = (flags2 & 0x2) != 0;
        boolean fl14 = (flags2 & 0x4) != 0;
        boolean fl15 = (flags2 & 0x8) != 0;
        boolean fl16 = (flags2 & 0x10) != 0;
        boolean fl17 = (flags2 & 0x20) != 0;
        boolean fl18 = (flags2 & 0x40) != 0;
        boolean fl19 = (flags2 & 0x80) != 0;
        boolean fl20 = (flags3 & 0x1) != 0;
        boolean fl21 = (flags3 & 0x2) != 0;
        boolean fl22 = (flags3 & 0x4) != 0;
        boolean fl23 = (flags3 & 0x8) != 0;
        boolean fl24 = (flags3 & 0x10) != 0;
        boolean fl25 = (flags3 & 0x20) != 0;
        boolean fl26 = (flags3 & 0x40) != 0;
        boolean fl27 = (flags3 & 0x80) != 0;
        boolean fl28 = (flags3 & 0x100) != 0;
        boolean fl29 = (flags3 & 0x200) != 0;
        boolean fl31 = (flags3 & 0x800) != 0;
        boolean fl32 = (flags3 & 0x1000) != 0;
        boolean fl33 = (flags3 & 0x2000) != 0;
        boolean fl34 = (flags3 & 0x4000) != 0;
        boolean fl35 = (flags3 & 0x8000) != 0;
        boolean ff0 = (flags4 & 0x1) != 0;
        boolean ff1 = (flags4 & 0x2) != 0;
        boolean ff2 = (flags4 & 0x4) != 0;
        boolean ff3 = (flags4 & 0x8) != 0;
        boolean ff4 = (flags4 & 0x10) != 0;
        boolean ff5 = (flags4 & 0x20) != 0;
        boolean ff6 = (flags4 & 0x40) != 0;
        boolean ff7 = (flags4 & 0x80) != 0;
        boolean ff8 = (flags4 & 0x100) != 0;
        // Optional strings follow the fixed part in this order: name, subtotal caption, unique
        // member property, each as an int length and its characters; only those whose flag is set
        // are present.
        if (fl17) {
            int length = input.readInt();
            t.setName(input.readChars((TextBuffer) null, 0, length));
        }
        if (fl18) {
            int length = input.readInt();
            ArrayFormula to = input.readChars((TextBuffer) null, 0, length);
            // A null read gives an empty string here and below; the name above is passed on as
            // read.
            t.setSubtotalCaption(to != null ? to.toString() : "");
        }
        if (fl15) {
            int length = input.readInt();
            ArrayFormula to = input.readChars((TextBuffer) null, 0, length);
            t.setUniqueMemberProperty(to != null ? to.toString() : "");
        }
        // The axis byte also marks a data field, but only when it is exactly 8; 9 maps to axis 1
        // and is not a data field.
        t.setAxis(toAxis(xfindex));
        t.setDataField(xfindex == 8);
        t.setShowDropDowns(ff7);
        t.setHiddenLevel(fl14);
        t.setCompact(fl16);
        t.setAllDrilled(fl12);
        // halign, outlevel and icvar are stored as the number format id, the item page count and
        // the rank-by value.
        t.setNumFmtId(halign);
        t.setOutline(fl26);
        t.setSubtotalTop(fl28);
        t.setDragToRow(fl20);
        t.setDragToCol(fl21);
        t.setMultipleItemSelectionAllowed(ff3);
        t.setDragToPage(fl22);
        t.setDragToData(fl24);
        t.setDragOff(fl23);
        t.setShowAll(fl25);
        t.setInsertBlankRow(fl27);
        t.setServerField(fl29);
        t.setInsertPageBreak(fl31);
        t.setAutoShow(fl34);
        t.setTopAutoShow(fl35);
        t.setHideNewItems(ff0);
        t.setMeasureFilter(ff2);
        t.setIncludeNewItemsInFilter(ff1);
        t.setItemPageCount(outlevel);
        // Sorted (fl32), ascending (1) when fl33 is set, else descending (2); 0 unsorted.
        t.setSortType(fl32 ? (fl33 ? 1 : 2) : 0);
        t.setDataSourceSort(fl19);
        t.setNonAutoSortDefault(ff4);
        t.setRankBy(icvar);
        t.setDefaultSubtotal(fl0);
        t.setSumSubtotal(fl1);
        t.setCountASubtotal(fl2);
        t.setAvgSubtotal(fl3);
        t.setMaxSubtotal(fl4);
        t.setMinSubtotal(fl5);
        t.setProductSubtotal(fl6);
        t.setCountSubtotal(fl7);
        t.setStdDevSubtotal(fl8);
        t.setStdDevPSubtotal(fl9);
        t.setVarSubtotal(fl10);
        t.setVarPSubtotal(fl11);
        t.setShowPropCell(ff5);
        t.setShowPropTip(ff6);

    }

    // maps the lowest set bit of the axis flags to the axis value
    private short toAxis(int v) {
        // Bits are tested from the lowest up, so 6 gives 2 and 12 gives 4; a value with none of
        // the four low bits set gives 0.
        if ((v & 0x1) != 0) {
            return 1;
        } else if ((v & 0x2) != 0) {
            return 2;
        } else if ((v & 0x4) != 0) {
            return 4;
        } else if ((v & 0x8) != 0) {
            return 8;
        } else {
            return 0;
        }
    }

    public FormulaTokenList readRecords(FormulaTokenList t, Element e) throws BookException, IOException {
        readXf(t, e);
        // Item count from the latest 283 record; it is 0 until one is read, so a 284 before any
        // 283 requires an empty list.
        int fFieldIndex = 0;
        while (true) {
            // Each pass moves to the next record before its id is read.
            input.nextRecord();
            int rid = input.getRecordId();
            switch (rid) {
                // -1 ends the input and 286 ends the field; both return the list as filled so far.
                case -1:
                    return t;
                case 281:
                // Records 281 and 460 are passed over without reading.
                case 460:
                    break;
                case 459:
                    // skipRecord reads nothing from the input.
                    skipRecord(t);
                    break;
                case 286:
                    return t;
                case 283:
                    fFieldIndex = input.readInt();
                    break;
                case 284:
                {
                    // A 284 ends the items that the last 283 counts (PivotFieldSerializer writes
                    // the field's item count there), so the field must hold that many.
                    if (fFieldIndex != t.getTokenListSize()) {
                        throw new AssertionError();
                    }
                    break;
                }
                case 282:
                {
                    readAttributes(t);
                    break;
                }
                default:
                    // Unknown ids are handed to dumpRecordId, and the loop goes on.
                    input.dumpRecordId(rid);
            }
        }
    }

    private void readAttributes(FormulaTokenList t) throws CorruptFileException, IOException, PivotException {
        // Item record: a byte, a flag short and an int index, then the name when bit 0x10 is set.
        byte b = input.readByte();
        short flags = input.readShort();
        int index = input.readInt();
        boolean fl0 = (flags & 0x1) != 0;
        boolean fl1 = (flags & 0x2) != 0;
        boolean fl2 = (flags & 0x4) != 0;
        boolean fl3 = (flags & 0x8) != 0;
        boolean fl4 = (flags & 0x10) != 0;
        boolean fl5 = (flags & 0x20) != 0;
        boolean fl6 = (flags & 0x40) != 0;
        boolean fl7 = (flags & 0x80) != 0;
        boolean fl8 = (flags & 0x100) != 0;
        if (index == 447) {
            index += 0;
        }
        // appendToken creates the item from the byte and the index; its name and flags are applied
        // afterwards.
        PivotItem item = t.appendToken(b, index);
        if (fl4) {
            int length = input.readInt();
            ArrayFormula f = input.readChars((TextBuffer) null, 0, length);
            item.setName(f != null ? f.toString() : "");
        }
        // Bit 0x1 hides the item, 0x4 marks a formula item and 0x8 a missing one.
        item.setHidden(fl0);
        // Details are shown when bit 0x2 is clear; the bits from 0x20 are expanded, child items
        // and drill across, as PivotFieldSerializer writes them.
        item.setShowDetails(!fl1);
        item.setFormula(fl2);
        item.setMissing(fl3);
        item.setExpanded(fl5);
        item.setChildItems(fl6);
        item.setDrillAcross(fl7);
    }

    private void skipRecord(FormulaTokenList t) throws CorruptFileException, IOException {
        // The condition is constant false, so the method neither reads nor checks anything.
        if (1 == 0) {
            throw new AssertionError();
        }
    }
}
