/*
 * Reads an Open XML spreadsheet package into the engine's workbook model, parsing its parts into
 * DOM trees one at a time. read takes the parts in a fixed order: theme, styles, shared strings,
 * then the workbook part and each sheet. Later parts refer to earlier ones by index: cells name a
 * cellXfs entry and a shared string, cellXfs entries name fonts, fills, borders and number
 * formats, and colors name theme slots. The style tables and shared strings are kept in lists
 * whose positions are the indexes the file uses, and document holds the part being parsed until
 * its loader's finally clears it. Sheets are read with the engine's active sheet set to each in
 * turn, because the sheet loaders write to getActiveSheet. Array and shared formulas are tracked
 * across the rows of one sheet.
 */
package com.selnotia.sheet;

import com.selnotia.util.XmlEscaper;
import com.selnotia.biff.CellFormat;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.CellNumberFormat;
import com.selnotia.core.InvalidValueException;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.RefParser;
import com.selnotia.core.Sheet2;
import com.selnotia.sheet.SheetException;
import com.selnotia.core.TokenStream;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ooxml.XmlUtil;
import com.selnotia.sheet.filter.AutoFilter;
import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.pivot.PivotTableReader;
import com.selnotia.pivot.SheetData;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ThemeColorRecord;
import com.selnotia.format.TextRun;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.TextBuffer;
import com.selnotia.biff.PageBreakList;
import com.selnotia.biff.PrintInfo;
import com.selnotia.biff.ColorScalePoint;

public class XlsxReader extends XmlReaderBase {
   /**
    * FillEntry objects in the order of the fill elements of the styles part, so an xf's fillId is
    * a direct index into this list.
    */
   private ArrayList fills;
   /**
    * One CellFormat per xf of cellXfs, in file order; the s attribute of cells and rows and the
    * style attribute of columns are indexes into this list, so it must be filled before any sheet
    * is read.
    */
   private ArrayList cellXfs;
   /**
    * The workbookView's activeTab, or 0 without one; loadSheets makes this sheet active only after
    * every sheet has been read, since reading switches the active sheet.
    */
   private int activeTab;
   /**
    * Theme palette used by parseColor to turn a theme attribute into RGB; it starts as an empty
    * scheme so color parsing still works when the package has no theme part.
    */
   private ThemeColorScheme theme;
   /**
    * GraphicsContext fonts in the order of the font elements; an xf's fontId indexes this list,
    * and entry 0 becomes the workbook's default font.
    */
   private ArrayList fonts;
   /**
    * BorderEntry objects in file order, indexed by an xf's borderId; slots 0 to 4 of each hold
    * top, bottom, left, right and diagonal.
    */
   private ArrayList borders;
   /**
    * DOM of the part currently being parsed; each loader sets it and clears it in a finally block,
    * so it is null between parts.
    */
   private Document document;
   /**
    * Created in loadWorkbook before the pivotCaches element is read; loadPivotTables hands it to
    * each PivotTableReader later, so sheets must be read after the workbook part.
    */
   private PivotCacheReader cacheReader;
   /**
    * One entry per si of the shared strings part: an ArrayFormula for plain text or a TextBuffer
    * for rich text. A cell with t="s" stores its position in this list as its value.
    */
   private ArrayList sharedStrings;
   /**
    * For each column index, the array formula range that covers that column in the rows being
    * read, or null. loadSheet resets it per sheet and loadCellFormula widens it as needed.
    */
   private XlsxReader.ArrayFormulaRange[] arrayFormulas;
   /**
    * Format code by the numFmtId text exactly as written in the styles part; loadCellXf looks
    * codes up here with the xf's numFmtId string.
    */
   private HashMap numFmts;
   /**
    * Interned NumberFormat by integer format id, filled from numFmts and from differential
    * formats; getNumFormat consults it before the workbook's built-in table.
    */
   private HashMap numFmtStyles;
   /**
    * TableStyleEntry per dxf of the styles part; the dxfId of conditional formatting rules and
    * table style elements is a direct index into this list.
    */
   private ArrayList dxfs;
   /** The external books the formulas refer to, by their number in the workbook part. */
   private Hashtable externalRefs;
   /**
    * Number of sheet elements in the workbook part, set by loadWorkbook and equal to the number of
    * sheets the engine is told to create.
    */
   int sheetCount;

   /**
    * Starts with empty style tables, no shared strings and an empty theme; read fills them, so the
    * getters return empty results before read runs.
    */
   public XlsxReader(ZipPackage pkg, SheetEngine engine) {
      super(pkg, engine);
      this.theme = new ThemeColorScheme();
      this.document = null;
      this.sharedStrings = new ArrayList();
      this.fonts = new ArrayList();
      this.fills = new ArrayList();
      this.borders = new ArrayList();
      this.cellXfs = new ArrayList();
      this.dxfs = new ArrayList();
      this.numFmts = new HashMap<>();
      this.numFmtStyles = new HashMap<>();
   }

   /**
    * The reader for a package opened by the engine: a binary workbook (XLSB) when the package holds
    * one, else the XML one, read as a stream of events (WorkbookReader2) in the book's stax mode.
    * mode tells how the package was opened (0 from a file or stream, 1 after decryption or by a
    * simple read, 2 for an interactive engine); every mode reads the whole package the same way.
    */
   public static XmlReaderBase create(ZipPackage pkg, SheetEngine engine, int mode) {
      // The binary check comes first, so a package holding a binary workbook never reaches the XML
      // readers; otherwise the workbook's read options choose between the event reader and this
      // DOM reader.
      if (XlsbReader.accepts(pkg))
         return new XlsbReader(pkg, engine);
      if (engine.getWorkbook().getReadOptions().isStaxMode())
         return new WorkbookReader2(pkg, engine);
      return new XlsxReader(pkg, engine);
   }

   @Override
   public void read() throws IOException {
     try {
       // beginLoad comes before any part is read and finishLoad after all of them; if a step
       // throws, finishLoad is not reached.
       this.engine.getWorkbook().beginLoad();
       // Theme before styles, because parseColor resolves theme indexes through this.theme; styles
       // before sheets, because cells index cellXfs; shared strings before sheets, because t="s"
       // cells index them.
       this.loadTheme();
       this.loadStyles();
       this.loadSharedStrings();
       this.loadSheets();
       // Document properties are read by a separate event reader over the same package, after
       // every sheet is in place.
       new WorkbookReader2(this.pkg, this.engine).readDocumentProperties();
       // the settings read into the model are where the book settles them from after a read
       for (int i = 0; i < this.engine.getWorkbook().getSheetCount(); i++) {
          this.engine.getWorkbook().getSheet(i).storeFileState();
       }
       this.engine.getWorkbook().finishLoad();
     } catch (SheetException e) {
       throw new IOException(e);
     }
   }

   /**
    * Common prefix of the officeDocument relationship type names used by the package's parts.
    */
   static final String DOC_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

   /** A W3C date (2024-01-31T12:00:00Z, with or without seconds' fraction or zone); null for none. */
   static java.util.Date parseW3cDate(String text) {
      if (text == null || text.trim().length() == 0) {
         return null;
      }
      try {
         // First tried with an offset (Z or +hh:mm); text without one fails that parse and is read
         // as a local date-time taken to be UTC. A date with no time part fails both parses and
         // gives null.
         return java.util.Date.from(java.time.OffsetDateTime.parse(text.trim()).toInstant());
      } catch (RuntimeException e) {
         try {
            return java.util.Date.from(java.time.LocalDateTime.parse(text.trim()).toInstant(java.time.ZoneOffset.UTC));
         } catch (RuntimeException e2) {
            return null;
         }
      }
   }

