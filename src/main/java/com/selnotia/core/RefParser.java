package com.selnotia.core;

import com.selnotia.sheet.CellAddress;
import com.selnotia.sheet.CellSpan;

/**
 * Reads cell references in A1 style: "B3", "$B$3", "A1:C4", whole columns "A:C" and whole rows
 * "2:5", after an optional sheet name and '!'. parse(Lexer, boolean) leaves the endpoints in rows,
 * cols and absFlags: the form F4 turns each into as a formula is edited (1 both absolute, 2 the row, 3
 * the column, 0 relative), the next after its own in the round A1, $A$1, A$1, $A1.
 */
public class RefParser {

	/** Last row and column of a sheet, for whole columns and rows. */
	public static final int MAX_ROW = 1048575;
	public static final int MAX_COL = 16383;

	public final int[] rows = new int[2];
	public final int[] cols = new int[2];
	public final int[] absFlags = new int[2];
	public boolean isRange;

	/** The range of ref, or null when it is not a reference; a list of ranges gives its first. */
	public CellSpan parseRange(String ref) {
		if (ref == null)
			return null;
		String s = ref.trim();
		int bang = s.lastIndexOf('!');
		if (bang >= 0)
			s = s.substring(bang + 1);
		int space = s.indexOf(' ');
		if (space > 0)
			s = s.substring(0, space);
		Lexer lexer = new Lexer();
		lexer.setText(s);
		if (!parse(lexer, true) || !lexer.atEnd())
			return null;
		int r2 = isRange ? rows[1] : rows[0], c2 = isRange ? cols[1] : cols[0];
		return new CellSpan(Math.min(rows[0], r2), Math.min(cols[0], c2), Math.max(rows[0], r2), Math.max(cols[0], c2));
	}

	public CellSpan parse(String ref) {
		return parseRange(ref);
	}

	/** The cell of ref, or null when it is not a cell reference. */
	public CellAddress parseCell(String ref) {
		CellSpan span = parseRange(ref);
		return span != null ? new CellAddress(span.getFirstRow(), span.getFirstCol()) : null;
	}

	/**
	 * Reads a reference at the lexer's position, a range only when ranges are allowed; false, with
	 * the position unchanged, when there is none.
	 */
	public boolean parse(Lexer lexer, boolean allowRange) {
		int mark = lexer.pos;
		isRange = false;
		if (!endpoint(lexer, 0)) {
			lexer.pos = mark;
			return false;
		}
		if (allowRange && lexer.peek() == ':') {
			int colon = lexer.pos;
			lexer.advance();
			if (endpoint(lexer, 1))
				isRange = true;
			else
				lexer.pos = colon;
		}
		// a whole column or row needs its other end
		if (!isRange && (rows[0] < 0 || cols[0] < 0)) {
			lexer.pos = mark;
			return false;
		}
		for (int i = 0; i <= (isRange ? 1 : 0); i++) {
			if (rows[i] < 0)
				rows[i] = i == 0 ? 0 : MAX_ROW;
			if (cols[i] < 0)
				cols[i] = i == 0 ? 0 : MAX_COL;
		}
		return true;
	}

	/** One endpoint: column letters and row digits, either one alone for whole columns or rows. */
	private boolean endpoint(Lexer lexer, int i) {
		int mark = lexer.pos;
		boolean absCol = lexer.skipIf((short) '$');
		int col = 0, letters = 0;
		while (letters < 3) {
			char c = Character.toUpperCase(lexer.charAt(0));
			if (c < 'A' || c > 'Z')
				break;
			col = col * 26 + (c - 'A' + 1);
			lexer.advance();
			letters++;
		}
		if (letters == 0 && absCol) {
			lexer.pos = mark;
			return false;
		}
		boolean absRow = lexer.skipIf((short) '$');
		int row = 0, digits = 0;
		while (digits < 8) {
			char c = lexer.charAt(0);
			if (c < '0' || c > '9')
				break;
			row = row * 10 + (c - '0');
			lexer.advance();
			digits++;
		}
		if (absRow && digits == 0 || letters == 0 && digits == 0 || digits > 0 && row == 0
				|| Character.isLetterOrDigit(lexer.charAt(0))) {
			lexer.pos = mark;
			return false;
		}
		rows[i] = digits > 0 ? row - 1 : -1;
		cols[i] = letters > 0 ? col - 1 : -1;
		absFlags[i] = absCol && absRow ? 2 : absRow ? 3 : absCol ? 0 : 1;
		return true;
	}
}
