/*
 * Reads a worksheet's XML into a sheet model. The sheet part's rows, cells, formulas, default
 * sizes, views, panes, selection and dimension each go to the sheet model or its window options. A
 * subclass supplies the cell factory and the parsers that turn attribute text into integer codes.
 * readSheetData walks rows and cells and hands each formula element to readFormulaCell. Shared and
 * array formulas found there are kept in per-read state (the contexts array and lists passed in),
 * so later cells in a shared range reuse one compiled formula. Font, style and shared-string lists
 * must be filled before sheet data is read.
 */
package com.selnotia.sheet;
import com.selnotia.biff.CellFormat;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

import com.selnotia.pkg.ZipPackage;
import com.selnotia.sheet.XlsxSchema.PartAttribute;
import com.selnotia.sheet.XlsxSchema.PartElement;
import com.selnotia.util.TextBuffer;

// Reads the XML parts of a workbook package into workbook and sheet models: the cell data, sheet
// views and formats of a worksheet, for the streaming reader that extends it.
public abstract class WorkbookReader extends XmlReaderBase {

	/**
	 * The book every read method works on; it must be set before readSheetData or
	 * getFormulaFactory is called, since both dereference it without a null check.
	 */
	protected Workbook workbook;

	protected WorkbookReader(ZipPackage pkg, SheetEngine engine) {
		super(pkg, engine);
	}

	/**
	 * Pairs one compiled shared formula, held in the field named sheet, with the span it covers,
	 * so a later cell can check whether it lies inside that span.
	 */
	protected static final class CellRangeHolder extends CellSpan {
		final com.selnotia.formula.Formula sheet;

		CellRangeHolder(com.selnotia.formula.Formula sheet, CellSpan range) {
			super(range);
			this.sheet = sheet;
		}
	}

	/**
	 * The position and text of one formula held back until all sheets are loaded, then built by
	 * applyPendingFormulas.
	 */
	protected class FormulaError {
		/**
		 * The index is taken from sheet.sheetIndex and row and column are the zero-based values of
		 * the cell reference, as stored at the failed compile in readFormulaCell.
		 */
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

	/**
	 * Created on the first formula that fails to compile, where it receives a FormulaError; it
	 * stays null while every formula compiles.
	 */
	protected ArrayList cellStyles;
	/**
	 * Indexed by the value of a cell whose type code is 4; an entry may be a TextBuffer, which is
	 * then stored as rich text.
	 */
	protected ArrayList sharedStrings;
	protected ArrayList borderEntries;
	protected ArrayList defaultStyles;
	/**
	 * Indexed by column number; a column at or beyond its size takes the book's default format
	 * instead.
	 */
	protected ArrayList columnStyles;
	/**
	 * Indexed by column: each slot holds the shared-formula span last seen in that column, or
	 * null. It must be non-null before readSheetData runs, because the length is read before any
	 * growth.
	 */
	protected CellRangeHolder[] contexts;
	protected Document document = null;
	/**
	 * Told when a sheet starts and counted once for each cell that readSheetData stores.
	 */
	private ReaderState state = new ReaderState();

	private com.selnotia.biff.FormulaReader formulaFactory;
	/**
	 * Null while no sheet part is being read; setSheet(null) returns getSheet to its fallback.
	 */
	private SheetModel currentSheet;

	/**
	 * The sheet whose part is being read, which the formulas read now are read on; the first sheet
	 * of the book while no sheet part is being read (the parts of the book: pivot caches, names).
	 */
	public SheetModel getSheet() {
		if (currentSheet != null)
			return currentSheet;
		// With no current sheet, an empty or missing book gives null rather than an index error.
		return workbook != null && workbook.getSheetCount() > 0 ? workbook.getSheet(0) : null;
	}

	public void setSheet(SheetModel sheet) {
		currentSheet = sheet;
	}

	/** The reader of the formulas of the package's binary parts (BIFF12 tokens), made when first asked for. */
	public com.selnotia.biff.FormulaReader getFormulaFactory() {
		// Built once and then reused for every later call; it needs workbook to be set at the
		// first call.
		if (formulaFactory == null)
			formulaFactory = workbook.getTokenVisitor().createFormulaReader(workbook, (short) 3);
		return formulaFactory;
	}

