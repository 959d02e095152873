/*
 * Reads a binary pivot-table part into a SheetImpl by walking its record stream with one shared
 * BiffReader. readPivotTable opens the entry, loops over record ids and hands each opening record
 * to a helper. Most helpers keep pulling records from the same reader until their own closing id
 * or the end of the stream, then return so the outer loop carries on from there. The header helper
 * first resets the sheet to defaults, then decodes three flag words and resolves the cache
 * reference; an unresolved cache makes the whole read return null. The remaining helpers fill the
 * sheet's axes, page fields, data fields, formats and scopes, mostly by looking fields up by index
 * through getCellAt.
 */
package com.selnotia.sheet.pivot;

import com.selnotia.pivot.NumericValue;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.common.CorruptFileException;
import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.sheet.BiffReader;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.TableStyleEntry;
import com.selnotia.sheet.WorkbookReader;
import com.selnotia.storage.EntrySource;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.CellGroupLayout;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.pivot.PivotAreaReader2;
import com.selnotia.pivot.PivotAxis;
import com.selnotia.pivot.PivotCacheReader2;
import com.selnotia.pivot.PivotFormat;
import com.selnotia.pivot.SheetData;
import com.selnotia.pivot.XfRecordReader;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.XmlReaderBase;
/**
 * Calls on one instance must not overlap, because every helper reads from the single BiffReader
 * held here and readPivotTable only swaps its input stream.
 */
public class PivotTableReader {
	/**
	 * Supplies the dxf entries for format records and the number formats for data fields, looked
	 * up by the indexes stored in the stream.
	 */
	private final XmlReaderBase reader;
    /**
     * Resolves the cache index found in the header record to the SheetData attached to the sheet.
     */
    private final PivotCacheReader2 cacheReader;
    /**
     * Single cursor over the current part; every read here and in recordReader advances it, so
     * each helper must consume exactly the bytes its record holds or later records are misread.
     */
    private BiffReader biff;
    /**
     * Built over the same BiffReader, so reading a field's records through it moves the shared
     * stream position.
     */
    private XfRecordReader recordReader;

    /**
     * The BiffReader is tied to the model's book and the workbook reader, and the XfRecordReader
     * is built over that BiffReader, so both readers see one stream.
     */
    public PivotTableReader(WorkbookReader reader, SheetModel model, PivotCacheReader2 cacheReader) {
        this.reader = reader;
        this.cacheReader = cacheReader;
        this.biff = new BiffReader(model.book, reader);
        this.recordReader = new XfRecordReader(cacheReader, this.biff);
    }

    /**
     * Returns the filled sheet when the stream runs out, or null as soon as the header names a
     * cache that cacheReader cannot supply; the caller has to handle the null.
     */
    public SheetImpl readPivotTable(SheetImpl sheet, EntrySource parent, String path) throws BookException, IOException {
        InputStream is = parent.open(path);
        // The stream must be set before the first nextRecord call, since the loop below reads
        // record ids straight away.
        this.biff.setInput(is);

        while (true) {
            this.biff.nextRecord();
            int id = this.biff.getRecordId();

            // Id -1 marks the end of the stream, and only at that point is the sheet activated.
            if (id == -1) {
                sheet.activate();
                return sheet;
            }

            switch (id) {
                case 280:
                    // A false result means the cache lookup failed, so parsing stops with no
                    // further records read.
                    boolean ok = this.readTableHeader(sheet);
                    if (!ok) {
                        return null;
                    }
                    break;
                case 287:
                    this.readFieldRecords(sheet);
                    break;
                case 291:
                	this.readFields(sheet);
                    break;
                case 295:
                    this.readDataFields(sheet);
                    break;
                case 299:
                	readItemTable(true, sheet);
                    break;
                case 301:
                	readItemTable(false, sheet);
                    break;
                case 305:
                	this.readStyleEntries(sheet);
                    break;
                case 309:
                    this.readIndexList(true, sheet);
                    break;
                case 311:
                    this.readIndexList(false, sheet);
                    break;
                case 314:
                    this.readRange(sheet);
                    break;
                case 483:
                    this.readLayouts(sheet);
                    break;
                case 513:
                    this.readStringValue(sheet);
                    break;
                case 560:
                    this.readScopes(sheet);
                    break;
                // These ids are skipped without logging; any id with no case is passed to
                // dumpRecordId and otherwise ignored.
                case 310:
                case 312:
                case 313:
                case 315:
                    break;
                default:
                    this.biff.dumpRecordId(id);
            }

        }

    }

