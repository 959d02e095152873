package com.selnotia.sheet;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

import com.selnotia.core.BookException;
import com.selnotia.book.Font;
import com.selnotia.book.InputStreamN;
import com.selnotia.book.NumberFormat;
import com.selnotia.book.Palette;
import com.selnotia.book.TextUtil;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.model.SheetModel;
import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.util.DomUtil;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

public class WorkbookReader2 extends XmlReaderBase {
    public enum RelationshipElement {
        Relationship
    }

    public enum RelationshipAttribute {
        Type,
        Id,
        Target,
        TargetMode,
    }

    public enum WorkbookElement {
        workbook,
        fileVersion,
        workbookPr,
        bookViews,
        workbookView,
        sheets,
        sheet,
        workbookProtection,
        definedNames,
        definedName,
        calcPr,
        externalReferences,
        externalReference,
        pivotCaches,
        pivotCache,
    }

    public enum WorkbookAttribute {
        appName,
        lastEdited,
        lowestEdited,
        rupBuild,
        codeName,
        name,
        sheetId,
        state,
        r_id,
        activeTab,
        firstSheet,
        minimized,
        showSheetTabs,
        tabRatio,
        windowHeight,
        windowWidth,
        xWindow,
        yWindow,

        lockStructure,
        lockWindows,
        workbookPassword,

        localSheetId,
        hidden,

        function,
        functionGroupId,
        vbProcedure,

        cacheId,

        calcId,
        calcMode,
        refMode,

        calcOnSave,
        concurrentCalc,
    };
    public enum DocPropsElement {

        cp_category,
        dcterms_created,
        dc_creator,
        dc_description,
        cp_keywords,
        cp_lastModifiedBy,
        cp_lastPrinted,
        dcterms_modified,
        dc_subject,
        dc_title,

        Properties,


        property,
        vt_lpwstr,

        vt_lpstr,
        vt_filetime,
        vt_r8,
        vt_i4,

        vt_int,
        vt_bool,

        Application,
        Characters,
        Company,
        

        Lines,
        Manager,
        MMClips,
        Notes,        
        Pages,
        Paragraphs,
        PresentationFormat,        
        
        Template,
        TotalTime,
        Words,

        HyperlinkBase,
        DocSecurity,
        ScaleCrop,
        HeadingPairs,
        

        TitlesOfParts,
        LinksUpToDate,
        SharedDoc,
        HyperlinksChanged,
        AppVersion,
     }

    
    public enum NameAttribute {
        name
    }

    
    private CellRangeHolder[] contexts;
    private PivotCacheReader sheetReader;

    /**
     * Differential formats (TableStyleEntry) in file order, so a dxfId is a position here; table
     * styles are resolved against it.
     */
    private ArrayList cellFormatList;
    /**
     * Fills as BorderEntry objects in file order, looked up by fillId; the field name does not
     * reflect that.
     */
    private ArrayList cellXfList;
    /**
     * Keyed by the numFmtId text exactly as it appears in the file, so "164" and "0164" are
     * different keys; the value is the custom format code for that id.
     */
    private HashMap numFormats;
    private ArrayList cellStyles;
    /**
     * Fonts in file order; a fontId is a zero-based position in this list.
     */
    private ArrayList defaultStyles;
    /**
     * Borders as StyleEntry objects in file order, looked up by borderId.
     */
    private ArrayList borderEntries;
    private ArrayList sharedStrings;
    /**
     * Table styles by name, filled by loadTableStyle alongside the workbook's own dataMap.
     */
    private HashMap formulaMap;

    private Document document = null;

    private PaletteBuilder buffer = new PaletteBuilder();

    private int activeTab;

    private Workbook workbook;

    private static final class CellRangeHolder extends CellRect {
        final SheetModel sheet;

        CellRangeHolder(SheetModel se, CellRect rect) {
            super(rect);
            sheet = se;
        }
    }

    private class FormulaError {
        int row;
        int column;
        int length;
        String text;

        FormulaError(int row, int column, int length, String text) {
            this.row = row;
            this.column = column;
            this.length = length;
            this.text = text;
        }
    }

