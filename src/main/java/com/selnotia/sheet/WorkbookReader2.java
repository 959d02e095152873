/*
 * Fills the engine's Workbook from an XLSX package. read() runs the steps in a fixed order: theme,
 * styles, shared strings, the workbook part with its worksheets, the active sheet, then document
 * properties, and last it stores each sheet's file state and finishes the load. The style pass
 * fills position-indexed lists that later steps look up by id: fonts in defaultStyles, fills in
 * cellXfList, borders in borderEntries, cell formats in columnStyles and differential formats in
 * cellFormatList. So styles must be read before any worksheet or conditional format. The workbook
 * part is walked twice, first for sheets and everything except defined names and then for defined
 * names only. Each worksheet is also read twice, first for its table parts alone and then in full,
 * and the FormulaError entries queued in cellStyles are compiled after every sheet exists. Most
 * parts catch their own exceptions and print or drop them, so a broken part leaves the book partly
 * filled instead of stopping the read.
 */
package com.selnotia.sheet;

import com.selnotia.ooxml.CellFormat;
import com.selnotia.biff.ColorScalePoint;
import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.selnotia.RangeArea;
import com.selnotia.book.Font;
import com.selnotia.book.FontSource;
import com.selnotia.book.FormatEntry;
import com.selnotia.book.InputStreamN;
import com.selnotia.book.InvalidFileException;
import com.selnotia.util.NumberFormat;
import com.selnotia.book.RangeParser;
import com.selnotia.book.ReferenceParser;
import com.selnotia.core.TextUtil;
import com.selnotia.edit.EditContext;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.CellNumberFormat;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;
import com.selnotia.encryption.BuiltInPropertySet;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.encryption.Property2;
import com.selnotia.encryption.VariantType;
import com.selnotia.engine.SheetTemplate;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.format.TextRun;
import com.selnotia.format.ThemeColorRecord;
import com.selnotia.formula.ExternalLink;
import com.selnotia.formula.Formula;
import com.selnotia.formula.SheetRef;
import com.selnotia.formula.SheetReference;
import com.selnotia.graphics.Palette;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.pivot.PivotTableReader;
import com.selnotia.pivot.SheetData;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.core.RefParser;
import com.selnotia.sheet.filter.AutoFilter;
import com.selnotia.sheet.filter.FilterColumn;
import com.selnotia.sheet.XlsxSchema.PartAttribute;
import com.selnotia.sheet.XlsxSchema.PartElement;
import com.selnotia.util.TextBuffer;
import com.selnotia.xml.DomUtil;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlMapping;
import com.selnotia.xml.XmlReaderFactory;

/**
 * Streaming reader of an XLSX package: the theme, styles, shared strings, workbook part and its
 * worksheets, and the document properties. It walks each part once with an ElementReader, attributes
 * first and then child elements; the cell data of a worksheet is read by WorkbookReader.
 */
public class WorkbookReader2 extends WorkbookReader {


    /**
     * Created once in the constructor from the workbook's context.
     */
    private Lexer tempRef;

    /**
     * Maps the numFmtId text of each numFmt to its formatCode, or to "@" when the code is missing;
     * readNumFormats fills it and loadCellXf looks custom codes up in it.
     */
    private HashMap numFormats;
    /**
     * Cache of number formats keyed by the autoboxed Integer xf, shared by getNumFormat and
     * getOrAddString so the same xf gives back the same object.
     */
    private HashMap cellFormatMap;

    /**
     * Holds one FillEntry per child of each fill element, in document order; loadCellXf reads it
     * by the fillId of a cell format.
     */
    private ArrayList cellXfList;
    /**
     * Holds the TableStyleEntry of each dxf in document order, so a dxfId is a plain position
     * here; getDxf, loadTableStyle and readCfRule all index it.
     */
    private ArrayList cellFormatList;
    /**
     * Table styles by name from the styles part, handed to TablePartReader so table parts can
     * resolve the style they name.
     */
    private HashMap tableStylesByName;
    private boolean loaded = false;
    /**
     * Filled from theme1.xml by loadTheme; parseColor turns a theme index into an RGB value
     * through it, so it must be loaded before styles are parsed.
     */
    private ThemeColorScheme theme;
    /**
     * Created only when the workbook part has a pivotCaches element, so it stays null for a book
     * without pivot caches; loadPivotCaches passes it on to every PivotTableReader.
     */
    private PivotCacheReader pivotCacheReader;
    /**
     * Targets of the external workbooks, keyed by the 1-based position of their externalReference.
     */
    private Hashtable<String, String> externalBooks;

    /**
     * Set from the last workbookView read, reset to 0 at the start of the first workbook pass, and
     * handed to engine.setActiveSheet once every sheet is read.
     */
    private int activeTab;
    /** The pivot data read for the first sheet, dropped at the start of a read. */
    private SheetData cachedSheetData;
    
    /**
     * @param workbookPart package to read from
     * @param book         engine that owns the workbook
     */
    public WorkbookReader2(ZipPackage workbookPart, SheetEngine book) {
        // The superclass is set up first because workbook, pkg and the shared style lists used
        // below come from it.
        super(workbookPart, book);
        // Every list and map below starts empty and is filled only while read() runs.
        workbook = book.getWorkbook();
        theme = new ThemeColorScheme();
        sharedStrings = new ArrayList();
        defaultStyles = new ArrayList();
        cellXfList = new ArrayList();
        borderEntries = new ArrayList();
        columnStyles = new ArrayList();
        cellFormatList = new ArrayList();
        numFormats = new HashMap();
        cellFormatMap = new HashMap();
        tableStylesByName = new HashMap();
        tempRef = new Lexer(workbook.getContext());
    }


    /**
     * Returns the differential format at position xfBase of cellFormatList; an index outside the
     * list throws IndexOutOfBoundsException, and the list is only filled after loadDxfs has run.
     */
    @Override
    public TableStyleEntry getDxf(int xfBase) {
        return (TableStyleEntry) (cellFormatList.get(xfBase));
    }

    @Override
    public CellNumberFormat getNumFormat(int xf) {
        // A cached format wins; otherwise any xf other than -1 is looked up directly in the
        // workbook, and -1 gives null. For example, xf 5 with nothing cached returns
        // workbook.getBoolAt(5).
        CellNumberFormat format = ((CellNumberFormat) cellFormatMap.get(xf));
        if (format != null)
            return (format);
        if (xf != -1)
            return workbook.getBoolAt(xf);
        return null;
    }

    /**
     * Like getNumFormat, but builds and caches a format from the formula text when none is
     * cached. An xf of -1 or null text goes to the workbook lookup without creating anything.
     */
    public CellNumberFormat getOrAddString(int xf, String stringFormula) {
        // The cache check comes first so a repeated xf is never parsed twice.
        CellNumberFormat format = ((CellNumberFormat) cellFormatMap.get(xf));
        if (format != null)
            return (format);
        if (xf == -1 || stringFormula == null)
            return (workbook.getBoolAt(xf));

        // A new format is built by lexing the formula text and setting it up with the parser
        // context's options, then registered with the workbook.
        CellNumberFormat created = new CellNumberFormat();
        ParseOptions options = workbook.getParserContext().getParseOptions(1073741825);
        created.setup(workbook.getParserContext(), new Lexer(workbook.getParserContext(), new ArrayFormula(stringFormula)), null, options);
        // addFormat's result is what gets cached and returned, so the caller receives the
        // workbook's registered instance and not necessarily the object just built.
        format = workbook.addFormat(created);

        // Keyed by xf: a second call with the same xf returns this format even if its text
        // differs.
        cellFormatMap.put(xf, format);
        return (format);
    }

    @Override
    public void read() throws IOException {
        // The order matters: colors in the style part can name theme slots, worksheet cells point
        // into styles and shared strings by index, and the active sheet can only be set once
        // sheets exist.
        try {
            // beginLoad and finishLoad bracket all the reading done here.
            workbook.beginLoad();
            // The theme comes first because parseColor, called while styles are read, resolves
            // theme indexes through it.
            loadTheme();
            readStyles();
            // Shared strings are read after styles and before worksheets, whose string cells refer
            // to them by position.
            loadSharedStrings();
            readSheets();
            // activeTab was set by readWorkbookViews during the first workbook pass, or is 0 when
            // the book has no view.
            engine.setActiveSheet(activeTab);
            loadDocumentProperties();
            // Each sheet records its state only after every part, document properties included,
            // has been read.
            for (int i = 0; i < workbook.getSheetCount(); i++)
                workbook.getSheet(i).storeFileState();
            workbook.finishLoad();
            workbook.fireChanged();
        } catch (Exception ex) {
            // Any exception, checked or runtime, leaves read() as an IOException that wraps it.
            throw new IOException(ex);
        }
    }

    /**
     * Loads the theme colors into the ThemeColorScheme and keeps the theme part's XML text on the
     * workbook.
     */
    private void loadTheme() {
        try {
            // Any exception thrown from here on, including one from a missing or broken theme
            // part, is swallowed by the outer catch, so the theme keeps what the constructor's
            // ThemeColorScheme held.
            document = DomUtil.parse(pkg.getStream("/xl/theme/theme1.xml"));
            Element documentElement = document.getDocumentElement();

            //1. Open in  ThemeColorScheme
            InputStream packageStream = pkg.getStream("/xl/theme/theme1.xml");
            if (packageStream != null) {
                theme.loadFromStream(packageStream);
                //2. Transformer -> convert to String
                StringWriter outWriter = new StringWriter();
                try {
                    // An identity transformer writes the parsed DOM back out as text, which is
                    // what the workbook keeps.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.transform(new DOMSource(documentElement), new StreamResult(outWriter));
                    String documentText = outWriter.toString();
                    //3. Store in Workbook
                    workbook.setThemeXml(documentText);
                } catch (Exception ex) {
                    // A failure while turning the DOM into text leaves the theme XML unset; the
                    // colors loaded just above stay in place.
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
    }
    @Override
    public ThemeColorScheme getTheme() {
        return (theme);
    }

    /**
     * Maps a border style name to its number, ignoring case; null and "none" give 0. For example,
     * "mediumDashed" is lowercased to "mediumdashed" and gives 8.
     */
    private static int parseBorderStyle(String s) {
        if (s != null && !s.equalsIgnoreCase("none")) {
            // The lookup table is rebuilt on each call.
            HashMap hm = new HashMap();
            hm.put("none", "0");
            hm.put("thin", "1");
            hm.put("medium", "2");
            hm.put("dashed", "3");
            hm.put("dotted", "4");
            hm.put("thick", "5");
            hm.put("double", "6");
            hm.put("hair", "7");
            hm.put("mediumdashed", "8");
            hm.put("dashdot", "9");
            hm.put("mediumdashdot", "10");
            hm.put("dashdotdot", "11");
            hm.put("mediumdashdotdot", "12");
            hm.put("slantdashdot", "13");
            // A name missing from the table makes get return null, and Integer.parseInt(null) then
            // throws NumberFormatException.
            return (Integer.parseInt((String) hm.get(s.toLowerCase())));
        }
        return (0);
    }

    /**
     * Reads the workbook part and every worksheet in two passes, then compiles the queued
     * formulas.
     */
    private void readSheets() throws BookException, IOException, XmlException, SAXException, ParserConfigurationException {
        Hashtable relations = null;

        // Relationships of the workbook part keyed by id; a failure here returns null, which makes
        // readWorkbookSheets throw at its first line and read() report an IOException.
        relations = readDefinedFileLinks();

//      read sheets
        boolean getSheetRef = true;
        Workbook book = workbook;

        // First pass: sheets are created in document order and every workbook element except
        // definedNames is read; the result lists the part path of each sheet in the same order.
        String[] worksheetRefs = readWorkbookSheets(relations, getSheetRef);
        // the sheet the cleared book kept stands after the sheets read
        book.setSheetCount(worksheetRefs.length);

        // In this pass readWorksheet loads only table parts, so tables exist before defined names
        // are compiled in the second pass.
        for (int i = 0; i < worksheetRefs.length; i++) {
            // Sheet i here is the one inserted for the i-th path, since both follow the order of
            // the sheets element.
            SheetImpl o_sheet = book.getSheetAt(i);
            readWorksheet(worksheetRefs[i], o_sheet, getSheetRef);
        }

//      read defined names, then the worksheets again
        getSheetRef = false;
        // Second pass: only definedNames is read, after every sheet exists so that a localSheetId
        // can be resolved; the returned paths are the same as before and are not needed again.
        readWorkbookSheets(relations, getSheetRef);
        for (int i = 0; i < worksheetRefs.length; i++) {
            SheetImpl o_sheet = book.getSheetAt(i);
            // Full read of each worksheet, which now happens with defined names already in place.
            readWorksheet(worksheetRefs[i], o_sheet, getSheetRef);
        }

        // Runs after every sheet has been read, so formulas that refer to other sheets find them.
        applyPendingFormulas();

        // copyNodes and then refreshNodes run only after every queued formula has been built.
        book.copyNodes(book.getFormulaEngine());
        
        book.refreshNodes();
    }

    
    /**
     * Builds each queued formula cell; an empty or null queue returns at once.
     */
    private void applyPendingFormulas() throws BookException, IOException, XmlException, SAXException, ParserConfigurationException {
        // Formulas are parsed once all sheets have been loaded.
        if (cellStyles == null || cellStyles.size() <= 0)
            return;
        
        Workbook book = workbook;

        // One resolver serves every queued formula and is cleared after the loop.
        final TableRefResolver xlsxResolver = new TableRefResolver(book);

        for (int i = 0; i < cellStyles.size(); i++) {
            // Each entry carries the sheet index, row, column and formula text of one pending
            // cell.
            FormulaError ifs =
                    (FormulaError) cellStyles.get(i);
            int sheetIndex = ifs.sheetIndex;
            int row = ifs.row;
            int col = ifs.column;
            String formula = ifs.text;

            // get sheet
            SheetImpl sheet = book.getSheetAt(sheetIndex);
            try
            {
                // buildFormulaCell stores the new cell in the sheet itself, so the returned cell
                // is not kept here.
                Cell cell =
                        buildFormulaCell(book, sheet, xlsxResolver, formula, row, col);
            }
            catch (Exception e)
            {
                // unexpected exception
                continue;
            }
        }
        
        xlsxResolver.clear();
    }
    
    /**
     * Parses one formula, then replaces the cell at row and col with a formula cell that keeps the
     * old cell's attributes.
     */
    private Cell buildFormulaCell(Workbook book, SheetImpl sheet, TableRefResolver xlsxResolver, String formulaStr,
                                                                            int row, int col) throws FormulaException
    {
        Sheet2 m = book.getParserContext();
        // With tables known to the resolver, the table-aware parser reads the text directly;
        // without them the resolver first rewrites the text, which is then parsed normally.
        boolean xlsx = xlsxResolver.hasTables();
        Lexer ref = null;
        CellAnchor cp = null;
        
        // The borrowed lexer goes back to the context in the finally block, even when parsing
        // throws.
        Lexer lexer = m.borrowLexer();
        FormulaEvaluator parser = book.getFormulaEvaluator();
                    
        try
        {
            if(xlsx)                
            {                                                
                lexer.setText(formulaStr);
                
                // convert formula kept in lexer   
                cp = parser.parseWithTables(lexer, xlsxResolver, book, sheet, row, col, 4206592,
                            null, 
                            m.getParseOptions(1073741828));
            }
            else
            {
                // let the resolver rewrite the formula text first
                ref = m.tokenize(formulaStr);
                // The token stream is released as soon as the rewritten text has been produced.
                formulaStr = xlsxResolver.resolve(ref, row, col);
                m.release(ref);
                ref = null;
                                 
                lexer.setText(formulaStr);
                cp = parser.parse(lexer, book, sheet, row, col, 4206592,
                            null, 
                            m.getParseOptions(1073741828));
            }
        }
        finally 
        {        
            // Releasing here means a FormulaException still leaves the pool intact; the cell is
            // only touched after a successful parse.
            m.release(lexer);
        }
        
        // The old cell is fetched before createCell replaces it, so its attributes can be copied
        // onto the new formula cell.
        Cell oldCell = sheet.getRow(row).getCell(col);

        // The formula set on the new cell is the one parsed above.
        Cell cell = sheet.createCell(row, col, false, true, false);
        cell.setFormula(cp);
        
        // Without an old cell the new formula cell keeps the attributes createCell gave it.
        if (oldCell != null)
        {
            //copy old attrs
            cell.copyAttributes(oldCell);
        }
        
        return cell; 
    }

    /**
     * Scans the workbook relationships for the VBA project, the connections part and the XML maps
     * part, and returns all relationships keyed by id.
     */
    private Hashtable readDefinedFileLinks() {
        Workbook book = workbook;
        // Cleared first, so a book whose relationships name no VBA project ends up with none.
        book.setVbaProject(null);

        try {
            // A missing relationships part gives an empty list, not null.
            Relationships rels = readRelationships("/xl/_rels/workbook.xml.rels");
            Hashtable publicRels = rels.toHashtable();
            // Every relationship is visited, but only the three types below change the book.
            for (Enumeration all = publicRels.keys(); all.hasMoreElements();) {
                String rKey = (String) all.nextElement();
                Relationship r = (Relationship) publicRels.get(rKey);
                String type = r.getType();

                if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                    String refName = r.getTarget();
                    // A target relative to the xl folder gets the prefix; for example
                    // "vbaProject.bin" becomes "/xl/vbaProject.bin".
                    if (!refName.startsWith("/xl/")) {
                        refName = "/xl/" + refName;
                    }
                    ZipEntry file = pkg.getEntry(refName);
                    InputStream fis = pkg.getStream(refName);
                    try {
                        // available() is taken as the part's size; the loop then reads until the
                        // buffer is full or read returns 0 or -1.
                        int size = fis.available();
                        byte[] data = new byte[size];
                        int count = 0;
                        int readBytes = 0;
                        while ((count = fis.read(data, readBytes, size - readBytes)) > 0)
                            readBytes += count;
                        // The part's entry name and its bytes are kept together on the book.
                        book.setVbaProject(new XmlReaderBase.VbaPart(file.getName(), data));
                    } finally {
                        // The stream is closed even if reading throws.
                        fis.close();
                    }
                } else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
                    // Only the target is kept for the connections part; whether it is external is
                    // not recorded.
                    r.isExternal();
                    book.connectionsTarget = r.getTarget();
                } else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
                    r.isExternal();
                    // The XML maps target is kept as written in the relationship.
                    book.xmlMapsTarget = r.getTarget();
                }
            }
            return publicRels;
        } catch (Exception e) {
            // On any failure the stack trace is printed and null is returned to readSheets.
            e.printStackTrace();
        }
        return (null);
    }
    /**
     * "visible" gives 0, "hidden" 1 and "veryHidden" 2, ignoring case; null or any other value
     * gives 0.
     */
    private int parseSheetState(String state) {
        if (state != null) {
            if (state.equalsIgnoreCase("visible")) return 0;
            else if (state.equalsIgnoreCase("hidden")) return 1;
            else if (state.equalsIgnoreCase("veryHidden")) return 2;
        }
        return 0;
    }
    
