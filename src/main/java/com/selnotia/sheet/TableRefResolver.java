package com.selnotia.sheet;

import com.selnotia.TableColumn;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.TableList;
import com.selnotia.biff.WorksheetTable;
import com.selnotia.core.Lexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Resolves structured references to the tables of a workbook, such as "Sales[Qty]",
 * "Sales[[#Data],[Qty]:[Price]]" or, in a cell of the table, "[@Qty]", to the cells they cover. The
 * public fields hold what the last resolve found: the table, the columns (offsets from the table's
 * first column), the items (bits 1 all, 2 headers, 4 data, 8 totals, 16 this row) and the kind of
 * column choice (0 every column, 1 one column, 2 a span of columns).
 */
public class TableRefResolver {

	/** A table of a sheet, as the parser refers to it. */
	public static final class Table {
		private final WorksheetTable source;

		Table(WorksheetTable source) {
			this.source = source;
		}

		public SheetData getSheet() {
			return source.getSheet();
		}

		public WorksheetTable getSource() {
			return source;
		}
	}

	/** The names of the tables collected, in sheet order. */
	private final ArrayList<String> names;
	private final HashMap<String, Table> tables;

	public int tableId;
	public int firstColumn;
	public int lastColumn;
	public int items;
	public int flags;

	/** Adds the names of the tables of a sheet to list, and the tables by upper-case name to map. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void collect(SheetData sheet, ArrayList list, HashMap map) {
		TableList tl = sheet.getTables();
		for (int i = 0; i < tl.getTableCount(); i++) {
			WorksheetTable t = tl.getTable(i);
			list.add(t.getName());
			map.put(t.getName().toUpperCase(), new Table(t));
		}
	}

	@SuppressWarnings("unchecked")
	public TableRefResolver(ArrayList list, HashMap map) {
		this.names = list;
		this.tables = map;
	}

	/** A resolver of the tables of all the sheets of book. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TableRefResolver(Workbook book) {
		this(new ArrayList(), new HashMap());
		for (int i = 0; i < book.getSheetCount(); i++)
			collect(book.getSheet(i), names, tables);
	}

	/** Forgets the tables collected. */
	public void clear() {
		names.clear();
		tables.clear();
	}

	/** Some table was collected. */
	public boolean hasTables() {
		return !tables.isEmpty();
	}

