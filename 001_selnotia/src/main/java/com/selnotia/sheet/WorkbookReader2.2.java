package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.book.FormatCodeConverter;
import com.selnotia.book.FormatEntry;
import com.selnotia.book.InvalidFileException;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.formula.SheetReference;
import com.selnotia.opc.DomUtil;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.pivot.SheetData;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlNamespace;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderBuilder;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

// Reads an xlsx workbook package: defined names, external references, pivot caches and
// the style sheet (number formats, fonts, fills, borders and cell formats).
public class WorkbookReader2 extends StyleRegistry {
    private ArrayList borderEntries;
    private ArrayList columnStyles;
    private ArrayList cellXfList;
    private ArrayList defaultStyles;
    private HashMap numFmts;

    private static final class CellRangeHolder extends CellSpan {

        final SheetReference sheet;

        CellRangeHolder(SheetReference sheet, CellSpan range) {
            super(range);
            this.sheet = sheet;
        }

    }

    private class IndexedText {
        int first;
        int second;
        int third;
        String text;

        IndexedText(int first, int second, int third, String text) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.text = text;
        }
    }

    private ReadContext context = new ReadContext();
    private PivotCacheReader sheetReader;
    private Workbook workbook;

    public enum RelationshipElement {
        Relationship
    }

    public enum RelationshipAttribute {
        Type, // URI
        Id,
        Target,
        TargetMode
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
        color, // CT_Color
        fills,
        fill, // CT_Fill
        patternFill, // CT_PatternFill
        bgColor, // CT_Color
        fgColor, // CT_Color
        fonts,
        font, // CT_Font
        // children of font
        b, charset, condense, extend,
        family, // CT_FontFamily
        name, i, outline, scheme, shadow, strike, sz,
        u, // CT_UnderlineProperty
        vertAlign, // CT_VerticalAlignFontProperty
        cellStyleXfs,
        xf, // CT_Xf
        alignment, // CT_CellAlignment
        protection, // CT_CellProtection
        cellStyles,
        cellStyle, // CT_CellStyle
        cellXfs,
        colors,
        indexedColors,
        rgbColor, // CT_Color
        dxfs, // CT_Dxfs
        dxf, // CT_Dxf
        extLst,
        rFont,
        gradientFill,
        stop,
        tableStyles,
        tableStyle,
        tableStyleElement,
    }

    public enum StyleAttribute {
        numFmtId,
        formatCode,
        count,
        diagonalDown,
        diagonalUp,
        outline,
        style,
        patternType, // ST_PatternType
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
        horizontal, // ST_HorizontalAlignment
        indent,
        justifyLastLine,
        readingOrder,
        relativeIndent,
        shrinkToFit,
        textRotation,
        vertical, // ST_VerticalAlignment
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

    public enum DocPropertyElement {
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
        AppVersion
    }

    public enum NameAttribute {
        name
    }

    private void readDefinedNames(XmlReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        String name;
        int localSheetId = -1; // optional

        for (WorkbookElement elem : (Iterable<WorkbookElement>) reader.elements(WorkbookElement.definedName)) {
            localSheetId = -1;
            name = null;
            String nameFormula;

            DefinedName definedName = book.getOrCreateTable(book.getDefinedNameCount());

            for (WorkbookAttribute attr : (Iterable<WorkbookAttribute>) reader.attributes()) {
                switch (attr) {
                    case name:
                        name = reader.stringValue();
                        if (name.startsWith("_xlnm.")) {
                            name = name.substring(6);
                        }
                        break;
                    case localSheetId:
                        localSheetId = reader.intValue();
                        break;
                    case hidden:
                        definedName.setHidden(reader.booleanValue());
                        break;
                    case function:
                        definedName.setFunction(reader.booleanValue());
                        break;
                    case functionGroupId:
                        definedName.setFunctionGroupId(reader.intValue());
                        break;
                    case vbProcedure:
                        definedName.setVbProcedure(reader.booleanValue());
                        break;
                    default:
                        break;
                }
            }
            nameFormula = reader.stringValue();
            nameFormula = normalizeFormula(nameFormula);
            try {
                if (nameFormula == null || nameFormula.indexOf("#REF") != -1) {
                    nameFormula = "#REF!";
                }
                if (name.equalsIgnoreCase("SCROLL_AREA")) {
                    int kk = 0;
                    kk++;
                }
                SheetImpl localSheet = null;
                if (localSheetId != -1) {
                    localSheet = (SheetImpl) book.getSheet(localSheetId);
                }

                try {
                    Lexer lexer = book.getFormulaParser().tokenize(nameFormula);
                    definedName.setFormula(book.getCalcEngine().compile(lexer, book, null, 0, 0, 4198400, null, book.getFormulaParser().getParseOptions(536870912)));
                    definedName.setName(name);
                    definedName.scope = localSheet;
                } catch (FormulaException e) {
                    System.out.println("name:" + name + " nameFormula:" + nameFormula);
                }
            } catch (BookException e) {
                e.printStackTrace();
            }
        }
    }

    private void readExternalReferences(XmlReader reader, Workbook book, Hashtable<String, Relationship> externalLinks) throws XmlException,
            BookException,
            IOException {
        if (externalBooks == null) {
            externalBooks = new Hashtable<String, String>();
        }
        String rId;
        int externalIdx = 1;
        for (WorkbookElement elem : (Iterable<WorkbookElement>) reader.elements(WorkbookElement.externalReference)) {
            for (WorkbookAttribute attr : (Iterable<WorkbookAttribute>) reader.attributes()) {
                switch (attr) {
                    case r_id:
                        rId = reader.stringValue();
                        Relationship relation = externalLinks.get(rId);
                        String target = relation.getTarget();
                        if (!target.startsWith("/xl/")) {
                            target = "/xl/" + target;
                        }
                        int index = target.lastIndexOf('/');
                        String _rels = target.substring(0, index) + "/_rels/" + target.substring(index + 1) + ".rels";
                        target = parseWorkbookPart(target, readRelationships(_rels));
                        // key: 1-based position of the external reference
                        externalBooks.put(String.valueOf(externalIdx++), target);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void readPivotCaches(XmlReader reader, Workbook book, Hashtable<String, Relationship> externalLinks) throws Exception {
        ArrayList<String> cacheTargets = new ArrayList<String>();
        ArrayList<Integer> cacheIds = new ArrayList<Integer>();
        for (WorkbookElement elem : (Iterable<WorkbookElement>) reader.elements(WorkbookElement.pivotCache)) {
            int cacheId = -1;
            String cacheRelId = null;
            for (WorkbookAttribute attr : (Iterable<WorkbookAttribute>) reader.attributes()) {
                switch (attr) {
                    case r_id:
                        cacheRelId = reader.stringValue();
                        break;
                    case cacheId:
                        cacheId = reader.intValue();
                        break;
                }
            }
            if (cacheId < 0 || cacheRelId == null) {
                throw new InvalidFileException();
            }
            SheetData data = book.getChartConfig();
            sheetReader.addCache(cacheId, data);
            cacheIds.add(Integer.valueOf(cacheId));
            data.cachedIndex = cacheId;
            int idx = data.getIndex();
            while (cacheTargets.size() <= idx) {
                cacheTargets.add(null);
            }
            cacheTargets.set(idx, cacheRelId);
        }
        for (int i = 0; i < cacheTargets.size(); i++) {
            SheetData data = book.getPivotCache(i);

            String target = externalLinks.get(cacheTargets.get(i)).getTarget();
            target = resolvePartPath("xl/", target);
            String _rels = relsPathOf(target);
            Relationships relationships;
            relationships = readRelationships("/" + _rels);

            InputStream pivotInput = PackageAccess.open("/" + target);
            Element pivotRoot = DomUtil.parse(pivotInput).getDocumentElement();
            if (sheetReader.readPivotCache(data, pivotRoot, relationships, PackageAccess, "/" + target) == null) {
                book.removePivotCache(data);
                sheetReader.removeCache(cacheIds.get(i));
            }
            if (data.getSheetTitle() != null && data.getUsedValue() == 0) {
                try {
                    StringWriter content = new StringWriter();
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pivotRoot), new StreamResult(content));
                    data.setDefinitionXml(content.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public enum WorkbookElement {
        workbook,
        fileVersion,
        workbookPr, // CT_WorkbookPr
        bookViews,
        workbookView,
        sheets,
        sheet,
        workbookProtection,
        definedNames,
        definedName,
        calcPr,
        externalReferences, // CT_ExternalReferences
        externalReference, // CT_ExternalReference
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
    }

    private void readStyles() {
        XmlReader reader = null;
        try {
            Workbook book = this.workbook;
            InputStream in = PackageAccess.open("/xl/styles.xml");
            if (in == null) {
                return;
            }
            XmlReaderBuilder builder = new XmlReaderBuilder();
            XmlNamespace namespace = new XmlNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespace.declare("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespace.declare("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            reader = builder.createReader(namespace, StyleElement.class, StyleAttribute.class, in, book.xmlContext);
            for (StyleElement elem : (Iterable<StyleElement>) reader.childElements()) {
                switch (elem) {
                    case numFmts:
                        readNumFormats(reader);
                        break;
                    case fonts:
                        readFonts(reader);
                        break;
                    case fills:
                        readFills(reader);
                        break;
                    case borders:
                        readBorders(reader);
                        break;
                    case cellXfs:
                        readCellXfs(reader);
                        break;
                    case dxfs:
                        this.loadDxfs(reader);
                        break;
                    case tableStyles:
                        this.loadTableStyles(reader);
                        break;
                    case indexedColors:
                        this.readIndexedColors(reader);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void readIndexedColors(XmlReader reader) throws XmlException, InvalidFileException {
        int idx = 0;
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.indexedColors)) {
            if (elem != StyleElement.indexedColors) {
                throw new AssertionError();
            }
            for (StyleElement color : (Iterable<StyleElement>) reader.elements(StyleElement.rgbColor)) {
                if (color != StyleElement.rgbColor) {
                    throw new AssertionError();
                }
                String value = DomUtil.getAttribute(reader, StyleAttribute.rgb);
                if (value != null) {
                    int indexColor = (int) Long.parseLong(value, 16);
                    workbook.getPalette().setColor(idx, indexColor);
                }
                idx++;
            }
        }

    }

    private void readNumFormats(XmlReader reader) throws XmlException {
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.numFmt)) {
            if (elem != StyleElement.numFmt) {
                throw new AssertionError();
            }

            String numFmt = "@";
            String numFmtId = null;
            for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                switch (attr) {
                    case numFmtId:
                        numFmtId = reader.stringValue();
                        break;
                    case formatCode:
                        numFmt = reader.stringValue();
                        numFmt = FormatCodeConverter.convert(numFmt);
                        break;
                    default:
                        break;
                }
            }
            this.numFmts.put(numFmtId, numFmt);
            int newFormatIdx = -1;
            try {
                newFormatIdx = Integer.parseInt(numFmtId);
            } catch (Exception ex) {

            }
            if (newFormatIdx != -1) {
                Workbook book = this.workbook;
                for (int i = 0; i <= newFormatIdx; i++) {
                    if (book.getBoolAt(i) == null) {
                        book.addNumberFormat(i, i, false);
                    }
                }
                FormatEntry format = book.getBoolAt(newFormatIdx);
                ParseOptions parseOptions = book.getFormulaParser().getParseOptions(1073741825);
                Lexer lexer = new Lexer(book.getFormulaParser(), new ArrayFormula(numFmt));
                format.define(book.getFormulaParser(), lexer, null, parseOptions);
            }
        }
    }

    private void readFonts(XmlReader reader) throws XmlException, BookException {
        Workbook book = this.workbook;
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.font)) {
            FontProperties font = new FontProperties((Sheet2) null);
            font.name = "Arial";
            XmlReader child = reader.subReader(null, PartElement.class, PartAttribute.class);
            parseRunProperties(child, font);

            this.defaultStyles.add(font);
        }
        if (this.defaultStyles.size() >= 1) {
            // the first font is the workbook's default font
            FontProperties stdFont = (FontProperties) this.defaultStyles.get(0);
            book.setDefaultFont(stdFont.name, stdFont.size);
        }
    }

    private void readFills(XmlReader reader) throws XmlException {

        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.fill)) {

            for (StyleElement fillElement : (Iterable<StyleElement>) reader.childElements()) {
                FillEntry fill = new FillEntry();

                switch (fillElement) {
                    case patternFill:
                        String patternType = DomUtil.getAttribute(reader, StyleAttribute.patternType);
                        fill.pattern = parsePatternType(patternType);
                        for (StyleElement child : (Iterable<StyleElement>) reader.childElements()) {
                            XmlReader colorReader;
                            switch (child) {
                                case fgColor:
                                    colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
                                    fill.foreground = parseColor(colorReader);
                                    break;
                                case bgColor:
                                    colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
                                    fill.background = parseColor(colorReader);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case gradientFill:
                        readGradientFill(reader, fill);
                        break;
                    default:
                        break;
                }
                this.cellXfList.add(fill);
            }
        }
    }

    private void readGradientFill(XmlReader reader, FillEntry fill) throws XmlException {
        double fillToLeft = 0.0;
        double fillToTop = 0.0;
        double fillToRight = 0.0;
        double fillToBottom = 0.0;
        double linearDegree = 0.0;
        String type = null;

        for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
            switch (attr) {
                case degree:
                    linearDegree = reader.doubleValue();
                    break;
                case type:
                    type = reader.stringValue();
                    break;
                case left:
                    fillToLeft = reader.doubleValue();
                    break;
                case top:
                    fillToTop = reader.doubleValue();
                    break;
                case right:
                    fillToRight = reader.doubleValue();
                    break;
                case bottom:
                    fillToBottom = reader.doubleValue();
                    break;

            }
        }
        ArrayList<ColorRecord> stopColors = new ArrayList<ColorRecord>();
        for (StyleElement stop : (Iterable<StyleElement>) reader.elements(StyleElement.stop)) {
            for (StyleElement color : (Iterable<StyleElement>) reader.elements(StyleElement.color)) {
                stopColors.add(parseColor(reader.subReader(null, PartElement.class, PartAttribute.class)));
            }
        }
        if (type != null && type.equalsIgnoreCase("path")) {
            if (fillToLeft == 0.5 && fillToTop == 0.5 && fillToRight == 0.5 && fillToBottom == 0.5) {
                fill.gradientStyle = gradientPreset("From_Center");
                fill.variant = 1;
            } else if (fillToLeft == 1.0 && fillToTop == 1.0 && fillToRight == 1.0 && fillToBottom == 1.0) {
                fill.gradientStyle = gradientPreset("From_Corner");
                fill.variant = 4;
            } else if (fillToLeft == 1.0 && fillToTop == 1.0) {
                fill.gradientStyle = gradientPreset("From_Corner");
                fill.variant = 3;
            } else if (fillToRight == 1.0 && fillToBottom == 1.0) {
                fill.gradientStyle = gradientPreset("From_Corner");
                fill.variant = 2;
            } else if (fillToLeft == 0.0 && fillToTop == 0.0 && fillToRight == 0.0 && fillToBottom == 0.0) {
                fill.gradientStyle = gradientPreset("From_Corner");
                fill.variant = 1;
            }
        } else {
            // linear gradient with three stops
            if (stopColors.size() == 3) {
                fill.variant = 3;
                if (linearDegree == 90.0) {
                    fill.gradientStyle = gradientPreset("Horizontal");
                }
                if (linearDegree == 135.0) {
                    fill.gradientStyle = gradientPreset("Diagonl_Down");
                }
                if (linearDegree == 0.0) {
                    fill.gradientStyle = gradientPreset("Vertical");
                }
                if (linearDegree == 45.0) {
                    fill.gradientStyle = gradientPreset("Diagonl_Up");
                }
            } else {
                applyGradientAngle(fill, linearDegree);
            }
        }
        fill.foreground = stopColors.get(0);
        fill.background = stopColors.get(1);
        fill.pattern = 51;
    }

    private void readBorders(XmlReader reader) throws XmlException {
        //<border diagonalDown="1" diagonalUp="1">
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.border)) {
            BorderEntry border = new BorderEntry();
            boolean down = false;
            boolean up = false;
            boolean diagAbsent = true;
            for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                switch (attr) {
                    case diagonalDown:
                        down = reader.booleanValue();
                        diagAbsent = false;
                        break;
                    case diagonalUp:
                        up = reader.booleanValue();
                        diagAbsent = false;
                        break;
                    default:
                        break;

                }
            }
            // without diagonal attributes both diagonals apply
            if (diagAbsent) {
                up = true;
                down = true;
            }

            for (StyleElement borderElement : (Iterable<StyleElement>) reader.childElements()) {
                switch (borderElement) {
                    case top:
                        readBorderSide(reader, border, 2);
                        break;
                    case bottom:
                        readBorderSide(reader, border, 3);
                        break;
                    case left:
                        readBorderSide(reader, border, 0);
                        break;
                    case right:
                        readBorderSide(reader, border, 1);
                        break;
                    case diagonal:
                        readDiagonalBorder(reader, border, down, up);
                        break;
                    default:
                        break;
                }
            }

            borderEntries.add(border);
        }
    }

    private void readBorderSide(XmlReader reader, BorderEntry border, int side) throws XmlException {
        String style = DomUtil.getAttribute(reader, StyleAttribute.style);
        if (style != null && !style.equalsIgnoreCase("none")) {
            border.styles[side] = parseBorderStyle(style);
        }
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.color)) {
            XmlReader colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
            border.colors[side] = parseColor(colorReader);
        }
    }

    private void readDiagonalBorder(XmlReader reader, BorderEntry border, boolean down, boolean up) throws XmlException  {
        String style = DomUtil.getAttribute(reader, StyleAttribute.style);
        if (style != null && !style.equalsIgnoreCase("none")) {
            border.styles[4] = parseBorderStyle(style);
        }
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.color)) {
            XmlReader colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
            border.colors[4] = parseColor(colorReader);
        }
        border.diagonalDown = down;
        border.diagonalUp = up;
    }

    private void readCellXfs(XmlReader reader) throws BookException, XmlException {
        Workbook book = this.workbook;
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.xf)) {
            // defaults before the xf's own settings are applied
            ShapeProperties columnStyle = new ShapeProperties();
            columnStyle.horizontalAlignment = 2;
            columnStyle.locked = true;
            columnStyle.hidden = false;
            columnStyle.setFont(book.getFontAt(0));
            columnStyle.setNumberFormat(book.getBoolAt(0));
            columnStyle.setParentXf(book.getXfAt(0));

            loadCellXf(reader, columnStyle);

            this.columnStyles.add(columnStyle);
        }
    }

}
