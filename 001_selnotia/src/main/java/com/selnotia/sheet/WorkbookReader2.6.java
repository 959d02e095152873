package com.selnotia.sheet;

import com.selnotia.RangeArea;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.RangeParser;
import com.selnotia.data.RangeData;
import com.selnotia.text.TextBuffer;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlNamespace;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderBuilder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads spreadsheet XML parts into the sheet and workbook model. Each reader method walks the
 * current element's attributes and then its child elements, and dispatches on case numbers looked
 * up through EnumSwitchMaps by ordinal.
 */
public class WorkbookReader2 extends XmlReaderBase {
   private PaletteBuilder buffer = new PaletteBuilder();
   private StyleTable workbook;
   /**
    * Holds one entry per shared string element, either a TextBuffer or an ArrayFormula, in
    * document order.
    */
   private ArrayList sharedStrings;
   private ArrayList defaultStyles;
   private ArrayList borderEntries;

   // A cell range that carries an attached data object.
   private static final class DataRange extends CellRect {
      final RangeData data;

      DataRange(RangeData data, CellRect range) {
         super(range);
         this.data = data;
      }
   }

   private class PendingItem {
      int first;
      int second;
      int third;
      String text;

      PendingItem(int first, int second, int third, String text) {
         this.first = first;
         this.second = second;
         this.third = third;
         this.text = text;
      }
   }

   public enum RelationshipElement {
      Relationship;
   }

