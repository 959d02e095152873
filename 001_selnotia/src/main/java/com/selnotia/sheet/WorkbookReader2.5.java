package com.selnotia.sheet;

import java.awt.Color;
import java.util.ArrayList;
import com.selnotia.formula.SheetReference;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.format.TextBuffer;
import com.selnotia.format.TextRun;
import com.selnotia.format.ThemeColorRecord;
import com.selnotia.core.BookException;
import com.selnotia.book.FontSource;
import com.selnotia.book.RangeParser;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

/** Core class that parses the workbook file
 *  and does further parsing for workbook related parts. */
public class WorkbookReader2 extends StyleRegistry {
	private Workbook workbook;
	
	/**
	 * Column styles indexed by the style attribute of <col> elements.
	 */
	private ArrayList columnStyles;
	private ArrayList defaultStyles;
	private ArrayList borderEntries;
	
	/** Cell range that also holds a sheet reference. */
	private static final class CellRangeHolder extends CellSpan {
		CellRangeHolder(SheetReference sheet, CellSpan cell) {
			// The span is copied through the superclass constructor before the sheet is set.
			super(cell);
			this.sheet = sheet;
		}

		final SheetReference sheet;
	}

	// RELATIONSHIP
	public enum RelationshipElement {
		Relationship;
	}
	public enum RelationshipAttribute {
		Type, Id, Target, TargetMode;
	}

	// WORKBOOK
	public enum WorkbookElement {
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr, 
		externalReferences, externalReference,pivotCaches, pivotCache
	}

	public enum WorkbookAttribute {
		appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id,
		activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow,
		lockStructure, lockWindows, workbookPassword,
		localSheetId, hidden, function, functionGroupId, vbProcedure,
		cacheId, calcId, calcMode, refMode, calcOnSave, concurrentCalc
	};

	// STYLE
	public enum StyleElement {
		styleSheet, numFmts, numFmt, borders, border, 
		top, left, right, bottom, horizontal, vertical, diagonal, 
		color, fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, 
		extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign, 
		cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs,
		colors, indexedColors, rgbColor, dxfs, dxf,extLst,
		rFont, gradientFill, stop,
		tableStyles, tableStyle, tableStyleElement
	};

	public enum StyleAttribute {
		numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, 
		style, patternType, val, applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, 
		applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin,
		horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText,
		locked, rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
	};

	//////////////////////////////////////////////////
	// DOCUMENT PROPERTIES
	//////////////////////////////////////////////////
	public enum DocPropsElement {
		cp_category, dcterms_created, dc_creator, dc_description, cp_keywords,
		cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title, Properties, property,
		vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
		Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, 
		PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
	}

	//////////////////////////////////////////////////
	// IMPORT ATTRIBUTES
	//////////////////////////////////////////////////
	public enum NameAttribute {
		name;
	}
	

	/**
	 * Theme palette used by parseColor to turn a theme index into an rgb value.
	 */
	private ThemeColorScheme buffer = new ThemeColorScheme();

	
	/** Reads the sheet's code name, tab color and view flags. */
	private void applySheetProperties(XmlReader rParser, SheetImpl sheet) throws BookException, XmlException {
		for (PartAttribute attr : rParser.attributes()) {
			switch (attr) {
				case codeName :
					sheet.setCodeName(rParser.getValue());
					break;
			}
		}
		for (PartElement element1 : rParser.elements()) {
			switch (element1) {
				case tabColor  :
					// The tab color uses the same <color> parsing, including theme and tint
					// handling.
					sheet.setSheetSettings(parseColor(rParser));
					break;
				case sheetView  :
					applySheetViewFlags(sheet, rParser);
					break;
			}
		}
	}
	
