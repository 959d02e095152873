package com.selnotia.sheet;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CopyContext;
import com.selnotia.formula.AddinState;
import com.selnotia.formula.Formula;
import com.selnotia.formula.FormulaCell;
import com.selnotia.formula.FormulaToken;
import com.selnotia.formula.NameToken;
import com.selnotia.formula.TokenVisitor;

/**
 * The formula engine of one workbook: its link table (TokenVisitor), through which formula text
 * is read and written, and which follows the book's sheets and names as they change. The session's
 * calculation engine (FormulaEvaluator) calculates the formulas.
 */
public class FormulaEngine extends TokenVisitor {
	final Workbook workbook;
	private boolean removing;

	public FormulaEngine(Workbook book) {
		super(book, book.getCalculator().owner);
		this.workbook = book;
	}

	/**
	 * The window of the book as a package's workbookView gives it: its corners, the selected and
	 * the first shown tab, the share of the tab bar, whether it is hidden or minimized, and its
	 * options.
	 */
	public void setWindowBounds(int left, int top, int right, int bottom, int selectedTab, int firstTab,
			double tabRatio, boolean hidden, boolean minimized, short options) {
		workbook.getWindowInfo().setBounds(left, top, right, bottom, selectedTab, firstTab, tabRatio, hidden, minimized,
				options);
	}

	/** The formula context of the book. */
	public FormulaBook createBookContext(Workbook book) {
		return new FormulaBook(book);
	}

	/**
	 * Reads the text of a formula for the cell at row, col of sheet (for a defined name when sheet
	 * is null).
	 */
	public Formula parseFormula(String text, Workbook book, SheetImpl sheet, int row, int col, int flags, short[] style,
			com.selnotia.util.ParseContext context) throws FormulaException {
		return (Formula) book.getTokenVisitor().parse(text, sheet, row, col, flags, style);
	}

	/** The cells a reference text stands for, read for the cell at row, col of sheet. */
	public RangeRef parseReference(String text, SheetImpl sheet, int row, int col, boolean dereference,
			com.selnotia.util.ParseContext context) {
		com.selnotia.biff.ParsedReference ref = parse(text, sheet, row, col, dereference,
				context != null ? context.style : null);
		if (ref.getRangeCount() == 0)
			return new RangeInfo();
		CellRange2 area = ref.getRange(0);
		SheetModel on = ref.getSheet() instanceof SheetModel ? (SheetModel) ref.getSheet() : sheet;
		return new RangeInfo(on, area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
	}

	/** The cells a reference text stands for, read for the cell at row, col of a sheet model. */
	public ParsedReference parseReference(String text, SheetModel sheet, int row, int col,
			boolean dereference, com.selnotia.util.CalendarSystem calendar) {
		return new ParsedReference(parse(text, sheet, row, col, dereference, calendar));
	}

	/** A name changed: formulas that use it are calculated again. */
	public void nameChanged(DefinedName name) {
		workbook.formulasChanged();
	}

	/** Sheets are about to go: the link table is read again once they have. */
	public void prepareSheetRemoval() {
		removing = true;
	}

	public void prepareSheetInsertion() {
		removing = false;
	}

	/**
	 * Sheets first..last moved by delta places (negative when sheets before them were removed):
	 * the link table numbers the book's sheets again, and formulas are calculated anew.
	 */
	public void sheetsShifted(Workbook book, int first, int last, int delta) {
		if (delta > 0) {
			// sheets inserted at first: the sheets from first on move up by delta
			remapSheets(book, i -> i >= first ? i + delta : i, null);
		} else if (delta < 0) {
			// sheets first..last removed: references to them alone are lost, later sheets move down
			remapSheets(book, i -> i > last ? i + delta : i, new int[] {first, last});
		}
		refreshSheets();
		removing = false;
		book.formulasChanged();
	}

	/** The sheets were put in a new order (index[old] is the new place). */
	public void sheetsReordered(Workbook book, int[] index) {
		remapSheets(book, i -> i >= 0 && i < index.length ? index[i] & 0x7fffffff : i, null);
		refreshSheets();
		removing = false;
		book.formulasChanged();
	}

	/**
	 * Sheets of source were copied into target (copies[n] is the copy of sheet n): each name local
	 * to a copied sheet is copied to its copy, its references to the sheet pointed at the copy as
	 * the cells' are, and the copy's formulas (and copied names) use the copy's names.
	 */
	public void sheetsCopied(Workbook source, Workbook target, SheetImpl[] copies) {
		java.util.IdentityHashMap<Object, DefinedName> names = new java.util.IdentityHashMap<>();
		for (int i = 0, count = source.getNameCount(); i < count; i++) {
			DefinedName name = source.getDefinedName(i);
			int n = name.sheet != null ? name.sheet.getSheetNumber() : -1;
			if (n < 0 || n >= copies.length || copies[n] == null || !(name.formula instanceof AddinState))
				continue;
			CopyContext refs = new CopyContext(source, name.sheet, target, copies[n], CopyContext.SHEET_COPY);
			DefinedName copy = target.defineName(name.getName(), copies[n].getSheetNumber(),
					((AddinState) name.formula).copyWith(refs));
			copy.hidden = name.hidden;
			copy.builtIn = name.builtIn;
			names.put(name, copy);
		}
		java.util.List<AddinState> formulas = new java.util.ArrayList<>();
		for (DefinedName copy : names.values())
			formulas.add((AddinState) copy.formula);
		for (SheetImpl copy : copies)
			for (int r = 0; copy != null && r <= copy.getLastRow(); r++) {
				com.selnotia.biff.RowCells row = copy.getRow(r);
				for (int c = row != null ? row.getFirstCol() : -1; c >= 0 && c <= row.getLastCol(); c++)
					if (row.getCell(c) instanceof FormulaCell && ((FormulaCell) row.getCell(c)).state != null)
						formulas.add(((FormulaCell) row.getCell(c)).state);
			}
		for (AddinState formula : formulas)
			for (FormulaToken t = formula.firstToken; t != null; t = t.next)
				if (t instanceof NameToken && names.containsKey(((NameToken) t).name))
					((NameToken) t).name = names.get(((NameToken) t).name);
		refreshSheets();
		target.formulasChanged();
	}

	/**
	 * The sheets that the references of the book's formulas (and names) to its own sheets name
	 * follow the sheets: map gives each sheet's new number. With removed (the first and last removed
	 * sheet), a span loses the removed sheets at its ends, and a reference to removed sheets alone
	 * is lost (it then evaluates to #REF!).
	 */
	private void remapSheets(Workbook book, java.util.function.IntUnaryOperator map, int[] removed) {
		for (int i = 0; i < getRangeCount(); i++) {
			com.selnotia.formula.RangeRef ref = getRangeAt(i);
			if (ref == null || ref.sheet == null || ref.sheet.book != book || ref.startIndex < 0 || ref.endIndex < 0)
				continue;
			int start = ref.startIndex, end = ref.endIndex;
			if (removed != null) {
				boolean startGone = start >= removed[0] && start <= removed[1];
				boolean endGone = end >= removed[0] && end <= removed[1];
				if (startGone && endGone) {
					ref.startIndex = ref.endIndex = -1;
					continue;
				}
				if (startGone)
					start = removed[1] + 1;
				if (endGone)
					end = removed[0] - 1;
			}
			start = map.applyAsInt(start);
			end = map.applyAsInt(end);
			ref.startIndex = (short) Math.min(start, end);
			ref.endIndex = (short) Math.max(start, end);
		}
	}

	/** Sheets are being removed and the link table is not yet read again. */
	public boolean isRemovingSheets() {
		return removing;
	}
}