    /**
     * Resolves one xf from index attributes into the font, fill, border and number-format lists,
     * so those lists must be loaded before any xf is read. An index past the end throws
     * IndexOutOfBoundsException, and non-numeric text throws NumberFormatException. The apply* and
     * xfId values are read and ignored.
     */
    private ShapeProperties loadCellXf(XmlReader reader, ShapeProperties xfr)
            throws BookException, XmlException {
        Workbook book = workbook;
        String numFormatIndex = null;
        String fontIdText = null;
        String fillIndex = null;
        String borderIndex = null;
        String quotePrefix = null;

        for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
            switch (att) {
                case numFmtId:
                    numFormatIndex = reader.getValue();
                    break;
                case fontId:
                    fontIdText = reader.getValue();
                    break;
                case fillId:
                    fillIndex = reader.getValue();
                    break;
                case borderId:
                    borderIndex = reader.getValue();
                    break;
                case applyNumberFormat:
                    reader.getValue();
                    break;
                case quotePrefix:
                    quotePrefix = reader.getValue();
                    break;
                case applyFont:
                    reader.getValue();
                    break;
                case applyFill:
                    reader.getValue();
                    break;
                case applyBorder:
                    reader.getValue();
                    break;
                case xfId:
                    reader.getBooleanValue();
                    break;
                case applyAlignment:
                    reader.getValue();
                    break;
            }
        }
        // An absent id or "0" leaves the number format untouched and numberFormatSet false. A
        // custom code in numFormats wins over a built-in id: numFmtId="164" with a map entry
        // parses that code and adds it to the book, while "14" with no entry uses
        // book.getNumberFormat(14).
        if (numFormatIndex != null && !numFormatIndex.equalsIgnoreCase("0")) {
            xfr.numberFormatSet = true;
            String val = (String) numFormats.get(numFormatIndex);
            if (val != null) {
                NumberFormat fontBuilder = new NumberFormat(0, false);
                Palette palette = book.getContext().getPalette(1073741825);
                Font f = new Font(book.getContext(), new InputStreamN(val));
                fontBuilder.parse(book.getContext(), f, null, palette);
                xfr.setNumberFormat(book.addNumberFormat(fontBuilder));
            } else {
                xfr.setNumberFormat(book.getNumberFormat(Integer.parseInt(numFormatIndex)));
            }
        }
        if (fontIdText != null) {
            xfr.fontSet = true;
            int idx = Integer.parseInt(fontIdText);
            // The font goes through book.addFont, and the instance it returns is the one attached
            // to the xf, not the list entry itself.
            FontProperties inst = book.addFont((FontProperties) defaultStyles.get(idx));
            xfr.setFont(inst);
            // fonts whose colour is of type 4 get colour 0
            if (inst.getColor().getType() == 4) {
                xfr.fontColor.setColor(new ColorRecord(0));
            }
        }
        // All fill fields are copied before fillSet is raised.
        if (fillIndex != null) {
            int idx = Integer.parseInt(fillIndex);
            BorderEntry be = (BorderEntry) cellXfList.get(idx);
            xfr.fillStyle = be.style;
            xfr.fillColor = be.color;
            xfr.setFill(be.index, be.count, be.mode);
            xfr.fillSet = true;
        }
        if (borderIndex != null) {
            xfr.borderSet = true;
            book.ensureBorders();
            int idx = Integer.parseInt(borderIndex);
            StyleEntry se = (StyleEntry) borderEntries.get(idx);
            // Slots 0 to 4 are left, right, top, bottom and diagonal. A zero flag leaves that edge
            // as it already was on xfr rather than clearing it.
            if (se.flags[0] != 0) {
                xfr.border.leftStyle = (byte) se.flags[0];
                xfr.border.leftColor = se.values[0];
            }
            if (se.flags[1] != 0) {
                xfr.border.rightStyle = (byte) se.flags[1];
                xfr.border.rightColor = se.values[1];
            }
            if (se.flags[2] != 0) {
                xfr.border.topStyle = (byte) se.flags[2];
                xfr.border.topColor = se.values[2];
            }
            if (se.flags[3] != 0) {
                xfr.border.bottomStyle = (byte) se.flags[3];
                xfr.border.bottomColor = se.values[3];
            }
            // The diagonal direction flags are copied only when the diagonal has a style;
            // otherwise whatever xfr already held stays.
            if (se.flags[4] != 0) {
                xfr.border.diagonalStyle = (byte) se.flags[4];
                xfr.border.diagonalColor = se.values[4];
                xfr.border.diagonalUp = se.extraA;
                xfr.border.diagonalDown = se.extraB;
            }
        }
        // Child elements are read after the xf's own attributes. protectionSet is raised as soon
        // as a protection element exists, even with no locked or hidden attribute.
        for (StyleElement ele : (Iterable<StyleElement>) reader.children()) {
            switch (ele) {
                case alignment:
                    loadAlignment(reader, xfr);
                    break;
                case protection:
                    xfr.protectionSet = true;
                    for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                        switch (att) {
                            case locked:
                                xfr.locked = reader.getBooleanValue();
                                break;
                            case hidden:
                                xfr.hidden = reader.getBooleanValue();
                                break;
                        }
                    }
                    break;
            }
        }
        // Only the text "1" turns the prefix on; "true" or any other value does not, and the flag
        // is never cleared here.
        if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1")) {
            xfr.quotePrefix = true;
        }
        return xfr;
    }

    /**
     * Maps an alignment element onto xfr. alignmentSet is raised even when the element carries no
     * recognised attribute.
     */
    private void loadAlignment(XmlReader reader, ShapeProperties xfr)
            throws BookException, XmlException {
        xfr.alignmentSet = true;
        String vertical = null;
        String horizontal = null;
        String indent = null;
        String wrapText = null;
        String textRotation = null;
        String shrinkToFit = null;
        for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
            switch (att) {
                case vertical:
                    vertical = reader.getValue();
                    break;
                case horizontal:
                    horizontal = reader.getValue();
                    break;
                case indent:
                    indent = reader.getValue();
                    break;
                case wrapText:
                    wrapText = reader.getValue();
                    break;
                case justifyLastLine:
                    reader.getValue();
                    break;
                case textRotation:
                    textRotation = reader.getValue();
                    break;
                case shrinkToFit:
                    shrinkToFit = reader.getValue();
                    break;
            }
        }
        // Vertical codes are Top 0, Center 1, Bottom 2, justify 3 and distributed 4. An
        // unrecognised word leaves the previous value.
        if (vertical != null) {
            if (vertical.equalsIgnoreCase("Top")) {
                xfr.verticalAlignment = 0;
            } else if (vertical.equalsIgnoreCase("Center")) {
                xfr.verticalAlignment = 1;
            } else if (vertical.equalsIgnoreCase("Bottom")) {
                xfr.verticalAlignment = 2;
            } else if (vertical.equalsIgnoreCase("justify")) {
                xfr.verticalAlignment = 3;
            } else if (vertical.equalsIgnoreCase("distributed")) {
                xfr.verticalAlignment = 4;
            }
        }
        // Horizontal codes run from General 0 to distributed 7, and "Across" and
        // "centerContinuous" both map to 6. An unrecognised word changes nothing.
        if (horizontal != null) {
            if (horizontal.equalsIgnoreCase("General")) {
                xfr.setHorizontalAlignment((short) 0);
            } else if (horizontal.equalsIgnoreCase("Left")) {
                xfr.setHorizontalAlignment((short) 1);
            } else if (horizontal.equalsIgnoreCase("Center")) {
                xfr.setHorizontalAlignment((short) 2);
            } else if (horizontal.equalsIgnoreCase("Right")) {
                xfr.setHorizontalAlignment((short) 3);
            } else if (horizontal.equalsIgnoreCase("Fill")) {
                xfr.setHorizontalAlignment((short) 4);
            } else if (horizontal.equalsIgnoreCase("Justify")) {
                xfr.setHorizontalAlignment((short) 5);
            } else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) {
                xfr.setHorizontalAlignment((short) 6);
            } else if (horizontal.equalsIgnoreCase("distributed")) {
                xfr.setHorizontalAlignment((short) 7);
            }
        }
        // The presence of the attribute is enough, so wrapText="0" still turns wrapping on.
        if (wrapText != null) {
            xfr.wrapText = true;
        }
        if (textRotation != null) {
            xfr.rotation = (short) toTextRotation(Integer.parseInt(textRotation));
        }
        if (indent != null) {
            xfr.setIndent(Integer.parseInt(indent));
        }
        // The parsed number is stored truncated to a short rather than as a boolean.
        if (shrinkToFit != null) {
            xfr.shrinkToFit = (short) Integer.parseInt(shrinkToFit);
        }
    }

    /**
     * Appends one TableStyleEntry per dxf in document order, bound to the first sheet. The count
     * attribute is read but not used, so the list grows by the real number of dxf elements. This
     * must run before loadTableStyles, whose dxfId lookups index this list.
     */
    private void loadDxfs(XmlReader reader)
            throws BookException, XmlException {
        Sheet se = workbook.getSheet(0);
        DomUtil.getAttribute(reader, StyleAttribute.count);
        for (StyleElement ele : (Iterable<StyleElement>) reader.elements(StyleElement.dxf)) {
            TableStyleEntry xfr = new TableStyleEntry(se);
            loadDxf(reader, xfr);
            cellFormatList.add(xfr);
        }
    }

    /**
     * The attributes of tableStyles are consumed without effect; only the child tableStyle
     * elements are kept.
     */
    private void loadTableStyles(XmlReader reader)
            throws BookException, XmlException {
        workbook.getSheet(0);
        for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
            switch (att) {
                case count:
                    reader.getIntValue();
                    break;
                case defaultTableStyle:
                    reader.getValue();
                    break;
                case defaultPivotStyle:
                    reader.getValue();
                    break;
            }
        }
        for (StyleElement ele : (Iterable<StyleElement>) reader.elements(StyleElement.tableStyle)) {
            loadTableStyle(reader);
        }
    }

    /**
     * Builds one named table style. The name defaults to "" and the count to -1 when the attribute
     * is absent.
     */
    private void loadTableStyle(XmlReader reader)
            throws BookException, XmlException {
        Workbook book = workbook;
        String name = "";
        boolean pivot = false;
        int size = -1;
        for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
            switch (att) {
                case count:
                    size = reader.getIntValue();
                    break;
                case pivot:
                    pivot = reader.getBooleanValue();
                    break;
                case name:
                    name = reader.getValue();
                    break;
            }
        }
        TableStyle tableStyle = new TableStyle();
        tableStyle.setName(name);
        tableStyle.setCount(size);
        tableStyle.setPivot(pivot);
        int i = 0;
        // Elements are numbered 0, 1, 2 in the order they appear, independent of their type.
        for (StyleElement ele : (Iterable<StyleElement>) reader.elements(StyleElement.tableStyleElement)) {
            String elementType = "";
            int size2 = -1;
            int dxfIndex = -1;
            for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                switch (att) {
                    case type:
                        elementType = reader.getValue();
                        break;
                    case size:
                        size2 = reader.getIntValue();
                        break;
                    case dxfId:
                        dxfIndex = reader.getIntValue();
                        break;
                }
            }
            // Every tableStyleElement needs a dxfId within cellFormatList. A missing one stays -1,
            // and get(-1) throws IndexOutOfBoundsException.
            tableStyle.setElement(i++, elementType, (TableStyleEntry) cellFormatList.get(dxfIndex), size2);
        }
        // Registered under the same key in both maps, so a later style with the same name replaces
        // an earlier one, and unnamed styles all share the key "".
        formulaMap.put(name, tableStyle);
        book.dataMap.put(name, tableStyle);
    }

    /**
     * Reads a differential format. Each part that is present raises its own *Defined flag, so only
     * those parts override the underlying cell format.
     */
    private void loadDxf(XmlReader reader, TableStyleEntry xfe)
            throws BookException, XmlException {
        for (StyleElement ele : (Iterable<StyleElement>) reader.children()) {
            switch (ele) {
                case alignment:
                    xfe.setAlignmentDefined(true);
                    String vertical = null;
                    String horizontal = null;
                    String indent = null;
                    String wrapText = null;
                    String textRotation = null;
                    String shrinkToFit = null;
                    for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                        switch (att) {
                            case vertical:
                                vertical = reader.getValue();
                                break;
                            case horizontal:
                                horizontal = reader.getValue();
                                break;
                            case indent:
                                indent = reader.getValue();
                                break;
                            case wrapText:
                                wrapText = reader.getValue();
                                break;
                            case justifyLastLine:
                                reader.getValue();
                                break;
                            case textRotation:
                                textRotation = reader.getValue();
                                break;
                            case shrinkToFit:
                                shrinkToFit = reader.getValue();
                                break;
                        }
                    }
                    // Uses the same codes as loadAlignment, but also marks the vertical alignment
                    // as defined.
                    if (vertical != null) {
                        xfe.setVerticalAlignmentDefined(true);
                        if (vertical.equalsIgnoreCase("Top")) {
                            xfe.setVerticalAlignment(0);
                        } else if (vertical.equalsIgnoreCase("Center")) {
                            xfe.setVerticalAlignment(1);
                        } else if (vertical.equalsIgnoreCase("Bottom")) {
                            xfe.setVerticalAlignment(2);
                        } else if (vertical.equalsIgnoreCase("justify")) {
                            xfe.setVerticalAlignment(3);
                        } else if (vertical.equalsIgnoreCase("distributed")) {
                            xfe.setVerticalAlignment(4);
                        }
                    }
                    if (horizontal != null) {
                        xfe.setHorizontalAlignmentDefined(true);
                        if (horizontal.equalsIgnoreCase("General")) {
                            xfe.setHorizontalAlignment(0);
                        } else if (horizontal.equalsIgnoreCase("Left")) {
                            xfe.setHorizontalAlignment(1);
                        } else if (horizontal.equalsIgnoreCase("Center")) {
                            xfe.setHorizontalAlignment(2);
                        } else if (horizontal.equalsIgnoreCase("Right")) {
                            xfe.setHorizontalAlignment(3);
                        } else if (horizontal.equalsIgnoreCase("Fill")) {
                            xfe.setHorizontalAlignment(4);
                        } else if (horizontal.equalsIgnoreCase("Justify")) {
                            xfe.setHorizontalAlignment(5);
                        } else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) {
                            xfe.setHorizontalAlignment(6);
                        } else if (horizontal.equalsIgnoreCase("distributed")) {
                            xfe.setHorizontalAlignment(7);
                        }
                    }
                    // As in loadAlignment, any wrapText value, including "0", turns wrapping on.
                    if (wrapText != null) {
                        xfe.setWrapTextDefined(true);
                        xfe.setWrapText(true);
                    }
                    if (textRotation != null) {
                        xfe.setRotationDefined(true);
                        xfe.setRotation((short) toTextRotation(Integer.parseInt(textRotation)));
                    }
                    if (indent != null) {
                        xfe.setIndentDefined(true);
                        xfe.setIndent(Integer.parseInt(indent));
                    }
                    if (shrinkToFit != null) {
                        xfe.setShrinkToFitDefined(true);
                        xfe.setShrinkToFit((int) (short) Integer.parseInt(shrinkToFit));
                    }
                    break;
                case font:
                    xfe.setFontDefined(true);
                    for (StyleElement ele1 : (Iterable<StyleElement>) reader.children()) {
                        switch (ele1) {
                            // The b and i elements set bold and italic to true whatever their val
                            // attribute says. The same holds for u, which always gives underline
                            // 1.
                            case b:
                                xfe.setFontStyleDefined(true);
                                xfe.setBoldDefined(true);
                                xfe.setBold(true);
                                break;
                            case i:
                                xfe.setFontStyleDefined(true);
                                xfe.setItalicDefined(true);
                                xfe.setItalic(true);
                                break;
                            case u:
                                xfe.setUnderlineDefined(true);
                                xfe.setUnderline((short) 1);
                                break;
                            case strike:
                                // A strike element without val counts as strikeout on.
                                boolean strikeout = readBoolean(reader, StyleAttribute.val, true);
                                xfe.setStrikeoutDefined(true);
                                xfe.setStrikeout(strikeout);
                                break;
                            case color:
                                xfe.setFontColorDefined(true);
                                xfe.setFontColor(readColor(reader.createReader(null, ColorElement.class, PartAttribute.class)));
                                break;
                        }
                    }
                    break;
                case fill:
                    xfe.setFillDefined(true);
                    for (StyleElement ele1 : (Iterable<StyleElement>) reader.children()) {
                        switch (ele1) {
                            case patternFill:
                                xfe.setPatternDefined(true);
                                // A patternFill with no patternType is treated as pattern 1.
                                String patternType = DomUtil.getAttribute(reader, StyleAttribute.patternType);
                                if (patternType != null) {
                                    xfe.setPattern((byte) parsePatternType(patternType));
                                } else {
                                    xfe.setPattern((byte) 1);
                                }
                                // The pattern is set before the colour children are read because
                                // the fgColor branch depends on it.
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case bgColor:
                                            xfe.setBackgroundColorDefined(true);
                                            xfe.setBackgroundColor(readColor(reader.createReader(null, ColorElement.class, PartAttribute.class)));
                                            break;
                                        case fgColor: {
                                            XmlReader fgReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            // with pattern 1 the foreground colour is the one shown as background
                                            if (xfe.getPattern() == 1) {
                                                xfe.setBackgroundColorDefined(true);
                                                xfe.setBackgroundColor(readColor(fgReader));
                                            } else {
                                                xfe.setForegroundColorDefined(true);
                                                xfe.setForegroundColor(readColor(fgReader));
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case border: {
                    xfe.setBorderDefined(true);
                    String style = null;
                    // The style attribute is taken from each edge element itself before switching
                    // on which edge it is.
                    for (StyleElement ele1 : (Iterable<StyleElement>) reader.children()) {
                        for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                            switch (att) {
                                case style:
                                    style = reader.getValue();
                                    break;
                            }
                        }
                        switch (ele1) {
                            case top: {
                                xfe.setTopBorderDefined(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorder().topStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            XmlReader topReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            xfe.getBorder().topColor = readColor(topReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case bottom: {
                                xfe.setBottomBorderDefined(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorder().bottomStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            XmlReader bottomReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            xfe.getBorder().bottomColor = readColor(bottomReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case left: {
                                xfe.setLeftBorderDefined(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorder().leftStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            XmlReader leftReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            xfe.getBorder().leftColor = readColor(leftReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case right: {
                                xfe.setRightBorderDefined(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorder().rightStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            XmlReader rightReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            xfe.getBorder().rightColor = readColor(rightReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case vertical: {
                                xfe.setVerticalBorderDefined(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorder().verticalStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            XmlReader verticalReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            xfe.getBorder().verticalColor = readColor(verticalReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case horizontal: {
                                xfe.setHorizontalBorderDefined(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorder().horizontalStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            XmlReader horizontalReader = reader.createReader(null, ColorElement.class, PartAttribute.class);
                                            xfe.getBorder().horizontalColor = readColor(horizontalReader);
                                            break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                break;
                case numFmt: {
                    xfe.setNumberFormatDefined(true);
                    String numFmtId = null;
                    String formatCode = null;
                    for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                        switch (att) {
                            case numFmtId:
                                numFmtId = reader.getValue();
                                break;
                            case formatCode:
                                // The format code is unescaped before getOrAddString sees it.
                                formatCode = TextUtil.unescape(reader.getValue());
                                break;
                        }
                    }
                    // a missing or malformed id leaves -1
                    int idx = -1;
                    try {
                        idx = Integer.parseInt(numFmtId);
                    } catch (Exception ex2) {
                    }
                    xfe.setNumberFormat(getOrAddString(idx, formatCode));
                }
                break;
            }
        }
    }

    public enum StyleElement {
        styleSheet,
        numFmts,
        numFmt,
        borders,
        border,
        top,
        left,
        right,
        bottom,
        horizontal,
        vertical,
        diagonal,
        color,
        fills,
        fill,
        patternFill,
        bgColor,
        fgColor,
        fonts,
        font,
        b,
        charset,
        condense,
        extend,
        family,
        name,
        i,
        outline,
        scheme,
        shadow,
        strike,
        sz,
        u,
        vertAlign,
        cellStyleXfs,
        xf,
        alignment,
        protection,
        cellStyles,
        cellStyle,
        cellXfs,
        colors,
        indexedColors,
        rgbColor,
        dxfs,
        dxf,
        extLst,
        rFont,
        gradientFill,
        stop,
        tableStyles,
        tableStyle,
        tableStyleElement
    }

    public enum StyleAttribute {
        numFmtId,
        formatCode,
        count,
        diagonalDown,
        diagonalUp,
        outline,
        style,
        patternType,
        val,
        applyAlignment,
        applyBorder,
        applyFill,
        applyFont,
        applyNumberFormat,
        applyProtection,
        borderId,
        fillId,
        fontId,
        pivotButton,
        quotePrefix,
        xfId,
        name,
        builtinId,
        iLevel,
        hidden,
        customBuiltin,
        horizontal,
        indent,
        justifyLastLine,
        readingOrder,
        relativeIndent,
        shrinkToFit,
        textRotation,
        vertical,
        wrapText,
        locked,
        rgb,
        type,
        top,
        bottom,
        left,
        right,
        degree,
        dxfId,
        defaultPivotStyle,
        defaultTableStyle,
        pivot,
        size,
    }

}
