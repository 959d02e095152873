package com.selnotia.sheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.selnotia.core.WorkbookException;
import com.selnotia.formula.Formula;
import com.selnotia.opc.Relation;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlUtil;
import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.sheet.pivot.PivotRange;
import com.selnotia.sheet.pivot.PivotSheet;
import com.selnotia.pivot.PivotTableReader;
import com.selnotia.xml.ElementStream;
import com.selnotia.xml.ElementStreamFactory;
import com.selnotia.xml.NamespaceMap;
import com.selnotia.xml.XmlReadException;

public class WorkbookReader2 extends StyleRegistry
{
  private ArrayList borderEntries;
  private HashMap formulaMap;
  /**
   * Pairs a cell span with the formula it belongs to.
   */
  private static final class CellRangeHolder extends CellSpan
  {
    final Formula sheet;
    CellRangeHolder(Formula sheet, CellSpan rect)
    {
      super(rect);
      this.sheet = sheet;
    }
  }
  private class FormulaError
  {
    int row;
    int column;
    int length;
    String text;

    FormulaError(int row , int column , int length , String text)
    {
      this.row = row;
      this.column = column;
      this.length = length;
      this.text = text;
    }
  }
  private ThemeColorScheme buffer = new ThemeColorScheme();
  private PivotCacheReader sheetReader;
  private CellRangeHolder[] contexts;
  private Workbook workbook;

  public enum RelationshipElement
  {
    Relationship;
  }

  public enum RelationshipAttribute
  {
    Type, Id, Target, TargetMode;
  }

  public enum WorkbookElement
  {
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
    pivotCache;
  }

  public enum WorkbookAttribute
  {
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
    concurrentCalc;
  }

  public enum StyleElement
  {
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
    tableStyleElement;
  }

  public enum StyleAttribute
  {
    numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size;
  }

  public enum DocPropsElement
  {
    cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title, Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool, Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion;
  }

  public enum NameAttribute
  {
    name;
  }

    /**
     * Every flag is set to true except auto area, zoom and ruler, which are set to false.
     */
    private void applyDefaultFlags(SheetImpl sheet)
    {
    	SheetImpl.Listener flags = sheet.createCalcState();
    	flags.setShowFormulas(true);
    	flags.setShowComments(true);
    	flags.setPageBreakPreview(true);
    	flags.setShowGridLines(true);
    	flags.setShowOutlineSymbol(true);
    	flags.setShowZeroValues(true);
    	flags.setFreezePanes(true);
    	flags.setShowSheetTabs(true);
    	flags.setShowRowColHeader(true);
    	flags.setShowHorizontalScrollBar(true);
    	flags.setShowVerticalScrollBar(true);
    	flags.setShowAutoPageBreaks(true);
    	flags.setAutoArea(false);
    	flags.setToZoom(false);
    	flags.setShowRuler(false);
    	flags.setRightToLeft(true);
    }