	/** The font at index of the styles part, as read into the default styles. */
	public com.selnotia.format.FontProperties getFont(short index) {
		// The entry is cast, so an index holding anything other than font properties throws
		// ClassCastException.
		return (com.selnotia.format.FontProperties) defaultStyles.get(index);
	}
	private com.selnotia.sheet.parts.PartData partData;

	/**
	 * The constants of these enums are spelled like the element and attribute names of the parts;
	 * inserting or reordering constants changes their ordinal() values.
	 */
	public enum WorkbookElement {
		workbook, fileVersion, workbookPr, bookViews, workbookView,
		sheets, sheet, workbookProtection, definedNames, definedName, calcPr, externalReferences,
		externalReference, pivotCaches, pivotCache
	}

	public enum DocPropsElement {
		cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted,
		dcterms_modified, dc_subject, dc_title,
		Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
		Application, Characters, Company, Lines, Manager,
		MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words, HyperlinkBase,
		DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion

	}

	public enum NameAttribute {
		name
	}

	public enum RelationshipElement {
		Relationship
	}

	public enum RelationshipAttribute {
		Type, Id, Target, TargetMode
	}

	public enum WorkbookAttribute {
		appName, lastEdited, lowestEdited, rupBuild, codeName,
		name, sheetId, state, r_id,
		activeTab, firstSheet,
		minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows,
		workbookPassword,
		localSheetId, hidden, function, functionGroupId, vbProcedure,
		cacheId,
		calcId, calcMode, refMode, calcOnSave, concurrentCalc

	}

	//////////Style-related elements and attributes////////

	public enum StyleElement {
		styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom,
		horizontal, vertical, diagonal, color,
		fills, fill, patternFill, bgColor, fgColor, fonts, font,
		b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign,
		cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs,
		colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont, gradientFill, stop,
		tableStyles, tableStyle, tableStyleElement
	}

	public enum StyleAttribute {
		numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val,
		applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection,
		borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin,
		horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked,
		rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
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
	 * Cell type codes drive both switches in readSheetData: 0 boolean, 1 error, 2 text, 3 number,
	 * 4 shared-string index, 5 inline text, and any other code leaves the cell without a value.
	 */
	abstract int parseCellType(String str);

	abstract int parseFormulaType(String str);

	abstract int parseErrorValue(String str);

	abstract int parseSelectionPane(String str);

	abstract TextBuffer parseRichText(com.selnotia.xml.ElementReader rParser) throws com.selnotia.xml.XmlException, com.selnotia.core.BookException;

	abstract Cell createCell(SheetModel sheet, int row, int column, com.selnotia.formula.Formula expr);