   public enum RelationshipAttribute {
      Type,
      Id,
      Target,
      TargetMode;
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
      pivotCache;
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
      concurrentCalc;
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
      tableStyleElement;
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
      size;
   }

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
      AppVersion;
   }

   public enum NameAttribute {
      name;
   }

   private void readMargins(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      HeaderFooter printInfo = sheet.getPrintInfo();
      Iterator attributes = reader.attributes().iterator();

      // The outer loop runs only once. The method returns as soon as the attributes run out, and
      // it reads no child elements.
      while(true) {
         while(attributes.hasNext()) {
            PartAttribute attribute = (PartAttribute)attributes.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 48:
               printInfo.setLeftMargin(reader.getDouble());
               break;
            case 49:
               printInfo.setRightMargin(reader.getDouble());
               break;
            case 50:
               printInfo.setTopMargin(reader.getDouble());
               break;
            case 51:
               printInfo.setBottomMargin(reader.getDouble());
               break;
            case 52:
               printInfo.setHeaderMargin(reader.getDouble());
               break;
            case 53:
               printInfo.setFooterMargin(reader.getDouble());
            }
         }

         return;
      }
   }

   private void loadSharedStrings() {
      XmlReader reader = null;

      try {
         StyleTable book = this.workbook;
         InputStream stream = PackageAccess.openPart("/xl/sharedStrings.xml");
         // A workbook without this part leaves the shared string list unchanged.
         if(stream == null) {
            return;
         }

         XmlReaderBuilder builder = new XmlReaderBuilder();
         XmlNamespace namespace = new XmlNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
         namespace.declare("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
         namespace.declare("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
         reader = builder.build(namespace, PartElement.class, PartAttribute.class, stream, book.validating);
         Iterator elements = reader.elements().iterator();

         while(elements.hasNext()) {
            PartElement element = (PartElement)elements.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 50:
               // Each string element appends exactly one entry, so a list index matches the
               // element's position in the part.
               TextBuffer text = this.parseRichText(reader);
               // entries without runs are wrapped before being stored
               if(text.getRuns().isEmpty()) {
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
               // The reader is closed on every path, and a failure while closing is ignored.
               reader.close();
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   private void readSheetEntries(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      com.selnotia.sheet.entries.SheetEntries entries = sheet.getSheetEntries();
      Iterator iterator = reader.attributes().iterator();

      // The range attribute is applied before any child part is read.
      while(iterator.hasNext()) {
         PartAttribute attribute = (PartAttribute)iterator.next();
         switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
         case 11:
            String ref = reader.getText();
            entries.setRange(new RangeParser().parse(ref));
         }
      }

      iterator = reader.elements().iterator();

      while(iterator.hasNext()) {
         PartElement element = (PartElement)iterator.next();
         switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
         case 51:
            this.readSheetPart(reader, entries);
         }
      }

   }

   private void readSheetPart(XmlReader reader, com.selnotia.sheet.entries.SheetEntries entries) throws XmlException, BookException {
      com.selnotia.sheet.entries.SheetEntry entry = null;
      Iterator iterator = reader.attributes().iterator();

      while(iterator.hasNext()) {
         PartAttribute attribute = (PartAttribute)iterator.next();
         switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
         case 54:
            // When several index attributes appear, the entry chosen by the last one is used.
            entry = entries.getEntry(reader.getInt());
         }
      }

      iterator = reader.elements().iterator();

      while(iterator.hasNext()) {
         PartElement element = (PartElement)iterator.next();
         switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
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

   private void readRanges(com.selnotia.sheet.entries.SheetEntry entry, XmlReader reader) throws XmlException, BookException {
      int[] indexes = new int[]{0, 0};
      String[] values = new String[]{null, null};
      boolean flag = false;
      int count = 0;
      Iterator iterator = reader.attributes().iterator();

      while(iterator.hasNext()) {
         PartAttribute attribute = (PartAttribute)iterator.next();
         switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
         case 55:
            // One flag from the parent element applies to every pair read below it.
            flag = reader.getBoolean();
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
                  // The stored index is one more than getRowIndex returns. A result of 4 is stored
                  // as 5.
                  indexes[count] = getRowIndex(reader.getText()) + 1;
               }
            }

            ++count;
            // entries are passed on in pairs
            if(count == 2) {
               // The indexes and values arrays are not cleared after a pair is passed on. The
               // second slot keeps what the previous pair put there.
               entry.addRange(indexes[0], indexes[1], values[0], values[1], flag);
               count = 0;
            }
         }
      }

      // A trailing unpaired element is still passed on. Its second slot holds whatever the last
      // full pair left, or 0 and null if no pair came before. For example, elements A, B, C give
      // (A,B) and then (C,B).
      if(count == 1) {
         entry.addRange(indexes[0], indexes[1], values[0], values[1], flag);
      }

   }

   private void readStrings(com.selnotia.sheet.entries.SheetEntry entry, XmlReader reader) throws XmlException, BookException {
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
      // A leading empty marker takes the first slot, which shifts the pairing. With the marker,
      // texts A, B, C give (null,A) and (B,C). Without it they give (A,B) and then (C,B), because
      // the second slot is not cleared. With the marker and no texts, (null,null) is still added.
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
                  // Each text attribute fills the next slot, so a child element with two text
                  // attributes can complete a pair by itself.
                  values[count++] = reader.getText();
                  if(count == 2) {
                     entry.addText(values[0], values[1]);
                     count = 0;
                  }
               }
            }
         }
      }

      if(count == 1) {
         entry.addText(values[0], values[1]);
      }

   }

   private void readNumbers(com.selnotia.sheet.entries.SheetEntry entry, XmlReader reader) throws XmlException, BookException {
      double number = 0.0D;
      boolean secondaryFlag = false;
      // The primary flag is true unless the attribute turns it off. The secondary flag, the number
      // and the position default to false, 0 and 0.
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

      // The number is handed on as text, so 3 becomes "3.0". The position is truncated toward
      // zero, so 2.9 becomes 2.
      entry.addNumber(String.valueOf(number), primaryFlag, secondaryFlag, (int)position);
   }

   private void readPrintFlags(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      HeaderFooter printInfo = sheet.getPrintInfo();
      Iterator attributes = reader.attributes().iterator();

      // The outer loop runs only once. Only attributes are read, and the method returns when they
      // run out.
      while(true) {
         while(attributes.hasNext()) {
            PartAttribute attribute = (PartAttribute)attributes.next();
            switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
            case 60:
               printInfo.setScaleWithDocument(reader.getBoolean());
               break;
            case 61:
               // This one attribute sets both the align-with-margins flag and the
               // different-first-page flag to the same value.
               boolean value = reader.getBoolean();
               printInfo.setAlignWithMarginsFlag(value);
               printInfo.setDifferentFirstPageFlag(value);
               break;
            case 62:
               printInfo.setCenterHorizontally(reader.getBoolean());
               break;
            case 63:
               printInfo.setCenterVertically(reader.getBoolean());
            }
         }

         return;
      }
   }

   private void readPageSetup(XmlReader reader, SheetModel sheet, com.selnotia.opc.PartRelationships relationships) throws XmlException, BookException {
      int firstPageNumber = 1;
      int scale = 100;
      int fitWidth = 1;
      int fitHeight = 1;
      int horizontalPageOrder = 1;
      int copies = 1;
      boolean draft = false;
      String pageOrder = "";
      String orientation = "";
      StyleTable book = this.workbook;
      HeaderFooter printInfo = sheet.getPrintInfo();
      Iterator attributes = reader.attributes().iterator();

      while(attributes.hasNext()) {
         PartAttribute attribute = (PartAttribute)attributes.next();
         switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
         case 64:
            firstPageNumber = reader.getInt();
            // Values above 41 are reset to 1. Together with the check below, the first page number
            // always ends up in the range 1 to 41. For example, 50, 0 and -3 all become 1.
            if(firstPageNumber > 41) {
               firstPageNumber = 1;
            }
            break;
         case 65:
            scale = reader.getInt();
            break;
         case 66:
            fitWidth = reader.getInt();
            break;
         case 67:
            fitHeight = reader.getInt();
            break;
         case 68:
            horizontalPageOrder = reader.getInt();
            break;
         case 69:
            draft = reader.getBoolean();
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
            // The relationship target is recorded in three places: as extra text, as a link in the
            // sheet's list objects, and as a path resolved under "xl/worksheets" in the book's
            // user list.
            String targetPath = reader.getText();
            com.selnotia.opc.PackagePart part = relationships.getPart(targetPath);
            printInfo.setExtraText(targetPath);
            XmlReaderBase.PartLink link = new XmlReaderBase.PartLink();
            link.targetPath = targetPath;
            link.part = part;
            sheet.getListObjects().add(link);
            String partPath = this.resolvePartPath("xl/worksheets", part.getPath());
            book.getUserList().add(partPath);
         }
      }

      // The setters run after all attributes are read, so attribute order does not matter. Any
      // attribute that is absent keeps the default set at the top.
      printInfo.setFirstPageNumber((short)(firstPageNumber <= 0?1:firstPageNumber));
      printInfo.setScale(scale);
      printInfo.setFitWidth(fitWidth);
      printInfo.setFitHeight(fitHeight);
      printInfo.setHorizontalPageOrder(horizontalPageOrder);
      // The empty-string defaults never match, so a missing value means neither over-then-down nor
      // landscape. Matching ignores case.
      printInfo.setOverThenDown(pageOrder.equalsIgnoreCase("overThenDown"));
      printInfo.setLandscape(orientation.equalsIgnoreCase("landscape"));
      printInfo.setDraft(draft);
      printInfo.setCopies(copies);
   }

   private void readWindowView(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      HeaderFooter printInfo = sheet.getPrintInfo();
      HeaderFooter.HeaderFooterParts parts = printInfo.getFormatParts();
      Iterator iterator = reader.attributes().iterator();

      while(iterator.hasNext()) {
         PartAttribute attribute = (PartAttribute)iterator.next();
         switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
         case 74:
            parts.autoPosition = reader.getBoolean();
            break;
         case 75:
            parts.italic = reader.getBoolean();
            break;
         case 76:
            parts.bold = reader.getBoolean();
            break;
         case 77:
            parts.autoSize = reader.getBoolean();
         }
      }

      iterator = reader.elements().iterator();

      while(iterator.hasNext()) {
         PartElement element = (PartElement)iterator.next();
         switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
         // Footer and header codes are parsed by the print info itself. The remaining elements are
         // stored as plain text on the format parts.
         case 57:
            printInfo.parseFooterCode(reader.getText());
            break;
         case 58:
            printInfo.parseHeaderCode(reader.getText());
            break;
         case 59:
            parts.centerText = reader.getText();
            break;
         case 60:
            parts.leftText = reader.getText();
            break;
         case 61:
            parts.fontName = reader.getText();
            break;
         case 62:
            parts.rightText = reader.getText();
         }
      }

   }

   private void readPrintArea(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      RangeList ranges = new RangeList();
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
                  // References are separated by spaces, so "A1:B2 D4" gives two ranges.
                  String[] parts = refs.split(" ");
                  int partCount = parts.length;

                  for(int index = 0; index < partCount; ++index) {
                     String ref = parts[index];
                     ranges.add(new RangeParser().parse(ref));
                  }
                  break;
               case 78:
                  enabled = reader.getBoolean();
               }
            }
         }
      }

      int count = ranges.size();
      // Ranges build up across every child element, while the enabled flag keeps only the last
      // value read. Nothing is added unless that flag is true and at least one range was parsed.
      if(count > 0 && enabled) {
         for(int index = 0; index < count; ++index) {
            CellRect range = ranges.get(index);
            sheet.getRangeAreaList().add(new RangeArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
         }
      }

   }

   private void readPageMargins(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      // The print info's header-text object receives this break list.
      this.readPageBreaks(sheet.getPrintInfo().getHeaderText(), reader);
   }

   private void readHeaderMargins(XmlReader reader, SheetModel sheet) throws XmlException, BookException {
      // The print info's footer-text object receives this break list.
      this.readPageBreaks(sheet.getPrintInfo().getFooterText(), reader);
   }

   private void readPageBreaks(PageBreaks pageBreaks, XmlReader reader) throws XmlException, BookException {
      int count = 0;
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
                  // The buffer starts at 8 entries and doubles when full, so the ninth break grows
                  // it to 16.
                  if(index == breaks.length) {
                     breaks = Arrays.copyOf(breaks, breaks.length * 2);
                  }
                  breaks[index++] = reader.getInt();
               }
            }
         }
      }

      // The result is trimmed to the number of breaks read. Three breaks give an array of length
      // 3, and none gives an empty array.
      pageBreaks.setBreaks(Arrays.copyOf(breaks, index));
   }

   private void readHyperlinks(XmlReader reader, SheetModel sheet, com.selnotia.opc.PartRelationships relationships) throws XmlException, BookException {
      Iterator elements = reader.elements().iterator();

      // The outer loop runs only once. The method returns after the last hyperlink element.
      while(true) {
         while(elements.hasNext()) {
            PartElement element = (PartElement)elements.next();
            switch(EnumSwitchMaps.worksheetElementOrdinals[element.ordinal()]) {
            case 65:
               String ref = null;
               String relationshipId = null;
               String display = null;
               String tooltip = null;
               String address = "";
               Iterator attributes = reader.attributes().iterator();

               while(attributes.hasNext()) {
                  PartAttribute attribute = (PartAttribute)attributes.next();
                  switch(EnumSwitchMaps.worksheetAttrOrdinals[attribute.ordinal()]) {
                  case 11:
                     ref = reader.getText();
                     break;
                  case 73:
                  case 81:
                     // Attributes 73 and 81 both fill the relationship id, so whichever appears
                     // last is used.
                     relationshipId = reader.getText();
                     break;
                  case 82:
                     display = reader.getText();
                     break;
                  case 83:
                     tooltip = reader.getText();
                     break;
                  case 84:
                     address = reader.getText();
                  }
               }

               CellRect range = (new RangeParser()).parse(ref);
               // Without a relationship id the type stays 0, and the address comes from the
               // address attribute, which defaults to "".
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
                  // Only "%20" is turned back into a space; other escapes stay as they are. The
                  // link type was already chosen from the raw target, so this decoding never
                  // changes it.
                  address = address.replaceAll("%20", " ");
               }

               sheet.addHyperlink(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), address, linkType, display, false, false).setTooltip(tooltip);
            }
         }

         return;
      }
   }

}
