package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellPropertyKeys;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.Dependent;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.ExternalRef;
import com.selnotia.util.FormatWriter;
import com.selnotia.biff.RangeResult;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.XlsWriter;
import com.selnotia.util.CopyableObject;
import com.selnotia.biff.CellFormat;
import com.selnotia.util.ChildErrorType;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.ParseError;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

public class AreaReference extends CopyableObject implements Dependent {
	private TokenVisitor owner;
	private short kind;
	private String bookName;
	private String sheetName;
	private String nameText;
	private CellRange2 area = new CellRange2();
	private final boolean absolute;
	private BiffBook workbook;
	private SheetData sheet;
	private ExternalRef definedName;
	private CellRange2 pendingArea = new CellRange2();
	private boolean used;

	@Override
	public int compare(Constraint constraint, CopyInfo info) {
		AreaReference other = (AreaReference) constraint;
		return (kind == other.kind)
				&& (this.bookName != null ? this.owner.helper.equalNames(bookName, other.bookName) : (this.workbook == other.workbook))
				&& (this.sheetName != null ? this.owner.helper.equalNames(sheetName, other.sheetName) : (this.sheet == other.sheet))
				&& (((kind != 0) ? ((this.nameText != null) ? this.owner.helper.equalNames(nameText, other.nameText) : (other.nameText == null))
						&& (this.absolute == other.absolute) : this.area.sameAs(other.area))) ? 0 : 1;
	}

	@Override
	public Copyable2 createCopy(CopyInfo info) {
		return new AreaReference(this.owner, this.kind, this.nameText,
				this.absolute);
	}

	@Override
	public void copyFrom(Constraint from, CopyInfo info) {
		AreaReference source = (AreaReference) from;
		super.copyFrom(from, info);

		this.owner = source.owner;
		this.kind = source.kind;
		this.bookName = source.bookName;
		this.sheetName = source.sheetName;
		this.nameText = source.nameText;
		this.area.copyFrom(source.area);
		this.workbook = source.workbook;
		this.sheet = source.sheet;
		this.definedName = source.definedName;
		if ((this.bookName == null) && (info instanceof CopyContext)) {
			CopyContext ctx = (CopyContext) info;
			if (ctx.isFormatChanged()) {
				this.owner = ctx.getBook()
						.getEvaluationFactory();
			}
			if (ctx.isAborted() && source.workbook == ctx.getSourceBook()) {
				this.workbook = ctx.getBook();
				this.sheet = (((source.sheet != null) && (this.workbook != null)) ? this.workbook
						.getSheetByIndex(source.sheet.getSheetNumber()) : null);
				this.definedName = (((source.definedName != null) && (this.workbook != null)) ? this.workbook
						.getExternal(source.definedName.getLegacyNewIndex())
						: null);
			} else {
				if (ctx.needsBookName() && this.workbook != null) {
					bookName = this.workbook.getName();
				}
				if (ctx.needsSheetName() && this.sheetName == null && this.sheet != null) {
					this.sheetName = this.sheet.getName();
				}
			}
		}
	}

	public AreaReference(TokenVisitor owner, SheetData ws,
			Evaluation evaluation, boolean absolute, boolean purged)
			throws CellPropertyKeys {
		this.owner = owner;
		this.definedName = evaluation.getEvent();
		if (this.definedName == null) {
			if (!evaluation.matches(this.area)) {
				throw new CellPropertyKeys(CellPropertyKeys.ALIGN_FILL_KEY);
			}
			this.kind = 0;
			if ((this.sheet = evaluation.getCell()) == null) {
				this.sheet = ws;
			} else {
				this.sheetName = this.sheet.getName();
			}
			this.workbook = this.sheet.book;
		} else {
			this.nameText = this.definedName.getNameText();
			this.kind = (this.definedName.isMulti() ? (short) 2 : (short) 1);

			if ((this.sheet = evaluation.getCell()) != null) {
				this.sheetName = this.sheet.getName();
			}
			this.workbook = this.definedName.getBook();
			CellRange r = owner
					.resolveRange(evaluation,
							(this.sheet != null) ? this.sheet : this.workbook
									.getSheetAt(0), 0, 0, false);

			this.area.setRange(r.getFirstRow(), r.getFirstCol(),
					r.getLastRow(), r.getLastCol());
		}
		if (this.workbook != ws.book && this.workbook != null)
			this.bookName = this.workbook.getName();
		this.absolute = absolute;
	}