    /**
     * Reads a relationships part.
     *
     * @param path part path inside the package
     * @return the relationships, keyed by id
     */
    private Relationships readRelationships(String path) {
        // The list returned is never null: a missing part or a parse error gives the relationships
        // collected so far.
        Relationships relationshipList = new Relationships();
        Workbook book = workbook;
        ElementReader reader = null;
        
        try {
            InputStream bookInputStream = pkg.getStream(path);
            // A part that is not in the package ends here with an empty list.
            if (bookInputStream == null)
                return relationshipList;
            
            reader = new XmlReaderFactory().open(
                new XmlMapping("http://schemas.openxmlformats.org/package/2006/relationships"),
                RelationshipElement.class, RelationshipAttribute.class,
                bookInputStream, book.getContext());

            // Only Relationship elements are handled; the four attributes of each are collected
            // before the relationship is built.
            for (Iterator rootElements = reader.elements().iterator(); rootElements.hasNext();) {
                RelationshipElement rootElement = (RelationshipElement) rootElements.next();
                switch (rootElement) {
                    case Relationship:
                        String target = null;
                        String type = null;
                        String id = null;
                        String targetMode = null;
                        for (Iterator roots = reader.attributes().iterator(); roots.hasNext();) {
                            RelationshipAttribute rootAttribute = (RelationshipAttribute) roots.next();
                            switch (rootAttribute) {
                                case Type:
                                    type = reader.value();
                                    break;
                                case Id:
                                    id = reader.value();
                                    break;
                                case Target:
                                    target = reader.value();
                                    break;
                                case TargetMode:
                                    targetMode = reader.value();
                                    break;
                            }
                        }
                        boolean isExternal = false;

                        // Only a TargetMode of "External", in any case, marks the relationship
                        // external; a missing TargetMode means internal.
                        if (targetMode != null)
                            isExternal = targetMode.equalsIgnoreCase("External");
                        Relationship r = new Relationship(target, type, id, isExternal);
                        // Relationships are stored by their Id attribute, which the sheet,
                        // hyperlink and drawing readers look up later.
                        relationshipList.add(id, r);
                        break;
                }
            }
        } catch (Exception exp) {
        } finally {
            // The reader is closed in every case, and a failure to close it is ignored.
            try
            {if (reader != null) reader.close();
            }catch(Exception e){}
        }
        return relationshipList;
    }

