package com.selnotia.sheet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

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
        int count = book.getSheetCount();
        for (int i = 0; i < count; i++) {
            writePart("xl/worksheets/sheet" + (i + 1) + ".xml",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml",
                    worksheet(book.getWorksheet(i)));
        }
        writePart("xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
                workbook(book));
        writePart("xl/sharedStrings.xml",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", sharedStrings());
        writePart("xl/styles.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", styles());
        String theme = book.getThemeXml();
        StringBuilder rels = new StringBuilder();
        rels.append(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
        for (int i = 0; i < count; i++) {
            relationship(rels, "rId" + (i + 1), DOC_REL + "worksheet", "worksheets/sheet" + (i + 1) + ".xml");
        }
        relationship(rels, "rId" + (count + 1), DOC_REL + "styles", "styles.xml");
        relationship(rels, "rId" + (count + 2), DOC_REL + "sharedStrings", "sharedStrings.xml");
        if (theme != null) {
            relationship(rels, "rId" + (count + 3), DOC_REL + "theme", "theme/theme1.xml");
            writePart("xl/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml",
                    theme.startsWith("<?xml") ? theme : header() + theme);
        }
        rels.append("</Relationships>");
        writePart("xl/_rels/workbook.xml.rels", null, rels.toString());

        writePart("docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml", header()
                + "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"/>");
        StringBuilder root = new StringBuilder();
        root.append(header()).append("<Relationships xmlns=\"").append(PKG_REL_NS).append("\">");
        relationship(root, "rId1", DOC_REL + "officeDocument", "xl/workbook.xml");
        relationship(root, "rId2", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
                "docProps/core.xml");
        root.append("</Relationships>");
        writePart("_rels/.rels", null, root.toString());
    }

    private static String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    }

    private static void relationship(StringBuilder sb, String id, String type, String target) {
        sb.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(type).append("\" Target=\"")
                .append(XmlEscaper.escape(target)).append("\"/>");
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
        int count = book.getSheetCount();
        int active = 0;
        SheetImpl activeSheet = engine.getActiveSheet();
        for (int i = 0; i < count; i++) {
            if (book.getWorksheet(i) == activeSheet) {
                active = i;
            }
        }
        sb.append("<bookViews><workbookView activeTab=\"").append(active).append("\"/></bookViews>");
        sb.append("<sheets>");
        for (int i = 0; i < count; i++) {
            SheetImpl sheet = book.getWorksheet(i);
            sb.append("<sheet name=\"").append(XmlEscaper.escape(sheet.getName())).append("\" sheetId=\"").append(i + 1)
                    .append("\" r:id=\"rId").append(i + 1).append("\"/>");
        }
        sb.append("</sheets>");
        sb.append("<calcPr fullCalcOnLoad=\"1\"/>");
        sb.append("</workbook>");
        return sb.toString();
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

    private int stringIndex(String text) {
        Integer index = (Integer) stringIndex.get(text);
        if (index == null) {
            index = Integer.valueOf(strings.size());
            strings.add(text);
            stringIndex.put(text, index);
        }
        return index.intValue();
    }

    private String worksheet(SheetImpl sheet) {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("<worksheet xmlns=\"").append(MAIN_NS).append("\" xmlns:r=\"").append(REL_NS).append("\">");
        int lastRow = sheet.getLastRow();
        int lastCol = sheet.getLastCol();
        if (lastRow >= 0 && lastCol >= 0) {
            sb.append("<dimension ref=\"A1:").append(cellRef(lastRow, lastCol)).append("\"/>");
        }
        sb.append("<sheetFormatPr defaultColWidth=\"").append(sheet.getDefaultColWidth() / 256.0)
                .append("\" defaultRowHeight=\"").append(sheet.getDefaultRowHeight() / 20.0).append("\"/>");
        writeColumns(sb, sheet, lastCol);
        sb.append("<sheetData>");
        TextBuffer text = new TextBuffer();
        for (int r = 0; r <= lastRow; r++) {
            boolean hidden = sheet.isRowHidden(r);
            int height = sheet.getRowHeight(r);
            boolean customHeight = height != sheet.getDefaultRowHeight();
            int rowLast = sheet.getLastColForRow(r);
            boolean hasCells = false;
            for (int c = 0; c <= rowLast && !hasCells; c++) {
                hasCells = sheet.getCell(r, c) != null;
            }
            if (!hasCells && !hidden && !customHeight) {
                continue;
            }
            sb.append("<row r=\"").append(r + 1).append('"');
            if (customHeight) {
                sb.append(" ht=\"").append(height / 20.0).append("\" customHeight=\"1\"");
            }
            if (hidden) {
                sb.append(" hidden=\"1\"");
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
        writeMergedCells(sb, sheet);
        sb.append("</worksheet>");
        return sb.toString();
    }

    /**
     * One col element for each run of columns of the same width and visibility that differs from
     * the sheet default; widths are kept in 1/256 of a character.
     */
    private void writeColumns(StringBuilder sb, SheetModel sheet, int lastCol) {
        StringBuilder cols = new StringBuilder();
        int defaultWidth = sheet.getDefaultColWidth();
        for (int c = 0; c <= lastCol; c++) {
            int width = sheet.getColWidth(c);
            boolean hidden = sheet.isColHidden(c);
            if (width == defaultWidth && !hidden) {
                continue;
            }
            int last = c;
            while (last < lastCol && sheet.getColWidth(last + 1) == width && sheet.isColHidden(last + 1) == hidden) {
                last++;
            }
            cols.append("<col min=\"").append(c + 1).append("\" max=\"").append(last + 1).append("\" width=\"")
                    .append(width / 256.0).append("\" customWidth=\"1\"");
            if (hidden) {
                cols.append(" hidden=\"1\"");
            }
            cols.append("/>");
            c = last;
        }
        if (cols.length() > 0) {
            sb.append("<cols>").append(cols).append("</cols>");
        }
    }

    private void writeCell(StringBuilder sb, SheetModel sheet, Cell cell, int row, int col, TextBuffer text) {
        String ref = cellRef(row, col);
        if (cell.isFormula()) {
            sheet.getCellFormulaText(row, col, false, text);
            String formula = text.toString();
            if (formula.startsWith("=")) {
                formula = formula.substring(1);
            }
            sb.append("<c r=\"").append(ref).append("\"><f>").append(XmlEscaper.escape(formula)).append("</f></c>");
        } else if (cell.isText()) {
            sheet.getCellText(row, col, false, text);
            sb.append("<c r=\"").append(ref).append("\" t=\"s\"><v>").append(stringIndex(text.toString())).append("</v></c>");
        } else if (cell.isLogical()) {
            sb.append("<c r=\"").append(ref).append("\" t=\"b\"><v>").append(sheet.getCellBoolean(row, col, false) ? 1 : 0)
                    .append("</v></c>");
        } else if (cell.isError()) {
            sheet.getCellText(row, col, false, text);
            sb.append("<c r=\"").append(ref).append("\" t=\"e\"><v>").append(XmlEscaper.escape(text.toString())).append("</v></c>");
        } else if (cell.isNumber()) {
            double value = sheet.getCellNumber(row, col, false);
            sb.append("<c r=\"").append(ref).append("\"><v>")
                    .append(value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value))
                    .append("</v></c>");
        }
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
            sb.append("<u/>");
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
            String s = (String) strings.get(i);
            sb.append("<si><t");
            if (s.length() > 0 && (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1)))) {
                sb.append(" xml:space=\"preserve\"");
            }
            sb.append('>').append(XmlEscaper.escapeXml(XmlEscaper.escape(s), true)).append("</t></si>");
        }
        sb.append("</sst>");
        return sb.toString();
    }

    /**
     * The styles part every package needs: one font, the two fills Excel reserves, one border and
     * one cell format, which every cell written uses.
     */
    private String styles() {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("<styleSheet xmlns=\"").append(MAIN_NS).append("\">");
        sb.append("<fonts count=\"1\"><font><sz val=\"10\"/><name val=\"Arial\"/></font></fonts>");
        sb.append("<fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill>"
                + "<fill><patternFill patternType=\"gray125\"/></fill></fills>");
        sb.append("<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>");
        sb.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        sb.append("<cellXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/></cellXfs>");
        sb.append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
        sb.append("</styleSheet>");
        return sb.toString();
    }
}