    /**
     * Reads the leading expected count, then, for each record 285, takes the sheet's next field
     * and lets XfRecordReader fill it from the following records. Record 288 closes the list.
     */
    private void readFieldRecords(SheetImpl sheet) throws BookException, IOException {
        int count = this.biff.readInt();
        while (true) {
            this.biff.nextRecord();
            int id = this.biff.getRecordId();

            if (id == -1) {
                return;
            }

            switch (id) {
                case 285:
                	FormulaTokenList field = sheet.nextField();
                    recordReader.readRecords(field, null);
                    break;
                case 286:
                    break;
                case 288:
                    // The expected count is checked against the sheet's whole cell count, not
                    // against the number of 285 records seen in this call. Reaching the end of the
                    // stream returns with no check.
                    if (count != sheet.cellCount()) {
                        throw new AssertionError();
                    }
                    return;
                default:
                    this.biff.dumpRecordId(id);
            }

        }

    }


    /**
     * The leading short is read only to step past it. A length-prefixed character string follows
     * and becomes the sheet's style name.
     */
    private void readStringValue(SheetImpl sheet) throws BookException, IOException {
        short unk = this.biff.readShort();
        boolean unkBool1 = (unk & 1) != 0;
        boolean unkBool2 = (unk & 2) != 0;
        boolean unkBool3 = (unk & 4) != 0;
        boolean unkBool4 = (unk & 8) != 0;

        int length = this.biff.readInt();
        ArrayFormula value = this.biff.readChars((TextBuffer) null, 0, length);
        sheet.setStyleName(value);
    }