	/**
	 * Each row element sets row height, visibility, outline and format, then each of its cells is
	 * built from a value, a formula of its own, or a shared formula still open in its column, and
	 * stored into the row block.
	 */
	protected void readSheetData(com.selnotia.xml.ElementReader parser, SheetModel sheet) throws com.selnotia.core.BookException,
			com.selnotia.xml.XmlException {
		Workbook book = workbook;
		com.selnotia.engine.CellRefParser refParser = new com.selnotia.engine.CellRefParser();
		ArrayList arrayValues = new ArrayList();
		HashMap sharedFormulas = new HashMap();
		HashMap columnFormats = new HashMap();
		CellRef ref = new CellRef();
		// When set, a cell with no value and no formula is dropped instead of being stored as an
		// empty formatted cell.
		boolean termCell = book.getReadOptions().isIgnoreEmptyCells();

		state.startSheet(sheet);
		// Read once, so a row whose height equals it is flagged as default-height when passed to
		// setRowHeight.
		int defaultRowHeight = sheet.getDefaultRowHeight();
		CellFormat sheetStyle = book.getDefaultFormat();

		// read the rows and their cells
		for (Iterator it = parser.getChildren().iterator(); it.hasNext();) {
			PartElement el = (PartElement) it.next();
			switch (el.ordinal()) {
				// Only the child whose ordinal is 7 is handled as a row; every other child element
				// is passed over.
				case 7 :
					int row = -1;
					int rowSpan = 0;
					boolean outline = false;
					boolean useStyle = false;
					boolean hidden = false;
					boolean collapsed = false;
					int rowHeight = defaultRowHeight;
					int rowStyle = 0;
					int outlineLevel = 0;
					for (Iterator i = parser.getAttributes().iterator(); i.hasNext();) {
						PartAttribute attr = (PartAttribute) i.next();
						switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
							case 1 :
								row = parser.getInt();
								break;
							case 2 :
								outline = parser.getBoolean();
								break;
							case 3 :
								useStyle = parser.getBoolean();
								break;
							case 4 :
								hidden = parser.getBoolean();
								break;
							case 5 :
								collapsed = parser.getBoolean();
								break;
							case 6 :
								// Height in points is stored in twentieths: 15 points becomes 300,
								// and the fraction is cut, so 12.75 becomes 255.
								rowHeight = (int) (parser.getDouble() * 20);
								break;
							case 7 :
								rowStyle = parser.getInt();
								break;
							case 8 :
								outlineLevel = parser.getInt();
								break;
							case 9 :
								// Only the first span is kept, so "1:5 7:9" is read as "1:5"; its
								// last column then sizes the row block and the contexts array.
								String range = parser.getValue();
								if (range.indexOf(' ') != -1)
									range = range.substring(0, range.indexOf(' '));
								CellSpan rows = refParser.parseRange(range);
								rows.normalize();
								rowSpan = rows.getLastCol();
								break;
						}
					}

					// Row stays -1 when case 1 never matched, and such a row with all its cells is
					// skipped.
					if (row < 0) {
						// skip invalid record
						continue;
					}
					// restore row, column count
					RowBlock blk = sheet.getRowBlock(row - 1);
					// Growth is only forced for rows past 5000 that also lie past the table's
					// capacity: row 12000 with capacity 8000 grows the table to 17000, while row
					// 4000 never triggers it.
					int skipLimit = 5000;
					int skipRowIndex = sheet.rowTable.capacity();
					if (row > skipLimit && row > skipRowIndex) {
						// grow the row capacity ahead of the rows still to be read
						sheet.rowTable.ensureCapacity(row + skipLimit, false);
					}

					blk.ensureCapacity(rowSpan + 1, false);

					// A row with none of these flags and style 0 keeps its default height and
					// format untouched.
					if (hidden || outline || collapsed || useStyle || rowStyle != 0) {
						CellFormat rowFormat = null;
						// The row format is looked up by the number read in case 8 and cached in
						// columnFormats under that number, the same map the cells below use for
						// column formats.
						if (outlineLevel < columnStyles.size() && useStyle) {
							if (columnFormats.containsKey(outlineLevel))
								rowFormat = (CellFormat) columnFormats.get(new Integer(outlineLevel));
							else {
								CellFormat colStyle = outlineLevel >= columnStyles.size() ? sheetStyle
										: (CellFormat) columnStyles.get(outlineLevel);
								rowFormat = book.internFormat(colStyle);
								columnFormats.put(new Integer(outlineLevel), rowFormat);
							}
						} else {
							rowFormat = sheetStyle;
						}
						sheet.setRowHeight(row - 1, row - 1, !hidden, defaultRowHeight == rowHeight, rowHeight, rowFormat,
								rowStyle, outline, collapsed);
					}

					// Grows the per-column shared-formula slots so every column of the row's span
					// has a slot; copyArrayOf keeps existing holders and pads with nulls.
					if (contexts.length <= rowSpan) {
						contexts = (CellRangeHolder[]) copyArrayOf(contexts, rowSpan + 1);
					}

					for (Iterator it2 = parser.getChildren().iterator(); it2.hasNext();) {
						el = (PartElement) it2.next();
						switch (EnumSwitchMaps.worksheetElementOrdinals[el.ordinal()]) {
							case 25 :
								String address = null;
								int col = 0;
								String valueType = null;
								for (Iterator i = parser.getAttributes().iterator(); i.hasNext();) {
									PartAttribute attr = (PartAttribute) i.next();
									switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
										case 1 :
											address = parser.getValue();
											break;
										case 8 :
											col = parser.getInt();
											break;
										case 10 :
											valueType = parser.getValue();
											break;
									}
								}
								// A cell whose address cannot be read is skipped with nothing
								// stored.
								if (!refParser.readCell(ref, address))
									continue;
								// A cell with no type attribute is read as a number.
								int vType = 3;
								if (valueType != null)
									vType = parseCellType(valueType);
								// get the format for the cell's style index
								CellFormat rowFormat = null;
								// Each column's format is interned once per read and then taken
								// from this cache, so every cell of one column shares one format
								// object.
								if (columnFormats.containsKey(col))
									rowFormat = (CellFormat) columnFormats.get(new Integer(col));
								else {
									CellFormat colStyle = col >= columnStyles.size() ? sheetStyle
											: (CellFormat) columnStyles.get(col);
									rowFormat = book.internFormat(colStyle);
									columnFormats.put(new Integer(col), rowFormat);
								}

								double val = Double.NaN;
								boolean hasval = false;
								Cell cell = null;

								// holder for the cell's text value
								com.selnotia.core.ArrayFormula text = new com.selnotia.core.ArrayFormula();

								for (Iterator it3 = parser.getChildren().iterator(); it3.hasNext();) {
									el = (PartElement) it3.next();
									switch (el.ordinal()) {
										case 10 :
											text = parseRichText(parser);
											hasval = true;
											break;
										case 9 :
											try {
												cell = readFormulaCell(sheet, parser, arrayValues, ref, sharedFormulas);
											} catch (Exception ex) {
												// a formula that cannot be read leaves the cell without it
											}
											break;
										case 11 :
											hasval = true;
											switch (vType) {
												case 0 :
												case 2 :
												case 3 :
												case 4 :
													val = parser.getDouble();
													break;
												case 1 :
													val = parseErrorValue(parser.getValue());
													break;
												case 5 :
													text = new com.selnotia.core.ArrayFormula(parser.getValue());
													break;
												default :
													hasval = false;
											}
											break;
									}
								}

								CellRangeHolder context;

								// get shared formula
								if (cell == null && contexts.length > ref.getCol()) {
									context = contexts[ref.getCol()];
									if (context != null) {
										if (context.contains(ref))
											cell = createCell(sheet, ref.getRow(), ref.getCol(), context.sheet);
										else
											contexts[ref.getCol()] = null;
									}
								}

								// Values set after this point cover all six type codes; a formula
								// cell that also has a value keeps the formula and gets the value
								// set on it.
								if (termCell && cell == null && !hasval)
									continue;
								if (hasval) {
									if (cell == null)
										cell = com.selnotia.formula.FormulaCell.newCell(sheet, rowFormat, ref.getRow(), ref.getCol(), false);
									switch (vType) {
										case 0 :
											cell.setBoolean(val != 0);
											break;
										case 1 :
											cell.setError((short) val);
											break;
										case 2 :
											cell.setText(text);
											break;
										case 3 :
											cell.setNumber(val);
											break;
										case 4 :
											// The value is an index into the shared strings, so
											// "3" takes the fourth entry.
											text = (com.selnotia.core.ArrayFormula) sharedStrings.get((int) val);
											if (text instanceof com.selnotia.util.TextBuffer) {
												cell.setRichText((com.selnotia.util.TextBuffer) text);
											} else {
												cell.setText(text);
											}
											break;
										case 5 :
											cell.setText(text);
											break;
									}
								}
								// Every stored cell ends with the column format, whether it came
								// from a value, a formula or neither.
								if (cell == null)
									cell = com.selnotia.formula.FormulaCell.newCell(sheet, rowFormat, ref.getRow(), ref.getCol(), false);
								else {
									cell.setFormat(rowFormat);
								}

								// Clearing first replaces any cell already held at that column.
								blk.clearCell(ref.getCol());
								blk.setCell(ref.getCol(), cell);
								state.cellRead();
								break;
						}
					}
					// Run once the row's cells are in, after the block was sized from the span
					// earlier.
					blk.shrink();
					break;
			}
		}
	}

