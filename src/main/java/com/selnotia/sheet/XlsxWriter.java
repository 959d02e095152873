package com.selnotia.sheet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.selnotia.biff.CellFormat;
import com.selnotia.format.FontProperties;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.util.Collections;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlEscaper;

/**
 * Writes the workbook of an engine as an XLSX package: the package and workbook relationships,
 * the workbook part with its sheets and defined names, one worksheet part per sheet with its
 * columns, rows, cells and merged ranges, the shared strings, the styles, the theme kept from
 * reading and the core document properties. Text cells go to the shared strings; formulas are
 * written without a cached value and the workbook asks for a full calculation on load.
 */
public class XlsxWriter {

    static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String PKG_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships";
    static final String DOC_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    private final ZipPackage pkg;
    private final SheetEngine engine;
    private boolean compatible;

    /** the cell formats, fonts, fills, borders and number formats written to the styles part */
    private StyleTable styles;

    /** the relationships of the worksheet being written, as Relationship elements, and their count */
    private final StringBuilder sheetRels = new StringBuilder();
    private int sheetRelCount;

    /** the drawing, comment and VML parts of the sheets, numbered across the book */
    private DrawingPartWriter drawings;

    /** shared strings in order of first use, and their positions */
    private final ArrayList strings = new ArrayList();
    private final HashMap stringIndex = new HashMap();

    public XlsxWriter(ZipPackage pkg, SheetEngine engine) {
        this.pkg = pkg;
        this.engine = engine;
    }

