package com.selnotia.sheet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.selnotia.edit.EditContext;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.engine.CellFormat;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;
import com.selnotia.engine.SheetTemplate;
import com.selnotia.formula.SheetRef;
import com.selnotia.opc.DomUtil;
import com.selnotia.opc.PackageFile;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlNamespace;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderBuilder;

public class WorkbookReader2 extends StyleRegistry {

    private Workbook workbook;
    private Lexer tempRef;

    private HashMap numFormats;
    private HashMap cellFormatMap;
    private ArrayList columnStyles;
    private ArrayList defaultStyles;

    private ArrayList cellXfList;
    private ArrayList borderEntries;
    private ArrayList cellFormatList;
    private ArrayList sharedStrings;
    private ArrayList cellStyles;
    private HashMap formulaMap;
    private boolean loaded = false;
    private ThemeColorScheme buffer;
    private PivotCacheReader sheetReader;
    private CellRangeHolder[] contexts;

    private int activeTab;
    
    /**
     * @param workbookPart package to read from
     * @param book         engine that owns the workbook
     */
    public WorkbookReader2(PackageFile workbookPart, SheetEngine book) {
        super(workbookPart, book);
        workbook = book.getWorkbook();
        buffer = new ThemeColorScheme();
        sharedStrings = new ArrayList();
        defaultStyles = new ArrayList();
        cellXfList = new ArrayList();
        borderEntries = new ArrayList();
        columnStyles = new ArrayList();
        cellFormatList = new ArrayList();
        numFormats = new HashMap();
        cellFormatMap = new HashMap();
        formulaMap = new HashMap();
        tempRef = new Lexer(workbook.context);
    }


    @Override
    public TableStyleEntry getSheet(int xfBase) {
        return (TableStyleEntry) (cellFormatList.get(xfBase));
    }

    /**
     * The local cache comes first. An xf of -1 means no format and gives null; any other xf not
     * cached is looked up in the workbook.
     */
    @Override
    public CellFormat getCellFormat(int xf) {
        CellFormat format = ((CellFormat) cellFormatMap.get(xf));
        if (format != null)
            return (format);
        if (xf != -1)
            return workbook.getBoolAt(xf);
        return null;
    }

    /**
     * Like getCellFormat, but builds and caches a format from the formula text when none is
     * cached. An xf of -1 or null text goes to the workbook lookup without creating anything.
     */
    public CellFormat getOrAddString(int xf, String stringFormula) {
        CellFormat format = ((CellFormat) cellFormatMap.get(xf));
        if (format != null)
            return (format);
        if (xf == -1 || stringFormula == null)
            return (workbook.getBoolAt(xf));

        CellFormat created = new CellFormat();
        ParseOptions options = workbook.getParserContext().getParseOptions(1073741825);
        created.setup(workbook.getParserContext(), new Lexer(workbook.getParserContext(), new ArrayFormula(stringFormula)), null, options);
        // The value returned by addFormat is what gets cached under xf, so later calls for the
        // same xf reuse it.
        format = workbook.addFormat(created);

        cellFormatMap.put(xf, format);
        return (format);
    }