	/**
	 * The text of the formula tokens reads for the cell at row, col, each structured reference to
	 * a collected table ("Table1[Column]", "Table1[#All]") written as the A1 reference of the
	 * cells it names, with the sheet's name when the table lies on another sheet.
	 */
	public String resolve(Lexer tokens, int row, int col) {
		String text = tokens.toString();
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			if (ch == '"') {
				int end = text.indexOf('"', i + 1);
				end = end < 0 ? text.length() : end + 1;
				out.append(text, i, end);
				i = end;
				continue;
			}
			if (Character.isLetter(ch) || ch == '_' || ch == '\\') {
				int start = i;
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
						|| text.charAt(i) == '.' || text.charAt(i) == '\\'))
					i++;
				Table table = i < text.length() && text.charAt(i) == '[' ? findTable(text.substring(start, i)) : null;
				if (table == null) {
					out.append(text, start, i);
					continue;
				}
				int depth = 0, end = i;
				for (; end < text.length(); end++) {
					if (text.charAt(end) == '[')
						depth++;
					else if (text.charAt(end) == ']' && --depth == 0)
						break;
				}
				Lexer inner = new Lexer();
				inner.setText(text.substring(i + 1, Math.min(end, text.length())));
				CellRange2 cells = resolve(table, inner, new CellRange2(row, col, row, col), 0);
				com.selnotia.util.TextBuffer ref = new com.selnotia.util.TextBuffer();
				FormulaWriter.appendRef(cells.getFirstRow(), cells.getFirstCol(), cells.getLastRow(), cells.getLastCol(),
						true, true, true, true, false, ref);
				String sheetName = table.getSheet() != null ? table.getSheet().getName() : null;
				if (sheetName != null)
					out.append('\'').append(sheetName.replace("'", "''")).append("'!");
				out.append(ref.toString());
				i = Math.min(end + 1, text.length());
				continue;
			}
			out.append(ch);
			i++;
		}
		return out.toString();
	}

	/** The table of the given name, case ignored, or null. */
	public Table findTable(String name) {
		return tables.get(name.toUpperCase());
	}

	/** The anchor cell lies in a table of the sheet, so "[Column]" may name one of its columns. */
	public boolean hasTableAt(SheetData sheet, CellRange2 anchor, int options) {
		return tableAt(sheet, anchor, options) != null;
	}

	/** The table of the sheet the anchor cell lies in, or null. */
	public Table tableAt(SheetData sheet, CellRange2 anchor, int options) {
		if (sheet == null || anchor == null)
			return null;
		int r = anchor.getFirstRow(), c = anchor.getFirstCol();
		for (Iterator<Table> it = tables.values().iterator(); it.hasNext(); ) {
			Table t = it.next();
			CellRange2 range = t.source.getRange();
			if (t.getSheet() == sheet && range.getFirstRow() <= r && r <= range.getLastRow()
					&& range.getFirstCol() <= c && c <= range.getLastCol())
				return t;
		}
		return null;
	}

	/**
	 * The cells of the table that the text inside the outer brackets of a structured reference
	 * names; the anchor cell gives the row of "#This Row" and "@". An unknown column or item is a
	 * syntax error.
	 */
	public CellRange2 resolve(Table table, Lexer tokens, CellRange2 anchor, int options) {
		WorksheetTable t = table.source;
		tableId = t.getIndex();
		items = 0;
		flags = 1;
		firstColumn = lastColumn = -1;
		String text = tokens.toString().trim();
		if (text.isEmpty())
			flags = 0;
		for (String part : splitTopLevel(text)) {
			part = part.trim();
			int colon = indexOfTopLevel(part, ':');
			if (colon > 0) {
				flags = 2;
				firstColumn = columnOf(t, strip(part.substring(0, colon)));
				lastColumn = columnOf(t, strip(part.substring(colon + 1)));
				continue;
			}
			String item = strip(part);
			if (item.equalsIgnoreCase("#This Row") || item.equals("@")) {
				items |= 16;
			} else if (item.startsWith("@")) {
				// "@Column" is the column in the row of the formula
				items |= 16;
				firstColumn = lastColumn = columnOf(t, strip(item.substring(1).trim()));
			} else if (item.equalsIgnoreCase("#All")) {
				items |= 1;
			} else if (item.equalsIgnoreCase("#Data")) {
				items |= 4;
			} else if (item.equalsIgnoreCase("#Headers")) {
				items |= 2;
			} else if (item.equalsIgnoreCase("#Totals")) {
				items |= 8;
			} else if (item.startsWith("#")) {
				throw new FormulaException(FormulaException.SYNTAX);
			} else if (item.length() > 0) {
				firstColumn = lastColumn = columnOf(t, item);
			} else {
				flags = 0;
			}
		}
		if (firstColumn < 0)
			flags = 0;
		return rangeOf(t, anchor);
	}

	/** The cells of the table for items and the columns found. */
	private CellRange2 rangeOf(WorksheetTable t, CellRange2 anchor) {
		CellRange2 range = t.getRange();
		boolean header = t.isShowHeader();
		boolean totals = t.isShowTotals() || t.getTotalRowCount() > 0;
		int top = range.getFirstRow(), bottom = range.getLastRow();
		int dataTop = header ? top + 1 : top, dataBottom = totals ? bottom - 1 : bottom;
		int r1, r2;
		switch (items) {
			case 1:
				r1 = top;
				r2 = bottom;
				break;
			case 2:
				r1 = r2 = top;
				break;
			case 6:
				r1 = top;
				r2 = dataBottom;
				break;
			case 8:
				r1 = r2 = bottom;
				break;
			case 12:
				r1 = dataTop;
				r2 = bottom;
				break;
			case 16:
				if (anchor == null)
					throw new FormulaException(FormulaException.SYNTAX);
				r1 = r2 = anchor.getFirstRow();
				break;
			default:
				r1 = dataTop;
				r2 = dataBottom;
				break;
		}
		if (flags == 0) {
			firstColumn = 0;
			lastColumn = range.getLastCol() - range.getFirstCol();
		}
		if (firstColumn > lastColumn) {
			int c = firstColumn;
			firstColumn = lastColumn;
			lastColumn = c;
		}
		return new CellRange2(r1, range.getFirstCol() + firstColumn, r2, range.getFirstCol() + lastColumn);
	}

	/** The offset of the column of the given name from the table's first column. */
	private static int columnOf(WorksheetTable t, String name) {
		ArrayList<TableColumn> columns = t.getColumns();
		for (int i = 0; i < columns.size(); i++) {
			String n = columns.get(i).getName();
			if (n != null && n.equalsIgnoreCase(name))
				return i;
		}
		throw new FormulaException(FormulaException.SYNTAX);
	}

	/** The text without one pair of outer brackets, and with its "'" escapes read. */
	private static String strip(String s) {
		s = s.trim();
		if (s.length() >= 2 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']')
			s = s.substring(1, s.length() - 1);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' && i + 1 < s.length())
				c = s.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}

	/** The parts of the text separated by commas outside brackets. */
	private static ArrayList<String> splitTopLevel(String text) {
		ArrayList<String> parts = new ArrayList<>();
		int i;
		while ((i = indexOfTopLevel(text, ',')) >= 0) {
			parts.add(text.substring(0, i));
			text = text.substring(i + 1);
		}
		parts.add(text);
		return parts;
	}

	private static int indexOfTopLevel(String text, char what) {
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				i++;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == what && depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
