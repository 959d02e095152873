package com.selnotia.sheet;

import com.selnotia.core.BookException;
import com.selnotia.book.ReferenceParser;
import com.selnotia.formula.SheetReference;
import com.selnotia.packaging.Relationships;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Reads workbook and worksheet XML parts into the workbook model. Each reader walks the attributes
 * of the current element first and then its child elements. Both are mapped through the ordinal
 * tables to the case numbers used in the switches.
 */
public class WorkbookReader2 extends XmlReaderBase {

    private ArrayList cellFormatList;
    /**
     * Differential formats in document order, indexed by the dxfId of conditional format rules.
     */
    private ArrayList differentialFormats;
    /**
     * Shared with every TablePartReader that readWorksheets creates.
     */
    private HashMap formulaMap;

    /**
     * Pairs a cell rectangle, built from an existing CellRect, with the sheet reference it belongs
     * to.
     */
    private static final class CellRangeHolder extends CellRect {
        final SheetReference sheet;
        CellRangeHolder(SheetReference sheet, CellRect range) {
            super(range);
            this.sheet = sheet;
        }
    }

    private class CellEntry {
        int row;
        int column;
        int type;
        String text;

        CellEntry(int row, int column, int type, String text) {
            this.row = row;
            this.column = column;
            this.type = type;
            this.text = text;
        }
    }

    private ReaderContext readerContext = new ReaderContext();
    private Workbook workbook;

    public enum RelationshipElement {
        Relationship
    }

    public enum RelationshipAttribute {
        Type, Id, Target, TargetMode
    }

    public enum WorkbookElement {
        workbook, fileVersion, workbookPr, bookViews, workbookView,
        sheets, sheet, workbookProtection, definedNames, definedName, calcPr,
        externalReferences, externalReference, pivotCaches, pivotCache
    }

    public enum WorkbookAttribute {
        appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id,
        activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight,
        windowWidth, xWindow, yWindow, lockStructure, lockWindows, workbookPassword, localSheetId,
        hidden, function, functionGroupId, vbProcedure, cacheId, calcId, calcMode,
        refMode, calcOnSave, concurrentCalc
    }

    public enum StyleElement {
        styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color,
        fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign,
        cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont,
        gradientFill, stop, tableStyles, tableStyle, tableStyleElement
    }

    public enum StyleAttribute {
        numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val,
        applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection,
        borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin,
        horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked,
        rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
    }

    public enum DocPropsElement {
        cp_category, dcterms_created, dc_creator, dc_description, cp_keywords,
        cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title,
        Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
        Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words,
        HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
    }

    public enum NameAttribute {
        name
    }