	/**
	 * Returns a cell holding the compiled formula, or null when the cell lies in a known shared
	 * range, when a stored array entry is null, or when compile gives nothing; on null the caller
	 * may still build the cell from the column's shared context.
	 */
	private Cell readFormulaCell(SheetModel sheet, com.selnotia.xml.ElementReader parser, ArrayList arrayValues, CellRef ref,
			Map sharedFormulas) throws com.selnotia.sheet.SheetException,
			IOException, FormulaException, com.selnotia.xml.XmlException {
		// A formula element with no type attribute is read with type code 2, so it is neither
		// registered as shared nor stored as an array entry.
		int type = 2;
		CellSpan range = null;
		int refFormula = -1;
		com.selnotia.engine.CellRefParser refParser = new com.selnotia.engine.CellRefParser();
		Workbook book = workbook;

		for (Iterator it = parser.getAttributes().iterator(); it.hasNext();) {
			PartAttribute attr = (PartAttribute) it.next();
			switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
				case 10 :
					type = parseFormulaType(parser.getValue());
					break;
				case 11 :
					range = refParser.parseRange(parser.getValue());
					break;
				case 12 :
					refFormula = parser.getInt();
					break;
			}
		}

		String formula = parser.getValue();

		// When an array entry already exists at this index, the cell reuses it instead of
		// compiling its own text.
		if (type == 3 && refFormula < arrayValues.size()) {
			// get value for this cell
			Object val = arrayValues.get(refFormula);
			if (val != null)
				return createCell(sheet, ref.getRow(), ref.getCol(), (com.selnotia.formula.Formula) val);
			return null;
		}