	public AreaReference(TokenVisitor owner, short kind, String nameText,
			boolean absolute) {
		this.owner = owner;
		this.kind = kind;
		this.nameText = nameText;
		this.absolute = absolute;
	}

	public AreaReference(TokenVisitor helper, int row1, int col1, int row2,
			int col2, boolean absolute) {
		this.owner = helper;
		this.kind = 0;
		this.area.setRange(row1, col1, row2, col2);
		this.absolute = absolute;
	}

	public void setNameContext(TokenVisitor helper, BiffBook book,
			SheetData sheet, String bookName, String sheetName) {
		this.bookName = bookName;
		this.sheetName = sheetName;
		if (this.bookName == null) {
			this.workbook = book;
			if ((this.sheetName == null) && (this.kind == 0)) {
				this.sheet = sheet;
			}
		}
	}

	/** Where the reference was read: its book and sheet, or the names of another book and sheet. */
	public void bind(TokenVisitor helper, BiffBook book, SheetData sheet, String bookName, String sheetName) {
		setNameContext(helper, book, sheet, bookName, sheetName);
	}

	void resolveNames(TokenVisitor helper, BiffBook book, SheetData sheet)
			throws ParseError {
		if ((this.workbook != book) || (this.sheet != null)
				|| (this.definedName != null))
			return;
		if ((this.sheetName == null) && (this.nameText == null)) {
			throw new ParseError();
		}
		if ((this.sheetName != null) && (this.workbook != null)) {
			this.sheet = this.workbook.getSheetByName(this.sheetName);
		} else {
			this.sheet = sheet;
		}
		if ((this.nameText != null) && (this.workbook != null))
			this.definedName = this.workbook.findExternal(this.nameText,
					this.sheet);
	}

	public void applyTo(com.selnotia.pivot.SheetData writer) throws ChildErrorType {
		switch (this.kind) {
		case 0:
			if (this.sheet == null)
				break;
			writeRange(writer, this.sheet, this.area);
			return;
		case 1:
		case 2:
			if ((this.definedName == null) || (this.workbook == null)) {
				break;
			}
			RangeResult res = this.workbook
					.getEvaluationFactory()
					.resolve(
							this.definedName.index,
							this.definedName.sheet != null ? this.definedName.sheet
									: this.workbook.getSheetAt(0),
							0, 0, false);

			if ((res == null) || (!res.covers(this.pendingArea)))
				return;
			writeRange(writer, res.getSheet(), this.pendingArea);
			return;
		}

		throw new CellPropertyKeys(CellPropertyKeys.ALIGN_FILL_KEY);
	}

