/*
 * Resolves structured table references in formula text against the tables of a workbook, which are
 * kept as a list of names and a map from name to SheetTable. The tables are either gathered from
 * every sheet or handed in, and lookups by cell, by index and by name scan or query them.
 * expandReferences rewrites Name[...] and bare [Col] text into range text. parseTableRef reads a
 * bracket specifier into the public fields and passes them to tableRangeOf, which turns them into
 * a CellSpan, so those fields are state shared between the two calls. After clear(), hasTables
 * returns false and the other lookups throw NullPointerException.
 */
package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.Lexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SheetContext {
   /**
    * Names in the order collectTables added them; expandReferences and resolveColumnRef walk this
    * list, so when two tables share a column name, resolveColumnRef picks the earlier one.
    */
   private ArrayList<String> tableNames;
   /**
    * Keyed by table name; the lookups by cell or index scan its values in HashMap order, which is
    * unspecified, so when two tables cover one cell the table tableAt returns is not fixed.
    */
   private HashMap<String, SheetTable> tables;

   /**
    * Set by parseTableRef from the table's index; nothing in this class reads it back.
    */
   public int tableIndex;
   /**
    * 0 selects every column of the table, 1 the column named singly (or all columns when none was
    * named), and 2 an "A:B" column span; parseTableRef sets it and passes it on to tableRangeOf.
    */
   public int rangeKind;
   // bit flags: 1 all, 2 headers, 4 data, 8 totals, 16 this row
   public int areaFlags;
   /**
    * Offsets from the table's first column, not sheet columns; -1 means unset, which tableRangeOf
    * widens to the first or last column. A direct call to tableRangeOf uses whatever the last
    * parseTableRef left here.
    */
   public int startColumn;
   public int endColumn;

   /**
    * Collects the tables of all sheets into one list and one map, so a name resolves whichever
    * sheet holds the table.
    */
   public SheetContext(Workbook book) {
      int numSheets = book.sheetCountValue();
      ArrayList<String> tableNames = new ArrayList();
      HashMap<String, SheetTable> tables = new HashMap();

      for(int si = 0; si < numSheets; ++si) {
         SheetModel sheet = book.getSheet(si);
         TableFieldManager tfm = sheet.getPivotFields();
         tfm.collectTables(tableNames, tables);
      }

      this.tableNames = tableNames;
      this.tables = tables;
   }

   /**
    * Keeps the caller's collections by reference rather than copying them, so clear() empties the
    * caller's list and map as well.
    */
   public SheetContext(ArrayList<String> tableNames, HashMap<String, SheetTable> tables) {
      this.tableNames = tableNames;
      this.tables = tables;
   }

   /**
    * Once cleared, only hasTables remains usable; containsCell, tableAt, findTableByIndex,
    * getTable and expandReferences dereference the nulled fields.
    */
   public void clear() {
      if(this.tableNames != null) {
         this.tableNames.clear();
         this.tableNames = null;
      }

      if(this.tables != null) {
         this.tables.clear();
         this.tables = null;
      }

   }

   /**
    * Inclusive bounds on both axes plus identity of the sheet object; a null sheet argument, or a
    * table with no sheet, never matches. The first hit ends the scan.
    */
   public boolean containsCell(SheetModel sheet, int r, int c) {
      Iterator it = this.tables.values().iterator();

      while(it.hasNext()) {
         SheetTable st = (SheetTable)it.next();
         CellRange cellRange = st.getRange();
         SheetModel tblSheet = st.getSheet();
         if(cellRange.getFirstRow() <= r && cellRange.getFirstCol() <= c && cellRange.getLastRow() >= r && cellRange.getLastCol() >= c && tblSheet != null && sheet != null && sheet == tblSheet) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same test as containsCell, but returns the first matching table, or null when none covers the
    * cell.
    */
   public SheetTable tableAt(SheetModel sheet, int r, int c) {
      Iterator it = this.tables.values().iterator();

      while(it.hasNext()) {
         SheetTable st = (SheetTable)it.next();
         CellRange cellRange = st.getRange();
         SheetModel tblSheet = st.getSheet();
         if(cellRange.getFirstRow() <= r && cellRange.getFirstCol() <= c && cellRange.getLastRow() >= r && cellRange.getLastCol() >= c && tblSheet != null && sheet != null && sheet == tblSheet) {
            return st;
         }
      }

      return null;
   }

   /**
    * The do-while tests hasNext before each read, so an empty map returns null; otherwise the
    * first table whose getIndex equals idx is returned.
    */
   public SheetTable findTableByIndex(int idx) {
      Iterator it = this.tables.values().iterator();

      SheetTable st;
      int ti;
      do {
         if(!it.hasNext()) {
            return null;
         }

         st = (SheetTable)it.next();
         ti = st.getIndex();
      } while(ti != idx);

      return st;
   }

   /**
    * Checks for null so that it can still be asked after clear().
    */
   public boolean hasTables() {
      return this.tableNames != null && this.tableNames.size() > 0;
   }

   public SheetTable getTable(String tableName) {
      return this.tables.get(tableName);
   }

   /**
    * Replaces each "Name[...]" with a sheet-qualified range, then at most one bare "[Col]". The
    * lexer text is reset after every rewrite, and the search for the name starts again in the new
    * text, past the places where the name has no '[' after it.
    */
   public String expandReferences(Lexer lexer, int r, int c) {
      // Reused for every rewrite and cleared at the start of each one.
      ArrayFormula parts = new ArrayFormula();
      String expression = lexer.toString();

      for(String tn : this.tableNames) {
         int pos;
         int from = 0;
         // from only moves forward when an occurrence has no '[' after it; after a rewrite the
         // name has been replaced, so indexOf from the same from finds the next remaining
         // occurrence in the new text.
         while((pos = expression.indexOf(tn, from)) != -1) {
            parts.clear();
            SheetTable table = this.tables.get(tn);
            // A listed name with no map entry stops all expansion and returns the text as
            // rewritten so far, skipping the bare-column step too.
            if(table == null) {
               return expression;
            }

            SheetModel sheet = table.getSheet();
            CellRange tableRange = table.getRange();
            lexer.setPosition(pos);
            lexer.advancePast(tn);
            // After advancePast, tokenStart marks where the name begins; the text before it is
            // copied into parts unchanged.
            int index = lexer.tokenStart;
            lexer.setPosition(lexer.pos);
            // 91 is '['. The search starts just past the name and takes the next '[' anywhere
            // later in the text.
            int op = lexer.find((short)91);
            if(op >= 0) {
               int cp = lexer.pos;
               int cp2 = this.findClosingBracket(lexer, op, op, 1);
               lexer.setPosition(cp);
               // 44 is ','. A comma counts as the separator between qualifier and column only when
               // it comes before cp2; one further on belongs to the surrounding formula and sends
               // control to the unqualified branch.
               int nextOp = lexer.find((short)44);
               parts.append(lexer.substring(0, index));
               if(nextOp != -1 && nextOp < cp2) {
                  // substring takes a start and a length. For T[[#Data],[Col]] with op 1, nextOp 9
                  // and cp2 15, qual is the 5 characters from 3, "#Data", and colName the 3 from
                  // 11, "Col".
                  String qual = lexer.substring(op + 2, nextOp - 3 - op);
                  String colName = lexer.substring(nextOp + 2, cp2 - 3 - nextOp);
                  int refWS = 0;
                  int refRE = 0;
                  // The qualifier picks the rows; an unrecognised one leaves rows 0 to 0. Example:
                  // for table rows 4..10, #Data gives 5..9 with totals shown and 5..10 without.
                  if(qual.equalsIgnoreCase("#This Row") || qual.equalsIgnoreCase("@")) {
                     refWS = r;
                     refRE = r;
                  } else if(qual.equalsIgnoreCase("#All")) {
                     refWS = tableRange.getFirstRow();
                     refRE = tableRange.getLastRow();
                  } else if(qual.equalsIgnoreCase("#Data")) {
                     refWS = tableRange.getFirstRow() + 1;
                     refRE = table.isShowTotals()?tableRange.getLastRow() - 1:tableRange.getLastRow();
                  } else if(qual.equalsIgnoreCase("#Headers")) {
                     refWS = tableRange.getFirstRow();
                     refRE = tableRange.getFirstRow();
                  } else if(qual.equalsIgnoreCase("#Totals")) {
                     refWS = tableRange.getLastRow();
                     refRE = tableRange.getLastRow();
                  }

                  // A single column; an unknown column name gives offset 0, the table's first
                  // column.
                  int refWE = this.columnIndexOf(table, colName) + tableRange.getFirstColumn();
                  parts.append(buildSheetRangeText(sheet, refWS, refWE, refRE, refWE));
               } else {
                  int refWS = 0;
                  int refWE = 0;
                  int rb = 0;
                  int re = 0;
                  boolean shouldSubTotals = table.isShowTotals();
                  // The whole bracket content between op and cp2, such as "#All" or a column name.
                  String qual = lexer.substring(op + 1, cp2 - 1 - op);
                  if(!qual.equalsIgnoreCase("#This Row") && !qual.equalsIgnoreCase("@")) {
                     if(qual.equalsIgnoreCase("#All")) {
                        rb = tableRange.getFirstRow();
                        re = tableRange.getLastRow();
                        // In this branch refWE holds the first column and refWS the last, and
                        // buildSheetRangeText below receives them in that order.
                        refWE = tableRange.getFirstCol();
                        refWS = tableRange.getLastCol();
                     } else if(qual.equalsIgnoreCase("#Data")) {
                        rb = tableRange.getFirstRow() + 1;
                        refWE = tableRange.getFirstCol();
                        refWS = tableRange.getLastCol();
                        if(shouldSubTotals) {
                           re = tableRange.getLastRow() - 1;
                        } else {
                           re = tableRange.getLastRow();
                        }
                     } else if(qual.equalsIgnoreCase("#Headers")) {
                        rb = tableRange.getFirstRow();
                        re = tableRange.getFirstRow();
                        refWE = tableRange.getFirstCol();
                        refWS = tableRange.getLastCol();
                     } else if(qual.equalsIgnoreCase("#Totals")) {
                        rb = tableRange.getLastRow();
                        re = tableRange.getLastRow();
                        refWE = tableRange.getFirstCol();
                        refWS = tableRange.getLastCol();
                     } else {
                        // Any other text is taken as a column name: that one column over the data
                        // rows, leaving out a shown totals row.
                        rb = tableRange.getFirstRow() + 1;
                        re = shouldSubTotals?tableRange.getLastRow() - 1:tableRange.getLastRow();
                        refWE = this.columnIndexOf(table, qual) + tableRange.getFirstColumn();
                        refWS = refWE;
                     }
                  } else {
                     rb = r;
                     re = r;
                     refWE = tableRange.getFirstCol();
                     refWS = tableRange.getLastCol();
                  }

                  parts.append(buildSheetRangeText(sheet, rb, refWE, re, refWS));
               }

               // Appends everything after the closing ']', then reloads the lexer so that later
               // positions index into the rewritten text.
               parts.append(lexer.substring(cp2 + 1, lexer.length - cp2 - 1));
               expression = parts.toString();
               lexer.setText(expression);
            } else {
               // Steps past this occurrence so that the next indexOf looks beyond it.
               from = pos + tn.length();
            }
         }
      }

      // Runs once, from wherever the lexer was left, so only the first remaining bracket is
      // resolved; a name that matches no table column leaves the text unchanged.
      int p = lexer.find((short)91);
      if(p >= 0) {
         int tpos = lexer.pos;
         int p2 = this.findClosingBracket(lexer, p, p, 1);
         if(p2 != -1) {
            String val = lexer.substring(p + 1, p2 - 1 - p);
            val = this.resolveColumnRef(val, r);
            if(val != null) {
               parts.clear();
               parts.append(lexer.substring(0, p));
               parts.append(val);
               parts.append(lexer.substring(p2 + 1, lexer.length - p2 - 1));
               expression = parts.toString();
               lexer.setText(expression);
            }
         }
      }

      return expression;
   }

   /**
    * Searches tables in tableNames order and their columns in list order; the first
    * case-insensitive match wins, with no unescaping. In a table's last row, when it has a totals
    * flag or a count above 0, the column resolves to its data rows without a sheet name (rows
    * 4..10 give 5..9); otherwise it resolves to the single sheet-qualified cell in the given row.
    * Returns null when no table has the column.
    */
   private String resolveColumnRef(String refColumn, int row) {
      for(String name : this.tableNames) {
         SheetTable table = this.tables.get(name);
         CellRange tableRange = table.getRange();
         String tableName = table.getName();
         boolean shouldContain = table.isShowTotals();
         if(!shouldContain) {
            shouldContain = table.getTotalRowCount() > 0;
         }

         SheetModel sheet = table.getSheet();
         ArrayList list = table.getColumns();
         int tableColumnFirst = tableRange.getFirstCol();

         for(int i = 0; i < list.size(); ++i) {
            TableColumn2 targetColumn = (TableColumn2)list.get(i);
            if(targetColumn.getName().equalsIgnoreCase(refColumn)) {
               int columnIndex = i + tableColumnFirst;
               return shouldContain && row == tableRange.getLastRow()?buildRangeText(tableRange.getFirstRow() + 1, columnIndex, tableRange.getLastRow() - 1, columnIndex):buildSheetRangeText(sheet, row, columnIndex, row, columnIndex);
            }
         }
      }

      return null;
   }

   /**
    * Zero-based position in the table's column list, relative to its first column; names are
    * compared case-insensitively after unescaping, and an unknown name returns 0, the first
    * column, instead of failing.
    */
   private int columnIndexOf(SheetTable table, String colName) {
      CellRange tableRange = table.getRange();
      colName = unescapeColumnName(colName);
      String tableName = table.getName();
      boolean shouldContain = table.isShowTotals();
      SheetModel sheet = table.getSheet();
      ArrayList list = table.getColumns();
      int tableColumnFirst = tableRange.getFirstCol();

      for(int i = 0; i < list.size(); ++i) {
         TableColumn2 targetColumn = (TableColumn2)list.get(i);
         if(targetColumn.getName().equalsIgnoreCase(colName)) {
            return i;
         }
      }

      return 0;
   }

   // a quote escapes the character that follows it
   private static String unescapeColumnName(String tableColumnName) {
      StringBuilder sb = new StringBuilder();

      for(int i = 0; i < tableColumnName.length(); ++i) {
         char c = tableColumnName.charAt(i);
         // A quote as the last character has nothing to escape and is kept as itself. Example:
         // a'#b becomes a#b.
         if(c == 39 && i + 1 < tableColumnName.length()) {
            char t = tableColumnName.charAt(++i);
            if(t != 91 && t != 93 && t != 35 && t != 39) {
               sb.append(t);
            } else {
               sb.append(t);
            }
         } else {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Returns the name escaped, ready to be written back inside brackets; index must be a valid
    * position in the column list, or list.get throws.
    */
   public String getColumnName(SheetTable st, int index) {
      ArrayList list = st.getColumns();
      int offset = 0;
      if(offset > 0 && index >= list.size()) {
         index += offset;
      }

      String columnName = ((TableColumn2)list.get(index)).getName();
      return escapeColumnName(columnName);
   }

   /**
    * Inverse of unescapeColumnName: puts a quote before each [, ], # and '. Example: a#b becomes
    * a'#b, which unescapeColumnName turns back into a#b.
    */
   private static String escapeColumnName(String column) {
      StringBuilder sb = new StringBuilder();
      char[] cas = column.toCharArray();
      char[] array = cas;
      int length = cas.length;

      for(int i = 0; i < length; ++i) {
         char c = array[i];
         if(c == 91 || c == 93 || c == 35 || c == 39) {
            sb.append('\'');
         }

         sb.append(c);
      }

      return sb.toString();
   }

   /**
    * Takes the first ']' after endPos; if a '[' opens after startPos and before it, recurses from
    * that '[' with that ']' as the new lower bound, moving on one ']' for each inner '['. For
    * T[[#Data],[Col]]: (1,1) sees '[' 2 and ']' 8, (2,8) sees 10 and 14, and (10,14) finds no '['
    * and returns ']' 15. Returns -1 when no ']' follows.
    */
   private int findClosingBracket(Lexer lexer, int startPos, int endPos, int bcount) {
      lexer.setPosition(startPos + 1);
      int p1 = lexer.find((short)91);
      lexer.setPosition(endPos + 1);
      int p2 = lexer.find((short)93);
      if(p1 < p2 && p1 != -1) {
         p2 = this.findClosingBracket(lexer, p1, p2, bcount++);
      }

      return p2;
   }

   /**
    * Area text without a sheet name; used only for the totals-row case in resolveColumnRef.
    */
   private static String buildRangeText(int startRowN0, int startColumnN0, int endRowN0, int endColumnN0) {
      ArrayFormula parts = new ArrayFormula();
      FormulaWriter.writeArea(startRowN0, startColumnN0, endRowN0, endColumnN0, false, false, false, false, false, parts);
      return parts.toString();
   }

   private static String buildSheetRangeText(SheetModel sheet, int startRow, int startCol, int endRow, int endCol) {
      ArrayFormula parts = new ArrayFormula();
      FormulaWriter.writeSheetArea(sheet, startRow, startCol, endRow, endCol, false, true, false, true, false, parts);
      return parts.toString();
   }

   /**
    * Trims, then drops one outer bracket pair only when something lies between them: "[Col]"
    * becomes "Col", while "[]" stays as it is.
    */
   private String stripBrackets(String tokenText) {
      tokenText = tokenText.trim();
      int len = tokenText.length();
      if(len > 2 && tokenText.charAt(0) == 91 && tokenText.charAt(len - 1) == 93) {
         tokenText = tokenText.substring(1, len - 1);
      }

      return tokenText;
   }

   /**
    * Walks the comma-separated parts of the specifier from the start of the lexer, fills the
    * public fields, then hands them to tableRangeOf. Row flags add up, so [#Headers],[#Data] gives
    * 2 + 4 = 6, the header row through the data rows.
    */
   public CellSpan parseTableRef(SheetTable st, Lexer lexer, int rowN0, int inRowPageN0) {
      ArrayFormula f = new ArrayFormula();
      lexer.toString();
      int pos = 0;
      int count = 0;
      f.clear();
      this.tableIndex = st.getIndex();
      this.areaFlags = 0;
      this.rangeKind = 1;
      this.startColumn = -1;
      this.endColumn = -1;
      lexer.setPosition(pos);

      do {
         ++count;
         int p = lexer.find((short)44);
         // Characters left when no comma follows, so the last part runs to the end.
         int len = lexer.length - lexer.pos;
         String tokenText;
         if(p != -1) {
            tokenText = lexer.readString(p - lexer.pos);
         } else {
            tokenText = lexer.readString(len);
         }

         // 58 is ':'. A colon after the first character makes a column span: [A]:[C] sets
         // startColumn to A's offset and endColumn to C's.
         int i = tokenText.indexOf(58);
         if(i > 0) {
            this.rangeKind = 2;
            String entireColumn = this.stripBrackets(tokenText.substring(0, i));
            this.startColumn = this.columnIndexOf(st, entireColumn);
            entireColumn = this.stripBrackets(tokenText.substring(i + 1));
            this.endColumn = this.columnIndexOf(st, entireColumn);
         } else {
            String strLow = this.stripBrackets(tokenText);
            if(!strLow.equalsIgnoreCase("#This Row") && !strLow.equalsIgnoreCase("@")) {
               if(strLow.equalsIgnoreCase("#All")) {
                  ++this.areaFlags;
               } else if(strLow.equalsIgnoreCase("#Data")) {
                  this.areaFlags += 4;
               } else if(strLow.equalsIgnoreCase("#Headers")) {
                  this.areaFlags += 2;
               } else if(strLow.equalsIgnoreCase("#Totals")) {
                  this.areaFlags += 8;
               } else if(strLow.length() > 0) {
                  int col2 = this.columnIndexOf(st, strLow);
                  this.endColumn = col2;
                  this.startColumn = col2;
               } else {
                  // An empty part selects every column.
                  this.areaFlags += 0;
                  this.rangeKind = 0;
               }
            } else {
               this.areaFlags += 16;
            }
         }

         // Steps over the comma, or past the end after the last part, which ends the loop.
         lexer.skip(1);
      } while(!lexer.isAtEnd());

      // A lone #Headers or #Totals covers the whole row of the table, so the columns widen to all
      // of them.
      if(count == 1 && (this.areaFlags == 2 || this.areaFlags == 8)) {
         this.rangeKind = 0;
      }

      return this.tableRangeOf(st, this.rangeKind, this.areaFlags, rowN0);
   }

   /**
    * Rows come from rowFlags: 0 and 4 mean the data rows, 1 all rows, 2 the header row, 6 header
    * plus data, 8 the totals row, 12 data plus totals, and 16 rowN0 alone; any other sum prints a
    * message and keeps rows 0..0. Example: for rows 4..10 and columns 2..6 with a visible header
    * and totals, flags 0 and offset 1 give rows 5..9 in column 3.
    */
   public CellSpan tableRangeOf(SheetTable st, int rangeKind, int rowFlags, int rowN0) {
      SheetModel sheet = st.getSheet();
      CellRange tableRange = st.getRange();
      boolean isRowStripes = st.isRowStripes();
      // isHeaderRowVisible decides whether the data rows start below the first row; a totals row
      // counts as present when either the flag or the count says so.
      boolean isColumnStripes = st.isHeaderRowVisible();
      boolean tableContainTotal = st.isShowTotals();
      if(!tableContainTotal) {
         tableContainTotal = st.getTotalRowCount() > 0;
      }

      CellSpan range = new CellSpan();
      int rowTopN0 = 0;
      tableRange.getFirstColumn();
      int rowEndN0 = 0;
      tableRange.getLastColumn();
      if(rowFlags != 0 && rowFlags != 4) {
         if(rowFlags == 1) {
            rowTopN0 = tableRange.getFirstRow();
            rowEndN0 = tableRange.getLastRow();
         } else if(rowFlags == 2) {
            rowTopN0 = tableRange.getFirstRow();
            rowEndN0 = tableRange.getFirstRow();
         } else if(rowFlags == 6) {
            rowTopN0 = tableRange.getFirstRow();
            rowEndN0 = tableContainTotal?tableRange.getLastRow() - 1:tableRange.getLastRow();
         } else if(rowFlags == 8) {
            rowTopN0 = tableRange.getLastRow();
            rowEndN0 = tableRange.getLastRow();
         } else if(rowFlags == 12) {
            rowTopN0 = isColumnStripes?tableRange.getFirstRow() + 1:tableRange.getFirstRow();
            rowEndN0 = tableRange.getLastRow();
         } else if(rowFlags == 16) {
            rowEndN0 = rowN0;
            rowTopN0 = rowN0;
         } else {
            System.out.println("rowTypeN0");
         }
      } else {
         rowTopN0 = isColumnStripes?tableRange.getFirstRow() + 1:tableRange.getFirstRow();
         rowEndN0 = tableContainTotal?tableRange.getLastRow() - 1:tableRange.getLastRow();
      }

      // rangeKind 0 overrides any column read from the specifier and spans the table's full width.
      if(rangeKind == 0) {
         this.startColumn = 0;
         this.endColumn = tableRange.getLastColumn() - tableRange.getFirstColumn();
      }

      if(this.startColumn == -1) {
         this.startColumn = 0;
      }

      if(this.endColumn == -1) {
         this.endColumn = tableRange.getLastColumn() - tableRange.getFirstColumn();
      }

      // Offsets become sheet columns by adding the table's first column.
      range.setArea(rowTopN0, tableRange.getFirstColumn() + this.startColumn, rowEndN0, tableRange.getFirstColumn() + this.endColumn);
      return range;
   }
}