		boolean newShared = true;
		// check whether the current cell falls in some shared range
		if (type != 0) {
			for (Iterator it = sharedFormulas.keySet().iterator(); it.hasNext();) {
				if (((CellSpan) it.next()).contains(ref))
					newShared = false;
			}
		} else {
			sharedFormulas.put(new CellSpan(range), formula);
		}

		if (newShared == false)
			return null; // cell included in some shared formula

		formula = normalizeFormula(formula);

		if (formula.equalsIgnoreCase("vvvvvvvvvvvv"))
			formula = formula;

		// The lexer comes from the book's pool and goes back in the finally block, even when
		// compile throws.
		com.selnotia.core.Lexer Lexer = book.getLexerPool().obtain(formula);
		FormulaEvaluator tree = book.getFormulaEvaluator();
		CellAnchor compiled = null;

		try {
			compiled = tree.compile(Lexer, book, sheet, ref.getRow(), ref.getCol(), 0x3000
					| (type == 0 ? 16384 : 0) | 0x400000, null, book.getLexerPool().lookup(1073741828));
		} catch (FormulaException err) {
			// The failed formula's place and text are recorded before the exception is rethrown;
			// readSheetData catches it, so the cell keeps only its value.
			if (cellStyles == null)
				cellStyles = new ArrayList();
			cellStyles.add(new FormulaError(sheet.sheetIndex, ref.getRow(), ref.getCol(), formula));
			throw err;
		} finally {
			book.getLexerPool().release(Lexer);
		}

		// add array formula context for future reference
		if (type == 3) {
			// Pads with nulls so set cannot go out of range: size 1 and index 3 adds three nulls,
			// then sets index 3.
			while (arrayValues.size() <= refFormula) {
				arrayValues.add(null);
			}
			arrayValues.set(refFormula, compiled);
		}