    /**
     * Returns false only when cacheIndex names a cache that cacheReader does not have; every other
     * field is copied onto the sheet regardless.
     */
    private boolean readTableHeader(SheetImpl sheet) throws BookException, IOException {
	    // int, int, int, byte, byte, byte, byte, int, int, int, int
        this.setDefaults(sheet);

    	// The cursor is taken before any bytes are read and only receives the auto-format id near
    	// the end.
    	SheetImpl.IndexTracker cursor = sheet.newCursor();
        boolean ok = true;

        // The fixed part is three flag ints, four single bytes and four ints, and it must be read
        // in exactly this order before the optional strings.
        int flag0 = this.biff.readInt();
        int flag1 = this.biff.readInt();
        int flag2 = this.biff.readInt();
        byte valueB = this.biff.readByte();
        byte valueC = this.biff.readByte();
        byte valueQ = this.biff.readByte();
        byte valueR = this.biff.readByte();
        int legacyIndex = this.biff.readInt();
        int indexDa = this.biff.readInt();
        int anchorRow = this.biff.readInt();
        int cacheIndex = this.biff.readInt();

        // For example, flag0 = 0x05000312 gives valueS = 0x12 = 18, sets flagE (0x100) and flagC
        // (0x200), and gives valueO = 5 from the top byte.
        byte valueS = (byte)(flag0 & 0x000000FF);
        boolean flagE = (flag0 & 0x00000100) != 0;
        boolean flagC = (flag0 & 0x00000200) != 0;
        boolean flagF = (flag0 & 0x00000400) != 0;
        boolean flagJ = (flag0 & 0x00000800) != 0;
        boolean flagL = (flag0 & 0x00001000) != 0;
        boolean flagK = (flag0 & 0x00002000) != 0;
        boolean flagG = (flag0 & 0x00004000) != 0;
        boolean flagH = (flag0 & 0x00010000) != 0;
        boolean flagI = (flag0 & 0x00100000) != 0;
        boolean flagAn = (flag0 & 0x00200000) != 0;
        boolean flagAo = (flag0 & 0x00400000) != 0;
        boolean flagAp = (flag0 & 0x00800000) != 0;
        // The 0x7F mask keeps the sign bit out, so valueO stays in 0..127, while that top bit is
        // read separately as flagZ.
        byte valueO = (byte)((flag0 & 0x7F000000) >> 24);
        boolean flagZ = (flag0 & 0x80000000) != 0;

        boolean flagAk = (flag1 & 0x00000001) != 0;
        boolean flagAl = (flag1 & 0x00000002) != 0;
        boolean flagO = (flag1 & 0x00000004) != 0;
        boolean flagM = (flag1 & 0x00000008) != 0;
        boolean flagN = (flag1 & 0x00000010) != 0;
        boolean flagR = (flag1 & 0x00000020) != 0;
        boolean flagO2 = (flag1 & 0x00000040) != 0;
        boolean flagAd = (flag1 & 0x00000080) != 0;
        boolean flagT = (flag1 & 0x00000100) != 0;
        boolean flagU = (flag1 & 0x00000200) != 0;
        boolean flagV = (flag1 & 0x00000400) != 0;
        boolean flagAm = (flag1 & 0x00000800) != 0;
        boolean flagS = (flag1 & 0x00001000) != 0;
        boolean flagW = (flag1 & 0x00002000) != 0;
        boolean flagP = (flag1 & 0x00004000) != 0;
        boolean flagX = (flag1 & 0x00008000) != 0;
        boolean flagQ = (flag1 & 0x00020000) != 0;
        boolean flagAj = (flag1 & 0x00040000) != 0;
        boolean flagAq = (flag1 & 0x00080000) != 0;
        boolean flagAq_ = (flag1 & 0x00100000) != 0;
        boolean flagAr = (flag1 & 0x00200000) != 0;
        boolean flagAr_ = (flag1 & 0x00400000) != 0;
        boolean flagAs = (flag1 & 0x00800000) != 0;
        boolean flagAk_ = (flag1 & 0x01000000) != 0;
        boolean flagR_ = (flag1 & 0x02000000) != 0;
        boolean flagAm_ = (flag1 & 0x04000000) != 0;
        boolean flagAl_ = (flag1 & 0x08000000) != 0;
        boolean flagAn_ = (flag1 & 0x10000000) != 0;
        boolean flagAo_ = (flag1 & 0x20000000) != 0;
        boolean flagY = (flag1 & 0x40000000) != 0;

        boolean flagAb = (flag2 & 0x00000001) != 0;
        boolean flagAc = (flag2 & 0x00000002) != 0;
        boolean flagAa = (flag2 & 0x00000004) != 0;
        boolean flagAe = (flag2 & 0x00000008) != 0;
        boolean flagAf = (flag2 & 0x00000010) != 0;
        boolean flagAi = (flag2 & 0x00000020) != 0;
        boolean flagAh = (flag2 & 0x00000040) != 0;
        boolean flagAg = (flag2 & 0x00000080) != 0;
        boolean flagAs_ = (flag2 & 0x00000100) != 0;
        boolean flagAt = (flag2 & 0x00000200) != 0;
        boolean flagAu = (flag2 & 0x00000400) != 0;
        boolean flagAv = (flag2 & 0x00000800) != 0;
        boolean flagAw = (flag2 & 0x00001000) != 0;
        boolean flagAx = (flag2 & 0x00004000) != 0;

        // When cacheIndex is -1 no lookup happens and ok stays true, so a header without a cache
        // still succeeds.
        if (cacheIndex != -1) {
            SheetData ptCache = this.cacheReader.get(cacheIndex);
            ok = ptCache != null;
            if (ok) {
                sheet.setCache(ptCache);
            }
        }

        // The name string is always present. Which of the later strings follow depends on the
        // flags, so they are read in this fixed order, each prefixed by its length.
        int length = this.biff.readInt();
        ArrayFormula value = this.biff.readChars((TextBuffer) null, 0, length);
        // A null from readChars is stored as an empty name, and the same holds for every optional
        // caption below.
        sheet.setName(value != null ? value.toString() : "");


        if (flagAq) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setDataCaption(value != null ? value.toString() : "");
        }

