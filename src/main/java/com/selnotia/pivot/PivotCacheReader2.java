/*
 * Reads a pivot cache definition from a binary record stream in a package part and fills a
 * SheetData with sheet settings, the cache source, the fields with their items and groups, and
 * calculated items. readPivotCache drives the loop over records from the one shared BiffReader and
 * hands each begin record to a nested helper. Each helper consumes records up to its own end id
 * and returns, so the reader stays aligned for the caller. When the stream ends, any records part
 * named by a relationship is read by a BinaryPivotCacheReader, and then the target is finished. A
 * string-keyed map lets code look up registered SheetData objects by integer id.
 */
package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.ReferenceValue;
import com.selnotia.core.BookException;
import com.selnotia.common.CorruptFileException;
import com.selnotia.core.RangeParser;
import com.selnotia.core.ArrayFormula;
import com.selnotia.chart.ref.BinaryPivotCacheReader;
import com.selnotia.util.TextBuffer;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.opc.Relationships;
import com.selnotia.sheet.BiffReader;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.DefinedName;
import com.selnotia.sheet.FormulaException;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;
import com.selnotia.sheet.WorkbookReader;
import com.selnotia.sheet.XlsxReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PivotCacheReader2 {
    /**
     * Used for defined-name lookups, sheet names and number formats while reading.
     */
    private final Workbook workbook;
    /**
     * Every method advances this one reader. Each helper must consume exactly its own block, or
     * later records are read at the wrong offsets.
     */
    private BiffReader recordReader;
    /**
     * Supplies the formula factory and the current sheet that readRecordValue parses against.
     */
    private final WorkbookReader context;
    /**
     * Maps String.valueOf(id) to a SheetData. Only register, unregister and get use it, and all
     * three convert the int the same way.
     */
    private final Map itemsByIndex = new HashMap();

    /**
     * The record reader is built once over this workbook and context, and readPivotCache points it
     * at each part's stream.
     */
    public PivotCacheReader2(Workbook wb, WorkbookReader ctx) {
        this.workbook = wb;
        this.context = ctx;
        this.recordReader = new BiffReader(this.workbook, this.context);
    }

    public Workbook getWorkbook() {
        return this.workbook;
    }

    /**
     * Keys are stored as the decimal string of the id. Registering an id that is already present
     * throws AssertionError, so each id can be registered only once until it is unregistered.
     */
    public void register(int id, SheetData cache) {
        if (this.itemsByIndex.containsKey(String.valueOf(id))) {
            throw new AssertionError();
        } else {
            this.itemsByIndex.put(String.valueOf(id), cache);
        }
    }

    /**
     * Mirrors register: removing an id that is not present throws AssertionError instead of being
     * ignored.
     */
    public void unregister(int id) {
        if (!this.itemsByIndex.containsKey(String.valueOf(id))) {
            throw new AssertionError();
        } else {
            this.itemsByIndex.remove(String.valueOf(id));
        }
    }

    /**
     * Returns null for an id that is not registered. register accepts only SheetData, so the cast
     * holds for stored values.
     */
    public SheetData get(int id) {
        return (SheetData)this.itemsByIndex.get(String.valueOf(id));
    }

    /**
     * Opens the part and reads records until the reader reports id -1. It then returns the filled
     * target, or null when the last source record left error set.
     */
    public SheetData readPivotCache(SheetData target, Relationships container, ZipPackage source, String part) throws BookException, IOException {
        // Set from the relationship id in record 179 and resolved under xl/pivotCache/. The part
        // it names is read only after the main stream ends.
        String recordsPart = null;
        // Record 187 sets this when no usable source is found. Records 185 and 187 can clear it
        // again, so the last source record decides the result.
        boolean error = false;
        InputStream stream = source.open(part);
        this.recordReader.setInput(stream);

        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            // End of stream; this is the only place the method returns.
            if (id == -1) {
                if (error) {
                    return null;
                }

                // Runs only after every definition record has been applied to target. The leading
                // slash turns the resolved path into the part name passed to the records reader.
                if (recordsPart != null) {
                    (new BinaryPivotCacheReader(this, this.context)).read(target, source, "/" + recordsPart);
                }

                // Called after the records part as well, so finishing sees the data from both
                // parts.
                target.finishAll();
                return target;
            }

            switch(id) {
                // These ids are accepted without reading any of their fields.
                case 34:
                case 180:
                case 186:
                case 188:
                case 1067:
                    break;
                // Records 35 and 36 set and clear the reader's public eof flag. Nothing else in
                // this loop changes it.
                case 35:
                    this.recordReader.eof = true;
                    break;
                case 36:
                    this.recordReader.eof = false;
                    break;
                // Field order must match the stream exactly: a flags int, an ignored int, the zoom
                // double, a flags byte, the row count, then two strings, each preceded by its
                // length.
                case 179: {
                    int flags1 = this.recordReader.readInt();
                    this.recordReader.readInt();
                    double zoom = this.recordReader.readDouble();
                    byte flags2 = this.recordReader.readByte();
                    int rowCount = this.recordReader.readInt();
                    int titleLength = this.recordReader.readInt();
                    ArrayFormula title = this.recordReader.readChars((TextBuffer)null, 0, titleLength);
                    int relIdLength = this.recordReader.readInt();
                    ArrayFormula relId = this.recordReader.readChars((TextBuffer)null, 0, relIdLength);
                    // flags1 packs three byte-wide values in bits 0-7, 8-15 and 16-23, with single
                    // flags above them. For example, 0x05030A0C gives column width 12, font 10 and
                    // row height 3, with bit 24 (show formulas) and bit 26 (protected) set. The
                    // casts keep signed bytes, so a value of 200 becomes -56.
                    byte columnWidth = (byte)(flags1 & 255);
                    byte font = (byte)((flags1 & '\uff00') >> 8);
                    byte rowHeight = (byte)((flags1 & 16711680) >> 16);
                    boolean showFormulas = (flags1 & 16777216) != 0;
                    boolean bit25 = (flags1 & 33554432) != 0;
                    boolean isProtected = (flags1 & 67108864) != 0;
                    boolean bit27 = (flags1 & 134217728) != 0;
                    boolean bit28 = (flags1 & 268435456) != 0;
                    boolean bit29 = (flags1 & 536870912) != 0;
                    boolean bit30 = (flags1 & 1073741824) != 0;
                    boolean bit31 = (flags1 & -2147483648) != 0;
                    boolean flags2Bit0 = (flags2 & 1) != 0;
                    boolean flags2Bit1 = (flags2 & 2) != 0;
                    boolean flags2Bit2 = (flags2 & 4) != 0;
                    boolean flags2Bit3 = (flags2 & 8) != 0;
                    target.setShowFormulas(showFormulas);
                    target.setProtected(isProtected);
                    // A null title is passed on as null instead of being converted.
                    target.setSheetTitleValue(title != null ? title.toString() : null);
                    target.setZoom(zoom);
                    target.setDefaultRowHeight(rowHeight);
                    target.setDefaultColumnWidth(columnWidth);
                    target.setDefaultFont(font);
                    target.setRowCount(rowCount);

                    // The relationship id is looked up in container and its target resolved
                    // against xl/pivotCache/. Only the path is kept here.
                    if (relId != null) {
                        recordsPart = XlsxReader.resolvePath("xl/pivotCache/", container.getTarget(relId.toString()));
                    }
                    break;
                }
                // Record 181 opens the fields block, which readCacheFields consumes up to its end
                // record 182.
                case 181:
                    this.readCacheFields(target);
                    break;
                // Only source type 1 is applied. Its int value becomes the sheet title as a
                // decimal string, the source is set to a fixed CellRect(0, 1, 0, 1) on the
                // context's first sheet, and error is cleared. Any other type leaves both target
                // and error unchanged.
                case 185: {
                    int sourceType = this.recordReader.readInt();
                    int sourceValue = this.recordReader.readInt();
                    if (sourceType == 1) {
                        target.setSheetTitle(String.valueOf(sourceValue));
                        target.applyFormatted(target.getContext().getSheet(0).getName(), new CellRect(0, 1, 0, 1));
                        error = false;
                    }
                    break;
                }
                // Reads the source in stream order: a byte whose bit 0 means a named source, a
                // state byte, and a flags byte. These are followed by an optional sheet tag,
                // optional skipped text, and then either four range ints or a name.
                case 187: {
                    boolean named = (this.recordReader.readByte() & 1) != 0;
                    byte cacheState = this.recordReader.readByte();
                    byte flags = this.recordReader.readByte();
                    boolean hasSkippedText = (flags & 1) != 0;
                    boolean hasSheetTag = (flags & 2) != 0;
                    // Stays null for a named source or an inverted range. Without a rect the
                    // checks below end in error.
                    CellRect cellRect = null;
                    String sheetTag = null;
                    if (hasSheetTag) {
                        int tagLength = this.recordReader.readInt();
                        sheetTag = this.recordReader.readChars((TextBuffer)null, 0, tagLength).toString();
                    }

                    // The text is read only to move the reader past it.
                    if (hasSkippedText) {
                        int skippedLength = this.recordReader.readInt();
                        this.recordReader.readChars((TextBuffer)null, 0, skippedLength);
                    }

                    if (!named) {
                        // Read as first row, last row, first col, last col, but CellRect takes
                        // first row, first col, last row, last col. For example, 0, 9, 0, 3 gives
                        // rows 0-9 and columns 0-3.
                        int firstRow = this.recordReader.readInt();
                        int lastRow = this.recordReader.readInt();
                        int firstCol = this.recordReader.readInt();
                        int lastCol = this.recordReader.readInt();
                        // an empty range (a query's cache is written with one) names no range, so the
                        // source is one the cache cannot use, as the XML cache reader takes it
                        if (lastRow >= firstRow && lastCol >= firstCol)
                            cellRect = new CellRect(firstRow, firstCol, lastRow, lastCol);
                    }

                    if (named) {
                        int nameLength = this.recordReader.readInt();
                        ArrayFormula rangeName = this.recordReader.readChars((TextBuffer)null, 0, nameLength);
                        DefinedName definedName = this.workbook.findName(rangeName.toString());
                        // A name the workbook does not know is kept as the sheet tag string. A
                        // fixed two-by-two rect at the origin is applied on the tag's sheet, or on
                        // the first sheet when there is no tag, and error is cleared.
                        if (definedName == null) {
                            if (sheetTag == null) {
                                sheetTag = this.workbook.getSheet(0).getName();
                            }

                            target.applyFormatted(sheetTag, new CellRect(0, 0, 1, 1));
                            target.setSheetTag(rangeName.toString());
                            // true only when the state byte is exactly 1.
                            target.cachedFlag = cacheState == 1;
                            error = false;
                            break;
                        }

                        // The definition is rendered as text at origin (0, 0) so that its sheet
                        // and range can be split out below.
                        String formula = definedName.getFormulaText(this.workbook, 0, 0, this.workbook.getModule().getParseContext(0x20000000));
                        if (formula != null) {
                            // Example: "Data!A1:D10" has bang 4 and no paren, so sheet "Data" and
                            // range "A1:D10" are applied. A quoted sheet name keeps its quotes,
                            // because the substring is taken as is.
                            int bang = formula.indexOf("!");
                            int paren = formula.indexOf("(");
                            // a plain sheet!range reference, not a function
                            if (bang != -1 && paren == -1) {
                                String sheetName = formula.substring(0, bang);
                                String rangeRef = formula.substring(bang + 1);
                                target.applyFormatted(sheetName, (new RangeParser()).parse(rangeRef));
                            }

                            // Runs for every name whose formula text is not null, whether or not
                            // the step above applied a sheet and rect.
                            target.applyRange(definedName);
                            break;
                        }
                    }

                    // Reached for an unnamed source, or for a known name whose formula text was
                    // null. A rect is applied only together with a sheet tag.
                    if (cellRect != null && sheetTag != null) {
                        try {
                            target.applyFormatted(sheetTag, cellRect);
                            break;
                        } catch (BookException e) {
                            // A failure while applying the rect is reported to callers as
                            // CorruptFileException, and the BookException is not attached.
                            throw new CorruptFileException();
                        }
                    }

                    // No rect and tag were usable, so the read fails unless a later source record
                    // clears the flag.
                    error = true;
                    break;
                }
                // Record 243 opens the calculated-items block that readFieldRecordsFor consumes up
                // to record 244.
                case 243:
                    this.readFieldRecordsFor(target);
                    break;
                case 1066: {
                    this.recordReader.skipStructured();
                    byte extFlags = this.recordReader.readByte();
                    boolean extBit0 = (extFlags & 1) != 0;
                    boolean extBit1 = (extFlags & 2) != 0;
                    boolean extBit2 = (extFlags & 4) != 0;
                    boolean extBit3 = (extFlags & 8) != 0;
                    this.recordReader.readInt();
                    break;
                }
                // Unknown ids go to dumpRecordId, and the loop moves on to the next record.
                default:
                    this.recordReader.dumpRecordId(id);
            }
        }
    }

    /**
     * Reads the calculated-items block until record 244 or end of stream. Each record builds on an
     * earlier one: 245 parses a formula and opens a FormulaSetter, 247 adds an area to that
     * setter, 251 adds a reference to the latest area, and 382 adds values to the latest
     * reference. So 247 must follow a 245, 251 must follow a 247, and 382 must follow a 251.
     * Record 253 fills the item list, and 246 hands the formula and the list to the setter.
     */
    private void readFieldRecordsFor(SheetData target) throws CorruptFileException, IOException, FormulaException {
        this.recordReader.readInt();
        // One list serves the whole block, and readItemList clears it before each refill.
        ArrayList items = new ArrayList();
        SheetData.FormulaSetter setter = null;
        PivotArea area = null;
        PivotAreaReference reference = null;
        CellAnchor formula = null;

        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            if (id == -1) {
                return;
            }

            switch(id) {
                case 244:
                    return;
                case 245:
                    this.recordReader.readInt();
                    // A formula of size 0 comes back null, and the next 246 record then adds
                    // nothing.
                    formula = this.readRecordValue(0, 0);
                    setter = target.newFormulaSetter();
                    break;
                case 246:
                    if (formula != null) {
                        setter.addCalculatedItem(formula, items);
                    }
                    break;
                case 247: {
                    int field = this.recordReader.readInt();
                    byte type = this.recordReader.readByte();
                    byte flags = this.recordReader.readByte();
                    short position = this.recordReader.readShort();
                    boolean dataOnly = (flags & 1) != 0;
                    boolean labelOnly = (flags & 2) != 0;
                    boolean grandRow = (flags & 4) != 0;
                    boolean grandCol = (flags & 8) != 0;
                    boolean cacheIndex = (flags & 16) != 0;
                    boolean outline = (flags & 32) != 0;
                    boolean flag64 = (flags & 64) != 0;
                    boolean flag128 = (flags & 128) != 0;
                    // position packs the axis in bits 0-3 and the field position in bits 4-11. For
                    // example, 0x0123 gives axis 3 and field position 18.
                    int axis = position & 15;
                    int fieldPosition = (position & 4080) >> 4;
                    area = setter.newPivotArea();
                    // The field is set only when positive, so 0 and negative values leave whatever
                    // newPivotArea gave the area.
                    if (field > 0) {
                        area.setField(field);
                    }

                    area.setType(type);
                    area.setDataOnly(dataOnly);
                    area.setLabelOnly(labelOnly);
                    area.setGrandRow(grandRow);
                    area.setGrandCol(grandCol);
                    area.setCacheIndex(cacheIndex);
                    area.setOutline(outline);
                    area.setFieldPosition(fieldPosition);
                    area.setAxis(axis);
                    break;
                }
                case 248:
                case 250:
                case 252:
                case 383:
                    break;
                case 249:
                    this.recordReader.readInt();
                    break;
                // Adds a reference with the field and the selected bit to the latest area and
                // stores its count. The 382 records that follow append values to this reference.
                case 251: {
                    int field = this.recordReader.readInt();
                    int count = this.recordReader.readInt();
                    short refFlags = this.recordReader.readShort();
                    byte selectFlags = this.recordReader.readByte();
                    boolean refBit0 = (refFlags & 1) != 0;
                    boolean refBit1 = (refFlags & 2) != 0;
                    boolean refBit2 = (refFlags & 4) != 0;
                    boolean refBit3 = (refFlags & 8) != 0;
                    boolean refBit4 = (refFlags & 16) != 0;
                    boolean refBit5 = (refFlags & 32) != 0;
                    boolean refBit6 = (refFlags & 64) != 0;
                    boolean refBit7 = (refFlags & 128) != 0;
                    boolean refBit8 = (refFlags & 256) != 0;
                    boolean refBit9 = (refFlags & 512) != 0;
                    boolean refBit10 = (refFlags & 1024) != 0;
                    boolean refBit11 = (refFlags & 2048) != 0;
                    boolean selected = (selectFlags & 1) != 0;
                    boolean selectBit1 = (selectFlags & 2) != 0;
                    boolean selectBit2 = (selectFlags & 4) != 0;
                    reference = area.addReference(field, selected);
                    reference.setCount(count);
                    break;
                }
                case 253:
                    this.readItemList(target, items);
                    break;
                // Each 382 record appends one int to the reference from the most recent 251.
                case 382:
                    reference.addValue(this.recordReader.readInt());
                    break;
                default:
                    this.recordReader.dumpRecordId(id);
            }
        }
    }

    /**
     * Parses a formula held in the current record: a size int, then size bytes passed to the
     * context's formula factory with the current sheet, ref and pos. A size of 0 returns null
     * after consuming only the size int.
     */
    private CellAnchor readRecordValue(int ref, int pos) throws CorruptFileException, IOException {
        SheetModel model = this.context.getSheet();
        int size = this.recordReader.readInt();
        if (size == 0) {
            return null;
        }
        // The factory reads from the reader's buffer directly. The reader's position is then moved
        // to where the factory stopped, so later reads start after the formula.
        CellAnchor anchor = this.context.getFormulaFactory().parse(this.recordReader.buffer, this.recordReader.position, size, this.recordReader.available(), model, ref, pos, 0);
        this.recordReader.position = this.context.getFormulaFactory().getPosition();
        return anchor;
    }


    /**
     * Fills items from a count int and then records up to 254 or end of stream. Record 255 adds a
     * field-only ref and 259 adds a paired field and item ref. The final size must equal count:
     * for example, count 2 with a 255 whose field is -1 and one 259 leaves one item, which throws
     * AssertionError.
     */
    private void readItemList(SheetData target, ArrayList items) throws CorruptFileException, IOException {
        int count = this.recordReader.readInt();
        // Callers reuse one list, so clearing it first means it holds only this block's items.
        items.clear();

        readLoop:
        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            if (id == -1) {
                break;
            }

            switch(id) {
                case 254:
                    break readLoop;
                case 255: {
                    int field = this.recordReader.readInt();
                    this.recordReader.readByte();
                    boolean bit0 = (this.recordReader.readByte() & 1) != 0;
                    // A field of -1 adds nothing and does not count toward the declared total.
                    if (field != -1) {
                        PivotItemRef itemRef = new PivotItemRef();
                        itemRef.setField(field);
                        items.add(itemRef);
                    }
                    break;
                }
                case 256:
                case 258:
                case 260:
                    break;
                case 257:
                    this.recordReader.readInt();
                    break;
                // After the flags byte come the field index and then the item index. Paired marks
                // a ref that carries both.
                case 259: {
                    byte flags = this.recordReader.readByte();
                    boolean r1 = (flags & 1) != 0;
                    boolean r2 = (flags & 2) != 0;
                    int index = this.recordReader.readInt();
                    int item = this.recordReader.readInt();
                    PivotItemRef itemRef = new PivotItemRef();
                    itemRef.setField(index);
                    itemRef.setItem(item);
                    itemRef.setPaired(true);
                    items.add(itemRef);
                    break;
                }
                default:
                    this.recordReader.dumpRecordId(id);
            }
        }

        if (items.size() != count) {
            throw new AssertionError();
        }
    }

    /**
     * Reads the fields block until record 182. Each 183 record defines a field and makes it
     * current, and the 184, 189, 219 and 253 records that follow act on that field. They therefore
     * need an earlier 183; 184, 189 and 219 dereference the current field.
     */
    private void readCacheFields(SheetData caches) throws CorruptFileException, IOException {
        // Consumes the begin record's leading int before the nested records.
        this.recordReader.readInt();
        // Stays -1 until the first field whose bit 2 is clear, which then fixes the column count.
        int usedCount = -1;
        int fieldCount = 0;
        // Starts true and turns false for good at that same field. readItemRecords asserts that it
        // matches where each group's values come from.
        boolean dataOnly = true;
        // The current field's formula, reset by each 183 and used by the 184 records that follow
        // it.
        CellAnchor cellValue = null;
        ArrayList items = new ArrayList();
        CacheField cacheField = null;

        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            if (id == -1) {
                return;
            }

            switch(id) {
                case 182:
                    return;
                case 183: {
                    // Stream order: two flag bytes, the database int, a short and two ints that
                    // are skipped, nameID, omitFieldCount, and then the name, whose length is the
                    // omitFieldCount value.
                    byte flags1 = this.recordReader.readByte();
                    boolean formula = (flags1 & 1) != 0;
                    boolean textAvailable = (flags1 & 2) != 0;
                    boolean wasGrouping = (flags1 & 4) != 0;
                    boolean charsAvailable = (flags1 & 8) != 0;
                    boolean fontAvailable = (flags1 & 16) != 0;
                    byte flags2 = this.recordReader.readByte();
                    boolean xmlAvailable = (flags2 & 1) != 0;
                    boolean haveTextRec = (flags2 & 2) != 0;
                    // Used as the index for getNumberFormat, and a negative value makes the field
                    // corrupt.
                    int database = this.recordReader.readInt();
                    this.recordReader.readShort();
                    this.recordReader.readInt();
                    this.recordReader.readInt();
                    int nameID = this.recordReader.readInt();
                    int omitFieldCount = this.recordReader.readInt();
                    ArrayFormula name = this.recordReader.readChars((TextBuffer)null, 0, omitFieldCount);
                    if (charsAvailable) {
                        int captionLength = this.recordReader.readInt();
                        this.recordReader.readChars((TextBuffer)null, 0, captionLength);
                    }

                    cellValue = null;
                    if (xmlAvailable) {
                        // cellValue holds a formula only when this bit is set.
                        cellValue = this.readRecordValue(0, 0);
                    }

                    // nameID counts the ints skipped after the formula. For example, 3 skips three
                    // ints, and zero or a negative value skips none.
                    if (nameID > 0) {
                        for(int i = 0; i < nameID; ++i) {
                            this.recordReader.readInt();
                        }
                    }

                    if (haveTextRec) {
                        int textLength = this.recordReader.readInt();
                        this.recordReader.readChars((TextBuffer)null, 0, textLength);
                    }

                    String nameStr = name != null ? name.toString() : null;
                    // Example: fields with bit 2 set, set and then clear raise fieldCount to 1 and
                    // 2 in the block below. At the third field usedCount becomes 2, so the column
                    // count stays 2 for every later field.
                    if (!wasGrouping) {
                        dataOnly = wasGrouping;
                        if (usedCount < 0) {
                            usedCount = fieldCount;
                            caches.setColumnCount(usedCount);
                        }
                    }

                    // A field needs a non-null name and a non-negative database. Any other field
                    // ends the read with CorruptFileException.
                    if (nameStr != null && database >= 0) {
                        if (usedCount < 0) {
                            fieldCount++;
                            caches.setColumnCount(fieldCount);
                        }

                        // The field is added as calculated exactly when this record carried a
                        // formula.
                        cacheField = caches.addCell(nameStr, cellValue != null);
                        cacheField.setFormatWriter(this.workbook.getNumberFormat(database));
                        break;
                    }

                    throw new CorruptFileException();
                }
                case 184:
                    // Only a field reporting isCalculated takes the current cellValue formula and
                    // the shared items list.
                    if (cacheField.isCalculated()) {
                        try {
                            cacheField.addListFormula(cellValue, items);
                        } catch (com.selnotia.biff.RangeException e) {
                            // A RangeException is wrapped so that callers only see
                            // CorruptFileException.
                            throw new CorruptFileException(e);
                        }
                    }
                    break;
                case 189:
                    this.readFieldProperties(cacheField);
                    break;
                // dataOnly is passed so that readItemRecords can check where the group's values
                // come from.
                case 219:
                    this.readItemRecords(caches, cacheField, dataOnly);
                    break;
                // Fills the shared list that a later 184 record hands to the current field.
                case 253:
                    this.readItemList(caches, items);
                    break;
                default:
                    this.recordReader.dumpRecordId(id);
            }
        }
    }

    /**
     * Reads a field's item header and then its item records until 190 or end of stream, appending
     * each item to cacheField in stream order. After the loop, the number of values must equal the
     * header's itemCount, or AssertionError is thrown.
     */
    private void readFieldProperties(CacheField cacheField) throws CorruptFileException, IOException {
        cacheField.setContainsMixedTypes(true);
        cacheField.setContainsNonDate(true);
        cacheField.setContainsDate(false);
        cacheField.setContainsString(true);
        cacheField.setContainsBlank(false);
        cacheField.setContainsMixedTypes(false);
        cacheField.setContainsNumber(false);
        cacheField.setContainsInteger(false);
        // Bits 0-9 stand, in order, for semi-mixed, non-date, date, string, blank, mixed, number,
        // integer, min/max present and long text. For example, 0x0146 sets non-date, date, number
        // and min/max.
        short flags = this.recordReader.readShort();
        int itemCount = this.recordReader.readInt();
        boolean semiMixed = (flags & 1) != 0;
        boolean nonDate = (flags & 2) != 0;
        boolean hasDate = (flags & 4) != 0;
        boolean hasString = (flags & 8) != 0;
        boolean hasBlank = (flags & 16) != 0;
        boolean mixed = (flags & 32) != 0;
        boolean hasNumber = (flags & 64) != 0;
        boolean hasInteger = (flags & 128) != 0;
        boolean hasMinMax = (flags & 256) != 0;
        boolean longText = (flags & 512) != 0;
        cacheField.setItemCount(itemCount);
        cacheField.setContainsSemiMixedTypes(semiMixed);
        cacheField.setContainsNonDate(nonDate);
        cacheField.setContainsNumber(hasNumber);
        cacheField.setContainsInteger(hasInteger);
        cacheField.setContainsBlank(hasBlank);
        cacheField.setContainsString(hasString);
        cacheField.setContainsDate(hasDate);
        cacheField.setContainsMixedTypes(mixed);
        // The two doubles are present only when bit 8 is set and must be read then to keep the
        // reader aligned. They are stored as min and max when hasNumbers holds, as the Alt pair
        // when isFlagCSet holds, and are otherwise dropped.
        if (hasMinMax) {
            double minValue = this.recordReader.readDouble();
            double maxValue = this.recordReader.readDouble();
            if (cacheField.hasNumbers()) {
                cacheField.setMinValue(minValue);
                cacheField.setMaxValue(maxValue);
            } else if (cacheField.isFlagCSet()) {
                cacheField.setMinValueAlt(minValue);
                cacheField.setMaxValueAlt(maxValue);
            }
        }

        readLoop:
        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            if (id == -1) {
                break;
            }

            switch(id) {
                case 20:
                    cacheField.emptyValue();
                    break;
                case 21:
                    cacheField.numberValue(this.recordReader.readDouble());
                    break;
                case 22:
                    cacheField.booleanValue(this.recordReader.readByte() == 1);
                    break;
                case 23:
                    cacheField.errorValue(this.recordReader.readByte());
                    break;
                case 24: {
                    int length = this.recordReader.readInt();
                    cacheField.referenceValue(this.recordReader.readChars((TextBuffer)null, 0, length).toString());
                    break;
                }
                case 25: {
                    short year = this.recordReader.readShort();
                    short month = this.recordReader.readShort();
                    byte day = this.recordReader.readByte();
                    byte hour = this.recordReader.readByte();
                    byte minute = this.recordReader.readByte();
                    byte second = this.recordReader.readByte();
                    Calendar cal = Calendar.getInstance();
                    // Calendar.set takes the month as a zero-based index, and the stored month is
                    // passed unchanged.
                    cal.set(year, month, day, hour, minute, second);
                    cacheField.dateValue(cal);
                    break;
                }
                // Bit 2 of the short chooses between a text item and an empty item, and the added
                // item is flagged either way.
                case 27:
                    if ((this.recordReader.readShort() & 4) != 0) {
                        int length = this.recordReader.readInt();
                        cacheField.referenceValue(this.recordReader.readChars((TextBuffer)null, 0, length).toString()).setFlag(true);
                        break;
                    }

                    cacheField.emptyValue().setFlag(true);
                    break;
                case 28: {
                    cacheField.numberValue(this.recordReader.readDouble());
                    boolean bit1 = (this.recordReader.readShort() & 2) != 0;
                    break;
                }
                // Bit 1 of the trailing short marks the item. Bit 2 means an extra string,
                // preceded by its length, follows and is read only to move past it.
                case 31: {
                    int length = this.recordReader.readInt();
                    ReferenceValue item = (ReferenceValue) cacheField.referenceValue(this.recordReader.readChars((TextBuffer)null, 0, length).toString());
                    short itemFlags = this.recordReader.readShort();
                    if ((itemFlags & 2) != 0) {
                        item.setMarked(true);
                    }

                    if ((itemFlags & 4) != 0) {
                        int extraLength = this.recordReader.readInt();
                        this.recordReader.readChars((TextBuffer)null, 0, extraLength);
                    }
                    break;
                }
                // Read like record 25, except that a short follows. If its bit 2 is set, a name
                // string comes next and is skipped.
                case 32: {
                    short year = this.recordReader.readShort();
                    short month = this.recordReader.readShort();
                    byte day = this.recordReader.readByte();
                    byte hour = this.recordReader.readByte();
                    byte minute = this.recordReader.readByte();
                    byte second = this.recordReader.readByte();
                    if ((this.recordReader.readShort() & 4) != 0) {
                        int nameLength = this.recordReader.readInt();
                        this.recordReader.readChars((TextBuffer)null, 0, nameLength);
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day, hour, minute, second);
                    cacheField.dateValue(calendar);
                    break;
                }
                // finishLoad runs only here. A stream that ends with -1 skips it but still meets
                // the count check.
                case 190:
                    cacheField.finishLoad();
                    break readLoop;
                case 191: {
                    // a run of items of one type
                    short runFlags = this.recordReader.readShort();
                    int runCount = this.recordReader.readInt();
                    // The tests run in bit order and the first match wins: 1 numbers, 2 strings, 4
                    // booleans, 16 errors, 32 dates, 256 empties. For example, 0x0003 with
                    // runCount 4 reads four doubles and no strings, and flags with none of these
                    // bits read no items.
                    if ((runFlags & 1) != 0) {
                        for(int i = 0; i < runCount; ++i) {
                            cacheField.numberValue(this.recordReader.readDouble());
                        }
                    } else if ((runFlags & 2) != 0) {
                        for(int i = 0; i < runCount; ++i) {
                            int length = this.recordReader.readInt();
                            cacheField.referenceValue(this.recordReader.readChars((TextBuffer)null, 0, length).toString());
                        }
                    } else if ((runFlags & 4) != 0) {
                        for(int i = 0; i < runCount; ++i) {
                            cacheField.booleanValue(this.recordReader.readByte() == 1);
                        }
                    } else if ((runFlags & 16) != 0) {
                        for(int i = 0; i < runCount; ++i) {
                            cacheField.errorValue(this.recordReader.readByte());
                        }
                    } else if ((runFlags & 32) != 0) {
                        for(int i = 0; i < runCount; ++i) {
                            short year = this.recordReader.readShort();
                            short month = this.recordReader.readShort();
                            byte day = this.recordReader.readByte();
                            byte hour = this.recordReader.readByte();
                            byte minute = this.recordReader.readByte();
                            byte second = this.recordReader.readByte();
                            Calendar indexCal1 = Calendar.getInstance();
                            indexCal1.set(year, month, day, hour, minute, second);
                            cacheField.dateValue(indexCal1);
                        }
                    } else if ((runFlags & 256) != 0) {
                        for(int i = 0; i < runCount; ++i) {
                            cacheField.emptyValue();
                        }
                    }
                    break;
                }
                case 192:
                    break;
                default:
                    this.recordReader.dumpRecordId(id);
            }
        }

        // This check also runs when the stream ends without record 190.
        if (cacheField.countValues() != itemCount) {
            throw new AssertionError();
        }
    }

    /**
     * Reads a field's group definition after record 219 until 220 or end of stream. The index and
     * parent ints come first, and the items that follow are added to cacheField. Records 221 and
     * 222 cross-check the count, and 223 and 225 add a numeric range or an index map.
     */
    private void readItemRecords(SheetData caches, CacheField cacheField, boolean wasOLAP) throws CorruptFileException, IOException {
        if (cacheField == null) {
            throw new AssertionError();
        }

        int index = this.recordReader.readInt();
        int parentIndex = this.recordReader.readInt();
        // The group takes values from the field itself when parentIndex is negative or equals the
        // field's own index. Otherwise it takes them from the field at parentIndex. This choice
        // must equal wasOLAP, or AssertionError is thrown.
        boolean isCacheField = parentIndex < 0 || parentIndex == cacheField.getIndex();
        if (isCacheField != wasOLAP) {
            throw new AssertionError();
        }

        CacheField data = isCacheField ? cacheField : caches.getField(parentIndex);
        // True when the source field has neither numbers nor isFlagCSet.
        cacheField.setNotFlagV(!data.hasNumbers() && !data.isFlagCSet());
        // A non-negative index marks the field as having a parent group.
        cacheField.setHasParentGroup(index >= 0);
        cacheField.startGroup(index, parentIndex);
        // Set by a 221 record and checked by a later 222. It stays 0 when no 221 came first.
        int groupCount = 0;

        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            if (id == -1) {
                return;
            }

            switch(id) {
                case 20:
                    cacheField.emptyValue();
                    break;
                case 21:
                    double fint = this.recordReader.readDouble();
                    cacheField.numberValue(fint);
                    break;
                case 22:
                    boolean fBool = this.recordReader.readByte() == 1;
                    cacheField.booleanValue(fBool);
                    break;
                case 23:
                    byte bErrValue = this.recordReader.readByte();
                    cacheField.errorValue(bErrValue);
                    break;
                case 24:
                    int resDate = this.recordReader.readInt();
                    ArrayFormula sz = this.recordReader.readChars((TextBuffer)null, 0, resDate);
                    cacheField.referenceValue(sz.toString());
                    break;
                case 25:
                    short year = this.recordReader.readShort();
                    short month = this.recordReader.readShort();
                    byte day = this.recordReader.readByte();
                    byte hour = this.recordReader.readByte();
                    byte minute = this.recordReader.readByte();
                    byte second = this.recordReader.readByte();
                    Calendar indexCal = Calendar.getInstance();
                    indexCal.set(year, month, day, hour, minute, second);
                    cacheField.dateValue(indexCal);
                    break;
                case 220:
                    return;
                case 221:
                    groupCount = this.recordReader.readInt();
                    break;
                // A non-text group's axis index must equal groupCount, and a text group's value
                // count must. For example, a text group with 3 values after a 221 of 4 throws
                // AssertionError.
                case 222:
                    if (!cacheField.isTextGroup() && cacheField.getAxisIndex() != groupCount) {
                        throw new AssertionError();
                    }

                    if (cacheField.isTextGroup() && cacheField.countValues() != groupCount) {
                        throw new AssertionError();
                    }
                    break;
                // A numeric range is allowed only for a group that is not a text group.
                case 223:
                    if (cacheField.isTextGroup()) {
                        throw new AssertionError();
                    }

                    this.readNumericRange(cacheField);
                    break;
                case 224:
                    break;
                // An index array is allowed only for a text group.
                case 225:
                    if (!cacheField.isTextGroup()) {
                        throw new AssertionError();
                    }

                    this.readIndexArray(cacheField);
                    break;
                default:
                    this.recordReader.dumpRecordId(id);
                    break;
            }
        }
    }

    /**
     * Reads a count, then one int from each 26 record until 226 or end of stream. The array is
     * trimmed to the number of ints read and stored as the text index map.
     */
    private void readIndexArray(CacheField cacheField) throws CorruptFileException, IOException {
        int count = this.recordReader.readInt();
        if (count < 0) {
            throw new CorruptFileException();
        }

        // The array starts with at most 16 slots and grows only when full, so a large declared
        // count allocates nothing up front. For example, count 40 grows 16 to 33 to 40, and count
        // 0 gives an empty array.
        int[] indices = new int[Math.min(count, 16)];
        int position = 0;

        readLoop:
        while(true) {
            this.recordReader.nextRecord();
            int id = this.recordReader.getRecordId();
            if (id == -1) {
                break;
            }

            switch(id) {
                case 26:
                    // More 26 records than the declared count is treated as corruption.
                    if (position >= count) {
                        throw new CorruptFileException();
                    }

                    if (position == indices.length) {
                        // Long arithmetic keeps 2 * length + 1 from overflowing int before it is
                        // capped at count.
                        indices = Arrays.copyOf(indices, (int)Math.min((long)count, 2L * indices.length + 1));
                    }

                    indices[position++] = this.recordReader.readInt();
                    break;
                case 226:
                    break readLoop;
                default:
                    this.recordReader.dumpRecordId(id);
            }
        }

        // Fewer records than declared is accepted. For example, count 40 with 35 records gives 35
        // entries.
        if (position != indices.length) {
            indices = Arrays.copyOf(indices, position);
        }

        cacheField.setTextIndexMap(indices);
    }

    private void readNumericRange(CacheField cacheField) throws CorruptFileException, IOException {
        short flags = this.recordReader.readShort();
        double minValue = this.recordReader.readDouble();
        double maxValue = this.recordReader.readDouble();
        double interv = this.recordReader.readDouble();
        // The level is the low four bits, below the auto bits. For example, flags
        // 0x0031 give level 1 with start and end both automatic.
        byte level = (byte)(flags & 15);
        boolean minAuto = (flags & 16) != 0;
        boolean maxAuto = (flags & 32) != 0;
        boolean intvAuto = (flags & 64) != 0;
        // These three are first set to defaults. Then reversed takes the min-auto bit, logarithmic
        // takes the max-auto bit, and the value takes the interval.
        cacheField.setAxisReversed(true);
        cacheField.setAxisLogarithmic(true);
        cacheField.setAxisValue(1.0D);
        cacheField.setAxisReversed(minAuto);
        cacheField.setAxisLogarithmic(maxAuto);
        cacheField.setSeriesCount(level);
        // An explicit start or end is stored only when its auto bit is clear. For example, flags
        // 0x0011 stores maxValue but not minValue.
        if (!minAuto) {
            cacheField.setStepValue(minValue);
        }

        if (!maxAuto) {
            cacheField.setStopValue(maxValue);
        }

        cacheField.setAxisValue(interv);
    }
}