    /**
     * Marks the package as written for older readers: the workbook part then leaves out the
     * elements that only newer applications understand.
     */
    public void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }

    /**
     * Writes every part into the package; the package itself is finished by the caller.
     */
    public void write() throws IOException {
        Workbook book = engine.getWorkbook();
        styles = new StyleTable(book);
        drawings = new DrawingPartWriter(new XlsxReader(pkg, engine), book);
        // the ids the pivot tables name their caches by (a cache dropped, as one of a query read, leaves its number empty)
        for (int i = 0; i < book.getPivotCacheCount(); i++)
            if (book.getPivotCache(i) != null && book.getPivotCache(i).cachedIndex == null)
                book.getPivotCache(i).cachedIndex = Integer.valueOf(book.getPivotCache(i).getCacheId());
        externalBooks = externalBooks(book);
        int count = book.getSheetCount();
        for (int i = 0; i < count; i++) {
            if (book.getWorksheet(i).isChartSheet()) {
                writeChartSheet(book.getWorksheet(i), i + 1);
                continue;
            }
            writePart("xl/worksheets/sheet" + (i + 1) + ".xml",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml",
                    worksheet(book.getWorksheet(i)));
            writeTables(book.getWorksheet(i), i + 1);
            writePivotTables(book.getWorksheet(i));
            writeSheetRels(i + 1);
        }
        styles.addTableStyles(book);
        writePart("xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
                workbook(book));
        writePart("xl/sharedStrings.xml",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", sharedStrings());
        writePart("xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", styles.toXml());
        String theme = book.getThemeXml();
        StringBuilder rels = new StringBuilder();
        rels.append(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
        for (int i = 0; i < count; i++) {
            if (book.getWorksheet(i).isChartSheet()) {
                relationship(rels, "rId" + (i + 1), DOC_REL + "chartsheet", "chartsheets/sheet" + (i + 1) + ".xml");
                continue;
            }
            relationship(rels, "rId" + (i + 1), DOC_REL + "worksheet", "worksheets/sheet" + (i + 1) + ".xml");
        }
        relationship(rels, "rId" + (count + 1), DOC_REL + "styles", "styles.xml");
        relationship(rels, "rId" + (count + 2), DOC_REL + "sharedStrings", "sharedStrings.xml");
        if (theme != null) {
            relationship(rels, "rId" + (count + 3), DOC_REL + "theme", "theme/theme1.xml");
            writePart("xl/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml",
                    theme.startsWith("<?xml") ? theme : header() + theme);
        }
        for (int i = 0; i < externalBooks.size(); i++) {
            relationship(rels, "rIdEL" + (i + 1), DOC_REL + "externalLink", "externalLinks/externalLink" + (i + 1) + ".xml");
            writeExternalLink(externalBooks.get(i), i + 1);
        }
        for (int i = 0; i < book.getPivotCacheCount(); i++) {
            if (book.getPivotCache(i) == null)
                continue;
            relationship(rels, "rIdPC" + (i + 1), DOC_REL + "pivotCacheDefinition", "pivotCache/pivotCacheDefinition" + (i + 1) + ".xml");
            writePivotCache(book, book.getPivotCache(i), i + 1);
        }
        rels.append("</Relationships>");
        writePart("xl/_rels/workbook.xml.rels", null, rels.toString());

        com.selnotia.encryption.BuiltInPropertySet props = book.getBuiltInProperties();
        writePart("docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml", coreProperties(props));
        writePart("docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml",
                appProperties(props));
        StringBuilder root = new StringBuilder();
        root.append(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
        relationship(root, "rId1", DOC_REL + "officeDocument", "xl/workbook.xml");
        relationship(root, "rId2", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
                "docProps/core.xml");
        relationship(root, "rId3", DOC_REL + "extended-properties", "docProps/app.xml");
        com.selnotia.encryption.CustomPropertySet custom = book.getCustomProperties();
        if (custom.getPropertyCount() > 0) {
            writePart("docProps/custom.xml", "application/vnd.openxmlformats-officedocument.custom-properties+xml",
                    customProperties(custom));
            relationship(root, "rId4", DOC_REL + "custom-properties", "docProps/custom.xml");
        }
        root.append("</Relationships>");
        writePart("_rels/.rels", null, root.toString());
    }

    /**
     * The core document properties: title, subject, author, keywords, comments, last author,
     * category, and the dates of creation, last save and last printing.
     */
    static String coreProperties(com.selnotia.encryption.BuiltInPropertySet p) {
        StringBuilder sb = new StringBuilder(header());
        sb.append("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        if (p != null) {
            textElement(sb, "dc:title", p.getTitle());
            textElement(sb, "dc:subject", p.getSubject());
            textElement(sb, "dc:creator", p.getAuthor());
            textElement(sb, "cp:keywords", p.getKeywords());
            textElement(sb, "dc:description", p.getComments());
            textElement(sb, "cp:lastModifiedBy", p.getLastAuthor());
            textElement(sb, "cp:category", p.getCategory());
            // printed only when the book has been (the getter gives the present time for a book never printed)
            dateElement(sb, "cp:lastPrinted", p.containsProperty(com.selnotia.encryption.PropertyId.LastPrinted) ? p.getLastPrinted() : null, false);
            dateElement(sb, "dcterms:created", p.getCreationDate(), true);
            dateElement(sb, "dcterms:modified", p.getLastSaveDate(), true);
        }
        return sb.append("</cp:coreProperties>").toString();
    }

    /** The extended document properties: the application, template, manager, company, edit time and counts, as the reader reads them. */
    static String appProperties(com.selnotia.encryption.BuiltInPropertySet p) {
        StringBuilder sb = new StringBuilder(header());
        sb.append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">");
        String application = p != null ? p.getApplicationName() : null;
        textElement(sb, "Application", application != null && application.length() > 0 ? application : "Selnotia");
        if (p != null) {
            textElement(sb, "Template", p.getTemplate());
            textElement(sb, "Manager", p.getManager());
            textElement(sb, "Company", p.getCompany());
            int[] counts = { p.getPageCount(), p.getWordCount(), p.getCharCount(), p.getLineCount(), p.getParagraphCount(),
                    p.getNoteCount(), p.getMultimediaClipCount(), p.getEditTime() };
            String[] tags = { "Pages", "Words", "Characters", "Lines", "Paragraphs", "Notes", "MMClips", "TotalTime" };
            for (int i = 0; i < counts.length; i++)
                if (counts[i] != Integer.MIN_VALUE)
                    textElement(sb, tags[i], String.valueOf(i < 7 ? counts[i] : counts[i] / 60000));
            textElement(sb, "PresentationFormat", p.getPresentationTarget());
        }
        return sb.append("</Properties>").toString();
    }

    /** The custom document properties: each a name and its value, typed as text, integer, number, yes/no or date. */
    static String customProperties(com.selnotia.encryption.CustomPropertySet custom) {
        StringBuilder sb = new StringBuilder(header());
        sb.append("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\"")
                .append(" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
        int pid = 2;
        for (java.util.Enumeration<?> e = custom.getPropsKeys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Object value = custom.getPropertyValue(name);
            sb.append("<property fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\" pid=\"").append(pid++).append("\" name=\"")
                    .append(XmlEscaper.escape(name)).append("\">");
            if (value instanceof java.util.Date) {
                dateElement(sb, "vt:filetime", (java.util.Date) value, false);
            } else {
                String type = value instanceof Boolean ? "vt:bool" : value instanceof Integer ? "vt:i4" : value instanceof Number ? "vt:r8" : "vt:lpwstr";
                sb.append('<').append(type).append('>').append(XmlEscaper.escape(String.valueOf(value))).append("</").append(type).append('>');
            }
            sb.append("</property>");
        }
        return sb.append("</Properties>").toString();
    }

    private static void textElement(StringBuilder sb, String tag, String text) {
        if (text != null && text.length() > 0) {
            sb.append('<').append(tag).append('>').append(XmlEscaper.escape(text)).append("</").append(tag).append('>');
        }
    }

    /** A date in the W3C form (UTC), typed as the Dublin Core terms type it when typed. */
    private static void dateElement(StringBuilder sb, String tag, java.util.Date date, boolean typed) {
        if (date == null) {
            return;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        sb.append('<').append(tag).append(typed ? " xsi:type=\"dcterms:W3CDTF\"" : "").append('>').append(format.format(date))
                .append("</").append(tag).append('>');
    }

    private static String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    }

    private static void relationship(StringBuilder sb, String id, String type, String target) {
        sb.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(type).append("\" Target=\"")
                .append(XmlEscaper.escape(target)).append("\"/>");
    }

    /** The other books the formulas refer to, in the order of their external link parts. */
    private ArrayList<com.selnotia.formula.LoadOptions> externalBooks;

    /**
     * The other books the formulas of book refer to, numbered as the files name them: [1] the first
     * (the XLSX external link parts, SpreadsheetML's SupBook elements).
     */
    public static ArrayList<com.selnotia.formula.LoadOptions> externalBooks(Workbook book) {
        ArrayList<com.selnotia.formula.LoadOptions> books = new ArrayList<com.selnotia.formula.LoadOptions>();
        book.getFormulaWriter().finish();
        com.selnotia.formula.TokenVisitor links = book.getTokenVisitor();
        for (int i = 0; i < links.getSheetCount(); i++) {
            com.selnotia.formula.LoadOptions entry = links.getSheet(i);
            if (!entry.isAddin && entry.book != book && entry.isLegacyNewIndexDefined() && entry.getName() != null) {
                books.add(entry);
            }
        }
        return books;
    }

    /**
     * The external link part of another book: the book, by the relationship to its path, with the
     * names of its sheets, which the formulas' references to it name.
     */
    private void writeExternalLink(com.selnotia.formula.LoadOptions entry, int n) throws IOException {
        StringBuilder sb = new StringBuilder(header()).append("<externalLink xmlns=\"").append(MAIN_NS).append("\" xmlns:r=\"")
                .append(REL_NS).append("\"><externalBook r:id=\"rId1\"><sheetNames>");
        for (int i = 0; i < entry.getSheetNameCount(); i++) {
            sb.append("<sheetName val=\"").append(XmlEscaper.escape(entry.sheetNameAt(i))).append("\"/>");
        }
        sb.append("</sheetNames></externalBook></externalLink>");
        writePart("xl/externalLinks/externalLink" + n + ".xml",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.externalLink+xml", sb.toString());
        writePart("xl/externalLinks/_rels/externalLink" + n + ".xml.rels", null, header() + "<Relationships xmlns=\"" + PKG_REL_NS
                + "\"><Relationship Id=\"rId1\" Type=\"" + DOC_REL + "externalLinkPath\" Target=\""
                + XmlEscaper.escape(entry.getName()) + "\" TargetMode=\"External\"/></Relationships>");
    }

    /**
     * A formula as the file has it: another book is named by the number of its external link
     * ("[1]Sheet!A1"), where the formula's text names it ("[Book.xlsx]Sheet!A1"); string literals stay.
     */
    public static String numberBooks(String formula, java.util.List<com.selnotia.formula.LoadOptions> books) {
        if (books.isEmpty() || formula.indexOf('[') < 0) {
            return formula;
        }
        String[] parts = formula.split("\"", -1);
        for (int i = 0; i < parts.length; i += 2) {
            for (int k = 0; k < books.size(); k++) {
                parts[i] = parts[i].replace("[" + books.get(k).getName() + "]", "[" + (k + 1) + "]");
            }
        }
        return String.join("\"", parts);
    }

    private void writePart(String path, String contentType, String xml) throws IOException {
        OutputStream out = contentType != null ? pkg.createPart(path, contentType) : pkg.openPart(path);
        out.write(xml.getBytes("UTF-8"));
    }

    private String workbook(Workbook book) {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("<workbook xmlns=\"").append(MAIN_NS).append("\" xmlns:r=\"").append(REL_NS).append("\">");
        if (!compatible) {
            sb.append("<fileVersion appName=\"xl\"/>");
        }
        int protection = book.getFlags();
        if (protection != 0) {
            sb.append("<workbookProtection");
            if (book.windowOptionValue != 0) {
                sb.append(" workbookPassword=\"").append(String.format("%04X", book.windowOptionValue & 0xFFFF)).append('"');
            }
            sb.append(" lockStructure=\"").append((protection & 0x80000000) != 0 ? 1 : 0).append("\" lockWindows=\"")
                    .append((protection & 0x40000000) != 0 ? 1 : 0).append("\"/>");
        }
        int count = book.getSheetCount();
        int active = 0;
        SheetImpl activeSheet = engine.getActiveSheet();
        for (int i = 0; i < count; i++) {
            if (book.getWorksheet(i) == activeSheet) {
                active = i;
            }
        }
        sb.append("<bookViews><workbookView").append(book.getWindowInfo().horizontalScroll == 0 ? " showHorizontalScroll=\"0\"" : "")
                .append(book.getWindowInfo().verticalScroll == 0 ? " showVerticalScroll=\"0\"" : "")
                .append(book.getWindowInfo().options == 0 ? " showSheetTabs=\"0\"" : "")
                .append(" activeTab=\"").append(active).append("\"/></bookViews>");
        sb.append("<sheets>");
        for (int i = 0; i < count; i++) {
            SheetImpl sheet = book.getWorksheet(i);
            sb.append("<sheet name=\"").append(XmlEscaper.escape(sheet.getName())).append("\" sheetId=\"").append(i + 1)
                    .append(sheet.getHiddenState() == 1 ? "\" state=\"hidden" : sheet.getHiddenState() == 2 ? "\" state=\"veryHidden" : "")
                    .append("\" r:id=\"rId").append(i + 1).append("\"/>");
        }
        sb.append("</sheets>");
        if (!externalBooks.isEmpty()) {
            sb.append("<externalReferences>");
            for (int i = 0; i < externalBooks.size(); i++) {
                sb.append("<externalReference r:id=\"rIdEL").append(i + 1).append("\"/>");
            }
            sb.append("</externalReferences>");
        }
        writeDefinedNames(sb, book);
        sb.append("<calcPr fullCalcOnLoad=\"1\"");
        if (!book.isAutoRecalc())
            sb.append(" calcMode=\"manual\"");
        if (book.isIterationEnabled())
            sb.append(" iterate=\"1\" iterateCount=\"").append(book.getIterationCount()).append("\" iterateDelta=\"")
                    .append(number(book.getIterationDelta())).append("\"");
        sb.append("/>");
        StringBuilder caches = new StringBuilder();
        for (int i = 0; i < book.getPivotCacheCount(); i++)
            if (book.getPivotCache(i) != null)
                caches.append("<pivotCache cacheId=\"").append(book.getPivotCache(i).getCacheId()).append("\" r:id=\"rIdPC").append(i + 1).append("\"/>");
        if (caches.length() > 0)
            sb.append("<pivotCaches>").append(caches).append("</pivotCaches>");
        sb.append("</workbook>");
        return sb.toString();
    }

    /**
     * The defined names of the book: each with its formula as a file keeps it (no leading '='),
     * the sheet a local name belongs to, and whether it is hidden. Built-in names (the print area
     * and titles, the filter database...) take the _xlnm. prefix.
     */
    private void writeDefinedNames(StringBuilder sb, Workbook book) {
        StringBuilder names = new StringBuilder();
        int count = book.getDefinedNameCount();
        for (int i = 0; i < count; i++) {
            DefinedName name = book.getTableAt(i);
            if (name == null || name.getName() == null || name.getName().length() == 0 || name.formula == null) {
                continue;
            }
            String text;
            try {
                text = name.getText(book, 0, 0, book.getModule().getParseContext(536870912));
            } catch (RuntimeException e) {
                continue;
            }
            if (text == null || text.length() == 0) {
                continue;
            }
            if (text.startsWith("=")) {
                text = text.substring(1);
            }
            text = numberBooks(text, externalBooks);
            String title = name.getName();
            for (int kind = 0; DefinedName.builtinName(kind) != null; kind++) {
                if (DefinedName.builtinName(kind).equalsIgnoreCase(title)) {
                    title = "_xlnm." + DefinedName.builtinName(kind);
                    break;
                }
            }
            names.append("<definedName name=\"").append(XmlEscaper.escape(title)).append('"');
            int sheet = name.getSheetIndex();
            if (sheet >= 0) {
                names.append(" localSheetId=\"").append(sheet).append('"');
            }
            if (name.isHidden()) {
                names.append(" hidden=\"1\"");
            }
            names.append('>').append(XmlEscaper.escape(text)).append("</definedName>");
        }
        if (names.length() > 0) {
            sb.append("<definedNames>").append(names).append("</definedNames>");
        }
    }

    /**
     * A cell reference such as B3 for row 2, column 1.
     */
    static String cellRef(int row, int col) {
        StringBuilder letters = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.append(row + 1).toString();
    }

    /** The index of a shared string; a rich text (a TextBuffer with its runs) is an entry of its own. */
    private int stringIndex(Object text) {
        Integer index = (Integer) stringIndex.get(text);
        if (index == null) {
            index = Integer.valueOf(strings.size());
            strings.add(text);
            stringIndex.put(text, index);
        }
        return index.intValue();
    }

    private String worksheet(SheetImpl sheet) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("<worksheet xmlns=\"").append(MAIN_NS).append("\" xmlns:r=\"").append(REL_NS).append("\">");
        writeSheetPr(sb, sheet);
        int lastRow = sheet.getLastRow();
        int lastCol = sheet.getLastCol();
        if (lastRow >= 0 && lastCol >= 0) {
            sb.append("<dimension ref=\"A1:").append(cellRef(lastRow, lastCol)).append("\"/>");
        }
        writeSheetViews(sb, sheet);
        sb.append("<sheetFormatPr defaultColWidth=\"").append(defaultColWidth(sheet) / 256.0)
                .append("\" defaultRowHeight=\"").append(sheet.getDefaultRowHeight() / 20.0).append('"');
        // the deepest outline levels, by which other programs show the outline's bars (as XLS writes them in GUTS)
        if (sheet.rows.maxLevel > 0)
            sb.append(" outlineLevelRow=\"").append(sheet.rows.maxLevel).append('"');
        if (sheet.columns.maxLevel > 0)
            sb.append(" outlineLevelCol=\"").append(sheet.columns.maxLevel).append('"');
        sb.append("/>");
        writeColumns(sb, sheet);
        sb.append("<sheetData>");
        TextBuffer text = new TextBuffer();
        // rows without cells but with settings of their own (outline, hidden, height) go on past the last cell
        int lastSetRow = lastRow;
        for (com.selnotia.biff.RowNode n = sheet.rowInfos.first; n != null; n = n.next) {
            if ((n.level > 0 || n.hidden || !n.isDefault) && n.lastIndex < 65536) {
                lastSetRow = Math.max(lastSetRow, n.lastIndex);
            }
        }
        for (int r = 0; r <= lastSetRow; r++) {
            boolean hidden = sheet.isRowHidden(r);
            int height = sheet.getRowHeight(r);
            boolean customHeight = height != sheet.getDefaultRowHeight();
            int rowLast = sheet.getLastColForRow(r);
            boolean hasCells = false;
            for (int c = 0; c <= rowLast && !hasCells; c++) {
                hasCells = sheet.getCell(r, c) != null;
            }
            int level = sheet.getRowOutlineLevel(r);
            com.selnotia.biff.RowNode info = sheet.rowInfos.get(r);
            int xf = info != null && !info.isDefault ? styles.indexOf(info.format) : 0;
            if (!hasCells && !hidden && !customHeight && level == 0 && xf == 0) {
                continue;
            }
            sb.append("<row r=\"").append(r + 1).append('"');
            if (xf != 0) {
                sb.append(" s=\"").append(xf).append("\" customFormat=\"1\"");
            }
            if (customHeight) {
                sb.append(" ht=\"").append(height / 20.0).append(sheet.isRowHeightAutomatic(r) ? "\"" : "\" customHeight=\"1\"");
            }
            if (hidden) {
                sb.append(" hidden=\"1\"");
            }
            if (level > 0) {
                sb.append(" outlineLevel=\"").append(level).append('"');
            }
            sb.append('>');
            for (int c = 0; c <= rowLast; c++) {
                Cell cell = sheet.getCell(r, c);
                if (cell != null) {
                    writeCell(sb, sheet, cell, r, c, text);
                }
            }
            sb.append("</row>");
        }
        sb.append("</sheetData>");
        writeSheetProtection(sb, sheet);
        writeAutoFilter(sb, sheet);
        writeMergedCells(sb, sheet);
        writeConditionalFormats(sb, sheet);
        writeDataValidations(sb, sheet);
        writeHyperlinks(sb, sheet);
        writePageSetup(sb, sheet.getPrintInfo());
        writeDrawings(sb, sheet);
        writeTableParts(sb, sheet);
        sb.append("</worksheet>");
        return sb.toString();
    }

    /**
     * A chart sheet: its part (whether it is the sheet selected, its margins, and its drawing) and
     * the drawing of its chart (an absolute anchor, with the chart part).
     */
    private void writeChartSheet(SheetImpl sheet, int sheetNumber) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("<chartsheet xmlns=\"").append(MAIN_NS).append("\" xmlns:r=\"").append(REL_NS).append("\">");
        com.selnotia.draw.RGBColor tab = sheet.getTabColor();
        if (tab != null && tab.getValue() != 0) {
            sb.append("<sheetPr><tabColor rgb=\"").append(String.format("FF%06X", tab.getPixel())).append("\"/></sheetPr>");
        }
        sb.append("<sheetViews><sheetView").append(engine.getActiveSheet() == sheet ? " tabSelected=\"1\"" : "")
                .append(" workbookViewId=\"0\"/></sheetViews>");
        com.selnotia.biff.PrintInfo info = sheet.getPrintInfo();
        sb.append("<pageMargins left=\"").append(info.getLeftMargin()).append("\" right=\"").append(info.getRightMargin())
                .append("\" top=\"").append(info.getTopMargin()).append("\" bottom=\"").append(info.getBottomMargin())
                .append("\" header=\"").append(info.getHeaderMargin()).append("\" footer=\"").append(info.getFooterMargin())
                .append("\"/>");
        writeChartSheetSetup(sb, info);
        if (sheet.getChartSheetChart() != null) {
            String path = drawings.nextDrawingPath();
            try {
                drawings.writeDrawing(pkg, sheet);
            } catch (com.selnotia.core.BookException e) {
                throw new IOException(e);
            }
            sb.append("<drawing r:id=\"").append(sheetRel(DOC_REL + "drawing", "../" + path.substring(3), false)).append("\"/>");
        }
        sb.append("</chartsheet>");
        writePart("xl/chartsheets/sheet" + sheetNumber + ".xml",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.chartsheet+xml", sb.toString());
        if (sheetRels.length() > 0) {
            writePart("xl/chartsheets/_rels/sheet" + sheetNumber + ".xml.rels", null, header() + "<Relationships xmlns=\""
                    + PKG_REL_NS + "\">" + sheetRels + "</Relationships>");
        }
        sheetRels.setLength(0);
        sheetRelCount = 0;
    }

    /** Adds a relationship of the worksheet being written; its id. */
    private String sheetRel(String type, String target, boolean external) {
        String id = "rId" + (++sheetRelCount);
        sheetRels.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(type).append("\" Target=\"")
                .append(XmlEscaper.escape(target)).append('"');
        if (external) {
            sheetRels.append(" TargetMode=\"External\"");
        }
        sheetRels.append("/>");
        return id;
    }

    /** The relationships part of worksheet sheetNumber, when it has relationships; the list starts again. */
    private void writeSheetRels(int sheetNumber) throws IOException {
        if (sheetRels.length() > 0) {
            writePart("xl/worksheets/_rels/sheet" + sheetNumber + ".xml.rels", null, header() + "<Relationships xmlns=\""
                    + PKG_REL_NS + "\">" + sheetRels + "</Relationships>");
        }
        sheetRels.setLength(0);
        sheetRelCount = 0;
    }

    /** The sheet's properties: its tab colour, where its outlines' summaries stand and whether it prints fitted to pages. */
    private void writeSheetPr(StringBuilder sb, SheetImpl sheet) {
        com.selnotia.draw.RGBColor tab = sheet.getTabColor();
        boolean hasTab = tab != null && tab.getValue() != 0;
        boolean fit = sheet.getPrintInfo().isFitToPage();
        boolean above = sheet.isRowOutlineSummaryBeforeDetail(), left = sheet.isColOutlineSummaryBeforeDetail();
        if (!hasTab && !fit && !above && !left) {
            return;
        }
        sb.append("<sheetPr>");
        if (hasTab) {
            sb.append("<tabColor rgb=\"").append(String.format("FF%06X", tab.getPixel())).append("\"/>");
        }
        if (above || left) {
            sb.append("<outlinePr").append(above ? " summaryBelow=\"0\"" : "").append(left ? " summaryRight=\"0\"" : "").append("/>");
        }
        if (fit) {
            sb.append("<pageSetUpPr fitToPage=\"1\"/>");
        }
        sb.append("</sheetPr>");
    }

    static final String[] PANES = {"bottomRight", "topRight", "bottomLeft", "topLeft"};

    /**
     * The sheet's window settings, as its view keeps them: what it shows (grid lines, headers,
     * zeros, formulas, outline symbols), right to left, zoom, the view type, the first row and
     * column shown, frozen or split panes, the selection of the active pane, and whether it is the
     * sheet selected.
     */
    private void writeSheetViews(StringBuilder sb, SheetImpl sheet) {
        SheetView v = sheet.getView((com.selnotia.biff.WorkbookModel) null);
        if (v == null) {
            return;
        }
        sb.append("<sheetViews><sheetView");
        if (engine.getActiveSheet() == sheet) {
            sb.append(" tabSelected=\"1\"");
        }
        if (v.showFormulas) {
            sb.append(" showFormulas=\"1\"");
        }
        if (!v.showGridlines) {
            sb.append(" showGridLines=\"0\"");
        }
        if (!v.showRowHeaders) {
            sb.append(" showRowColHeaders=\"0\"");
        }
        if (!v.showZeros) {
            sb.append(" showZeros=\"0\"");
        }
        if (v.rightToLeft) {
            sb.append(" rightToLeft=\"1\"");
        }
        if (!v.showOutline) {
            sb.append(" showOutlineSymbols=\"0\"");
        }
        int mode = v.getViewMode();
        if (mode == 1) {
            sb.append(" view=\"pageLayout\"");
        } else if (mode == 2) {
            sb.append(" view=\"pageBreakPreview\"");
        }
        if (v.firstVisibleRow > 0 || v.firstVisibleCol > 0) {
            sb.append(" topLeftCell=\"").append(cellRef(v.firstVisibleRow, v.firstVisibleCol)).append('"');
        }
        if (v.zoom > 0 && v.zoom != 100) {
            sb.append(" zoomScale=\"").append(v.zoom).append('"');
        }
        if (v.pageLayoutZoom > 0 && v.pageLayoutZoom != 100) {
            sb.append(" zoomScalePageLayoutView=\"").append(v.pageLayoutZoom).append('"');
        }
        sb.append(" workbookViewId=\"0\">");
        int pane = v.activePane >= 0 && v.activePane < PANES.length ? v.activePane : 3;
        if (v.gridSet && (v.splitRow > 0 || v.splitCol > 0)) {
            sb.append("<pane");
            // frozen panes are split after the columns and rows the top left pane shows, from the view's top left cell
            if (v.splitCol > 0) {
                sb.append(" xSplit=\"").append(v.splitCol - (v.frozen ? v.firstVisibleCol : 0)).append('"');
            }
            if (v.splitRow > 0) {
                sb.append(" ySplit=\"").append(v.splitRow - (v.frozen ? v.firstVisibleRow : 0)).append('"');
            }
            sb.append(" topLeftCell=\"").append(cellRef(v.paneTopRow, v.paneLeftCol)).append("\" activePane=\"")
                    .append(PANES[pane]).append("\" state=\"").append(v.frozen ? "frozen" : "split").append("\"/>");
        } else {
            pane = 3;
        }
        com.selnotia.biff.Selection selection = v.selectionAt(pane);
        if (selection != null) {
            sb.append("<selection");
            if (pane != 3) {
                sb.append(" pane=\"").append(PANES[pane]).append('"');
            }
            sb.append(" activeCell=\"").append(cellRef(selection.getActiveRow(), selection.getActiveCol())).append('"');
            com.selnotia.biff.CellRange range = selection.getSelectionCount() > 0 ? selection.getActiveRange2() : null;
            if (range != null) {
                sb.append(" sqref=\"").append(rangeRef(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                        range.getLastCol())).append('"');
            }
            sb.append("/>");
        }
        sb.append("</sheetView></sheetViews>");
    }

    /**
     * The sheet's hyperlinks: a link into the book by its location, any other by a relationship of
     * the sheet to its address (a file by its file URL), with its tool tip and the text shown.
     */
    private void writeHyperlinks(StringBuilder sb, SheetImpl sheet) {
        int count = sheet.getHyperlinkCount();
        if (count == 0) {
            return;
        }
        sb.append("<hyperlinks>");
        for (int i = 0; i < count; i++) {
            com.selnotia.sheet.cell.Hyperlink link = sheet.getHyperlinkAt(i);
            MergedRange range = link.getRange();
            sb.append("<hyperlink ref=\"").append(rangeRef(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()))
                    .append('"');
            String address = link.getAddress() != null ? link.getAddress() : "";
            if (link.getType() == 0) {
                if (address.startsWith("#")) {
                    address = address.substring(1);
                }
                sb.append(" location=\"").append(XmlEscaper.escape(address)).append('"');
            } else {
                // a path from the root (/tmp/a) gives file:///tmp/a, a drive's (C:\a) file:///C:\a
                String target = link.getType() == 3 || link.getType() == 5
                        ? (address.startsWith("/") ? "file://" : "file:///") + address : address;
                sb.append(" r:id=\"").append(sheetRel(DOC_REL + "hyperlink", target.replace(" ", "%20"), true)).append('"');
            }
            if (link.getToolTip() != null && link.getToolTip().length() > 0) {
                sb.append(" tooltip=\"").append(XmlEscaper.escape(link.getToolTip())).append('"');
            }
            if (link.getDisplayText() != null && link.getDisplayText().length() > 0) {
                sb.append(" display=\"").append(XmlEscaper.escape(link.getDisplayText())).append('"');
            }
            sb.append("/>");
        }
        sb.append("</hyperlinks>");
    }

    /**
     * The sheet's drawn objects: pictures, charts and shapes in a DrawingML drawing part, comments
     * in a comments part with their boxes, and form controls, in a VML part (legacy drawing).
     */
    private void writeDrawings(StringBuilder sb, SheetImpl sheet) throws IOException {
        ObjectPainter painter = sheet.getObjectPainter();
        if (painter == null) {
            return;
        }
        boolean drawing = false, comments = false, legacy = false;
        for (int i = 0; i < painter.size(); i++) {
            com.selnotia.shape.Shape shape = painter.get(i);
            if (shape == null || shape.isGrouped()) {
                continue;
            }
            if (shape instanceof com.selnotia.picture.LabelShape && shape.groupIndex == 4) {
                comments = legacy = true;
            } else if (shape instanceof ComboEditor) {
                legacy = true;
            } else if (shape instanceof com.selnotia.picture.PictureObj || shape instanceof WorkSheet
                    || shape instanceof com.selnotia.picture.LabelShape || AutoShapeWriter.isAutoShape(shape)) {
                drawing = true;
            }
        }
        try {
            if (drawing) {
                String path = drawings.nextDrawingPath();
                drawings.writeDrawingXml(pkg, sheet);
                sb.append("<drawing r:id=\"").append(sheetRel(DOC_REL + "drawing", "../" + path.substring(3), false))
                        .append("\"/>");
            }
            if (legacy) {
                if (comments) {
                    String path = drawings.nextCommentPath(false);
                    new CommentsWriter().writeComments(pkg, sheet, path, this);
                    sheetRel(DOC_REL + "comments", "../" + path.substring(3), false);
                }
                String path = drawings.nextVmlPath();
                drawings.writeVml(pkg, sheet, path);
                sb.append("<legacyDrawing r:id=\"").append(sheetRel(DOC_REL + "vmlDrawing", "../" + path.substring(3), false))
                        .append("\"/>");
            }
        } catch (com.selnotia.core.BookException e) {
            throw new IOException(e);
        }
    }

    /**
     * The sheet's page setup: what is printed besides the cells, the margins (in inches), paper,
     * scale and fit, page order and numbering, the header and footer codes and the manual breaks.
     */
    private void writePageSetup(StringBuilder sb, com.selnotia.biff.PrintInfo info) {
        sb.append("<printOptions");
        if (info.isHorizontalCentering()) {
            sb.append(" horizontalCentered=\"1\"");
        }
        if (info.isVerticalCentering()) {
            sb.append(" verticalCentered=\"1\"");
        }
        if (info.isHeadingPrinting()) {
            sb.append(" headings=\"1\"");
        }
        if (info.isGridPrinting()) {
            sb.append(" gridLines=\"1\"");
        }
        sb.append("/>");
        sb.append("<pageMargins left=\"").append(info.getLeftMargin()).append("\" right=\"").append(info.getRightMargin())
                .append("\" top=\"").append(info.getTopMargin()).append("\" bottom=\"").append(info.getBottomMargin())
                .append("\" header=\"").append(info.getHeaderMargin()).append("\" footer=\"").append(info.getFooterMargin())
                .append("\"/>");
        sb.append("<pageSetup paperSize=\"").append(info.getPaperSize()).append("\" scale=\"").append(info.getScale())
                .append("\" firstPageNumber=\"").append(info.getFirstPage()).append("\" fitToWidth=\"")
                .append(info.getFitPagesWide()).append("\" fitToHeight=\"").append(info.getFitPagesTall())
                .append("\" pageOrder=\"").append(info.getPageOrder() == 1 ? "overThenDown" : "downThenOver")
                .append("\" orientation=\"").append(info.isLandscape() ? "landscape" : "portrait").append('"');
        if (info.isMonochrome()) {
            sb.append(" blackAndWhite=\"1\"");
        }
        if (!info.isAutoFirstPage()) {
            sb.append(" useFirstPageNumber=\"1\"");
        }
        sb.append(" copies=\"").append(info.getCopies()).append("\"/>");
        String header = info.getHeaderCode();
        String footer = info.getFooterCode();
        boolean hasHeader = header != null && header.length() > 0;
        boolean hasFooter = footer != null && footer.length() > 0;
        if (hasHeader || hasFooter) {
            sb.append("<headerFooter>");
            if (hasHeader) {
                sb.append("<oddHeader>").append(XmlEscaper.escape(header)).append("</oddHeader>");
            }
            if (hasFooter) {
                sb.append("<oddFooter>").append(XmlEscaper.escape(footer)).append("</oddFooter>");
            }
            sb.append("</headerFooter>");
        }
        writeBreaks(sb, "rowBreaks", info.getRowBreaks(), 16383);
        writeBreaks(sb, "colBreaks", info.getColBreaks(), 1048575);
    }

    /**
     * The page setup of a chart sheet, its sheet's as a worksheet's (a chart on a sheet of its own
     * keeps no print settings in its chart part): paper, orientation, numbering, copies, header and
     * footer.
     */
    private void writeChartSheetSetup(StringBuilder sb, com.selnotia.biff.PrintInfo info) {
        sb.append("<pageSetup paperSize=\"").append(info.getPaperSize()).append("\" firstPageNumber=\"")
                .append(info.getFirstPage()).append("\" orientation=\"").append(info.isLandscape() ? "landscape" : "portrait")
                .append('"');
        if (info.isMonochrome()) {
            sb.append(" blackAndWhite=\"1\"");
        }
        if (!info.isAutoFirstPage()) {
            sb.append(" useFirstPageNumber=\"1\"");
        }
        sb.append(" copies=\"").append(info.getCopies()).append("\"/>");
        String header = info.getHeaderCode(), footer = info.getFooterCode();
        if (header != null && header.length() > 0 || footer != null && footer.length() > 0) {
            sb.append("<headerFooter>");
            if (header != null && header.length() > 0) {
                sb.append("<oddHeader>").append(XmlEscaper.escape(header)).append("</oddHeader>");
            }
            if (footer != null && footer.length() > 0) {
                sb.append("<oddFooter>").append(XmlEscaper.escape(footer)).append("</oddFooter>");
            }
            sb.append("</headerFooter>");
        }
    }

    /** The manual page breaks of one direction: each at the row (or column) a new page starts at. */
    private void writeBreaks(StringBuilder sb, String tag, PageBreaks breaks, int max) {
        if (breaks.size() == 0) {
            return;
        }
        sb.append('<').append(tag).append(" count=\"").append(breaks.size()).append("\" manualBreakCount=\"")
                .append(breaks.size()).append("\">");
        for (int i = 0; i < breaks.size(); i++) {
            sb.append("<brk id=\"").append(breaks.get(i)).append("\" max=\"").append(max).append("\" man=\"1\"/>");
        }
        sb.append("</").append(tag).append('>');
    }

    /** The width of the columns that have none of their own (those the reader gives the default width), in 1/256 of a character. */
    private static int defaultColWidth(SheetModel sheet) {
        for (com.selnotia.biff.RowNode n = sheet.colInfos.first; n != null; n = n.next) {
            if (n.isDefault) {
                return n.size;
            }
        }
        return sheet.getDefaultColWidth();
    }

    /**
     * One col element for each run of columns with a width, visibility or outline level of its own,
     * wherever it stands; widths are kept in 1/256 of a character.
     */
    private void writeColumns(StringBuilder sb, SheetModel sheet) {
        StringBuilder cols = new StringBuilder();
        for (com.selnotia.biff.RowNode n = sheet.colInfos.first; n != null && n.getFirst() <= 16383; n = n.next) {
            int width = n.size;
            boolean hidden = n.hidden;
            int level = n.level, xf = styles.indexOf(n.format);
            if (n.isDefault && !hidden && level == 0 && xf == 0) {
                continue;
            }
            int c = n.getFirst(), last = Math.min(n.getLast(), 16383);
            cols.append("<col min=\"").append(c + 1).append("\" max=\"").append(last + 1).append("\" width=\"")
                    .append(width / 256.0).append("\" customWidth=\"1\"");
            if (hidden) {
                cols.append(" hidden=\"1\"");
            }
            if (level > 0) {
                cols.append(" outlineLevel=\"").append(level).append('"');
            }
            if (xf != 0) {
                cols.append(" style=\"").append(xf).append('"');
            }
            cols.append("/>");
        }
        if (cols.length() > 0) {
            sb.append("<cols>").append(cols).append("</cols>");
        }
    }

    private void writeCell(StringBuilder sb, SheetModel sheet, Cell cell, int row, int col, TextBuffer text) {
        int xf = styles.indexOf(cell.getFormat());
        String ref = cellRef(row, col) + (xf != 0 ? "\" s=\"" + xf : "");
        if (cell.isFormula()) {
            // the formula itself, which a protected sheet hides from its callers
            text.clear();
            text.appendText(sheet.evaluateCell(cell, row, col, sheet.book.getOptions().getParseOptions()));
            String formula = text.toString();
            if (formula.startsWith("=")) {
                formula = formula.substring(1);
            }
            formula = numberBooks(formula, externalBooks);
            // the last value goes with the formula, for readers that don't calculate
            String type = cell.isText() ? "str" : cell.isLogical() ? "b" : cell.isError() ? "e" : null;
            // an array formula is written once, at its first cell, with its range; its other cells keep their values
            CellAnchor array = cell.getAnchor() != null && cell.getAnchor().isArray() ? cell.getAnchor() : null;
            String f = array == null ? "<f>" : array.getFirstRow() != row || array.getFirstCol() != col ? null
                    : "<f t=\"array\" ref=\"" + cellRef(row, col) + ":" + cellRef(array.getLastRow(), array.getLastCol()) + "\">";
            sb.append("<c r=\"").append(ref).append(type != null ? "\" t=\"" + type : "").append("\">");
            if (f != null)
                sb.append(f).append(XmlEscaper.escape(formula)).append("</f>");
            if (cell.isText() || cell.isError()) {
                sheet.getCellText(row, col, false, text);
                sb.append("<v>").append(XmlEscaper.escapeXml(XmlEscaper.escape(text.toString()), true)).append("</v>");
            } else if (cell.isLogical()) {
                sb.append("<v>").append(sheet.getCellBoolean(row, col, false) ? 1 : 0).append("</v>");
            } else if (cell.isNumber()) {
                sb.append("<v>").append(number(sheet.getCellNumber(row, col, false))).append("</v>");
            }
            sb.append("</c>");
        } else if (cell.isText()) {
            sheet.getCellText(row, col, false, text);
            Object entry = cell.getParagraphMarks() != null ? new TextBuffer(text.toString(), cell.getParagraphMarks()) : text.toString();
            sb.append("<c r=\"").append(ref).append("\" t=\"s\"><v>").append(stringIndex(entry)).append("</v></c>");
        } else if (cell.isLogical()) {
            sb.append("<c r=\"").append(ref).append("\" t=\"b\"><v>").append(sheet.getCellBoolean(row, col, false) ? 1 : 0)
                    .append("</v></c>");
        } else if (cell.isError()) {
            sheet.getCellText(row, col, false, text);
            sb.append("<c r=\"").append(ref).append("\" t=\"e\"><v>").append(XmlEscaper.escape(text.toString())).append("</v></c>");
        } else if (cell.isNumber()) {
            double value = sheet.getCellNumber(row, col, false);
            sb.append("<c r=\"").append(ref).append("\"><v>").append(number(value)).append("</v></c>");
        } else if (xf != 0) {
            // an empty cell keeps its format
            sb.append("<c r=\"").append(ref).append("\"/>");
        }
    }

    /** A number as a file writes it: whole numbers without a decimal point. */
    static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** The tables written so far: their parts are numbered through the book. */
    private int tableCount;

    /** The sheet's tables as table parts, and the sheet's relationships to them (rIdTable1 on). */
    private void writeTables(SheetImpl sheet, int sheetNumber) throws IOException {
        TableList tables = sheet.getTables();
        if (tables.getTableCount() == 0) {
            return;
        }
        // a reader of no differential formats: the elements of a custom style stay the style's own
        XmlReaderBase styleElements = new XmlReaderBase(pkg, engine) {
            public void read() {
            }

            public ThemeColorScheme getTheme() {
                return null;
            }

            public TableStyleEntry getDxf(int dxfId) {
                return null;
            }

            public com.selnotia.util.NumberFormat getNumFormat(int format) {
                return null;
            }
        };
        StringBuilder rels = sheetRels;
        for (int j = 0; j < tables.getTableCount(); j++) {
            String part = "xl/tables/table" + (++tableCount) + ".xml";
            try {
                new TableWriter().writeTable(styleElements, pkg, sheet, (SheetTable) tables.getTable(j), part);
            } catch (com.selnotia.core.BookException e) {
                throw new IOException(e);
            }
            relationship(rels, "rIdTable" + (j + 1), DOC_REL + "table", "../tables/table" + tableCount + ".xml");
        }
    }

    private void writeTableParts(StringBuilder sb, SheetModel sheet) {
        int count = sheet.getTables().getTableCount();
        if (count == 0) {
            return;
        }
        sb.append("<tableParts count=\"").append(count).append("\">");
        for (int j = 0; j < count; j++) {
            sb.append("<tablePart r:id=\"rIdTable").append(j + 1).append("\"/>");
        }
        sb.append("</tableParts>");
    }

    private int pivotTableCount;

    /** The pivot tables of the sheet, each a part of its own that names its cache's definition. */
    private void writePivotTables(SheetImpl sheet) throws IOException {
        com.selnotia.pivot.PivotTableWriter writer = new com.selnotia.pivot.PivotTableWriter(new StyleRegistry() {
            public int getDxfId(com.selnotia.pivot.PivotFormat format) {
                if (!(format.getValue() instanceof TableStyleEntry))
                    return 0;
                // the differential format as a condition's cell format takes it (as table styles do)
                TableStyleEntry entry = (TableStyleEntry) format.getValue();
                ConditionalFormat parts = new ConditionalFormat(entry.sheet);
                parts.setFormat(entry);
                return styles.dxf(parts.getCellFormat());
            }
        });
        for (int j = 0; j < sheet.getPivotRangeCount(); j++) {
            com.selnotia.pivot.SheetImpl table = sheet.findPivotRange(j);
            if (table.getCache() == null)
                continue;
            // the data fields' number formats under the ids the styles part gives them
            for (int d = 0; d < table.getDataItems().size(); d++) {
                com.selnotia.util.FormatWriter format = table.getDataItems().getDataItem(d).getNumberFormat();
                if (format != null)
                    format.setLegacyNewIndex(styles.numberFormatId(format));
            }
            // and those of its fields, which their items show in
            for (int f = 0; f < table.getFieldCount(); f++)
                if (table.getCellAt(f).getNumberFormat() != null)
                    table.getCellAt(f).getNumberFormat().setLegacyNewIndex(styles.numberFormatId(table.getCellAt(f).getNumberFormat()));
            java.io.StringWriter xml = new java.io.StringWriter();
            writer.writeXml(table, xml);
            String part = "pivotTable" + (++pivotTableCount) + ".xml";
            writePart("xl/pivotTables/" + part, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotTable+xml", xml.toString());
            writePart("xl/pivotTables/_rels/" + part + ".rels", null, header() + "<Relationships xmlns=\"" + PKG_REL_NS + "\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + DOC_REL + "pivotCacheDefinition\" Target=\"../pivotCache/pivotCacheDefinition"
                    + (table.getCache().getIndex() + 1) + ".xml\"/></Relationships>");
            sheetRel(DOC_REL + "pivotTable", "../pivotTables/" + part, false);
        }
    }

    /** A pivot cache's definition part, its records part (the writer makes it) and their relationships. */
    private void writePivotCache(Workbook book, com.selnotia.pivot.SheetData cache, int number) throws IOException {
        java.io.StringWriter xml = new java.io.StringWriter();
        com.selnotia.opc.Relationships rels = new com.selnotia.sheet.pivot.PivotCacheWriter(book).writeDefinition(cache, xml, new com.selnotia.opc.PartFactory() {
            public OutputStream createStream(String partName, String contentType) throws IOException {
                return pkg.createPart(partName, contentType);
            }
        });
        String part = "pivotCacheDefinition" + number + ".xml";
        writePart("xl/pivotCache/" + part, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml", xml.toString());
        if (rels != null && rels.size() > 0) {
            StringBuilder sb = new StringBuilder(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
            for (Object r : rels.getRelations().values()) {
                com.selnotia.opc.Relationship rel = (com.selnotia.opc.Relationship) r;
                relationship(sb, rel.getId(), rel.getType(), rel.getTarget());
            }
            writePart("xl/pivotCache/_rels/" + part + ".rels", null, sb.append("</Relationships>").toString());
        }
    }

    /** The operators of custom auto filter criteria, by their codes 1 to 6 ("<", "=", "<=", ">", "<>", ">="). */
    private static final String[] FILTER_OPERATORS = {"lessThan", "equal", "lessThanOrEqual", "greaterThan", "notEqual", "greaterThanOrEqual"};

    /** The sheet's auto filter: its range and the criteria of its columns, as the reader reads them. */
    private void writeAutoFilter(StringBuilder sb, SheetModel sheet) {
        com.selnotia.sheet.filter.AutoFilterImpl filter = sheet.getAutoFilter();
        if (filter == null)
            return;
        sb.append("<autoFilter ref=\"").append(filter.getArea()).append("\">");
        for (int i = 0; i < filter.getColumnCount(); i++) {
            com.selnotia.sheet.filter.FilterColumn column = filter.getColumn(i);
            if (column.isEmpty())
                continue;
            sb.append("<filterColumn colId=\"").append(i).append("\">");
            String[] values = {column.getValue1(), column.getValue2()};
            int[] operators = {column.getOperator1(), column.getOperator2()};
            if (column.isTop10()) {
                sb.append("<top10 top=\"").append(column.isTop() ? 1 : 0).append("\" percent=\"").append(column.isPercent() ? 1 : 0)
                        .append("\" val=\"").append(column.getTop10Value()).append("\" filterVal=\"").append(values[0]).append("\"/>");
            } else if (operators[0] == 2 && operators[1] != 1 && operators[1] < 3 && !column.isAnd()) {
                sb.append(values[0] == null ? "<filters blank=\"1\">" : "<filters>");
                for (int j = 0; j < 2; j++)
                    if (values[j] != null && (j == 0 || operators[1] == 2))
                        sb.append("<filter val=\"").append(XmlEscaper.escape(values[j])).append("\"/>");
                sb.append("</filters>");
            } else {
                sb.append("<customFilters").append(column.isAnd() ? " and=\"1\"" : "").append('>');
                for (int j = 0; j < 2; j++)
                    if (operators[j] > 0 && operators[j] <= FILTER_OPERATORS.length)
                        sb.append("<customFilter operator=\"").append(FILTER_OPERATORS[operators[j] - 1]).append("\" val=\"")
                                .append(XmlEscaper.escape(values[j] != null ? values[j] : "")).append("\"/>");
                sb.append("</customFilters>");
            }
            sb.append("</filterColumn>");
        }
        sb.append("</autoFilter>");
    }

    /** The sheet's protection: its password hash and each kind of change it blocks, as the reader reads them. */
    private void writeSheetProtection(StringBuilder sb, SheetModel sheet) {
        if (!sheet.isProtected()) {
            return;
        }
        SheetModel.SheetProtection p = sheet.createCalcState();
        sb.append("<sheetProtection");
        if (p.getPassword() != null) {
            sb.append(" password=\"").append(p.getPassword()).append('"');
        }
        boolean[] blocked = {p.isSheet(), p.isObjects(), p.isScenarios(), p.isFormatCells(), p.isFormatColumns(), p.isFormatRows(),
                p.isInsertColumns(), p.isInsertRows(), p.isInsertHyperlinks(), p.isDeleteColumns(), p.isDeleteRows(),
                p.isSelectLockedCells(), p.isSort(), p.isAutoFilter(), p.isPivotTables(), p.isSelectUnlockedCells()};
        String[] names = {"sheet", "objects", "scenarios", "formatCells", "formatColumns", "formatRows", "insertColumns",
                "insertRows", "insertHyperlinks", "deleteColumns", "deleteRows", "selectLockedCells", "sort", "autoFilter",
                "pivotTables", "selectUnlockedCells"};
        for (int i = 0; i < names.length; i++) {
            sb.append(' ').append(names[i]).append("=\"").append(blocked[i] ? 1 : 0).append('"');
        }
        sb.append("/>");
    }

    /** The cells of a range as a file names them: A1, or A1:B2. */
    private static String rangeRef(int row1, int col1, int row2, int col2) {
        return row1 == row2 && col1 == col2 ? cellRef(row1, col1) : cellRef(row1, col1) + ":" + cellRef(row2, col2);
    }

    /**
     * The conditional formats of the sheet: for each group of ranges its conditions in order, each
     * with its differential format in the styles part and its formulas read for the first cell.
     */
    private void writeConditionalFormats(StringBuilder sb, SheetModel sheet) {
        int priority = 1;
        for (int g = 0; g < sheet.getRangeGroupCount(); g++) {
            RangeGroup group = sheet.getRangeGroup(g);
            if (group.getEntryCount() == 0 || group.getAreaCount() == 0) {
                continue;
            }
            StringBuilder sqref = new StringBuilder();
            for (int i = 0; i < group.getAreaCount(); i++) {
                CellRect r = group.getRange(i);
                sqref.append(i > 0 ? " " : "").append(rangeRef(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()));
            }
            CellRect first = group.getRange(0);
            sb.append("<conditionalFormatting sqref=\"").append(sqref).append("\">");
            for (int k = 0; k < group.getEntryCount(); k++) {
                ConditionalFormat cf = group.getEntry(k);
                int type = cf.getType();
                sb.append("<cfRule type=\"").append(XmlReaderBase.CF_TYPES[type >= 1 && type <= XmlReaderBase.CF_TYPES.length ? type - 1 : 1])
                        .append('"');
                if (type <= 2) {
                    sb.append(" dxfId=\"").append(styles.dxf(cf.getCellFormat())).append('"');
                }
                sb.append(" priority=\"").append(priority++).append('"');
                int operator = cf.getOperator();
                if (type == 1 && operator >= 1 && operator <= XmlReaderBase.CF_OPERATORS.length) {
                    sb.append(" operator=\"").append(XmlReaderBase.CF_OPERATORS[operator - 1]).append('"');
                }
                sb.append('>');
                String[] formulas = {cf.getFormula1(first.getRow1(), first.getCol1()), cf.getFormula2(first.getRow1(), first.getCol1())};
                for (String f : formulas) {
                    if (f != null) {
                        sb.append("<formula>").append(XmlEscaper.escape(f.startsWith("=") ? f.substring(1) : f)).append("</formula>");
                    }
                }
                if (type == 3) {
                    writeColorScale(sb, cf.getColorScale().getPoints());
                }
                sb.append("</cfRule>");
            }
            sb.append("</conditionalFormatting>");
        }
    }

    private static final String[] CFVO_TYPES = {"num", "min", "max", "percent", "formula", "percentile"};

    /** A colour scale's points (their thresholds as read, else the lowest, highest or percentile they are) and their colours. */
    private static void writeColorScale(StringBuilder sb, ArrayList points) {
        sb.append("<colorScale>");
        for (Object o : points) {
            com.selnotia.biff.ColorScalePoint p = (com.selnotia.biff.ColorScalePoint) o;
            String val = p.getValue() != null ? p.getValue() : p.type == 2 ? (p.value == Math.rint(p.value) ? Long.toString((long) p.value) : Double.toString(p.value)) : null;
            sb.append("<cfvo type=\"").append(p.getValue() != null ? CFVO_TYPES[p.getType()] : p.type == 0 ? "min" : p.type == 1 ? "max" : "percentile").append('"');
            if (val != null) {
                sb.append(" val=\"").append(XmlEscaper.escape(val)).append('"');
            }
            sb.append("/>");
        }
        for (Object o : points) {
            sb.append("<color rgb=\"").append(String.format("%08X", ((com.selnotia.biff.ColorScalePoint) o).getColor())).append("\"/>");
        }
        sb.append("</colorScale>");
    }

    private static final String[] VALIDATION_TYPES = {"none", "whole", "decimal", "list", "date", "time", "textLength", "custom"};
    private static final String[] VALIDATION_OPERATORS = {"between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
            "greaterThanOrEqual", "lessThanOrEqual"};
    private static final String[] VALIDATION_ERROR_STYLES = {"stop", "warning", "information"};

    /** The data validations of the sheet: each rule with its ranges, texts and formulas read for its first cell. */
    private void writeDataValidations(StringBuilder sb, SheetModel sheet) {
        int count = sheet.getValidationCount();
        if (count == 0) {
            return;
        }
        sb.append("<dataValidations count=\"").append(count).append("\">");
        for (int i = 0; i < count; i++) {
            com.selnotia.biff.ValidationRecord v = sheet.getValidation(i);
            int type = v.getDataType();
            sb.append("<dataValidation type=\"").append(VALIDATION_TYPES[type >= 0 && type < 8 ? type : 0]).append('"');
            if (v.getErrorStyle() > 0 && v.getErrorStyle() < 3) {
                sb.append(" errorStyle=\"").append(VALIDATION_ERROR_STYLES[v.getErrorStyle()]).append('"');
            }
            if (v.getOperator() > 0 && v.getOperator() < 8) {
                sb.append(" operator=\"").append(VALIDATION_OPERATORS[v.getOperator()]).append('"');
            }
            sb.append(" allowBlank=\"").append(v.allowBlank ? 1 : 0).append("\" showDropDown=\"").append(v.suppressDropDown ? 1 : 0)
                    .append("\" showInputMessage=\"").append(v.showPrompt ? 1 : 0).append("\" showErrorMessage=\"")
                    .append(v.showError ? 1 : 0).append('"');
            String[][] texts = {{"errorTitle", v.getErrorTitle()}, {"error", v.getErrorText()}, {"promptTitle", v.getPromptTitle()},
                    {"prompt", v.getPromptText()}};
            for (String[] t : texts) {
                if (t[1] != null) {
                    // a line break as its reference: XML reads one in an attribute as a space
                    sb.append(' ').append(t[0]).append("=\"").append(XmlEscaper.escape(t[1]).replace("\r", "&#13;").replace("\n", "&#10;")).append('"');
                }
            }
            StringBuilder sqref = new StringBuilder();
            for (int r = 0; r < v.getRangeCount(); r++) {
                com.selnotia.biff.CellRange2 range = v.getRange(r);
                sqref.append(r > 0 ? " " : "").append(rangeRef(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                        range.getLastCol()));
            }
            sb.append(" sqref=\"").append(sqref).append("\">");
            int row = v.getRangeCount() > 0 ? v.getRange(0).getFirstRow() : 0, col = v.getRangeCount() > 0 ? v.getRange(0).getFirstCol() : 0;
            String[] formulas = {v.getFormula1(row, col), v.getFormula2(row, col)};
            for (int f = 0; f < 2; f++) {
                if (formulas[f] != null) {
                    String text = formulas[f].startsWith("=") ? formulas[f].substring(1) : formulas[f];
                    sb.append("<formula").append(f + 1).append('>').append(XmlEscaper.escape(text)).append("</formula").append(f + 1).append('>');
                }
            }
            sb.append("</dataValidation>");
        }
        sb.append("</dataValidations>");
    }

    private void writeMergedCells(StringBuilder sb, SheetModel sheet) {
        StringBuilder merged = new StringBuilder();
        int count = 0;
        Collections.RecordIterator it = sheet.getMergedCellIterator();
        while (it.hasNext()) {
            MergedRange range = (MergedRange) it.next();
            merged.append("<mergeCell ref=\"").append(cellRef(range.getRow1(), range.getCol1())).append(':')
                    .append(cellRef(range.getRow2(), range.getCol2())).append("\"/>");
            count++;
        }
        if (count > 0) {
            sb.append("<mergeCells count=\"").append(count).append("\">").append(merged).append("</mergeCells>");
        }
    }

    /**
     * The run properties of a font as an element of that name (rPr in text runs): bold, italic,
     * strike, underline, size, color and font name. A null font writes nothing.
     */
    void writeRunProperties(java.io.Writer xml, FontProperties font, String tag) {
        if (font == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tag).append('>');
        if (font.bold) {
            sb.append("<b/>");
        }
        if (font.italic) {
            sb.append("<i/>");
        }
        if (font.strikeout) {
            sb.append("<strike/>");
        }
        if (font.underline) {
            sb.append(font.underlineStyle == 2 ? "<u val=\"double\"/>" : font.underlineStyle == 0x21 ? "<u val=\"singleAccounting\"/>"
                    : font.underlineStyle == 0x22 ? "<u val=\"doubleAccounting\"/>" : "<u/>");
        }
        if (font.superscript || font.subscript) {
            sb.append("<vertAlign val=\"").append(font.superscript ? "superscript" : "subscript").append("\"/>");
        }
        sb.append("<sz val=\"").append(font.size / 20.0).append("\"/>");
        if (font.getColor() != null && !font.getColor().isAuto()) {
            sb.append("<color rgb=\"").append(String.format("FF%06X", font.getColor().getRgb() & 0xFFFFFF)).append("\"/>");
        }
        sb.append("<rFont val=\"").append(XmlEscaper.escape(font.name)).append("\"/>");
        sb.append("</").append(tag).append('>');
        try {
            xml.write(sb.toString());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private String sharedStrings() {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("<sst xmlns=\"").append(MAIN_NS).append("\" count=\"").append(strings.size())
                .append("\" uniqueCount=\"").append(strings.size()).append("\">");
        for (int i = 0; i < strings.size(); i++) {
            String s = strings.get(i).toString();
            com.selnotia.format.ParagraphMarks runs = strings.get(i) instanceof TextBuffer ? ((TextBuffer) strings.get(i)).paragraphs : null;
            sb.append("<si>");
            if (runs == null)
                appendText(sb, s);
            // a rich text as runs, each with its font (the text before the first run in the runs' default font, if any)
            for (int k = -1; runs != null && k < runs.count(); k++) {
                int start = k < 0 ? 0 : runs.getStart(k), end = k + 1 < runs.count() ? runs.getStart(k + 1) : s.length();
                if (start >= Math.min(end, s.length()))
                    continue;
                java.io.StringWriter rPr = new java.io.StringWriter();
                writeRunProperties(rPr, runs.getFont(k), "rPr");
                appendText(sb.append("<r>").append(rPr), s.substring(start, Math.min(end, s.length())));
                sb.append("</r>");
            }
            sb.append("</si>");
        }
        sb.append("</sst>");
        return sb.toString();
    }

    /** A text element of the shared strings, keeping spaces at its ends. */
    private static void appendText(StringBuilder sb, String s) {
        sb.append("<t");
        if (s.length() > 0 && (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1)))) {
            sb.append(" xml:space=\"preserve\"");
        }
        // a CR too, which XML reads as a line feed
        sb.append('>').append(XmlEscaper.escapeXml(XmlEscaper.escape(s), true).replace("\r", "_x000D_")).append("</t>");
    }


    /** The names of the border line styles by their codes, as the styles part writes them. */
    static final String[] BORDER_STYLES = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
            "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};

    static final String[] HORIZONTAL = {"general", "left", "center", "right", "fill", "justify", "centerContinuous",
            "distributed"};

    static final String[] VERTICAL = {"top", "center", "bottom", "justify", "distributed"};

    /** A color element of the given name: auto, or the RGB value of the color. */
    static void color(StringBuilder sb, String tag, com.selnotia.draw.RGBColor color) {
        if (color == null) {
            return;
        }
        if (color.getValue() == com.selnotia.format.ColorRecord.AUTO_INDEX) {
            sb.append('<').append(tag).append(" auto=\"1\"/>");
        } else {
            sb.append('<').append(tag).append(" rgb=\"").append(String.format("FF%06X", color.getRGB() & 0xFFFFFF)).append("\"/>");
        }
    }

    static void color(StringBuilder sb, String tag, com.selnotia.format.ColorRecord color) {
        if (color == null) {
            return;
        }
        if (color.isAuto()) {
            sb.append('<').append(tag).append(" auto=\"1\"/>");
        } else {
            sb.append('<').append(tag).append(" rgb=\"").append(String.format("FF%06X", color.getRgb() & 0xFFFFFF)).append("\"/>");
        }
    }

    /**
     * The styles part of a book: its cell formats, and the fonts, fills, borders and number formats
     * they use, each written once. The book's default cell format comes first, so cells without a
     * format of their own take it; formats met while the cells are written that the book's table
     * lacks are added at the end.
     */
    static final class StyleTable {
        private final ArrayList formats = new ArrayList();
        private final java.util.IdentityHashMap formatIndex = new java.util.IdentityHashMap();
        private final ArrayList fonts = new ArrayList();
        private final HashMap fontIndex = new HashMap();
        private final ArrayList fills = new ArrayList();
        private final HashMap fillIndex = new HashMap();
        private final ArrayList borders = new ArrayList();
        private final HashMap borderIndex = new HashMap();
        private final ArrayList numberFormats = new ArrayList();
        private final HashMap numberFormatIds = new HashMap();
        /** the differential formats of conditional formats, as XML */
        private final ArrayList dxfs = new ArrayList();

        /** the book's custom table styles (tableStyles), as XML */
        private final StringBuilder tableStyles = new StringBuilder();

        /** The book's custom table styles, each part of one with its differential format. */
        void addTableStyles(Workbook book) {
            int count = 0;
            for (Object o : book.dataMap.values()) {
                if (!(o instanceof TableStyle)) {
                    continue;
                }
                TableStyle style = (TableStyle) o;
                StringBuilder elements = new StringBuilder();
                int n = 0;
                for (int i = 0; i < style.getElementCount(); i++) {
                    TableStyleEntry entry = style.getFormat(i);
                    if (style.getTypeName(i) == null || entry == null) {
                        continue;
                    }
                    // the differential format as a condition's cell format takes it
                    ConditionalFormat parts = new ConditionalFormat(entry.sheet);
                    parts.setFormat(entry);
                    elements.append("<tableStyleElement type=\"").append(style.getTypeName(i)).append("\" dxfId=\"")
                            .append(dxf(parts.getCellFormat())).append("\"/>");
                    n++;
                }
                tableStyles.append("<tableStyle name=\"").append(XmlEscaper.escape(style.getName())).append("\" pivot=\"")
                        .append(style.isPivot() ? 1 : 0).append("\" count=\"").append(n).append("\">").append(elements)
                        .append("</tableStyle>");
                count++;
            }
            if (count > 0) {
                tableStyles.insert(0, "<tableStyles count=\"" + count + "\">").append("</tableStyles>");
            }
        }

        /** the book's colors when it changed its palette (indexedColors), as XML; empty for the standard ones */
        private final StringBuilder colors = new StringBuilder();

        StyleTable(Workbook book) {
            com.selnotia.graphics.Palette palette = book.getPalette();
            if (palette.isModified()) {
                colors.append("<colors><indexedColors>");
                for (int i = 0; i < 64; i++)
                    colors.append("<rgbColor rgb=\"FF").append(String.format("%06X", palette.getColor(i))).append("\"/>");
                colors.append("</indexedColors></colors>");
            }
            fills.add("<fill><patternFill patternType=\"none\"/></fill>");
            fills.add("<fill><patternFill patternType=\"gray125\"/></fill>");
            fillIndex.put(fills.get(0), Integer.valueOf(0));
            fillIndex.put(fills.get(1), Integer.valueOf(1));
            add(book.getDefaultCellFormat());
            for (int i = 0; i < book.getCellFormatCount(); i++) {
                if (book.getCellFormat(i) != null) {
                    indexOf(book.getCellFormat(i));
                }
            }
        }

        /** The position of a cell format in the styles part; 0 for none. */
        int indexOf(CellFormat format) {
            if (format == null) {
                return 0;
            }
            Integer index = (Integer) formatIndex.get(format);
            return index != null ? index.intValue() : add(format);
        }

        private int add(CellFormat format) {
            StringBuilder xf = new StringBuilder();
            int numFmt = numberFormatId(format.numberFormat != null ? format.numberFormat : format.border);
            int font = intern(fonts, fontIndex, font(format.styleInfo));
            int fill = intern(fills, fillIndex, fill(format));
            int border = intern(borders, borderIndex, border(format.extraProps));
            String alignment = alignment(format);
            xf.append("<xf numFmtId=\"").append(numFmt).append("\" fontId=\"").append(font).append("\" fillId=\"")
                    .append(fill).append("\" borderId=\"").append(border).append("\" xfId=\"0\"");
            if (format.applyNumberFormat || numFmt != 0) {
                xf.append(" applyNumberFormat=\"1\"");
            }
            if (format.applyFont || font != 0) {
                xf.append(" applyFont=\"1\"");
            }
            if (format.applyFill || fill != 0) {
                xf.append(" applyFill=\"1\"");
            }
            if (format.applyBorder || border != 0) {
                xf.append(" applyBorder=\"1\"");
            }
            if (format.applyAlignment || alignment != null) {
                xf.append(" applyAlignment=\"1\"");
            }
            if (format.applyProtection || !format.locked || format.hidden) {
                xf.append(" applyProtection=\"1\"");
            }
            if (format.isQuotePrefix()) {
                xf.append(" quotePrefix=\"1\"");
            }
            xf.append('>');
            if (alignment != null) {
                xf.append(alignment);
            }
            if (!format.locked || format.hidden) {
                xf.append("<protection locked=\"").append(format.locked ? 1 : 0).append("\" hidden=\"")
                        .append(format.hidden ? 1 : 0).append("\"/>");
            }
            xf.append("</xf>");
            Integer index = Integer.valueOf(formats.size());
            formats.add(xf.toString());
            formatIndex.put(format, index);
            return index.intValue();
        }

        private static int intern(ArrayList list, HashMap index, String xml) {
            Integer i = (Integer) index.get(xml);
            if (i == null) {
                i = Integer.valueOf(list.size());
                list.add(xml);
                index.put(xml, i);
            }
            return i.intValue();
        }

        /** The id of a number format: a built-in format's own, else one from 164 on. */
        private int numberFormatId(com.selnotia.util.FormatWriter format) {
            if (format == null) {
                return 0;
            }
            String code = format.toString();
            if (format.isBuiltIn()) {
                for (int id = 0; id < 50; id++) {
                    if (code.equals(com.selnotia.util.BuiltinFormat.formatCode(id))) {
                        return id;
                    }
                }
            }
            if (code.equalsIgnoreCase("General")) {
                return 0;
            }
            Integer id = (Integer) numberFormatIds.get(code);
            if (id == null) {
                id = Integer.valueOf(164 + numberFormats.size());
                numberFormats.add(code);
                numberFormatIds.put(code, id);
            }
            return id.intValue();
        }

        /** A font element; the run properties of rich text take the same form under another name. */
        static String font(com.selnotia.format.FontProperties font) {
            StringBuilder sb = new StringBuilder("<font>");
            if (font != null) {
                if (font.bold) {
                    sb.append("<b/>");
                }
                if (font.italic) {
                    sb.append("<i/>");
                }
                if (font.strikeout) {
                    sb.append("<strike/>");
                }
                if (font.outline) {
                    sb.append("<outline/>");
                }
                if (font.shadow) {
                    sb.append("<shadow/>");
                }
                if (font.underline) {
                    int u = font.underlineStyle;
                    sb.append("<u").append(u == 2 ? " val=\"double\"" : u == 33 ? " val=\"singleAccounting\""
                            : u == 34 ? " val=\"doubleAccounting\"" : "").append("/>");
                }
                if (font.superscript || font.subscript) {
                    sb.append("<vertAlign val=\"").append(font.superscript ? "superscript" : "subscript").append("\"/>");
                }
                sb.append("<sz val=\"").append(number(font.size / 20.0)).append("\"/>");
                if (font.getColor() != null) {
                    color(sb, "color", font.getColor());
                } else if (font instanceof com.selnotia.draw.GraphicsContext) {
                    com.selnotia.draw.RGBColor fg = ((com.selnotia.draw.GraphicsContext) font).getForeground();
                    if (fg != null && (fg.getValue() != 0 || fg.getRGB() != 0)) {
                        color(sb, "color", fg);
                    }
                }
                sb.append("<name val=\"").append(XmlEscaper.escape(font.name)).append("\"/>");
                if (font.charset != 1 && font.charset != 0) {
                    sb.append("<charset val=\"").append(font.charset).append("\"/>");
                }
            }
            return sb.append("</font>").toString();
        }

        private static String fill(CellFormat format) {
            int pattern = format.borderStyle & 0xFF;
            StringBuilder sb = new StringBuilder("<fill>");
            if (pattern == 51) {
                // a gradient: a linear one by its angle, or one from the center or a corner
                int style = format.gradientName;
                boolean second = format.gradientType == 2;
                if (style == 5 || style == 6) {
                    double edge = style == 6 ? 0.5 : 1.0;
                    sb.append("<gradientFill type=\"path\" left=\"").append(number(edge)).append("\" right=\"")
                            .append(number(edge)).append("\" top=\"").append(number(edge)).append("\" bottom=\"")
                            .append(number(edge)).append("\">");
                } else {
                    int degree = style == 1 ? 90 : style == 3 ? 45 : style == 4 ? 135 : 0;
                    sb.append("<gradientFill degree=\"").append(second ? degree + 180 : degree).append("\">");
                }
                sb.append("<stop position=\"0\">");
                color(sb, "color", format.fillColor);
                sb.append("</stop><stop position=\"1\">");
                color(sb, "color", format.borderColor);
                sb.append("</stop></gradientFill>");
            } else {
                String[] names = XmlReaderBase.PATTERNS;
                sb.append("<patternFill patternType=\"").append(pattern < names.length ? names[pattern] : "solid").append('"');
                if (pattern == 0) {
                    sb.append("/>");
                } else {
                    sb.append('>');
                    color(sb, "fgColor", format.fillColor);
                    color(sb, "bgColor", format.borderColor);
                    sb.append("</patternFill>");
                }
            }
            return sb.append("</fill>").toString();
        }

        private static String border(com.selnotia.draw.BorderSet b) {
            StringBuilder sb = new StringBuilder("<border");
            if (b == null) {
                return sb.append("><left/><right/><top/><bottom/><diagonal/></border>").toString();
            }
            if (b.diagUp) {
                sb.append(" diagonalUp=\"1\"");
            }
            if (b.diagDown) {
                sb.append(" diagonalDown=\"1\"");
            }
            sb.append('>');
            side(sb, "left", b.leftStyle, b.leftColor);
            side(sb, "right", b.rightStyle, b.rightColor);
            side(sb, "top", b.topStyle, b.topColor);
            side(sb, "bottom", b.bottomStyle, b.bottomColor);
            side(sb, "diagonal", b.diagStyle, b.diagColor);
            return sb.append("</border>").toString();
        }

        private static void side(StringBuilder sb, String tag, int style, com.selnotia.draw.RGBColor color) {
            if (style <= 0 || style >= BORDER_STYLES.length) {
                sb.append('<').append(tag).append("/>");
                return;
            }
            sb.append('<').append(tag).append(" style=\"").append(BORDER_STYLES[style]).append("\">");
            color(sb, "color", color);
            sb.append("</").append(tag).append('>');
        }

        /** The alignment element of a format, or null when it aligns as the default does. */
        private static String alignment(CellFormat f) {
            int horizontal = f.getValueType();
            int vertical = f.fontIndex;
            int rotation = f.orientation == 91 ? 255 : f.orientation < 0 ? 90 - f.orientation : f.orientation;
            int indent = f.getValueExtra();
            StringBuilder sb = new StringBuilder("<alignment");
            if (horizontal > 0 && horizontal < HORIZONTAL.length) {
                sb.append(" horizontal=\"").append(HORIZONTAL[horizontal]).append('"');
            }
            if (vertical >= 0 && vertical < VERTICAL.length && vertical != 2) {
                sb.append(" vertical=\"").append(VERTICAL[vertical]).append('"');
            }
            if (rotation != 0) {
                sb.append(" textRotation=\"").append(rotation).append('"');
            }
            if (f.wrapText) {
                sb.append(" wrapText=\"1\"");
            }
            if (indent != 0) {
                sb.append(" indent=\"").append(indent).append('"');
            }
            if (f.shrinkToFit) {
                sb.append(" shrinkToFit=\"1\"");
            }
            if (f.hAlign != 0) {
                sb.append(" readingOrder=\"").append(f.hAlign).append('"');
            }
            return sb.length() > "<alignment".length() ? sb.append("/>").toString() : null;
        }

        /**
         * The position of the differential format of a condition: its parts that apply (font, fill,
         * borders, number format) as the flags of the format say.
         */
        int dxf(CellFormat f) {
            StringBuilder sb = new StringBuilder("<dxf>");
            if (f.applyFont && f.styleInfo != null) {
                com.selnotia.draw.GraphicsContext font = f.styleInfo;
                sb.append("<font>");
                if (font.bold) {
                    sb.append("<b/>");
                }
                if (font.italic) {
                    sb.append("<i/>");
                }
                if (font.strikeout) {
                    sb.append("<strike/>");
                }
                if (font.underline) {
                    sb.append("<u/>");
                }
                com.selnotia.draw.RGBColor fg = font.getForeground();
                if (fg != null && (fg.getValue() != 0 || fg.getRGB() != 0)) {
                    color(sb, "color", fg);
                }
                sb.append("</font>");
            }
            com.selnotia.util.FormatWriter nf = f.numberFormat != null ? f.numberFormat : f.border;
            if (f.applyNumberFormat && nf != null) {
                sb.append("<numFmt numFmtId=\"").append(numberFormatId(nf)).append("\" formatCode=\"")
                        .append(XmlEscaper.escape(nf.toString())).append("\"/>");
            }
            if (f.applyFill) {
                sb.append("<fill><patternFill");
                int pattern = f.borderStyle & 0xFF;
                if (pattern != 1 && pattern < XmlReaderBase.PATTERNS.length) {
                    sb.append(" patternType=\"").append(XmlReaderBase.PATTERNS[pattern]).append('"');
                }
                sb.append('>');
                // a solid differential fill takes its color from bgColor, as the readers read it
                color(sb, pattern > 1 ? "fgColor" : "bgColor", f.fillColor);
                if (pattern > 1) {
                    color(sb, "bgColor", f.borderColor);
                }
                sb.append("</patternFill></fill>");
            }
            if (f.applyBorder) {
                sb.append(border(f.extraProps));
            }
            sb.append("</dxf>");
            dxfs.add(sb.toString());
            return dxfs.size() - 1;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            sb.append(header()).append("<styleSheet xmlns=\"").append(MAIN_NS).append("\">");
            if (!numberFormats.isEmpty()) {
                sb.append("<numFmts count=\"").append(numberFormats.size()).append("\">");
                for (int i = 0; i < numberFormats.size(); i++) {
                    sb.append("<numFmt numFmtId=\"").append(164 + i).append("\" formatCode=\"")
                            .append(XmlEscaper.escape((String) numberFormats.get(i))).append("\"/>");
                }
                sb.append("</numFmts>");
            }
            list(sb, "fonts", fonts);
            list(sb, "fills", fills);
            list(sb, "borders", borders);
            sb.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
            list(sb, "cellXfs", formats);
            sb.append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
            list(sb, "dxfs", dxfs);
            sb.append(tableStyles);
            sb.append(colors);
            sb.append("</styleSheet>");
            return sb.toString();
        }

        private static void list(StringBuilder sb, String tag, ArrayList items) {
            sb.append('<').append(tag).append(" count=\"").append(items.size()).append("\">");
            for (int i = 0; i < items.size(); i++) {
                sb.append((String) items.get(i));
            }
            sb.append("</").append(tag).append('>');
        }
    }
}