        if (flagAq_) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setGrandTotalCaption(value != null ? value.toString() : "");
        }

        // These two tests are inverted: the error and missing captions are present when their
        // flag2 bits are clear, 0x40 and 0x80 respectively.
        if (!flagAh) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setErrorCaption(value != null ? value.toString() : "");
        }

        if (!flagAg) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setMissingCaption(value != null ? value.toString() : "");
        }

        if (flagAr) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setPageStyle(value != null ? value.toString() : "");
        }

        if (flagAr_) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setPivotTableStyle(value != null ? value.toString() : "");
        }

        if (flagAs) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setVacatedStyle(value != null ? value.toString() : "");
        }

        if (flagY) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setTag(value != null ? value.toString() : "");
        }

        if (flagAv) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setColHeaderCaption(value != null ? value.toString() : "");
        }

        if (flagAu) {
            length = this.biff.readInt();
            value = this.biff.readChars((TextBuffer) null, 0, length);
            sheet.setRowHeaderCaption(value != null ? value.toString() : "");
        }

        // Only a byte value of exactly 1 turns on data on rows; any other value, including 2,
        // leaves it off.
        sheet.setDataOnRows(valueB == 1);
        sheet.setLegacyIndex(legacyIndex);
        // The auto-format id is narrowed to short, so only the low 16 bits of the stored int
        // survive.
        cursor.setAutoFormatId((short)indexDa);
        sheet.setApplyNumberFormats(flagAk_);
        sheet.setApplyBorderFormats(flagAl_);
        sheet.setApplyFontFormats(flagR_);
        sheet.setApplyPatternFormats(flagAn_);
        sheet.setApplyAlignmentFormats(flagAm_);
        sheet.setApplyWidthHeightFormats(flagAo_);
        sheet.setShowError(flagU);
        sheet.setShowMissing(flagV);
        sheet.setUpdatedVersion(valueQ);
        sheet.setMinRefreshableVersion(valueR);
        sheet.setShowItems(flagE);
        sheet.setDisableFieldList(flagF);
        sheet.setShowMultipleLabel(flagG);
        // Several settings are stored as the negation of their bit: data drop-down, drill, data
        // tips, headers, published, immersive, multiple field filters, field-list ascending sort
        // and custom list sort.
        sheet.setShowDataDropDown(!flagH);
        sheet.setShowDrill(!flagI);
        sheet.setPrintDrill(flagAn);
        sheet.setShowMemberPropertyTips(flagAo);
        sheet.setShowDataTips(!flagAp);
        sheet.setEnableWizard(flagN);
        sheet.setEnableDrill(flagR);
        sheet.setEnableFieldProperties(flagO2);
        sheet.setPreserveFormatting(flagAd);
        sheet.setUseAutoFormatting(flagT);
        sheet.setPageWrap((int)valueC);
        sheet.setPageOverThenDown(flagAm);
        sheet.setSubtotalHiddenItems(flagS);
        sheet.setRowGrandTotals(flagW);
        sheet.setColGrandTotals(flagP);
        sheet.setFieldPrintTitles(flagX);
        sheet.setItemPrintTitles(flagQ);
        sheet.setMergeItem(flagAj);
        sheet.setShowDropZones(flagAf);
        sheet.setCreatedVersion(valueS);
        sheet.setIndent(valueO);
        sheet.setShowEmptyRow(flagO);
        sheet.setShowEmptyCol(flagM);
        sheet.setShowHeaders(!flagZ);
        sheet.setCompact(flagAb);
        sheet.setOutline(flagAc);
        sheet.setOutlineData(flagAa);
        sheet.setCompactData(flagAe);
        sheet.setPublished(!flagAi);
        sheet.setGridDropZones(flagAf);
        sheet.setImmersive(!flagAs_);
        sheet.setMultipleFieldFilters(!flagAt);
        sheet.setChartFormat(anchorRow);
        sheet.setFieldListSortAscending(!flagAw);
        sheet.setCustomListSort(!flagAx);

        return ok;
    }

    /**
     * Sets a baseline on the sheet before any header byte is read, so the starting state does not
     * depend on what an earlier table left behind.
     */
    private void setDefaults(SheetImpl sheet) {
        sheet.setDataOnRows(false);
        sheet.setShowError(false);
        sheet.setShowMissing(true);
        sheet.setShowItems(true);
        sheet.setDisableFieldList(false);
        sheet.setShowMultipleLabel(true);
        sheet.setShowDataDropDown(true);
        sheet.setShowDrill(true);
        sheet.setPrintDrill(false);
        sheet.setShowMemberPropertyTips(true);
        sheet.setShowDataTips(true);
        sheet.setEnableWizard(true);
        sheet.setEnableDrill(true);
        sheet.setEnableFieldProperties(true);
        sheet.setPreserveFormatting(true);
        sheet.setUseAutoFormatting(false);
        sheet.setPageOverThenDown(false);
        sheet.setSubtotalHiddenItems(false);
        sheet.setRowGrandTotals(true);
        sheet.setColGrandTotals(true);
        sheet.setFieldPrintTitles(false);
        sheet.setItemPrintTitles(false);
        sheet.setMergeItem(false);
        sheet.setShowDropZones(true);
        sheet.setIndent(1);
        sheet.setShowEmptyRow(false);
        sheet.setShowEmptyCol(false);
        sheet.setShowHeaders(true);
        sheet.setCompact(true);
        sheet.setOutline(false);
        sheet.setOutlineData(false);
        sheet.setCompactData(true);
        sheet.setPublished(false);
        sheet.setGridDropZones(false);
        sheet.setImmersive(true);
        sheet.setMultipleFieldFilters(true);
        sheet.setFieldListSortAscending(false);
        sheet.setCustomListSort(true);

    }


    /**
     * Reads nine ints in one fixed order; the first four bound the source range and the other five
     * go, in read order, to the header, data and page-count setters.
     */
    private void readRange(SheetImpl sheet) throws BookException, IOException {
        int row0 = this.biff.readInt();
        int row1 = this.biff.readInt();
        int col0 = this.biff.readInt();
        int col1 = this.biff.readInt();
        int start = this.biff.readInt();
        int end = this.biff.readInt();
        int count = this.biff.readInt();
        int col = this.biff.readInt();
        int inc = this.biff.readInt();

        // The stream holds both rows before both columns, while CellSpan takes row, column, row,
        // column. For example, stored values 2, 10, 1, 4 produce CellSpan(2, 1, 10, 4).
        sheet.setSourceRange(new CellSpan(row0, col0, row1, col1));
        sheet.setFirstHeaderRow(start);
        sheet.setFirstDataRow(end);
        sheet.setFirstDataCol(count);
        sheet.setRowPageCount(col);
        sheet.setColPageCount(inc);
    }

    /**
     * Fills the row or column axis with the fields whose indexes follow the count. A negative
     * count or an index that resolves to nothing is treated as a corrupt file.
     */
    private void readIndexList(boolean isRowIndex, SheetImpl sheet) throws CorruptFileException, IOException {
        PivotAxis block = isRowIndex ? sheet.rowBlock() : sheet.colBlock();
        int indexCount = this.biff.readInt();

        if (indexCount < 0) {
            throw new CorruptFileException();
        }

        for (int i = 0; i < indexCount; ++i) {
            AbstractDrawingObject entry = null;
            int index = this.biff.readInt();
            // Index -2 stands for the data entry rather than a field, so it is taken from
            // getDataEntry instead of getCellAt.
            if (index == -2) {
                entry = sheet.getDataEntry();
            } else {
                entry = sheet.getCellAt(index);
            }

            if (entry == null) {
                throw new CorruptFileException();
            }

            block.add(entry);
        }

        // The check is against the axis's total size, not the number added in this call, so it
        // only passes when the axis was empty before this record.
        if (indexCount != block.size()) {
            throw new AssertionError();
        }

    }

    /**
     * Reads item rows for one axis. Record 297 opens an item and record 388 then lists its entries
     * at consecutive levels. The table count is only checked for being negative.
     */
    private void readItemTable(boolean isRowIndex, SheetImpl sheet) throws CorruptFileException, IOException {
        int tableCount = this.biff.readInt();

        if (tableCount < 0) {
            throw new CorruptFileException();
        }

        PivotAxis axis = isRowIndex ? sheet.rowBlock() : sheet.colBlock();
        PivotGroup item = null;
        int count = 0;
        int level = 0;
        while (true) {
            this.biff.nextRecord();
            int id = this.biff.getRecordId();

            if (id == -1) {
                return;
            }

            switch (id) {
                case 297:
                    // Reads two shorts and two ints: the item's level, its index, the number of
                    // entries that follow in record 388, and the data index passed to
                    // setDataIndex.
                    short levelX = this.biff.readShort();
                    short indexX = this.biff.readShort(); // itemIndex
                    count = this.biff.readInt();
                    int valueX = this.biff.readInt();
                    item = axis.getOrCreateItem(indexX);
                    level = 0;
                    // A negative stored level becomes 0 for the entry walk, but setLevel still
                    // receives the raw value.
                    if (levelX > 0) {
                        level = levelX;
                    }
                    item.setLevel(levelX);
                    item.setDataIndex(valueX);
                    break;
                case 300:
                case 302:
                    return;
                case 388:
                    // Entries take successive levels starting at the item's level. For example,
                    // level 1 with count 2 adds entries at levels 1 and 2, paired with axis.get(1)
                    // and axis.get(2).
                    for (int i = 0; i < count; ++i) {
                        int itemType = this.biff.readInt();
                        // The value 1048832 is stored as -5; every other type is passed on
                        // unchanged.
                        if (itemType == 1048832) {
                            itemType = -5;
                        }

                        // If 388 appears before any 297, count is still 0, so the loop never
                        // touches the null item. level is not reset here, so a second 388 for the
                        // same item carries on from the level where the first one stopped.
                        item.addEntry(level, itemType, axis.get(level));
                        ++level;
                    }
                    break;
                case 298:
                case 389:
                case 498:
                    break;
                default:
                    this.biff.dumpRecordId(id);
            }

        }

    }


    /**
     * Reads the page fields. Each record 289 appends the field at the stored index to the sheet's
     * page-field list, and record 292 closes the list.
     */
    private void readFields(SheetImpl sheet) throws BookException, IOException {
        int fieldCount = this.biff.readInt();
        if (fieldCount < 0) {
            throw new CorruptFileException();
        }

        CellGroupLayout list = sheet.getPageFields();
        while (true) {
            this.biff.nextRecord();
            int id = this.biff.getRecordId();

            if (id == -1) {
                break;
            }

            switch (id) {
                case 289:
                	// The record holds the field index, the selected item, the hierarchy value and
                	// a byte of presence bits, followed by up to two strings.
                	int indexA = this.biff.readInt();
                    int fieldSort = this.biff.readInt();
                    int fieldCount2 = this.biff.readInt();
                    byte boolByte = this.biff.readByte();

                    FormulaTokenList field = sheet.getCellAt(indexA);
                    list.add(field);

                    // A negative item, or the value 1048830, leaves the field's item unset; a
                    // negative hierarchy value likewise leaves setHier uncalled.
                    if(fieldSort>=0 && fieldSort != 1048830) field.setItem(fieldSort);
                    if(fieldCount2>=0) field.setHier(fieldCount2);

                    // Bit 0 and bit 1 each announce one trailing string. When both are set, the
                    // hierarchy name is read before the caption, matching their order in the
                    // stream.
                    boolean hasHierarchyName = (boolByte & 1) != 0;
                    boolean hasCaption = (boolByte & 2) != 0;

                    if(hasHierarchyName) {
                        field.setHierarchyName(this.biff.readString());
                    }
                    if(hasCaption) {
                        field.setCaption(this.biff.readString());
                    }
                    break;
                case 290:
                    break;
                case 292:
                    if (fieldCount != list.size()) {
                        throw new AssertionError();
                    }
                    return;
                default:
                    this.biff.dumpRecordId(id);
            }
        }

        // Reached only when the stream ends before record 292, so the count is checked on that
        // path as well.
        if (fieldCount != list.size()) {
            throw new AssertionError();
        }
    }

    /**
     * Reads the area records that follow a non-negative count until record 484 or the end of the
     * stream. Each 247 record is parsed into a fresh area so the stream moves past its contents.
     */
    private void readLayouts(SheetImpl sheet) throws BookException, IOException {
        TableStyleEntry block = null;
        int style = this.biff.readInt();

        if (style < 0) {
            throw new CorruptFileException();
        }

        // A new PivotAreaReader2 is made on every call but shares the BiffReader, so its reads
        // advance the same position.
        PivotAreaReader2 areaReader = new PivotAreaReader2(this.biff);

		while (true) {
			this.biff.nextRecord();
			int recordId = this.biff.getRecordId();
			if(recordId==-1){
				return;
			}

			switch (recordId) {
    			case 247:// Read Area
    			    com.selnotia.pivot.PivotArea area = sheet.newBuilder();
    			    areaReader.readArea(area, null);
    			    if (block != null) {
    			    	sheet.addBlock(block, area);
    			    }
    			    break;
    			case 484:
    				return;
    			case 481:// cases just pass through
    			case 482:
    				break;
    			default:
    				this.biff.dumpRecordId(recordId);
    				break;
			}
		}

    }

    /**
     * Reads areas for a NumericValue built on the data layer, plus the top-N settings that 559
     * records copy onto the last format. Record 561 or the end of the stream stops the loop.
     */
    private void readScopes(SheetImpl sheet) throws BookException, IOException {
        int scopeCount = this.biff.readInt();
        if (scopeCount < 0) {
            throw new CorruptFileException();
        }

        PivotAreaReader2 areaReader = new PivotAreaReader2(this.biff);
        NumericValue block = new NumericValue(sheet.getDataLayer());
        PivotScope scope = PivotScope.selection;
        PivotTopNType topN = PivotTopNType.none;
        int count = 0;

		while (true) {
			this.biff.nextRecord();
			int recordId = this.biff.getRecordId();

			switch (recordId) {
				case -1:
					return;
				case 247:
			        com.selnotia.pivot.PivotArea area = sheet.newBuilder();
				    areaReader.readArea(area,null);
				    sheet.addBlock(block,area);
				    break;
				case 558:
				    // Both ordinals index straight into the enum value arrays, so they must fall
				    // within each enum's range; count is kept for the next 559 record.
				    int ordinal = this.biff.readInt();
				    scope = PivotScope.values()[ordinal];
				    ordinal = this.biff.readInt();
				    topN = PivotTopNType.values()[ordinal];
				    count = this.biff.readInt();
				    break;
				case 559:
				    // Applies the last 558 values to the most recently added format. If no 558
				    // came first, the defaults selection, none and 0 are used, and the format's
				    // value must be a TopNSettings for the cast to succeed.
				    PivotFormat lastBlock = sheet.getFormatAt(sheet.getFormatCount()-1);
				    if (lastBlock!=null){
				    	TopNSettings v = ((TopNSettings)lastBlock.getValue());
				        v.count = count;
				        v.scope = scope;
				        v.topN = topN;
					}
				    break;
				case 561:
				    return;
				// The int is read only to step over it.
				case 641:
			        int flags = this.biff.readInt();
			        break;
				case 642:
				    break;
				default:
				    this.biff.dumpRecordId(recordId);
			}
		}
    }

    /**
     * Format records: a 303 record selects a dxf entry, and each later 247 area is attached to
     * that entry until another 303 arrives. Record 306 ends the list.
     */
    private void readStyleEntries(SheetImpl sheet) throws BookException, IOException {

        int count = this.biff.readInt();
        if (count < 0) {
            throw new CorruptFileException();
        }
        PivotAreaReader2 areaReader = new PivotAreaReader2(this.biff);

     	TableStyleEntry entry = null;
		while (true) {
			this.biff.nextRecord();
			int recordId = this.biff.getRecordId();

			switch (recordId) {
				case -1:
					return;
				case 247:
				    com.selnotia.pivot.PivotArea rule = sheet.newBuilder();
				    areaReader.readArea(rule,null);
				    // An area that comes before any 303 record is attached with a null entry.
				    sheet.addBlock(entry,rule);
				    break;
				// The low two bits of the short are taken into property, and the int is the dxf
				// index passed to reader.getDxf.
				case 303:
				    // short, int
					short flags = this.biff.readShort();
				    int stylePtIndex = this.biff.readInt();
				    int property = flags & 3;

                    entry = this.reader.getDxf(stylePtIndex);

				    break;
				case 306:
				    return;
				case 304:
				    break;
				default:
				    this.biff.dumpRecordId(recordId);
			}
		}

    }

    /**
     * Reads data fields from 293 records into the sheet's data items, validates the count, and
     * closes on record 296 or the end of the stream.
     */
    private void readDataFields(SheetImpl sheet) throws CorruptFileException, IOException {

        ItemSet blocks = sheet.getDataItems();
        int dataCount = this.biff.readInt();
        if (dataCount < 0) {
            throw new CorruptFileException();
        }

        while (true) {
            this.biff.nextRecord();
            int retA = this.biff.getRecordId();


            if (retA != -1) {
                switch (retA) {
                case 293:
                    int fieldIndex = this.biff.readInt();
                    int subtotal = this.biff.readInt();
                    int baseField = this.biff.readInt();
                    int baseItem = this.biff.readInt();
                    int numberFormat = this.biff.readInt();
                    int numberValue = this.biff.readInt();
                    // Only bit 0 of this byte matters. When it is set, a length-prefixed custom
                    // name follows; otherwise customName stays null, and setName below receives
                    // null.
                    boolean hasCustomNaming = (this.biff.readByte() & 1) != 0;

                    ArrayFormula customName = null;
                    int length = 0;
                    if (hasCustomNaming) {
                    	length = this.biff.readInt();
                    	customName = this.biff.readChars((TextBuffer) null, 0, length);
                    }

                   	ChartSeriesValue dataField = null;

                    // 1048832 is the marker for leaving the base item unset; it is also the
                    // starting value before the stored int replaces it.
                    int numberFormatB = 1048832;
                    // A data field is created only when fieldIndex is not -1, and every field
                    // created here is marked visible; a record of -1 is skipped and not counted.
                    if(fieldIndex != -1) {
                     	if(dataField!=null) throw new AssertionError();
                     	FormulaTokenList ownerField = sheet.getCellAt(fieldIndex);
                     	dataField = blocks.create(ownerField);
                        dataField.getOwnerTable().setShowAll(true);
                    }
                    if (dataField == null) {
                        dataCount--;
                        break;
                    }
                    // The ints after the function are, in order, the way values show, the base field,
                    // the base item and the number format, as PivotTableWriter writes them.
                    dataField.setSubtotal((short) subtotal);
                    dataField.setShowDataAs((short) baseField);
                    dataField.setName(customName);
                    numberFormatB = numberFormat;
                    if(baseItem>=0) dataField.setBaseField(baseItem);
                    // Two marker values become negatives before setBaseItem: 1048828 becomes -1
                    // and 1048829 becomes -2. For example, a stored 1048829 calls setBaseItem(-2),
                    // and any other value apart from 1048832 is passed through unchanged.
                    if(numberFormatB!=1048832) {
                        if(numberFormatB==1048828) numberFormatB=-1;
                    	else if(numberFormatB==1048829) numberFormatB=-2;
                    	dataField.setBaseItem(numberFormatB);
                    }
                    // Zero or a negative value leaves the data field's number format untouched; a
                    // positive value is resolved through the workbook reader.
                    if(numberValue>0) {
                    	dataField.setNumberFormat(this.reader.getNumberFormat(numberValue));
                    }
                    break;
                case 294:
                    break;
                case 296:
                    // Because skipped -1 records lowered dataCount, three stored records with one
                    // skipped pass the check with two created items.
                    if (dataCount != blocks.size()) {
                        throw new AssertionError();
                    }
                    return;
                default:
                    this.biff.dumpRecordId(retA);
                }

            } else {
                // The same count check is applied when the stream ends before the closing 296
                // record.
                if (dataCount != blocks.size()) {
                    throw new AssertionError();
                }
                return;
            }
        }

    }

}