		// add shared formula context for future reference
		if (type == 0) {
			// ensure size of sharedcontexts
			if (contexts.length <= range.getLastCol()) {
				CellRangeHolder[] newctx = new CellRangeHolder[range.getLastCol() + 1];

				if (contexts.length > 0)
					System.arraycopy(contexts, 0, newctx, 0, contexts.length);
				contexts = newctx;
			}

			// The compiled formula is prepared over its whole range before any cell in that range
			// shares it.
			compiled.prepareFill(tree, range.getFirstRow(), range.getFirstCol(),
					range.getLastRow(), range.getLastCol());

			CellRangeHolder context = new CellRangeHolder((com.selnotia.formula.Formula) compiled, range);
			// Every column of the range points to the same holder, which readSheetData checks cell
			// by cell with contains.
			for (int i = range.getFirstCol(); i <= range.getLastCol(); i++)
				contexts[i] = context;
		}

		if (compiled != null)
			return createCell(sheet, ref.getRow(), ref.getCol(), (com.selnotia.formula.Formula) compiled);

		return null;

	}

	protected void readSheetFormatPr(com.selnotia.xml.ElementReader parser, SheetModel sheet) throws com.selnotia.core.BookException, com.selnotia.xml.XmlException {
		for (Iterator it = parser.getAttributes().iterator(); it.hasNext();) {
			PartAttribute attr = (PartAttribute) it.next();

			switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
				case 13 :
					// Width is stored in 256ths of a character: 8.43 becomes 2158 after the
					// fraction is cut.
					sheet.setDefaultColumnWidth((int) (parser.getDouble() * 256));
					break;
				case 14 :
					// Same twentieths conversion as row heights: 15 becomes 300.
					sheet.setDefaultRowHeight((int) (parser.getDouble() * 20));
					break;
				case 4 :
					boolean hidden = parser.getBoolean();
					sheet.setRowsVisible(!hidden);
					break;
			}
		}
	}

	/**
	 * Handles three element kinds at whatever level the parser stands on: a view sets the sheet's
	 * view flags, zoom and active tab, then its children set the pane and selection on the same
	 * window options.
	 */
	protected void readSheetViews(com.selnotia.xml.ElementReader parser, SheetModel sheet) throws com.selnotia.core.BookException, com.selnotia.xml.XmlException {
		DefaultOptions win = sheet.getWindowOptions();
		com.selnotia.engine.CellRefParser refParser = new com.selnotia.engine.CellRefParser();
		for (Iterator it = parser.getChildren().iterator(); it.hasNext();) {
			PartElement el = (PartElement) it.next();
			switch (EnumSwitchMaps.worksheetElementOrdinals[el.ordinal()]) {
				case 26 :
					// sheetView
					boolean displayFormula = false;
					boolean gridLine = true;
					boolean rowColHeader = true;
					boolean displayZeros = true;
					boolean rightToLeft = false;
					boolean tabSelected = false;
					boolean outlineSymbols = true;
					int recentSelectedRow = 0;
					int recentSelectedCol = 0;
					int zoomFactor = 100;
					boolean pageLayout = false;
					boolean pageBreakPrevies = false;
					for (Iterator info = parser.getAttributes().iterator(); info.hasNext();) {
						PartAttribute attr = (PartAttribute) info.next();
						switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
							case 15 :
								tabSelected = parser.getBoolean();
								break;
							case 16 :
								// This value is read and discarded.
								parser.getBoolean();
								break;
							case 17 :
								displayFormula = parser.getBoolean();
								break;
							case 18 :
								gridLine = parser.getBoolean();
								break;
							case 19 :
								rowColHeader = parser.getBoolean();
								break;
							case 20 :
								displayZeros = parser.getBoolean();
								break;
							case 21 :
								outlineSymbols = parser.getBoolean();
								break;
							case 22 :
								rightToLeft = parser.getBoolean();
								break;
							case 23 :
								CellRef sel = refParser.parseCell(parser.getValue());
								recentSelectedRow = sel.getRow();
								recentSelectedCol = sel.getCol();
								break;
							case 24 :
								zoomFactor = parser.getInt();
								// Zoom from this attribute is applied at once, apart from the
								// setZoom call after the loop.
								win.setZoomScale((short) zoomFactor, (com.selnotia.engine.ZoomTarget) null);
								break;
							case 25 :
								String val = parser.getValue();
								// Reading the view kind resets zoomFactor to 100, so a zoom value
								// read before it in attribute order is lost unless case 26 comes
								// later.
								pageLayout = val.equalsIgnoreCase("pageLayout");
								pageBreakPrevies = val.equalsIgnoreCase("pageBreakPreview");
								zoomFactor = 100;
								break;
							case 26 :
								zoomFactor = parser.getInt();
								break;
						}
					}
					if (pageBreakPrevies)
						win.setPageBreakPreview(true, pageBreakPrevies);
					// setZoom runs only for page layout or a zoom other than 100.
					if (pageLayout || zoomFactor != 100)
						win.setZoom((short) zoomFactor, pageLayout);
					win.setViewOptions(displayFormula, gridLine, rowColHeader, false, displayZeros, outlineSymbols, rightToLeft, false, false,
							tabSelected, recentSelectedRow, recentSelectedCol, null);
					// its pane and selection
					readSheetViews(parser, sheet);
					break;
				case 28 :
					// pane tag
					int xSplit = 0;
					int ySplit = 0;
					int topLeftRow = 0;
					int topLeftCol = 0;
					// Pane index when no attribute is given.
					int pane = 3;
					String options = "";
					for (Iterator info = parser.getAttributes().iterator(); info.hasNext();) {
						PartAttribute attr = (PartAttribute) info.next();
						switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
							case 29 :
								xSplit = parser.getInt();
								break;
							case 30 :
								ySplit = parser.getInt();
								break;
							case 23 :
								CellRef sel = refParser.parseCell(parser.getValue());
								topLeftRow = sel.getRow();
								topLeftCol = sel.getCol();
								break;
							case 31 :
								pane = parseSelectionPane(parser.getValue());
								break;
							case 32 :
								options = parser.getValue();
								break;
						}

					}
					if (options == null)
						options = "";
					// "frozen" gives split and frozen, "frozenSplit" split only, and any other
					// state neither; the comparison ignores case.
					boolean isSplit = (options.equalsIgnoreCase("frozen") || options.equalsIgnoreCase("frozenSplit"));
					boolean isFrozen = options.equalsIgnoreCase("frozen");
					win.setPanes(isSplit, isFrozen, xSplit, ySplit, topLeftRow, topLeftCol, pane);
					break;
				case 27 :
					// selection
					CellRef cur = null;
					CellSpan sel = null;
					String val;
					for (Iterator info = parser.getAttributes().iterator(); info.hasNext();) {
						PartAttribute attr = (PartAttribute) info.next();
						switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
							case 27 :
								cur = refParser.parseCell(parser.getValue());
								break;
							case 28 :
								val = parser.getValue();
								// normalize to especially handle values like "F2 A2:F2"
								String[] notations = val.split(" ");
								if (notations.length > 1) {
									// take the first one as selection notation
									val = notations[0];
								}
								sel = refParser.parseRange(val);
								break;
						}
					}
					// Earlier ranges are cleared only when a new range was read, so a selection
					// with only an active cell keeps what was selected before.
					if (sel != null)
						win.getSelection().clear();
					if (sel != null)
						win.getSelection().selectRange(sel.getFirstRow(), sel.getFirstCol(), sel.getLastRow(), sel.getLastCol());
					if (cur != null)
						win.getSelection().setActiveCell(cur.getRow(), cur.getCol());
					break;
			}
		}
	}

	/**
	 * Only the range attribute is used: the row table grows so that the range's last row index
	 * fits before the rows are read.
	 */
	protected void readDimension(com.selnotia.xml.ElementReader parser, SheetModel sheet) throws com.selnotia.core.BookException, com.selnotia.xml.XmlException {
		for (Iterator it = parser.getAttributes().iterator(); it.hasNext();) {
			PartAttribute attr = (PartAttribute) it.next();
			switch (EnumSwitchMaps.worksheetAttrOrdinals[attr.ordinal()]) {
				case 11 :
					String range = parser.getValue();
					com.selnotia.engine.CellRefParser refParser = new com.selnotia.engine.CellRefParser();
					CellSpan dim = refParser.parseRange(range);
					sheet.rowTable.ensureCapacity(dim.getLastRow() + 1, false);
					break;
			}

		}
	}

}