	/** Parses the &lt;sheetView&gt; to get some flags */
	private void applySheetViewFlags(SheetImpl sheet, XmlReader rParser)throws XmlException {
		SheetImpl.Listener state = sheet.createCalcState();
		for(PartAttribute attr : rParser.attributes()) {
			switch (attr) {
				case showZeros :
					// The file stores "show" flags while the sheet stores "hide" flags, so each
					// value is inverted. Attributes that are absent leave the state unchanged.
					state.setHideZeros(!rParser.getBoolean());
					break;
				case showGridLines :
					state.setHideGridLines(!rParser.getBoolean());
					break;
			}
		}
	}
	
	
	/** Parses an &lt;color&gt; element to get the actual color. */
	ColorRecord parseColor(XmlReader rParser) throws XmlException  {
		int index = 0;
		int rgb = -1;
		int themeIndex = 0;
		double tint = 0;
		String auO = null;
		String indexedO = null;
		String rgbO = null;
		String themeO = null;
		String tintO = null;
		ColorRecord color;
		for(PartAttribute attr : rParser.attributes()) {
			switch (attr) {
				case auto :
					auO = rParser.getValue();
					break;
				case indexed:
					indexedO = rParser.getValue();
					break;
				case rgb :
					rgbO = rParser.getValue();
					break;
				case theme :
					themeO = rParser.getValue();
					break;
				case tint :
					tintO = rParser.getValue();
					break;
			}
		}
		try{
			// Precedence: auto="1" wins, then an indexed value returns at once. Otherwise rgb is
			// read first and theme, if present, replaces it, and tint adjusts whichever of them
			// was last set. Only the exact text "1" counts as auto.
			if (auO != null && auO.equalsIgnoreCase("1")) 
				return new ColorRecord(true);
			else if (indexedO != null) {
				index = mapIndexedColor(Integer.parseInt(indexedO), 0);
				return new ColorRecord(index);
			}
			if (rgbO != null) {
				// The value is parsed as a long and then cast, so an eight-digit hex string such
				// as "FF336699" keeps its top byte in the high bits instead of overflowing int
				// parsing.
				rgb = (int)Long.parseLong(rgbO, 16);
				index = workbook.getTable().findColorIndex(rgb, 8);
			}
			if (themeO != null) {
				themeIndex = Integer.parseInt(themeO);
				rgb = buffer.getColorByIndex(themeIndex).getRGB();
				index = workbook.getTable().findColorIndex(rgb, 8);
			}
			if (tintO != null) {
				tint = Double.parseDouble(tintO);
				
				workbook.getTable().getBorder(index);
				workbook.getTable().getFill(index);
				workbook.getTable().getFont(index);
				// The tint base is the table color at the current index unless an rgb or theme
				// value already set rgb away from its -1 start value.
				int base = workbook.getTable().getRgb(index);
				if (rgb != -1) 
					base = rgb;
				// The tinted color is looked up again so the returned index stays close to the new
				// rgb.
				rgb = applyTint(new Color(base), tint).getRGB();
				index = workbook.getTable().findColorIndex(rgb, 8);
			}
			color = new ColorRecord(rgb, index); 
			// Theme colors keep their theme index and tint so they can be told apart from plain
			// rgb colors.
			if (themeO != null) 
				color = new ThemeColorRecord(color, themeIndex, tint);
			return color;
		} catch (NumberFormatException e) {
			// A malformed number does not abort the parse. The color falls back to whatever index
			// was found before the failure, which is 0 if nothing was resolved yet.
			e.printStackTrace();
			return new ColorRecord(index);
		}
	}
	
	/** Parses an &lt;si&gt; element to get the rich text buffer. */
	private TextBuffer parseRichText(XmlReader rParser) throws XmlException, BookException {
		TextBuffer buffer = new TextBuffer();
		for(PartAttribute attr : rParser.attributes()) {
			switch (attr) {
			}
		}
		ArrayList texts = new ArrayList();
		for(PartElement element : rParser.elements()) {
			switch (element) {
				case t :
					// Plain <t> text is appended to the buffer without a run. Only <r> elements
					// produce TextRun entries, kept in document order.
					buffer.appendText(rParser.getValue());
				break;
				case r :
					TextRun text = new TextRun();
					parseRichTextRun(rParser, buffer, text);
					texts.add(text);
				break;
			}
		}
		TextRun[] textArray = new TextRun[texts.size()];
		for (int i = 0; i < texts.size(); i++) 
			textArray[i] = (TextRun)texts.get(i);
		// With no <r> children, the buffer gets an empty run array, not null.
		buffer.runs = new ParagraphMarks(textArray);
		return buffer;
	}
	
	/** Parses a rich text run &lt;r&gt; element */
	private void parseRichTextRun(XmlReader rParser, TextBuffer buffer, TextRun text) throws XmlException, BookException {
		for(PartAttribute attr : rParser.attributes()) {
			switch (attr) {
			}
		}
		Workbook book = workbook;
		// The run starts from a copy of the workbook default font, so a run without <rPr> still
		// gets a font, and that copy is never shared.
		FontProperties oldProperties = new FontProperties((FontSource) null);
		oldProperties.copyFrom(book.getDefaultFont());
		FontProperties properties = oldProperties;
		text.start = buffer.length();
		for(PartElement element : rParser.elements()) {
			switch (element) {
				case t :
					String value = rParser.getValue();
					buffer.appendText(value);
				break;
				case rPr :
					parseRunProperties(rParser, properties);
					// From here on, the run holds the workbook's shared instance rather than the
					// locally parsed object.
					properties = book.getSharedFont(properties);
					text.font = properties;
					// The run start is taken again after <rPr>, so only text appended after the
					// properties is counted in the run.
					text.start = buffer.length();
				break;
			}
		}
		if (text.font == null)
			text.font = properties;
	}
	
