/*
 * Reads a spreadsheet table part into a SheetTable registered on a sheet. readTablePart streams
 * the XML through an ElementReader: it reads the root attributes, adds the table through the
 * sheet's field manager, links a relationship for a query table, then applies the autoFilter,
 * column and style elements. Column formulas are compiled there against a SheetContext built from
 * the whole workbook. loadTable does the same from a DOM it parses itself, finding the part and
 * its relationships in the package and delegating to readAutoFilter, readTableColumns and
 * readTableStyleInfo, which store formulas as text only. Both paths match column elements to the
 * table's existing columns by position, not by id.
 */
package com.selnotia.sheet;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.core.BookException;
import com.selnotia.core.Lexer;
import com.selnotia.core.RefParser;
import com.selnotia.core.Sheet2;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.xml.DomUtil;
import com.selnotia.opc.Relationship;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlMapping;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlReaderFactory;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TablePartReader {
   /**
    * ref stays null without a ref attribute, and formulas then compile relative to row and column
    * 0; relationships is consulted only for a query table, and tableStyleMap maps custom style
    * names to TableStyle.
    */
   public void readTablePart(InputStream xis, Workbook book, SheetModel sheet, Hashtable relationships, HashMap tableStyleMap) throws XmlException, BookException {
      FormulaEvaluator lexEvaluator = book.getCalcEngine();
      Sheet2 ownerSheet = book.getOwnerSheet();
      XmlReaderFactory builder = new XmlReaderFactory();
      XmlMapping xmlns = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
      xmlns.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
      ElementReader reader = builder.build(xmlns, TableElement.class, TableAttribute.class, xis, book.getOwnerSheet());
      String tableName = null;
      int index = -1;
      String displayName = null;
      String tableType = "worksheet";
      CellRange ref = null;
      int totalsRowCount = 0;
      boolean totalsRowShown = false;
      boolean insertRowShift = false;

      // Attributes that are absent keep the defaults above: index -1, type "worksheet", no totals
      // and no row shift.
      Iterator attributes = reader.attributes().iterator();
      while(attributes.hasNext()) {
         TableAttribute attribute = (TableAttribute)attributes.next();
         switch(attribute) {
         case id:
            index = reader.getInt();
            break;
         case displayName:
            displayName = reader.getValue();
            break;
         case tableType:
            tableType = reader.getValue();
            break;
         case ref:
            String ptr = reader.getValue();
            // The range text is parsed into a span and tied to this sheet.
            CellSpan span = (new RefParser()).parse(ptr);
            ref = new CellRange(span, sheet);
            break;
         case name:
            tableName = reader.getValue();
            break;
         case totalsRowCount:
            totalsRowCount = reader.getInt();
            break;
         case totalsRowShown:
            totalsRowShown = reader.getBoolean();
            break;
         case insertRowShift:
            insertRowShift = reader.getBoolean();
            break;
         default:
            break;
         }
      }

      // The table is registered before its columns are read; the column loop below fills in the
      // columns the table already holds.
      SheetTable st = sheet.getPivotFields().addTable(tableName, ref);
      st.setIndex(index);
      st.setDisplayName(displayName);
      st.setPartName(tableType);
      st.setTotalRowCount(totalsRowCount);
      // SheetContext treats either one as a totals row being present; the count is kept, as the
      // writer and setTotalRow read it.
      if(totalsRowShown) {
         st.setShowTotals(totalsRowShown);
      }

      // A true insertRowShift becomes an offset of 1, otherwise 0.
      st.setRowOffset(insertRowShift?1:0);
      // Links the first key in Hashtable iteration order, which is unspecified when there are
      // several query tables. relationships must not be empty, because Hashtable.get throws on a
      // null key.
      if(tableType != null && tableType.equalsIgnoreCase("queryTable")) {
         String firstKey = null;
         Iterator keys = relationships.keySet().iterator();
         if(keys.hasNext()) {
            firstKey = (String)keys.next();
         }

         Relationship queryTable = (Relationship)relationships.get(firstKey);
         st.queryTable = queryTable;
      }

      Iterator elements = reader.elements().iterator();

      while(elements.hasNext()) {
         TableElement element = (TableElement)elements.next();

         switch(element) {
         case autoFilter:
            // The autoFilter element is kept as raw XML text and is not parsed.
            st.cachedRef = reader.readXml(null, null);
            break;
         case tableColumns: {
            // ic counts id attributes, not tableColumn elements: a column without an id leaves dxf
            // null, so its other attributes and formulas are dropped, and the next column with an
            // id takes the same slot.
            int ic = 0;
            ArrayList columnList = st.getColumns();
            Iterator columnElements = reader.childElements(TableElement.tableColumn).iterator();

            while(columnElements.hasNext()) {
               columnElements.next();
               TableColumn2 dxf = null;

               // An attribute handled before id finds dxf still null and is ignored, so the order
               // in which the reader reports attributes matters.
               Iterator columnAttributes = reader.attributes().iterator();
               while(columnAttributes.hasNext()) {
                  TableAttribute columnAttribute = (TableAttribute)columnAttributes.next();
                  switch(columnAttribute) {
                  case name:
                     if(dxf != null) {
                        dxf.setName(reader.getValue());
                     }
                     break;
                  case id:
                     int columnId = reader.getInt();
                     // Ids past the table's column count are still counted but bind no column.
                     if(ic >= 0 && ic < columnList.size()) {
                        dxf = (TableColumn2)columnList.get(ic);
                        dxf.setId(columnId);
                     }
                     ++ic;
                     break;
                  case uniqueName:
                     if(dxf != null) {
                        dxf.setUniqueName(reader.getValue());
                     }
                     break;
                  case displayName:
                     if(dxf != null) {
                        dxf.setDisplayName(reader.getValue());
                     }
                     break;
                  case totalsRowLabel:
                     if(dxf != null) {
                        dxf.setTotalsRowLabel(reader.getValue());
                     }
                     break;
                  case totalsRowFunction:
                     if(dxf != null) {
                        dxf.setTotalsRowFunction(reader.getValue());
                     }
                     break;
                  default:
                     break;
                  }
               }

               Iterator columnChildren = reader.elements().iterator();
               while(columnChildren.hasNext()) {
                  TableElement tableChild = (TableElement)columnChildren.next();
                  switch(tableChild) {
                  case calculatedColumnFormula:
                  case totalsRowFormula:
                     // Both formula kinds go through setFormula, so a totals formula read after a
                     // calculated one replaces it; the value is read even when dxf is null.
                     String formula = reader.getValue();
                     if(dxf == null) {
                        break;
                     }
                     dxf.setFormula(formula);
                     // The lexer is borrowed from the owner sheet and given back in finally,
                     // whether compiling succeeds or throws.
                     Lexer lexer = ownerSheet.acquire(formula);

                     try {
                        // A fresh context over the tables of all sheets, this one included, lets
                        // structured references in the formula resolve; the formula compiles
                        // relative to the table's top-left cell.
                        SheetContext context = new SheetContext(book);
                        dxf.setFormulaTokens(lexEvaluator.compile(lexer, context, book, sheet, ref != null?ref.getFirstRow():0, ref != null?ref.getFirstColumn():0, 4198400, null, book.getOptions().getParseOptions(536870912)));
                        context.clear();
                     } catch (XmlFormatException ex) {
                        throw ex;
                     } finally {
                        ownerSheet.release(lexer);
                     }
                     break;
                  case xmlColumnPr:
                     HashMap singleMap = new HashMap();
                     // The column's XML mapping properties are kept as raw XML.
                     String columnPr = reader.readXml(null, singleMap);
                     if(dxf != null) {
                        dxf.childElements = columnPr;
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
            break;
         }
         case tableStyleInfo:
            Iterator styleAttributes = reader.attributes().iterator();

            while(styleAttributes.hasNext()) {
               TableAttribute styleAttribute = (TableAttribute)styleAttributes.next();
               switch(styleAttribute) {
               case name:
                  String styleName = reader.getValue();
                  // Built-in names map onto the enum; any other name must be in tableStyleMap, and
                  // one that is not leaves the table without a style.
                  if(TableBuiltInStyles.contains(styleName)) {
                     st.setTableBuiltInStyles(TableBuiltInStyles.valueOf(styleName));
                  } else {
                     TableStyle ts = (TableStyle)tableStyleMap.get(styleName);
                     if(ts != null) {
                        st.setCustomStyle(ts);
                     }
                  }
                  break;
               case showRowStripes:
                  st.setRowStripes(reader.getBoolean());
                  break;
               case showColumnStripes:
                  // showColumnStripes is stored as the header-row flag, which
                  // SheetContext.tableRangeOf reads to decide whether the data rows start below
                  // the first row.
                  st.setHeaderRowVisible(reader.getBoolean());
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * oxmlName is resolved against xl/worksheets/ and its relationships part is read before the
    * table XML. Every exception is printed and swallowed, so a failure after addTable leaves the
    * table registered with only the properties set up to that point.
    */
   public void loadTable(ZipPackage pkg, SheetEngine engine, String oxmlName) {
      SheetModel sheet = engine.getActiveSheet();
      Workbook book = engine.getWorkbook();
      oxmlName = XlsxReader.resolvePath("xl/worksheets/", oxmlName);

      try {
         String relsName = XlsxReader.relationshipsPath(oxmlName);
         Hashtable rels = DrawingPartWriter.readRelationships(pkg, "/" + relsName);
         String partName = "/" + oxmlName;
         InputStream xis = pkg.getInputStream(partName);
         Document doc = DomUtil.parse(xis);
         Element root = doc.getDocumentElement();
         String name = null;
         if(DomUtil.hasAttribute(root, "name")) {
            name = DomUtil.getAttribute(root, "name");
         }

         CellRange ref = null;
         if(DomUtil.hasAttribute(root, "ref")) {
            String pointer = DomUtil.getAttribute(root, "ref");
            CellSpan id = (new RefParser()).parse(pointer);
            ref = new CellRange(id, sheet);
         }

         SheetTable st = sheet.getPivotFields().addTable(name, ref);
         // The name is also added to the book's header list, which readTablePart does not do.
         book.getHeaderList().add(name);
         if(DomUtil.hasAttribute(root, "id")) {
            int id1 = DomUtil.getIntAttribute(root, "id");
            st.setIndex(id1);
         }

         if(DomUtil.hasAttribute(root, "displayName")) {
            String displayName = DomUtil.getAttribute(root, "displayName");
            st.setDisplayName(displayName);
         }

         if(DomUtil.hasAttribute(root, "totalsRowCount")) {
            int totalsRowCount = DomUtil.getIntAttribute(root, "totalsRowCount");
            st.setTotalRowCount(totalsRowCount);
         }

         if(DomUtil.hasAttribute(root, "totalsRowShown")) {
            boolean totalsRowShown = DomUtil.getBooleanAttribute(root, "totalsRowShown");
            st.setShowTotals(totalsRowShown);
         }

         if(DomUtil.hasAttribute(root, "insertRowShift")) {
            // Read as an int and passed to setRowOffset as it is, whereas readTablePart turns a
            // boolean into 0 or 1.
            int insertRowShift = DomUtil.getIntAttribute(root, "insertRowShift");
            st.setRowOffset(insertRowShift);
         }

         Element autoFilter = DomUtil.getChild(root, "autoFilter");
         if(autoFilter != null) {
            this.readAutoFilter(st, autoFilter, rels);
         }

         Element tableColumns = DomUtil.getChild(root, "tableColumns");
         if(tableColumns != null) {
            this.readTableColumns(st, tableColumns, rels);
         }

         Element tableStyleInfo = DomUtil.getChild(root, "tableStyleInfo");
         if(tableStyleInfo != null) {
            this.readTableStyleInfo(st, tableStyleInfo, rels);
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void readTableStyleInfo(SheetTable st, Element tableStyleInfo, Hashtable rels) {
      if(DomUtil.hasAttribute(tableStyleInfo, "name")) {
         String styleName = DomUtil.getAttribute(tableStyleInfo, "name");
         // A custom style of the book is the table's own; any other name is a built-in style's.
         if (!TableBuiltInStyles.contains(styleName) && st.setTableCustomStyle(styleName)) {
         } else if (TableBuiltInStyles.contains(styleName))
         st.setTableBuiltInStyles(TableBuiltInStyles.valueOf(styleName));
      }

      // Each stripe attribute is applied only when present, so an absent one leaves the table's
      // current value in place.
      boolean showRowStripes1;
      if(DomUtil.hasAttribute(tableStyleInfo, "showRowStripes")) {
         showRowStripes1 = DomUtil.getBooleanAttribute(tableStyleInfo, "showRowStripes");
         st.setRowStripes(showRowStripes1);
      }

      if(DomUtil.hasAttribute(tableStyleInfo, "showColumnStripes")) {
         // The same header-row flag that readTablePart sets from showColumnStripes.
         showRowStripes1 = DomUtil.getBooleanAttribute(tableStyleInfo, "showColumnStripes");
         st.setHeaderRowVisible(showRowStripes1);
      }

   }

   /**
    * Matches tableColumn elements to the table's columns by position i; an element without an id,
    * or past the column count, is skipped but still uses up its position. Formulas are stored as
    * text only and are not compiled, and when both are present the totals formula wins because it
    * is set last.
    */
   private void readTableColumns(SheetTable st, Element tableColumns, Hashtable rels) {
      ArrayList columnList = st.getColumns();
      NodeList nl = DomUtil.getChildren(tableColumns, "tableColumn");

      for(int i = 0; i < nl.getLength(); ++i) {
         Element tcItem = (Element)nl.item(i);
         TableColumn2 dxf = null;
         if(DomUtil.hasAttribute(tcItem, "id") && i < columnList.size()) {
            int columnId = DomUtil.getIntAttribute(tcItem, "id");
            dxf = (TableColumn2)columnList.get(i);
            dxf.setId(columnId);
         }

         if(dxf == null) {
            continue;
         }

         if(DomUtil.hasAttribute(tcItem, "name")) {
            dxf.setName(DomUtil.getAttribute(tcItem, "name"));
         }

         if(DomUtil.hasAttribute(tcItem, "totalsRowLabel")) {
            dxf.setTotalsRowLabel(DomUtil.getAttribute(tcItem, "totalsRowLabel"));
         }

         if(DomUtil.hasAttribute(tcItem, "totalsRowFunction")) {
            dxf.setTotalsRowFunction(DomUtil.getAttribute(tcItem, "totalsRowFunction"));
         }

         Element calculatedColumnFormula = DomUtil.getChild(tcItem, "calculatedColumnFormula");
         if(calculatedColumnFormula != null) {
            String formula = DomUtil.getText(calculatedColumnFormula);
            dxf.setFormula(formula);
         }

         Element totalsRowFormula = DomUtil.getChild(tcItem, "totalsRowFormula");
         if(totalsRowFormula != null) {
            String formula1 = DomUtil.getText(totalsRowFormula);
            dxf.setFormula(formula1);
         }
      }

   }

   private void readAutoFilter(SheetTable st, Element autoFilter, Hashtable rels) {
      StringWriter writer = new StringWriter();

      try {
         // The identity Transformer's default output begins with an XML declaration, and the text
         // after "?>" is what becomes cachedRef; a TransformerException is ignored.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.transform(new DOMSource(autoFilter), new StreamResult(writer));
      } catch (TransformerException ex) {
         ;
      }

      String xml = writer.toString();
      st.cachedRef = xml.substring(xml.indexOf("?>") + 2);
   }

   /**
    * Constants are spelled like the table part's attribute names and are handed to
    * XmlReaderFactory.build; those with no case in a switch fall to default and are ignored.
    */
   public static enum TableAttribute {
      id,
      count,
      name,
      uniqueName,
      displayName,
      queryTableFieldId,
      tableType,
      ref,
      totalsRowCount,
      totalsRowShown,
      insertRowShift,
      showFirstColumn,
      showLastColumn,
      showRowStripes,
      showColumnStripes,
      totalsRowLabel,
      totalsRowFunction;
   }

   /**
    * Element names read by readTablePart; tableColumn is passed to childElements to step through
    * the column list.
    */
   public static enum TableElement {
      table,
      autoFilter,
      tableColumns,
      tableColumn,
      calculatedColumnFormula,
      totalsRowFormula,
      xmlColumnPr,
      tableStyleInfo;
   }
}