    /**
     * Reads the workbook part in one of two passes and returns the part path of each sheet, or
     * null when reading fails.
     */
    private String[] readWorkbookSheets(Hashtable relations, boolean getPseudoReferences) {
        // relations must not be null; this call throws before the try block when it is.
        int size = relations.size();
        ArrayList sheets = new ArrayList();
        Workbook book = workbook;
        // Only the first pass resets the active tab and the cached pivot data, so the second pass
        // keeps what the first one read.
        if (getPseudoReferences) {
            activeTab = 0;
            cachedSheetData = null;
        }

        ElementReader reader = null;
        try {
            InputStream bookInputStream = pkg.getStream("/xl/workbook.xml");
            XmlReaderFactory builder = new XmlReaderFactory();
            XmlMapping main = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            main.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            main.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");            
            reader = builder.open(main, WorkbookElement.class, WorkbookAttribute.class,
                    bookInputStream, book.getContext());            

            for (Iterator rootElements = reader.elements().iterator(); rootElements.hasNext();) {
                WorkbookElement rootElement = (WorkbookElement) rootElements.next();

                //ignore definedNames
                if(getPseudoReferences && (rootElement == WorkbookElement.definedNames))
                    continue;
                
                //only defined names  
                if(!getPseudoReferences && !(rootElement == WorkbookElement.definedNames))
                    continue;

                // Each case reads its element through the shared reader before the loop moves on
                // to the next root element.
                switch (rootElement) {
                    case workbook:
                        break;
                    case fileVersion:
                        readFileVersion(reader, book);
                        break;
                    case workbookPr:
                        readWorkbookProperties(reader, book);
                        break;
                    case workbookProtection:
                        readWorkbookProtection(reader, book);
                        break;
                    case bookViews:
                        readWorkbookViews(reader, book);
                        break;
                    case sheets:
                        // sheetIndex counts the sheets inserted in this element, so insertion
                        // positions follow document order.
                        int sheetIndex = 0;
                        Iterable alls = reader.children(WorkbookElement.sheet);
                        for (Iterator sheetElements = alls.iterator(); sheetElements.hasNext();) {
                            sheetElements.next();
                            String sheetName = null;
                            String sSheetId = null;
                            String sheetIdStr = null;
                            String id = null;
                            // The state attribute goes into sSheetId and is mapped by
                            // parseSheetState below.
                            for (Iterator rootAttributes = reader.attributes().iterator(); rootAttributes.hasNext();) {
                                WorkbookAttribute rootAttribute2 = (WorkbookAttribute) rootAttributes.next();
                                switch (rootAttribute2) {
                                    case name:
                                        sheetName = reader.value();
                                        break;
                                    case state:
                                        sSheetId = reader.value();
                                        break;
                                    case sheetId:
                                        sheetIdStr = reader.value();
                                        break;
                                    case r_id:
                                        id = reader.value();
                                        break;
                                }
                            }
                            // sheetId is made zero-based, so "3" gives 2; a missing sheetId makes
                            // parseInt throw, and the catch below then returns null.
                            int sheetId = Integer.parseInt(sheetIdStr) - 1;
                            int sheetState = parseSheetState(sSheetId);                            
                            // A sheet element without an r:id adds neither a path nor a sheet.
                            if ((id != null) && (id.length() != 0)) {
                                Relationship r = (Relationship) relations.get(id);
                                // The path is resolved against "xl/" and given a leading slash so
                                // pkg can open it later.
                                sheets.add("/" + resolvePath("xl/", r.getTarget()));
                                SheetImpl o_sheet = null;
                                
                                String worksheetType = r.getType();                                
                                if (worksheetType != null)
                                {                                    
                                    // A sheet is inserted only when its relationship has a type;
                                    // its name and hidden state come from the attributes just
                                    // read.
                                    o_sheet = book.insertSheets(sheetIndex++, (SheetTemplate) null);
                                    o_sheet.setSheetName(sheetName, false, false);
                                    o_sheet.setHiddenStateRaw((short) sheetState, (EditContext) null);
                                    // chart sheet
                                    if(worksheetType.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
                                        o_sheet.activateSheet();
                                }                                           
                            }
                        }                              
                        break;
                    case externalReferences:
                        readExternalReferences(reader, book, relations);
                        break;
                    case definedNames:
                        readDefinedNames(reader, book);
                        break;
                    case calcPr:
                        readCalcPr(reader, book);
                        break;
                    case pivotCaches:
                        // A new PivotCacheReader is made each time this element is met, and
                        // loadPivotCaches uses the last one.
                        pivotCacheReader = new PivotCacheReader(this, book);
                        readPivotCaches(reader, book, relations);
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure drops the whole path list, so the caller receives null.
            e.printStackTrace();
            sheets = null;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
            }
        }
        // Paths are returned in the order their sheets were inserted.
        return (sheets != null) ? (String[]) sheets.toArray(new String[sheets.size()]) : null;
    }

    /**
     * Copies the calcPr attributes the book keeps; calcOnSave is stored on both the book and its
     * calc settings.
     */
    private void readCalcPr(ElementReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        Workbook.CalcSettings calc = book.getCalcSettings();
        for (Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch (attribute) {
                case calcId:
                    calc.calcId = reader.intValue();
                    break;
                case calcOnSave:
                    book.calcOnSave = calc.calcOnSave = reader.booleanValue();
                    break;
                case concurrentCalc:
                    calc.concurrentCalc = reader.booleanValue();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the fileVersion attributes onto the book's file version as text.
     */
    private void readFileVersion(ElementReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        Workbook.FileVersion version = book.getFileVersion();
        for (Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch (attribute) {
                case appName:
                    version.appName = reader.value();
                    break;
                case lastEdited:
                    version.lastEdited = reader.value();
                    break;
                case lowestEdited:
                    version.lowestEdited = reader.value();
                    break;
                case codeName:
                    version.codeName = reader.value();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only codeName is taken from workbookPr.
     */
    private void readWorkbookProperties(ElementReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        for (Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch (attribute) {
                case codeName:
                    book.setCodeName(reader.value());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads each workbookView and passes its window bounds to the formula engine.
     */
    private void readWorkbookViews(ElementReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        for (Iterator views = reader.children(WorkbookElement.workbookView).iterator(); views.hasNext();) {
            // Reset for each view, so the last view decides the active tab, and a last view
            // without activeTab resets it to 0.
            activeTab = 0;
            int firstSheet = 0;
            boolean minimized = false;
            boolean showSheetTabs = true;
            // Defaults stand for any attribute the view leaves out: tab ratio 600, width and
            // height 100, origin at 0.
            int tabRatio = 600;
            int reserved = 0;
            int windowHeight = 100;
            int windowWidth = 100;
            int xWindow = 0;
            int yWindow = 0;
            // Moves onto the view so the attribute loop below reads its own attributes.
            views.next();
            // The bounds passed on are left, top, right and bottom: xWindow 120 with windowWidth
            // 18000 gives a right edge of 18120, and tabRatio 600 gives 0.6.
            for (Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
                WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
                switch (attribute) {
                    case activeTab:
                        activeTab = reader.intValue();
                        break;
                    case firstSheet:
                        firstSheet = reader.intValue();
                        break;
                    case minimized:
                        minimized = reader.booleanValue();
                        break;
                    case showSheetTabs:
                        showSheetTabs = reader.booleanValue();
                        break;
                    case tabRatio:
                        tabRatio = reader.intValue();
                        break;
                    case windowHeight:
                        windowHeight = reader.intValue();
                        break;
                    case windowWidth:
                        windowWidth = reader.intValue();
                        break;
                    case xWindow:
                        xWindow = reader.intValue();
                        break;
                    case yWindow:
                        yWindow = reader.intValue();
                        break;
                    default:
                        break;
                }
            }
            // tabRatio is stored in thousandths
            book.getFormulaEngine().setWindowBounds(xWindow, yWindow, xWindow + windowWidth, yWindow + windowHeight,
                    activeTab, firstSheet, tabRatio / 1000.0, false, minimized, showSheetTabs ? (short) 1 : (short) 0);
        }
    }

    /**
     * Applies workbook protection only when structure or windows are locked.
     */
    private void readWorkbookProtection(ElementReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        boolean lockStructure = false;
        boolean lockWindows = false;
        int password = 0;
        for (Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch (attribute) {
                case lockStructure:
                    lockStructure = reader.booleanValue();
                    break;
                case lockWindows:
                    lockWindows = reader.booleanValue();
                    break;
                // For example, the hex text "CC1A" gives 52250, which the short cast below stores
                // as -13286.
                case workbookPassword:
                    // the password hash is written in hex
                    password = (int) Long.parseLong(reader.value(), 16);
                    break;
                default:
                    break;
            }
        }
        // With neither lock set, the password is read but nothing is stored.
        if (lockStructure || lockWindows) {
            // Each lock sets its own bit in the flags value passed to setProtection.
            book.setProtection(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
            // the hash of its password, as the book keeps it (the binary readers' windowOptionValue)
            book.windowOptionValue = (short) password;
            book.setFlags(book.getFlags());
        }
    }

    /**
     * Creates one defined name per definedName element and compiles its formula with the book's
     * calc engine.
     */
    private void readDefinedNames(ElementReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        String name;
        int localSheetId = -1; // optional

        // Each definedName is handled on its own, with localSheetId and name reset below.
        for (WorkbookElement elem : (Iterable<WorkbookElement>) reader.elements(WorkbookElement.definedName)) {
            localSheetId = -1;
            name = null;
            String nameFormula;

            // The entry is created at the next free index before its attributes are read, so the
            // flag attributes are written straight into it.
            DefinedName definedName = book.getOrCreateTable(book.getDefinedNameCount());

            for (WorkbookAttribute attr : (Iterable<WorkbookAttribute>) reader.attributes()) {
                switch (attr) {
                    case name:
                        name = reader.stringValue();
                        // The built-in prefix is cut off: "_xlnm.Print_Area" becomes "Print_Area".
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
            // The element's text is the formula of the name.
            nameFormula = reader.stringValue();
            nameFormula = normalizeFormula(nameFormula);
            try {
                // Null text, or text containing "#REF" anywhere, is replaced by "#REF!" as a
                // whole; for example "Sheet1!#REF!$A$1" becomes "#REF!".
                if (nameFormula == null || nameFormula.indexOf("#REF") != -1) {
                    nameFormula = "#REF!";
                }
                if (name.equalsIgnoreCase("SCROLL_AREA")) {
                    int kk = 0;
                    kk++;
                }
                SheetImpl localSheet = null;
                // -1 means the name belongs to the workbook; any other value is a zero-based sheet
                // index.
                if (localSheetId != -1) {
                    localSheet = book.getSheet(localSheetId);
                }

                try {
                    // The formula is compiled with a 0,0 anchor.
                    Lexer lexer = book.getFormulaParser().tokenize(nameFormula);
                    definedName.setFormula(book.getCalcEngine().compile(lexer, book, null, 0, 0, 4198400, null, book.getFormulaParser().getParseOptions(536870912)));
                    definedName.setName(name);
                    // The name and scope are set only after compiling succeeds, so a formula that
                    // fails leaves the entry made above without a name.
                    definedName.sheet = localSheet;
                } catch (FormulaException e) {
                    // Only FormulaException is reported this way; a BookException is caught by the
                    // outer handler.
                    System.out.println("name:" + name + " nameFormula:" + nameFormula);
                }
            } catch (BookException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Records the target workbook of each externalReference and attaches each external link part
     * to the calc engine.
     */
    private void readExternalReferences(ElementReader reader, Workbook book, Hashtable<String, Relationship> externalLinks) throws XmlException,
            BookException,
            IOException {
        // The map is created once and kept, so later calls add to it.
        if (externalBooks == null) {
            externalBooks = new Hashtable<String, String>();
        }
        String rId;
        // Positions start at 1 for each call and advance only for references that carry an r:id.
        int externalIdx = 1;
        for (WorkbookElement elem : (Iterable<WorkbookElement>) reader.elements(WorkbookElement.externalReference)) {
            for (WorkbookAttribute attr : (Iterable<WorkbookAttribute>) reader.attributes()) {
                switch (attr) {
                    case r_id:
                        rId = reader.stringValue();
                        // The r:id is looked up among the workbook relationships passed in.
                        Relationship relation = externalLinks.get(rId);
                        String target = relation.getTarget();
                        if (!target.startsWith("/xl/")) {
                            target = "/xl/" + target;
                        }
                        // The rels path sits beside the part:
                        // "/xl/externalLinks/externalLink1.xml" gives
                        // "/xl/externalLinks/_rels/externalLink1.xml.rels".
                        int index = target.lastIndexOf('/');
                        String _rels = target.substring(0, index) + "/_rels/" + target.substring(index + 1) + ".rels";
                        // parseWorkbookPart returns the target of the part's externalBook, or null
                        // when it has none; Hashtable rejects null values, so the put then throws
                        // NullPointerException.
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


    /**
     * Registers every pivot cache the workbook lists, then reads each cache definition part in the
     * order of the book's cache indexes.
     */
    private void readPivotCaches(ElementReader reader, Workbook book, Hashtable<String, Relationship> externalLinks) throws Exception {
        ArrayList<String> cacheTargets = new ArrayList<String>();
        ArrayList<Integer> cacheIds = new ArrayList<Integer>();
        // Every pivotCache element must carry both cacheId and r:id.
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
                // This exception leaves readWorkbookSheets through its catch, which then returns
                // null.
                throw new InvalidFileException();
            }
            SheetData data = book.getChartConfig();
            // The reader keeps the data under its cacheId, and the data records the same id.
            pivotCacheReader.addCache(cacheId, data);
            cacheIds.add(Integer.valueOf(cacheId));
            data.cachedIndex = cacheId;
            // The relationship id is stored at the data's own index, padding with nulls: index 2
            // on an empty list gives [null, null, rId].
            int idx = data.getIndex();
            while (cacheTargets.size() <= idx) {
                cacheTargets.add(null);
            }
            cacheTargets.set(idx, cacheRelId);
        }
        // Position i here is the book's pivot cache i, matching the index used to fill
        // cacheTargets.
        for (int i = 0; i < cacheTargets.size(); i++) {
            SheetData data = book.getPivotCache(i);

            String target = externalLinks.get(cacheTargets.get(i)).getTarget();
            target = resolvePath("xl/", target);
            // The cache definition's relationships are read from its own rels part.
            String _rels = relsPathOf(target);
            Relationships relationships;
            relationships = readRelationships("/" + _rels);

            InputStream pivotInput = pkg.open("/" + target);
            Element pivotRoot = DomUtil.parse(pivotInput).getDocumentElement();
            // A cache that the reader rejects, by returning null, is removed from the book and
            // from the reader.
            if (pivotCacheReader.readPivotCache(data, pivotRoot, relationships, pkg, "/" + target) == null) {
                book.removePivotCache(data);
                pivotCacheReader.removeCache(cacheIds.get(i));
            }
            // The definition XML is kept as text only when the data has a sheet title and a used
            // value of 0.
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


    /**
     * Reads the styles part in document order, filling the position-indexed style lists.
     */
    private void readStyles() {
        ElementReader reader = null;
        try {
            Workbook book = this.workbook;
            InputStream in = pkg.open("/xl/styles.xml");
            // Without a styles part nothing is read and the lists stay empty.
            if (in == null) {
                return;
            }
            XmlReaderFactory builder = new XmlReaderFactory();
            XmlMapping namespace = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespace.declare("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespace.declare("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            reader = builder.createReader(namespace, StyleElement.class, StyleAttribute.class, in, book.getContext());
            // Each style element is handled as it comes; cell formats look fonts, fills and
            // borders up by position, and table styles look dxfs up by position, so those must
            // come earlier in the part, as the OOXML element order places them.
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
            // A failure stops the style read but keeps everything parsed before it.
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


    /**
     * Writes every rgbColor into the workbook palette at the slot given by its position.
     */
    private void readIndexedColors(ElementReader reader) throws XmlException, InvalidFileException {
        // idx counts rgbColor elements across the whole loop, and one without rgb still advances
        // it.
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
                    // The hex text is read as a long and cast, so "FF00FF00" becomes -16711936 for
                    // its slot.
                    int indexColor = (int) Long.parseLong(value, 16);
                    workbook.getPalette().setColor(idx, indexColor);
                }
                idx++;
            }
        }

    }


    /**
     * Stores every numFmt code by its id and defines the workbook format at that id.
     */
    private void readNumFormats(ElementReader reader) throws XmlException {
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.numFmt)) {
            if (elem != StyleElement.numFmt) {
                throw new AssertionError();
            }

            // A numFmt without formatCode gets "@".
            String numFmt = "@";
            String numFmtId = null;
            for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                switch (attr) {
                    case numFmtId:
                        numFmtId = reader.stringValue();
                        break;
                    case formatCode:
                        numFmt = reader.stringValue();
                        break;
                    default:
                        break;
                }
            }
            // The code is stored under the id text as given, even when the id is missing or not a
            // number.
            this.numFormats.put(numFmtId, numFmt);
            int newFormatIdx = -1;
            try {
                // A non-numeric id leaves -1, so only the map entry above is made.
                newFormatIdx = Integer.parseInt(numFmtId);
            } catch (Exception ex) {

            }
            if (newFormatIdx != -1) {
                Workbook book = this.workbook;
                // Every missing slot from 0 up to the id gets a placeholder format, so the slot at
                // the id exists before it is defined; for id 164 on a book holding slots 0 to 49,
                // slots 50 to 164 are added.
                for (int i = 0; i <= newFormatIdx; i++) {
                    if (book.getBoolAt(i) == null) {
                        book.addNumberFormat(i, i, false);
                    }
                }
                // The slot at the id is then defined from the format code.
                FormatEntry format = book.getBoolAt(newFormatIdx);
                ParseOptions parseOptions = book.getFormulaParser().getParseOptions(1073741825);
                Lexer lexer = new Lexer(book.getFormulaParser(), new ArrayFormula(numFmt));
                format.define(book.getFormulaParser(), lexer, null, parseOptions);
            }
        }
    }


    /**
     * Reads each font into defaultStyles, in document order, so that a fontId is a position in
     * that list.
     */
    private void readFonts(ElementReader reader) throws XmlException, BookException {
        Workbook book = this.workbook;
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.font)) {
            FontProperties font = new FontProperties((Sheet2) null);
            font.name = "Arial";
            // a font without a color element is in the automatic color
            font.setColor(new ColorRecord(true));
            // The font element is read with the worksheet element and attribute enums, which
            // parseRunProperties expects.
            ElementReader child = reader.subReader(null, PartElement.class, PartAttribute.class);
            parseRunProperties(child, font);

            this.defaultStyles.add(font);
        }
        // The default font takes the first font's name and size as parseRunProperties stored it,
        // in twentieths of a point, so sz 11 arrives as 220.
        if (this.defaultStyles.size() >= 1) {
            // the first font is the workbook's default font
            FontProperties stdFont = (FontProperties) this.defaultStyles.get(0);
            book.setDefaultFont(stdFont.name, stdFont.size);
        }
    }


    /**
     * Reads each fill into cellXfList for loadCellXf to find by fillId.
     */
    private void readFills(ElementReader reader) throws XmlException {

        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.fill)) {

            // One FillEntry is added per child element of a fill, so fillId positions line up with
            // fill elements as long as each fill has exactly one child.
            for (StyleElement fillElement : (Iterable<StyleElement>) reader.childElements()) {
                FillEntry fill = new FillEntry();

                switch (fillElement) {
                    case patternFill:
                        // parsePattern maps the patternType text to the entry's pattern number.
                        String patternType = DomUtil.getAttribute(reader, StyleAttribute.patternType);
                        fill.patternType = parsePattern(patternType);
                        for (StyleElement child : (Iterable<StyleElement>) reader.childElements()) {
                            ElementReader colorReader;
                            switch (child) {
                                case fgColor:
                                    // Each color child is parsed through its own sub reader.
                                    colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
                                    fill.fgColor = parseColor(colorReader);
                                    break;
                                case bgColor:
                                    colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
                                    fill.bgColor = parseColor(colorReader);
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


    /**
     * Sets a fill's gradient name and type from a gradientFill element and takes its first two
     * stop colors.
     */
    private void readGradientFill(ElementReader reader, FillEntry fill) throws XmlException {
        double fillToLeft = 0.0;
        double fillToTop = 0.0;
        double fillToRight = 0.0;
        double fillToBottom = 0.0;
        double linearDegree = 0.0;
        String type = null;

        // Fill-to values and the degree default to 0 when absent.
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
        // Stop colors are collected in document order.
        for (StyleElement stop : (Iterable<StyleElement>) reader.elements(StyleElement.stop)) {
            for (StyleElement color : (Iterable<StyleElement>) reader.elements(StyleElement.color)) {
                stopColors.add(parseColor(reader.subReader(null, PartElement.class, PartAttribute.class)));
            }
        }
        // A path gradient is matched by its fill-to values; the all-1 case is tested before the
        // left-and-top case, so left=1, top=1, right=0 and bottom=0 gives type 3, while all four
        // at 1 gives type 4.
        if (type != null && type.equalsIgnoreCase("path")) {
            // Any other mix of fill-to values leaves the name and type as they were.
            if (fillToLeft == 0.5 && fillToTop == 0.5 && fillToRight == 0.5 && fillToBottom == 0.5) {
                fill.gradientName = gradientKey("From_Center");
                fill.gradientType = 1;
            } else if (fillToLeft == 1.0 && fillToTop == 1.0 && fillToRight == 1.0 && fillToBottom == 1.0) {
                fill.gradientName = gradientKey("From_Corner");
                fill.gradientType = 4;
            } else if (fillToLeft == 1.0 && fillToTop == 1.0) {
                fill.gradientName = gradientKey("From_Corner");
                fill.gradientType = 3;
            } else if (fillToRight == 1.0 && fillToBottom == 1.0) {
                fill.gradientName = gradientKey("From_Corner");
                fill.gradientType = 2;
            } else if (fillToLeft == 0.0 && fillToTop == 0.0 && fillToRight == 0.0 && fillToBottom == 0.0) {
                fill.gradientName = gradientKey("From_Corner");
                fill.gradientType = 1;
            }
        } else {
            // linear gradient with three stops
            if (stopColors.size() == 3) {
                // Three linear stops give type 3, and the degree picks the name; a degree other
                // than 0, 45, 90 or 135 leaves the name unset.
                fill.gradientType = 3;
                if (linearDegree == 90.0) {
                    fill.gradientName = gradientKey("Horizontal");
                }
                if (linearDegree == 135.0) {
                    fill.gradientName = gradientKey("Diagonl_Down");
                }
                if (linearDegree == 0.0) {
                    fill.gradientName = gradientKey("Vertical");
                }
                if (linearDegree == 45.0) {
                    fill.gradientName = gradientKey("Diagonl_Up");
                }
            } else {
                // Other stop counts have the name and type set from the degree by
                // applyGradientDegree.
                applyGradientDegree(fill, linearDegree);
            }
        }
        // The first two stops become the colors; with fewer than two stops get throws
        // IndexOutOfBoundsException, which ends the style read in readStyles.
        fill.fgColor = stopColors.get(0);
        fill.bgColor = stopColors.get(1);
        // Every gradient fill gets pattern type 51, replacing any pattern set before.
        fill.patternType = 51;
    }


    /**
     * Reads each border into borderEntries so loadCellXf can find it by borderId.
     */
    private void readBorders(ElementReader reader) throws XmlException {
        //<border diagonalDown="1" diagonalUp="1">
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.border)) {
            BorderEntry border = new BorderEntry();
            // without diagonal attributes neither diagonal applies
            boolean down = false;
            // The diagonal flags are attributes of the border element, read before its sides.
            boolean up = false;
            for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                switch (attr) {
                    case diagonalDown:
                        down = reader.booleanValue();
                        break;
                    case diagonalUp:
                        up = reader.booleanValue();
                        break;
                    default:
                        break;

                }
            }

            // Side slots are fixed: left 0, right 1, top 2, bottom 3 and diagonal 4, the same
            // slots loadCellXf reads.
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


    /**
     * Fills one side slot with the side's style and color.
     */
    private void readBorderSide(ElementReader reader, BorderEntry border, int side) throws XmlException {
        String style = DomUtil.getAttribute(reader, StyleAttribute.style);
        // A missing or "none" style leaves the slot's style as the BorderEntry had it.
        if (style != null && !style.equalsIgnoreCase("none")) {
            border.styles[side] = parseBorderStyle(style);
        }
        // When several color elements are present, the last one wins.
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.color)) {
            ElementReader colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
            border.colors[side] = parseColor(colorReader);
        }
    }


    /**
     * Like readBorderSide for slot 4, then it copies the direction flags read from the border
     * element.
     */
    private void readDiagonalBorder(ElementReader reader, BorderEntry border, boolean down, boolean up) throws XmlException  {
        String style = DomUtil.getAttribute(reader, StyleAttribute.style);
        if (style != null && !style.equalsIgnoreCase("none")) {
            border.styles[4] = parseBorderStyle(style);
        }
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.color)) {
            ElementReader colorReader = reader.subReader(null, PartElement.class, PartAttribute.class);
            border.colors[4] = parseColor(colorReader);
        }
        // The flags are copied even when the diagonal has no style.
        border.diagonalDown = down;
        border.diagonalUp = up;
    }


    /**
     * Builds one CellFormat per xf, so the position in columnStyles is the xf index that sheets
     * and columns use.
     */
    private void readCellXfs(ElementReader reader) throws BookException, XmlException {
        Workbook book = this.workbook;
        for (StyleElement elem : (Iterable<StyleElement>) reader.elements(StyleElement.xf)) {
            // defaults before the xf's own settings are applied
            CellFormat columnStyle = new CellFormat();
            // 2 is the vertical value loadAlignment gives "Bottom", and new formats are locked and
            // not hidden unless the xf says otherwise.
            columnStyle.verticalAlignment = 2;
            columnStyle.locked = true;
            columnStyle.hidden = false;
            // The workbook's first font, format and border are the defaults; the xf's own ids
            // replace them.
            columnStyle.setFont(book.getFontAt(0));
            columnStyle.setNumberFormat(book.getFormatAt(0));
            columnStyle.setBorder(book.getBorderAt(0));

            loadCellXf(reader, columnStyle);

            this.columnStyles.add(columnStyle);
        }
    }


    /**
     * Applies an xf's ids, alignment, protection and quote prefix to xfr and returns it.
     */
    private CellFormat loadCellXf(ElementReader reader, CellFormat xfr)
            throws BookException, XmlException {
        Workbook book = workbook;
        String numFormatIndex = null;
        String fontIdText = null;
        String fillIndex = null;
        String borderIndex = null;
        String quotePrefix = null;

        // The apply attributes and xfId are read but do not decide anything here; any id that is
        // present is applied.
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
        // An absent numFmtId or "0" keeps the default format set by readCellXfs.
        if (numFormatIndex != null && !numFormatIndex.equalsIgnoreCase("0")) {
            xfr.numberFormatSet = true;
            // A custom code from numFmts is parsed and registered; an id without a custom code,
            // such as "14", is taken from the book's built-in formats by number.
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
            // fontId is a position in defaultStyles; addFont registers that font with the book,
            // and the returned font is the one used.
            FontProperties inst = book.addFont((FontProperties) defaultStyles.get(idx));
            xfr.setFont(inst);
            // fonts whose colour is of type 4 get colour 0
            if (inst.getColor().getType() == 4) {
                xfr.fontColor.setColor(new ColorRecord(0));
            }
        }
        if (fillIndex != null) {
            int idx = Integer.parseInt(fillIndex);
            // fillId is a position in cellXfList; the fill's gradient name and type travel with
            // its pattern and colors.
            FillEntry fill = (FillEntry) cellXfList.get(idx);
            xfr.gradientName = fill.gradientName;
            xfr.gradientType = fill.gradientType;
            xfr.setFill(fill.patternType, fill.fgColor, fill.bgColor);
            xfr.fillSet = true;
        }
        if (borderIndex != null) {
            xfr.borderSet = true;
            // The border is ensured before any side is written into xfr.border.
            book.ensureBorders();
            int idx = Integer.parseInt(borderIndex);
            BorderEntry se = (BorderEntry) borderEntries.get(idx);
            // Only sides with a non-zero style are copied, so a side that has a color but no style
            // keeps the default border's side.
            if (se.styles[0] != 0) {
                xfr.border.leftStyle = (byte) se.styles[0];
                xfr.border.leftColor = se.colors[0];
            }
            if (se.styles[1] != 0) {
                xfr.border.rightStyle = (byte) se.styles[1];
                xfr.border.rightColor = se.colors[1];
            }
            if (se.styles[2] != 0) {
                xfr.border.topStyle = (byte) se.styles[2];
                xfr.border.topColor = se.colors[2];
            }
            if (se.styles[3] != 0) {
                xfr.border.bottomStyle = (byte) se.styles[3];
                xfr.border.bottomColor = se.colors[3];
            }
            // The direction flags are copied only with a diagonal style.
            if (se.styles[4] != 0) {
                xfr.border.diagonalStyle = (byte) se.styles[4];
                xfr.border.diagonalColor = se.colors[4];
                xfr.border.diagonalUp = se.diagonalUp;
                xfr.border.diagonalDown = se.diagonalDown;
            }
        }
        // Alignment and protection are child elements, read after all the ids have been applied.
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
        // Only the exact text "1" turns the quote prefix on; "true" does not.
        if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1")) {
            xfr.quotePrefix = true;
        }
        // applyFields runs once every field of the format has been set.
        xfr.applyFields();
        return xfr;
    }


    /**
     * Maps an alignment element's attributes onto xfr; the alignment counts as set even when it
     * has no attributes.
     */
    private void loadAlignment(ElementReader reader, CellFormat xfr)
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
        // Names are matched ignoring case, and an unknown name leaves the current value; the
        // vertical numbers run Top 0, Center 1, Bottom 2, justify 3, distributed 4.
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
        // "Across" and "centerContinuous" both give 6.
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
        if (wrapText != null) {
            // parseOnOff turns the text into a number, and any non-zero result turns wrapping on.
            xfr.wrapText = parseOnOff(wrapText) != 0;
        }
        if (textRotation != null) {
            // convertTextRotation maps the stored value onto the format's angle, so 135 becomes
            // -45.
            xfr.rotation = (short) convertTextRotation(Integer.parseInt(textRotation));
        }
        if (indent != null) {
            xfr.setIndent(Integer.parseInt(indent));
        }
        if (shrinkToFit != null) {
            xfr.shrinkToFit = (short) parseOnOff(shrinkToFit);
        }
    }


    /**
     * Reads every dxf into cellFormatList, so a dxfId is its position in that list.
     */
    private void loadDxfs(ElementReader reader)
            throws BookException, XmlException {
        // Each entry is built against the workbook's first worksheet.
        SheetModel se = workbook.getWorksheet(0);
        // The count attribute is read and not kept; the list length comes from the dxf elements
        // themselves.
        DomUtil.getAttribute(reader, StyleAttribute.count);
        for (StyleElement ele : (Iterable<StyleElement>) reader.elements(StyleElement.dxf)) {
            TableStyleEntry xfr = new TableStyleEntry(se);
            loadDxf(reader, xfr);
            cellFormatList.add(xfr);
        }
    }


    /**
     * Reads every tableStyle; the attributes of tableStyles are read and dropped.
     */
    private void loadTableStyles(ElementReader reader)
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
     * Builds one TableStyle from its attributes and its tableStyleElement children.
     */
    private void loadTableStyle(ElementReader reader)
            throws BookException, XmlException {
        Workbook book = workbook;
        // A style without a name is stored under the empty string, and count stays -1 when absent.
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
        // Elements are numbered in the order they appear.
        int i = 0;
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
            // dxfId must be present and in range, since -1 or an index past the dxf list makes get
            // throw, which stops the style read.
            tableStyle.setElement(i++, elementType, (TableStyleEntry) cellFormatList.get(dxfIndex), size2);
        }
        // The style is registered both here and in the book's dataMap; a later style with the same
        // name replaces it in both.
        tableStylesByName.put(name, tableStyle);
        book.dataMap.put(name, tableStyle);
    }


    /**
     * Reads the parts of one dxf into xfe, marking each property it sets so that only those
     * override a cell's own format.
     */
    private void loadDxf(ElementReader reader, TableStyleEntry xfe)
            throws BookException, XmlException {
        // Alignment, font, fill, border and number format children are handled; other children are
        // skipped.
        for (StyleElement ele : (Iterable<StyleElement>) reader.children()) {
            switch (ele) {
                case alignment:
                    xfe.setAlignmentSet(true);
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
                    // The mapping matches loadAlignment's, but each group is first marked as set.
                    if (vertical != null) {
                        xfe.setVerticalSet(true);
                        if (vertical.equalsIgnoreCase("Top")) {
                            xfe.setVertical(0);
                        } else if (vertical.equalsIgnoreCase("Center")) {
                            xfe.setVertical(1);
                        } else if (vertical.equalsIgnoreCase("Bottom")) {
                            xfe.setVertical(2);
                        } else if (vertical.equalsIgnoreCase("justify")) {
                            xfe.setVertical(3);
                        } else if (vertical.equalsIgnoreCase("distributed")) {
                            xfe.setVertical(4);
                        }
                    }
                    if (horizontal != null) {
                        xfe.setHorizontalSet(true);
                        if (horizontal.equalsIgnoreCase("General")) {
                            xfe.setHorizontal(0);
                        } else if (horizontal.equalsIgnoreCase("Left")) {
                            xfe.setHorizontal(1);
                        } else if (horizontal.equalsIgnoreCase("Center")) {
                            xfe.setHorizontal(2);
                        } else if (horizontal.equalsIgnoreCase("Right")) {
                            xfe.setHorizontal(3);
                        } else if (horizontal.equalsIgnoreCase("Fill")) {
                            xfe.setHorizontal(4);
                        } else if (horizontal.equalsIgnoreCase("Justify")) {
                            xfe.setHorizontal(5);
                        } else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) {
                            xfe.setHorizontal(6);
                        } else if (horizontal.equalsIgnoreCase("distributed")) {
                            xfe.setHorizontal(7);
                        }
                    }
                    // As in loadAlignment, the wrapText value decides whether wrapping is on.
                    if (wrapText != null) {
                        xfe.setWrapSet(true);
                        xfe.setWrap(parseOnOff(wrapText) != 0);
                    }
                    if (textRotation != null) {
                        xfe.setRotationSet(true);
                        xfe.setRotation((short) convertTextRotation(Integer.parseInt(textRotation)));
                    }
                    if (indent != null) {
                        xfe.setIndentSet(true);
                        xfe.setIndent(Integer.parseInt(indent));
                    }
                    if (shrinkToFit != null) {
                        xfe.setShrinkToFitSet(true);
                        // Unlike loadAlignment, the value is parsed as an integer, so only numeric
                        // text such as "1" is accepted.
                        xfe.setShrinkToFit((int) (short) Integer.parseInt(shrinkToFit));
                    }
                    break;
                case font:
                    xfe.setFontSet(true);
                    // Font children set only what they name: b and i turn on whatever their val
                    // says, u sets single underline 1, and strike reads val with true as the
                    // default.
                    for (StyleElement ele1 : (Iterable<StyleElement>) reader.children()) {
                        switch (ele1) {
                            case b:
                                xfe.setFontStyleSet(true);
                                xfe.setBoldSet(true);
                                xfe.setBold(true);
                                break;
                            case i:
                                xfe.setFontStyleSet(true);
                                xfe.setItalicSet(true);
                                xfe.setItalic(true);
                                break;
                            case u:
                                xfe.setUnderlineSet(true);
                                xfe.setUnderline((short) 1);
                                break;
                            case strike:
                                boolean strikeout = readBoolean(reader, StyleAttribute.val, true);
                                xfe.setStrikeSet(true);
                                xfe.setStrike(strikeout);
                                break;
                            case color:
                                xfe.setColorSet(true);
                                xfe.setFontColor(parseColor(reader.createReader(null, PartElement.class, PartAttribute.class)));
                                break;
                        }
                    }
                    break;
                case fill:
                    xfe.setFillSet(true);
                    for (StyleElement ele1 : (Iterable<StyleElement>) reader.children()) {
                        switch (ele1) {
                            case patternFill:
                                xfe.setPatternSet(true);
                                String patternType = DomUtil.getAttribute(reader, StyleAttribute.patternType);
                                // A missing patternType gives pattern 1, the case the bgColor
                                // branch below treats as a solid fill.
                                if (patternType != null) {
                                    xfe.setPattern((byte) parsePattern(patternType));
                                } else {
                                    xfe.setPattern((byte) 1);
                                }
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case bgColor:
                                            // a solid fill's colour is the format's pattern colour (fgColor), as RangeStyle sets it
                                            if (xfe.getPattern() == 1) {
                                                xfe.setFgColorSet(true);
                                                xfe.setFgColor(parseColor(reader.createReader(null, PartElement.class, PartAttribute.class)));
                                                break;
                                            }
                                            xfe.setBgColorSet(true);
                                            xfe.setBgColor(parseColor(reader.createReader(null, PartElement.class, PartAttribute.class)));
                                            break;
                                        case fgColor: {
                                            ElementReader fgReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.setFgColorSet(true);
                                            xfe.setFgColor(parseColor(fgReader));
                                        }
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case border: {
                    xfe.setBorderSet(true);
                    String style = null;
                    // The style is reset for each side, so a side without a style gets
                    // parseBorderStyle(null), which is 0.
                    for (StyleElement ele1 : (Iterable<StyleElement>) reader.children()) {
                        style = null;
                        for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                            switch (att) {
                                case style:
                                    style = reader.getValue();
                                    break;
                            }
                        }
                        switch (ele1) {
                            // Each side marks itself set, stores its style, and takes its color
                            // from its color child when present.
                            case top: {
                                xfe.setTopSet(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorderInfo().topStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            ElementReader topReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.getBorderInfo().topColor = parseColor(topReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case bottom: {
                                xfe.setBottomSet(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorderInfo().bottomStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            ElementReader bottomReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.getBorderInfo().bottomColor = parseColor(bottomReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case left: {
                                xfe.setLeftSet(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorderInfo().leftStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            ElementReader leftReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.getBorderInfo().leftColor = parseColor(leftReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case right: {
                                xfe.setRightSet(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorderInfo().rightStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            ElementReader rightReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.getBorderInfo().rightColor = parseColor(rightReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            // The vertical and horizontal inner borders are read the same way as
                            // the outer sides.
                            case vertical: {
                                xfe.setVerticalBorderSet(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorderInfo().verticalStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            ElementReader verticalReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.getBorderInfo().verticalColor = parseColor(verticalReader);
                                            break;
                                    }
                                }
                            }
                            break;
                            case horizontal: {
                                xfe.setHorizontalBorderSet(true);
                                int borderStyle = parseBorderStyle(style);
                                xfe.getBorderInfo().horizontalStyle = (byte) borderStyle;
                                for (StyleElement ele2 : (Iterable<StyleElement>) reader.children()) {
                                    switch (ele2) {
                                        case color:
                                            ElementReader horizontalReader = reader.createReader(null, PartElement.class, PartAttribute.class);
                                            xfe.getBorderInfo().horizontalColor = parseColor(horizontalReader);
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
                    xfe.setNumFmtSet(true);
                    String numFmtId = null;
                    String formatCode = null;
                    for (StyleAttribute att : (Iterable<StyleAttribute>) reader.attributes()) {
                        switch (att) {
                            case numFmtId:
                                numFmtId = reader.getValue();
                                break;
                            case formatCode:
                                formatCode = reader.getValue();
                                break;
                        }
                    }
                    // a missing or malformed id leaves -1
                    int idx = -1;
                    try {
                        idx = Integer.parseInt(numFmtId);
                    } catch (Exception ex2) {
                    }
                    // getOrAddString caches the parsed format by id; with an id of -1 it looks the
                    // workbook up instead and caches nothing.
                    xfe.setNumFmt(getOrAddString(idx, formatCode));
                }
                break;
            }
        }
    }


    /**
     * Every protection flag allows the action except selecting locked and unlocked cells and
     * protecting the sheet itself; the sheetProtection element, when present, overrides them.
     */
    private void applyDefaultFlags(SheetImpl sheet)
    {
        // The protection object comes from createCalcState, and readSheetProtection later writes
        // its parsed values into it.
        SheetModel.SheetProtection flags = sheet.createCalcState();
        flags.setObjects(true);
        flags.setScenarios(true);
        flags.setAutoFilter(true);
        flags.setDeleteColumns(true);
        flags.setDeleteRows(true);
        flags.setFormatCells(true);
        flags.setFormatColumns(true);
        flags.setFormatRows(true);
        flags.setInsertColumns(true);
        flags.setInsertHyperlinks(true);
        flags.setInsertRows(true);
        flags.setPivotTables(true);
        flags.setSelectLockedCells(false);
        flags.setSelectUnlockedCells(false);
        flags.setSheet(false);
        flags.setSort(true);
    }


    /**
     * Reads every pivot table part the sheet's relationships list and attaches each to a new pivot
     * range of the sheet.
     */
    private void loadPivotCaches(SheetImpl sheet, Relationships relation)
        throws BookException, IOException, SAXException, ParserConfigurationException
    {
        // A sheet without relationships has no pivot tables to read.
        if (relation == null)
            return;
        ArrayList<String> relations = (ArrayList<String>) relation.getTargetsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
    
        // Each target is resolved against "xl/pivotCache/" before its part is opened.
        for (String name : relations) {
            com.selnotia.pivot.SheetImpl r = sheet.createPivotRange();
            PivotTableReader reader = new PivotTableReader(this, sheet, pivotCacheReader);
            String path = resolvePath("xl/pivotCache/", name);      

            String file = relationshipsPath(path);
            readRelationships("/" + file);
            Element tableDocument = DomUtil.parse(pkg.getStream("/" + path)).getDocumentElement();
      
            // A non-null result means the table was read; its XML is then kept as text under the
            // same title and used-value condition as pivot cache definitions.
            if (reader.readPivotTable(r, tableDocument) != null) {
                com.selnotia.pivot.SheetData pivotSheet = r.getWorkSheet();
                if ((pivotSheet.getSheetTitle() != null) && 
                    (pivotSheet.getUsedValue() == 0)) {
                    try {
                        StringWriter writer = new StringWriter();
                        TransformerFactory
                            .newInstance()
                            .newTransformer()
                            .transform(new DOMSource(tableDocument), new StreamResult(writer));
                        r.setSavedName(writer.toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Records each tableSingleCells relationship as a control entry of the sheet and its resolved
     * path in the book's user list.
     */
    private void loadTableSingleCells(SheetImpl sheet, Relationships relation)
            throws BookException, IOException, SAXException, ParserConfigurationException
    {
        if (relation == null)
            return;

        for (Relationship rs : relation.getRelationsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells")) {
            XmlReaderBase.ControlEntry slicerCache = new XmlReaderBase.ControlEntry();
            slicerCache.rId = rs.getId();
            slicerCache.target = rs;
            sheet.getListObjects().add(slicerCache);
            String path = resolvePath("xl/worksheets", rs.getTarget());
            sheet.book.getUserList().add(path);
        }
    }

    /**
     * Reads every table part the sheet's relationships list; this is all the first worksheet pass
     * does.
     */
    private void loadTables(SheetImpl sheet, Relationships relationships)
        throws BookException, IOException, SAXException, ParserConfigurationException, XmlException
    {
        if (relationships == null)
            return;
        Workbook workbook = this.workbook;

        for (Relationship relationship : relationships.getRelationsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table")) {
            // The table's own relationships are read from the rels part beside it and handed to
            // the table reader.
            String tablePath = resolvePath("xl/worksheets", relationship.getTarget());
            String tableRelationPath = relationshipsPath(tablePath);
            Hashtable tableRelationships = readRelationships("/" + tableRelationPath).asHashtable();
            InputStream stream = pkg.getStream("/" + tablePath);
            // A table part missing from the package is skipped.
            if (stream != null) {
                TablePartReader tableReader = new TablePartReader();
                tableReader.readTablePart(stream, workbook, sheet, tableRelationships, this.tableStylesByName);
            }
        }
    }

    /**
     * Maps a pane name ignoring case; an unknown name gives 0, the same as "bottomRight", and str
     * must not be null.
     */
    int parseSelectionPane(String str)
    {
        if (str.equalsIgnoreCase("bottomRight")) 
        {
            return 0; 
        }
        if (str.equalsIgnoreCase("topRight")) 
        {
            return 1; 
        }
        if (str.equalsIgnoreCase("bottomLeft")) 
        {
            return 2; 
        }
        if (str.equalsIgnoreCase("topLeft"))
        {
            return 3; 
        }
        return 0;
    }

    /**
     * Maps a filter operator name; null or an unknown name gives 0, the same as "lessThan".
     * readRanges stores one more than this result.
     */
    private int parseOperator(String str) {
        if (str != null) {
            if (str.equalsIgnoreCase("lessThan"))
                return 0;
            if (str.equalsIgnoreCase("equal"))
                return 1;
            if (str.equalsIgnoreCase("lessThanOrEqual"))
                return 2;
            if (str.equalsIgnoreCase("greaterThan"))
                return 3;
            if (str.equalsIgnoreCase("notEqual"))
                return 4;
            if (str.equalsIgnoreCase("greaterThanOrEqual")) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * null gives BETWEEN, as does "between"; an unknown name gives -1.
     */
    private int parseConditionalOperator(String str) {
        if (str == null)
        {
            return DataValidation.BETWEEN;
        }
        if (str.equalsIgnoreCase("between")) {
            return DataValidation.BETWEEN;
        }
        if (str.equalsIgnoreCase("notBetween")) {
            return DataValidation.NOT_BETWEEN;
        }
        if (str.equalsIgnoreCase("equal")) {
            return DataValidation.EQUAL;
        }
        if (str.equalsIgnoreCase("notEqual")) {
            return DataValidation.NOT_EQUAL;
        }
        if (str.equalsIgnoreCase("greaterThan")) {
            return DataValidation.GREATER_THAN;
        }
        if (str.equalsIgnoreCase("lessThan")) {
            return DataValidation.LESS_THAN;
        }
        if (str.equalsIgnoreCase("greaterThanOrEqual")) {
            return DataValidation.GREATER_OR_EQUAL;
        }
        if (str.equalsIgnoreCase("lessThanOrEqual")) {
            return DataValidation.LESS_OR_EQUAL;
        }
        return -1;
    }


    /**
     * null gives STOP; an unknown name gives -1.
     */
    private int parseValidationSeverity(String str) {
        if (str == null)
            return DataValidation.STOP;
        if (str.equalsIgnoreCase("stop"))
            return DataValidation.STOP;
        if (str.equalsIgnoreCase("warning"))
            return DataValidation.WARNING;
        if (str.equalsIgnoreCase("information")) {
            return DataValidation.INFORMATION;
        }
        return -1;
    }


    /**
     * null, "none" and any unknown name all give ANY.
     */
    private int parseValidationType(String str) {
        if (str == null)
            return DataValidation.ANY;
        if (str.equalsIgnoreCase("none"))
            return DataValidation.ANY;
        if (str.equalsIgnoreCase("whole"))
            return DataValidation.WHOLE;
        if (str.equalsIgnoreCase("decimal"))
            return DataValidation.DECIMAL;
        if (str.equalsIgnoreCase("list"))
            return DataValidation.LIST;
        if (str.equalsIgnoreCase("date"))
            return DataValidation.DATE;
        if (str.equalsIgnoreCase("time"))
            return DataValidation.TIME;
        if (str.equalsIgnoreCase("textLength"))
            return DataValidation.TEXT_LENGTH;
        if (str.equalsIgnoreCase("custom")) {
            return DataValidation.CUSTOM;
        }
        return DataValidation.ANY;
    }

    /**
     * Maps an icon set name to its number in list order, 0 to 16; an unknown name gives 0, the
     * same as "3Arrows", and str must not be null.
     */
    private int parseIconSetName(String str) {
        if (str.equalsIgnoreCase("3Arrows"))
            return 0;
        if (str.equalsIgnoreCase("3ArrowsGray"))
            return 1;
        if (str.equalsIgnoreCase("3Flags"))
            return 2;
        if (str.equalsIgnoreCase("3TrafficLights1"))
            return 3;
        if (str.equalsIgnoreCase("3TrafficLights2"))
            return 4;
        if (str.equalsIgnoreCase("3Signs"))
            return 5;
        if (str.equalsIgnoreCase("3Symbols"))
            return 6;
        if (str.equalsIgnoreCase("3Symbols2"))
            return 7;
        if (str.equalsIgnoreCase("4Arrows"))
            return 8;
        if (str.equalsIgnoreCase("4ArrowsGray"))
            return 9;
        if (str.equalsIgnoreCase("4RedToBlack"))
            return 10;
        if (str.equalsIgnoreCase("4Rating"))
            return 11;
        if (str.equalsIgnoreCase("4TrafficLights"))
            return 12;
        if (str.equalsIgnoreCase("5Arrows"))
            return 13;
        if (str.equalsIgnoreCase("5ArrowsGray"))
            return 14;
        if (str.equalsIgnoreCase("5Rating"))
            return 15;
        if (str.equalsIgnoreCase("5Quarters"))
            return 16;
        return 0;
    }


    /**
     * Maps a cfvo type name; an unknown name gives 0, the same as "num", and str must not be null.
     */
    private int parseCfvoType(String str) {
        if (str.equalsIgnoreCase("num"))
            return 0;
        if (str.equalsIgnoreCase("min"))
            return 1;
        if (str.equalsIgnoreCase("max"))
            return 2;
        if (str.equalsIgnoreCase("percent"))
            return 3;
        if (str.equalsIgnoreCase("formula"))
            return 4;
        if (str.equalsIgnoreCase("percentile"))
            return 5;
        return 0;
    }



    /**
     * Replaces the cell at row and column with a new cell that holds expr.
     */
    Cell createCell(SheetModel sheet , int row , int column , Formula expr)
    {
        Cell cell = sheet.createCell(row, column, false, true, false);
        cell.setFormula(expr);
        return cell;
    }


    /**
     * An unknown type name gives 0, the same as "array".
     */
    int parseFormulaType(String str) {
        if (str.equalsIgnoreCase("array"))
            return 0;
        if (str.equalsIgnoreCase("dataTable"))
            return 1;
        if (str.equalsIgnoreCase("normal"))
            return 2;
        if (str.equalsIgnoreCase("shared"))
            return 3;
        return 0;
    }


    /**
     * Known error texts give 1 to 7 in the listed order; an unknown text gives 3, the same as
     * "#VALUE!".
     */
    int parseErrorValue(String str) {
        if (str.equalsIgnoreCase("#NULL!"))
            return 1;
        if (str.equalsIgnoreCase("#DIV/0!"))
            return 2;
        if (str.equalsIgnoreCase("#VALUE!"))
            return 3;
        if (str.equalsIgnoreCase("#REF!"))
            return 4;
        if (str.equalsIgnoreCase("#NAME?"))
            return 5;
        if (str.equalsIgnoreCase("#NUM!"))
            return 6;
        if (str.equalsIgnoreCase("#N/A"))
            return 7;
        return 3;
    }


    /**
     * An unknown type gives 3, the same as "n", so an untyped cell reads as a number.
     */
    int parseCellType(String str) {
        if (str.equalsIgnoreCase("b"))
            return 0;
        if (str.equalsIgnoreCase("e"))
            return 1;
        if (str.equalsIgnoreCase("inlineStr"))
            return 2;
        if (str.equalsIgnoreCase("n"))
            return 3;
        if (str.equalsIgnoreCase("s"))
            return 4;
        if (str.equalsIgnoreCase("str"))
            return 5;
        return 3;
    }


    // Converts an OOXML textRotation value: 91-180 become negative angles, 255 (stacked text) becomes 91.
    private int convertTextRotation(int rotation) {
        // Values from 0 to 90 pass through unchanged.
        int result;
        if (rotation > 90) {
            if (rotation > 180) {
                if (rotation == 255) {
                    result = 91;
                } else {
                    // Values from 181 to 254 and above 255 become 0.
                    result = 0;
                }
            } else {
                // For 135 this gives -45 and for 180 it gives -90.
                result = 90 - rotation;
            }
        } else {
            result = rotation;
        }
        return result;
    }


    /**
     * Reads one worksheet: with tablesOnly set it loads just the table parts, otherwise every
     * element it handles.
     */
    private void readWorksheet(String sheetPath, SheetImpl sheet, boolean tablesOnly)
        throws BookException, XmlException, IOException, SAXException, ParserConfigurationException
    {
        PartElement element;
        ElementReader reader = null;
        try
        {
            Workbook workbook = this.workbook;
            // Each worksheet read starts with an empty CellRangeHolder array.
            this.contexts = new CellRangeHolder[0];


            // Defaults are set before parsing so that the sheetProtection element read below can
            // overwrite them.
            this.applyDefaultFlags(sheet);

            // Print area and titles are reset before parsing so that a value read later replaces them.
            sheet.getPrintInfo().setPrintArea("");
            // These resets and the protection defaults run in both passes, before the tables-only
            // check.
            sheet.getPrintInfo().setPrintTitles("");

            int i = sheetPath.lastIndexOf("/");
            // The rels path sits beside the sheet: "/xl/worksheets/sheet1.xml" gives
            // "/xl/worksheets/_rels/sheet1.xml.rels".
            String relsPath = sheetPath.substring(0, i) + "/_rels" + sheetPath.substring(i) + ".rels";
            Relationships relation = readRelationships(relsPath);
            // The first pass ends here, after loading the tables; the finally block runs with no
            // reader to close.
            if (tablesOnly) {
                loadTables(sheet, relation);
                return;
            }
            InputStream stream = pkg.getStream(sheetPath);
            XmlReaderFactory factory = new XmlReaderFactory();
            XmlMapping namespaceHandler = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceHandler.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceHandler.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            reader = factory.open(namespaceHandler, PartElement.class, PartAttribute.class, stream, workbook.getContext());
            Iterator iterator = reader.elements().iterator();

            // Elements are handled in document order, each through the shared reader.
            while (iterator.hasNext()) {
                element = (PartElement)iterator.next();
                switch (element) {
                case dimension:
                    this.readDimension(reader, sheet);
                    break;
                case sheetViews:
                    this.readSheetViews(reader, sheet);
                    break;
                case sheetPr:
                    this.applySheetProperties(reader, sheet);
                    break;
                case sheetFormatPr:
                    this.readSheetFormatPr(reader, sheet);
                    break;
                case sheetData:
                    this.readSheetData(reader, sheet);
                    break;
                case mergeCells:
                    this.applyMergeCell(reader, sheet);
                    break;
                case cols:
                    this.applyColumnWidths(reader, sheet);
                    break;
                case pageMargins:
                    this.readMargins(reader, sheet);
                    break;
                case autoFilter:
                    this.readAutoFilter(reader, sheet);
                    break;
                case printOptions:
                    this.readPrintFlags(reader, sheet);
                    break;
                case pageSetup:
                    // pageSetup, hyperlinks, drawings, controls and table parts all need the
                    // sheet's relationships to turn an r:id into a part.
                    this.readPageSetup(reader, sheet, relation);
                    break;
                case headerFooter:
                    this.readHeaderFooter(reader, sheet);
                    break;
                case ignoredErrors:
                    this.readIgnoredErrors(reader, sheet);
                    break;
                case rowBreaks:
                    this.readRowBreaks(reader, sheet);
                    break;
                case colBreaks:
                    this.readColBreaks(reader, sheet);
                    break;
                case hyperlinks:
                    this.readHyperlinks(reader, sheet, relation);
                    break;
                case conditionalFormatting:
                    this.readConditionalFormats(reader, sheet);
                    break;
                case dataValidations:
                    this.readDataValidations(reader, sheet);
                    break;
                case legacyDrawing:
                    this.readCommentsPart(reader, sheet, relation);
                    break;
                case legacyDrawingHF:
                    this.readDrawingPart(reader, sheet, relation);
                    break;
                case drawing:
                    this.readPartReference(reader, sheet, relation);
                    break;
                case sheetProtection:
                    // sheetProtection is read after applyDefaultFlags, so only the attributes it
                    // carries change the defaults.
                    this.readSheetProtection(sheet, reader);
                    break;
                case controls:
                    this.readControls(sheet, reader, relation);
                    break;
                case tableParts:
                    this.readTableParts(sheet, reader, relation);
                    break;
                default:
                    break;
                }
            }
            // Row and column info are finished only after every element has been read, because cols
            // and sheetData can each add entries. Pivot tables and single-cell tables are loaded after
            // that.
            sheet.primaryIndex.flush();
            sheet.secondaryIndex.flush();
            // Pivot tables need the pivot caches read in the workbook pass; single-cell tables are
            // recorded last.
            loadPivotCaches(sheet, relation);
            loadTableSingleCells(sheet, relation);
        }
        finally
        {
            try
            {
                // The reader is closed even when reading the sheet throws, and a failure to close
                // it is ignored.
                if (reader != null)
                    reader.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }



    
    /** Reads the sheet's code name, tab color and view flags. */
    private void applySheetProperties(ElementReader rParser, SheetImpl sheet) throws BookException, XmlException {
        // Only codeName is taken from the attributes.
        for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
            switch (attr) {
                case codeName :
                    sheet.setCodeName(rParser.getValue());
                    break;
            }
        }
        for (PartElement element1 : (Iterable<PartElement>) rParser.elements()) {
            switch (element1) {
                case tabColor  :
                    // The tab color is parsed from the tabColor element's own attributes.
                    sheet.setTabColor(parseColor(rParser));
                    break;
                case sheetView  :
                    applySheetViewFlags(sheet, rParser);
                    break;
            }
        }
    }

    
    /** Parses the &lt;sheetView&gt; to get some flags */
    private void applySheetViewFlags(SheetImpl sheet, ElementReader rParser)throws XmlException {
        // The show attributes are stored inverted: showZeros="0" turns hide-zeros on.
        SheetImpl.Listener state = sheet.createCalcState();
        for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
            switch (attr) {
                case showZeros :
                    state.setHideZeros(!rParser.getBoolean());
                    break;
                case showGridLines :
                    state.setHideGridLines(!rParser.getBoolean());
                    break;
            }
        }
    }

    
    
    /** Parses an &lt;color&gt; element to get the actual color. */
    ColorRecord parseColor(ElementReader rParser) throws XmlException  {
        // Precedence: auto "1" returns an automatic color; otherwise indexed returns a palette
        // index; otherwise rgb, replaced by theme when both are present, with tint applied on top.
        int index = 0;
        int rgb = -1;
        int themeIndex = 0;
        double tint = 0;
        String auO = null;
        String indexedO = null;
        String rgbO = null;
        String themeO = null;
        String tintO = null;
        ColorRecord color;
        for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
            switch (attr) {
                case auto :
                    auO = rParser.getValue();
                    break;
                case indexed:
                    indexedO = rParser.getValue();
                    break;
                case rgb :
                    rgbO = rParser.getValue();
                    break;
                case theme :
                    themeO = rParser.getValue();
                    break;
                case tint :
                    tintO = rParser.getValue();
                    break;
            }
        }
        try{
            // Only "1" counts as automatic; an auto of "true" falls through to the other
            // attributes.
            if (auO != null && auO.equalsIgnoreCase("1")) 
                return new ColorRecord(true);
            else if (indexedO != null) {
                // An indexed color goes through mapIndexedColor and returns at once, so rgb, theme
                // and tint are not looked at.
                index = mapIndexedColor(Integer.parseInt(indexedO), 0);
                return new ColorRecord(index);
            }
            if (rgbO != null) {
                // ARGB hex text read as a long and cast to int: "FFFF0000" gives -65536, and the
                // nearest palette index is looked up for it.
                rgb = (int)Long.parseLong(rgbO, 16);
                index = workbook.getTable().findColorIndex(rgb, 8);
            }
            if (themeO != null) {
                // A theme index replaces any rgb with the theme's color at that index.
                themeIndex = Integer.parseInt(themeO);
                rgb = theme.getColorByIndex(themeIndex).getRGB();
                index = workbook.getTable().findColorIndex(rgb, 8);
            }
            // The tint needs a base color: the rgb found above when there is one, else the color
            // at the palette index.
            if (tintO != null) {
                tint = Double.parseDouble(tintO);
                
                workbook.getTable().getBorder(index);
                workbook.getTable().getFill(index);
                workbook.getTable().getFont(index);
                int base = workbook.getTable().getRgb(index);
                if (rgb != -1) 
                    base = rgb;
                // applyTint shifts the base color by the tint, and the palette index is looked up
                // again for the result.
                rgb = applyTint(new Color(base), tint).getRGB();
                index = workbook.getTable().findColorIndex(rgb, 8);
            }
            color = new ColorRecord(rgb, index); 
            // Theme colors are wrapped so the theme index and tint travel with the RGB value.
            if (themeO != null) 
                color = new ThemeColorRecord(color, themeIndex, tint);
            return color;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return new ColorRecord(index);
        }
    }

    
    /** Parses an &lt;si&gt; element to get the rich text buffer. */
    TextBuffer parseRichText(ElementReader rParser) throws XmlException, BookException {
        // Plain t elements are appended without a run; each r element adds its text and one
        // TextRun.
        TextBuffer buffer = new TextBuffer();
        for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
            switch (attr) {
            }
        }
        // Runs keep the order they have in the si element.
        ArrayList texts = new ArrayList();
        for (PartElement element : (Iterable<PartElement>) rParser.elements()) {
            switch (element) {
                case t :
                    buffer.appendText(rParser.getValue());
                break;
                case r :
                    TextRun text = new TextRun();
                    parseRichTextRun(rParser, buffer, text);
                    texts.add(text);
                break;
            }
        }
        TextRun[] textArray = new TextRun[texts.size()];
        for (int i = 0; i < texts.size(); i++) 
            textArray[i] = (TextRun)texts.get(i);
        // A string without r elements ends up with an empty run list.
        buffer.paragraphs = new ParagraphMarks(textArray);
        return buffer;
    }

    
    /** Parses a rich text run &lt;r&gt; element */
    private void parseRichTextRun(ElementReader rParser, TextBuffer buffer, TextRun text) throws XmlException, BookException {
        for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
            switch (attr) {
            }
        }
        Workbook book = workbook;
        // Each run starts from its own copy of the book's default font, so one run's properties
        // never leak into another's.
        FontProperties oldProperties = new FontProperties((FontSource) null);
        oldProperties.copyFrom(book.getDefaultFont());
        FontProperties properties = oldProperties;
        // start is the buffer length before the run's own text is appended.
        text.start = buffer.length();
        for (PartElement element : (Iterable<PartElement>) rParser.elements()) {
            switch (element) {
                case t :
                    String value = rParser.getValue();
                    buffer.appendText(value);
                break;
                case rPr :
                    // rPr edits the copy, and the book's shared font for those properties then
                    // replaces it as the run's font.
                    parseRunProperties(rParser, properties);
                    properties = book.getSharedFont(properties);
                    text.font = properties;
                    // start is set again here, so an rPr that follows the run's t element moves
                    // the start past that text.
                    text.start = buffer.length();
                break;
            }
        }
        // A run without rPr keeps the copy of the default font.
        if (text.font == null)
            text.font = properties;
    }

    
    /** Parses a run property &lt;rPr&gt; element */
    private void parseRunProperties(ElementReader rParser, FontProperties properties) throws XmlException, BookException {
        // Each child element sets only the property it names; a missing val means true for the
        // boolean ones.
        for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
            switch (attr) {
            }
        }
        for (PartElement element : (Iterable<PartElement>) rParser.elements()) {
            switch (element) {
                case strike :
                    // readBoolean with true as the default, so <strike/> alone turns strikeout on.
                    properties.strikeout = readBoolean(rParser, PartAttribute.val, true);
                break;
                case shadow :
                    properties.shadow = readBoolean(rParser, PartAttribute.val, true);
                break;
                case b :
                    // A <b> element with no val means bold on; a val turns it on when parseOnOff gives
                    // a non-zero value.
                    int bold = 1;
                    for (PartAttribute attr1 : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr1) {
                            case val :
                                bold = parseOnOff(rParser.getValue());
                            break;
                        }
                    }
                    properties.bold = bold != 0;
                break;
                case i :
                    properties.italic = readBoolean(rParser, PartAttribute.val, true);
                break;
                case u :
                    properties.underline = readBoolean(rParser, PartAttribute.val, true);
                break;
                case outline :
                    properties.outline = readBoolean(rParser, PartAttribute.val, true);
                break;
                case sz :
                    for (PartAttribute attr1 : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr1) {
                            case val :
                                // Sizes are kept in twentieths of a point, truncated: 11 gives 220
                                // and 10.5 gives 210.
                                properties.size = (int)(rParser.getDouble() * 20);
                            break;
                        }
                    }
                break;
                case name :
                // name and rFont both set the font name from val.
                case rFont :
                    for (PartAttribute attr1 : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr1) {
                            case val :
                                properties.name = rParser.getValue();
                            break;
                        }
                    }
                break;
                case charset :
                    for (PartAttribute attr1 : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr1) {
                            case val :
                                properties.charset = rParser.getInt();
                            break;
                        }
                    }
                break;
                case color :
                    try {
                        properties.setColor(parseColor(rParser));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                break;
                case vertAlign :
                    for (PartAttribute attr1 : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr1) {
                            case val :
                                String alignValue = rParser.getValue();
                                // Any other val, such as "baseline", clears both flags.
                                properties.subscript = "subscript".equalsIgnoreCase(alignValue);
                                properties.superscript = "superscript".equalsIgnoreCase(alignValue);
                            break;
                        }
                    }
                break;
            }
        }
    }


    
    /** Parses a &lt;mergeCell&gt; element to get merged cells. */
    private void applyMergeCell(ElementReader rParser, SheetImpl sheet) throws XmlException, BookException {
        // Merges the cells of every mergeCell ref; a mergeCell without ref is skipped.
        for (PartElement element : (Iterable<PartElement>) rParser.elements()) {
            switch (element) {
                case mergeCell :
                    String ref = null;
                    for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr) {
                            case ref :
                                ref = rParser.getValue();
                                break;
                        }
                    }
                    if (ref != null) {
                        try {
                            // The ref text is parsed into its first and last rows and columns.
                            CellSpan span = new RangeParser().parse(ref);
                            sheet.mergeCells(span.getFirstRow(), span.getFirstColumn(), span.getLastRow(), span.getLastColumn(), false);
                        }
                        finally {
                        }
                    }
                    break;
            }
        }
    }

    
    /** Parses the column elements in the sheet (&lt;col&gt;) */
    private void applyColumnWidths(ElementReader rParser, SheetImpl sheet) throws BookException, XmlException {
        // Sets the width, style, outline level and flags of every col range.
        Workbook book = workbook;
        for (PartElement element : (Iterable<PartElement>) rParser.elements()) {
            switch (element) {
                case col :
                    int minIndex = -1;
                    int maxIndex = -1;
                    int styleIndex = 0;
                    // A col without width keeps the sheet default, which is held in 1/256 units
                    // and so is divided here and multiplied back below.
                    double width = sheet.getDefaultColWidth() / 256.0;
                    boolean collapsed = false;
                    int outlineLevel = 0;
                    boolean hidden = false;
                    boolean bestFit = false;
                    boolean customWidth = false;
                    for (PartAttribute attr : (Iterable<PartAttribute>) rParser.attributes()) {
                        switch (attr) {
                            case min :
                                minIndex = rParser.getInt();
                                break;
                            case max :
                                maxIndex = rParser.getInt();
                                break;
                            case style :
                                styleIndex = rParser.getInt();
                                break;
                            case collapsed :
                                collapsed = rParser.getBoolean();
                                break;
                            case outlineLevel :
                                outlineLevel = rParser.getInt();
                                break;
                            case hidden :
                                hidden = rParser.getBoolean();
                                break;
                            case bestFit :
                                bestFit = rParser.getBoolean();
                                break;
                            case customWidth :
                                customWidth = rParser.getBoolean();
                                break;
                            case width :
                                width = rParser.getDouble();
                                break;
                        }
                    }
                    // Outline levels above 7 are capped, so 9 becomes 7.
                    if (outlineLevel > 7) outlineLevel = 7;
                    // Both min and max must be present; they are 1-based, so min=2 and max=4
                    // format columns 1 to 3.
                    if (minIndex > 0 && maxIndex > 0) {
                        // The width goes back to 1/256 units, truncated, so 8.43 gives 2158; style
                        // is an index into columnStyles, 0 when absent, and the format is interned
                        // with the book.
                        sheet.setColumnFormat(minIndex - 1, maxIndex - 1, false, (int)(width * 256), book.internStyle((CellFormat) columnStyles.get(styleIndex)), outlineLevel, collapsed, hidden);
                    }
                    break;
            }
        }
    }


    /**
     * Copies each margin attribute into the sheet's print info.
     */
    private void readMargins(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        HeaderFooter printInfo = sheet.getPrintInfo();
        Iterator attributes = reader.attributes().iterator();

        // The outer loop ends after one pass over the attributes.
        while(true) {
            while(attributes.hasNext()) {
                PartAttribute attribute = (PartAttribute)attributes.next();
                // Each recognized attribute goes to its margin setter; others are skipped.
                switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
                case 48:
                    printInfo.setBottomMargin(reader.getDouble());
                    break;
                case 49:
                    printInfo.setHeaderMargin(reader.getDouble());
                    break;
                case 50:
                    printInfo.setFooterMargin(reader.getDouble());
                    break;
                case 51:
                    printInfo.setLeftMargin(reader.getDouble());
                    break;
                case 52:
                    printInfo.setRightMargin(reader.getDouble());
                    break;
                case 53:
                    printInfo.setTopMargin(reader.getDouble());
                }
            }

            return;
        }
    }


    /**
     * Reads every shared string into sharedStrings, whose positions are the indexes worksheet
     * cells use.
     */
    private void loadSharedStrings() {
        ElementReader reader = null;

        try {
            Workbook book = this.workbook;
            InputStream stream = pkg.open("/xl/sharedStrings.xml");
            // Without the part the list stays empty.
            if(stream == null) {
                return;
            }

            XmlReaderFactory builder = new XmlReaderFactory();
            XmlMapping namespace = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespace.declare("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespace.declare("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            reader = builder.build(namespace, PartElement.class, PartAttribute.class, stream, book.getContext());
            Iterator elements = reader.elements().iterator();

            while(elements.hasNext()) {
                PartElement element = (PartElement)elements.next();
                // Only one element kind is handled; each is read by parseRichText.
                switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
                case 50:
                    TextBuffer text = this.parseRichText(reader);
                    // entries without runs are wrapped before being stored
                    if(text.getParagraphs().getRunCount() == 0) {
                        // A string with no runs is stored wrapped in an ArrayFormula, a rich one
                        // as its TextBuffer.
                        this.sharedStrings.add(new ArrayFormula(text));
                    } else {
                        this.sharedStrings.add(text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                ;
            }
        }
    }


    /**
     * Sets the filter range, then reads each filter column and applies the criteria again.
     */
    private void readAutoFilter(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        com.selnotia.sheet.filter.AutoFilterImpl entries = sheet.getFilterManager().getAutoFilter();
        Iterator iterator = reader.attributes().iterator();

        while(iterator.hasNext()) {
            PartAttribute attribute = (PartAttribute)iterator.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 11:
                // The range is set and the filter applied as soon as the ref attribute is read,
                // before any column criteria.
                String ref = reader.getText();
                entries.setRange(new RefParser().parseRange(ref));
                entries.apply();
            }
        }

        iterator = reader.elements().iterator();

        while(iterator.hasNext()) {
            PartElement element = (PartElement)iterator.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 51:
                // Each filter column element goes to readFilterColumn with the same filter.
                this.readFilterColumn(reader, entries);
            }
        }
        // the rows the criteria don't match are hidden again (putting the filter on showed them)
        entries.reapply();
    }


    /**
     * Finds the filter column by its index and reads its criteria into it.
     */
    private void readFilterColumn(ElementReader reader, AutoFilter entries) throws XmlException, BookException {
        FilterColumn entry = null;
        Iterator iterator = reader.attributes().iterator();

        while(iterator.hasNext()) {
            PartAttribute attribute = (PartAttribute)iterator.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 54:
                // entry stays null when the element has no column index attribute.
                entry = entries.getColumn(reader.getInt());
            }
        }

        iterator = reader.elements().iterator();

        while(iterator.hasNext()) {
            PartElement element = (PartElement)iterator.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            // Range criteria, string values and numeric criteria each have their own reader.
            case 52:
                this.readRanges(entry, reader);
                break;
            case 53:
                this.readStrings(entry, reader);
                break;
            case 54:
                this.readNumbers(entry, reader);
            }
        }

    }


    /**
     * Collects custom filter criteria and passes them to the column in pairs, with the shared and
     * flag.
     */
    private void readRanges(FilterColumn entry, ElementReader reader) throws XmlException, BookException {
        // Two slots hold the operator and value of one pair.
        int[] indexes = new int[]{0, 0};
        String[] values = new String[]{null, null};
        boolean and = false;
        int count = 0;
        Iterator iterator = reader.attributes().iterator();

        while(iterator.hasNext()) {
            PartAttribute attribute = (PartAttribute)iterator.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 55:
                and = reader.getBoolean();
            }
        }

        iterator = reader.elements().iterator();

        while(iterator.hasNext()) {
            PartElement element = (PartElement)iterator.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 55:
                Iterator childAttributes = reader.attributes().iterator();

                while(childAttributes.hasNext()) {
                    PartAttribute childAttribute = (PartAttribute)childAttributes.next();
                    switch(EnumSwitchMaps.worksheetAttrOrdinals[childAttribute.ordinal()]) {
                    case 41:
                        values[count] = reader.getText();
                        break;
                    case 56:
                        // The stored operator is one more than parseOperator returns. A result of 4 is
                        // stored as 5.
                        indexes[count] = parseOperator(reader.getText()) + 1;
                    }
                }

                // count marks which slot the next criterion fills.
                ++count;
                // entries are passed on in pairs
                if(count == 2) {
                    // After a pair the slots are not cleared, so a following single criterion is
                    // passed with the previous pair's second slot.
                    entry.setCustomFilter(indexes[0], indexes[1], values[0], values[1], and);
                    count = 0;
                }
            }
        }

        // A single criterion alone is passed with operator 0 and a null value in the second slot;
        // "greaterThan" with "5" gives setCustomFilter(4, 0, "5", null, and).
        if(count == 1) {
            entry.setCustomFilter(indexes[0], indexes[1], values[0], values[1], and);
        }

    }


    /**
     * Collects filter values and passes them to the column two at a time.
     */
    private void readStrings(FilterColumn entry, ElementReader reader) throws XmlException, BookException {
        // The blank flag puts a null value in the first slot before any value.
        boolean leadingEmpty = false;
        Iterator iterator = reader.attributes().iterator();

        while(iterator.hasNext()) {
            PartAttribute attribute = (PartAttribute)iterator.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 57:
                leadingEmpty = reader.getBoolean();
            }
        }

        int count = 0;
        String[] values = new String[2];
        if(leadingEmpty) {
            values[count++] = null;
        }

        iterator = reader.elements().iterator();

        while(iterator.hasNext()) {
            PartElement element = (PartElement)iterator.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 56:
                Iterator childAttributes = reader.attributes().iterator();

                while(childAttributes.hasNext()) {
                    PartAttribute childAttribute = (PartAttribute)childAttributes.next();
                    switch(EnumSwitchMaps.worksheetAttrOrdinals[childAttribute.ordinal()]) {
                    case 41:
                        // Values are passed in pairs; with the blank flag and one value "A", the
                        // pair is (null, "A").
                        values[count++] = reader.getText();
                        if(count == 2) {
                            entry.setFilterValues(values[0], values[1]);
                            count = 0;
                        }
                    }
                }
            }
        }

        // A leftover single value is passed with the second slot as it stands.
        if(count == 1) {
            entry.setFilterValues(values[0], values[1]);
        }

    }


    /**
     * Passes the top-ten settings to the column; the flag attributes default to true and false,
     * the numbers to 0.
     */
    private void readNumbers(FilterColumn entry, ElementReader reader) throws XmlException, BookException {
        double number = 0.0D;
        boolean secondaryFlag = false;
        boolean primaryFlag = true;
        double position = 0.0D;
        Iterator iterator = reader.attributes().iterator();

        while(iterator.hasNext()) {
            PartAttribute attribute = (PartAttribute)iterator.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 41:
                position = reader.getDouble();
                break;
            case 53:
                primaryFlag = reader.getBoolean();
                break;
            case 58:
                number = reader.getDouble();
                break;
            case 59:
                secondaryFlag = reader.getBoolean();
            }
        }

        // The number is passed as text, so 10 becomes "10.0", and the position is truncated to an
        // int.
        entry.setTop10(String.valueOf(number), primaryFlag, secondaryFlag, (int)position);
    }


    /**
     * Copies the print option flags into the sheet's print info.
     */
    private void readPrintFlags(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        com.selnotia.biff.PrintInfo printInfo = sheet.getPrintInfo();
        Iterator attributes = reader.attributes().iterator();

        while(true) {
            while(attributes.hasNext()) {
                PartAttribute attribute = (PartAttribute)attributes.next();
                switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
                case 60:
                    printInfo.setPrintGridLines(reader.getBoolean());
                    break;
                case 61:
                    printInfo.setHeadingPrinting(reader.getBoolean());
                    break;
                case 62:
                    printInfo.setHorizontalCentered(reader.getBoolean());
                    break;
                case 63:
                    printInfo.setVerticalCentered(reader.getBoolean());
                }
            }

            return;
        }
    }


    /**
     * Reads the page setup into the print info, using defaults for absent attributes.
     */
    private void readPageSetup(ElementReader reader, SheetModel sheet, Relationships relationships) throws XmlException, BookException {
        // Defaults: paper 1, scale 100, first page 1, fit 1 by 1, one copy, color, no page order
        // or orientation.
        int paperSize = 1;
        int scale = 100;
        int firstPageNumber = 1;
        int fitWidth = 1;
        int fitHeight = 1;
        int copies = 1;
        boolean blackAndWhite = false;
        String pageOrder = "";
        String orientation = "";
        Workbook book = this.workbook;
        HeaderFooter printInfo = sheet.getPrintInfo();
        Iterator attributes = reader.attributes().iterator();

        while(attributes.hasNext()) {
            PartAttribute attribute = (PartAttribute)attributes.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 64:
                paperSize = reader.getInt();
                // Paper sizes above 41 are reset to 1. Together with the check below, the paper size
                // always ends up in the range 1 to 41. For example, 50, 0 and -3 all become 1.
                if(paperSize > 41) {
                    // Only sizes above 41 are reset here; the check when the size is stored
                    // handles 0 and below.
                    paperSize = 1;
                }
                break;
            case 65:
                scale = reader.getInt();
                break;
            case 66:
                firstPageNumber = reader.getInt();
                break;
            case 67:
                fitWidth = reader.getInt();
                break;
            case 68:
                fitHeight = reader.getInt();
                break;
            case 69:
                blackAndWhite = reader.getBoolean();
                break;
            case 70:
                copies = reader.getInt();
                break;
            case 71:
                pageOrder = reader.getText();
                break;
            case 72:
                orientation = reader.getText();
                break;
            case 73:
                // The printer settings part is recorded in three places: as the relationship id of
                // the print info, as an entry in the sheet's list objects, and as a path resolved under
                // "xl/worksheets" in the book's user list.
                String relId = reader.getText();
                // The relationship is looked up by id and its target is used for the user-list
                // path below.
                Relationship printerRel = relationships.get(relId);
                printInfo.setPrinterRelId(relId);
                XmlReaderBase.ControlEntry link = new XmlReaderBase.ControlEntry();
                link.rId = relId;
                link.target = printerRel;
                sheet.getListObjects().add(link);
                String partPath = this.resolvePath("xl/worksheets", printerRel.getTarget());
                book.getUserList().add(partPath);
            }
        }

        printInfo.setPaperSize((short)(paperSize <= 0?1:paperSize));
        printInfo.setScale(scale);
        printInfo.setFirstPageNumber(firstPageNumber);
        printInfo.setFitToWidth(fitWidth);
        printInfo.setFitToHeight(fitHeight);
        // An empty or other page order gives down-then-over, and an empty or other orientation
        // gives portrait.
        printInfo.setOverThenDown(pageOrder.equalsIgnoreCase("overThenDown"));
        printInfo.setLandscape(orientation.equalsIgnoreCase("landscape"));
        printInfo.setBlackAndWhite(blackAndWhite);
        printInfo.setCopies(copies);
    }


    /**
     * Passes the odd-page header and footer codes to the print info.
     */
    private void readHeaderFooter(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        HeaderFooter printInfo = sheet.getPrintInfo();
        Iterator iterator = reader.elements().iterator();

        while(iterator.hasNext()) {
            PartElement element = (PartElement)iterator.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            // Header and footer codes are parsed by the print info itself. The even and first page
            // texts and the attributes of headerFooter are not kept.
            case 57:
                // Both codes are parsed by the print info itself.
                printInfo.parseHeaderCode(reader.getText());
                break;
            case 58:
                printInfo.parseFooterCode(reader.getText());
            }
        }

    }


    /**
     * Collects the sqref ranges of every ignoredError and adds them to the sheet's range list when
     * the flag is on.
     */
    private void readIgnoredErrors(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        RangeList ranges = new RangeList();
        // One flag serves all ranges: the last ignoredError that carries the attribute decides for
        // every collected range.
        boolean enabled = false;
        Iterator elements = reader.elements().iterator();

        while(elements.hasNext()) {
            PartElement element = (PartElement)elements.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 63:
                Iterator attributes = reader.attributes().iterator();

                while(attributes.hasNext()) {
                    PartAttribute attribute = (PartAttribute)attributes.next();
                    switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
                    case 28:
                        String refs = reader.getText();
                        // sqref lists ranges separated by spaces, each parsed on its own.
                        String[] parts = refs.split(" ");
                        int partCount = parts.length;

                        for(int index = 0; index < partCount; ++index) {
                            String ref = parts[index];
                            ranges.add(new RefParser().parseRange(ref));
                        }
                        break;
                    case 78:
                        enabled = reader.getBoolean();
                    }
                }
            }
        }

        int count = ranges.size();
        // Without any range or with the flag off, nothing is added.
        if(count > 0 && enabled) {
            for(int index = 0; index < count; ++index) {
                CellRect range = ranges.get(index);
                sheet.getRangeAreaList().add(new RangeArea(range.firstRow(), range.firstCol(), range.lastRow(), range.lastCol()));
            }
        }

    }


    /**
     * Reads the row breaks element into the print info's row break list.
     */
    private void readRowBreaks(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        // The print info's row breaks receive this break list.
        this.readPageBreaks(sheet.getPrintInfo().getRowBreaks(), reader);
    }


    /**
     * Reads the column breaks element into the print info's column break list.
     */
    private void readColBreaks(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        // The print info's column breaks receive this break list.
        this.readPageBreaks(sheet.getPrintInfo().getColBreaks(), reader);
    }


    /**
     * Collects the position of every brk element and sets them as the break list.
     */
    private void readPageBreaks(PageBreaks pageBreaks, ElementReader reader) throws XmlException, BookException {
        int count = 0;
        // The count attributes are read, but the stored list is built from the brk elements alone.
        int manualCount = 0;
        Iterator iterator = reader.attributes().iterator();

        while(iterator.hasNext()) {
            PartAttribute attribute = (PartAttribute)iterator.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 79:
                count = reader.getInt();
                break;
            case 80:
                manualCount = reader.getInt();
            }
        }

        // The array starts with room for 8 breaks and doubles when full, so a ninth break grows it
        // to 16.
        int[] breaks = new int[8];
        int index = 0;
        iterator = reader.elements().iterator();

        while(iterator.hasNext()) {
            PartElement element = (PartElement)iterator.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 64:
                Iterator childAttributes = reader.attributes().iterator();

                while(childAttributes.hasNext()) {
                    PartAttribute childAttribute = (PartAttribute)childAttributes.next();
                    switch(EnumSwitchMaps.worksheetAttrOrdinals[childAttribute.ordinal()]) {
                    case 81:
                        if(index == breaks.length) {
                            breaks = Arrays.copyOf(breaks, breaks.length * 2);
                        }
                        breaks[index++] = reader.getInt();
                    }
                }
            }
        }

        // Only the filled part of the array is passed on.
        pageBreaks.setBreaks(Arrays.copyOf(breaks, index));
    }


    /**
     * Adds one hyperlink per hyperlink element, resolving an r:id into its target address.
     */
    private void readHyperlinks(ElementReader reader, SheetModel sheet, Relationships relationships) throws XmlException, BookException {
        Iterator elements = reader.elements().iterator();

        while(true) {
            while(elements.hasNext()) {
                PartElement element = (PartElement)elements.next();
                switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
                case 65:
                    String ref = null;
                    String relationshipId = null;
                    String tooltip = null;
                    String display = null;
                    // A link with neither r:id nor location gets an empty address.
                    String address = "";
                    Iterator attributes = reader.attributes().iterator();

                    while(attributes.hasNext()) {
                        PartAttribute attribute = (PartAttribute)attributes.next();
                        switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
                        case 11:
                            ref = reader.getText();
                            break;
                        case 73:
                        // Both of these attributes are read as the relationship id.
                        case 81:
                            relationshipId = reader.getText();
                            break;
                        case 82:
                            tooltip = reader.getText();
                            break;
                        case 83:
                            display = reader.getText();
                            break;
                        case 84:
                            address = reader.getText();
                        }
                    }

                    CellRect range = (new RefParser()).parseRange(ref);
                    int linkType = 0;
                    if(relationshipId != null) {
                        address = relationships.getTarget(relationshipId);
                        if(address.startsWith("file:///")) {
                            linkType = 3;
                            address = address.substring("file:///".length());
                        } else if(!address.startsWith("mailto:") && address.indexOf("://") < 0) {
                            linkType = 4;
                        } else {
                            linkType = 1;
                        }
                    }

                    if(address != null) {
                        // Only %20 is decoded; other escapes stay as written.
                        address = address.replaceAll("%20", " ");
                    }

                    // The display text is set on the hyperlink the sheet returns.
                    sheet.addHyperlink(range.firstRow(), range.firstCol(), range.lastRow(), range.lastCol(), address, linkType, tooltip, false, false).setDisplayText(display);
                }
            }

            return;
        }
    }


    /**
     * Reads one conditionalFormatting block: its ranges, then its rules sorted by priority,
     * applied together.
     */
    private void readConditionalFormats(ElementReader reader, SheetModel sheet) throws XmlException, BookException {
        String sqref = null;
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
            case 28:
                sqref = reader.getValue();
                break;
            }
        }
        // sqref may list several ranges separated by spaces, e.g. "A1 B1:B5"
        int x = 0;
        // x and y stay 0 when sqref gives no range.
        int y = 0;
        String[] refs = sqref.split(" ");
        int rangeLen = refs.length;
        RangeList rl = new RangeList();
        for (int index = 0; index < rangeLen; index++) {
            String range = refs[index];
            rl.add(new RefParser()
                    .parseRange(range));
        }
        // The top-left cell of the first listed range anchors the relative references in every
        // rule's formulas. For "A1 B1:B5" the anchor is the row and column of A1.
        if (rangeLen > 0) {
            // x is a row and y a column of the anchor cell.
            x = rl.get(0).firstRow();
            y = rl.get(0).firstCol();
        }
        ArrayList cfList = new ArrayList();
        for (Iterator elements = reader.elements().iterator();
             elements.hasNext();) {
            PartElement e = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[e.ordinal()]) {
            case 66:
                // Each cfRule becomes its own ConditionalFormat, read with the shared anchor.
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
        // Rules are sorted by ascending priority, so priorities 3, 1 and 2 come out as 1, 2, 3;
        // Arrays.sort on objects is stable, so equal priorities keep document order.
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
        // Every rule in this block is applied to every listed range.
        CellRect[] ranges = new CellRect[rangeLen];
        // The ranges go to the sheet in the order sqref lists them.
        for (int index = 0; index < rangeLen; index++) {
            ranges[index] = rl.get(index);
        }
        sheet.applyConditionalFormats(cfRules, ranges);
    }


    /**
     * Reads one rule's attributes, then its formulas and its color scale, data bar and icon set.
     * x and y are the anchor cell for the formulas.
     */
    private void readCfRule(ElementReader reader, ConditionalFormat cf, int x, int y)
            throws XmlException, BookException {
        // Each attribute sets one property of the rule as it is read.
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
            case 56:
                // conditionOperator maps the operator text to the rule's operator number.
                cf.setOperator(conditionOperator(reader.getValue()));
                break;
            case 86:
                cf.priority = reader.getIntValue();
                break;
            case 87:
                cf.setType(conditionType(reader.getValue()));
                break;
            case 88: {
                String dxfId = reader.getValue();
                if (dxfId != null) {
                    // dxfId is a position in cellFormatList, so the differential formats must
                    // be loaded before any rule is read.
                    cf.setFormat((TableStyleEntry)cellFormatList.get(Integer.parseInt(dxfId)));
                }
                break;
            }
            case 89:
                cf.setText(reader.getValue());
                break;
            }
        }
        // The first formula is formula1 and the second formula2; any further formula element is
        // skipped.
        int idx = 0;
        for (Iterator elements = reader.elements().iterator();
             elements.hasNext();) {
            PartElement e = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[e.ordinal()]) {
            case 67:
                if (idx == 0) {
                    // Both formulas are read relative to the anchor x, y.
                    cf.setFormula1(reader.getValue(), x, y);
                    idx++;
                } else if (idx == 1) {
                    cf.setFormula2(reader.getValue(), x, y);
                    idx++;
                }
                break;
            case 68:
                readColorScale(reader, cf.colorScale());
                break;
            case 69:
                readDataBar(reader, cf.dataBar());
                break;
            case 70:
                readIconSet(reader, cf.iconSet());
                break;
            }
        }
    }


    /**
     * Replaces the color scale's points with the cfvos read here and colors them in order.
     */
    private void readColorScale(ElementReader reader, ColorScaleRule colorScale)
            throws XmlException, BookException {
        ArrayList points = colorScale.getColors();
        // Points from before are dropped, so the scale has exactly as many points as this element
        // has cfvos.
        points.clear();
        int index = 0;
        for (Iterator elements = reader.elements().iterator();
             elements.hasNext();) {
            PartElement e = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[e.ordinal()]) {
            case 46:
                // Colors are matched to points by position, so each color needs a cfvo read before
                // it; OOXML puts all cfvo elements first, so three cfvos and then three colors
                // color points 0, 1 and 2.
                ColorScalePoint point = (ColorScalePoint)points.get(index);
                point.setColor(parseColor(reader));
                index++;
                break;
            case 71:
                ColorScalePoint newPoint = new ColorScalePoint();
                readCfvo(reader, newPoint);
                points.add(newPoint);
                break;
            }
        }
    }


    /**
     * Reads one cfvo's type and value into the given target; an absent value is passed on as null.
     */
    private void readCfvo(ElementReader reader, Cfvo cfvo)
            throws XmlException, BookException {
        // The type must be present, since parseCfvoType requires non-null text.
        String type = null;
        String value = null;
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
            case 41:
                value = reader.getValue();
                break;
            case 87:
                type = reader.getValue();
                break;
            }
        }
        cfvo.setType(parseCfvoType(type));
        cfvo.setValue(value);
    }


    /**
     * Reads the length and show-value flags, then a color and up to two minimum and maximum cfvos.
     */
    private void readDataBar(ElementReader xmlReader, DataBarRule dataBar)
            throws XmlException, BookException {
        // Only the length and show-value attributes are kept.
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
            case 90:
                dataBar.setMinLength(xmlReader.getIntValue());
                break;
            case 91:
                dataBar.setMaxLength(xmlReader.getIntValue());
                break;
            case 92:
                dataBar.setShowValue(xmlReader.getBooleanValue());
                break;
            }
        }

        int index = 0;
        for (Iterator elements = xmlReader.elements().iterator();
             elements.hasNext();) {
            PartElement element = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 46:
                // The parsed color's RGB value becomes a java.awt.Color.
                dataBar.setColor(new Color(parseColor(xmlReader).getRgb()));
                break;
            case 71:
                Cfvo cfvo = new Cfvo();
                readCfvo(xmlReader, cfvo);
                // The first such entry sets the minimum and the second the maximum; later ones
                // only advance the counter.
                switch (index) {
                case 0:
                    dataBar.setMinCfvo(cfvo);
                    break;
                case 1:
                    dataBar.setMaxCfvo(cfvo);
                    break;
                }
                index++;
                break;
            }
        }
    }