	private void writeRange(com.selnotia.pivot.SheetData writer, SheetData sheet,
			CellRange2 area) throws ChildErrorType {
		SheetData ws = sheet;
		ws.book.getEvaluationFactory().clear();
		boolean allowsFormula = writer.isStopIfTrue();
		boolean allowsAll = writer.isPercent();
		boolean requiresFull = writer.isAbsolute();
		if ((area.getColCount() < (allowsFormula ? 2 : 1))
				|| (area.getRowCount() < (allowsAll ? 2 : 1))) {
			throw new CellPropertyKeys(CellPropertyKeys.ALIGN_RIGHT_KEY);
		}
		int topRow = allowsAll ? 1 : 0;
		int leftCol = allowsFormula ? 1 : 0;
		// clip the area to the used part of the sheet
		int rightCol = area.getLastCol() > sheet.getLastCol() ? sheet.getLastCol()
				- area.getFirstCol() + 1 : area.getColCount();
		int bottomRow = area.getLastRow() > sheet.getLastRow() ? sheet.getLastRow()
				- area.getFirstRow() + 1 : area.getRowCount();
		if (allowsAll) {
			TextBuffer[] formulas = new TextBuffer[rightCol - leftCol];
			for (int i = 0; i < formulas.length; ++i) {
				TextBuffer celltext = formulas[i] = new TextBuffer();
				ws.readCellText(area.getFirstRow(), i + area.getFirstCol()
						+ leftCol, false, celltext);
				if (requiresFull && celltext.length() == 0) {
					throw new CellPropertyKeys(CellPropertyKeys.ALIGN_CENTER_KEY);
				}
			}
			CellFormat[] fmts = null;
			if (writer.isLocked()) {
				fmts = new CellFormat[rightCol - leftCol];
				CellFormat defFmt = ws.getBook()
						.getDefaultFormat();
				for (int r = 0; r < bottomRow - topRow; ++r) {
					RowCells row = ws.getRowCells(area.getFirstRow() + r
							+ topRow);

					for (int c = 0; c < formulas.length; ++c) {
						CellRecord cell = (row != null) ? row
								.getCell(area.getFirstCol() + c + leftCol)
								: null;
						CellFormat format = (cell != null) ? cell.getFormat()
								: null;
						if (fmts[c] == null)
							fmts[c] = ((format != null) ? format : defFmt);
						else if (format != fmts[c]) {
							fmts[c] = defFmt;
						}

					}

				}

			}

			writer.setFormulas(formulas, fmts);
		} else {
			writer.setOperator(rightCol - leftCol);
		}
		for (int r = 0; r < bottomRow - topRow; ++r) {
			if (allowsFormula) {
				TextBuffer celltext = new TextBuffer();
				ws.readCellText(r + area.getFirstRow() + topRow,
						area.getFirstCol(), false, celltext);
				if (requiresFull && celltext.length() == 0)
					throw new CellPropertyKeys(CellPropertyKeys.ALIGN_LEFT_KEY);
				writer.setFormula(celltext);
			} else {
				writer.apply();
			}
			RowCells row = ws.getRowCells(area.getFirstRow() + r + topRow);

			for (int c = 0; c < rightCol - leftCol; ++c) {
				CellRecord cell = (row != null) ? row.getCell(area
						.getFirstCol()
						+ c + leftCol) : null;
				if ((cell == null) || (cell.isEmpty())) {
					writer.setPriority(c);
				} else if (cell.isBoolType())
					writer.setDoubleAt(c, cell.getBoolValue());
				else if (cell.isNumberType()) {
					if (cell.format != null && cell.format.numberFormat != null && cell.format.numberFormat.isDate())
						writer.setDoubleAt(c, cell.getNumberValue());
					else
						writer.setDoubleValue(c, cell.getNumberValue());
				} else if (cell.hasError())
					writer.setRange(c, cell.getError());
				else {
					TextBuffer text = new TextBuffer();
					cell.appendValue(text, ws.book.getContext());
					writer.setFormulaAt(c, text);
				}
			}
		}

		writer.setEnabled(true);
	}

	final void rebind(TokenVisitor helper) {
		relink(helper, null, null);
	}

	private void refreshNames() {
		if ((this.bookName != null) && (this.workbook != null))
			this.bookName = this.workbook.getName();
		if ((this.sheetName != null) && (this.sheet != null))
			this.sheetName = this.sheet.getName();
		if ((this.nameText != null) && (this.definedName != null))
			this.nameText = this.definedName.getRefText();
	}

	void relink(TokenVisitor helper, BiffBook book, SheetData sheet) {
		if ((this.workbook != null)
				&& (helper.bookResolver.isKnownBook(this.workbook))
				&& ((this.sheetName == null) || (this.workbook
						.ownsSheet(this.sheet)))) {
			if ((this.nameText == null)
					|| (this.workbook.ownsExternal(this.definedName))) {
				refreshNames();
				return;
			}
		}
		if (this.bookName != null) {
			if ((this.workbook = helper.bookResolver.findBook(this.bookName)) == null) {
				this.sheet = null;
				this.definedName = null;
				return;
			}
			if ((this.sheetName == null) && (this.nameText == null)) {
				this.sheet = this.workbook.getSheetByIndex(0);
			}
		} else if (!helper.bookResolver.isKnownBook(this.workbook)) {
			this.workbook = null;
			this.sheet = null;
			this.definedName = null;
			this.nameText = null;
			this.sheetName = null;
			this.bookName = null;
			return;
		}
		if (this.sheetName != null) {
			if ((this.sheet = this.workbook.getSheetByName(this.sheetName)) == null) {
				this.definedName = null;
				return;
			}
		}
		if (this.nameText != null) {
			if ((this.definedName = this.workbook.findExternal(this.nameText,
					this.sheet)) != null) {
				this.sheet = null;
				return;
			}
		}
		refreshNames();
	}