   private void loadTheme() {
      try {
         // The theme is always read from the first theme part; a package without it, or one that
         // fails to parse, throws into the outer catch and keeps the empty scheme made in the
         // constructor.
         this.document = XmlUtil.parseXml(this.pkg.open("/xl/theme/theme1.xml"));
         Element themeEl = this.document.getDocumentElement();
         this.theme = new ThemeColorScheme();
         // Colors are loaded before the markup is serialized, so the palette is in place even if
         // serialization below fails.
         this.theme.loadFromElement(themeEl);
         StringWriter xmlWriter = new StringWriter();
         try {
            // An identity transform writes the theme element back to text, which is stored on the
            // workbook; a failure here is printed and the colors already loaded are kept.
            TransformerFactory.newInstance().newTransformer()
               .transform(new DOMSource(themeEl), new StreamResult(xmlWriter));
            String themeXml = xmlWriter.toString();
            this.engine.getWorkbook().setThemeXml(themeXml);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
         // Any failure to open or parse the theme part is silent; the rest of the workbook still
         // loads with whatever scheme is in place.
         return;
      } finally {
         this.document = null;
      }
   }

   @Override
   public ThemeColorScheme getTheme() {
      return this.theme;
   }

   private void loadDxfs(Element root) throws SheetException {
      // Every entry is built for the sheet active while styles load, which is before any sheet of
      // this package has been read.
      SheetModel sheet = this.engine.getActiveSheet();
      Element dxfsEl = XmlUtil.child(root, "dxfs");
      if (dxfsEl == null) {
         return;
      }

      // The count attribute is read, but the number of dxf children decides how many entries are
      // made.
      XmlUtil.attr(dxfsEl, "count");
      NodeList dxfEls = XmlUtil.childList(dxfsEl, "dxf");

      // The position in this.dxfs equals the dxf's index in the file, which is what dxfId
      // attributes refer to, so entries are appended in order and none is skipped.
      for(int i = 0; i < dxfEls.getLength(); ++i) {
         TableStyleEntry entry = new TableStyleEntry(sheet);
         this.loadDxf((Element)dxfEls.item(i), entry);
         this.dxfs.add(entry);
      }
   }

   /** The book's custom table styles: each part of one with its differential format, by the style's name. */
   private void loadTableStyles(Element root) {
      NodeList styleEls = XmlUtil.childList(XmlUtil.child(root, "tableStyles"), "tableStyle");
      for (int i = 0; i < styleEls.getLength(); ++i) {
         Element styleEl = (Element) styleEls.item(i);
         NodeList elementEls = XmlUtil.childList(styleEl, "tableStyleElement");
         TableStyle style = new TableStyle();
         style.setName(XmlUtil.attr(styleEl, "name"));
         style.setPivot("1".equals(XmlUtil.attr(styleEl, "pivot")));
         style.setCount(elementEls.getLength());
         for (int j = 0; j < elementEls.getLength(); ++j) {
            Element el = (Element) elementEls.item(j);
            String dxfId = XmlUtil.attr(el, "dxfId");
            // Each element keeps its position j and type name; its dxfId is resolved through
            // getDxf, so loadDxfs must already have run, as loadStyles ensures by calling it
            // first.
            style.setElement(j, XmlUtil.attr(el, "type"), dxfId != null ? this.getDxf(Integer.parseInt(dxfId)) : null, 0);
         }
         // Stored in the workbook's data map under the style's name, where later lookups by name
         // find it.
         this.engine.getWorkbook().dataMap.put(style.getName(), style);
      }
   }

   @Override
   public TableStyleEntry getDxf(int dxfId) {
      // A direct list index, so an id of the file beyond the loaded differential formats throws
      // IndexOutOfBoundsException from ArrayList.get.
      return (TableStyleEntry)this.dxfs.get(dxfId);
   }

   @Override
   protected int getDxfCount() {
      return this.dxfs.size();
   }

   @Override
   public com.selnotia.util.NumberFormat getNumFormat(int format) {
      // A custom format read from numFmts or a differential format wins; otherwise a real id goes
      // to the workbook's built-in table, and -1 gives null. For example id 164 declared in
      // numFmts returns that interned custom format, while id 14 with no custom entry returns
      // getFormatAt(14).
      com.selnotia.util.NumberFormat numberFormat = (com.selnotia.util.NumberFormat)this.numFmtStyles.get(format);
      Workbook styleTable = this.engine.getWorkbook();
      if (numberFormat != null) {
        return numberFormat;
      } else if (format != -1) {
        return styleTable.getFormatAt(format);
      } else {
        return null;
      }
   }

   /**
    * Like getNumFormat, but an id not yet seen that comes with a format code creates a
    * CellNumberFormat from the code, interns it in the workbook and caches it under the id, so a
    * later lookup of the same id returns the same object.
    */
   public com.selnotia.util.NumberFormat getNumFmtStyle(int format, String formatCode) {
      com.selnotia.util.NumberFormat numberFormat = (com.selnotia.util.NumberFormat)this.numFmtStyles.get(format);
      Workbook styleTable = this.engine.getWorkbook();
      if (numberFormat != null) {
         return numberFormat;
      } else if (format != -1 && formatCode != null) {
        CellNumberFormat created = new CellNumberFormat(0, false);
        created.setFormatCode(formatCode);
        com.selnotia.util.NumberFormat interned = styleTable.internFormat(created);
        this.numFmtStyles.put(format, interned);
        return interned;
      } else {
        return styleTable.getFormatAt(format);
      }
   }

   private void loadDxf(Element dxfEl, TableStyleEntry entry) throws SheetException {
      // Each part of the differential format sets its own flags next to its values, so the entry
      // overrides only the properties the file names and leaves the rest to the format it is laid
      // over.
      Element fontEl = XmlUtil.child(dxfEl, "font");
      if (fontEl != null) {
        entry.setFontSet(true);
         // Presence of b alone turns bold on; the val attribute is not read here, unlike in
         // loadFont.
         if (XmlUtil.child(fontEl, "b") != null) {
            entry.setFontStyleSet(true);
            entry.setBold(true);
            entry.setBoldSet(true);
         }

         if (XmlUtil.child(fontEl, "i") != null) {
            entry.setFontStyleSet(true);
            entry.setItalic(true);
            entry.setItalicSet(true);
         }

         if (XmlUtil.child(fontEl, "u") != null) {
            entry.setUnderlineSet(true);
            // Any u element gives underline style 1, whatever kind of underline it names.
            entry.setUnderline((short) 1);
         }

         if (XmlUtil.child(fontEl, "strike") != null) {
            entry.setStrike(true);
            entry.setStrikeSet(true);
         }

         Element colorEl = XmlUtil.child(fontEl, "color");
         if (colorEl != null) {
            entry.setColorSet(true);

            try {
              // A malformed color number is caught here, leaving the color flag set without a
              // color.
              entry.setFontColor(this.parseColor(colorEl));
            } catch (NumberFormatException ignored) {
            }
         }
      }

      Element fillEl = XmlUtil.child(dxfEl, "fill");
      if (fillEl != null) {
         Element patternFillEl = XmlUtil.child(fillEl, "patternFill");
         if (patternFillEl != null) {
           entry.setFillSet(true);
           entry.setPatternSet(true);

            // A patternFill without patternType gets pattern 1.
            String patternType = XmlUtil.attr(patternFillEl, "patternType");
            if (patternType != null) {
              entry.setPattern((byte) this.parsePattern(patternType));
            } else {
              entry.setPattern((byte) 1);
            }

            Element fgColorEl = XmlUtil.child(patternFillEl, "fgColor");
            if (fgColorEl != null) {
               try {
                  entry.setFgColorSet(true);
                  entry.setFgColor(this.parseColor(fgColorEl));
               } catch (NumberFormatException ignored) {
               }
            }

            Element bgColorEl = XmlUtil.child(patternFillEl, "bgColor");
            if (bgColorEl != null) {
               try {
                  // When the pattern is 1, the value used when patternType is absent, the bgColor
                  // is stored as the foreground color, replacing any fgColor read just above; for
                  // other patterns it stays the background.
                  if (entry.getPattern() == 1) {
                    entry.setFgColorSet(true);
                    entry.setFgColor(this.parseColor(bgColorEl));
                  } else {
                    entry.setBgColorSet(true);
                    entry.setBgColor(this.parseColor(bgColorEl));
                  }
               } catch (NumberFormatException ignored) {
               }
            }
         }
      }

      Element borderEl = XmlUtil.child(dxfEl, "border");
      // Each side present sets its flag and its style; a missing style attribute gives style 0
      // through parseBorderStyle, and the side's color is kept only when it parses.
      if (borderEl != null) {
        entry.setBorderSet(true);
         Element leftEl = XmlUtil.child(borderEl, "left");
         if (leftEl != null) {
           entry.setLeftSet(true);
            int leftStyle = parseBorderStyle(XmlUtil.attr(leftEl, "style"));
            entry.getBorderInfo().leftStyle = (byte) leftStyle;
            Element leftColorEl = XmlUtil.child(leftEl, "color");
            if (leftColorEl != null) {
               try {
                 entry.getBorderInfo().leftColor = this.parseColor(leftColorEl);
               } catch (NumberFormatException ignored) {
               }
            }
         }

         Element rightEl = XmlUtil.child(borderEl, "right");
         if (rightEl != null) {
           entry.setRightSet(true);
            int rightStyle = parseBorderStyle(XmlUtil.attr(rightEl, "style"));
           entry.getBorderInfo().rightStyle = (byte) rightStyle;
            Element rightColorEl = XmlUtil.child(rightEl, "color");
            if (rightColorEl != null) {
               try {
                 entry.getBorderInfo().rightColor = this.parseColor(rightColorEl);
               } catch (NumberFormatException ignored) {
               }
            }
         }

         Element topEl = XmlUtil.child(borderEl, "top");
         if (topEl != null) {
           entry.setTopSet(true);
            int topStyle = parseBorderStyle(XmlUtil.attr(topEl, "style"));
           entry.getBorderInfo().topStyle = (byte) topStyle;
            Element topColorEl = XmlUtil.child(topEl, "color");
            if (topColorEl != null) {
               try {
                 entry.getBorderInfo().topColor = this.parseColor(topColorEl);
               } catch (NumberFormatException ignored) {
               }
            }
         }

         Element bottomEl = XmlUtil.child(borderEl, "bottom");
         if (bottomEl != null) {
           entry.setBottomSet(true);
            int bottomStyle = parseBorderStyle(XmlUtil.attr(bottomEl, "style"));
           entry.getBorderInfo().bottomStyle = (byte) bottomStyle;
            Element bottomColorEl = XmlUtil.child(bottomEl, "color");
            if (bottomColorEl != null) {
               try {
                 entry.getBorderInfo().bottomColor = this.parseColor(bottomColorEl);
               } catch (NumberFormatException ignored) {
               }
            }
         }
      }

      Element alignmentEl = XmlUtil.child(dxfEl, "alignment");
      // The same mapping as applyAlignment uses for cell formats, stored with a flag per property
      // so only the named ones apply.
      if (alignmentEl != null) {
        entry.setAlignmentSet(true);
         String vertical = XmlUtil.attr(alignmentEl, "vertical");
         String horizontal = XmlUtil.attr(alignmentEl, "horizontal");
         String indent = XmlUtil.attr(alignmentEl, "indent");
         String wrapText = XmlUtil.attr(alignmentEl, "wrapText");
         XmlUtil.attr(alignmentEl, "shrinkToFit");
         String textRotation = XmlUtil.attr(alignmentEl, "textRotation");
         String readingOrder = XmlUtil.attr(alignmentEl, "readingOrder");
         if (vertical != null) {
            entry.setVerticalSet(true);
            if (vertical.equalsIgnoreCase("Top")) {
              entry.setVertical(0);
            } else if (vertical.equalsIgnoreCase("Center")) {
              entry.setVertical(1);
            } else if (vertical.equalsIgnoreCase("Bottom")) {
              entry.setVertical(2);
            } else if (vertical.equalsIgnoreCase("justify")) {
              entry.setVertical(3);
            } else if (vertical.equalsIgnoreCase("distributed")) {
              entry.setVertical(4);
            }
         }

         if (horizontal != null) {
            // An unknown horizontal name sets the flag but leaves the value alone; Across and
            // centerContinuous both give 6 and distributed gives 7.
            entry.setHorizontalSet(true);
            if (horizontal.equalsIgnoreCase("General")) {
               entry.setHorizontal(0);
            } else if (horizontal.equalsIgnoreCase("Left")) {
               entry.setHorizontal(1);
            } else if (horizontal.equalsIgnoreCase("Center")) {
               entry.setHorizontal(2);
            } else if (horizontal.equalsIgnoreCase("Right")) {
               entry.setHorizontal(3);
            } else if (horizontal.equalsIgnoreCase("Fill")) {
               entry.setHorizontal(4);
            } else if (horizontal.equalsIgnoreCase("Justify")) {
               entry
               .setHorizontal(5);
            } else if (!horizontal.equalsIgnoreCase("Across")
               && !horizontal.equalsIgnoreCase("centerContinuous")) {
               if (horizontal.equalsIgnoreCase("distributed")) {
                  entry.setHorizontal(7);
               }
            } else {
               entry.setHorizontal(6);
            }
         }

         if (wrapText != null) {
            entry.setWrapSet(true);
            entry.setWrap(XmlUtil.boolAttr(alignmentEl, "wrapText"));
         }

         if (textRotation != null) {
            entry.setRotationSet(true);
            // The file's degrees go through convertRotation, so textRotation="135" is stored as
            // -45.
            int rotation = Integer.parseInt(textRotation);
            entry.setRotation((short)this.convertRotation(rotation));
         }

         if (indent != null) {
            entry.setIndentSet(true);
            entry.setIndent(Integer.parseInt(indent));
         }

         if (readingOrder != null) {
            entry.setReadingOrderSet(true);
            // readingOrder is kept as its raw number.
            entry.setReadingOrder((short) Integer.parseInt(readingOrder));
         }
      }

      Element numFmtEl = XmlUtil.child(dxfEl, "numFmt");
      if (numFmtEl != null) {
        entry.setNumFmtSet(true);
         // A numFmtId that is not a number leaves formatId at -1.
         String numFmtId = XmlUtil.attr(numFmtEl, "numFmtId");
         String formatCode = XmlEscaper.unescapeXml(XmlUtil.attr(numFmtEl, "formatCode"));
         int formatId = -1;

         try {
           formatId = Integer.parseInt(numFmtId);
         } catch (Exception ignored) {
         }

         // An id already seen reuses its interned format; a new numeric id with a code creates,
         // interns and caches one under that id.
         com.selnotia.util.NumberFormat numberFormat = this.getNumFmtStyle(formatId, formatCode);
         entry.setNumFmt(numberFormat);
      }

   }

   private static int parseBorderStyle(String str) {
      // Null or none gives 0; otherwise the lower-cased name is looked up, so "mediumDashed"
      // becomes "mediumdashed" and gives 8. A name not in the table makes Integer.parseInt receive
      // null, which throws NumberFormatException.
      if (str != null && !str.equalsIgnoreCase("none")) {
         HashMap map = new HashMap<>();
         map.put("none", "0");
         map.put("thin", "1");
         map.put("medium", "2");
         map.put("dashed", "3");
         map.put("dotted", "4");
         map.put("thick", "5");
         map.put("double", "6");
         map.put("hair", "7");
         map.put("mediumdashed", "8");
         map.put("dashdot", "9");
         map.put("mediumdashdot", "10");
         map.put("dashdotdot", "11");
         map.put("mediumdashdotdot", "12");
         map.put("slantdashdot", "13");
         int style = Integer.parseInt((String)map.get(str.toLowerCase()));
         return style;
      } else {
         return 0;
      }
   }

   private void loadCellXfs(Element document) throws SheetException {
      // Each xf becomes one CellFormat appended in order, so the list position equals the index
      // cells use in their s attribute.
      Element cellXfsEl = XmlUtil.child(document, "cellXfs");
      NodeList xfEls = XmlUtil.childList(cellXfsEl, "xf");
      Workbook workbook = this.engine.getWorkbook();

      for(int i = 0; i < xfEls.getLength(); ++i) {
         CellFormat styleRef = new CellFormat();
         // fontIndex holds the vertical alignment code that applyAlignment writes (Top 0, Center
         // 1, Bottom 2, justify 3, distributed 4), so 2 makes Bottom the default; locked and not
         // hidden are the defaults when the xf has no protection element.
         styleRef.fontIndex = 2;
         styleRef.locked = true;
         styleRef.hidden = false;
         styleRef.setFont(workbook.getDefaultFont());
         styleRef.setNumberFormat(workbook.getDefaultNumberFormat());
         styleRef.locked = true;
         styleRef.hidden = false;
         // loadCellXf overrides only what the xf names, so these defaults remain for everything
         // else.
         this.loadCellXf((Element)xfEls.item(i), styleRef);
         this.cellXfs.add(styleRef);
      }

   }

   private void loadBorderSide(Element borderEl, BorderEntry borders, int side) {
      // side is the slot in styles and colors: 0 top, 1 bottom, 2 left, 3 right, as loadBorders
      // passes them and loadCellXf reads them back.
      if (borderEl != null) {
         String style = XmlUtil.attr(borderEl, "style");
         // A missing or none style leaves the slot as BorderEntry created it, while the color is
         // read even without a style.
         if (style != null && !style.equalsIgnoreCase("none")) {
            borders.styles[side] = parseBorderStyle(style);
         }

         Element colorEl = XmlUtil.child(borderEl, "color");
         if (colorEl != null) {
            borders.colors[side] = this.parseColor(colorEl);
         }

      }
   }

   private void loadDiagonalBorder(Element diagonalEl, BorderEntry borders, boolean diagUp, boolean diagDown) {
      // The diagonal uses slot 4; its up and down flags come from the border element and are
      // stored only when a diagonal element exists.
      if (diagonalEl != null) {
         String style = XmlUtil.attr(diagonalEl, "style");
         if (style != null && !style.equalsIgnoreCase("none")) {
            borders.styles[4] = parseBorderStyle(style);
         }

         Element colorEl = XmlUtil.child(diagonalEl, "color");
         if (colorEl != null) {
            borders.colors[4] = this.parseColor(colorEl);
         }

         borders.diagonalUp = diagUp;
         borders.diagonalDown = diagDown;
      }
   }

   private void loadBorders(Element document) {
     Element bordersEl = XmlUtil.child(document, "borders");
     NodeList elements = XmlUtil.childList(bordersEl, "border");

     for(int i = 0; i < elements.getLength(); ++i) {
       BorderEntry borders = new BorderEntry();
       Element borderEl = (Element)elements.item(i);
       boolean diagDown;
       boolean diagUp = false;
       diagDown = false;
       // without diagonal attributes neither diagonal applies
       if (XmlUtil.hasAttr(borderEl, "diagonalUp")) {
         diagUp = XmlUtil.attrBool(borderEl, "diagonalUp");
       }

       if (XmlUtil.hasAttr(borderEl, "diagonalDown")) {
         diagDown = XmlUtil.attrBool(borderEl, "diagonalDown");
       }

       // Slot numbers follow BorderEntry's layout rather than file order: left 2, right 3, top 0,
       // bottom 1, diagonal 4.
       this.loadBorderSide(XmlUtil.child(borderEl, "left"), borders, 2);
       this.loadBorderSide(XmlUtil.child(borderEl, "right"), borders, 3);
       this.loadBorderSide(XmlUtil.child(borderEl, "top"), borders, 0);
       this.loadBorderSide(XmlUtil.child(borderEl, "bottom"), borders, 1);
       this.loadDiagonalBorder(XmlUtil.child(borderEl, "diagonal"), borders, diagUp, diagDown);
       this.borders.add(borders);
     }

   }

   private void loadFills(Element document) {
      // One FillEntry per fill element in file order, so the position equals the fillId that xfs
      // use; a fill with neither pattern nor gradient is still added, empty.
      Element fillsEl = XmlUtil.child(document, "fills");
      NodeList fillEls = XmlUtil.childList(fillsEl, "fill");

      for(int i = 0; i < fillEls.getLength(); ++i) {
         FillEntry fillEntry = new FillEntry();
         Element fillEl = (Element)fillEls.item(i);
         Element patternFillEl = XmlUtil.child(fillEl, "patternFill");
         if (patternFillEl != null) {
          // patternType is passed as read, and the pattern's foreground and background colors are
          // kept only when they parse.
          fillEntry.patternType = this.parsePattern(XmlUtil.attr(patternFillEl, "patternType"));
            Element fgColorEl = XmlUtil.child(patternFillEl, "fgColor");
            if (fgColorEl != null) {
               try {
                  fillEntry.fgColor = this.parseColor(fgColorEl);
               } catch (NumberFormatException ignored) {
               }
            }

            Element bgColorEl = XmlUtil.child(patternFillEl, "bgColor");
            if (bgColorEl != null) {
               try {
                  fillEntry.bgColor = this.parseColor(bgColorEl);
               } catch (NumberFormatException ignored) {
               }
            }
         }

         Element gradientFillEl = XmlUtil.child(fillEl, "gradientFill");
         if (gradientFillEl != null) {
            String type = XmlUtil.attr(gradientFillEl, "type");
            // Every stop's color is collected in order; only the first two are kept below.
            ArrayList stopColors = new ArrayList();
            NodeList stopEls = XmlUtil.childList(gradientFillEl, "stop");

            for(int j = 0; j < stopEls.getLength(); ++j) {
               Element stopEl = (Element)stopEls.item(j);
               ColorRecord stopColor = this.parseColor(XmlUtil.child(stopEl, "color"));
               stopColors.add(stopColor);
            }

            // A path gradient is named from its four edge positions: all 0.5 gives From_Center
            // type 1; all 1 gives From_Corner type 4; top and bottom 1 gives type 3; left and
            // right 1 gives type 2; all 0 gives From_Corner type 1. Any other mix leaves the
            // gradient unnamed.
            if (type != null && type.equalsIgnoreCase("path")) {
               double top = 0.0;
               if (XmlUtil.hasAttr(gradientFillEl, "top")) {
                  top = XmlUtil.attrDouble(gradientFillEl, "top");
               }

               double bottom = 0.0;
               if (XmlUtil.hasAttr(gradientFillEl, "bottom")) {
                  bottom = XmlUtil.attrDouble(gradientFillEl, "bottom");
               }

               double left = 0.0;
               if (XmlUtil.hasAttr(gradientFillEl, "left")) {
                  left = XmlUtil.attrDouble(gradientFillEl, "left");
               }

               double right = 0.0;
               if (XmlUtil.hasAttr(gradientFillEl, "right")) {
                  right = XmlUtil.attrDouble(gradientFillEl, "right");
               }

               if (top == 0.5D && bottom == 0.5D && left == 0.5D && right == 0.5D) {
                  fillEntry.gradientName = this.gradientKey("From_Center");
                  fillEntry.gradientType = 1;
               } else if (top == 1.0D && bottom == 1.0D && left == 1.0D && right == 1.0D) {
                  fillEntry.gradientName = this.gradientKey("From_Corner");
                  fillEntry.gradientType = 4;
               } else if (top == 1.0D && bottom == 1.0D) {
                  fillEntry.gradientName = this.gradientKey("From_Corner");
                  fillEntry.gradientType = 3;
               } else if (left == 1.0D && right == 1.0D) {
                  fillEntry.gradientName = this.gradientKey("From_Corner");
                  fillEntry.gradientType = 2;
               } else if (top == 0.0D && bottom == 0.0D && left == 0.0D && right == 0.0D) {
                  fillEntry.gradientName = this.gradientKey("From_Corner");
                  fillEntry.gradientType = 1;
               }
            } else if (XmlUtil.hasAttr(gradientFillEl, "degree")) {
               double degree = XmlUtil.attrDouble(gradientFillEl, "degree");
               if (stopColors.size() == 3) {
                  fillEntry.gradientType = 3;
                  if (degree == 90.0D) {
                     fillEntry.gradientName = this.gradientKey("Horizontal");
                  }

                  if (degree == 135.0D) {
                     fillEntry.gradientName = this.gradientKey("Diagonl_Down");
                  }

                  if (degree == 0.0D) {
                     fillEntry.gradientName = this.gradientKey("Vertical");
                  }

                  if (degree == 45.0D) {
                     fillEntry.gradientName = this.gradientKey("Diagonl_Up");
                  }
               } else {
                  this.applyGradientDegree(fillEntry, degree);
               }
            }

            // The first two stops become foreground and background, so a gradient needs at least
            // two stop elements, and pattern 51 marks the fill as a gradient.
            fillEntry.fgColor = (ColorRecord) stopColors.get(0);
            fillEntry.bgColor = (ColorRecord) stopColors.get(1);
            fillEntry.patternType = 51;
         }

         this.fills.add(fillEntry);
      }

   }

   /**
    * Reads a color element (CT_Color). auto="1" wins, then an indexed color; otherwise rgb is read,
    * a theme color replaces it, and a tint lightens or darkens whichever was set last. Theme colors
    * keep their theme index and tint. A malformed number gives the palette index found so far.
    */
   ColorRecord parseColor(Element colorEl) {
      // index stays 0 and rgb -1 until an attribute sets them, so each step below can tell whether
      // an earlier step found a color.
      Workbook workbook = this.engine.getWorkbook();
      int index = 0;
      int rgb = -1;
      try {
         if ("1".equals(XmlUtil.attr(colorEl, "auto"))) {
            return new ColorRecord(true);
         }
         if (XmlUtil.hasAttr(colorEl, "indexed")) {
            return new ColorRecord(mapIndexedColor(XmlUtil.attrInt(colorEl, "indexed"), 0));
         }
         if (XmlUtil.hasAttr(colorEl, "rgb")) {
            // rgb is hex ARGB; it is parsed as a long and narrowed to int so eight digits fit, for
            // example FFFF0000 gives 0xFFFF0000. The palette index is what the workbook's color
            // table finds for that value.
            rgb = (int) Long.parseLong(XmlUtil.attr(colorEl, "rgb"), 16);
            index = workbook.getTable().findColorIndex(rgb, 8);
         }
         int themeIndex = 0;
         boolean themed = XmlUtil.hasAttr(colorEl, "theme");
         if (themed) {
            themeIndex = XmlUtil.attrInt(colorEl, "theme");
            // A theme attribute replaces any rgb read above with the theme slot's color and
            // recomputes the palette index.
            rgb = this.theme.getColorByIndex(themeIndex).getRGB();
            index = workbook.getTable().findColorIndex(rgb, 8);
         }
         double tint = 0;
         if (XmlUtil.hasAttr(colorEl, "tint")) {
            tint = XmlUtil.attrDouble(colorEl, "tint");
            // The tint applies to the rgb found so far, or when none was found to the palette
            // color at index, and the palette index is then looked up again for the tinted color.
            int base = rgb != -1 ? rgb : workbook.getTable().getRgb(index);
            rgb = applyTint(new Color(base), tint).getRGB();
            index = workbook.getTable().findColorIndex(rgb, 8);
         }
         ColorRecord color = new ColorRecord(rgb, index);
         // Only a themed color is wrapped in ThemeColorRecord, which keeps its theme slot and tint
         // next to the resolved color.
         return themed ? new ThemeColorRecord(color, themeIndex, tint) : color;
      } catch (NumberFormatException e) {
         e.printStackTrace();
         // The catch returns whatever palette index was found before the bad number, 0 if none.
         return new ColorRecord(index);
      }
   }

   /**
    * Reads font or run properties (CT_Font, CT_RPrElt) into font. An on/off element without val
    * turns its property on; sz is kept in twentieths of a point.
    */
   private void loadFont(Element fontEl, FontProperties font) {
      if (fontEl == null) {
         return;
      }
      // Every child element is visited in document order, so a property named twice takes its last
      // value.
      NodeList children = fontEl.getChildNodes();
      for (int i = 0; i < children.getLength(); ++i) {
         if (!(children.item(i) instanceof Element)) {
            continue;
         }
         Element el = (Element) children.item(i);
         // getLocalName is null for elements parsed without namespace awareness, so the node name
         // is used then.
         String name = el.getLocalName() != null ? el.getLocalName() : el.getNodeName();
         String val = XmlUtil.attr(el, "val");
         // a flag's value (b, i, strike...): on unless 0, false or off; the other elements carry no flag
         boolean on = val == null || !val.equals("0") && !val.equalsIgnoreCase("false") && !val.equalsIgnoreCase("off");
         if (name.equals("b")) {
            font.bold = on;
         } else if (name.equals("i")) {
            font.italic = on;
         } else if (name.equals("u")) {
            font.underline = val == null || !val.equals("none");
            // No val or single gives style 1, double 2, singleAccounting 0x21, doubleAccounting
            // 0x22, and anything else 0; val="none" also turns underline off.
            font.underlineStyle = val == null || val.equals("single") ? 1 : val.equals("double") ? 2
                  : val.equals("singleAccounting") ? 0x21 : val.equals("doubleAccounting") ? 0x22 : 0;
         } else if (name.equals("strike")) {
            font.strikeout = on;
         } else if (name.equals("shadow")) {
            font.shadow = on;
         } else if (name.equals("outline")) {
            font.outline = on;
         } else if (name.equals("sz") && val != null) {
            // Points times twenty, truncated: sz 11 gives 220 and sz 10.5 gives 210.
            font.size = (int) (Double.parseDouble(val) * 20);
         } else if ((name.equals("name") || name.equals("rFont")) && val != null) {
            font.name = val;
         } else if (name.equals("charset") && val != null) {
            font.charset = Integer.parseInt(val);
         } else if (name.equals("color")) {
            font.setColor(this.parseColor(el));
            // A GraphicsContext also draws with this color, so its foreground follows the font
            // color.
            if (font instanceof com.selnotia.draw.GraphicsContext) {
               ((com.selnotia.draw.GraphicsContext) font).setForeground(CellFormat.color(font.getColor()));
            }
         } else if (name.equals("vertAlign")) {
            // Only the two values subscript and superscript set a flag; baseline or a missing val
            // clears both.
            font.subscript = "subscript".equalsIgnoreCase(val);
            font.superscript = "superscript".equalsIgnoreCase(val);
         }
      }
   }

   private void loadFonts(Element document) {
     Element fontsEl = XmlUtil.child(document, "fonts");
     NodeList elements = XmlUtil.childList(fontsEl, "font");

     for(int i = 0; i < elements.getLength(); ++i) {
       Element fontElement = (Element)elements.item(i);
       com.selnotia.draw.GraphicsContext font = new com.selnotia.draw.GraphicsContext();
       // Arial is the name when a font element has none, since loadFont only replaces the name
       // when a name element is present.
       font.name = "Arial";
       this.loadFont(fontElement, font);
       this.fonts.add(font);
     }

     // The first font of the styles part becomes the workbook's default, with its size in
     // twentieths of a point as loadFont keeps it.
     if (this.fonts.size() >= 1) {
       FontProperties defaultFont = (FontProperties) this.fonts.get(0);
       this.engine.getWorkbook().setDefaultFont(defaultFont.name, defaultFont.size);
     }

   }

   private void loadIndexedColors(Element document) {
      Element colorsElement = XmlUtil.child(document, "colors");
      if (colorsElement == null) {
         return;
      }
      Element indexedColorsElement = XmlUtil.child(colorsElement, "indexedColors");
      if (indexedColorsElement == null) {
         return;
      }

      // The i-th rgbColor replaces palette entry i, so a custom palette must be loaded before any
      // color lookup; loadStyles reads it first.
      NodeList colorEls = XmlUtil.childList(indexedColorsElement, "rgbColor");

      for(int i = 0; i < colorEls.getLength(); ++i) {
         Element colorEl = (Element)colorEls.item(i);
         String rgb = XmlUtil.attr(colorEl, "rgb");
         if (rgb != null) {
            // Hex ARGB parsed as a long and narrowed to int, as parseColor does; an rgbColor
            // without rgb leaves its palette entry unchanged.
            int color = (int)Long.parseLong(rgb, 16);
            this.engine.getWorkbook().getTable().setColor(i, color);
         }
      }

   }

   private void loadNumFmts(Element document) {
      Element numFmtsElement = XmlUtil.child(document, "numFmts");
      if (numFmtsElement == null) {
         return;
      }
      NodeList numFmtEls = XmlUtil.childList(numFmtsElement, "numFmt");

      for(int i = 0; i < numFmtEls.getLength(); ++i) {
        Element numFmtEl = (Element)numFmtEls.item(i);
        String numFmtId = XmlUtil.attr(numFmtEl, "numFmtId");
        String formatCode = XmlEscaper.unescapeXml(XmlUtil.attr(numFmtEl, "formatCode"));
        // The code is stored under the id's text for loadCellXf, whatever that text is.
        this.numFmts.put(numFmtId, formatCode);
        int formatId = -1;

        try {
          formatId = Integer.parseInt(numFmtId);
        } catch (Exception ignored) {
        }

        // Only a numeric id also gets an interned CellNumberFormat carrying that id in
        // numFmtStyles, which getNumFormat and getNumFmtStyle consult.
        if (formatId != -1) {
          Workbook workbook = this.engine.getWorkbook();

          CellNumberFormat numberFormat = new CellNumberFormat(0, false);
          numberFormat.setFormatCode(formatCode);
          numberFormat.formatId = formatId;
          this.numFmtStyles.put(formatId, workbook.internFormat(numberFormat));
        }

      }

   }

   private void loadSharedStrings() {
      try {
         this.document = XmlUtil.parseXml(this.pkg.open("/xl/sharedStrings.xml"));
         // Each si yields exactly one entry, in order, so the list index equals the value a t="s"
         // cell carries.
         NodeList itemEls = XmlUtil.childList(this.document.getDocumentElement(), "si");
         for (int i = 0; i < itemEls.getLength(); ++i) {
            Element itemEl = (Element) itemEls.item(i);
            Element textEl = XmlUtil.child(itemEl, "t");
            if (textEl != null) {
               // a character XML can't hold (a control character, a CR) is written as _xHHHH_
               String text = XmlEscaper.unescapeXml(XmlUtil.textOf(textEl));
               this.sharedStrings.add(new ArrayFormula(text));
            } else {
               // A rich string's runs are concatenated into one buffer; each run records where its
               // text starts, in characters from the start of the string.
               NodeList runEls = XmlUtil.childList(itemEl, "r");
               TextBuffer richText = new TextBuffer();
               TextRun[] runs = new TextRun[runEls.getLength()];
               for (int j = 0; j < runEls.getLength(); ++j) {
                  runs[j] = new TextRun();
                  Element runEl = (Element) runEls.item(j);
                  Element rPrEl = XmlUtil.child(runEl, "rPr");
                  Workbook styleTable = this.engine.getWorkbook();
                  // Every run starts from the workbook default font, and rPr overrides only the
                  // properties it lists; equal results are shared through internFont.
                  FontProperties font = new FontProperties((Sheet2) null);
                  font.copyFrom(styleTable.getDefaultFont());
                  this.loadFont(rPrEl, font);
                  FontProperties interned = this.internFont(font);
                  runs[j].font = interned;
                  runs[j].start = richText.length();
                  richText.append(XmlEscaper.unescapeXml(XmlUtil.textOf(XmlUtil.child(runEl, "t"))));
               }
               richText.paragraphs = new ParagraphMarks(runs);
               this.sharedStrings.add(richText);
            }
         }
      } catch (Exception e) {
         // A missing or unreadable shared strings part is silent; strings added before the failure
         // stay in the list.
         return;
      } finally {
         this.document = null;
      }
   }

   /** The fonts of the text runs read so far, so that equal runs share one font. */
   private final HashMap runFonts = new HashMap();

   private FontProperties internFont(FontProperties font) {
      // The first font stored for a key is returned for every later font equal to it under
      // HashMap's equals and hashCode, so equal runs end up holding the same object.
      FontProperties shared = (FontProperties) this.runFonts.get(font);
      if (shared == null) {
         this.runFonts.put(font, font);
         shared = font;
      }
      return shared;
   }

   TextBuffer parseRichText(NodeList rNodes) throws SheetException {
      // Same run handling as loadSharedStrings, for an inline string's r elements: runs "ab" and
      // "cd" start at 0 and 2 and give the text "abcd".
      TextBuffer richText = new TextBuffer();
      TextRun[] runs = new TextRun[rNodes.getLength()];

      for(int i = 0; i < rNodes.getLength(); ++i) {
        runs[i] = new TextRun();
         Element runEl = (Element)rNodes.item(i);
         Element rPrEl = XmlUtil.child(runEl, "rPr");
         Workbook styleTable = this.engine.getWorkbook();
         FontProperties font = new FontProperties((Sheet2) null);
         font.copyFrom(styleTable.getDefaultFont());
         this.loadFont(rPrEl, font);
         font = this.internFont(font);
         runs[i].font = font;
         runs[i].start = richText.length();
         String text = XmlEscaper.unescapeXml(XmlUtil.textOf(XmlUtil.child(runEl, "t")));
         richText.append(text);
      }

      richText.paragraphs = new ParagraphMarks(runs);
      return richText;
   }

   private Hashtable loadWorkbookRels() {
      Relationship relationship;
      Hashtable relTable = new Hashtable<>();
      Workbook workbook = this.engine.getWorkbook();
      // The three part links are reset first, so a workbook without those relationships ends with
      // null rather than a value left from an earlier read.
      workbook.connectionsTarget = null;
      workbook.xmlMapsTarget = null;
      workbook.vbaPart = null;

      try {
         this.document = XmlUtil.parseXml(this.pkg.open("/xl/_rels/workbook.xml.rels"));
         NodeList relationshipEls = XmlUtil.childList(this.document.getDocumentElement(), "Relationship");

         for(int i = 0; i < relationshipEls.getLength(); ++i) {
            Element relationshipElement = (Element)relationshipEls.item(i);
            String type = XmlUtil.attr(relationshipElement, "Type");
            String chartsheet;
            // Worksheet, chartsheet, macrosheet, external link and pivot cache definition
            // relationships go into the returned table by Id; vbaProject, connections and xmlMaps
            // are stored on the workbook; all other types are skipped.
            if (!type
               .equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet")
               && !type
                  .equalsIgnoreCase(
                     "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")
               && !type
                  .equalsIgnoreCase(
                     "http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet")
               && !type
                  .equalsIgnoreCase(
                     "http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink")
               && !type
                  .equalsIgnoreCase(
                     "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition")) {
               if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                  chartsheet = XmlUtil.attr(relationshipElement, "Id");
                  String target = XmlUtil.attr(relationshipElement, "Target");
                  // A target not already under /xl/ is taken as relative to the xl folder.
                  if (!target.startsWith("/xl/")) {
                     target = "/xl/" + target;
                  }

                  ZipEntry entry = this.pkg.entry(target);
                  try (InputStream stream = this.pkg.open(target)) {
                  // The buffer is sized by available(); the loop ends when a read returns 0 or
                  // less, which happens both at end of stream and once the buffer is full, since a
                  // read of length zero returns 0.
                  int available = stream.available();
                  byte[] bytes = new byte[available];
                  int offset = 0;

                  while(true) {
                     int read = stream.read(bytes, offset, available - offset);
                     if (read <= 0) {
                        workbook.vbaPart = new VbaPart(entry.getName(), bytes);
                        break;
                     }

                     offset += read;
                  }
                  }
               } else if (type
                  .equalsIgnoreCase(
                     "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
                  chartsheet = XmlUtil.attr(relationshipElement, "Id");
                  workbook.connectionsTarget = XmlUtil.attr(relationshipElement, "Target");
               } else if (type
                  .equalsIgnoreCase(
                     "http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
                  chartsheet = XmlUtil.attr(relationshipElement, "Id");
                  workbook.xmlMapsTarget = XmlUtil.attr(relationshipElement, "Target");
               }
            } else {
               chartsheet = XmlUtil.attr(relationshipElement, "Id");
               String target = XmlUtil.attr(relationshipElement, "Target");
               String targetMode = XmlUtil.attr(relationshipElement, "TargetMode");
               // Only TargetMode="External" marks the relationship as external.
               boolean external = targetMode != null && targetMode.equalsIgnoreCase("External");
               relationship = new Relationship(target, type, chartsheet, external);
               relTable.put(chartsheet, relationship);
            }
         }
      } catch (Exception e) {
         // A failure is printed and the relationships read up to that point are returned.
         e.printStackTrace();
      } finally {
         this.document = null;
      }

      return relTable;
   }

   private Relationships loadRels(String relFile) {
     Relationships rels = new Relationships();

     try {
       this.document = XmlUtil.parseXml(this.pkg.open(relFile));
       // A null document gives a null result, while an exception while opening or parsing is
       // printed and returns the relationships collected so far, empty if none.
       if (this.document == null) {
         rels = null;
       } else {
         NodeList relationshipEls = XmlUtil.childList(this.document.getDocumentElement(), "Relationship");

         for(int i = 0; i < relationshipEls.getLength(); ++i) {
           Element relationshipEl = (Element)relationshipEls.item(i);
           String type = XmlUtil.attr(relationshipEl, "Type");
           String rId = XmlUtil.attr(relationshipEl, "Id");
           String target = XmlUtil.attr(relationshipEl, "Target");
           Relationship relationship = new Relationship(target, type, rId);
           rels.put(rId, relationship);
         }
       }
     } catch (Exception ex) {
       ex.printStackTrace();
     } finally {
       this.document = null;
     }

     return rels;
   }

   private String[] loadWorkbook(Hashtable rels) {
      // The per-sheet arrays are sized by the number of relationships kept, since each sheet
      // element names one of them; only the first count slots are used.
      int relCount = rels.size();
      int count = 0;
      String[] worksheetNames = new String[relCount];
      String[] worksheetTargets = new String[relCount];
      int[] states = new int[relCount];
      int[] chartSheetFlags = new int[relCount];

      try {
         this.document = XmlUtil.parseXml(this.pkg.open("/xl/workbook.xml"));
         Element workbookEl = this.document.getDocumentElement();
         Element sheets = XmlUtil.child(workbookEl, "sheets");
         NodeList sheetEls = XmlUtil.childList(sheets, "sheet");

         for(int k = 0; k < sheetEls.getLength(); ++k) {
            Element sheetEl = (Element)sheetEls.item(k);
            String name = XmlUtil.attr(sheetEl, "name");
            String state = XmlUtil.attr(sheetEl, "state");
            String sheetId = XmlUtil.attr(sheetEl, "sheetId");
            String relId = XmlUtil.attr(sheetEl, "r:id");
            int sheetIndex = Integer.parseInt(sheetId) - 1;
            // An absent or unknown state counts as visible.
            int sheetState = this.parseSheetState(state);
            states[k] = sheetState;
            worksheetNames[k] = name;
            Relationship rel = (Relationship)rels.get(relId);
            // The target is resolved against the xl folder and given a leading slash, so the sheet
            // part can be opened from the package root.
            worksheetTargets[k] = "/" + this.resolvePath("xl/", rel.getTarget());
            String relType = rel.getType();
            // Chartsheet relationships are flagged so the sheet is marked as a chart sheet after
            // it is created.
            if (relType.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")) {
               chartSheetFlags[k] = 1;
            }

            ++count;
         }

         this.activeTab = 0;
         Element bookViewsEL = XmlUtil.child(workbookEl, "bookViews");
         if (bookViewsEL != null) {
           Element bookViewEl = XmlUtil.child(bookViewsEL, "workbookView");
           if (bookViewEl != null) {
             this.activeTab = 0;
             int firstSheet = 0;
             boolean hidden = false;
             boolean showSheetTabs = true;
             // Defaults for a workbookView without these attributes; tabRatio is in thousandths,
             // so 600 becomes 0.6 below.
             int tabRatio = 600;
             int windowHeight = 100;
             int windowWidth = 100;
             int yWindow = 0;
             int xWindow = 0;
             if (XmlUtil.hasAttr(bookViewEl, "activeTab")) {
               this.activeTab = XmlUtil.attrInt(bookViewEl, "activeTab");
             }

             if (XmlUtil.hasAttr(bookViewEl, "firstSheet")) {
               firstSheet = XmlUtil.attrInt(bookViewEl, "firstSheet");
             }

             if (XmlUtil.hasAttr(bookViewEl, "minimized")) {
               hidden = XmlUtil.attrBool(bookViewEl, "minimized");
             }

             if (XmlUtil.hasAttr(bookViewEl, "showSheetTabs")) {
               showSheetTabs = XmlUtil.attrBool(bookViewEl, "showSheetTabs");
             }

             if (XmlUtil.hasAttr(bookViewEl, "tabRatio")) {
               tabRatio = XmlUtil.attrInt(bookViewEl, "tabRatio");
             }

             if (XmlUtil.hasAttr(bookViewEl, "windowHeight")) {
               windowHeight = XmlUtil.attrInt(bookViewEl, "windowHeight");
             }

             if (XmlUtil.hasAttr(bookViewEl, "windowWidth")) {
               windowWidth = XmlUtil.attrInt(bookViewEl, "windowWidth");
             }

             if (XmlUtil.hasAttr(bookViewEl, "xWindow")) {
               xWindow = XmlUtil.attrInt(bookViewEl, "xWindow");
             }

             if (XmlUtil.hasAttr(bookViewEl, "yWindow")) {
               yWindow = XmlUtil.attrInt(bookViewEl, "yWindow");
             }

             // The window is passed as left, top, right and bottom edges: xWindow 100 with
             // windowWidth 500 gives a right edge of 600.
             this.engine.getWorkbook().getWindowInfo().setBounds(xWindow, yWindow, xWindow + windowWidth,
                yWindow + windowHeight, this.activeTab,
                firstSheet, tabRatio / 1000.0D, false, hidden,
                (short)(showSheetTabs ? 1 : 0));
             if (XmlUtil.hasAttr(bookViewEl, "showHorizontalScroll")) {
               this.engine.getWorkbook().getWindowInfo().horizontalScroll = XmlUtil.attrBool(bookViewEl, "showHorizontalScroll") ? 1 : 0;
             }

             if (XmlUtil.hasAttr(bookViewEl, "showVerticalScroll")) {
               this.engine.getWorkbook().getWindowInfo().verticalScroll = XmlUtil.attrBool(bookViewEl, "showVerticalScroll") ? 1 : 0;
             }
           }
         }

         this.sheetCount = count;
         String[] targets = new String[count];
         // The engine creates count sheets, which are then named and given their state and type in
         // the order of the sheet elements.
         this.engine.setSheetCount(count);

         for(int i = 0; i < count; ++i) {
            SheetModel sheet = this.engine.getWorkbook().getSheet(i);
            sheet.setSheetName(worksheetNames[i], false, false);
            sheet.setHiddenStateRaw((short)states[i], (com.selnotia.core.Encoder) null);
            targets[i] = worksheetTargets[i];
            if (chartSheetFlags[i] == 1) {
               sheet.setSheetType((short) 1);
            }
         }

         // Sheet 0 is active while names and pivot caches are read; loadSheets moves to each sheet
         // in turn and ends on activeTab.
         this.engine.setActiveSheet(0);
         Workbook workbook = this.engine.getWorkbook();
         Element fileVersionEl = XmlUtil.child(workbookEl, "fileVersion");
         if (fileVersionEl != null) {
            Workbook.FileVersion options = workbook.getFileVersion();
            if (XmlUtil.hasAttr(fileVersionEl, "rupBuild")) {
              options.rupBuild = XmlUtil.attr(fileVersionEl, "rupBuild");
            }

            if (XmlUtil.hasAttr(fileVersionEl, "lowestEdited")) {
              options.lowestEdited = XmlUtil.attr(fileVersionEl, "lowestEdited");
            }

            if (XmlUtil.hasAttr(fileVersionEl, "lastEdited")) {
              options.lastEdited = XmlUtil.attr(fileVersionEl, "lastEdited");
            }

            if (XmlUtil.hasAttr(fileVersionEl, "codeName")) {
              options.codeName = XmlUtil.attr(fileVersionEl, "codeName");
            }
         }

         Element workbookPrEl = XmlUtil.child(workbookEl, "workbookPr");
         if (workbookPrEl != null && XmlUtil.hasAttr(workbookPrEl, "codeName")) {
            workbook.setCodeName(XmlUtil.attr(workbookPrEl, "codeName"));
         }

         // the iterative calculation of circular references, as the writer keeps it
         Element calcPrEl = XmlUtil.child(workbookEl, "calcPr");
         if (calcPrEl != null && XmlUtil.hasAttr(calcPrEl, "iterate")) {
            workbook.setIterationEnabled(parseOnOff(XmlUtil.attr(calcPrEl, "iterate")) != 0);
            if (XmlUtil.hasAttr(calcPrEl, "iterateCount"))
               workbook.setIterationCount(Integer.parseInt(XmlUtil.attr(calcPrEl, "iterateCount")));
            if (XmlUtil.hasAttr(calcPrEl, "iterateDelta"))
               workbook.setIterationDelta(Double.parseDouble(XmlUtil.attr(calcPrEl, "iterateDelta")));
            // where afterLoad takes the calculation settings from
            workbook.storeCalcSettings();
         }
         // manual calculation, as XlsxWriter writes it; afterLoad takes it from autoCalc
         workbook.autoCalc = calcPrEl == null || !"manual".equals(XmlUtil.attr(calcPrEl, "calcMode"));

         Element protectionEl = XmlUtil.child(workbookEl, "workbookProtection");
         if (protectionEl != null) {
            boolean lockStructure = false;
            boolean lockWindows = false;
            int passwordHash = 0;
            if (XmlUtil.hasAttr(protectionEl, "lockStructure")) {
              lockStructure = XmlUtil.attrBool(protectionEl, "lockStructure");
            }

            if (XmlUtil.hasAttr(protectionEl, "lockWindows")) {
              lockWindows = XmlUtil.attrBool(protectionEl, "lockWindows");
            }

            if (XmlUtil.hasAttr(protectionEl, "workbookPassword")) {
              // The password attribute is hex, parsed as a long and narrowed, and later narrowed
              // again to a short: CC1A gives 0xCC1A.
              passwordHash = (int)Long.parseLong(XmlUtil.attr(protectionEl, "workbookPassword"), 16);
            }

            // Protection is set only when structure or windows are locked; lockStructure sets the
            // top bit (0x80000000) and lockWindows 0x40000000.
            if (lockStructure || lockWindows) {
              int flags = 0;
              if (lockStructure) {
                flags = Integer.MIN_VALUE;
              }

              if (lockWindows) {
                flags |= 1073741824;
              }

              workbook.setProtection(true, null, flags);
              // with the hash of its password as the file gives it
              workbook.windowOptionValue = (short) passwordHash;
              workbook.setFlags(flags);
            }
         }

         // Made here so the pivot caches read below can register with it; loadPivotTables uses the
         // same reader once sheets are read.
         this.cacheReader = new PivotCacheReader(this, workbook);
         // External books are registered with the calculation engine before defined names are
         // read, so names can refer to them.
         this.externalRefs = this.loadExternalRefs(workbookEl, rels);
         Element definedNamesEl = XmlUtil.child(workbookEl, "definedNames");
         if (definedNamesEl != null) {
           NodeList definedNameEls = XmlUtil.childList(definedNamesEl, "definedName");

           for(int i = 0; i < definedNameEls.getLength(); ++i) {
             Element definedNameEl = (Element)definedNameEls.item(i);
             String definedName = XmlUtil.attr(definedNameEl, "name");
             // The built-in prefix is removed: _xlnm.Print_Area becomes Print_Area.
             if (definedName.startsWith("_xlnm.")) {
               definedName = definedName.substring("_xlnm.".length());
             }

             // A localSheetId makes the name sheet-scoped to that sheet index; -1 keeps it
             // workbook-wide.
             int atId = -1;
             if (XmlUtil.hasAttr(definedNameEl, "localSheetId")) {
               atId = XmlUtil.attrInt(definedNameEl, "localSheetId");
             }

             String nameFormula = this.normalizeFormula(XmlUtil.textOf(definedNameEl));

             try {
               // A formula that is missing, or that normalizes to text holding #REF, is stored as
               // the #REF! constant.
               if (nameFormula == null || nameFormula.indexOf("#REF") != -1) {
                 nameFormula = "#REF!";
               }

               if (definedName.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
                 int breakpoint = 0;
                 breakpoint++;
               }

               SheetModel localSheetRef = null;
               if (atId != -1) {
                 localSheetRef = workbook.getSheet(atId);
               }

               DefinedName definedNameObj;

               try {
                 workbook.setDefinedName((SheetImpl) localSheetRef, (SheetImpl) localSheetRef, 0, 0, definedName, nameFormula,
                   workbook.getModule().getParseContext(536870912));
                 definedNameObj = workbook.findName(definedName, (SheetImpl) localSheetRef);
               } catch (com.selnotia.core.BookException e) {
                 System.out.println("name:" + definedName + " nameFormula:" + nameFormula);
                 continue;
               }
               // The flags below are applied to the stored name, so a name that findName does not
               // return gets none.
               if (definedNameObj == null) {
                 continue;
               }

               if (XmlUtil.hasAttr(definedNameEl, "hidden")) {
                 definedNameObj.setHidden(XmlUtil.attrBool(definedNameEl, "hidden"));
               }

               if (XmlUtil.hasAttr(definedNameEl, "function")) {
                 definedNameObj.setFunction(XmlUtil.attrBool(definedNameEl, "function"));
               }

               if (XmlUtil.hasAttr(definedNameEl, "functionGroupId")) {
                 int functionGroupId = XmlUtil.attrInt(definedNameEl, "functionGroupId");
                 definedNameObj.setFunctionGroupId(functionGroupId);
               }

               if (XmlUtil.hasAttr(definedNameEl, "vbProcedure")) {
                 boolean vbProcedure = XmlUtil.attrBool(definedNameEl, "vbProcedure");
                 definedNameObj.setVbProcedure(vbProcedure);
               }
             } catch (SheetException e) {
               e.printStackTrace();
             }
           }
         }

         Element customViewsEl = XmlUtil.child(workbookEl, "customWorkbookViews");
         if (customViewsEl != null) {
            StringWriter xmlWriter = new StringWriter();
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(customViewsEl), new StreamResult(xmlWriter));
            String customViews = xmlWriter.toString();
            // The text after the first "?>" is kept, dropping the XML declaration the transformer
            // writes.
            customViews = customViews.substring(customViews.indexOf("?>") + 2);
            this.engine.getWorkbook().setCustomViews(customViews);
         }

         // Pivot caches come last, after defined names, so cache sources that use names can find
         // them.
         Element pivotCachesEl = XmlUtil.child(workbookEl, "pivotCaches");
         if (pivotCachesEl != null) {
            this.loadPivotCaches(workbook, pivotCachesEl, rels);
         }

         return targets;
      } catch (Exception ex) {
         // Any failure in the workbook part stops the whole read, wrapped with its cause.
         throw new IllegalStateException("the workbook part could not be read", ex);
      } finally {
         this.document = null;
      }
   }

   private int parseSheetState(String state) {
      // visible 0, hidden 1, veryHidden 2; null or any other value 0.
      if (state != null) {
         if (state.equalsIgnoreCase("visible")) {
            return 0;
         }

         if (state.equalsIgnoreCase("hidden")) {
            return 1;
         }

         if (state.equalsIgnoreCase("veryHidden")) {
            return 2;
         }
      }

      return 0;
   }

   private void loadPivotCaches(Workbook book, Element pivotCachesEl, Hashtable rels) throws Exception {
      ArrayList relIds = new ArrayList();
      ArrayList cacheIds = new ArrayList();
      ArrayList caches = new ArrayList();
      NodeList cacheNodes = XmlUtil.childList(pivotCachesEl, "pivotCache");

      // The first pass registers every cache under its cacheId with both the workbook and the
      // cache reader before any definition is read.
      for (int i = 0; i < cacheNodes.getLength(); ++i) {
         Element pivotCacheEl = (Element)cacheNodes.item(i);
         int cacheId = -1;
         String relId = null;
         if (XmlUtil.hasAttr(pivotCacheEl, "cacheId")) {
           cacheId = XmlUtil.attrInt(pivotCacheEl, "cacheId");
         }

         if (XmlUtil.hasAttr(pivotCacheEl, "r:id")) {
           relId = XmlUtil.attr(pivotCacheEl, "r:id");
         }

         // A pivotCache without cacheId or r:id throws, which loadWorkbook turns into an
         // IllegalStateException.
         if (cacheId < 0 || relId == null) {
            throw new InvalidValueException();
         }

         SheetData cache = new SheetData(book);
         book.addPivotCache(cache);
         this.cacheReader.addCache(cacheId, cache);
         cacheIds.add(Integer.valueOf(cacheId));
         int index = caches.size();
         caches.add(cache);

         // index always equals the size of relIds here, so the padding adds exactly the slot that
         // set then fills.
         while (relIds.size() <= index) {
           relIds.add(null);
         }

         relIds.set(index, relId);
      }

      for (int i = 0; i < relIds.size(); ++i) {
         SheetData cache = (SheetData) caches.get(i);
         // The definition part is resolved against the xl folder and its relationships are read
         // from the matching _rels file.
         String cachePath = this.resolvePath("xl/", ((Relationship)rels.get((String)relIds.get(i))).getTarget());
         String relsPath = relsPathOf(cachePath);
         Relationships cacheRels = this.loadRels("/" + relsPath);
         Element cacheEl = XmlUtil.parseXml(this.pkg.open("/" + cachePath)).getDocumentElement();
         // A cache whose definition yields null is removed again from both the reader and the
         // workbook.
         if (this.cacheReader.readPivotCache(cache, cacheEl, cacheRels, this.pkg, "/" + cachePath) == null) {
           this.cacheReader.removeCache(((Integer) cacheIds.get(i)).intValue());
           book.removePivotCache(cache);
         }
      }
   }

   private Hashtable loadExternalRefs(Element workbookEl, Hashtable rels) throws Exception {
      Element externalReferencesEl = XmlUtil.child(workbookEl, "externalReferences");
      // An empty table when there are no external references, so callers never receive null.
      if (externalReferencesEl == null) {
         return new Hashtable<>();
      }
      Workbook workbook = this.engine.getWorkbook();
      Hashtable result = new Hashtable<>();
      NodeList externalReferenceElements = XmlUtil.childList(externalReferencesEl, "externalReference");
      int idx = 1;

      for(int i = 0; i < externalReferenceElements.getLength(); ++i) {
         Element referenceEl = (Element)externalReferenceElements.item(i);
         String relId = XmlUtil.attr(referenceEl, "r:id");
         Relationship rel = (Relationship)rels.get(relId);
         String linkPath = rel.getTarget();
         // A relative link target is taken as relative to the xl folder.
         if (!linkPath.startsWith("/xl/")) {
           linkPath = "/xl/" + linkPath;
         }

         // 47 is '/': /xl/externalLinks/externalLink1.xml gives
         // /xl/externalLinks/_rels/externalLink1.xml.rels.
         int slash = linkPath.lastIndexOf(47);
         String relsPath = linkPath.substring(0, slash) + "/_rels/" + linkPath.substring(slash + 1)
            + ".rels";
         Document linkDocument = XmlUtil.parseXml(this.pkg.open(linkPath));
         Element linkRoot = linkDocument.getDocumentElement();
         NodeList externalBooks = XmlUtil.childList(linkRoot, "externalBook");
         Relationships linkRels = this.loadRels(relsPath);

         for(int j = 0; j < externalBooks.getLength(); ++j) {
           Element bookEl = (Element)externalBooks.item(j);
           String bookRelId = XmlUtil.attrNs(bookEl, "id",
             "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            // The book's relationship id is read in the relationships namespace and resolved
            // through the link part's own relationships.
            String bookPath = linkRels.targetOf(bookRelId);
            String res = this.pkg.basePath();
            // A relative book path is resolved against the folder of the package's own file when
            // the package knows it.
            if (res != null && !bookPath.startsWith("/")) {
               bookPath = this.resolvePredFile(res, bookPath);
            }

            // the formulas name the books by their number: [1] is the first of the table
            String[] names = new String[0];
            Element sheetNamesEl = XmlUtil.child(bookEl, "sheetNames");
            if (sheetNamesEl != null) {
               NodeList sheetNameEls = XmlUtil.childList(sheetNamesEl, "sheetName");
               names = new String[sheetNameEls.getLength()];
               for(int k = 0; k < names.length; ++k) {
                 names[k] = XmlUtil.attr((Element)sheetNameEls.item(k), "val");
               }
            }
            // Each book is registered with the calculation engine together with its sheet names,
            // in file order, which is what the [n] numbers of formulas count.
            workbook.getCalcEngine().addExternalBook(workbook, (short)11, false).setReference(false, false, bookPath, names);
            // The key goes on increasing across link parts, so the second book of the second link
            // part gets the next number, not 2.
            result.put(String.valueOf(idx++), bookPath);
         }
      }

      return result;
   }

   private String resolvePredFile(String basePath, String target) {
      boolean relative = false;
      try {
        // A URL target such as file:/data/a.xlsx gives its path; any text that is not a URL is
        // taken as relative and percent-decoded.
        target = (new URL(target)).toURI().getPath();
      } catch (Exception ignored) {
        relative = true;

         try {
           target = URLDecoder.decode(target, "UTF-8");
         } catch (UnsupportedEncodingException ignored1) {
         }
      }

      if (target == null) {
        throw new AssertionError();
      } else {
        File file;

        // A relative target is resolved against the folder of basePath: base /data/book.xlsx and
        // target other%20book.xlsx give /data/other book.xlsx.
        if (relative) {
           File baseFile = new File(basePath);
           String parent = baseFile.getParent();
           file = new File(parent, target);
        } else {
           file = new File(target);
        }

        try {
          // The canonical path removes . and .. segments; if that fails, the absolute path is
          // used.
          target = file.getCanonicalPath();
        } catch (IOException ignored) {
          target = file.getAbsolutePath();
        }

        return target;
      }
   }

   private void loadStyles() {
      try {
         this.document = XmlUtil.parseXml(this.pkg.open("/xl/styles.xml"));
         Element stylesEl = this.document.getDocumentElement();
         // The order is fixed: the indexed palette first so parseColor looks up colors in it;
         // number formats, fonts, fills and borders before cellXfs, which index them; dxfs before
         // table styles, which index dxfs.
         this.loadIndexedColors(stylesEl);
         this.loadNumFmts(stylesEl);
         this.loadFonts(stylesEl);
         this.loadFills(stylesEl);
         this.loadBorders(stylesEl);
         this.loadCellXfs(stylesEl);
         this.loadDxfs(stylesEl);
         this.loadTableStyles(stylesEl);
      } catch (Exception e) {
         // A failure stops the remaining style steps; tables filled before it are kept and the
         // read goes on.
         e.printStackTrace();
         return;
      } finally {
         this.document = null;
      }
   }

   private void loadSheets() throws SheetException {
      Hashtable rels = this.loadWorkbookRels();
      String[] targets = this.loadWorkbook(rels);

      for(int i = 0; i < targets.length; ++i) {
         // Each sheet is made active before it is read, because every sheet loader writes to the
         // engine's active sheet.
         this.engine.setActiveSheet(i);
         String target = targets[i];
         this.loadSheet(target);
      }

      this.engine.setActiveSheet(this.activeTab);
   }

   private void loadSheet(String path) {
      try {
         SheetImpl sheet = this.engine.getActiveSheet();
         // Array formula ranges belong to one sheet, so they are dropped before each sheet starts.
         this.arrayFormulas = new XlsxReader.ArrayFormulaRange[0];
         // Defaults first, so loadSheetProtection changes only the attributes the sheet's
         // protection element lists; print area and titles are cleared likewise.
         this.setDefaultProtection(sheet);
         sheet.getPrintInfo().setPrintArea("");
         sheet.getPrintInfo().setPrintTitles("");
         int slash = path.lastIndexOf("/");
         // The sheet's relationships live beside it: /xl/worksheets/sheet1.xml has
         // /xl/worksheets/_rels/sheet1.xml.rels.
         Relationships rels = this.loadRels(path.substring(0, slash) + "/_rels" + path.substring(slash) + ".rels");
         this.document = XmlUtil.parseXml(this.pkg.open(path));
         Element worksheetEl = this.document.getDocumentElement();
         this.loadSheetPr(XmlUtil.child(worksheetEl, "sheetPr"));
         // sheetFormatPr comes before the rows, because loadRows compares each row height with the
         // sheet's default height and may unhide rows that zeroHeight hid.
         this.loadSheetFormatPr(XmlUtil.child(worksheetEl, "sheetFormatPr"));
         this.loadRows(XmlUtil.child(worksheetEl, "sheetData"));
         this.loadAutoFilter(XmlUtil.child(worksheetEl, "autoFilter"));
         this.loadPrintOptions(XmlUtil.child(worksheetEl, "printOptions"));
         this.loadPageMargins(XmlUtil.child(worksheetEl, "pageMargins"));
         this.loadPageSetup(XmlUtil.child(worksheetEl, "pageSetup"), rels);
         this.loadHeaderFooter(XmlUtil.child(worksheetEl, "headerFooter"));
         this.loadRowBreaks(XmlUtil.child(worksheetEl, "rowBreaks"));
         this.loadColBreaks(XmlUtil.child(worksheetEl, "colBreaks"));
         this.loadHyperlinks(XmlUtil.child(worksheetEl, "hyperlinks"), rels);
         this.loadCols(XmlUtil.child(worksheetEl, "cols"));
         this.loadCustomSheetViews(XmlUtil.child(worksheetEl, "customSheetViews"), rels);
         this.loadMergeCells(XmlUtil.child(worksheetEl, "mergeCells"));
         this.loadConditionalFormatting(worksheetEl);
         this.loadDataValidations(worksheetEl);
         this.loadLegacyDrawing(worksheetEl, rels);
         this.loadLegacyDrawingHF(worksheetEl, rels);
         this.loadDrawing(worksheetEl, rels);
         this.loadPivotTables(sheet, rels);
         this.loadSheetViews(XmlUtil.child(worksheetEl, "sheetViews"));
         this.loadSheetProtection(sheet, XmlUtil.child(worksheetEl, "sheetProtection"));
         this.loadControls(sheet, XmlUtil.child(worksheetEl, "controls"), rels);
         this.loadTableParts(sheet, XmlUtil.child(worksheetEl, "tableParts"), rels);
      } catch (Exception e) {
         // Any failure in one sheet stops the read, naming the sheet's path.
         throw new IllegalStateException("the sheet " + path + " could not be read", e);
      } finally {
         this.document = null;
      }
   }

   private void loadControls(SheetImpl sheet, Element controls, Relationships rels) {
      if (controls == null) {
         return;
      }
      NodeList childNodes = controls.getChildNodes();

      for(int i = 0; i < childNodes.getLength(); ++i) {
         Node node = childNodes.item(i);
         if (node instanceof Element) {
            Element element = (Element)node;
            // A plain control becomes one ControlEntry with its shape id, name and relationship.
            if ("control".equals(element.getLocalName())) {
               String relId = XmlUtil.attr(element, "r:id");
               String controlName = XmlUtil.attr(element, "name");
               int shapeId = XmlUtil.attrInt(element, "shapeId");
               ControlEntry controlEntry = new ControlEntry();
               controlEntry.shapeId = shapeId;
               controlEntry.rId = relId;
               controlEntry.name = controlName;
               controlEntry.target = rels.get(controlEntry.rId);
               sheet.getListObjects().add(controlEntry);
            } else if ("AlternateContent".equals(element.getLocalName())) {
               StringWriter xmlWriter = new StringWriter();

               try {
                 Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
                 transformer.setParameter("xmlns",
                    "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
                 transformer.transform(new DOMSource(node), new StreamResult(xmlWriter));
                 String cXml = xmlWriter.toString();
                 // The text after the first "?>" is kept, dropping the XML declaration.
                 cXml = cXml.substring(cXml.indexOf("?>") + 2);
                 String xmlns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

                 // strip every default namespace declaration from the serialized markup
                 for(int index = cXml.indexOf(xmlns); index != -1;
                    index = cXml.indexOf(xmlns)) {
                   String part1 = cXml.substring(0, index);
                   String part2 = cXml.substring(index + xmlns.length());
                   cXml = part1 + part2;
                 }

                 sheet.setHasControls(true);
                 ControlEntry controlEntry = new ControlEntry();
                 controlEntry.xml = cXml;
                 Element choice = XmlUtil.descendant(element, "Choice");
                 // Entries are added only when Choice holds a control; the control's controlPr
                 // relationship, when it has one, becomes an entry of its own.
                 if (choice != null) {
                   Element controlEl = XmlUtil.descendant(choice, "control");
                   if (controlEl != null) {
                     controlEntry.rId = XmlUtil.attr(controlEl, "r:id");
                     controlEntry.target = rels.get(controlEntry.rId);
                     sheet.getListObjects().add(controlEntry);
                     Element controlPr = XmlUtil.descendant(controlEl, "controlPr");
                     if (controlPr != null) {
                        ControlEntry pe = new ControlEntry();
                        String pid = XmlUtil.attr(controlPr, "r:id");
                        if (pid != null) {
                           pe.rId = pid;
                           pe.target = rels.get(pe.rId);
                           sheet.getListObjects().add(pe);
                        }
                     }
                   }
                 }
               } catch (Exception e) {
                 e.printStackTrace();
               }
            }
         }
      }

      String xmlStr = "<controls><mc:AlternateContent xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\"><mc:Choice Requires=\"x14\"><control shapeId=\"4128\" r:id=\"rId8\" name=\"cmdRegister\"><controlPr defaultSize=\"0\" autoLine=\"0\" r:id=\"rId9\"><anchor moveWithCells=\"1\"><from><xdr:col>3</xdr:col><xdr:colOff>1752600</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>9525</xdr:rowOff></from><to><xdr:col>5</xdr:col><xdr:colOff>9525</xdr:colOff><xdr:row>2</xdr:row><xdr:rowOff>142875</xdr:rowOff></to></anchor></controlPr></control></mc:Choice><mc:Fallback><control shapeId=\"4128\" r:id=\"rId8\" name=\"cmdRegister\"/></mc:Fallback></mc:AlternateContent></controls>";
   }

   private void loadSheetProtection(SheetModel sheet, Element sheetProtectionEl) {
      if (sheetProtectionEl == null) {
         return;
      }
      // createCalcState returns the protection object that setDefaultProtection filled, and
      // attributes present here override those defaults.
      SheetModel.SheetProtection protection = sheet.createCalcState();
      boolean objects = false;
      boolean scenarios = false;
      if (XmlUtil.hasAttr(sheetProtectionEl, "autoFilter")) {
        protection.setAutoFilter(XmlUtil.attrBool(sheetProtectionEl, "autoFilter"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "deleteColumns")) {
        protection.setDeleteColumns(XmlUtil.attrBool(sheetProtectionEl, "deleteColumns"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "deleteRows")) {
        protection.setDeleteRows(XmlUtil.attrBool(sheetProtectionEl, "deleteRows"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "formatCells")) {
        protection.setFormatCells(XmlUtil.attrBool(sheetProtectionEl, "formatCells"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "formatColumns")) {
        protection.setFormatColumns(XmlUtil.attrBool(sheetProtectionEl, "formatColumns"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "formatRows")) {
        protection.setFormatRows(XmlUtil.attrBool(sheetProtectionEl, "formatRows"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "insertColumns")) {
        protection.setInsertColumns(XmlUtil.attrBool(sheetProtectionEl, "insertColumns"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "insertHyperlinks")) {
        protection.setInsertHyperlinks(XmlUtil.attrBool(sheetProtectionEl, "insertHyperlinks"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "insertRows")) {
        protection.setInsertRows(XmlUtil.attrBool(sheetProtectionEl, "insertRows"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "objects")) {
        objects = true;
        protection.setObjects(XmlUtil.attrBool(sheetProtectionEl, "objects"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "password")) {
        protection.setPassword(XmlUtil.attrText(sheetProtectionEl, "password"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "pivotTables")) {
        protection.setPivotTables(XmlUtil.attrBool(sheetProtectionEl, "pivotTables"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "scenarios")) {
        scenarios = true;
        protection.setScenarios(XmlUtil.attrBool(sheetProtectionEl, "scenarios"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "selectLockedCells")) {
        protection.setSelectLockedCells(XmlUtil.attrBool(sheetProtectionEl, "selectLockedCells"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "selectUnlockedCells")) {
        protection.setSelectUnlockedCells(XmlUtil.attrBool(sheetProtectionEl, "selectUnlockedCells"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "sheet")) {
        protection.setSheet(XmlUtil.attrBool(sheetProtectionEl, "sheet"));
      }

      if (XmlUtil.hasAttr(sheetProtectionEl, "sort")) {
        protection.setSort(XmlUtil.attrBool(sheetProtectionEl, "sort"));
      }

      // On a protected sheet, objects and scenarios that the element does not name are set to
      // false, overriding the true defaults.
      if (protection.isSheet()) {
        if (!objects) {
          protection.setObjects(false);
        }

        if (!scenarios) {
          protection.setScenarios(false);
        }
      }

   }

   private void setDefaultProtection(SheetModel sheet) {
      // The values a sheet has for each attribute its sheetProtection element does not list; the
      // sheet itself starts unprotected.
      SheetModel.SheetProtection protection = sheet.createCalcState();
      protection.setObjects(true);
      protection.setScenarios(true);
      protection.setAutoFilter(true);
      protection.setDeleteColumns(true);
      protection.setDeleteRows(true);
      protection.setFormatCells(true);
      protection.setFormatColumns(true);
      protection.setFormatRows(true);
      protection.setInsertColumns(true);
      protection.setInsertHyperlinks(true);
      protection.setInsertRows(true);
      protection.setPivotTables(true);
      protection.setSelectLockedCells(false);
      protection.setSelectUnlockedCells(false);
      protection.setSheet(false);
      protection.setSort(true);
   }

   private void loadPivotTables(SheetModel sheet, Relationships rels) throws Exception {
      if (rels == null) {
        return;
      }

      // Every pivotTable relationship of the sheet is read with the cache reader filled in
      // loadWorkbook, each into a new pivot range of the sheet.
      ArrayList targets = rels
         .targetsOf("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");

      for(int i = 0; i < targets.size(); ++i) {
         String target = (String)targets.get(i);
         com.selnotia.pivot.SheetImpl pivotRange = sheet.createPivotRange();
         PivotTableReader reader = new PivotTableReader(this, sheet, this.cacheReader);
         // The table part is resolved against the pivotCache folder, and its relationships are
         // read from the matching _rels file.
         String tablePath = this.resolvePath("xl/pivotCache/", target);
         String relsPath = relsPathOf(tablePath);
         this.loadRels("/" + relsPath);
         Document tableDocument = XmlUtil.parseXml(this.pkg.open("/" + tablePath));
         Element tableEl = tableDocument.getDocumentElement();
         reader.readPivotTable(pivotRange, tableEl);
      }

   }

   private void loadSheetPr(Element sheetPrEl) throws SheetException {
      if (sheetPrEl == null) {
        return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      Element pageSetUpPrEl = XmlUtil.child(sheetPrEl, "pageSetUpPr");
      // fitToPage is stored only when the attribute is written, as are the code name and the
      // outline summary positions.
      if (pageSetUpPrEl != null && XmlUtil.hasAttr(pageSetUpPrEl, "fitToPage")) {
        sheet.getPrintInfo().setFitToPage(XmlUtil.attrBool(pageSetUpPrEl, "fitToPage"));
      }

      if (XmlUtil.hasAttr(sheetPrEl, "codeName")) {
        sheet.setCodeName(XmlUtil.attr(sheetPrEl, "codeName"));
      }

      Element outlinePrEl = XmlUtil.child(sheetPrEl, "outlinePr");
      if (outlinePrEl != null && XmlUtil.hasAttr(outlinePrEl, "summaryBelow")) {
        sheet.setRowOutlineSummary(XmlUtil.attrBool(outlinePrEl, "summaryBelow"));
      }

      if (outlinePrEl != null && XmlUtil.hasAttr(outlinePrEl, "summaryRight")) {
        sheet.setColOutlineSummary(XmlUtil.attrBool(outlinePrEl, "summaryRight"));
      }

      Element tabColorEl = XmlUtil.child(sheetPrEl, "tabColor");
      if (tabColorEl == null) {
        return;
      } else {
        // The tab color goes through parseColor, so theme colors and tints apply.
        sheet.setTabColor(this.parseColor(tabColorEl));
      }
   }

   private void loadSheetViews(Element views) throws SheetException {
      if (views == null) {
         return;
      }

      this.engine.getActiveSheet();
      // Only the first sheetView is read.
      Element view = XmlUtil.child(views, "sheetView");
      if (view == null) {
         return;
      }

      boolean formulas = false;
      boolean gridlinesShown = true;
      boolean headersShown = true;
      boolean showZeroValues = true;
      boolean rightToLeft = false;
      boolean tabSelected = false;
      boolean colorGridlines = true;
      int rowTopPx = 0;
      int colLeftPx = 0;
      RefParser refParser = new RefParser();
      // Every view flag starts from its default and is replaced only when its attribute is
      // present.
      if (XmlUtil.hasAttr(view, "windowProtection")) {
        XmlUtil.attrBool(view, "windowProtection");
      }

      if (XmlUtil.hasAttr(view, "showFormulas")) {
        formulas = XmlUtil.attrBool(view, "showFormulas");
      }

      if (XmlUtil.hasAttr(view, "showGridLines")) {
        gridlinesShown = XmlUtil.attrBool(view, "showGridLines");
      }

      if (XmlUtil.hasAttr(view, "showRowColHeaders")) {
        headersShown = XmlUtil.attrBool(view, "showRowColHeaders");
      }

      if (XmlUtil.hasAttr(view, "showZeros")) {
        showZeroValues = XmlUtil.attrBool(view, "showZeros");
      }

      if (XmlUtil.hasAttr(view, "defaultGridColor")) {
        colorGridlines = XmlUtil.attrBool(view, "defaultGridColor");
      }

      if (XmlUtil.hasAttr(view, "rightToLeft")) {
        rightToLeft = XmlUtil.attrBool(view, "rightToLeft");
      }

      // showOutlineSymbols is on unless the attribute says otherwise.
      boolean outlineSymbols = !XmlUtil.hasAttr(view, "showOutlineSymbols") || XmlUtil.attrBool(view, "showOutlineSymbols");
      if (XmlUtil.hasAttr(view, "tabSelected")) {
        tabSelected = XmlUtil.attrBool(view, "tabSelected");
      }

      // The top-left cell's zero-based row and column, used below for the view and to place a
      // frozen split.
      if (XmlUtil.hasAttr(view, "topLeftCell")) {
        CellAddress topLeft = refParser.parseCell(XmlUtil.attr(view, "topLeftCell"));
        rowTopPx = topLeft.getRow();
        colLeftPx = topLeft.getCol();
      }

      SheetView sheetView = this.engine.getActiveSheet().getDefaultView();
      sheetView.setViewOptions(formulas, gridlinesShown, headersShown, false, showZeroValues, colorGridlines, rightToLeft, outlineSymbols, false, tabSelected, rowTopPx, colLeftPx, null);
      // zoomScale is applied after the view options, only when written.
      if (XmlUtil.hasAttr(view, "zoomScale")) {
        int zoomScale = XmlUtil.attrInt(view, "zoomScale");
        sheetView.setZoomScale((short)zoomScale, null);
      }

      if (XmlUtil.hasAttr(view, "view")) {
        String viewType = XmlUtil.attr(view, "view");
        boolean pageLayout = viewType.equalsIgnoreCase("pageLayout");
        boolean pageBreakPreview = viewType.equalsIgnoreCase("pageBreakPreview");
        int layoutZoom = 100;
        if (XmlUtil.hasAttr(view, "zoomScalePageLayoutView")) {
          layoutZoom = XmlUtil.attrInt(view, "zoomScalePageLayoutView");
        }

        // pageLayout and pageBreakPreview are told apart by name; a layout zoom other than 100 is
        // kept even in the normal view.
        if (pageBreakPreview) {
          sheetView.setPageBreakView(true, pageBreakPreview);
        }

        if (pageLayout || layoutZoom != 100) {
          sheetView.setLayoutZoom((short)layoutZoom, pageLayout);
        }
      }

      // For example a frozen pane with ySplit 3 in a view whose top-left row index is 10 is set
      // with a split of 13; a split that is not frozen is passed unchanged.
      Element pane = XmlUtil.child(view, "pane");
      if (pane != null) {
        int xSplit = 0;
        int ySplit = 0;
        int topLeftRow = 0;
        int topLeftCol = 0;
        int activePane = 3;
        if (XmlUtil.hasAttr(pane, "xSplit")) {
          xSplit = XmlUtil.attrInt(pane, "xSplit");
        }

        if (XmlUtil.hasAttr(pane, "ySplit")) {
          ySplit = XmlUtil.attrInt(pane, "ySplit");
        }

        if (XmlUtil.hasAttr(pane, "topLeftCell")) {
          CellAddress topLeft = refParser.parseCell(XmlUtil.attr(pane, "topLeftCell"));
          topLeftRow = topLeft.getRow();
          topLeftCol = topLeft.getCol();
        }

        String activePaneName = XmlUtil.attr(pane, "activePane");
        // activePane defaults to 3, topLeft in parsePane's numbering.
        if (activePaneName != null) {
          activePane = this.parsePane(activePaneName);
        }

        String state = XmlUtil.attr(pane, "state");
        if (state == null) {
          state = "";
        }

        // a frozen pane's split counts the columns and rows shown from the view's top left cell
        boolean frozen = state.equalsIgnoreCase("frozen") || state.equalsIgnoreCase("frozenSplit");
        sheetView.setPane(frozen, state.equalsIgnoreCase("frozen"), xSplit + (frozen && xSplit > 0 ? colLeftPx : 0),
           ySplit + (frozen && ySplit > 0 ? rowTopPx : 0), topLeftRow, topLeftCol, activePane);
      }

      Element selection = XmlUtil.child(view, "selection");
      if (selection != null) {
         CellAddress activeCell = null;
         CellRect selectedRange = null;
         if (XmlUtil.hasAttr(selection, "activeCell")) {
            activeCell = refParser.parseCell(XmlUtil.attr(selection, "activeCell"));
         }

         if (XmlUtil.hasAttr(selection, "sqref")) {
            String sqref = XmlUtil.attr(selection, "sqref");
            // Only the first range of a multi-range sqref is selected.
            String[] parts = sqref.split(" ");
            if (parts.length > 1) {
              sqref = parts[0];
            }

            CellRect range = refParser.parseRange(sqref);
            selectedRange = range;
         }

         String paneName = XmlUtil.attr(selection, "pane");
         // The selection goes to the pane named by its pane attribute, topLeft (3) when absent.
         int paneIndex = 3;
         if (paneName != null) {
           paneIndex = this.parsePane(paneName);
         }

         com.selnotia.biff.Selection paneSelection = sheetView.selectionAt(paneIndex);
         if (selectedRange != null) {
           // The pane's old selection is cleared before the new range is set, and the active cell
           // is set after it.
           paneSelection.clear();
           paneSelection.selectBounds(selectedRange.firstRow(), selectedRange.firstCol(), selectedRange.lastRow(), selectedRange.lastCol());
         }

         if (activeCell != null) {
           paneSelection.setActiveCell(activeCell.getRow(), activeCell.getCol());
         }
      }

   }

   int parsePane(String paneName) {
      // bottomRight 0, topRight 1, bottomLeft 2, topLeft 3; any other name 0.
      if (paneName.equalsIgnoreCase("bottomRight")) {
         return 0;
      } else if (paneName.equalsIgnoreCase("topRight")) {
         return 1;
      } else if (paneName.equalsIgnoreCase("bottomLeft")) {
         return 2;
      } else {
         return paneName.equalsIgnoreCase("topLeft") ? 3 : 0;
      }
   }

   private void loadSheetFormatPr(Element sheetFormatPrEl) throws SheetException {
      if (sheetFormatPrEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      if (XmlUtil.hasAttr(sheetFormatPrEl, "customHeight")) {
         // setCustomHeight takes whether the default height is automatic, the opposite of customHeight
         sheet.setCustomHeight(!XmlUtil.attrBool(sheetFormatPrEl, "customHeight"));
      }

      if (XmlUtil.hasAttr(sheetFormatPrEl, "defaultColWidth")) {
        double defaultColWidth = XmlUtil.attrDouble(sheetFormatPrEl, "defaultColWidth");
        // Width in characters times 256, truncated: 8.43 gives 2158.
        int colWidthTwips = (int)(defaultColWidth * 256.0D);
        sheet.setDefaultColWidthRaw(colWidthTwips);
      }

      if (XmlUtil.hasAttr(sheetFormatPrEl, "defaultRowHeight")) {
        double rowHeight = XmlUtil.attrDouble(sheetFormatPrEl, "defaultRowHeight");
        // Points times twenty: 15 gives 300.
        int rowHeightTwips = (int)(rowHeight * 20.0D);
        sheet.setDefaultRowHeightRaw(rowHeightTwips);
      }

      if (XmlUtil.hasAttr(sheetFormatPrEl, "zeroHeight") && XmlUtil.attrBool(sheetFormatPrEl, "zeroHeight")) {
        // zeroHeight hides every row from 0 to 1073741823; loadRows then unhides each row element
        // not marked hidden.
        sheet.setRowHiddenChecked(0, 1073741823, true);
      }
   }

   private void loadPrintOptions(Element printOptionsEl) throws SheetException {
      if (printOptionsEl == null) {
        return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      PrintInfo printInfo = sheet.getPrintInfo();
      // Each print flag changes only when its attribute is written.
      if (XmlUtil.hasAttr(printOptionsEl, "gridLines")) {
        printInfo.setPrintGridLines(XmlUtil.attrBool(printOptionsEl, "gridLines"));
      }

      if (XmlUtil.hasAttr(printOptionsEl, "headings")) {
        boolean headings = XmlUtil.attrBool(printOptionsEl, "headings");
        printInfo.setHeadingPrinting(headings);
      }

      if (XmlUtil.hasAttr(printOptionsEl, "horizontalCentered")) {
        printInfo.setHorizontalCentered(XmlUtil.attrBool(printOptionsEl, "horizontalCentered"));
      }

      if (XmlUtil.hasAttr(printOptionsEl, "verticalCentered")) {
        printInfo.setVerticalCentered(XmlUtil.attrBool(printOptionsEl, "verticalCentered"));
      }

   }

   private void loadRowBreaks(Element rowBreaksEl) throws SheetException {
      if (rowBreaksEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      PageBreakList rowBreaks = sheet.getPrintInfo().getRowBreaks();
      // Row and column breaks share loadBreaks, which replaces the list with the ids read.
      this.loadBreaks(rowBreaks, rowBreaksEl);
   }

   private void loadColBreaks(Element colBreaksEl) throws SheetException {
      if (colBreaksEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      PageBreakList colBreaks = sheet.getPrintInfo().getColBreaks();
      this.loadBreaks(colBreaks, colBreaksEl);
   }

   private void loadBreaks(PageBreakList breaks, Element breaksEl) throws SheetException {
      if (breaksEl == null) {
         return;
      }

      NodeList brkEls = XmlUtil.childList(breaksEl, "brk");
      // The ids are kept in file order as written.
      int[] breakIds = new int[brkEls.getLength()];

      for(int i = 0; i < brkEls.getLength(); ++i) {
         int id = XmlUtil.attrInt((Element)brkEls.item(i), "id");
         breakIds[i] = id;
      }

      breaks.setBreaks(breakIds);
   }

   private void loadHeaderFooter(Element headerFooterEl) throws SheetException {
      if (headerFooterEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      PrintInfo printInfo = sheet.getPrintInfo();
      // Only the odd-page header and footer are read.
      Element oddHeaderEl = XmlUtil.child(headerFooterEl, "oddHeader");
      if (oddHeaderEl != null) {
         String oddHeaderText = XmlUtil.textOf(oddHeaderEl);
         printInfo.setHeaderText(oddHeaderText);
      }

      Element oddFooterEl = XmlUtil.child(headerFooterEl, "oddFooter");
      if (oddFooterEl != null) {
         String oddFooterText = XmlUtil.textOf(oddFooterEl);
         printInfo.setFooterText(oddFooterText);
      }

   }

   private void loadPageSetup(Element pageSetupEl, Relationships rels) throws SheetException {
      if (pageSetupEl == null) {
         return;
      }

      SheetImpl sheet = this.engine.getActiveSheet();
      Workbook workbook = this.engine.getWorkbook();
      int paperSize = 1;
      int scale = 100;
      int firstPageNumber = 1;
      int fitToWidth = 1;
      int fitToHeight = 1;
      int copies = 1;
      boolean blackAndWhite = false;
      String pageOrder = "";
      String orientation = "";
      PrintInfo printInfo = sheet.getPrintInfo();
      // Defaults for a pageSetup without these attributes; a paper size above 41 falls back to 1,
      // and one of 0 or less becomes 1 below.
      if (XmlUtil.hasAttr(pageSetupEl, "paperSize")) {
         paperSize = XmlUtil.attrInt(pageSetupEl, "paperSize");
         if (paperSize > 41) {
            paperSize = 1;
         }
      }

      if (XmlUtil.hasAttr(pageSetupEl, "scale")) {
         scale = XmlUtil.attrInt(pageSetupEl, "scale");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "firstPageNumber")) {
         firstPageNumber = XmlUtil.attrInt(pageSetupEl, "firstPageNumber");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "fitToWidth")) {
         fitToWidth = XmlUtil.attrInt(pageSetupEl, "fitToWidth");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "fitToHeight")) {
         fitToHeight = XmlUtil.attrInt(pageSetupEl, "fitToHeight");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "blackAndWhite")) {
         blackAndWhite = XmlUtil.attrBool(pageSetupEl, "blackAndWhite");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "copies")) {
         copies = XmlUtil.attrInt(pageSetupEl, "copies");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "pageOrder")) {
         pageOrder = XmlUtil.attr(pageSetupEl, "pageOrder");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "orientation")) {
         orientation = XmlUtil.attr(pageSetupEl, "orientation");
      }

      if (XmlUtil.hasAttr(pageSetupEl, "r:id")) {
         // A printer settings relationship is recorded as a ControlEntry on the sheet and its
         // resolved path added to the workbook's user list.
         String relId = XmlUtil.attr(pageSetupEl, "r:id");
         Relationship printerRel = rels.get(relId);
         printInfo.setPrinterRelId(relId);
         ControlEntry controlEntry = new ControlEntry();
         controlEntry.rId = relId;
         controlEntry.target = printerRel;
         sheet.getListObjects().add(controlEntry);
         String varPath = this.resolvePath("xl/worksheets", printerRel.getTarget());
         workbook.getUserList().add(varPath);
      }

      printInfo.setPaperSize(paperSize > 0 ? (short)paperSize : 1);
      printInfo.setScale(scale);
      printInfo.setFirstPageNumber(firstPageNumber);
      // The first page number is automatic unless useFirstPageNumber reads true.
      printInfo.setAutoFirstPageNumber(!XmlUtil.attrBool(pageSetupEl, "useFirstPageNumber"));
      printInfo.setFitToWidth(fitToWidth);
      printInfo.setFitToHeight(fitToHeight);
      // Only overThenDown and landscape change these two flags; an absent or other value gives the
      // defaults.
      printInfo.setOverThenDown(pageOrder.equalsIgnoreCase("overThenDown"));
      printInfo.setLandscape(orientation.equalsIgnoreCase("landscape"));
      printInfo.setBlackAndWhite(blackAndWhite);
      printInfo.setCopies(copies);
   }

   private void loadPageMargins(Element pageMarginsEl) throws SheetException {
      if (pageMarginsEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      PrintInfo printInfo = sheet.getPrintInfo();
      // Each margin changes only when its attribute is written.
      if (XmlUtil.hasAttr(pageMarginsEl, "bottom")) {
        printInfo.setBottomMargin(XmlUtil.attrDouble(pageMarginsEl, "bottom"));
      }

      if (XmlUtil.hasAttr(pageMarginsEl, "footer")) {
        printInfo.setFooterMargin(XmlUtil.attrDouble(pageMarginsEl, "footer"));
      }

      if (XmlUtil.hasAttr(pageMarginsEl, "header")) {
        printInfo.setHeaderMargin(XmlUtil.attrDouble(pageMarginsEl, "header"));
      }

      if (XmlUtil.hasAttr(pageMarginsEl, "left")) {
        printInfo.setLeftMargin(XmlUtil.attrDouble(pageMarginsEl, "left"));
      }

      if (XmlUtil.hasAttr(pageMarginsEl, "right")) {
        printInfo.setRightMargin(XmlUtil.attrDouble(pageMarginsEl, "right"));
      }

      if (XmlUtil.hasAttr(pageMarginsEl, "top")) {
        printInfo.setTopMargin(XmlUtil.attrDouble(pageMarginsEl, "top"));
      }

   }

   private void loadAutoFilter(Element autoFilterEl) throws SheetException {
      if (autoFilterEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      String ref = XmlUtil.attr(autoFilterEl, "ref");
      com.selnotia.sheet.filter.AutoFilterImpl autoFilter = sheet.getFilterManager().getAutoFilter();
      RefParser refParser = new RefParser();
      // The range is set and the filter applied before the column criteria are read.
      autoFilter.setRange(refParser.parseRange(ref));
      autoFilter.apply();
      NodeList filterColumns = XmlUtil.childList(autoFilterEl, "filterColumn");

      for(int i = 0; i < filterColumns.getLength(); ++i) {
         Element filterColumnEl = (Element) filterColumns.item(i);
         // colId picks the filter column from the filter's cells; each column may carry custom
         // criteria, value lists and a top-N rule.
         int colId = XmlUtil.attrInt(filterColumnEl, "colId");
         com.selnotia.rangeops.AutoFilter column = autoFilter.getCell(colId);
         Element customFiltersEl = XmlUtil.child(filterColumnEl, "customFilters");
         this.loadCustomFilters(column, customFiltersEl);
         Element filtersEl = XmlUtil.child(filterColumnEl, "filters");
         this.loadFilters(column, filtersEl);
         Element top10El = XmlUtil.child(filterColumnEl, "top10");
         this.loadTop10(column, top10El);
      }
      // the rows the criteria don't match are hidden again (putting the filter on showed them)
      autoFilter.reapply();

   }

   private void loadCustomFilters(com.selnotia.rangeops.AutoFilter col, Element customFiltersEl) throws SheetException {
      if (customFiltersEl == null) {
         return;
      }

      // and joins the two custom criteria; missing, it reads as or.
      boolean and = XmlUtil.attrBool(customFiltersEl, "and");
      int[] operators = new int[] {0, 0};
      String[] val = new String[] {null, null};
      int filterIdx = 0;
      NodeList customFilterEls = XmlUtil.childList(customFiltersEl, "customFilter");

      for(int i = 0; i < customFilterEls.getLength(); ++i) {
         Element customFilterEl = (Element)customFilterEls.item(i);
         String operator = XmlUtil.attr(customFilterEl, "operator");
         // parseOperator's code plus one: greaterThan gives 3, stored as 4.
         operators[filterIdx] = this.parseOperator(operator);
         ++operators[filterIdx];
         val[filterIdx] = XmlUtil.attr(customFilterEl, "val");
         // the spreadsheet writes the non-blanks as not equal to a space
         val[filterIdx] = " ".equals(val[filterIdx]) ? "" : val[filterIdx];
         ++filterIdx;
         // Criteria are passed two at a time; a single customFilter passes operator 0 and a null
         // value as its second.
         if (filterIdx == 2 || i == customFilterEls.getLength() - 1) {
           col.setCriteriaOps(operators[0], operators[1], val[0], val[1],
             and);
            filterIdx = 0;
         }
      }

   }

   private int parseOperator(String operator) {
      if (operator != null) {
         if (operator.equalsIgnoreCase("lessThan")) {
            return 0;
         }

         if (operator.equalsIgnoreCase("equal")) {
            return 1;
         }

         if (operator.equalsIgnoreCase("lessThanOrEqual")) {
            return 2;
         }

         if (operator.equalsIgnoreCase("greaterThan")) {
            return 3;
         }

         if (operator.equalsIgnoreCase("notEqual")) {
            return 4;
         }

         if (operator.equalsIgnoreCase("greaterThanOrEqual")) {
            return 5;
         }
      }

      // no operator: equal, the attribute's default (as the spreadsheet writes an equal criteria)
      return 1;
   }

   private void loadFilters(com.selnotia.rangeops.AutoFilter col, Element filtersEl) throws SheetException {
      if (filtersEl == null) {
         return;
      }

      boolean blank = XmlUtil.attrBool(filtersEl, "blank");
      NodeList filterNodes = XmlUtil.childList(filtersEl, "filter");
      int filterIdx = 0;
      String[] filterVals = new String[2];
      // A blank filter takes the first slot as null, so blank together with val x gives
      // setCriteria(null, "x").
      if (blank) {
         filterVals[filterIdx++] = null;
      }

      for(int i = 0; i < filterNodes.getLength(); ++i) {
         Element filterEl = (Element)filterNodes.item(i);
         String filterVal = XmlUtil.attr(filterEl, "val");
         // Values are passed in pairs, and the last value is flushed even when it fills only one
         // slot.
         filterVals[filterIdx++] = filterVal;
         if (filterIdx == 2 || i == filterNodes.getLength() - 1) {
            col.setCriteria(filterVals[0], filterVals[1]);
            filterIdx = 0;
         }
      }
      // the blanks alone: no value to end the loop on
      if (blank && filterNodes.getLength() == 0) {
         col.setCriteria(null, null);
      }

   }

   private void loadTop10(com.selnotia.rangeops.AutoFilter col, Element top10El) {
      if (top10El == null) {
         return;
      }

      // Defaults: filterVal 0, count rather than percent, top rather than bottom, val 0.
      double filterVal = 0.0;
      if (XmlUtil.hasAttr(top10El, "filterVal")) {
         filterVal = XmlUtil.attrDouble(top10El, "filterVal");
      }

      boolean percent = false;
      if (XmlUtil.hasAttr(top10El, "percent")) {
         percent = XmlUtil.attrBool(top10El, "percent");
      }

      boolean top = true;
      if (XmlUtil.hasAttr(top10El, "top")) {
         top = XmlUtil.attrBool(top10El, "top");
      }

      double val = 0.0;
      if (XmlUtil.hasAttr(top10El, "val")) {
         val = XmlUtil.attrDouble(top10El, "val");
      }

      // filterVal is passed as text and val is truncated to an int.
      col.setNumericCriteria(String.valueOf(filterVal), top, percent,
         (int)val);
   }

   private void loadLegacyDrawing(Element document, Relationships rels) throws SheetException {
      Element legacyDrawingEl = XmlUtil.child(document, "legacyDrawing");
      if (legacyDrawingEl == null) {
         return;
      }
      SheetModel sheet = this.engine.getActiveSheet();
      // The VML drawing is loaded by the r:id of legacyDrawing; comments, when the sheet has a
      // comments relationship, are loaded into it.
      String drawingPath = rels.targetOf(XmlUtil.attr(legacyDrawingEl, "r:id"));
      DrawingLoader.load(this.pkg, sheet, drawingPath, true);
      String commentsPath = rels.firstTarget("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
      if (commentsPath != null) {
         DrawingLoader.load(this.pkg, sheet, commentsPath, this);
      } else {
         // Without a comments part the sheet drops special entries instead.
         sheet.removeSpecialEntries();
      }
   }

   private void loadLegacyDrawingHF(Element document, Relationships rels) throws SheetException {
      Element legacyDrawingHFEl = XmlUtil.child(document, "legacyDrawingHF");
      if (legacyDrawingHFEl == null) {
         return;
      }

      String relId = XmlUtil.attr(legacyDrawingHFEl, "r:id");
      String drawingPath = rels.targetOf(relId);
      SheetModel sheet = this.engine.getActiveSheet();
      // The header and footer drawing is loaded with false, the plain legacy drawing with true.
      DrawingLoader.load(this.pkg, sheet, drawingPath, false);
   }

   private void loadDrawing(Element document, Relationships rels) throws SheetException {
      Element drawingEl = XmlUtil.child(document, "drawing");
      if (drawingEl == null) {
         return;
      }

      String drawingRelId = XmlUtil.attr(drawingEl, "r:id");
      // The DrawingML drawing is resolved through the sheet's relationships by r:id.
      String drawingPath = rels.targetOf(drawingRelId);
      SheetModel sheet = this.engine.getActiveSheet();
      DrawingLoader.load(this.pkg, sheet, drawingPath);
   }

   private void loadDataValidations(Element document) throws SheetException {
     Element dataValidationsEl = XmlUtil.child(document, "dataValidations");
      if (dataValidationsEl == null) {
        return;
      }
      SheetModel sheet = this.engine.getActiveSheet();
      // The prompt switch and window position are read into settings only when written.
      DataValidationSettings settings = new DataValidationSettings();
      String disablePrompts = XmlUtil.attr(dataValidationsEl, "disablePrompts");
      if (disablePrompts != null) {
        settings.setDisablePrompts(disablePrompts.equalsIgnoreCase("true"));
      }

      String xWindowVal = XmlUtil.attr(dataValidationsEl, "xWindow");
      if (xWindowVal != null) {
        settings.setXWindow(Integer.parseInt(xWindowVal));
      }

      String yWindowVal = XmlUtil.attr(dataValidationsEl, "yWindow");
      if (yWindowVal != null) {
        settings.setYWindow(Integer.parseInt(yWindowVal));
      }

      NodeList dataValidationElements = XmlUtil.childList(dataValidationsEl, "dataValidation");

      // The loop runs from the last dataValidation to the first, so validations are added to the
      // sheet in reverse file order.
      for(int i = dataValidationElements.getLength(); i > 0; --i) {
         DataValidation validation = new DataValidation(sheet);
         Element dvEl = (Element)dataValidationElements.item(i - 1);
         String sqref = XmlUtil.attr(dvEl, "sqref");
         String typeStr = XmlUtil.attr(dvEl, "type");
         validation.allowBlank = XmlUtil.boolAttr(dvEl, "allowBlank");
         String errorVal = XmlUtil.attr(dvEl, "error");
         String errorStyleVal = XmlUtil.attr(dvEl, "errorStyle");
         String errorTitleVal = XmlUtil.attr(dvEl, "errorTitle");
         String operatorVal = XmlUtil.attr(dvEl, "operator");
         String promptVal = XmlUtil.attr(dvEl, "prompt");
         String promptTitleVal = XmlUtil.attr(dvEl, "promptTitle");
        XmlUtil.attr(dvEl, "showDropDown");
        XmlUtil.attr(dvEl, "showErrorMessage");
        XmlUtil.attr(dvEl, "showInputMessage");
         Element formula1El = XmlUtil.child(dvEl, "formula1");
         Element formula2El = XmlUtil.child(dvEl, "formula2");
         // Each space-separated reference of sqref becomes one range of the validation.
         String[] rangeStrings = sqref.split(" ");
         int rangeCount = rangeStrings.length;
         RangeList ranges = new RangeList();

         for(int j = 0; j < rangeCount; ++j) {
            String rangeString = rangeStrings[j];
            RefParser refParser = new RefParser();
            CellRect range = refParser.parseRange(rangeString);
            ranges.add(range);
         }

         String formula1 = XmlUtil.textOf(formula1El);
         String formula2 = XmlUtil.textOf(formula2El);
         validation.setRange(ranges);
         validation.setType(this.validationType(typeStr));
         validation.setError(errorVal);
         validation.setErrorTitle(errorTitleVal);
         validation.setPrompt(promptVal);
         validation.setPromptTitle(promptTitleVal);
         validation.setErrorStyle(this.errorStyleCode(errorStyleVal));
         validation.setOperator(this.operatorCode(operatorVal));
         // the formulas are written for the first range's top left cell
         int row = ranges.get(0).getFirstRow(), col = ranges.get(0).getFirstCol();
         if (formula1 != null) {
            validation.setFormula1(formula1, row, col);
         }

         if (formula2 != null) {
            validation.setFormula2(formula2, row, col);
         }

         sheet.addDataValidation(validation);
      }

   }

   /**
    * No operator means between, the attribute's default; an unknown name gives -1.
    */
   private int operatorCode(String operatorStr) {
      if (operatorStr == null) {
         return DataValidation.BETWEEN;
      } else if (operatorStr.equalsIgnoreCase("between")) {
         return DataValidation.BETWEEN;
      } else if (operatorStr.equalsIgnoreCase("notBetween")) {
         return DataValidation.NOT_BETWEEN;
      } else if (operatorStr.equalsIgnoreCase("equal")) {
         return DataValidation.EQUAL;
      } else if (operatorStr.equalsIgnoreCase("notEqual")) {
         return DataValidation.NOT_EQUAL;
      } else if (operatorStr.equalsIgnoreCase("greaterThan")) {
         return DataValidation.GREATER_THAN;
      } else if (operatorStr.equalsIgnoreCase("lessThan")) {
         return DataValidation.LESS_THAN;
      } else if (operatorStr.equalsIgnoreCase("greaterThanOrEqual")) {
         return DataValidation.GREATER_OR_EQUAL;
      } else {
         return operatorStr.equalsIgnoreCase("lessThanOrEqual") ? DataValidation.LESS_OR_EQUAL : -1;
      }
   }

   private int errorStyleCode(String errorStyleStr) {
      // No errorStyle means stop; an unknown name gives -1.
      if (errorStyleStr == null) {
        return DataValidation.STOP;
      }
      if (errorStyleStr.equalsIgnoreCase("stop")) {
         return DataValidation.STOP;
      } else if (errorStyleStr.equalsIgnoreCase("warning")) {
         return DataValidation.WARNING;
      } else {
         return errorStyleStr.equalsIgnoreCase("information") ? DataValidation.INFORMATION : -1;
      }
   }

   private int validationType(String typeStr) {
      // Null, none and any unknown name give ANY.
      if (typeStr == null) {
         return DataValidation.ANY;
      } else if (typeStr.equalsIgnoreCase("none")) {
         return DataValidation.ANY;
      } else if (typeStr.equalsIgnoreCase("whole")) {
         return DataValidation.WHOLE;
      } else if (typeStr.equalsIgnoreCase("decimal")) {
         return DataValidation.DECIMAL;
      } else if (typeStr.equalsIgnoreCase("list")) {
         return DataValidation.LIST;
      } else if (typeStr.equalsIgnoreCase("date")) {
         return DataValidation.DATE;
      } else if (typeStr.equalsIgnoreCase("time")) {
         return DataValidation.TIME;
      } else if (typeStr.equalsIgnoreCase("textLength")) {
         return DataValidation.TEXT_LENGTH;
      } else {
         return typeStr.equalsIgnoreCase("custom") ? DataValidation.CUSTOM : DataValidation.ANY;
      }
   }

   private void loadConditionalFormatting(Element document) throws SheetException {
     if (document == null) {
        return;
     }

      SheetModel sheet = this.engine.getActiveSheet();
      NodeList conditionalFormattings = XmlUtil.childList(document, "conditionalFormatting");

      for(int i = 0; i < conditionalFormattings.getLength(); ++i) {
         Element condFormatEl = (Element)conditionalFormattings.item(i);
         String sqref = XmlUtil.attr(condFormatEl, "sqref");
         NodeList cfRuleEls = XmlUtil.childList(condFormatEl, "cfRule");
         int ruleCount = cfRuleEls.getLength();
         ConditionalFormat[] rules = new ConditionalFormat[ruleCount];
         int firstRow = 0;
         int firstCol = 0;
         // Each space-separated reference becomes one range; the first range's top-left cell is
         // where the rule formulas are read relative to.
         String[] rangeStrings = sqref.split(" ");
         int rangeCount = rangeStrings.length;
         CellRect[] ranges = new CellRect[rangeCount];

         for(int rnI = 0; rnI < rangeCount; ++rnI) {
           String rangeString = rangeStrings[rnI];
           RefParser refParser = new RefParser();
           ranges[rnI] = refParser.parseRange(rangeString);
           if (rnI == 0) {
             firstRow = ranges[rnI].firstRow();
             firstCol = ranges[rnI].firstCol();
           }
         }

         for(int ruleIndex = 0; ruleIndex < ruleCount; ++ruleIndex) {
            rules[ruleIndex] = new ConditionalFormat(sheet);
            Element cfRuleEl = (Element)cfRuleEls.item(ruleIndex);
            String type = XmlUtil.attr(cfRuleEl, "type");
            rules[ruleIndex].setType(this.conditionType(type));
            // The rule's format comes from this.dxfs by dxfId, so differential formats must have
            // been loaded with the styles.
            String dxfIdStr = XmlUtil.attr(cfRuleEl, "dxfId");
            if (XmlUtil.hasAttr(cfRuleEl, "priority")) {
               rules[ruleIndex].priority = XmlUtil.attrInt(cfRuleEl, "priority");
            }

            if (XmlUtil.hasAttr(cfRuleEl, "stopIfTrue")) {
               rules[ruleIndex].stopIfTrue = XmlUtil.attrBool(cfRuleEl, "stopIfTrue");
            }

            if (dxfIdStr != null) {
              int dxfId = Integer.parseInt(dxfIdStr);
              TableStyleEntry dxf = (TableStyleEntry) this.dxfs.get(dxfId);
              rules[ruleIndex].setFormat(dxf);
            }

            String operator = XmlUtil.attr(cfRuleEl, "operator");
            if (operator != null) {
              rules[ruleIndex].setOperator(this.conditionOperator(operator));
            }

            String text = XmlUtil.attr(cfRuleEl, "text");
            if (text != null) {
              rules[ruleIndex].setText(text);
            }

            NodeList childNodes = cfRuleEl.getChildNodes();
            int formulaCount = 0;

            // Only the first two formula children are kept, as formula 1 and formula 2;
            // colorScale, dataBar and iconSet children fill the rule's own parts.
            for(int j = 0; j < childNodes.getLength(); ++j) {
               Node childNode = childNodes.item(j);
               if (childNode instanceof Element) {
                  Element childEl = (Element)childNode;
                  String formula;
                  if ("formula".equals(childNode.getNodeName())) {
                     if (formulaCount == 0) {
                        formula = XmlUtil.textOf(childEl);
                        rules[ruleIndex].setFormula1(formula, firstRow,
                           firstCol);
                        ++formulaCount;
                     } else if (formulaCount == 1) {
                        formula = XmlUtil.textOf(childEl);
                        rules[ruleIndex].setFormula2(formula, firstRow,
                           firstCol);
                        ++formulaCount;
                     }
                  } else if ("colorScale".equals(childNode.getNodeName())) {
                    this.loadColorScale(childEl, rules[ruleIndex].colorScale());
                  } else if ("dataBar".equals(childNode.getNodeName())) {
                    this.loadDataBar(childEl, rules[ruleIndex].dataBar());
                  } else if ("iconSet".equals(childNode.getNodeName())) {
                    this.loadIconSet(childEl, rules[ruleIndex].iconSet());
                  }
               }
            }
         }

         // Rules are ordered by ascending priority; Arrays.sort on objects is stable, so equal
         // priorities keep file order.
         Comparator byPriority = new Comparator() {
            public int compareRules(ConditionalFormat first, ConditionalFormat second) {
               if (first.priority > second.priority) {
                  return 1;
               } else {
                  return first.priority < second.priority ? -1 : 0;
               }
            }

            public int compare(Object first, Object second) {
               return this.compareRules((ConditionalFormat)first, (ConditionalFormat)second);
            }
         };
         Arrays.sort(rules, byPriority);
         // All rules of one conditionalFormatting element are applied together to all of its
         // ranges.
         sheet.applyConditionalFormats(rules, ranges);
      }

   }

   private void loadIconSet(Element iconSet, IconSetRule rule) {
     // Without an iconSet attribute, set 3 (3TrafficLights1 in parseIconSetName's numbering) is
     // used.
     int iconSetName = 3;
     if (XmlUtil.hasAttr(iconSet, "iconSet")) {
       String iconSetNameStr = XmlUtil.attr(iconSet, "iconSet");
       iconSetName = this.parseIconSetName(iconSetNameStr);
     }
     rule.setIconSet(iconSetName);
     if (XmlUtil.hasAttr(iconSet, "percent")) {
       rule.setPercent(XmlUtil.attrBool(iconSet, "percent"));
     }
     if (XmlUtil.hasAttr(iconSet, "reverse")) {
       rule.setReverse(XmlUtil.attrBool(iconSet, "reverse"));
     }
     if (XmlUtil.hasAttr(iconSet, "showValue")) {
       rule.setShowValue(XmlUtil.attrBool(iconSet, "showValue"));
     }
     Cfvo[] cfvos = rule.cfvos();
     NodeList childNodes = iconSet.getChildNodes();
     int cfvIndex = 0;
     // cfvo elements fill the rule's cfvo array in order.
     for(int i = 0; i < childNodes.getLength(); ++i) {
       Node childNode = childNodes.item(i);
       if (childNode instanceof Element) {
         Element childEl = (Element)childNode;
         if ("cfvo".equals(childNode.getNodeName())) {
           Cfvo cfvo = new Cfvo();
           this.loadCfvo(childEl, cfvo);
           cfvos[cfvIndex++] = cfvo;
         }
       }
     }

   }

   private void loadDataBar(Element dataBarEl, DataBarRule rule) {
     // Length and value flags change only when their attributes are written.
     if (XmlUtil.hasAttr(dataBarEl, "minLength")) {
       rule.setMinLength(XmlUtil.attrInt(dataBarEl, "minLength"));
     }
     if (XmlUtil.hasAttr(dataBarEl, "maxLength")) {
       rule.setMaxLength(XmlUtil.attrInt(dataBarEl, "maxLength"));
     }
     if (XmlUtil.hasAttr(dataBarEl, "showValue")) {
       rule.setShowValue(XmlUtil.attrBool(dataBarEl, "showValue"));
     }

     NodeList childNodes = dataBarEl.getChildNodes();
     int index = 0;

     for(int i = 0; i < childNodes.getLength(); ++i) {
       Node childNode = childNodes.item(i);
       if (childNode instanceof Element) {
         Element widgetEL = (Element)childNode;
         if ("cfvo".equals(childNode.getNodeName())) {
           Cfvo cfvo = new Cfvo();
           this.loadCfvo(widgetEL, cfvo);
           // The first cfvo is the minimum and the second the maximum; any further cfvo is read
           // but not kept.
           switch(index) {
           case 0:
             rule.setMinCfvo(cfvo);
             break;
           case 1:
             rule.setMaxCfvo(cfvo);
             break;
           default:
             break;
           }

           ++index;
         } else if ("color".equals(childNode.getNodeName())) {
           ColorRecord color = this.parseColor(widgetEL);
           // Only the color's RGB is kept for the bar.
           rule.setColor(new Color(color.getRgb()));
         }
       }
     }

   }

   private void loadColorScale(Element colorScaleEl, ColorScaleRule rule) {
     ArrayList points = rule.getColors();
     // The point list is cleared, then each cfvo adds a point and the n-th color goes to the n-th
     // point; colors follow the cfvos, so three cfvos then three colors give three colored points.
     points.clear();
     NodeList childNodes = colorScaleEl.getChildNodes();
     int colorIndex = 0;

     for(int i = 0; i < childNodes.getLength(); ++i) {
      Node childNode = childNodes.item(i);
       if (childNode instanceof Element) {
         Element childEl = (Element)childNode;
         if ("cfvo".equals(childNode.getNodeName())) {
           ColorScalePoint point = new ColorScalePoint();
           this.loadCfvo(childEl, point);
           points.add(point);
         } else if ("color".equals(childNode.getNodeName())) {
           ColorScalePoint point = (ColorScalePoint)points.get(colorIndex);
           ColorRecord color = this.parseColor(childEl);
           point.setColor(color);
           ++colorIndex;
         }
       }
     }

   }

   private void loadCfvo(Element cfvo, Cfvo target) {
     String type = null;
     String value = null;
     if (XmlUtil.hasAttr(cfvo, "type")) {
       type = XmlUtil.attr(cfvo, "type");
     }

     if (XmlUtil.hasAttr(cfvo, "val")) {
       value = XmlUtil.attr(cfvo, "val");
     }

     // The cfvo's type is mapped to its code and its val kept as text, null when absent.
     target.setType(this.parseCfvoType(type));
     target.setValue(value);
   }

   private int parseIconSetName(String name) {
     if (name.equalsIgnoreCase("3Arrows")) {
       return 0;
     } else {
       // Each name maps to its position in this list from 3Arrows 0 to 5Quarters 16; any other
       // name gives 0.
       return name.equalsIgnoreCase("3ArrowsGray") ? 1 : (name.equalsIgnoreCase("3Flags") ? 2 : (name.equalsIgnoreCase("3TrafficLights1") ? 3 : (name.equalsIgnoreCase("3TrafficLights2") ? 4 : (name.equalsIgnoreCase("3Signs") ? 5 : (name.equalsIgnoreCase("3Symbols") ? 6 : (name.equalsIgnoreCase("3Symbols2") ? 7 : (name.equalsIgnoreCase("4Arrows") ? 8 : (name.equalsIgnoreCase("4ArrowsGray") ? 9 : (name.equalsIgnoreCase("4RedToBlack") ? 10 : (name.equalsIgnoreCase("4Rating") ? 11 : (name.equalsIgnoreCase("4TrafficLights") ? 12 : (name.equalsIgnoreCase("5Arrows") ? 13 : (name.equalsIgnoreCase("5ArrowsGray") ? 14 : (name.equalsIgnoreCase("5Rating") ? 15 : (name.equalsIgnoreCase("5Quarters") ? 16 : 0)))))))))))))));
     }
   }

   private int parseCfvoType(String type) {
     // num 0, min 1, max 2, percent 3, formula 4, percentile 5; any other type 0.
     if (type.equalsIgnoreCase("num")) {
       return 0;
     } else if (type.equalsIgnoreCase("min")) {
       return 1;
     } else if (type.equalsIgnoreCase("max")) {
       return 2;
     } else if (type.equalsIgnoreCase("percent")) {
       return 3;
     } else if (type.equalsIgnoreCase("formula")) {
       return 4;
     } else {
       return type.equalsIgnoreCase("percentile") ? 5 : 0;
     }
   }

   private void loadRows(Element sheetDataEl) throws SheetException {
      if (sheetDataEl == null) {
         return;
      }
      SheetModel sheet = this.engine.getActiveSheet();
      Workbook workbook = this.engine.getWorkbook();
      RefParser refParser = new RefParser();
      // Per sheet: shared formulas by si index, and array master ranges with their text, which
      // loadCellFormula checks to skip cells inside an array.
      ArrayList sharedFormulas = new ArrayList();
      HashMap arrayRanges = new HashMap();
      NodeList rowEls = XmlUtil.childList(sheetDataEl, "row");
      int lastRowNumber = 0;

      for(int i = 0; i < rowEls.getLength(); ++i) {
         Element rowEl = (Element)rowEls.item(i);
         int lastCol = 0;
         int rowHeight = sheet.getDefaultRowHeight();
         int outlineLevel = 0;
         int styleIndex = 0;
         // a row or a cell without its reference (r is optional) follows the one before it
         int rowNumber = XmlUtil.hasAttr(rowEl, "r") ? XmlUtil.attrInt(rowEl, "r") : lastRowNumber + 1;
         lastRowNumber = rowNumber;
         boolean collapsed = XmlUtil.attrBool(rowEl, "collapsed");
         boolean customFormat = XmlUtil.attrBool(rowEl, "customFormat");
         boolean customHeight = XmlUtil.attrBool(rowEl, "customHeight");
         boolean hidden = XmlUtil.attrBool(rowEl, "hidden");
         if (XmlUtil.hasAttr(rowEl, "ht")) {
           double height = XmlUtil.attrDouble(rowEl, "ht");
           // Points times twenty: ht="15" gives 300.
           rowHeight = (int)(height * 20.0D);
         }

         if (XmlUtil.hasAttr(rowEl, "outlineLevel")) {
           outlineLevel = XmlUtil.attrInt(rowEl, "outlineLevel");
         }

         if (XmlUtil.hasAttr(rowEl, "s")) {
           styleIndex = XmlUtil.attrInt(rowEl, "s");
         }

         if (rowNumber >= 0) {
           if (XmlUtil.hasAttr(rowEl, "spans")) {
             String spansStr = XmlUtil.attr(rowEl, "spans");
             // 32 is a space; only the first span is used, and its last column sizes the row and
             // the array formula table.
             if (spansStr.indexOf(32) != -1) {
               spansStr = spansStr.substring(0, spansStr.indexOf(32));
             }

             CellRect spans = refParser.parseRange(spansStr);
             spans.normalize();
             lastCol = spans.lastCol();
           }

           // Row numbers in the file start at 1, rows in the model at 0.
           RowBlock row = sheet.ensureRow(rowNumber - 1);
           row.ensureCapacity(lastCol);
           if (!hidden) {
             // Rows hidden by zeroHeight are unhidden here unless the row element itself says
             // hidden.
             sheet.setRowHiddenChecked(rowNumber - 1, rowNumber - 1, false);
           }

           // The height counts as custom when flagged or when it differs from the sheet's default.
           boolean customRowHeight = customHeight | rowHeight != sheet.getDefaultRowHeight();
           int xfCount = this.cellXfs.size();
           if (customRowHeight || customFormat || hidden || collapsed || outlineLevel != 0) {
              // A style index beyond the xf count falls back to 0, and the row's style is its xf
              // only when customFormat is set; otherwise xf 0.
              if (styleIndex > xfCount) {
                styleIndex = 0;
              }

              CellFormat rowStyle = workbook.internStyle((CellFormat)this.cellXfs.get(customFormat ? styleIndex : 0));
              sheet.setRowHeight(rowNumber - 1, rowNumber - 1, !customHeight, sheet.getDefaultRowHeight() == rowHeight, rowHeight, rowStyle, outlineLevel, collapsed, hidden);
           }

           // copyArray keeps the existing ranges and pads with null so every column up to lastCol
           // has a slot.
           if (this.arrayFormulas.length <= lastCol) {
              this.arrayFormulas = (XlsxReader.ArrayFormulaRange[])copyArray(this.arrayFormulas, lastCol + 1);
           }

           NodeList cellEls = XmlUtil.childList(rowEl, "c");
           int nextCol = 0;

           for(int j = 0; j < cellEls.getLength(); ++j) {
              Element cellEl = (Element)cellEls.item(j);
              String cellRef = XmlUtil.attr(cellEl, "r");
              String cellTypeStr = XmlUtil.attr(cellEl, "t");
              String cellStyleStr = XmlUtil.attr(cellEl, "s");
              CellAddress address;

              try {
                // A cell without r follows the previous cell of the row; a reference that does not
                // parse skips the cell.
                address = cellRef != null ? refParser.parseCell(cellRef) : new CellAddress(rowNumber - 1, nextCol);
              } catch (InvalidValueException e) {
                continue;
              }
              nextCol = address.getCol() + 1;

              // Type 3 (number) is the default when t is absent.
              int cellType = 3;
              if (cellTypeStr != null) {
                cellType = this.parseCellType(cellTypeStr);
              }

              int xfIndex = 0;
              if (cellStyleStr != null) {
                xfIndex = Integer.parseInt(cellStyleStr);
              }

              // Every cell's format is interned in the workbook, so equal formats share one
              // object.
              CellFormat cellStyle = workbook.internStyle((CellFormat)this.cellXfs.get(xfIndex));
              double number = Double.NaN;
              boolean hasValue = false;
              Cell cell = null;
              ArrayFormula text = new ArrayFormula();
              if ("C5".equalsIgnoreCase(cellRef)) {
                int breakpoint = 0;
              }

              Element formulaEl = XmlUtil.child(cellEl, "f");
              if (formulaEl != null) {
                try {
                  // A formula that fails to load is dropped and the cell keeps only its cached
                  // value.
                  cell = this.loadCellFormula(sheet, formulaEl, sharedFormulas, address, arrayRanges);
                } catch (Exception ignored) {
                }
              }

              Element isEl = XmlUtil.child(cellEl, "is");
              if (isEl != null) {
                // a plain inline string is one t, as a shared string's
                Element plainEl = XmlUtil.child(isEl, "t");
                // An inline string is plain text when it has a t child and rich text built from
                // its r runs otherwise.
                text = plainEl != null ? new ArrayFormula(XmlEscaper.unescapeXml(XmlUtil.textOf(plainEl))) : this.parseRichText(XmlUtil.childList(isEl, "r"));
                hasValue = true;
              }

              Element vEl = XmlUtil.child(cellEl, "v");
              if (vEl != null) {
                hasValue = true;
                // Booleans, numbers and shared string indexes are read as doubles; errors become
                // their code; str is text; a type with no value form clears hasValue.
                switch (cellType) {
                  case 0:
                  case 2:
                  case 3:
                  case 4:
                    number = XmlUtil.readDouble(vEl);
                    break;
                  case 1:
                    number = com.selnotia.util.MatrixCell.errorCodeOf(XmlUtil.textOf(vEl));
                    break;
                  case 5:
                    text = new ArrayFormula(
                      XmlEscaper.unescapeXml(XmlUtil.textOf(vEl)));
                    break;
                  case 6: {
                    // an ISO 8601 date and time (t="d"), as the serial number of its day
                    String iso = XmlUtil.textOf(vEl).trim();
                    java.time.LocalDateTime at = iso.indexOf('T') < 0 ? java.time.LocalDate.parse(iso).atStartOfDay()
                        : java.time.LocalDateTime.parse(iso.endsWith("Z") ? iso.substring(0, iso.length() - 1) : iso);
                    // Milliseconds between day zero of the 1900 date system and the value, divided
                    // by a day's milliseconds: a time at noon adds 0.5 to the whole days.
                    number = java.time.Duration.between(java.time.LocalDate.of(1899, 12, 30).atStartOfDay(), at).toMillis() / 86400000.0;
                    break;
                  }
                  default:
                    hasValue = false;
                    break;
                }
              }

              // cells inside an array formula range share the master formula
              XlsxReader.ArrayFormulaRange arrayRange;
              // A cell with no formula of its own, in a column whose array range covers it, gets
              // the master formula; a range found to end above this row is cleared from its
              // column.
              if (cell == null && this.arrayFormulas.length > address.getCol() && (arrayRange = this.arrayFormulas[address.getCol()]) != null) {
                if (arrayRange.contains(address)) {
                   cell = this.setFormulaCell(sheet, address.getRow(), address.getCol(), arrayRange.formula);
                } else {
                   this.arrayFormulas[address.getCol()] = null;
                }
              }

              if (hasValue) {
                 if (cell == null) {
                   cell = sheet.createCell(address.getRow(), address.getCol());
                 }

                switch (cellType) {
                  case 0:
                    // A boolean is true for any stored number but zero.
                    cell.setBoolean(number != 0.0D);
                    break;
                  case 1:
                    cell.setError((int)number);
                    break;
                  case 2:
                    setCellText(cell, text);
                    break;
                  case 3:
                  case 6:
                    cell.setNumber(number);
                    break;
                  case 4: {
                    // A shared string cell's number is the index into sharedStrings, truncated to
                    // int.
                    ArrayFormula shared = (ArrayFormula)this.sharedStrings.get((int)number);
                    setCellText(cell, shared);
                    break;
                  }
                  case 5:
                    setCellText(cell, text);
                    break;
                  default:
                    break;
                }
              }

              // A cell is created even without a value, so a styled empty cell keeps its format.
              if (cell == null) {
                cell = sheet.createCell(address.getRow(), address.getCol());
              }
              cell.setFormat(cellStyle);
           }

           // The row is shrunk after its cells, having been sized by spans before them.
           row.shrink();
         }
      }

   }

   /** Sets a text cell's value; rich text keeps its runs. */
   private static void setCellText(Cell cell, ArrayFormula text) {
      // Rich text keeps its runs as the cell's marks; plain text is stored as a string.
      if (text instanceof TextBuffer) {
         cell.setText((TextBuffer) text);
         cell.setMarks(((TextBuffer) text).paragraphs);
      } else {
         cell.setText(text.toString());
      }
   }

   public static Object[] copyArray(Object[] source, int length) {
      // The copy has the source's component type, so it can be cast back to the array's type; a
      // longer length pads with null and a shorter one truncates.
      Object[] copy = (Object[])Array.newInstance(source.getClass().getComponentType(), length);
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
      return copy;
   }

   private Cell loadCellFormula(SheetModel sheet, Element formulaEl, ArrayList sharedFormulas, CellAddress cell, Map masterRanges) throws InvalidValueException, IOException, XmlFormatException {
      CellRect range = null;
      int sharedIndex = -1;
      // Types are array 0, dataTable 1, normal 2, shared 3, as parseCellFormulaType returns them;
      // a formula without t is normal.
      int formulaType = 2;
      RefParser refParser = new RefParser();
      Workbook workbook = this.engine.getWorkbook();
      String ref = XmlUtil.attr(formulaEl, "ref");
      if (ref != null) {
         range = refParser.parseRange(ref);
      }

      if (XmlUtil.hasAttr(formulaEl, "si")) {
        sharedIndex = XmlUtil.attrInt(formulaEl, "si");
      }

      if (XmlUtil.hasAttr(formulaEl, "t")) {
         String fType = XmlUtil.attr(formulaEl, "t");
         formulaType = this.parseCellFormulaType(fType);
      }

      // a shared formula already compiled at its master cell is reused
      if (formulaType == 3 && sharedIndex < sharedFormulas.size()) {
        Object shared = sharedFormulas.get(sharedIndex);
        return shared != null ? this.setFormulaCell(sheet, cell.getRow(), cell.getCol(), ((SharedFormula) shared).at(cell)) : null;
      }
      String formulaText = XmlUtil.textOf(formulaEl);
      boolean compile = true;
      // A non-array formula inside an array master's range is not compiled; an array formula
      // records its own range instead.
      if (formulaType != 0) {
        Iterator iterator = masterRanges.keySet().iterator();
        while (iterator.hasNext()) {
          CellRect masterRange = (CellRect)iterator.next();
          if (masterRange.contains(cell)) {
            compile = false;
          }
        }
      } else {
        masterRanges.put(new CellRect(range), formulaText);
      }

      if (!compile) {
        return null;
      } else {
        String converted = this.normalizeFormula(formulaText);
        // Formula text holding #REF after normalizing is stored as the #REF! constant.
        if (converted == null || converted.indexOf("#REF") != -1) {
          converted = "#REF!";
        }

        if (converted.endsWith("NewLRE(K40,L40)")) {
          int breakpoint = 0;
          breakpoint++;
        }

         Cell formula;

         try {
           // The formula is compiled with the array flag for array formulas and read back from the
           // cell it created.
           sheet.setFormulaWith(cell.getRow(), cell.getCol(), formulaType == 0, converted,
             sheet.getFormatContext().getOptions(1073741828));
           formula = sheet.getCell(cell.getRow(), cell.getCol());
         } catch (com.selnotia.core.BookException e) {
           // A compile failure prints the cell and formula and is thrown on; loadRows catches it
           // and keeps the cell's value.
           System.err.println("Cell address:" + cell.toString() + " Formula:" + converted);
           throw e;
         }

         if (formulaType == 3) {
           // The list is padded with nulls so the master lands at its si index.
           while(sharedFormulas.size() <= sharedIndex) {
             sharedFormulas.add(null);
           }
           sharedFormulas.set(sharedIndex, new SharedFormula(converted, cell));
         }

         if (formulaType == 0) {
           // The column table grows to reach the range's last column, keeping the ranges already
           // stored.
           if (this.arrayFormulas.length <= range.lastCol()) {
             XlsxReader.ArrayFormulaRange[] grown = new XlsxReader.ArrayFormulaRange[range.lastCol() + 1];
             if (this.arrayFormulas.length > 0) {
               System.arraycopy(this.arrayFormulas, 0, grown, 0, this.arrayFormulas.length);
             }

             this.arrayFormulas = grown;
           }

           // The anchor is prepared to fill the whole range, then every column of the range points
           // at it so loadRows gives the other cells the same anchor.
           formula.getAnchor().prepareFill(workbook.getParser(), range.firstRow(), range.firstCol(), range.lastRow(), range.lastCol());
           XlsxReader.ArrayFormulaRange arrayRange = new XlsxReader.ArrayFormulaRange(formula.getAnchor(), range);

           for(int col = range.firstCol(); col <= range.lastCol(); ++col) {
             this.arrayFormulas[col] = arrayRange;
           }
         }

         return formula;
      }
   }

   private Cell setFormulaCell(SheetModel sheet, int r, int c, CellAnchor formula) {
      // The cell shares the given anchor object rather than compiling a formula of its own.
      Cell cell = sheet.createCell(r, c, false, true, false);
      cell.setFormula(formula);
      return cell;
   }

   /** Gives the cell the formula of a text, read as a package writes formulas. */
   private Cell setFormulaCell(SheetModel sheet, int r, int c, String formula) {
      // The text is compiled with the same options loadCellFormula uses.
      sheet.setFormulaWith(r, c, false, formula, sheet.getFormatContext().getOptions(1073741828));
      return sheet.getCell(r, c);
   }

   /**
    * A shared formula as its first cell gives it: its text and that cell. The other cells of the
    * formula have the text with the relative parts of its references moved by their offset from
    * that cell, as when the first cell is copied to them.
    */
   private static final class SharedFormula {
      final String text;
      final int row;
      final int col;

      SharedFormula(String text, CellAddress cell) {
         this.text = text;
         this.row = cell.getRow();
         this.col = cell.getCol();
      }

      String at(CellAddress cell) {
         // For a master at B2 holding A1+1, the cell at B5 is 3 rows down and gets A4+1.
         return shiftFormula(this.text, cell.getRow() - this.row, cell.getCol() - this.col);
      }
   }

   /**
    * Matches a cell (A1), a cell range (A1:B2), a column range (A:B) or a row range (1:2), each
    * part with optional $. The lookbehind rejects a letter, digit, _, . or backslash before the
    * match, and the lookahead rejects a letter, digit, _, (, ! or . after it, so LOG10( and
    * Sheet1! are left alone.
    */
   private static final java.util.regex.Pattern REFERENCE = java.util.regex.Pattern.compile(
      "(?<![A-Za-z0-9_.\\\\])(\\$?[A-Za-z]{1,3}\\$?[0-9]+(?::\\$?[A-Za-z]{1,3}\\$?[0-9]+)?"
      + "|\\$?[A-Za-z]{1,3}:\\$?[A-Za-z]{1,3}|\\$?[0-9]+:\\$?[0-9]+)(?![A-Za-z0-9_(!.])");

   /**
    * Groups: column $, column letters, row $, row digits; either part may be empty, as in column
    * and row ranges.
    */
   private static final java.util.regex.Pattern ENDPOINT = java.util.regex.Pattern.compile(
      "(\\$?)([A-Za-z]{0,3})(\\$?)([0-9]*)");

   /**
    * The formula with the relative rows and columns of its references moved by dr rows and dc
    * columns; absolute parts, texts in quotes and quoted sheet names stay. A reference moved off
    * the sheet becomes #REF!.
    */
   static String shiftFormula(String formula, int dr, int dc) {
      // No offset returns the text unchanged.
      if (dr == 0 && dc == 0) {
         return formula;
      }
      StringBuilder out = new StringBuilder();
      int i = 0;
      int n = formula.length();
      while (i < n) {
         char q = formula.charAt(i);
         // A quoted text or sheet name is copied unchanged; a doubled quote inside it is an
         // escaped quote and does not end it, so 'It''s' is copied whole.
         if (q == '"' || q == '\'') {
            int j = i + 1;
            while (j < n && (formula.charAt(j) != q || j + 1 < n && formula.charAt(j + 1) == q)) {
               j += formula.charAt(j) == q ? 2 : 1;
            }
            out.append(formula, i, Math.min(j + 1, n));
            i = j + 1;
            continue;
         }
         int next = i;
         while (next < n && formula.charAt(next) != '"' && formula.charAt(next) != '\'') {
            next++;
         }
         // Only the stretch up to the next quote is searched; transparent bounds let the
         // lookarounds see the characters just outside that stretch.
         java.util.regex.Matcher m = REFERENCE.matcher(formula).region(i, next);
         m.useTransparentBounds(true);
         int last = i;
         while (m.find()) {
            out.append(formula, last, m.start());
            String[] ends = m.group().split(":");
            StringBuilder ref = new StringBuilder();
            // If either end of a range leaves the sheet the whole reference becomes #REF!: A1
            // moved up one row gives #REF!, and A1+$B$2 moved one row and one column gives
            // B2+$B$2.
            for (int k = 0; k < ends.length && ref != null; k++) {
               String moved = shiftEndpoint(ends[k], dr, dc);
               ref = moved == null ? null : ref.append(k > 0 ? ":" : "").append(moved);
            }
            out.append(ref == null ? "#REF!" : ref.toString());
            last = m.end();
         }
         out.append(formula, last, next);
         i = next;
      }
      return out.toString();
   }

   /** One end of a reference moved by dr rows and dc columns; null when it leaves the sheet. */
   private static String shiftEndpoint(String end, int dr, int dc) {
      java.util.regex.Matcher m = ENDPOINT.matcher(end);
      if (!m.matches()) {
         return end;
      }
      StringBuilder out = new StringBuilder();
      String letters = m.group(2);
      if (letters.length() > 0) {
         int col = 0;
         for (int k = 0; k < letters.length(); k++) {
            // Letters are a one-based base-26 number: AB is 1 times 26 plus 2, so 28.
            col = col * 26 + (Character.toUpperCase(letters.charAt(k)) - 'A' + 1);
         }
         // A $ before the letters keeps the column fixed.
         if (m.group(1).length() == 0) {
            col += dc;
         }
         if (col < 1 || col > RefParser.MAX_COL + 1) {
            return null;
         }
         StringBuilder name = new StringBuilder();
         // Back to letters: 28 gives B for (28-1)%26 = 1, then (28-1)/26 = 1 gives A, so AB.
         for (int c = col; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
         }
         out.append(m.group(1)).append(name);
      } else {
         out.append(m.group(1));
      }
      String digits = m.group(4);
      if (digits.length() > 0) {
         int row = Integer.parseInt(digits);
         // The row moves unless its $ is set; in a row range the $ of a bare number such as $3
         // falls into the column group, so such a row is fixed too, while 3 moves.
         if (m.group(3).length() == 0 && (letters.length() > 0 || m.group(1).length() == 0)) {
            row += dr;
         }
         // Rows are valid from 1 to RefParser.MAX_ROW + 1; any other row makes the endpoint null.
         if (row < 1 || row > RefParser.MAX_ROW + 1) {
            return null;
         }
         out.append(m.group(3)).append(row);
      } else {
         out.append(m.group(3));
      }
      return out.toString();
   }

   int parseCellFormulaType(String type) {
      // array 0, dataTable 1, normal 2, shared 3; any other type gives 0.
      if (type.equalsIgnoreCase("array")) {
         return 0;
      } else if (type.equalsIgnoreCase("dataTable")) {
         return 1;
      } else if (type.equalsIgnoreCase("normal")) {
         return 2;
      } else {
         return type.equalsIgnoreCase("shared") ? 3 : 0;
      }
   }

   int parseErrorValue(String error) {
      // NULL 0, DIV0 1, VALUE 2, REF 3, NAME 4, NUM 5; NA and any other name 6.
      if (error.equalsIgnoreCase("NULL")) {
         return 0;
      } else if (error.equalsIgnoreCase("DIV0")) {
         return 1;
      } else if (error.equalsIgnoreCase("VALUE")) {
         return 2;
      } else if (error.equalsIgnoreCase("REF")) {
         return 3;
      } else if (error.equalsIgnoreCase("NAME")) {
         return 4;
      } else if (error.equalsIgnoreCase("NUM")) {
         return 5;
      } else {
         return error.equalsIgnoreCase("NA") ? 6 : 6;
      }
   }

   int parseCellType(String type) {
      // b 0, e 1, inlineStr 2, n 3, s 4, str 5, d 6; any other type 3, a number.
      if (type.equalsIgnoreCase("b")) {
         return 0;
      } else if (type.equalsIgnoreCase("e")) {
         return 1;
      } else if (type.equalsIgnoreCase("inlineStr")) {
         return 2;
      } else if (type.equalsIgnoreCase("n")) {
         return 3;
      } else if (type.equalsIgnoreCase("s")) {
         return 4;
      } else {
         return type.equalsIgnoreCase("str") ? 5 : type.equalsIgnoreCase("d") ? 6 : 3;
      }
   }

   private void loadHyperlinks(Element hyperlinksEl, Relationships rels) throws SheetException {
      if (hyperlinksEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      NodeList hyperlinkEls = XmlUtil.childList(hyperlinksEl, "hyperlink");

      for(int i = 0; i < hyperlinkEls.getLength(); ++i) {
         Element hyperlinkEl = (Element)hyperlinkEls.item(i);
         String ref = XmlUtil.attr(hyperlinkEl, "ref");
         String relId = XmlUtil.attr(hyperlinkEl, "r:id");
         String tooltip = XmlUtil.attr(hyperlinkEl, "tooltip");
         String display = XmlUtil.attr(hyperlinkEl, "display");
         String link = XmlUtil.attr(hyperlinkEl, "location");
         RefParser locParser = new RefParser();
         CellRect rect = locParser.parseRange(ref);
         int linkType;
         // A relationship link's target is joined with its location after #; without a
         // relationship the link is the location inside this workbook, type 0.
         if (relId != null) {
           // the place in the file, which the spreadsheet keeps apart from the target (report.xlsx#Sheet1!A1)
           String location = link;
           link = rels.targetOf(relId) + (location != null && location.length() > 0 ? "#" + location : "");
           if (link.startsWith("file:///")) {
           // a drive's or a share's path follows the third slash (file:///C:/a), one from the root keeps it (file:///tmp/a)
           link = link.substring("file:///".length());
           link = link.indexOf(':') == 1 || link.startsWith("\\") ? link : "/" + link;
           // a share's path (\\server\share) is a network link
           linkType = link.startsWith("\\\\") ? 5 : 3;
         } else if (!link.startsWith("mailto:") && link.indexOf("://") < 0) {
           linkType = 4;
         } else {
           linkType = 1;
           }
         } else {
           linkType = 0;
         }

         if (link == null) {
            link = "";
         }

         // Encoded spaces become real spaces, so a%20b.xlsx gives a b.xlsx.
         link = link.replaceAll("%20", " ");
         sheet.addHyperlink(rect.firstRow(), rect.firstCol(), rect.lastRow(), rect.lastCol(), link, linkType, tooltip, false, false).setDisplayText(display);
      }

   }

   private void loadCols(Element colsEl) throws SheetException {
      if (colsEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      Workbook workbook = this.engine.getWorkbook();
      NodeList colEls = XmlUtil.childList(colsEl, "col");

      for(int i = 0; i < colEls.getLength(); ++i) {
         Element colEl = (Element)colEls.item(i);
         int outlineLevel = 0;
         int styleIndex = 0;
         // Without a width attribute the sheet's default width in characters is used, the stored
         // width being 256ths of a character.
         double width = (double)sheet.getDefaultColWidth() / 256.0D;
         int min = XmlUtil.attrInt(colEl, "min");
         int max = XmlUtil.attrInt(colEl, "max");
         boolean hidden = XmlUtil.attrBool(colEl, "hidden");
         XmlUtil.attrBool(colEl, "bestFit");
         boolean collapsed = XmlUtil.attrBool(colEl, "collapsed");
         XmlUtil.attrBool(colEl, "customWidth");
         if (XmlUtil.hasAttr(colEl, "outlineLevel")) {
           outlineLevel = XmlUtil.attrInt(colEl, "outlineLevel");
         }

         if (XmlUtil.hasAttr(colEl, "style")) {
           styleIndex = XmlUtil.attrInt(colEl, "style");
         }

         if (XmlUtil.hasAttr(colEl, "width")) {
           width = XmlUtil.attrDouble(colEl, "width");
         }

         // Outline levels above 7 are stored as 7.
         if (outlineLevel > 7) {
           outlineLevel = 7;
         }

         // min and max are one-based and inclusive, stored from min - 1 to max - 1; a col without
         // both set above 0 is skipped.
         if (min > 0 && max > 0) {
           int widthUnits = (int)(width * 256.0D);
           CellFormat colStyle = workbook.internStyle((CellFormat)this.cellXfs.get(styleIndex));
           sheet.setColumnFormat(min - 1, max - 1, false, widthUnits, colStyle, outlineLevel, collapsed, hidden);
         }
      }

   }

   private void loadCustomSheetViews(Element element, Relationships rels) throws SheetException {
      if (element == null) {
         return;
      }

      SheetImpl sheet = this.engine.getActiveSheet();
      Workbook styles = sheet.book;

      try {
         StringWriter xmlWriter = new StringWriter();
         TransformerFactory xmlFactory = TransformerFactory.newInstance();
         Transformer transformer = xmlFactory.newTransformer();
         // The whole customSheetViews element is kept on the sheet as text, with the XML
         // declaration dropped; a transform failure is skipped.
         transformer.transform(new DOMSource(element), new StreamResult(xmlWriter));
         String viewsXml = xmlWriter.toString();
         viewsXml = viewsXml.substring(viewsXml.indexOf("?>") + 2);
         sheet.setCustomViews(viewsXml);
      } catch (TransformerException ignored) {
      }

      NodeList views = XmlUtil.childList(element, "customSheetView");

      for(int i = 0; i < views.getLength(); ++i) {
         Element viewElement = (Element)views.item(i);
         Element pageSetupEl = XmlUtil.child(viewElement, "pageSetup");
         // A view's printer settings relationship is recorded as in loadPageSetup: as a
         // ControlEntry on the sheet and as a path in the user list.
         if (pageSetupEl != null) {
            String relId = XmlUtil.attr(pageSetupEl, "r:id");
            if (relId != null) {
               Relationship target = rels.get(relId);
               ControlEntry controlEntry = new ControlEntry();
               controlEntry.rId = relId;
               controlEntry.target = target;
               sheet.getListObjects().add(controlEntry);
               String filePath = this.resolvePath("xl/worksheets", target.getTarget());
               styles.getUserList().add(filePath);
            }
         }
      }

   }

   private void loadMergeCells(Element mergeCellsEl) throws SheetException {
      if (mergeCellsEl == null) {
         return;
      }

      SheetModel sheet = this.engine.getActiveSheet();
      NodeList mergeCellEls = XmlUtil.childList(mergeCellsEl, "mergeCell");

      for(int i = 0; i < mergeCellEls.getLength(); ++i) {
         Element mergeCellEl = (Element)mergeCellEls.item(i);
         String ref = XmlUtil.attr(mergeCellEl, "ref");
         if (ref != null) {
            RefParser refParser = new RefParser();
            // Each ref is merged as one rectangle; a mergeCell without ref is skipped.
            CellRect rect = refParser.parseRange(ref);
            sheet.mergeCells(rect.firstRow(), rect.firstCol(), rect.lastRow(), rect.lastCol(), false);
         }
      }

   }

   private void applyAlignment(Element xfEl, CellFormat styleRef) throws SheetException {
      Element alignmentEl = XmlUtil.child(xfEl, "alignment");
      if (alignmentEl != null) {
        styleRef.applyAlignment = true;
         String vertical = XmlUtil.attr(alignmentEl, "vertical");
         String horizontal = XmlUtil.attr(alignmentEl, "horizontal");
         String indent = XmlUtil.attr(alignmentEl, "indent");
         String wrapText = XmlUtil.attr(alignmentEl, "wrapText");
         String shrinkToFit = XmlUtil.attr(alignmentEl, "shrinkToFit");
         String rotation = XmlUtil.attr(alignmentEl, "textRotation");
         String readingOrder = XmlUtil.attr(alignmentEl, "readingOrder");
         if (vertical != null) {
            // The vertical code goes into fontIndex: Top 0, Center 1, Bottom 2, justify 3,
            // distributed 4; an unknown name keeps the default 2.
            if (vertical.equalsIgnoreCase("Top")) {
              styleRef.fontIndex = 0;
            } else if (vertical.equalsIgnoreCase("Center")) {
              styleRef.fontIndex = 1;
            } else if (vertical.equalsIgnoreCase("Bottom")) {
              styleRef.fontIndex = 2;
            } else if (vertical.equalsIgnoreCase("justify")) {
              styleRef.fontIndex = 3;
            } else if (vertical.equalsIgnoreCase("distributed")) {
              styleRef.fontIndex = 4;
            }
         }

         if (horizontal != null) {
            // General 0, Left 1, Center 2, Right 3, Fill 4, Justify 5, Across and centerContinuous
            // 6, distributed 7; an unknown name leaves the value as it was.
            if (horizontal.equalsIgnoreCase("General")) {
              styleRef.setHorizontal((short) 0);
            } else if (horizontal.equalsIgnoreCase("Left")) {
              styleRef.setHorizontal((short) 1);
            } else if (horizontal.equalsIgnoreCase("Center")) {
              styleRef.setHorizontal((short) 2);
            } else if (horizontal.equalsIgnoreCase("Right")) {
              styleRef.setHorizontal((short) 3);
            } else if (horizontal.equalsIgnoreCase("Fill")) {
              styleRef.setHorizontal((short) 4);
            } else if (horizontal.equalsIgnoreCase("Justify")) {
              styleRef.setHorizontal((short) 5);
            } else if (!horizontal.equalsIgnoreCase("Across")
               && !horizontal.equalsIgnoreCase("centerContinuous")) {
               if (horizontal.equalsIgnoreCase("distributed")) {
                  styleRef.setHorizontal((short) 7);
               }
            } else {
               styleRef.setHorizontal((short) 6);
            }
         }

         // a flag written as 0 or false (as other programs write it) is off
         if (wrapText != null) {
           styleRef.wrapText = XmlUtil.boolAttr(alignmentEl, "wrapText");
         }

         if (shrinkToFit != null) {
           styleRef.shrinkToFit = XmlUtil.boolAttr(alignmentEl, "shrinkToFit");
         }

         if (rotation != null) {
           // For example textRotation 135 is stored as -45.
           int degrees = Integer.parseInt(rotation);
           styleRef.orientation = (short)this.convertRotation(degrees);
         }

         if (indent != null) {
           styleRef.setIndent(Integer.parseInt(indent));
         }

         if (readingOrder != null) {
           // The reading order number is stored in hAlign as written.
           styleRef.hAlign = (short)Integer.parseInt(readingOrder);
         }
      }

   }

   private int convertRotation(int degrees) {
      // 0 to 90 stay; 91 to 180 become 90 minus the value, so 135 gives -45; 255 gives 91 and any
      // other value above 180 gives 0.
      if (degrees <= 90) {
         return degrees;
      } else if (degrees > 180) {
         return degrees == 255 ? 91 : 0;
      } else {
         return 90 - degrees;
      }
   }

   private CellFormat loadCellXf(Element xfEl, CellFormat styleRef) throws SheetException {
      Workbook workbook = this.engine.getWorkbook();
      String numFmtId = XmlUtil.attr(xfEl, "numFmtId");
      String fontId = XmlUtil.attr(xfEl, "fontId");
      String fillId = XmlUtil.attr(xfEl, "fillId");
      String borderId = XmlUtil.attr(xfEl, "borderId");
      XmlUtil.attr(xfEl, "xfId");
      String quotePrefix = XmlUtil.attr(xfEl, "quotePrefix");
      XmlUtil.attr(xfEl, "applyNumberFormat");
      XmlUtil.attr(xfEl, "applyFont");
      XmlUtil.attr(xfEl, "applyFill");
      XmlUtil.attr(xfEl, "applyBorder");
      XmlUtil.attr(xfEl, "applyAlignment");
      XmlUtil.attr(xfEl, "applyProtection");
      // An absent or 0 numFmtId keeps the default format; a custom code is interned afresh, and an
      // id without one is taken from the built-in table.
      if (numFmtId != null && !numFmtId.equalsIgnoreCase("0")) {
        styleRef.applyNumberFormat = true;
         String formatCode = (String)this.numFmts.get(numFmtId);
         if (formatCode != null) {
            CellNumberFormat numberFormat = new CellNumberFormat(0, false);
            numberFormat.setFormatCode(formatCode);
           styleRef.setNumberFormat(workbook.internFormat(numberFormat));
         } else {
           styleRef.setNumberFormat(workbook.getFormatAt(Integer.parseInt(numFmtId)));
         }
      }

      if (fontId != null) {
        styleRef.applyFont = true;
         int fontIndex = Integer.parseInt(fontId);
         // fontId indexes this.fonts, so the fonts must be loaded first, as loadStyles does.
         com.selnotia.draw.GraphicsContext font = (com.selnotia.draw.GraphicsContext) this.fonts.get(fontIndex);
        styleRef.setFont(font);

      }

      if (fillId != null) {
         int fillIndex = Integer.parseInt(fillId);
        FillEntry fillEntry = (FillEntry) this.fills.get(fillIndex);
        // The fill's gradient name and type are copied with its pattern and colors; a pattern fill
        // carries no gradient name.
        styleRef.gradientName = fillEntry.gradientName;
        styleRef.gradientType = fillEntry.gradientType;
        styleRef.setFill(fillEntry.patternType, fillEntry.fgColor, fillEntry.bgColor);
        styleRef.applyFill = true;
      }

      if (borderId != null) {
        styleRef.applyBorder = true;
         int borderIndex = Integer.parseInt(borderId);
         BorderEntry borderEntry = (BorderEntry) this.borders.get(borderIndex);
         // Only sides whose style is not 0 are copied, each with its color, so a side without a
         // style keeps the format's existing border.
         if (borderEntry.styles[0] != 0) {
          styleRef.extraProps.topStyle = borderEntry.styles[0];
          styleRef.extraProps.topColor = CellFormat.color(borderEntry.colors[0]);
         }

         if (borderEntry.styles[1] != 0) {
          styleRef.extraProps.bottomStyle = borderEntry.styles[1];
          styleRef.extraProps.bottomColor = CellFormat.color(borderEntry.colors[1]);
         }

         if (borderEntry.styles[2] != 0) {
          styleRef.extraProps.leftStyle = borderEntry.styles[2];
          styleRef.extraProps.leftColor = CellFormat.color(borderEntry.colors[2]);
         }

         if (borderEntry.styles[3] != 0) {
          styleRef.extraProps.rightStyle = borderEntry.styles[3];
          styleRef.extraProps.rightColor = CellFormat.color(borderEntry.colors[3]);
         }

         // The diagonal also copies its up and down flags.
         if (borderEntry.styles[4] != 0) {
          styleRef.extraProps.diagStyle = borderEntry.styles[4];
          styleRef.extraProps.diagColor = CellFormat.color(borderEntry.colors[4]);
          styleRef.extraProps.diagUp = borderEntry.diagonalUp;
          styleRef.extraProps.diagDown = borderEntry.diagonalDown;
         }
      }

      if (xfEl != null) {
         this.applyAlignment(xfEl, styleRef);
      }

      Element protectionEl = XmlUtil.child(xfEl, "protection");
      if (protectionEl != null) {
        styleRef.applyProtection = true;
         // locked and hidden change only when their attributes are written, otherwise keeping the
         // defaults of loadCellXfs.
         if (XmlUtil.hasAttr(protectionEl, "locked")) {
           styleRef.locked = XmlUtil.attrBool(protectionEl, "locked");
         }

         if (XmlUtil.hasAttr(protectionEl, "hidden")) {
           styleRef.hidden = XmlUtil.attrBool(protectionEl, "hidden");
         }
      }

      // Only quotePrefix="1" sets the flag.
      if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1")) {
        styleRef.setQuotePrefix(true);

      }

      return styleRef;
   }

   private void loadTableParts(SheetImpl sheet, Element tablePartsEl, Relationships rels) {
      if (tablePartsEl == null) {
         return;
      }
      NodeList childNodes = tablePartsEl.getChildNodes();

      for(int i = 0; i < childNodes.getLength(); ++i) {
         Node node = childNodes.item(i);
         if (node instanceof Element) {
            Element element = (Element)node;
            // Each tablePart's relationship target is loaded by a new TablePartReader into the
            // engine.
            if ("tablePart".equals(node.getNodeName())) {
              String relationshipId = XmlUtil.attr(element, "r:id");
              if (relationshipId != null) {
                rels.get(relationshipId);
                String table = rels.targetOf(relationshipId);
                new TablePartReader().loadTable(this.pkg, this.engine, table);
              }
            }
         }
      }

   }

   /**
    * An array formula's cell range paired with the master anchor; loadRows finds it by column and
    * gives every covered cell the same anchor.
    */
   private static final class ArrayFormulaRange extends CellRect {
      final CellAnchor formula;

      ArrayFormulaRange(CellAnchor formula, CellRect range) {
         super(range);
         this.formula = formula;
      }
   }
}