	/** Parses a run property &lt;rPr&gt; element */
	private void parseRunProperties(XmlReader rParser, FontProperties properties) throws XmlException, BookException {
		for(PartAttribute attr : rParser.attributes()) {
			switch (attr) {
			}
		}
		for(PartElement element : rParser.elements()) {
			switch (element) {
				case strike :
					properties.strikeout = getBooleanAttribute(rParser, PartAttribute.val, true);
				break;
				case shadow :
					properties.shadow = getBooleanAttribute(rParser, PartAttribute.val, true);
				break;
				case b :
					// A <b> element with no val means bold on. boldValue keeps the raw result of
					// parseOnOff, while bold only records whether it is non-zero.
					int bold = 1;
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								bold = parseOnOff(rParser.getValue());
							break;
						}
					}
					properties.bold = bold != 0;
					properties.boldValue = bold;
				break;
				case i :
					properties.italic = getBooleanAttribute(rParser, PartAttribute.val, true);
				break;
				case u :
					properties.underline = getBooleanAttribute(rParser, PartAttribute.val, true);
				break;
				case outline :
					properties.outline = getBooleanAttribute(rParser, PartAttribute.val, true);
				break;
				case sz :
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								// Font height is stored in twentieths of a point and truncated:
								// sz="11" gives 220, and sz="10.55" gives 211.
								properties.height = (int)(rParser.getDouble() * 20);
							break;
						}
					}
				break;
				case name :
				case rFont :
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								properties.name = rParser.getValue();
							break;
						}
					}
				break;
				case family :
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								properties.family = rParser.getInt();
							break;
						}
					}
				break;
				case charset :
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								properties.charset = rParser.getInt();
							break;
						}
					}
				break;
				case scheme :
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								properties.schemeName = rParser.getValue();
								properties.schemeType = parseScheme(rParser.getValue());
							break;
						}
					}
				break;
				case color :
					try {
						properties.setColor(parseColor(rParser));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				break;
				case vertAlign :
					for(PartAttribute attr1 : rParser.attributes()) {
						switch (attr1) {
							case val :
								// Any other value, such as "baseline", clears both flags.
								String alignValue = rParser.getValue();
								properties.subscript = "subscript".equalsIgnoreCase(alignValue);
								properties.superscript = "superscript".equalsIgnoreCase(alignValue);
							break;
						}
					}
				break;
			}
		}
	}

	
	/** Parses a &lt;mergeCell&gt; element to get merged cells. */
	private void applyMergeCell(XmlReader rParser, SheetImpl sheet) throws XmlException, BookException {
		for(PartElement element : rParser.elements()) {
			switch (element) {
				case mergeCell :
					String ref = null;
					for(PartAttribute attr : rParser.attributes()) {
						switch (attr) {
							case ref :
								ref = rParser.getValue();
								break;
						}
					}
					// A <mergeCell> without a ref attribute is skipped.
					if (ref != null) {
						try {
							CellSpan span = new RangeParser().parse(ref);
							sheet.mergeCells(span.getFirstRow(), span.getFirstColumn(), span.getLastRow(), span.getLastColumn(), false);
						}
						finally {
						}
					}
					break;
			}
		}
	}
	
	/** Parses the column elements in the sheet (&lt;col&gt;) */
	private void applyColumnWidths(XmlReader rParser, SheetImpl sheet) throws BookException, XmlException {
		Workbook book = workbook;
		for(PartElement element : rParser.elements()) {
			switch (element) {
				case col :
					int minIndex = -1;
					int maxIndex = -1;
					int styleIndex = 0;
					// Without a width attribute, the sheet default (kept in 1/256 character units)
					// is converted to characters so the value survives the conversion back below.
					double width = sheet.getDefaultColWidth() / 256.0;
					boolean collapsed = false;
					int outlineLevel = 0;
					boolean hidden = false;
					boolean bestFit = false;
					boolean customWidth = false;
					for(PartAttribute attr : rParser.attributes()) {
						switch (attr) {
							case min :
								minIndex = rParser.getInt();
								break;
							case max :
								maxIndex = rParser.getInt();
								break;
							case style :
								styleIndex = rParser.getInt();
								break;
							case collapsed :
								collapsed = rParser.getBoolean();
								break;
							case outlineLevel :
								outlineLevel = rParser.getInt();
								break;
							case hidden :
								hidden = rParser.getBoolean();
								break;
							case bestFit :
								bestFit = rParser.getBoolean();
								break;
							case customWidth :
								customWidth = rParser.getBoolean();
								break;
							case width :
								width = rParser.getDouble();
								break;
						}
					}
					// Outline levels are capped at 7. Higher values are clamped, not rejected.
					if (outlineLevel > 7) outlineLevel = 7;
					// min and max are 1-based in the file and stored 0-based. A column entry
					// missing either one, or with a value of 0 or less, is ignored.
					if (minIndex > 0 && maxIndex > 0) {
						// Width goes back to 1/256 character units with truncation: 8.43 gives
						// 2158. styleIndex defaults to 0, so columnStyles must hold at least one
						// entry.
						sheet.setColumnRange(minIndex - 1, maxIndex - 1, false, (int)(width * 256), book.registerFormat((ShapeProperties) columnStyles.get(styleIndex)), outlineLevel, hidden, customWidth);
					}
					break;
			}
		}
	}
	
	



	/** 
	 * Worksheet element names.
	 */
	public enum PartElement {
		worksheet,chartsheet,dimension, sheetViews, sheetView, sheetFormatPr, sheetData, row, c,
		f, is, v, pageMargins, drawing, conditionalFormatting, cfRule, formula, cols, col, hyperlinks,
		hyperlink, pane, selection, autoFilter, filterColumn, customFilters, customFilter,
		filters, filter, top10, pageSetup, sheetPr, pageSetUpPr, outlinePr, rowBreaks, colBreaks, brk, headerFooter, 
		oddFooter, oddHeader, evenFooter, evenHeader, firstFooter, firstHeader,
		printOptions, mergeCells, mergeCell, sheetProtection, tabColor, r, rPr, t, 
		color, b, i, u, strike, shadow, sz, name, charset, rFont, si, colorScale, dataBar, iconSet, 
		cfvo, dataValidations, dataValidation, formula1, formula2, 
		legacyDrawing,
		legacyDrawingHF,
		controls,
		control,
		externalBook,
		sheetNames,
		sheetName,
		sheetDataSet,
		definedNames,
		definedName,
		mc_AlternateContent, 
		vertAlign, family, scheme, outline,tableParts,tablePart,ignoredErrors,ignoredError
	};

	/** 
	 * Worksheet attribute names.
	 */
	public enum PartAttribute {
		ref, tabSelected, workbookViewId, defaultRowHeight, defaultColWidth, r, spans, t, left, 
		right, top, bottom, header, footer, aca, bx, ca, del1, del2, dt2D, dtr, r1, r2, 
		si, r_id, sqref, dxfId, operator, type, priority, stopIfTrue, bestFit, collapsed, 
		customWidth, customHeight, hidden, max, min, outlineLevel, style, width, tooltip,
		location, showFormulas, showGridLines, showZeros, showRowColHeaders, showOutlineSymbols, 
		zoomScale, topLeftCell, rightToLeft, defaultGridColor, activePane, state, xSplit, 
		ySplit, activeCell, activeCellId, pane, ht, s, customFormat, colId, blank, val, and,
		filterVal, percent,  blackAndWhite, copies, firstPageNumber, fitToHeight, fitToWidth, orientation,
		pageOrder, paperSize, scale, codeName, enableFormatConditionsCalculation, filterMode, published,
		syncHorizontal, syncRef, syncVertical, transitionEntry, transitionEvaluation, autoPageBreaks,
		fitToPage, applyStyles, summaryBelow, summaryRight,	count, manualBreakCount,
		id, display, gridLines, gridLinesSet, headings, horizontalCentered, verticalCentered,
		password, autoFilter, deleteColumns, deleteRows, formatCells, formatColumns, formatRows,
		insertColumns, insertHyperlinks, insertRows, objects, pivotTables, scenarios, selectLockedCells,
		selectUnlockedCells, sheet, sort, zoomToFit, windowProtection, indexed, rgb, theme, tint,
		minLength, maxLength, showValue, iconSet, reverse, disablePrompts, xWindow, yWindow, allowBlank,
		error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage,
		name, shapeId, text, view, zoomScalePageLayoutView, auto, alignWithMargins, differentFirst, differentOddEven, 
		scaleWithDoc, pivot, numberStoredAsText
	}
	
	
	private class FormulaError {
		/**
		 * The error type string is kept in the text field, and formulaLength in length.
		 */
		FormulaError(int row, int column, int formulaLength, String type) {
			this.row = row;
			this.column = column;
			this.length = formulaLength;
			this.text = type;
		}
		int row, column, length;
		String text;
	}
}