	public void moveRange(TokenVisitor helper, BiffBook oldb, int sa, int ra,
			int ca, int sb, int rb, int cb, BiffBook newb, int sc, int rc,
			int cc, int sd, int rd, int cd, int options) {
		if ((!this.absolute) || (this.kind != 0) || (this.workbook != oldb)
				|| (this.sheet == null)
				|| (this.sheet.getSheetNumber() < sa)
				|| (this.sheet.getSheetNumber() > sb)) {
			return;
		}
		if ((oldb != newb) || (sa != sc)) {
			int sno = sc + this.sheet.getSheetNumber() - sa;
			if (sno >= newb.getSheetCount())
				return;
			this.workbook = newb;
			this.sheet = this.workbook.getSheetByIndex(sno);
			rebind(helper);
		}
		if (this.area.contains(ra, ca, rb, cb)) {
			this.area.shift(rc - ra, cc - ca);
		} else if ((options & 0x80) != 0) {
			if ((this.area.getFirstCol() >= ca)
					&& (this.area.getLastCol() <= cb)
					&& (this.area.getLastRow() >= ra)) {
				this.area.setLastRow(this.area.getLastRow() + (rc - ra));
			}
			if ((this.area.getFirstRow() >= ra)
					&& (this.area.getLastRow() <= rb)
					&& (this.area.getLastCol() >= ca)) {
				this.area.setLastCol(this.area.getLastCol() + (cc - ca));
			}
		} else if ((options & 0x1) != 0) {
			if ((this.area.getFirstCol() >= ca)
					&& (this.area.getLastCol() <= cb)) {
				if (this.area.getLastRow() >= ra) {
					this.area.setLastRow(this.area.getLastRow() + (rc - ra));
				} else if (this.area.getLastRow() >= rc) {
					this.area.setLastRow(rc);
				}
				if (this.area.getFirstRow() >= rc) {
					this.area.setFirstRow(rc);
				}
			}
			if ((this.area.getFirstRow() >= ra)
					&& (this.area.getLastRow() <= rb)) {
				if (this.area.getLastCol() >= ca) {
					this.area.setLastCol(this.area.getLastCol() + (cc - ca));
				} else if (this.area.getLastCol() >= cc) {
					this.area.setLastCol(cc);
				}
				if (this.area.getFirstCol() >= cc)
					this.area.setFirstCol(cc);
			}
		}
	}

	private String sheetPrefix() {
		if (this.bookName != null)
			return this.bookName;
		if (this.workbook != null)
			return this.workbook.getName();
		if (this.sheet != null)
			return this.sheet.getBook().getName();
		if (this.definedName != null)
			return this.definedName.getBook().getName();
		return null;
	}