    /**
     * Reads one conditional formatting block. It parses the ranges first, then the rules, and
     * registers all rules against all ranges in one call.
     */
    private void readConditionalFormats(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
        String sqref = null;
        boolean enableAutoFilter = false;
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[attr.ordinal()]) {
            case 28:
                sqref = reader.getValue();
                break;
            case 85:
                enableAutoFilter = reader.getBooleanValue();
                break;
            }
        }
        // sqref may list several ranges separated by spaces, e.g. "A1 B1:B5"
        int x = 0;
        int y = 0;
        String[] arr2 = sqref.split(" ");
        int rangeLen = arr2.length;
        RangeList rl = new RangeList();
        for (int index = 0; index < rangeLen; index++) {
            String string2 = arr2[index];
            rl.add(new ReferenceParser()
                    .parseRange(string2));
        }
        RangeArea range = rl.getBounds();
        // The top-left cell of the bounding box over all listed ranges anchors the relative
        // references in every rule's formulas. For "A1 B1:B5" the bounds are A1:B5, so the anchor
        // is the row and column of A1.
        x = range.getFirstRow();
        y = range.getFirstColumn();
        ArrayList cfList = new ArrayList();
        for (Iterator worksheetLoop1 = reader.elements().iterator();
             worksheetLoop1.hasNext();) {
            PartElement e = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[e.ordinal()]) {
            case 66:
                ConditionalFormat cf = new ConditionalFormat(sheet);
                readCfRule(reader, cf, x, y);
                cfList.add(cf);
                break;
            }
        }
        int cfRuleSize = cfList.size();
        final ConditionalFormat[] cfRules = new ConditionalFormat[cfRuleSize];
        for (int index = 0; index < cfRuleSize; index++) {
            cfRules[index] = ((ConditionalFormat)cfList.get(index));
        }
        // Rules are ordered by ascending priority, so priority 1 comes before priority 3.
        // Arrays.sort on objects is stable, so rules with equal priority keep their document
        // order.
        Arrays.sort(cfRules, new Comparator(){
            public int compareByOrder(ConditionalFormat first, ConditionalFormat second) {
                if (first.priority > second.priority) {
                    return 1;
                }
                if (first.priority < second.priority) {
                    return -1;
                }

                return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByOrder((ConditionalFormat)o1, (ConditionalFormat)o2);
            }
        });
        // Every rule in this block is applied to every listed range, not only to the bounding box.
        sheet.addConditionalFormats(cfRules, (RangeArea[])rl.getAreas().toArray());
        if (rangeLen > 0) {
            if (enableAutoFilter) {
                // Only the single top-left cell of the bounds is looked up, so an entry registered
                // for another cell of the ranges is not marked.
                TableStyleEntry te = sheet.findTableStyleEntry((RangeArea)new CellRect(x, y));
                if (te != null) {
                    te.pivot = true;
                }
            }
        }
    }

    /**
     * Reads one rule's attributes, then its formulas and its color, border and gradient children.
     * x and y are the anchor cell for the formulas.
     */
    private void readCfRule(XmlReader reader, ConditionalFormat cf, int x, int y)
            throws XmlException, BookException {
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[attr.ordinal()]) {
            case 56:
                cf.setRuleType(parseRuleType(reader.getValue()));
                break;
            case 86:
                cf.priority = reader.getIntValue();
                break;
            case 87:
                cf.setRuleScope(parseRuleScope(reader.getValue()));
                break;
            case 88: {
                String dxfId = reader.getValue();
                if (dxfId != null) {
                    // dxfId is a position in differentialFormats, so the differential formats must
                    // be loaded before any rule is read.
                    cf.setFormat((DifferentialFormat)differentialFormats.get(Integer.parseInt(dxfId)));
                }
                break;
            }
            case 89:
                cf.setText(reader.getValue());
                break;
            }
        }
        int idx = 0;
        for (Iterator worksheetLoop1 = reader.elements().iterator();
             worksheetLoop1.hasNext();) {
            PartElement e = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[e.ordinal()]) {
            case 67:
                // The first formula child becomes formula1 and the second becomes formula2; any
                // further ones are passed over. Both are resolved relative to the anchor cell
                // passed in.
                if (idx == 0) {
                    cf.setFormula1(reader.getValue(), x, y);
                    idx++;
                } else if (idx == 1) {
                    cf.setFormula2(reader.getValue(), x, y);
                    idx++;
                }
                break;
            case 68:
                readColors(reader, cf.getColorList());
                break;
            case 69:
                readBorder(reader, cf.getBorderFormat());
                break;
            case 70:
                readGradientStops(reader, cf.getGradientFill());
                break;
            }
        }
    }

    private void readColors(XmlReader reader, ColorList clrList)
            throws XmlException, BookException {
        // Existing entries are discarded, and the list is rebuilt only from the child elements
        // read here.
        ArrayList oldlist = clrList.getItems();
        oldlist.clear();
        int index = 0;
        for (Iterator worksheetLoop1 = reader.elements().iterator();
             worksheetLoop1.hasNext();) {
            PartElement e = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[e.ordinal()]) {
            case 46:
                // Color entries are matched by position to the entries already added in this call,
                // since the list was cleared above. The nth color element recolors the nth entry
                // read before it, so each color must follow the entry it belongs to.
                ColoredPivotBuilder builder = (ColoredPivotBuilder)oldlist.get(index);
                builder.setColor(new Color(readFontColorTarget(reader).getRgb()));
                index++;
                break;
            case 71:
                ColoredPivotBuilder builder2 = new ColoredPivotBuilder();
                readFont(reader, builder2);
                oldlist.add(builder2);
                break;
            }
        }
    }

    /**
     * Reads one entry's family and style attributes into the given builder; an absent attribute is
     * passed on as null.
     */
    private void readFont(XmlReader reader, PivotBuilder pivotBuilder)
            throws XmlException, BookException {
        String styleName = null;
        String familyName = null;
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[attr.ordinal()]) {
            case 41:
                familyName = reader.getValue();
                break;
            case 87:
                styleName = reader.getValue();
                break;
            }
        }
        pivotBuilder.setStyle(parseBorderStyle(styleName));
        pivotBuilder.setValue(familyName);
    }

    /**
     * Reads the length and show-value flags, then a color and up to two start and end entries.
     */
    private void readBorder(XmlReader xmlReader, BorderFormat border)
            throws XmlException, BookException {
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute styleAttr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[styleAttr.ordinal()]) {
            case 90:
                border.setMaxLength(xmlReader.getIntValue());
                break;
            case 91:
                border.setMinLength(xmlReader.getIntValue());
                break;
            case 92:
                border.setShowValue(xmlReader.getBooleanValue());
                break;
            }
        }

        int index = 0;
        for (Iterator worksheetLoop1 = xmlReader.elements().iterator();
             worksheetLoop1.hasNext();) {
            PartElement styleElement = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[styleElement.ordinal()]) {
            case 46:
                border.setColor(new Color(readFontColorTarget(xmlReader).getRgb()));
                break;
            case 71:
                PivotBuilder builder = new PivotBuilder();
                readFont(xmlReader, builder);
                // The first such entry sets the start and the second sets the end; later ones only
                // advance the counter.
                switch (index) {
                case 0:
                    border.setStart(builder);
                    break;
                case 1:
                    border.setEnd(builder);
                    break;
                }
                index++;
                break;
            }
        }
    }

    /**
     * Reads the gradient flags first and then its stops.
     */
    private void readGradientStops(XmlReader xmlReader, GradientFill fill)
            throws XmlException, BookException {
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute styleAttr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[styleAttr.ordinal()]) {
            case 59:
                fill.setPercent(xmlReader.getBooleanValue());
                break;
            case 92:
                fill.setShowValue(xmlReader.getBooleanValue());
                break;
            case 93:
                fill.setGradientType(parseGradientType(xmlReader.getValue()));
                break;
            case 94:
                fill.setReverse(xmlReader.getBooleanValue());
                break;
            }
        }
        int index = 0;
        PivotBuilder[] pivotBuilder = fill.getStops();
        for (Iterator worksheetLoop1 = xmlReader.elements().iterator();
             worksheetLoop1.hasNext();) {
            PartElement styleElement = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[styleElement.ordinal()]) {
            case 71:
                PivotBuilder builder = new PivotBuilder();
                readFont(xmlReader, builder);
                // Stops fill the array from getStops in document order, starting at slot 0. The
                // array must have room for every stop element, or an
                // ArrayIndexOutOfBoundsException is thrown. Slots past the last stop read keep
                // whatever they held before.
                pivotBuilder[index] = builder;
                index++;
                break;
            }
        }
    }

    /**
     * Each matched child element becomes one PivotBuilderTable with its own ranges, settings and
     * up to two formulas, and is added to the sheet.
     */
    private void readTableStyles(XmlReader reader, SheetModel sheet)
            throws XmlException, BookException {
        PivotBuilderList tableStyles = new PivotBuilderList();
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute worksheetAttribute = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[worksheetAttribute.ordinal()]) {
            case 95:
                tableStyles.setDisablePrompts(reader.getBooleanValue());
                break;
            case 96:
                tableStyles.setWindowX(reader.getIntValue());
                break;
            case 97:
                tableStyles.setWindowY(reader.getIntValue());
                break;
            }
        }
        PartElement styleElement;
        for (Iterator worksheetLoop1 = reader.elements().iterator();
             worksheetLoop1.hasNext(); ) {
            PartElement worksheetElement = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[worksheetElement.ordinal()]) {
            case 74:
                PivotBuilderTable pivotTableStyle = new PivotBuilderTable(sheet);
                for (Iterator attrIterator2 = reader.attributes().iterator(); attrIterator2.hasNext(); ) {
                    PartAttribute tableStyleAttribute = (PartAttribute) attrIterator2.next();
                    switch (worksheetAttrOrdinals[tableStyleAttribute.ordinal()]) {
                    case 28:
                        String ref = reader.getValue();
                        // Like sqref, the reference may list several space-separated ranges, and
                        // each one becomes its own entry in the range list.
                        String[] arr = ref.split(" ");
                        int refLen = arr.length;
                        RangeList rl = new RangeList();
                        for (int index = 0; index < refLen; index++) {
                            String string2 = arr[index];
                            CellRect rc =
                                new ReferenceParser().parseRange(string2);
                            // Each parsed range is stored as a new CellRect built from its corner
                            // coordinates only.
                            rl.add(new CellRect(rc.getFirstRow(), rc.getFirstColumn(), rc.getLastRow(), rc.getLastColumn()));
                        }
                        pivotTableStyle.setRanges(rl);
                        break;
                    case 56:
                        pivotTableStyle.setOperator(parseOperator(reader.getValue()));
                        break;
                    case 87:
                        pivotTableStyle.setType(parseValidationType(reader.getValue()));
                        break;
                    case 98:
                        pivotTableStyle.allowBlank = reader.getBooleanValue();
                        break;
                    case 99:
                        pivotTableStyle.setError(reader.getValue());
                        break;
                    case 100:
                        pivotTableStyle.setErrorStyle(parseErrorStyle(reader.getValue()));
                        break;
                    case 101:
                        pivotTableStyle.setErrorTitle(reader.getValue());
                        break;
                    case 102:
                        pivotTableStyle.setPrompt(reader.getValue());
                        break;
                    case 103:
                        pivotTableStyle.setPromptTitle(reader.getValue());
                        break;
                    case 104:
                        pivotTableStyle.showDropDown = reader.getBooleanValue();
                        break;
                    case 105:
                        reader.getValue();
                        break;
                    case 106:
                        reader.getValue();
                        break;
                    }
                }
                for (Iterator worksheetLoop2 = reader.elements().iterator();
                     worksheetLoop2.hasNext(); ) {
                    styleElement = (PartElement) worksheetLoop2.next();
                    switch (worksheetElementOrdinals[styleElement.ordinal()]) {
                    case 72:
                        // These formulas are anchored at row 0, column 0, unlike conditional
                        // format formulas, which use the top-left cell of their ranges.
                        pivotTableStyle.setFormula1(reader.getValue(), 0, 0);
                        break;
                    case 73:
                        pivotTableStyle.setFormula2(reader.getValue(), 0, 0);
                        break;
                    }
                }

                sheet.addPivotBuilderTable(pivotTableStyle);
                break;
            }
        }
    }

    /**
     * Only the attribute holding the relationship id is acted on; it selects the drawing that the
     * comments are read from.
     */
    private void readCommentsPart(XmlReader commentsReader, SheetModel sheet, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator attrIterator = commentsReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute atttr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[atttr.ordinal()]) {
            case 73:
                String commentRelUri = commentsReader.getValue();
                commentRelUri = relationships.getTargetById(commentRelUri);
                // The legacy drawing is loaded with the comment flag set. The comments part itself
                // is read only when that load left the sheet with at least one comment.
                DrawingLoader.loadDrawing(packageSource, sheet, commentRelUri, true);
                if (sheet.getCommentCount() > 0) {
                    String link = relationships.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
                    if (link != null) {
                        DrawingLoader.loadComments(packageSource, sheet, link, this);
                    } else {
                        // Comments from the drawing are kept only when the sheet also has a
                        // comments relationship.
                        sheet.clearComments();
                    }
                }
                break;
            }
        }
    }

    private void readDrawingPart(XmlReader commentsReader, SheetModel sheet, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator attrIterator = commentsReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute atttr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[atttr.ordinal()]) {
            case 73:
                String drawingRelUri = commentsReader.getValue();
                drawingRelUri = relationships.getTargetById(drawingRelUri);
                // This is the same relationship lookup as for the comments part, but the drawing
                // is loaded with the comment flag cleared.
                DrawingLoader.loadDrawing(packageSource, sheet, drawingRelUri, false);
                break;
            }
        }
    }

    private void readPartReference(XmlReader commentsReader, SheetModel sheet, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator attrIterator = commentsReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute atttr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[atttr.ordinal()]) {
            case 73:
                String drawingRelUri = commentsReader.getValue();
                drawingRelUri = relationships.getTargetById(drawingRelUri);
                // The target is resolved through the sheet relationships and handed to loadPart as
                // a whole part.
                DrawingLoader.loadPart(packageSource, sheet, drawingRelUri);
                break;
            }
        }
    }

    /**
     * Each recognised attribute sets one permission flag on the sheet listener.
     */
    private void readPageSetup(SheetModel sheet, XmlReader xmlReader)
            throws XmlException, BookException {
        boolean horCenter = false;
        boolean verCenter = false;
        SheetModel.Listener listener = sheet.getListener();
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (worksheetAttrOrdinals[attr.ordinal()]) {
            case 107:
                listener.setAutoFilter(xmlReader.getBooleanValue());
                break;
            case 108:
                listener.setDeleteColumns(xmlReader.getBooleanValue());
                break;
            case 109:
                listener.setDeleteRows(xmlReader.getBooleanValue());
                break;
            case 110:
                listener.setFormatCells(xmlReader.getBooleanValue());
                break;
            case 111:
                listener.setFormatColumns(xmlReader.getBooleanValue());
                break;
            case 112:
                listener.setFormatRows(xmlReader.getBooleanValue());
                break;
            case 113:
                listener.setInsertColumns(xmlReader.getBooleanValue());
                break;
            case 114:
                listener.setInsertHyperlinks(xmlReader.getBooleanValue());
                break;
            case 115:
                listener.setInsertRows(xmlReader.getBooleanValue());
                break;
            case 116:
                // horCenter and verCenter record only that the objects and scenarios attributes
                // were present; their values go straight to the listener.
                horCenter = true;
                listener.setObjects(xmlReader.getBooleanValue());
                break;
            case 117:
                // The parsed number is narrowed to 16 bits, so only its low two bytes survive; for
                // example, 65535 becomes -1.
                listener.setPassword(
                    (short)ReferenceParser.parseNumber(xmlReader.getValue()));
                break;
            case 118:
                listener.setPivotTables(xmlReader.getBooleanValue());
                break;
            case 119:
                verCenter = true;
                listener.setScenarios(xmlReader.getBooleanValue());
                break;
            case 120:
                listener.setSelectLockedCells(xmlReader.getBooleanValue());
                break;
            case 121:
                listener.setSelectUnlockedCells(xmlReader.getBooleanValue());
                break;
            case 122:
                listener.setSheet(xmlReader.getBooleanValue());
                break;
            case 123:
                listener.setSort(xmlReader.getBooleanValue());
                break;
            }
        }
        // attributes missing from a protected sheet fall back to false
        if (listener.isSheet()) {
            if (horCenter == false) {
                listener.setObjects(false);
            }
            if (verCenter == false) {
                listener.setScenarios(false);
            }
        }
    }

    /**
     * A child element is either kept whole as raw XML or read into one hyperlink entry from its
     * id, location and ref attributes.
     */
    private void readHyperlinks(SheetModel sheet, XmlReader xmlReader, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator worksheetLoop1 = xmlReader.elements().iterator();
             worksheetLoop1.hasNext();) {
            PartElement e = (PartElement)worksheetLoop1.next();
            switch (worksheetElementOrdinals[e.ordinal()]) {
            case 75:
                HashMap map = new HashMap();
                // The whole element is kept as raw XML, and the map collects the relationship ids
                // found inside it. Each id then gets its own entry holding its resolved
                // relationship. HashMap iteration gives these entries no fixed order.
                String printString = xmlReader.readRawXml(worksheetLoop1, map);
                XmlReaderBase.HyperlinkEntry printAreaHyperlink = new XmlReaderBase.HyperlinkEntry();
                printAreaHyperlink.rawXml = printString;
                sheet.getHyperlinks().add(printAreaHyperlink);
                // This marks the sheet as carrying content kept as raw XML.
                sheet.setHasRawContent(true);
                for (String cid : (Set<String>)map.keySet()) {
                    XmlReaderBase.HyperlinkEntry hyperlink = new XmlReaderBase.HyperlinkEntry();
                    hyperlink.relationId = cid;
                    hyperlink.relationship = relationships.getRelationship(hyperlink.relationId);
                    sheet.getHyperlinks().add(hyperlink);
                }
                break;
            case 76:
                XmlReaderBase.HyperlinkEntry hyperlink = new XmlReaderBase.HyperlinkEntry();
                for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
                    PartAttribute attr = (PartAttribute)attrIterator.next();
                    switch (worksheetAttrOrdinals[attr.ordinal()]) {
                    case 73:
                        hyperlink.relationId = xmlReader.getValue();
                        hyperlink.relationship = relationships.getRelationship(hyperlink.relationId);
                        break;
                    case 124:
                        hyperlink.location = xmlReader.getValue();
                        break;
                    case 125:
                        hyperlink.ref = xmlReader.getIntValue();
                        break;
                    }
                }
                sheet.getHyperlinks().add(hyperlink);
                break;
            }
        }
    }

    /**
     * Loads each table part listed under the worksheet through its relationship id.
     */
    private void readWorksheets(SheetModel sheet, XmlReader xmlReader, Relationships relationships)
        throws XmlException, BookException, IOException {
        int count = 0;
        int tableCount = sheet.getTables().getCount();
        Workbook book = workbook;
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext(); ) {
            PartAttribute worksheetAttribute = (PartAttribute) attrIterator.next();
            switch (worksheetAttrOrdinals[worksheetAttribute.ordinal()]) {
            case 79:
                count = xmlReader.getIntValue();
                break;
            }
        }
        // Table parts are read only when the count attribute differs from the number of tables the
        // sheet already holds. A missing count reads as 0, which returns at once for a sheet with
        // no tables.
        if(count == tableCount) {
            return;
        }
        for (Iterator worksheetLoop1 = xmlReader.elements().iterator();
             worksheetLoop1.hasNext(); ) {
            PartElement worksheetElement = (PartElement) worksheetLoop1.next();
            String path;
            switch (worksheetElementOrdinals[worksheetElement.ordinal()]) {
            case 77:
                for (Iterator attrIterator2 = xmlReader.attributes().iterator(); attrIterator2.hasNext(); ) {
                    PartAttribute worksheetAttribute2 = (PartAttribute) attrIterator2.next();
                    switch (worksheetAttrOrdinals[worksheetAttribute2.ordinal()]) {
                    case 73:
                        path = xmlReader.getValue();
                        // The relationship target is relative to the worksheets folder. The table
                        // part's own relationships are loaded first and handed to the reader
                        // together with its stream.
                        path = resolvePath("xl/worksheets/",
                            relationships.getRelationship(path).getTarget());
                        String fileName = XlsxReader.getRelationshipPath(path);
                        Hashtable namespaceTable = loadRelationships("/" + fileName).getTable();
                        InputStream tablePartStream = packageSource.getInputStream("/" + path);
                        // A table part that is absent from the package is skipped without error.
                        if (tablePartStream != null) {
                            TablePartReader reader = new TablePartReader();
                            reader.read(tablePartStream, book, sheet, namespaceTable, formulaMap);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
}