  private void loadPivotCaches(SheetImpl sheet, Relationships relation)
    throws WorkbookException, IOException, SAXException, ParserConfigurationException
  {
    if (relation == null)
      return;
    // The cast assumes getTargetsByType returns an ArrayList; any other list type throws
    // ClassCastException here.
    ArrayList<String> relations = (ArrayList<String>) relation.getTargetsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
    
    for (String name : relations) {
      PivotRange r = sheet.createPivotRange();
      PivotTableReader reader = new PivotTableReader(this, sheet, sheetReader);
      String path = resolvePath("xl/pivotCache/", name);      

      String file = relationshipsPath(path);
      readRelationships("/" + file);
      Element tableDocument = XmlUtil.parse(PackageAccess.getStream("/" + path)).getDocumentElement();
      
      if (reader.readPivotTable(r, tableDocument) != null) {
        PivotSheet pivotSheet = r.getWorkSheet();
        // The table XML is serialized and kept as the saved name only when the pivot sheet has a
        // title and a used value of 0. Transformer failures are printed, and the loop carries on
        // with the next table.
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

  private void loadTableSingleCells(SheetImpl sheet, Relationships relation)
      throws WorkbookException, IOException, SAXException, ParserConfigurationException
  {
    if (relation == null)
      return;

    for (Relation rs : relation.getRelationsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells")) {
      StyleRegistry.LinkedPart slicerCache = new StyleRegistry.LinkedPart();
      slicerCache.id = rs.getId();
      slicerCache.relationship = rs;
      // Each relation is kept as a linked part under its id, and its resolved path is also added
      // to the book's user list.
      sheet.getListObjects().add(slicerCache);
      String path = resolvePath("xl/worksheets", rs.getTarget());
      sheet.book.getUserList().add(path);
    }
  }
  private void loadTables(SheetImpl sheet, Relationships paramC)
    throws WorkbookException, IOException, SAXException, ParserConfigurationException, XmlReadException
  {
    if (paramC == null)
      return;
    Workbook workbook = this.workbook;

    for (Relation localRelationship : paramC.getRelationsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table")) {
      String str1 = resolvePath("xl/worksheets", localRelationship.getTarget());
      String tableRelationPath = PackagePartReader.relationshipsPath(str1);
      // The table's own relationships are passed on so the table reader can resolve targets
      // relative to its part.
      Hashtable table = readRelationships("/" + tableRelationPath).asHashtable();
      InputStream localInputStream = PackageAccess.getStream("/" + str1);
      // A table part that has no stream in the package is skipped without error.
      if (localInputStream != null) {
        TablePartReader localTablePartReader = new TablePartReader();
        localTablePartReader.readTablePart(localInputStream, workbook, sheet, table, this.formulaMap);
      }
    }
  }
  /**
   * Matching ignores case. Unknown names give 0, the same as bottomRight, and a null string throws
   * NullPointerException.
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
   * Null and unknown names both give 0, which is the same code as lessThan.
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
   * A null operator means between. An unknown name gives -1, which callers must not treat as a
   * valid operator.
   */
  private int parseConditionalOperator(String str) {
    if (str == null)
    {
      return DataValidation.OP_BETWEEN;
    }
    if (str.equalsIgnoreCase("between")) {
      return DataValidation.OP_BETWEEN;
    }
    if (str.equalsIgnoreCase("notBetween")) {
      return DataValidation.OP_NOT_BETWEEN;
    }
    if (str.equalsIgnoreCase("equal")) {
      return DataValidation.OP_EQUAL;
    }
    if (str.equalsIgnoreCase("notEqual")) {
      return DataValidation.OP_NOT_EQUAL;
    }
    if (str.equalsIgnoreCase("greaterThan")) {
      return DataValidation.OP_GREATER_THAN;
    }
    if (str.equalsIgnoreCase("lessThan")) {
      return DataValidation.OP_LESS_THAN;
    }
    if (str.equalsIgnoreCase("greaterThanOrEqual")) {
      return DataValidation.OP_GREATER_OR_EQUAL;
    }
    if (str.equalsIgnoreCase("lessThanOrEqual")) {
      return DataValidation.OP_LESS_OR_EQUAL;
    }
    return -1;
  }

  /**
   * A null severity means stop. An unknown name gives -1.
   */
  private int parseValidationSeverity(String str) {
    if (str == null)
      return DataValidation.STYLE_STOP;
    if (str.equalsIgnoreCase("stop"))
      return DataValidation.STYLE_STOP;
    if (str.equalsIgnoreCase("warning"))
      return DataValidation.STYLE_WARNING;
    if (str.equalsIgnoreCase("information")) {
      return DataValidation.STYLE_INFORMATION;
    }
    return -1;
  }

  /**
   * Null, "none" and any unknown name all map to TYPE_ANY.
   */
  private int parseValidationType(String str) {
    if (str == null)
      return DataValidation.TYPE_ANY;
    if (str.equalsIgnoreCase("none"))
      return DataValidation.TYPE_ANY;
    if (str.equalsIgnoreCase("whole"))
      return DataValidation.TYPE_WHOLE;
    if (str.equalsIgnoreCase("decimal"))
      return DataValidation.TYPE_DECIMAL;
    if (str.equalsIgnoreCase("list"))
      return DataValidation.TYPE_LIST;
    if (str.equalsIgnoreCase("date"))
      return DataValidation.TYPE_DATE;
    if (str.equalsIgnoreCase("time"))
      return DataValidation.TYPE_TIME;
    if (str.equalsIgnoreCase("textLength"))
      return DataValidation.TYPE_TEXT_LENGTH;
    if (str.equalsIgnoreCase("custom")) {
      return DataValidation.TYPE_CUSTOM;
    }
    return DataValidation.TYPE_ANY;
  }
  /**
   * Matching ignores case. Unknown names give 0, the same as 3Arrows, and null throws
   * NullPointerException.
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
   * Unknown types give 0, the same as num, and null throws NullPointerException.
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
   * The copy keeps the runtime component type of the source, so the result can be cast back to,
   * for example, String[]. With a length of 3 and n = 5, three elements are copied and two nulls
   * follow. If n < length the copy is truncated, and a negative n throws
   * NegativeArraySizeException.
   */
  public static Object[] copyArrayOf(Object[] oriArray , int n)
  {
    Object[] newOb = (Object[])Array.newInstance(
      oriArray.getClass().getComponentType(), n);
    System.arraycopy(oriArray, 0, newOb, 0, Math.min(oriArray.length, n));
    return newOb;
  }


  /**
   * The formula is set on the cell right after the cell is created.
   */
  private Cell createCell(SheetImpl sheet , int row , int column , Formula expr)
  {
    Cell cell = sheet.createCell(row, column, false, true, false);
    cell.setFormula(expr);
    return cell;
  }

  /**
   * Unknown types give 0, the same as array, and null throws NullPointerException.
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
   * Unknown error text gives 3, the same code as #VALUE!.
   */
  int parseErrorCode(String str) {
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
   * Unknown type codes give 3, the same as "n", so such cells are read as numbers.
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
    int result;
    if (rotation > 90) {
      if (rotation > 180) {
        if (rotation == 255) {
          result = 91;
        } else {
          // Values from 181 to 254 fall back to 0. A value of 135 takes the branch below and
          // becomes 90 - 135 = -45, and 180 becomes -90.
          result = 0;
        }
      } else {
        result = 90 - rotation;
      }
    } else {
      result = rotation;
    }
    return result;
  }

  private void readWorksheet(String sheetPath, SheetImpl sheet, boolean bool)
    throws WorkbookException, XmlReadException, IOException, SAXException, ParserConfigurationException
  {
    PartElement localPartElement;
    ElementStream reader = null;
    try
    {
      Workbook workbook = this.workbook;
      // The holder array is reset for each sheet so that ranges collected for an earlier sheet are
      // not reused.
      this.contexts = new CellRangeHolder[0];
      

      // Defaults are set before parsing so that the sheetView and related elements read below can
      // overwrite them.
      this.applyDefaultFlags(sheet);
      
      // Header and footer are reset before parsing so that a value read later replaces them.
      sheet.getPrintInfo().setHeader("");
      sheet.getPrintInfo().setFooter("");

      int i = sheetPath.lastIndexOf("/");
	// The relationships part sits in a "_rels" folder beside the sheet, so
	// "xl/worksheets/sheet1.xml" becomes "xl/worksheets/_rels/sheet1.xml.rels". The path must
	// contain a "/"; without one, lastIndexOf gives -1 and substring throws
	// StringIndexOutOfBoundsException.
	String str1 = sheetPath.substring(0, i) + "/_rels" + sheetPath.substring(i) + ".rels";
      Relationships relation = readRelationships(str1);
      // In this mode only the table parts named by the sheet's relationships are loaded. The
      // worksheet XML is never opened, so the finally block sees a null reader.
      if (bool) {
        loadTables(sheet, relation);
        return;
      }
      String str2 = sheetPath;
      InputStream localInputStream = PackageAccess.getStream(str2);
      ElementStreamFactory localg = new ElementStreamFactory();
      NamespaceMap namespaceHandler = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
      namespaceHandler.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
      namespaceHandler.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
      Class cls1 = PartElement.class;
      Class clsB = PartAttribute.class;
      reader = localg.open(namespaceHandler, cls1, clsB, localInputStream, workbook.parserSettings);
      Iterator iterator = reader.elements().iterator();

      // Protection flags come only from a sheetFormatPrOld element. If the sheet has none, 0 is
      // applied after the loop; if it has several, the last one wins.
      int l = 0;
      while (iterator.hasNext()) {
        localPartElement = (PartElement)iterator.next();
        switch (localPartElement) {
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
        case mergeCell:
          this.applyMergeCell(reader, sheet);
          break;
        case cols:
          this.applyColumnWidths(reader, sheet);
          break;
        case pageMargins:
          this.readMargins(reader, sheet);
          break;
        case sheetProtection:
          this.readSheetEntries(reader, sheet);
          break;
        case printOptions:
          this.readPrintFlags(reader, sheet);
          break;
        case pageSetup:
          this.readPageSetup(reader, sheet, relation);
          break;
        case drawing:
          this.readDrawingPart(reader, sheet);
          break;
        case hyperlinks:
          this.readHyperlinks(reader, sheet);
          break;
        case sheetView:
          this.readWindowView(reader, sheet);
          break;
        case printArea:
          this.readPrintArea(reader, sheet);
          break;
        case printPageMargins:
          this.readPageMargins(reader, sheet, relation);
          break;
        case printHeaderMargins:
          this.readHeaderMargins(reader, sheet);
          break;
        case conditionalFormat:
          this.readConditionalFormats(reader, sheet);
          break;
        case tableStyle:
          this.readTableStyles(reader, sheet, relation);
          break;
        case comment:
          this.readCommentsPart(reader, sheet, relation);
          break;
        case protectedRange:
          this.readProtectedRanges(reader, sheet, relation);
          break;
        case sheetFormatPrOld:
          this.readSheetFormatPrOld(sheet, reader);
          l = sheet.clearProtectionFlags();
          break;
        case subPart:
          this.readPartReference(sheet, reader, relation);
          break;
        case XR:
          this.readExtensionPart(sheet, reader, relation);
          break;
        default:
          break;
        }
      }
      if (!bool) {
        // Row and column info are finished only after every element has been read, because cols
        // and sheetData can each add entries. Pivot tables and single-cell tables are loaded after
        // that, and the protection flags are applied last.
        sheet.rowInfos.finishLoading();
        sheet.colInfos.finishLoading();
        loadPivotCaches(sheet, relation);
        loadTableSingleCells(sheet, relation);
        sheet.setProtectionFlagsFromLong((long) l);
      }
    }
    finally
    {
      // Errors from close are swallowed so they cannot replace an exception thrown while reading.
      try
      {
        if (reader != null)
          reader.close();
      }
      catch (Exception localException1)
      {
      }
    }
  }
}