	public void writeTo(XlsWriter writer, Dependent context) throws Exception {
		switch (this.kind) {
		case 0:
			writer.writeOpcode(81);
			writer.writeRow(this.area.getFirstRow());
			writer.writeRow(this.area.getLastRow());
			writer.writeCol(this.area.getFirstCol());
			writer.writeCol(this.area.getLastCol());
			break;
		case 1:
			writer.writeOpcode(82);
			writer.writeString(this.nameText);
			break;
		case 2:

			writer.writeOpcode(437);
			writer.writeByte((byte) this.nameText.charAt(0));
			writer.putByte((byte) 0);
			writer.writeShort((short) 0);
		}

		TextBuffer prefix = new TextBuffer();
		int bracket = -1;
		if (this.workbook != writer.getBook()) {
			String text = sheetPrefix();
			if (text != null) {
				bracket = 0;
				prefix.append(text);
				prefix.appendChar(']');
			}
		}
		if (this.sheetName != null) {
			prefix.appendText(this.sheetName);
		}
		int slash = -1;
		TextBuffer buffer = new TextBuffer();
		if (prefix.count > 0) {
			for (int i = 0; i < prefix.count; ++i) {
				if (isPathSeparator(prefix.chars[i])) {
					slash = i;
				}
			}
			boolean nonempty = false;
			StringParser parser = writer.getBook().getContext()
					.getStringParser();
			// encode the book path with the control characters of the external reference format
			if ((slash >= 0) && (slash < prefix.count)) {
				parser.setSource(prefix.chars, 0, slash);
				buffer.appendChar('\u0001');
				char c0 = parser.peek();
				if (((c0 < 'A') || (c0 > 'Z'))
						&& ((c0 < 'a') || (c0 > 'z'))
						|| (parser.peekAt(1) != ':')) {
					if (isPathSeparator(c0)) {
						if (isPathSeparator(parser.peekAt(1))) {
							buffer.appendChar('\u0001');
							buffer.appendChar('@');
							parser.position += 2;
						} else {
							buffer.appendChar('\u0002');
							parser.advance();
						}
					}
				} else {
					buffer.appendChar('\u0001');
					buffer.appendChar(Character.toUpperCase(c0));
					parser.position += 3;
					if (parser.peek() == '\\') {
						parser.advance();
					}
				}
				char c;
				while ((c = parser.next()) != 0) {
					if (isPathSeparator(c)) {
						buffer.appendChar('\u0003');
						nonempty = true;
					} else if ((c == '.')
							&& (parser.peek() == '.')
							&& (isPathSeparator(parser.peekAt(1)))) {
						buffer.appendChar('\u0004');
						parser.position += 2;
					} else if ((c == '.') && (isPathSeparator(parser.peek()))) {
						parser.advance();
					} else {
						buffer.appendChar(c);
					}
				}
			}
			if (bracket >= 0) {
				if (buffer.count == 0)
					buffer.appendChar('\u0001');
				else if (nonempty) {
					buffer.appendChar('\u0003');
				}
				buffer.appendChar('[');
				prefix.setCharAt(0, ']');
				buffer.appendChars(prefix.chars, slash + 1, prefix.count
						- (slash + 1));
			} else {
				buffer.appendChar('\u0002');
				buffer.appendBuffer(prefix);
			}
		}
		int extSlot = writer.writeTextBuffer(buffer, 1024);
		writer.writeShort((short) extSlot);
		writer.beginBlock();
		writer.writeByte((byte) 0);
		writer.endBlock();
	}

	public boolean isDependentOn(Dependent context) {
		if (!(context instanceof AreaReference))
			return false;
		AreaReference ref = (AreaReference) context;
		return ((this.kind == ref.kind)
				&& (this.workbook == null ? (ref.workbook == null)
						&& (this.bookName != null)
						&& (ref.bookName != null)
						&& (this.bookName.equals(ref.bookName))
						: this.workbook == ref.workbook)) && (((this.sheet == null) ? (ref.sheet == null) && (this.sheetName != null) && (ref.sheetName != null) && (this.sheetName.equals(ref.sheetName)) : this.sheet == ref.sheet)) && ((((this.kind != 0) ? this.nameText.equals(ref.nameText) : this.area.sameAs(ref.area)))) && (this.absolute == ref.absolute);
	}

	public Evaluation evaluateIn(BiffBook context) {
		if (this.kind == 0) {
			return this.sheet == null ? context.getEvaluationFactory()
					.forArea(this.area) : context.getEvaluationFactory()
					.forSheetArea(this.sheet, context, this.area);
		}
		return this.definedName.sheet == null ? context
				.getEvaluationFactory().forExternal(this.definedName) : context
				.getEvaluationFactory().forExternalSheet(context,
						this.definedName.sheet.book, this.definedName);
	}

	public void reset() {
	}

	/** Marks the source as used by the book, so that it is written with it. */
	public void setUsed() {
		used = true;
	}

	public boolean isUsed() {
		return used;
	}

	public String getKey() {
		return this.sheet == null ? this.sheetName : this.sheet.getName();
	}
}
