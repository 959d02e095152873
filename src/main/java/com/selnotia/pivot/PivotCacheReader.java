/*
 * Reads a pivot cache definition element into a SheetData. readPivotCache is the entry point. It
 * checks and stores the top-level attributes, then reads cacheSource, cacheFields and
 * calculatedItems in that order, and finally the records part that the relationship id points to.
 * The helpers all write into the same SheetData, or into CacheField objects created through
 * sheetData.addCell. Missing or out-of-range required attributes raise CorruptFileException, while
 * internal consistency checks throw AssertionError. Separately, a string-keyed map holds SheetData
 * instances registered by integer index.
 */
package com.selnotia.pivot;

import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.PivotCacheRecordsReader;
import com.selnotia.common.CorruptFileException;
import com.selnotia.core.RangeParser;
import com.selnotia.sheet.SheetException;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.DefinedName;
import com.selnotia.sheet.WorkbookReader2;
import com.selnotia.sheet.Workbook;
import com.selnotia.sheet.XlsxReader;
import com.selnotia.sheet.XmlReaderBase;
import com.selnotia.xml.DomUtil;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.opc.Relationships;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PivotCacheReader
{
    /**
     * Supplies number formats by id, and its runtime type decides whether the records part is
     * streamed or parsed as a DOM.
     */
    private final XmlReaderBase reader;
    /**
     * Used to resolve defined names and the first sheet's name, and passed along when records are
     * streamed.
     */
    private final Workbook workbook;
    /**
     * Raw map from String.valueOf(index) to SheetData, so index 3 is stored under the key "3".
     */
    private final Map caches = new HashMap();
    
    /** The number format of an id of the file's styles part. */
    public com.selnotia.util.FormatWriter numberFormat(int id) {
        // Delegates straight to reader on every call; nothing is cached in this class.
        return this.reader.getNumberFormat(id);
    }

    public PivotCacheReader(final XmlReaderBase reader, final Workbook workbook) {
        this.reader = reader;
        this.workbook = workbook;
    }
    
    /**
     * Registering an index that is already present throws AssertionError instead of replacing the
     * entry, so addCache(2, a) followed by addCache(2, b) fails unless removeCache(2) runs in
     * between.
     */
    public void addCache(final int i, final SheetData sheetData) {
        if (!this.caches.containsKey(String.valueOf(i))) {
            this.caches.put(String.valueOf(i), sheetData);
            return;
        }
        throw new AssertionError();
    }
    
    /**
     * Removing an index that was never added, or was already removed, throws AssertionError.
     */
    public void removeCache(final int i) {
        if (this.caches.containsKey(String.valueOf(i))) {
            this.caches.remove(String.valueOf(i));
            return;
        }
        throw new AssertionError();
    }
    
    /**
     * Unlike removeCache, an unknown index returns null (HashMap.get) instead of throwing.
     */
    SheetData getCache(final int i) {
        return (SheetData)this.caches.get(String.valueOf(i));
    }
    
    /**
     * Returns null when element is null or the cache source is unusable; otherwise fills the given
     * sheetData and returns that same object.
     */
    public SheetData readPivotCache(final SheetData sheetData, final Element element, final Relationships relationships, final ZipPackage packageReader, final String path) throws Exception {
        if (element == null) {
            return null;
        }
        // Defaults for absent attributes: saveData and enableRefresh true, invalid false. NaN and
        // -1 act as sentinels so that missing required values can be detected below.
        boolean enableRefresh = true;
        boolean saveData = true;
        boolean invalid = false;
        String refreshedBy = null;
        double refreshedDate = Double.NaN;
        int createdVersion = 0;
        int refreshedVersion = 0;
        int minRefreshableVersion = 0;
        int recordCount = -1;
        String recordsPath = null;
        // The records part is located through the relationships-namespace id attribute and
        // resolved under xl/pivotCache/. Without that attribute, no records are read at all.
        if (DomUtil.hasAttributeNS(element, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
            recordsPath = XlsxReader.resolvePath("xl/pivotCache/", relationships.getTarget(DomUtil.getAttributeNS(element, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")));
        }
        if (DomUtil.hasAttribute(element, "saveData")) {
            saveData = DomUtil.getBoolean(element, "saveData");
        }
        if (DomUtil.hasAttribute(element, "enableRefresh")) {
            enableRefresh = DomUtil.getBoolean(element, "enableRefresh");
        }
        if (DomUtil.hasAttribute(element, "invalid")) {
            invalid = DomUtil.getBoolean(element, "invalid");
        }
        if (DomUtil.hasAttribute(element, "refreshedBy")) {
            refreshedBy = DomUtil.getString(element, "refreshedBy");
        }
        if (DomUtil.hasAttribute(element, "refreshedDate")) {
            refreshedDate = DomUtil.getDouble(element, "refreshedDate");
        }
        if (DomUtil.hasAttribute(element, "createdVersion")) {
            createdVersion = DomUtil.getInt(element, "createdVersion");
        }
        if (DomUtil.hasAttribute(element, "refreshedVersion")) {
            refreshedVersion = DomUtil.getInt(element, "refreshedVersion");
        }
        if (DomUtil.hasAttribute(element, "minRefreshableVersion")) {
            minRefreshableVersion = DomUtil.getInt(element, "minRefreshableVersion");
        }
        if (DomUtil.hasAttribute(element, "recordCount")) {
            recordCount = DomUtil.getInt(element, "recordCount");
        }
        // refreshedBy, refreshedDate and recordCount are required. A missing one (null, NaN, or a
        // count below zero) fails here, before sheetData is modified. recordCount="0" passes.
        if (refreshedBy == null || Double.isNaN(refreshedDate) || recordCount < 0) {
            throw new CorruptFileException();
        }
        // Values reach sheetData only after validation, so a rejected element leaves it untouched.
        // invalid is written to the public printEnabled field directly rather than through a
        // setter.
        sheetData.setShowFormulas(saveData);
        sheetData.setProtected(enableRefresh);
        sheetData.setSheetTitleValue(refreshedBy);
        sheetData.setZoom(refreshedDate);
        sheetData.setDefaultRowHeight(createdVersion);
        sheetData.setDefaultColumnWidth(refreshedVersion);
        sheetData.setDefaultFont(minRefreshableVersion);
        sheetData.setRowCount(recordCount);
        sheetData.printEnabled = invalid;
        // Stays true when there is no cacheSource child, so such a cache still goes on to read its
        // records.
        boolean sourceRead = true;
        // Fields and calculated items are read even when the source turns out to be unusable.
        // sheetData keeps those changes even though null is returned afterwards.
        final Element cacheSource = DomUtil.getChild(element, "cacheSource");
        if (cacheSource != null) {
            sourceRead = this.readCacheSource(sheetData, cacheSource, relationships);
        }
        final Element cacheFields = DomUtil.getChild(element, "cacheFields");
        if (cacheFields != null) {
            this.readCacheFields(sheetData, cacheFields);
        }
        final Element calculatedItems = DomUtil.getChild(element, "calculatedItems");
        if (calculatedItems != null) {
            this.readCalculatedItems(sheetData, calculatedItems);
        }
        if (!sourceRead) {
            return null;
        }
        // A WorkbookReader2 reader has the part streamed together with the workbook. Any other
        // reader type parses the part into a DOM and walks the rows from its root element. In both
        // cases the resolved path is prefixed with "/" to form the name passed to getPart.
        if (recordsPath != null) {
            final PivotCacheRecordsReader pivotRecordsReader = new PivotCacheRecordsReader(this);
            if (this.reader instanceof WorkbookReader2) {
                pivotRecordsReader.readStream(sheetData, packageReader.getPart("/" + recordsPath), this.workbook);
            }
            else {
                pivotRecordsReader.parseRows(sheetData, DomUtil.parse(packageReader.getPart("/" + recordsPath)).getDocumentElement());
            }
        }
        // Reached only on the success path, after any records are loaded; both null returns skip
        // it.
        sheetData.finishAll();
        return sheetData;
    }
    
    /**
     * Returns false for a type other than worksheet or external, and for a worksheetSource that
     * has no name and lacks either ref or sheet. It returns true otherwise, including when there
     * is no worksheetSource child. The title is cleared first so that a value from an earlier read
     * does not survive.
     */
    private boolean readCacheSource(final SheetData sheetData, final Element element, final Relationships relationships) throws SheetException, IOException {
        if (sheetData == null) {
            throw new AssertionError();
        }
        CellSpan span = null;
        String sheetName = null;
        sheetData.setSheetTitle((String)null);
        // An absent type attribute is treated as worksheet, and the comparisons ignore case.
        if (DomUtil.hasAttribute(element, "type")) {
            final String type = DomUtil.getString(element, "type");
            if (!type.equalsIgnoreCase("worksheet")) {
                // For an external source, the connectionId becomes the title, and a single cell at
                // row 0, column 1 of the first sheet is applied as the range. worksheetSource is
                // never examined.
                if (type.equalsIgnoreCase("external")) {
                    sheetData.setSheetTitle(DomUtil.getString(element, "connectionId"));
                    sheetData.applyFormatted(sheetData.getWorkbook().getSheet(0).getName(), new CellSpan(0, 1, 0, 1));
                    return true;
                }
                return false;
            }
        }
        final Element worksheetSource = DomUtil.getChild(element, "worksheetSource");
        if (worksheetSource != null) {
            String relationId = null;
            // The id is read by its qualified name r:id, and it is used only when sheet or name is
            // also present.
            if (DomUtil.hasAttribute(worksheetSource, "r:id")) {
                relationId = DomUtil.getString(worksheetSource, "r:id");
            }
            if (DomUtil.hasAttribute(worksheetSource, "ref")) {
                // The span is taken only from the parsed start and end rows and columns of ref; a ref
                // that names no range (a query's cache, written with an empty one) leaves no span.
                final CellSpan ref = new RangeParser().parse(DomUtil.getString(worksheetSource, "ref"));
                if (ref != null)
                    span = new CellSpan(ref.getFirstRow(), ref.getFirstCol(), ref.getLastRow(), ref.getLastCol());
            }
            // With a sheet attribute and an r:id, the printer field receives that relationship.
            if (DomUtil.hasAttribute(worksheetSource, "sheet")) {
                sheetName = DomUtil.getString(worksheetSource, "sheet");
                if (relationId != null) {
                    sheetData.printer = relationships.getRelationship(relationId);
                }
            }
            // name takes precedence: whenever it is present the method returns true from this
            // block, and any ref/sheet span is ignored.
            if (DomUtil.hasAttribute(worksheetSource, "name")) {
                final String name = DomUtil.getString(worksheetSource, "name");
                final DefinedName definedName = this.workbook.findName(name);
                // For an unresolved name, the given sheet (or else the first sheet) is used with
                // rows 0–1 and columns 0–1, and the name itself is kept as the sheet tag.
                if (definedName == null) {
                    if (sheetName == null) {
                        sheetName = this.workbook.getSheet(0).getName();
                    }
                    sheetData.applyFormatted(sheetName, new CellSpan(0, 0, 1, 1));
                    sheetData.setSheetTag(name);
                    if (relationId != null) {
                        sheetData.printer = relationships.getRelationship(relationId);
                    }
                    return true;
                }
                final String formula = definedName.getFormulaText(this.workbook, 0, 0, this.workbook.getModule().getParseContext(0x20000000));
                if (formula != null) {
                    // For "Data!A1:C10", parenIndex is -1 and bangIndex is 4, so sheet "Data" gets
                    // the parsed A1:C10 span. The sheet text is taken verbatim up to the first
                    // "!". A formula containing "(" skips this step and goes only through
                    // applyRange.
                    final int parenIndex = formula.indexOf("(");
                    final int bangIndex = formula.indexOf("!");
                    // a plain "Sheet!Range" reference, not a function call
                    if (parenIndex == -1 && bangIndex != -1) {
                        final String refSheet = formula.substring(0, bangIndex);
                        final CellSpan range = new RangeParser().parse(formula.substring(bangIndex + 1));
                        if (range != null)
                            sheetData.applyFormatted(refSheet, new CellSpan(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
                    }
                    // Runs for every resolved name whose formula text is non-null, including after
                    // applyFormatted has handled a plain reference.
                    sheetData.applyRange(definedName);
                }
                return true;
            }
            // Without a name, both the span from ref and the sheet name are needed; lacking either
            // makes the source unusable.
            if (span == null || sheetName == null) {
                return false;
            }
            // A SheetException raised while applying the span becomes a CorruptFileException,
            // without the original exception attached as its cause.
            try {
                sheetData.applyFormatted(sheetName, span);
            }
            catch (SheetException ex) {
                throw new CorruptFileException();
            }
        }
        return true;
    }
    
    /**
     * count must be present and at least zero, but the loop follows the actual calculatedItem
     * children. Each item gets a fresh formula setter; each of its pivotArea children is read into
     * a newly added area, and the formula is set last.
     */
    private void readCalculatedItems(final SheetData sheetData, final Element element) throws CorruptFileException, IOException {
        if (sheetData == null) {
            throw new AssertionError();
        }
        int count = -1;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getInt(element, "count");
        }
        if (count < 0) {
            throw new CorruptFileException();
        }
        final PivotAreaReader pivotAreaReader = new PivotAreaReader();
        final NodeList items = DomUtil.getChildren(element, "calculatedItem");
        if (items != null) {
            for (int i = 0; i < items.getLength(); ++i) {
                final Element item = (Element)items.item(i);
                if (item != null) {
                    try {
                        String formula = null;
                        if (DomUtil.hasAttribute(item, "formula")) {
                            formula = DomUtil.getString(item, "formula");
                        }
                        final SheetData.FormulaSetter formulaSetter = sheetData.newFormulaSetter();
                        final NodeList areas = DomUtil.getChildren(item, "pivotArea");
                        for (int j = 0; j < areas.getLength(); ++j) {
                            pivotAreaReader.read(formulaSetter.addArea(), (Element)areas.item(j));
                        }
                        // An empty formula attribute is treated the same as a missing one.
                        if (formula != null && formula.length() > 0) {
                            formulaSetter.setFormula(formula);
                        }
                    }
                    catch (SheetException ex) {
                        throw new CorruptFileException(ex);
                    }
                }
            }
        }
    }
    
    /**
     * name, numFmtId, formula and databaseField are declared outside the loop. A field that omits
     * one of those attributes therefore reuses the previous field's value, and only the first
     * field must carry name and numFmtId.
     */
    private void readCacheFields(final SheetData sheetData, final Element element) throws CorruptFileException, IOException {
        String name = null;
        int numFmtId = -1;
        String formula = null;
        // index of the first field carrying a databaseField attribute
        int firstFlaggedField = -1;
        // Counts the fields that come before the first one carrying a databaseField attribute;
        // this count is also pushed to setColumnCount.
        int databaseFieldCount = 0;
        boolean databaseField = true;
        int count = -1;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getInt(element, "count");
        }
        if (count < 0) {
            throw new CorruptFileException();
        }
        final NodeList fields = DomUtil.getChildren(element, "cacheField");
        if (fields != null) {
            for (int i = 0; i < fields.getLength(); ++i) {
                final Element field = (Element)fields.item(i);
                if (DomUtil.hasAttribute(field, "name")) {
                    name = DomUtil.getString(field, "name");
                }
                if (DomUtil.hasAttribute(field, "numFmtId")) {
                    numFmtId = DomUtil.getInt(field, "numFmtId");
                }
                if (DomUtil.hasAttribute(field, "databaseField")) {
                    databaseField = DomUtil.getBoolean(field, "databaseField");
                    // Example: fields A, B, C (with databaseField), D. The count becomes 1 after A
                    // and 2 after B. At C, firstFlaggedField becomes 2 and the column count is set
                    // to 2, and neither C nor D increments it further.
                    if (firstFlaggedField < 0) {
                        firstFlaggedField = databaseFieldCount;
                        sheetData.setColumnCount(firstFlaggedField);
                    }
                }
                if (DomUtil.hasAttribute(field, "formula")) {
                    formula = DomUtil.getString(field, "formula");
                }
                if (name == null || numFmtId < 0) {
                    throw new CorruptFileException();
                }
                if (firstFlaggedField < 0) {
                    ++databaseFieldCount;
                    sheetData.setColumnCount(databaseFieldCount);
                }
                // A field counts as calculated whenever a formula is in effect, which may be one
                // carried over from an earlier field. Its text is parsed into the field, and a
                // RangeException is wrapped as corruption.
                final CacheField cacheField = sheetData.addCell(name, formula != null);
                if (cacheField.isCalculated()) {
                    try {
                        cacheField.addTextFormula(formula);
                    }
                    catch (com.selnotia.biff.RangeException ex) {
                        throw new CorruptFileException(ex);
                    }
                }
                cacheField.setFormatWriter(this.reader.getNumberFormat(numFmtId));
                // Shared items are read before the field group because readFieldGroup asks the
                // base field (possibly this one) whether it has numbers.
                final Element sharedItems = DomUtil.getChild(field, "sharedItems");
                if (sharedItems != null) {
                    this.readSharedItems(cacheField, sharedItems);
                }
                final Element fieldGroup = DomUtil.getChild(field, "fieldGroup");
                if (fieldGroup != null) {
                    this.readFieldGroup(sheetData, cacheField, fieldGroup, databaseField);
                }
            }
        }
    }
    
    /**
     * Defaults are applied before the attributes are read. Non-date and string start true; date,
     * blank, number and integer start false. Mixed types also ends false, because its second
     * setter call wins. Semi-mixed types changes only when its attribute is present.
     */
    private void readSharedItems(final CacheField cacheField, final Element element) throws CorruptFileException, IOException {
        cacheField.setContainsMixedTypes(true);
        cacheField.setContainsNonDate(true);
        cacheField.setContainsDate(false);
        cacheField.setContainsString(true);
        cacheField.setContainsBlank(false);
        cacheField.setContainsMixedTypes(false);
        cacheField.setContainsNumber(false);
        cacheField.setContainsInteger(false);
        // An absent or zero count skips reading the items. Afterwards the field's value count must
        // equal count; for example, count="3" needs three values to have been loaded.
        int count = 0;
        if (DomUtil.hasAttribute(element, "containsSemiMixedTypes")) {
            cacheField.setContainsSemiMixedTypes(DomUtil.getBoolean(element, "containsSemiMixedTypes"));
        }
        if (DomUtil.hasAttribute(element, "containsNonDate")) {
            cacheField.setContainsNonDate(DomUtil.getBoolean(element, "containsNonDate"));
        }
        if (DomUtil.hasAttribute(element, "containsDate")) {
            cacheField.setContainsDate(DomUtil.getBoolean(element, "containsDate"));
        }
        if (DomUtil.hasAttribute(element, "containsString")) {
            cacheField.setContainsString(DomUtil.getBoolean(element, "containsString"));
        }
        if (DomUtil.hasAttribute(element, "containsBlank")) {
            cacheField.setContainsBlank(DomUtil.getBoolean(element, "containsBlank"));
        }
        if (DomUtil.hasAttribute(element, "containsMixedTypes")) {
            cacheField.setContainsMixedTypes(DomUtil.getBoolean(element, "containsMixedTypes"));
        }
        if (DomUtil.hasAttribute(element, "containsNumber")) {
            cacheField.setContainsNumber(DomUtil.getBoolean(element, "containsNumber"));
        }
        if (DomUtil.hasAttribute(element, "containsInteger")) {
            cacheField.setContainsInteger(DomUtil.getBoolean(element, "containsInteger"));
        }
        if (DomUtil.hasAttribute(element, "minDate")) {
            cacheField.setStartDate(DomUtil.getCalendar(element, "minDate"));
        }
        if (DomUtil.hasAttribute(element, "maxDate")) {
            cacheField.setEndDate(DomUtil.getCalendar(element, "maxDate"));
        }
        if (DomUtil.hasAttribute(element, "minValue")) {
            cacheField.setMinValue(DomUtil.getDouble(element, "minValue"));
        }
        if (DomUtil.hasAttribute(element, "maxValue")) {
            cacheField.setMaxValue(DomUtil.getDouble(element, "maxValue"));
        }
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getInt(element, "count");
        }
        if (count > 0) {
            this.readItems(cacheField, element);
        }
        if (cacheField.countValues() != count) {
            throw new AssertionError();
        }
    }
    
    /**
     * Dispatches each child element by tag name, ignoring case: n is a number, s a string, d a
     * date, b a boolean, m an empty value and e an error. Other tags are skipped. Used for both
     * shared items and group items, and it always ends with finishLoad followed by refreshFlags.
     */
    private void readItems(final CacheField cacheField, final Element element) throws CorruptFileException, IOException {
        final NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); ++i) {
            final Node node = childNodes.item(i);
            if (node instanceof Element) {
                final Element item = (Element)node;
                final String nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("n")) {
                    double number = Double.NaN;
                    if (DomUtil.hasAttribute(item, "v")) {
                        number = DomUtil.getDouble(item, "v");
                    }
                    // An n element without v stays NaN and is rejected as corrupt.
                    if (Double.isNaN(number)) {
                        throw new CorruptFileException();
                    }
                    cacheField.numberValue(number);
                }
                else if (nodeName.equalsIgnoreCase("s")) {
                    String value = null;
                    boolean fromFormula = false;
                    if (DomUtil.hasAttribute(item, "v")) {
                        value = DomUtil.getString(item, "v");
                    }
                    if (DomUtil.hasAttribute(item, "f")) {
                        fromFormula = DomUtil.getBoolean(item, "f");
                    }
                    if (value == null) {
                        throw new CorruptFileException();
                    }
                    // An s element whose f attribute is true is stored through textValue;
                    // otherwise it goes through referenceValue.
                    if (!fromFormula) {
                        cacheField.referenceValue(value);
                    }
                    else {
                        cacheField.textValue(value);
                    }
                }
                else if (nodeName.equalsIgnoreCase("d")) {
                    Calendar calendar = null;
                    if (DomUtil.hasAttribute(item, "v")) {
                        calendar = DomUtil.getCalendar(item, "v");
                    }
                    if (calendar == null) {
                        throw new CorruptFileException();
                    }
                    cacheField.dateValue(calendar);
                }
                else if (nodeName.equalsIgnoreCase("b")) {
                    cacheField.booleanValue(DomUtil.getBoolean(item, "v"));
                }
                else if (nodeName.equalsIgnoreCase("m")) {
                    cacheField.emptyValue();
                }
                else if (nodeName.equalsIgnoreCase("e")) {
                    final String value = DomUtil.getString(item, "v");
                    if (value == null) {
                        throw new CorruptFileException();
                    }
                    // The error text is converted to a numeric code by errorCode.
                    cacheField.errorValue(this.errorCode(value));
                }
            }
        }
        cacheField.finishLoad();
        cacheField.refreshFlags();
    }
    
    /**
     * Matches seven error literals, ignoring case, to codes 0–6 in the order listed, so "#n/a"
     * maps to 6. Null and unrecognised text also return 0, the same code as "#NULL!".
     */
    public short errorCode(final String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("#NULL!")) {
                return 0;
            }
            if (s.equalsIgnoreCase("#DIV/0!")) {
                return 1;
            }
            if (s.equalsIgnoreCase("#VALUE!")) {
                return 2;
            }
            if (s.equalsIgnoreCase("#REF!")) {
                return 3;
            }
            if (s.equalsIgnoreCase("#NAME?")) {
                return 4;
            }
            if (s.equalsIgnoreCase("#NUM!")) {
                return 5;
            }
            if (s.equalsIgnoreCase("#N/A")) {
                return 6;
            }
        }
        return 0;
    }
    
    /**
     * par and base default to -1. The group counts as its own base when base is absent or equals
     * this field's index, and that must agree with the databaseField value passed in. Example:
     * field 3 with base="1" is not its own base, so databaseField must be false, and cell 1
     * becomes baseField.
     */
    private void readFieldGroup(final SheetData sheetData, final CacheField cacheField, final Element element, final boolean databaseField) throws CorruptFileException, IOException {
        if (cacheField == null) {
            throw new AssertionError();
        }
        int parent = -1;
        int base = -1;
        if (DomUtil.hasAttribute(element, "par")) {
            parent = DomUtil.getInt(element, "par");
        }
        if (DomUtil.hasAttribute(element, "base")) {
            base = DomUtil.getInt(element, "base");
        }
        final boolean isBase = base < 0 || base == cacheField.getIndex();
        if (isBase != databaseField) {
            throw new AssertionError();
        }
        final CacheField baseField = isBase ? cacheField : sheetData.getCellAt(base);
        // The flag is taken from the base field, so the base field's shared items must already be
        // loaded.
        cacheField.setNotFlagV(!baseField.hasNumbers() && !baseField.isFlagCSet());
        cacheField.setHasParentGroup(parent >= 0);
        // startGroup runs before the discretePr and rangePr checks because those checks depend on
        // isTextGroup. discretePr is allowed only for a text group, and rangePr only for a
        // non-text group.
        cacheField.startGroup(parent, base);
        final Element discretePr = DomUtil.getChild(element, "discretePr");
        if (discretePr != null) {
            if (!cacheField.isTextGroup()) {
                throw new AssertionError();
            }
            this.readDiscreteProperties(cacheField, discretePr);
        }
        final Element rangePr = DomUtil.getChild(element, "rangePr");
        if (rangePr != null) {
            if (cacheField.isTextGroup()) {
                throw new AssertionError();
            }
            this.readRangeProperties(cacheField, rangePr);
        }
        final Element groupItems = DomUtil.getChild(element, "groupItems");
        if (groupItems != null) {
            this.readGroupItems(cacheField, groupItems);
        }
    }
    
    /**
     * count is required and may not exceed the number of x children, and the loop rejects any x
     * beyond count. Together these mean the number of x children must equal count. Each v must be
     * present and non-negative.
     */
    private void readDiscreteProperties(final CacheField cacheField, final Element element) throws CorruptFileException, IOException {
        int count = -1;
        int position = 0;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getInt(element, "count");
        }
        final NodeList entries = DomUtil.getChildren(element, "x");
        if (count < 0 || count > entries.getLength()) {
            throw new CorruptFileException();
        }
        final int[] array = new int[count];
        for (int i = 0; i < entries.getLength(); ++i) {
            final Element entry = (Element)entries.item(i);
            if (entry != null) {
                if (position >= array.length) {
                    throw new CorruptFileException();
                }
                int value = -1;
                if (DomUtil.hasAttribute(entry, "v")) {
                    value = DomUtil.getInt(entry, "v");
                }
                if (value < 0) {
                    throw new CorruptFileException();
                }
                array[position] = value;
                ++position;
            }
        }
        cacheField.setTextIndexMap(array);
    }
    
    /**
     * Defaults apply before the attributes: autoStart and autoEnd true (stored through
     * setAxisReversed and setAxisLogarithmic) and groupInterval 1.0 (through setAxisValue).
     * startNum and endNum go to setStepValue and setStopValue.
     */
    private void readRangeProperties(final CacheField cacheField, final Element element) throws CorruptFileException, IOException {
        cacheField.setAxisReversed(true);
        cacheField.setAxisLogarithmic(true);
        cacheField.setAxisValue(1.0);
        if (DomUtil.hasAttribute(element, "autoStart")) {
            cacheField.setAxisReversed(DomUtil.getBoolean(element, "autoStart"));
        }
        if (DomUtil.hasAttribute(element, "autoEnd")) {
            cacheField.setAxisLogarithmic(DomUtil.getBoolean(element, "autoEnd"));
        }
        if (DomUtil.hasAttribute(element, "groupBy")) {
            final short groupBy = this.getGroupBy(DomUtil.getString(element, "groupBy"));
            // getGroupBy also returns 0 for unrecognised text, so "range" and any unknown value
            // both fail here; only the time units from seconds to years are accepted.
            if (groupBy == 0) {
                throw new AssertionError("GroupBy is using 'range'!!! How did we produce this type of grouping in Excel?  --jqm");
            }
            cacheField.setSeriesCount(groupBy);
        }
        if (DomUtil.hasAttribute(element, "startDate")) {
            cacheField.setDateStart(DomUtil.getCalendar(element, "startDate"));
        }
        if (DomUtil.hasAttribute(element, "endDate")) {
            cacheField.setDateEnd(DomUtil.getCalendar(element, "endDate"));
        }
        if (DomUtil.hasAttribute(element, "startNum")) {
            cacheField.setStepValue(DomUtil.getDouble(element, "startNum"));
        }
        if (DomUtil.hasAttribute(element, "endNum")) {
            cacheField.setStopValue(DomUtil.getDouble(element, "endNum"));
        }
        if (DomUtil.hasAttribute(element, "groupInterval")) {
            cacheField.setAxisValue(DomUtil.getDouble(element, "groupInterval"));
        }
    }
    
    /**
     * Maps seconds through years to 1–7, ignoring case. "range", null and unrecognised text all
     * give 0.
     */
    private short getGroupBy(final String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("range")) {
                return 0;
            }
            if (s.equalsIgnoreCase("seconds")) {
                return 1;
            }
            if (s.equalsIgnoreCase("minutes")) {
                return 2;
            }
            if (s.equalsIgnoreCase("hours")) {
                return 3;
            }
            if (s.equalsIgnoreCase("days")) {
                return 4;
            }
            if (s.equalsIgnoreCase("months")) {
                return 5;
            }
            if (s.equalsIgnoreCase("quarters")) {
                return 6;
            }
            if (s.equalsIgnoreCase("years")) {
                return 7;
            }
        }
        return 0;
    }
    
    /**
     * count defaults to -1 and the items are loaded into the same cache field. A non-text group
     * then compares count with getAxisIndex, and a text group compares it with countValues. A
     * missing count passes only if the compared value is also -1.
     */
    private void readGroupItems(final CacheField cacheField, final Element element) throws CorruptFileException, IOException {
        int count = -1;
        if (DomUtil.hasAttribute(element, "count")) {
            count = DomUtil.getInt(element, "count");
        }
        this.readItems(cacheField, element);
        if (!cacheField.isTextGroup() && cacheField.getAxisIndex() != count) {
            throw new AssertionError();
        }
        if (cacheField.isTextGroup() && cacheField.countValues() != count) {
            throw new AssertionError();
        }
    }
}