    @Override
    public void readPackage() {
        try {
            loadTheme();
            readStyles();
            readSharedStrings();
            readSheets();
            readDocumentProperties();
            workbook.fireChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Document document = null;
    /**
     * A missing or unreadable theme is ignored and the default ThemeColorScheme stays in use.
     */
    private void loadTheme() {
        try {
            document = DomUtil.parse(packageAccess.getStream("/xl/theme/theme1.xml"));
            Element documentElement = document.getDocumentElement();

            //1. Open in  ThemeColorScheme
            InputStream packageStream = packageAccess.getStream("/xl/theme/theme1.xml");
            if (packageStream != null) {
                buffer.loadFromStream(packageStream);
                //2. Transformer -> convert to String
                StringWriter outWriter = new StringWriter();
                try {
                    // The parsed theme is serialized back to text for the workbook. If
                    // serialization fails, the colour scheme loaded above is still kept.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.transform(new DOMSource(documentElement), new StreamResult(outWriter));
                    String documentText = outWriter.toString();
                    //3. Store in Workbook
                    workbook.setThemeXml(documentText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
    }
    @Override
    public ThemeColorScheme getTheme() {
        return (buffer);
    }

    /**
     * Maps a border style name, ignoring case, to its index; for example, "mediumDashed" gives 8.
     * A null or "none" gives 0, and a name not in the table makes parseInt throw.
     */
    private static int parseBorderStyle(String s) {
        if (s != null && !s.equalsIgnoreCase("none")) {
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
            return (Integer.parseInt((String) hm.get(s.toLowerCase())));
        }
        return (0);
    }

    /**
     * A cell span paired with the sheet it belongs to.
     */
    private static final class CellRangeHolder extends CellSpan {
        final SheetRef sheet;

        CellRangeHolder(
                SheetRef Sheet, CellSpan cra) {
            super(cra);
            sheet = Sheet;
        }
    }

    /**
     * Sheets are read in two passes. The first pass creates every sheet from workbook.xml while
     * skipping definedNames, then loads each worksheet; the second pass reads only definedNames,
     * so names can refer to sheets that already exist, and then loads each worksheet again with
     * the flag cleared. Formulas are applied last, after both passes.
     */
    private void readSheets() throws BookException, IOException, XmlException, SAXException, ParserConfigurationException {
        Hashtable relations = null;

        relations = readDefinedFileLinks();

//      read sheets
        boolean getSheetRef = true;
        Workbook book = workbook;

        String[] worksheetRefs = readWorkbookSheets(relations, getSheetRef);

        // Worksheet paths and sheets are matched by position, so path i is loaded into the sheet
        // at index i.
        for (int i = 0; i < worksheetRefs.length; i++) {
            SheetImpl o_sheet = book.getSheetAt(i);
            readWorksheet(worksheetRefs[i], o_sheet, getSheetRef);
        }

//      read defined names, then the worksheets again
        getSheetRef = false;
        readWorkbookSheets(relations, getSheetRef);
        for (int i = 0; i < worksheetRefs.length; i++) {
            SheetImpl o_sheet = book.getSheetAt(i);
            readWorksheet(worksheetRefs[i], o_sheet, getSheetRef);
        }

        applyPendingFormulas();

        book.copyNodes(book.getFormulaEngine());
        
        book.refreshNodes();
    }

    
    /**
     * Applies the formulas deferred in cellStyles once every sheet exists. A formula that fails to
     * build is skipped and the rest still load.
     */
    private void applyPendingFormulas() throws BookException, IOException, XmlException, SAXException, ParserConfigurationException {
        // Formulas are parsed once all sheets have been loaded.
        if (cellStyles == null || cellStyles.size() <= 0)
            return;
        
        Workbook book = workbook;

        final TableRefResolver xlsxResolver = new TableRefResolver(book);

        for (int i = 0; i < cellStyles.size(); i++) {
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
                Cell cell =
                        buildFormulaCell(book, sheet, xlsxResolver, formula, row, col);
            }
            catch (Exception e)
            {
                // unexpected exception
                continue;
            }
        }
        
        // The resolver is cleared only after every deferred formula has been processed.
        xlsxResolver.clear();
    }
    
    /**
     * With tables present, structured references are resolved while parsing; without them, the
     * resolver rewrites the formula text first and the result is parsed normally.
     */
    private Cell buildFormulaCell(Workbook book, SheetImpl sheet, TableRefResolver xlsxResolver, String formulaStr,
                                                                            int row, int col) throws FormulaException
    {
        Sheet2 m = book.getParserContext();
        boolean xlsx = xlsxResolver.hasTables();
        Lexer ref = null;
        CellAnchor cp = null;
        
        // The borrowed lexer is always returned in the finally block, even when parsing throws.
        Lexer ref0 = m.borrowLexer();
        FormulaEvaluator parser = book.getFormulaEvaluator();
                    
        try
        {
            if(xlsx)                
            {                                                
                ref0.setText(formulaStr);
                
                // convert formula kept in ref0   
                cp = parser.parseWithTables(ref0, xlsxResolver, book, sheet, row, col, 4206592,
                            null, 
                            m.getParseOptions(1073741828));
            }
            else
            {
                // let the resolver rewrite the formula text first
                ref = m.tokenize(formulaStr);
                formulaStr = xlsxResolver.resolve(ref, row, col);
                m.release(ref);
                ref = null;
                                 
                ref0.setText(formulaStr);
                cp = parser.parse(ref0, book, sheet, row, col, 4206592,
                            null, 
                            m.getParseOptions(1073741828));
            }
        }
        finally 
        {        
            m.release(ref0);
        }
        
        // The old cell is looked up before createCell so its attributes can be copied onto the new
        // formula cell.
        Cell oldCell = sheet.getRow(row).getCell(col);

        Cell cell = sheet.createCell(row, col, false, true, false);
        cell.setFormula(cp);
        
        if (oldCell != null)
        {
            //copy old attrs
            cell.copyAttributes(oldCell);
        }
        
        return cell; 
    }

    /**
     * Scans the workbook relationships for VBA, connections and XML map parts. It returns every
     * relationship keyed by id, or null on failure.
     */
    private Hashtable readDefinedFileLinks() {
        Workbook book = workbook;
        // Cleared first so a workbook without a VBA relationship ends up with no project.
        book.vbaProject = null;

        try {
            Relationships rels = readRelationships("/xl/_rels/workbook.xml.rels");
            Hashtable publicRels = rels.toHashtable();
            for (Enumeration all = publicRels.keys(); all.hasMoreElements();) {
                String rKey = (String) all.nextElement();
                Relationship r = (Relationship) publicRels.get(rKey);
                String type = r.getType();

                if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                    String refName = r.getTarget();
                    // Relative VBA targets are taken as relative to /xl/; for example,
                    // "vbaProject.bin" becomes "/xl/vbaProject.bin".
                    if (!refName.startsWith("/xl/")) {
                        refName = "/xl/" + refName;
                    }
                    ZipEntry file = packageAccess.getEntry(refName);
                    InputStream fis = packageAccess.getStream(refName);
                    int size = fis.available();
                    byte[] data = new byte[size];
                    int count = 0;
                    int readBytes = 0;
                    // Reads until the buffer is full or the stream reports no more bytes.
                    while ((count = fis.read(data, readBytes, size - readBytes)) > 0)
                        readBytes += count;
                    book.vbaProject = new StyleRegistry.BinaryPart(file.getName(), data);
                } else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
                    r.isExternal();
                    // Connections and XML map targets are stored as written, without the /xl/
                    // prefix added for VBA.
                    book.connectionsTarget = r.getTarget();
				} else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
					r.isExternal();
					book.xmlMapsTarget = r.getTarget();
				}
            }
            return publicRels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (null);
    }
    /**
     * Missing or unrecognised states count as visible (0); hidden is 1 and veryHidden is 2.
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
        Relationships relationshipList = new Relationships();
        Workbook book = workbook;
        XmlReader reader = null;
        
        try {
            InputStream bookInputStream = packageAccess.getStream(path);
            if (bookInputStream == null)
                return relationshipList;
            
            reader = new XmlReaderBuilder().open(
                new XmlNamespace("http://schemas.openxmlformats.org/package/2006/relationships"),
                RelationshipElement.class, RelationshipAttribute.class,
                (InputStream) bookInputStream, book.context);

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

                        // A relationship counts as external only when TargetMode is "External",
                        // ignoring case; a missing TargetMode means internal.
                        if (targetMode != null)
                            isExternal = targetMode.equalsIgnoreCase("External");
                        Relationship r = new Relationship(target, type, id, isExternal);
                        relationshipList.add(id, r);
                        break;
                }
            }
        } catch (Exception exp) {
        } finally {
            try
            {if (reader != null) reader.close();
            }catch(Exception e){}
        }
        return relationshipList;
    }

    private String[] readWorkbookSheets(Hashtable relations, boolean getPseudoReferences) {
        int size = relations.size();
        ArrayList sheets = new ArrayList();
        Workbook book = workbook;
        // Only the first pass resets activeTab and cachedSheetData; the definedNames pass keeps
        // what the first pass set.
        if (getPseudoReferences) {
            activeTab = 0;
            cachedSheetData = null;
        }

        XmlReader reader = null;
        try {
            InputStream bookInputStream = packageAccess.getStream("/xl/workbook.xml");
            XmlReaderBuilder builder = new XmlReaderBuilder();
            XmlNamespace main = new XmlNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            main.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            main.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");            
            reader = builder.open(main, WorkbookElement.class, WorkbookAttribute.class,
                    (InputStream) bookInputStream, book.context);            

            for (Iterator rootElements = reader.elements().iterator(); rootElements.hasNext();) {
                WorkbookElement rootElement = (WorkbookElement) rootElements.next();

                //ignore definedNames
                if(getPseudoReferences && (rootElement == WorkbookElement.definedNames))
                    continue;
                
                //only defined names  
                if(!getPseudoReferences && !(rootElement == WorkbookElement.definedNames))
                    continue;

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
                        int sheetIndex = 0;
                        Iterable alls = reader.children(WorkbookElement.sheet);
                        for (Iterator sheetElements = alls.iterator(); sheetElements.hasNext();) {
                            sheetElements.next();
                            String sheetName = null;
                            String sSheetId = null;
                            String sheetIdStr = null;
                            String id = null;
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
                            // A sheet element with no sheetId attribute makes parseInt throw, and
                            // the whole read then ends in the catch below with a null result.
                            int sheetId = Integer.parseInt(sheetIdStr) - 1;
                            int sheetState = parseSheetState(sSheetId);                            
                            if ((id != null) && (id.length() != 0)) {
                                Relationship r = (Relationship) relations.get(id);
                                // The path is added whenever the sheet has a relationship id, but
                                // a sheet is inserted only when that relationship has a type.
                                sheets.add("/" + resolvePath("xl/", r.getTarget()));
                                SheetImpl o_sheet = null;
                                
                                String worksheetType = r.getType();                                
                                if (worksheetType != null)
                                {                                    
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
                        readExternalReferences(reader, book);
                        break;
                    case definedNames:
                        readDefinedNames(reader, book, relations);
                        break;
                    case calcPr:
                        readCalcPr(reader, book);
                        break;
                    case pivotCaches:
                        sheetReader = new PivotCacheReader(this, book);
                        readPivotCaches(reader, book, relations);
                        break;
                }
			}
        } catch (Exception e) {
            // Any failure gives null rather than a partial list of paths.
            e.printStackTrace();
            sheets = null;
        } finally {
			try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
			}
        }
        return (sheets != null) ? (String[]) sheets.toArray(new String[sheets.size()]) : null;
    }

    private void readCalcPr(XmlReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        Workbook.CalcSettings calc = book.getCalcSettings();
        for (Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch (attribute) {
                case calcId:
                    calc.calcId = reader.intValue();
                    break;
                case calcOnSave:
                    // calcOnSave is kept both in the calc settings and on the workbook itself.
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
     * Version fields are kept as the raw attribute strings.
     */
    private void readFileVersion(XmlReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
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

    private void readWorkbookProperties(XmlReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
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
     * Each workbookView starts from fixed defaults, so an attribute missing from one view never
     * carries over from an earlier view. setWindowBounds is called once per view.
     */
    private void readWorkbookViews(XmlReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
        for (Iterator views = reader.children(WorkbookElement.workbookView).iterator(); views.hasNext();) {
            // Reset per view, so a view without activeTab reports tab 0.
            activeTab = 0;
            int firstSheet = 0;
            boolean minimized = false;
            boolean showSheetTabs = true;
            int tabRatio = 600;
            int reserved = 0;
            int windowHeight = 100;
            int windowWidth = 100;
            int xWindow = 0;
            int yWindow = 0;
            views.next();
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
     * Protection is applied only when at least one lock flag is set; otherwise a password on its
     * own is ignored.
     */
    private void readWorkbookProtection(XmlReader reader, Workbook book) throws XmlException, BookException, FileNotFoundException {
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
                case workbookPassword:
                    // the password hash is written in hex
                    password = (int) Long.parseLong(reader.value(), 16);
                    break;
                default:
                    break;
            }
        }
        if (lockStructure || lockWindows) {
            // lockStructure sets the top bit (Integer.MIN_VALUE) and lockWindows sets bit 30; both
            // can be set together.
            book.setProtection(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
            book.protectionPassword = (short) password;
        }
    }
    
    public enum RelationshipElement {
        Relationship;
    }

    public enum RelationshipAttribute {
        Type, Id, Target, TargetMode;
    }

    public enum WorkbookElement {
        workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet,
        workbookProtection, definedNames, definedName, calcPr, externalReferences,
        externalReference, pivotCaches, pivotCache
    }
    
    public enum WorkbookAttribute {
        appName, lastEdited, lowestEdited, rupBuild, codeName,
        name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs, tabRatio,
        windowHeight, windowWidth, xWindow, yWindow,
        lockStructure, lockWindows, workbookPassword,
        localSheetId, hidden, function, functionGroupId, vbProcedure,
        cacheId,
        calcId, calcMode, refMode, calcOnSave, concurrentCalc
    }

    public enum StyleAttribute {
        // numFmts
        numFmtId, formatCode, 
        // fonts
        count,
        // border
        diagonalDown, diagonalUp, outline,
        // color
        style,
        // fills
        patternType,
        val,
        // cellXfs
        applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId,
        pivotButton,
        quotePrefix,
        xfId,
        // cellStyles
        name, builtinId, iLevel, hidden, customBuiltin,
        // alignment
        horizontal, indent, justifyLastLine, readingOrder, relativeIndent, 
        shrinkToFit, textRotation, vertical, wrapText,
        // protection
        locked,
        // colors
        rgb,
        type,
        top,
        bottom,
        left,
        right,
        degree,
        // dxf
        dxfId,
        defaultPivotStyle, defaultTableStyle,
        
        pivot,
        
        size,
       
    }
    
    public enum DocPropsElement {
        // summary strings
        cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted,
        dcterms_modified, dc_subject, dc_title,
        // docProp summary
        Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
        Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs,
        PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop,
        HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
    }

    public enum NameAttribute {
        name;
    }

    /**
     * The position and text of one formula held back until all sheets are loaded, then built by
     * applyPendingFormulas.
     */
    private class FormulaError {
        int sheetIndex;
        int row;
        int column;
        String text;

        FormulaError(int sheetIndex, int row, int column, String text) {
            this.sheetIndex = sheetIndex;
            this.row = row;
            this.column = column;
            this.text = text;
        }
    }
}