    /**
     * Reads the icon set flags first and then its cfvos.
     */
    private void readIconSet(ElementReader xmlReader, IconSetRule iconSet)
            throws XmlException, BookException {
        // The flags are set on the icon set before any cfvo is read.
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
            case 59:
                iconSet.setPercent(xmlReader.getBooleanValue());
                break;
            case 92:
                iconSet.setShowValue(xmlReader.getBooleanValue());
                break;
            case 93:
                // parseIconSetName maps the name; an unknown name gives the first set.
                iconSet.setIconSet(parseIconSetName(xmlReader.getValue()));
                break;
            case 94:
                iconSet.setReverse(xmlReader.getBooleanValue());
                break;
            }
        }
        int index = 0;
        // The array belongs to the icon set, so each slot written here changes the set itself.
        Cfvo[] cfvos = iconSet.cfvos();
        for (Iterator elements = xmlReader.elements().iterator();
             elements.hasNext();) {
            PartElement element = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 71:
                Cfvo cfvo = new Cfvo();
                readCfvo(xmlReader, cfvo);
                // Cfvos fill the array from cfvos in document order, starting at slot 0. The
                // array must have room for every stop element, or an
                // ArrayIndexOutOfBoundsException is thrown. Slots past the last cfvo read keep
                // whatever they held before.
                cfvos[index] = cfvo;
                index++;
                break;
            }
        }
    }


    /**
     * Each dataValidation element becomes one DataValidation with its own ranges, settings and up
     * to two formulas, and is added to the sheet.
     */
    private void readDataValidations(ElementReader reader, SheetModel sheet)
            throws XmlException, BookException {
        // The settings of the dataValidations element are collected once for all its validations.
        DataValidationSettings settings = new DataValidationSettings();
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute worksheetAttribute = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[worksheetAttribute.ordinal()]) {
            case 95:
                settings.setDisablePrompts(reader.getBooleanValue());
                break;
            case 96:
                settings.setXWindow(reader.getIntValue());
                break;
            case 97:
                settings.setYWindow(reader.getIntValue());
                break;
            }
        }
        PartElement element;
        for (Iterator elements = reader.elements().iterator();
             elements.hasNext(); ) {
            PartElement worksheetElement = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[worksheetElement.ordinal()]) {
            case 74:
                // Each validation starts fresh and gets its attributes, formulas and ranges before
                // it is added.
                DataValidation validation = new DataValidation(sheet);
                for (Iterator attrIterator2 = reader.attributes().iterator(); attrIterator2.hasNext(); ) {
                    PartAttribute attribute = (PartAttribute) attrIterator2.next();
                    switch (EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
                    case 28:
                        String ref = reader.getValue();
                        // sqref lists ranges separated by spaces; each is copied into a new
                        // CellRect.
                        String[] arr = ref.split(" ");
                        int refLen = arr.length;
                        RangeList rl = new RangeList();
                        for (int index = 0; index < refLen; index++) {
                            String range = arr[index];
                            CellRect rc =
                                new RefParser().parseRange(range);
                            rl.add(new CellRect(rc.firstRow(), rc.firstCol(), rc.lastRow(), rc.lastCol()));
                        }
                        validation.setRange(rl);
                        break;
                    case 56:
                        validation.setOperator(parseConditionalOperator(reader.getValue()));
                        break;
                    case 87:
                        validation.setType(parseValidationType(reader.getValue()));
                        break;
                    case 98:
                        validation.allowBlank = reader.getBooleanValue();
                        break;
                    case 99:
                        validation.setError(reader.getValue());
                        break;
                    case 100:
                        validation.setErrorStyle(parseValidationSeverity(reader.getValue()));
                        break;
                    case 101:
                        validation.setErrorTitle(reader.getValue());
                        break;
                    case 102:
                        validation.setPrompt(reader.getValue());
                        break;
                    case 103:
                        validation.setPromptTitle(reader.getValue());
                        break;
                    case 104:
                        validation.suppressDropDown = reader.getBooleanValue();
                        break;
                    case 105:
                        // These two attributes are read and dropped.
                        reader.getValue();
                        break;
                    case 106:
                        reader.getValue();
                        break;
                    }
                }
                for (Iterator children = reader.elements().iterator();
                     children.hasNext(); ) {
                    element = (PartElement) children.next();
                    switch (EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
                    case 72:
                        // Validation formulas are read with a 0,0 anchor, unlike conditional
                        // formats, which use their first range's top-left cell.
                        validation.setFormula1(reader.getValue(), 0, 0);
                        break;
                    case 73:
                        validation.setFormula2(reader.getValue(), 0, 0);
                        break;
                    }
                }

                // The validation is added once all its attributes and formulas are read.
                sheet.addDataValidation(validation);
                break;
            }
        }
    }


    /**
     * Loads the legacy drawing named by the element's r:id, then the sheet's comments part if one
     * is related.
     */
    private void readCommentsPart(ElementReader reader, SheetModel sheet, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attribute = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 73:
                String commentRelUri = reader.getValue();
                // The r:id is turned into the part path through the sheet's relationships.
                commentRelUri = relationships.getTargetById(commentRelUri);
                // The legacy drawing is loaded with the comment flag set, then the comments part.
                DrawingLoader.load(pkg, sheet, commentRelUri, true);
                // The comments part is found by relationship type, not by id; without one,
                // removeSpecialEntries is called on the sheet.
                String link = relationships.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
                if (link != null) {
                    DrawingLoader.load(pkg, sheet, link, this);
                } else {
                    sheet.removeSpecialEntries();
                }
                break;
            }
        }
    }


    /**
     * Loads the header and footer legacy drawing with the comment flag off.
     */
    private void readDrawingPart(ElementReader reader, SheetModel sheet, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attribute = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 73:
                String drawingRelUri = reader.getValue();
                drawingRelUri = relationships.getTargetById(drawingRelUri);
                DrawingLoader.load(pkg, sheet, drawingRelUri, false);
                break;
            }
        }
    }


    /**
     * Loads the drawing part named by the element's r:id.
     */
    private void readPartReference(ElementReader reader, SheetModel sheet, Relationships relationships)
            throws XmlException, BookException {
        for (Iterator attrIterator = reader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attribute = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 73:
                String drawingRelUri = reader.getValue();
                drawingRelUri = relationships.getTargetById(drawingRelUri);
                DrawingLoader.load(pkg, sheet, drawingRelUri);
                break;
            }
        }
    }


    /**
     * Writes the sheetProtection attributes over the defaults set by applyDefaultFlags.
     */
    private void readSheetProtection(SheetModel sheet, ElementReader xmlReader)
            throws XmlException, BookException {
        boolean objectsGiven = false;
        boolean scenariosGiven = false;
        // Only attributes present change a flag; the others keep the defaults.
        SheetModel.SheetProtection listener = sheet.createCalcState();
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
            PartAttribute attr = (PartAttribute)attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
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
                // objectsGiven and scenariosGiven record only that the objects and scenarios attributes
                // were present; their values go straight to the listener.
                objectsGiven = true;
                // The value read goes straight into the protection object.
                listener.setObjects(xmlReader.getBooleanValue());
                break;
            case 117:
                // The password hash is kept as the hex text of the attribute.
                listener.setPassword(xmlReader.getValue());
                break;
            case 118:
                listener.setPivotTables(xmlReader.getBooleanValue());
                break;
            case 119:
                scenariosGiven = true;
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
            // For sheet="1" with no objects attribute, objects become false although the default
            // was true.
            if (objectsGiven == false) {
                listener.setObjects(false);
            }
            if (scenariosGiven == false) {
                listener.setScenarios(false);
            }
        }
    }


    /**
     * A child element is either kept whole as raw XML or read into one control entry from its
     * relationship id, name and shape id.
     */
    private void readControls(SheetModel sheet, ElementReader xmlReader, Relationships relationships)
            throws XmlException, BookException {
        // Two kinds of child element are handled; any other is skipped.
        for (Iterator elements = xmlReader.elements().iterator();
             elements.hasNext();) {
            PartElement e = (PartElement)elements.next();
            switch (EnumSwitchMaps.worksheetElementOrdinals[e.ordinal()]) {
            case 75:
                HashMap map = new HashMap();
                // readRawXml returns the element as text and collects relationship ids into map,
                // whose keys become extra control entries.
                String rawXml = xmlReader.readRawXml(elements, map);
                XmlReaderBase.ControlEntry rawControl = new XmlReaderBase.ControlEntry();
                rawControl.xml = rawXml;
                sheet.getListObjects().add(rawControl);
                // This marks the sheet as carrying controls kept as raw XML.
                sheet.setHasControls(true);
                // Each collected id becomes a control entry carrying its relationship.
                for (String cid : (Set<String>)map.keySet()) {
                    XmlReaderBase.ControlEntry control = new XmlReaderBase.ControlEntry();
                    control.rId = cid;
                    control.target = relationships.getRelationship(control.rId);
                    sheet.getListObjects().add(control);
                }
                break;
            case 76:
                // The relationship id, name and shape id fill one control entry added to the
                // sheet.
                XmlReaderBase.ControlEntry control = new XmlReaderBase.ControlEntry();
                for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext();) {
                    PartAttribute attr = (PartAttribute)attrIterator.next();
                    switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
                    case 73:
                        control.rId = xmlReader.getValue();
                        control.target = relationships.getRelationship(control.rId);
                        break;
                    case 124:
                        control.name = xmlReader.getValue();
                        break;
                    case 125:
                        control.shapeId = xmlReader.getIntValue();
                        break;
                    }
                }
                sheet.getListObjects().add(control);
                break;
            }
        }
    }


    /**
     * Reads the sheet's table parts unless the sheet already holds as many tables as the element's
     * count.
     */
    private void readTableParts(SheetModel sheet, ElementReader xmlReader, Relationships relationships)
        throws XmlException, BookException, IOException {
        int count = 0;
        int tableCount = sheet.getTables().getCount();
        Workbook book = workbook;
        for (Iterator attrIterator = xmlReader.attributes().iterator(); attrIterator.hasNext(); ) {
            PartAttribute worksheetAttribute = (PartAttribute) attrIterator.next();
            switch (EnumSwitchMaps.worksheetAttrOrdinals[worksheetAttribute.ordinal()]) {
            case 79:
                count = xmlReader.getIntValue();
                break;
            }
        }
        // The first pass's loadTables has usually loaded them already: count 2 with two tables
        // present returns here, and an absent count returns only when the sheet has no tables.
        if(count == tableCount) {
            return;
        }
        for (Iterator elements = xmlReader.elements().iterator();
             elements.hasNext(); ) {
            PartElement worksheetElement = (PartElement) elements.next();
            String path;
            switch (EnumSwitchMaps.worksheetElementOrdinals[worksheetElement.ordinal()]) {
            case 77:
                for (Iterator attrIterator2 = xmlReader.attributes().iterator(); attrIterator2.hasNext(); ) {
                    PartAttribute worksheetAttribute2 = (PartAttribute) attrIterator2.next();
                    switch (EnumSwitchMaps.worksheetAttrOrdinals[worksheetAttribute2.ordinal()]) {
                    case 73:
                        path = xmlReader.getValue();
                        // The r:id's target is resolved against "xl/worksheets/".
                        path = resolvePath("xl/worksheets/",
                            relationships.getRelationship(path).getTarget());
                        String fileName = XlsxReader.getRelationshipPath(path);
                        // The table's own relationships come from the rels part beside it.
                        Hashtable tableRelationships = readRelationships("/" + fileName).getTable();
                        InputStream tablePartStream = pkg.getInputStream("/" + path);
                        // A table part missing from the package is skipped.
                        if (tablePartStream != null) {
                            TablePartReader reader = new TablePartReader();
                            reader.readTablePart(tablePartStream, book, sheet, tableRelationships, tableStylesByName);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }


    /**
     * Reads an external link part and returns the target of its last externalBook, or null when it
     * has none.
     */
    private String parseWorkbookPart(String startPart, Relationships refResolver) throws BookException, XmlException, IOException {
        ElementReader xr = null;
        String linkPath = null;
        try {
            Workbook book = this.workbook;
            CalcEngine eng = book.getCalcEngine();
            //build reader
            InputStream stream = pkg.openEntry(startPart);
            XmlReaderFactory xb = new XmlReaderFactory();
            XmlMapping nsm = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            nsm.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            nsm.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            xr = xb.build(nsm, PartElement.class, PartAttribute.class, stream, book.getContext());

            for (Object el : xr.getElements()) {
                switch ((PartElement) el) {
                case externalBook:
                    // Each externalBook is attached to the calc engine as it is read.
                    linkPath = parseWorkbookContent(xr, book, eng, refResolver);
                    break;
                }
            }

        } finally {
            // The reader is closed in every case, and a failure to close it is ignored.
            try {
                if (xr != null) {
                    xr.close();
                }
            } catch (Exception e) {
            }

        }
        return linkPath;
    }


    /**
     * Reads an external book element and attaches it to the calc engine.
     */
    private String parseWorkbookContent(ElementReader xs, Workbook book, CalcEngine eng,
            Relationships refResolver) throws XmlException, BookException {
        // The builder collects the part path, sheet names and defined names of one external book.
        ExternalLink.Builder cb = eng.getContext().createBuilder();
        ArrayList<String> valueList = new ArrayList<String>();
        ArrayList<String> nameList = new ArrayList<String>();

        String startPart = null;
        for (Object attr : xs.getAttributes()) {
            switch ((PartAttribute) attr) {
            case r_id:
                // The r:id is resolved through the link part's own relationships; without an r:id
                // startPart stays null.
                startPart = refResolver.getTarget(xs.getText());
                break;
            }
        }
        for (Object el : xs.getElements()) {
            switch ((PartElement) el) {
            case sheetNames:
                // Sheet names and defined names are collected in document order.
                readValueList(xs, valueList);
                break;
            case definedNames:
                readNameList(xs, nameList);
                break;
            }
        }
        if (pkg.getBasePath() != null && !startPart.startsWith("/")) {
        }

        cb.setPartPath(startPart);
        cb.setValues(valueList);
        // The names are set together with this book's own sheet names.
        cb.setNames(book.getSheetNames(), nameList);
        // The built link is attached to the calc engine for this book.
        eng.attach(cb.build(), book);

        return startPart;
    }


    /**
     * Adds the val of each sheetName in document order.
     */
    private void readValueList(ElementReader xs, ArrayList<String> valueList) throws XmlException, BookException {
        Iterator<?> it = xs.getElements().iterator();
        while (it.hasNext()) {
            Object obj = it.next();

            switch ((PartElement) obj) {
            case sheetName:
                for (Object at : xs.getAttributes()) {
                    switch ((PartAttribute) at) {
                    case val:
                        valueList.add(xs.getText());
                        break;

                    }
                }
                break;

            }
        }
    }


    /**
     * Adds the name of each definedName in document order.
     */
    private void readNameList(ElementReader xs, ArrayList<String> nameList) throws XmlException, BookException {
        Iterator<?> it = xs.getElements().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            switch ((PartElement) obj) {
            case definedName:
                for (Object at : xs.getAttributes()) {
                    switch ((PartAttribute) at) {
                    case name:
                        nameList.add(xs.getText());
                        break;
                    }
                }
                break;
            }
        }
    }


    /** Reads the document properties of the package (core, extended and custom) into the book. */
    public void readDocumentProperties() {
        // Same as the last step of read(), and it also skips everything when the book's
        // docPropParsing flag is off.
        loadDocumentProperties();
    }

    /**
     * Read all document properties
     */
    private void loadDocumentProperties() {
        Workbook book = this.workbook;
        // With the flag off no property part is opened.
        if (!book.docPropParsing)
            return;
        // Core, extended and custom properties are read in that order, each from its own part.
        loadCoreProperties();
        loadAppProperties();
        loadCustomProperties();
    }


    /**
     * Loads custom properties
     */
    private void loadCustomProperties() {
        ElementReader xr = null;
        try {
            Workbook book = this.workbook;
            //build reader
            InputStream stream = pkg.openEntry("/docProps/custom.xml");
            if (stream == null) {
                return;
            }
            XmlReaderFactory xb = new XmlReaderFactory();
            XmlMapping nsm = new XmlMapping("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
            nsm.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            nsm.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
            nsm.addPrefix("dcterms", "http://purl.org/dc/terms/");
            nsm.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
            nsm.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            nsm.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

            xr = xb.build(nsm, DocPropsElement.class, NameAttribute.class, stream, book.getContext());
            // getPageSettings gives the book's custom property set, which every property read here
            // goes into.
            CustomPropertySet props= book.getPageSettings();

            for (Object el : xr.getElements()) {
                switch ((DocPropsElement) el) {
                case property:
                    readCustomProperties(xr, props);
                    break;
                default:
                    // Elements other than property are reported and skipped.
                    System.out.println("core element need to be handled");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (xr != null) {
                    xr.close();
                }
            } catch (Exception e) {
            }

        }

    }


    /**
     * Adds one property named by the element's name attribute, then types it from its value
     * element.
     */
    public void readCustomProperties(ElementReader xs, CustomPropertySet props) throws XmlException {
        String name = null;
        Property2 prop = null;
        // The property exists only once its name attribute is read, and the value cases below
        // write into it.
        for (Object attr : xs.getAttributes()) {
            switch ((NameAttribute) attr) {
            case name:
                name = xs.getText();
                prop = props.addProperty(name);
                break;
            }
        }
        for (Object el : xs.getElements()) {
            switch ((DocPropsElement) el) {
            case vt_lpwstr:
            case vt_lpstr:
                // Both string kinds are stored as String with their raw text.
                prop.setType(VariantType.String);
                prop.setRawValue(xs.getText());
                break;
            case vt_filetime:
                prop.setType(VariantType.DateTime);
                // A file time is parsed by parseDateTime, which gives null for text it cannot
                // read.
                prop.setValue(parseDateTime(xs.getText()));
                break;
            case vt_r8:
                prop.setType(VariantType.Double);
                prop.setValue(xs.getDouble());
                break;
            case vt_i4:
                prop.setType(VariantType.Int32);
                // A 4-byte integer is kept as a raw value, a plain int through setValue.
                prop.setRawValue(xs.getInt());
                break;
            case vt_int:
                prop.setType(VariantType.Int);
                prop.setValue(xs.getInt());
                break;
            case vt_bool:
                prop.setType(VariantType.Bool);
                prop.setValue(xs.getBoolean());
                break;
            }
        }
    }


    /**
     * Loads core properties
     */
    private void loadCoreProperties() {
        ElementReader xr = null;
        try {
            Workbook book = this.workbook;
            //build reader
            InputStream stream = pkg.openEntry("/docProps/core.xml");
            // Without the part nothing is read.
            if (stream == null) {
                return;
            }
            XmlReaderFactory xb = new XmlReaderFactory();
            XmlMapping nsm = new XmlMapping(
                    "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            nsm.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            nsm.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
            nsm.addPrefix("dcterms", "http://purl.org/dc/terms/");
            nsm.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
            nsm.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            nsm.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

            xr = xb.build(nsm, DocPropsElement.class, NameAttribute.class, stream, book.getContext());
            // Core and extended properties share the same built-in property set.
            BuiltInPropertySet props = book.getPrintSettings();

            for (Object el : xr.getElements()) {
                switch ((DocPropsElement) el) {
                case cp_category:
                    props.setCategory(xr.getText());
                    break;
                case dcterms_created:
                    // The three date properties go through parseDateTime, which gives null for
                    // unreadable text.
                    props.setCreationDate(parseDateTime(xr.getText()));
                    break;
                case dc_creator:
                    props.setAuthor(xr.getText());
                    break;
                case dc_description:
                    props.setComments(xr.getText());
                    break;
                case cp_keywords:
                    props.setKeywords(xr.getText());
                    break;
                case cp_lastModifiedBy:
                    props.setLastAuthor(xr.getText());
                    break;
                case cp_lastPrinted:
                    props.setLastPrinted(parseDateTime(xr.getText()));
                    break;
                case dcterms_modified:
                    props.setLastSaveDate(parseDateTime(xr.getText()));
                    break;
                case dc_subject:
                    props.setSubject(xr.getText());
                    break;
                case dc_title:
                    props.setTitle(xr.getText());
                    break;
                default:
                    // Elements not listed are reported and skipped; a failure in this method is
                    // swallowed without a trace.
                    System.out.println("core element need to be handled");
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (xr != null) {
                    xr.close();
                }
            } catch (Exception e) {
            }

        }
    }


    /**
     * Loads App specific properties
     */
    private void loadAppProperties() {
        ElementReader xr = null;
        try {
            Workbook book = this.workbook;
            //build reader
            InputStream stream = pkg.openEntry("/docProps/app.xml");
            // Without the part nothing is read.
            if (stream == null) {
                return;
            }
            XmlReaderFactory xb = new XmlReaderFactory();
            XmlMapping nsm = new XmlMapping(
                    "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
            nsm.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            nsm.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
            nsm.addPrefix("dcterms", "http://purl.org/dc/terms/");
            nsm.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
            nsm.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            nsm.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

            xr = xb.build(nsm, DocPropsElement.class, NameAttribute.class, stream, book.getContext());
            // The same built-in set as the core properties, so extended values sit beside them.
            BuiltInPropertySet props = book.getPrintSettings();

            for (Object el : xr.getElements()) {
                switch ((DocPropsElement) el) {
                case Application:
                    props.setApplicationName(xr.getText());
                    break;
                case Characters:
                    props.setCharCount(xr.getInt());
                    break;
                case Company:
                    props.setCompany(xr.getText());
                    break;
                case Lines:
                    props.setLineCount(xr.getInt());
                    break;
                case Manager:
                    props.setManager(xr.getText());
                    break;
                case MMClips:
                    props.setMultimediaClipCount(xr.getInt());
                    break;
                case Notes:
                    props.setNoteCount(xr.getInt());
                    break;
                case Pages:
                    props.setPageCount(xr.getInt());
                    break;
                case Paragraphs:
                    props.setParagraphCount(xr.getInt());
                    break;
                case PresentationFormat:
                    props.setPresentationTarget(xr.getText());
                    break;
                case Template:
                    props.setTemplate(xr.getText());
                    break;
                case TotalTime:
                    // minutes, kept in milliseconds: a length of time, not a date to move from the 1601 epoch to 1970
                    props.setEditTime(60000 * xr.getInt());
                    // For example TotalTime 5 gives 300000.
                    break;
                case Words:
                    props.setWordCount(xr.getInt());
                    break;
                case HyperlinkBase:
                    // The hyperlink base is stored as a custom string property, not in the
                    // built-in set.
                    Property2 linkBase = book
                            .getPageSettings()
                            .addProperty("_PID_LINKBASE");
                    linkBase.setType(VariantType.String);
                    linkBase.setRawValue(xr.getText());
                    break;
                case DocSecurity:
                    props.docSecurity = xr.getInt();
                    break;
                case ScaleCrop:
                    props.scaleCrop = xr.getBoolean();
                    break;
                case HeadingPairs:
                    // Both vectors are read as whole values and kept as they come.
                    props.headingPairs = xr.readVector(null, new HashMap<String, Object>());
                    break;
                case TitlesOfParts:
                    props.titlesOfParts = xr.readVector(null, new HashMap<String, Object>());
                    break;
                case LinksUpToDate:
                    props.linksUpToDate = xr.getBoolean();
                    break;
                case SharedDoc:
                    props.sharedDocument = xr.getBoolean();
                    break;
                case HyperlinksChanged:
                    props.hyperlinksChanged = xr.getBoolean();
                    break;
                case AppVersion:
                    props.appVersion = xr.getText();
                    break;
                default:
                    System.out.println("app element need to be handled");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (xr != null) {
                    xr.close();
                }
            } catch (Exception e) {
            }

        }
    }


    /**
     * Parses a UTC timestamp with whole seconds, then one with milliseconds, and returns null when
     * neither form fits.
     */
    private Date parseDateTime(String value) {
        Date date = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Z is UTC, not the zone the book is read in
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // Text that does not match this form falls to the millisecond form below.
            date = format.parse(value);
        } catch (Throwable firstFailure) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                // When both forms fail, both stack traces are printed and null is returned.
                date = format.parse(value);
            } catch (Throwable t) {
                t.printStackTrace();
                firstFailure.printStackTrace();
            }

        }
        return date;
    }
}
