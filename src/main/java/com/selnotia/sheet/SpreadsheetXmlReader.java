/*
 * Loads an XML spreadsheet document into the Workbook given to the constructor. read() walks the
 * root's child elements and hands each known section to its reader. Those readers walk the child
 * elements or attributes the wrapper yields and write what they find into the book's model. Styles
 * are kept in stylesById by ID, and rows, columns and cells later look them up by StyleID, so a
 * style must be read before anything that names it. Formulas of cells, defined names and
 * validations are only queued while reading; applyDeferredFormulas evaluates them after the whole
 * document, when every sheet and name exists. The protectedSheet and protectionFlags fields carry
 * a sheet's protection from readWorksheet through readWorksheetOptions.
 */
package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;
import java.awt.Color;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import com.selnotia.calc.FormulaValue;
import com.selnotia.color.ColorNames;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.TextBuffer;
import com.selnotia.format.TextRun;
import com.selnotia.core.BookException;
import com.selnotia.formula.HyperlinkParser;
import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.Sheet2;
import com.selnotia.shape.ShapeFactory;
import com.selnotia.util.RoundUtil;
import com.selnotia.xml.XmlException;

/**
 * One instance fills one book. Its queues and style table are fields that nothing here clears, so
 * a second read on the same instance would still hold the first read's entries.
 */
public class SpreadsheetXmlReader {
	/**
	 * readAlignment stores the ordinal of these constants. horizontalAlignments maps the file's
	 * names onto them, so their order is part of the stored value.
	 */
	public enum HorizontalAlignment {
		HAlignGeneral,
		HAlignLeft,
		HAlignCenter,
		HAlignRight,
		HAlignFill,
		HAlignJustify,
		HAlignCenterAcrossSelection,
		HAlignDistributed
	}

	/**
	 * Looked up through verticalAlignments, and the ordinal of the constant found is what gets
	 * stored.
	 */
	public enum VerticalAlignment {
		VAlignTop,
		VAlignCenter,
		VAlignBottom,
		VAlignJustify,
		VAlignDistributed
	}

	/**
	 * Found with Enum.valueOf on the ReadingOrder text, so the text must spell a constant exactly,
	 * case included; any other text throws IllegalArgumentException.
	 */
	public enum ReadingOrder {
		Context,
		LeftToRight,
		RightToLeft
	}

	/**
	 * Index-aligned with borderStyleNames and borderStyleCss. The position of a name in those
	 * tables is also the ordinal of the constant returned, and that ordinal is stored as a border
	 * style byte.
	 */
	public enum BorderLineStyle {
		None,
		Thin,
		Medium,
		Dashed,
		Dotted,
		Thick,
		Double,
		Hair,
		Medium_dashed,
		Dash_dot,
		Medium_dash_dot,
		Dash_dot_dot,
		Medium_dash_dot_dot,
		Slanted_dash_dot
	}

	/**
	 * Chosen with Enum.valueOf on a Data element's Type, so any Type outside these five names
	 * throws. When Data gives no Type, readCell uses Number.
	 */
	public enum CellDataType {
		Number,
		DateTime,
		Boolean,
		String,
		Error
	}

	/**
	 * Parallel to validationTypeNames by position. The file's Whole, List and Custom come out as
	 * Integer, User and Formula.
	 */
	public enum ValidationType {
		Any,
		Integer,
		Decimal,
		User,
		Date,
		Time,
		TextLength,
		Formula
	}

	/**
	 * Parallel to errorStyleNames by position, so the file's "Warn" becomes Warning.
	 */
	public enum ValidationErrorStyle {
		Stop,
		Warning,
		Info
	}

	/**
	 * Found with Enum.valueOf on the Qualifier text of a validation, and its ordinal becomes the
	 * validation's operator.
	 */
	public enum ValidationOperator {
		Between,
		NotBetween,
		Equal,
		NotEqual,
		Greater,
		Less,
		GreaterOrEqual,
		LessOrEqual
	}

	/**
	 * parseQualifier picks one of these, and readCondition stores its ordinal. Because None sits
	 * at 0, every shared name here has an ordinal one higher than in ValidationOperator.
	 */
	public enum ConditionalOperator {
		None,
		Between,
		NotBetween,
		Equal,
		NotEqual,
		Greater,
		Less,
		GreaterOrEqual,
		LessOrEqual
	}

	/**
	 * Every reader method writes into this book; read() starts and finishes its load.
	 */
	public SpreadsheetXmlReader(Workbook book) {
		workbook = book;
	}

	/**
	 * Builds the StAX factory for every read. If the default lookup throws anything, including an
	 * Error, it looks the factory up again under the API's factory id through this class's loader.
	 */
	private XMLInputFactory createXmlInputFactory() {
		XMLInputFactory factory;
		try {
			factory = XMLInputFactory.newInstance();
		} catch (Throwable ex) {
			// The two-argument newInstance searches with the given class loader instead of the
			// thread's context loader.
			factory = XMLInputFactory.newInstance("javax.xml.stream.XMLInputFactory", this.getClass().getClassLoader());
		}

		// SpreadsheetML needs no DTD; keep external entities from being resolved
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// a text comes whole, not in pieces the rich text reader trims apart (a line break lost)
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);

		return factory;
	}

	/**
	 * Runs in three stages: first the document-level loop, then the deferred formulas, then the
	 * book's own end-of-load steps. Any exception raised inside the loop reaches the caller as an
	 * IOException.
	 */
	public void read(InputStream is) throws java.io.IOException {
		Workbook book = workbook;
		try {
			// With a null stream the return happens inside the try, so beginLoad, the deferred
			// formulas and finishLoad are all skipped and the book is left as it was.
			if (is == null) {
				return;
			}
			// Starts the book's load before any section writes into it; finishLoad at the end
			// closes it.
			book.beginLoad();

			com.selnotia.xml.XmlReaderWrapper reader = new com.selnotia.xml.XmlReaderWrapper(is, createXmlInputFactory(), book.xmlContext);

			// Counts Worksheet elements in document order, so the third Worksheet read becomes
			// sheet index 2.
			int idx1 = 0;
			Iterator<String> iterator1 = reader.childElements().iterator();

			while (iterator1.hasNext()) {
				String strName = iterator1.next();
				// the document properties unless the book reads none (setDocPropParsing), as the package readers
				if (strName.equalsIgnoreCase("DocumentProperties") && workbook.docPropParsing) {
					readDocumentProperties(reader);
				} else if (strName.equalsIgnoreCase("CustomDocumentProperties") && workbook.docPropParsing) {
					readCustomProperties(reader);
				} else if (strName.equalsIgnoreCase("Styles")) {
					readStyles(reader);
				} else if (strName.equalsIgnoreCase("Worksheet")) {
					// The post-increment gives this worksheet the current count and moves the
					// count on for the next one.
					readWorksheet(reader, idx1++);
				} else if (strName.equalsIgnoreCase("Names")) {
					//Defined Names
					readNames(reader, -1);
				} else if (strName.equalsIgnoreCase("ExcelWorkbook")) {
					readExcelWorkbook(reader);

				}
			}
			// the sheet the window shows (ActiveSheet, read before the sheets) is the active one
			int tab = workbook.getWindowInfo().selectedTab;
			// A selected tab beyond the sheets actually read is left unapplied instead of asking
			// for a missing sheet.
			if (tab < workbook.getSheetCount())
				DrawingContainer.forWorkbook(workbook).setActiveSheet(workbook.getSheet(tab));

		} catch (Exception ex) {
			// An exception lands here before the deferred formulas and finishLoad, so a failed
			// read leaves the formulas unevaluated and the load unfinished.
			throw new java.io.IOException(ex);
		}

		// Runs after the loop on purpose: by now every sheet and defined name a formula may refer
		// to has been created.
		applyDeferredFormulas();
		// the settings read into the model are where the book settles them from after a read
		for (int i = 0; i < workbook.getSheetCount(); i++)
			workbook.getSheet(i).storeFileState();
		// as the other readers end: blank cells dropped when the book reads none (setIgnoreEmptyCellsInParsing)
		book.finishLoad();
	}

	/**
	 * Holds each defined name with its RefersTo text. The LinkedHashMap makes names evaluate in
	 * the order they were read, and each DefinedName object is its own key.
	 */
	private HashMap<DefinedName, String> pendingNames = new java.util.LinkedHashMap<DefinedName, String>(0);
	/**
	 * Maps "sheet,row,col" to a cell's formula text. For an array formula the key also carries
	 * ",lastRow,lastCol". Being a plain HashMap, it is evaluated in no fixed order.
	 */
	private HashMap<String, String> pendingCellFormulas = new HashMap<String, String>(0);
	/**
	 * Each entry is the array readDataValidation builds: {validation, formula1, formula2, sheet,
	 * row, col}. applyDeferredFormulas reads the parts back by these positions.
	 */
	private List<Object[]> pendingValidations = new ArrayList<Object[]>(0);

	/**
	 * Makes three passes in a fixed order: defined names first, then validation formulas, then
	 * cell formulas. Each formula that throws is printed and skipped, so the remaining ones are
	 * still evaluated.
	 */
	private void applyDeferredFormulas() {
		// A one-element array starting at -1, handed to every evaluate call in this method.
		short[] extRef = { -1 };
		Workbook book = workbook;
		FormulaEvaluator calcEngine = book.getCalcEngine();
		Sheet2 sheetParser = book.getSheetParser();
		ParseOptions parseOpt = sheetParser.parseOptions(0x20000000);

		Iterator<Map.Entry<String, String>> it;
		Iterator<Map.Entry<DefinedName, String>> names = pendingNames.entrySet().iterator();

		while (names.hasNext()) {
			Map.Entry<DefinedName, String> pairs = names.next();
			String formuStr = pairs.getValue();

			DefinedName table = pairs.getKey();

			CellAnchor result = null;

			try {
				// The file may write a leading "=", for example "=Sheet1!R1C1", which the lexer is
				// given without it.
				if (formuStr.startsWith("=")) {
					formuStr = formuStr.substring(1);
				}
				// Text with a broken reference in it, such as "Sheet1!#REF!", is replaced whole by
				// "#REF!". The name then holds that error instead of a reference the parser would
				// reject.
				if (formuStr.indexOf("!#REF") != -1 || formuStr.indexOf("#REF!,") != -1) {
					formuStr = "#REF!";
				}

				Lexer lexer = sheetParser.createLexer(formuStr);
				// Evaluated at row 0, column 0 of the name's scope sheet, which is null for a
				// book-level name.
				result = calcEngine.evaluate(lexer, book, table.sheet, 0, 0, 4198400 | 0x4000, extRef, parseOpt, true);
				table.setValue(result);
				sheetParser.releaseLexer(lexer);
			} catch (Exception e) {
				System.out.println("Formula Before:" + formuStr);
			}
		}

		for (Object[] v : pendingValidations) {
			DataValidation dv = (DataValidation) v[0];
			try {
				// Missing formulas stay null. Each present one is parsed against the sheet and the
				// top-left cell of the validation's first range.
				dv.formula1 = v[1] != null ? parseFormulaValue((String) v[1], (SheetModel) v[3], (Integer) v[4], (Integer) v[5]) : null;
				dv.formula2 = v[2] != null ? parseFormulaValue((String) v[2], (SheetModel) v[3], (Integer) v[4], (Integer) v[5]) : null;
			} catch (Exception e) {
				System.out.println("Formula Before:" + v[1]);
			}
		}

		it = pendingCellFormulas.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();

			String nameStr = pairs.getKey();
			String formuStr = pairs.getValue();
			// For example "1,4,2" is a formula at sheet 1, row 4, column 2, and "1,4,2,6,2" is an
			// array formula over rows 4 to 6 of column 2.
			String[] vals = nameStr.split(",");
			int sheetNumber = Integer.parseInt(vals[0]);
			int row = Integer.parseInt(vals[1]);
			int col = Integer.parseInt(vals[2]);

			SheetModel sheet = (SheetModel) book.getSheet(sheetNumber);
			CellAnchor result = null;

			try {
				if (formuStr.startsWith("=")) {
					formuStr = formuStr.substring(1);
				}

				if (formuStr.indexOf("!#REF") != -1 || formuStr.indexOf("#REF!,") != -1) {
					formuStr = "#REF!";
				}

				// An array formula is written over its whole range as ArrayFormula text with its
				// "=" restored; it is not evaluated in this pass.
				if (vals.length > 3) {
					sheet.writeRangeText(null, row, col, Integer.parseInt(vals[3]), Integer.parseInt(vals[4]), new com.selnotia.core.ArrayFormula("=" + formuStr));
					continue;
				}
				Lexer lexer = sheetParser.createLexer(formuStr);
				try {
					// A normal formula is evaluated at its own cell, so relative references
					// resolve from there; setFormula2 then stores the result.
					result = calcEngine.evaluate(lexer, book, sheet, row, col, 12288, extRef, parseOpt, true);
					sheet.setFormula2(row, col, result);
				} finally {
					sheetParser.releaseLexer(lexer);
				}
			} catch (Exception e) {
				System.out.println("Formula Before:" + formuStr);
			}
		}

	}

	/**
	 * The last cell of an array formula's range (ss:ArrayRange, in R1C1: RC:R[2]C, or R1C4:R3C4), as "row,col", from the
	 * formula's cell at row and col.
	 */
	private static String lastOfArrayRange(String range, int row, int col) {
		// Only the last R…C… pair at the end of the trimmed text is taken. At row 3, col 1,
		// "RC:R[2]C" gives "5,1" and "R1C4:R3C4" gives "2,3". Text that does not match yields the
		// formula's own cell, which makes a one-cell range.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("R(\\[-?\\d+\\]|\\d+)?C(\\[-?\\d+\\]|\\d+)?$").matcher(range.trim());
		if (!m.find())
			return row + "," + col;
		return r1c1(m.group(1), row) + "," + r1c1(m.group(2), col);
	}

	/** A row or column of R1C1: [n] from at, n itself (from 1), none at. */
	private static int r1c1(String part, int at) {
		// "[n]" is an offset from at, so "[-1]" at 5 gives 4. A plain number is 1-based and
		// becomes 0-based, so "3" gives 2.
		return part == null ? at : part.startsWith("[") ? at + Integer.parseInt(part.substring(1, part.length() - 1)) : Integer.parseInt(part) - 1;
	}

	/**
	 * Collects the window geometry first and applies it once, after the loop. Protection,
	 * calculation and scroll-bar settings are written to the book as soon as they are met.
	 */
	private void readExcelWorkbook(com.selnotia.xml.XmlReaderWrapper reader) throws XmlException {
		int idx1 = 0;

		int size1 = 0;
		int mode = 0;
		int unitX = 0;
		int unitY = 0;
		int x1 = 0;
		int y1 = 0;

		// The tab ratio used when TabRatio is missing or 0.
		double window = 0.6;
		idx1 = 0;
		// Workbook tabs count as shown unless a HideWorkbookTabs element appears; only its
		// presence is checked, never its value.
		short tabs = 1;

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String strName = iterator1.next();
			if (strName.equalsIgnoreCase("SupBook")) {
				readSupBook(reader);
			} else if (strName.equalsIgnoreCase("ActiveSheet")) {
				idx1 = reader.intValue();
			} else if (strName.equalsIgnoreCase("FirstVisibleSheet")) {
				mode = reader.intValue();
			} else if (strName.equalsIgnoreCase("WindowTopX")) {
				unitX = reader.intValue();
			} else if (strName.equalsIgnoreCase("WindowTopY")) {
				unitY = reader.intValue();
			} else if (strName.equalsIgnoreCase("WindowWidth")) {
				x1 = reader.intValue();
			} else if (strName.equalsIgnoreCase("WindowHeight")) {
				y1 = reader.intValue();
			} else if (strName.equalsIgnoreCase("TabRatio")) {
				size1 = reader.intValue();
			} else if (strName.equalsIgnoreCase("HideWorkbookTabs")) {
				tabs = 0;
			} else if (strName.equalsIgnoreCase("HideHorizontalScrollBar")) {
				workbook.getWindowInfo().horizontalScroll = 0;
			} else if (strName.equalsIgnoreCase("HideVerticalScrollBar")) {
				workbook.getWindowInfo().verticalScroll = 0;
			} else if (strName.equalsIgnoreCase("ProtectStructure") || strName.equalsIgnoreCase("ProtectWindows")) {
				// ProtectStructure and ProtectWindows each contribute their own bit to the book's
				// flags.
				int flag = strName.equalsIgnoreCase("ProtectStructure") ? 0x80000000 : 0x40000000;
				// Only a value of "True" sets the bit. "False" or any other text leaves the flags
				// as they were.
				if (reader.stringValue().trim().equalsIgnoreCase("True")) {
					workbook.setProtection(true, null, workbook.getFlags() | flag);
					workbook.setFlags(workbook.getFlags() | flag);
				}
			} else if (strName.equalsIgnoreCase("Iteration")) {
				// The presence of Iteration turns iterative calculation on; its text is not read.
				workbook.setIterationEnabled(true);
			} else if (strName.equalsIgnoreCase("MaxIterations")) {
				workbook.setIterationCount(reader.intValue());
			} else if (strName.equalsIgnoreCase("MaxChange")) {
				workbook.setIterationDelta(Double.parseDouble(reader.stringValue()));
			}
		}
		// where afterLoad takes the calculation settings from
		workbook.storeCalcSettings();

		// When the file gives neither WindowWidth nor WindowHeight, setWindow is not called, so
		// the ActiveSheet, FirstVisibleSheet and TabRatio read here are not applied either.
		if (x1 != 0 || y1 != 0) {
			// Right and bottom come from origin plus size: WindowTopX 120 with WindowWidth 15000
			// gives 120 to 15120. TabRatio is in thousandths, so 600 becomes 0.6.
			workbook.getWindowInfo().setWindow(unitX, unitY, x1 + unitX, y1 + unitY, idx1, mode, idx1, size1 != 0 ? size1 / 1000.0 : window, false, false, tabs, null);
		}

	}

	private void readSupBook(com.selnotia.xml.XmlReaderWrapper reader) throws XmlException {
		// The external book is registered before its children are read. It therefore exists even
		// when Path is missing, in which case its file name is empty.
		ExternalBook setting = workbook.getCalcEngine().addExternalBook(workbook, (short) 11, false);
		String filename = "";
		ArrayList<String> children = new ArrayList<String>();

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String strName = iterator1.next();
			if (strName.equalsIgnoreCase("Path")) {
				filename = reader.elementText();
			} else if (strName.equalsIgnoreCase("SheetName")) {
				children.add(reader.elementText());
			}
		}

		// The SheetName values are copied into an array in document order.
		int size = children.size();
		String[] sheetNames = new String[size];
		for (int i = 0; i < size; i++) {
			sheetNames[i] = children.get(i);
		}

		setting.setReference(false, false, filename, sheetNames);
	}

	/**
	 * sheetIdx is -1 for book-level names and the sheet's number for names inside a Worksheet.
	 * Child elements other than NamedRange are skipped.
	 */
	private void readNames(com.selnotia.xml.XmlReaderWrapper reader, int sheetIdx) throws BookException, XmlException {

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String strName = iterator1.next();
			if (strName.equalsIgnoreCase("NamedRange")) {
				readNamedRange(reader, sheetIdx);
			}
		}
	}

	/**
	 * Creates the DefinedName at once but only queues its RefersTo text. applyDeferredFormulas
	 * parses it later, once every name and sheet exists.
	 */
	private void readNamedRange(com.selnotia.xml.XmlReaderWrapper reader, int sheetIdx) throws BookException, XmlException {
		Workbook book = workbook;

		boolean hidden = false;
		String name = null;

		String refersTo = "";

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Hidden")) {
				hidden = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Name")) {
				name = reader.stringValue();
			} else if (key.equalsIgnoreCase("RefersTo")) {
				refersTo = reader.stringValue();

				// Only one leading "=" is removed.
				if (refersTo.charAt(0) == '=') {
					refersTo = refersTo.substring(1);
				}
			}
		}

		SheetModel sheetfrom = (sheetIdx != -1) ? (SheetModel) book.getSheet(sheetIdx) : null;
		SheetModel sheetScope = null;
		if (sheetIdx != -1) {
			sheetScope = (SheetModel) book.getSheet(sheetIdx);
		}

		// Asks for the name at index getNameCount(), one past the last existing index, so each
		// NamedRange read gets a new slot.
		DefinedName table = book.getOrCreateTable(book.getNameCount());

		table.setName(name);
		// Null for a book-level name. applyDeferredFormulas evaluates the name against this same
		// sheet.
		table.sheet = (SheetImpl) sheetScope;
		table.setHidden(hidden);
		// read once every name and sheet is, as the cells' formulas are: read before, Aa=Bb*2 made a second Bb and
		// Sheet1:Sheet2!A1 made names of the sheets
		pendingNames.put(table, refersTo);


	}

	/**
	 * A date as the file writes it: a cell's the time it shows, with its milliseconds (tried first: the form without
	 * them reads the seconds and stops), a document's (utc) in UTC, as its Z says.
	 */
	private Date parseDate(String dateStr, boolean utc) {
		// Stays null when neither pattern parses. Both stack traces are printed, and the caller
		// receives null.
		Date date = null;
		// A cell's date is read in the JVM's default zone and a document's in UTC. So the same
		// text yields different instants depending on utc.
		java.util.TimeZone zone = utc ? java.util.TimeZone.getTimeZone("UTC") : java.util.TimeZone.getDefault();
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			df.setTimeZone(zone);
			date = df.parse(dateStr);
		} catch (Throwable th) {
			try {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				df.setTimeZone(zone);
				date = df.parse(dateStr);
			} catch (Throwable th2) {
				th2.printStackTrace();
				th.printStackTrace();
			}
		}
		return date;
	}

	/** Each custom document property: its element's name (_xHHHH_ a character), its value of the type dt:dt names. */
	private void readCustomProperties(com.selnotia.xml.XmlReaderWrapper reader) throws XmlException {
		// Each child element is one property. Its name is decoded, its type comes from its dt
		// attribute, and its text becomes a value of that type.
		Iterator<String> names = reader.childElements().iterator();
		while (names.hasNext()) {
			// Each _xHHHH_ escape becomes the character with that hex code, so "My_x0020_Prop"
			// becomes "My Prop".
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(names.next());
			StringBuffer name = new StringBuffer();
			while (m.find())
				m.appendReplacement(name, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
			m.appendTail(name);
			// A property with no dt attribute keeps its text as a String.
			String type = "string";
			Iterator<String> attributes = reader.attributeNames().iterator();
			while (attributes.hasNext())
				if (attributes.next().equalsIgnoreCase("dt"))
					type = reader.stringValue();
			String text = reader.stringValue();
			// "boolean" is true for "1" or "true" in any case. "int"/"i4" and
			// "float"/"number"/"r8" parse the trimmed text, and bad text throws
			// NumberFormatException, which read wraps. A "dateTime…" type is read as UTC and may
			// come out null.
			workbook.getCustomProperties().setPropertyValue(name.toString(), type.equals("boolean") ? (Object) Boolean.valueOf(text.trim().equals("1") || Boolean.parseBoolean(text.trim()))
					: type.equals("int") || type.equals("i4") ? (Object) Integer.valueOf(text.trim())
					: type.equals("float") || type.equals("number") || type.equals("r8") ? (Object) Double.valueOf(text.trim())
					: type.startsWith("dateTime") ? (Object) parseDate(text, true) : text);
		}
	}

	private void readDocumentProperties(com.selnotia.xml.XmlReaderWrapper reader) throws XmlException {
		// Copies the known elements into the book's built-in properties; unknown elements are
		// skipped. All dates are read as UTC.
		com.selnotia.encryption.BuiltInPropertySet props = workbook.getDocCache();

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();

			if (key.equalsIgnoreCase("Author")) {
				props.setAuthor(reader.stringValue());
			} else if (key.equalsIgnoreCase("LastAuthor")) {
				props.setLastAuthor(reader.stringValue());
			} else if (key.equalsIgnoreCase("Created")) {
				String created = reader.stringValue();
				props.setCreationDate(parseDate(created, true));
			} else if (key.equalsIgnoreCase("LastSaveDate")) {
				// LastSaveDate and LastSaved both set the same property, so whichever comes later
				// in the document wins.
				props.setLastSaveDate(parseDate(reader.stringValue(), true));
			} else if (key.equalsIgnoreCase("LastSaved")) {
				props.setLastSaveDate(parseDate(reader.stringValue(), true));
			} else if (key.equalsIgnoreCase("LastPrinted")) {
				props.setLastPrinted(parseDate(reader.stringValue(), true));
			} else if (key.equalsIgnoreCase("Version")) {
				props.appVersion = reader.stringValue();
			} else if (key.equalsIgnoreCase("Title")) {
				props.setTitle(reader.stringValue());
			} else if (key.equalsIgnoreCase("Subject")) {
				props.setSubject(reader.stringValue());
			} else if (key.equalsIgnoreCase("Keywords")) {
				props.setKeywords(reader.stringValue());
			} else if (key.equalsIgnoreCase("Description")) {
				// The file's Description goes into the comments property.
				props.setComments(reader.stringValue());
			} else if (key.equalsIgnoreCase("Category")) {
				props.setCategory(reader.stringValue());
			} else if (key.equalsIgnoreCase("Manager")) {
				props.setManager(reader.stringValue());
			} else if (key.equalsIgnoreCase("Company")) {
				props.setCompany(reader.stringValue());
			}
		}

	}

	/**
	 * Reads every Style element into stylesById. The Default style's font then becomes the book's
	 * standard font.
	 */
	private void readStyles(com.selnotia.xml.XmlReaderWrapper reader) throws XmlException {
		// A cell or column without a StyleID uses the key "none", so that key is mapped to the
		// book's first style before any Style is read.
		stylesById.put("none", workbook.getStyleAt(0));

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String strName = iterator1.next();
			if (strName.equalsIgnoreCase("Style")) {
				readStyle(reader);
			}
		}

		// If the document has no style with ID "Default", the standard font is left unchanged.
		CellFormat defaultStyle = stylesById.get("Default");
		if (defaultStyle != null) {
			FontProperties defaultFont = defaultStyle.styleInfo;
			workbook.setStandardFont(defaultFont.name, defaultFont.getSize(), 1);
		}

	}

	/**
	 * Filled by readStyle in document order. A later Style with the same ID replaces the earlier
	 * one.
	 */
	private HashMap<String, CellFormat> stylesById = new HashMap<String, CellFormat>();

	/** The style of an id, the book's first where the file defines none. */
	private CellFormat styleOf(String id) {
		CellFormat sp = stylesById.get(id);
		return sp != null ? sp : workbook.getStyleAt(0);
	}

	/**
	 * Builds a new CellFormat from its parent or the default format. The Style's child elements
	 * then overwrite parts of it, and it is stored under its ID.
	 */
	private void readStyle(com.selnotia.xml.XmlReaderWrapper reader) throws XmlException {
		String currId = null;
		CellFormat parent = null;

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("ID")) {
				currId = reader.stringValue();
			} else if (key.equalsIgnoreCase("Parent")) {
				// Only styles already read can be found as parents. An unknown Parent gives null,
				// and the style then starts from the book's default format.
				parent = stylesById.get(reader.stringValue());
			} else if (key.equalsIgnoreCase("Name")) {
				// The style's Name is read but not kept.
				reader.stringValue();
			}
		}
		CellFormat currStyle = new CellFormat();
		// a style takes what its parent (a named style, as the spreadsheet writes them) has, and changes what it gives
		currStyle.copyValues(parent != null ? parent : workbook.getDefaultFormat(), workbook.getCopyContext());
		Iterator<String> iterator2 = reader.childElements().iterator();

		while (iterator2.hasNext()) {
			String key = iterator2.next();

			if (key.equalsIgnoreCase("Alignment")) {
				readAlignment(reader, currStyle);
			} else if (key.equalsIgnoreCase("Font")) {
				readFont(reader, currStyle);
			} else if (key.equalsIgnoreCase("Interior")) {
				readInterior(reader, currStyle);
			} else if (key.equalsIgnoreCase("NumberFormat")) {
				readNumberFormat(reader, currStyle);
			} else if (key.equalsIgnoreCase("Protection")) {
				readProtection(reader, currStyle);
			} else if (key.equalsIgnoreCase("Borders")) {
				readBorders(reader, currStyle);
			}
		}
		// A Style without an ID is stored under the null key, which a HashMap accepts.
		stylesById.put(currId, currStyle);
	}

	/**
	 * Each attribute overwrites one part of the style's alignment. Because Rotate and VerticalText
	 * both set orientation, the later of the two wins.
	 */
	private void readAlignment(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();

			if (key.equalsIgnoreCase("Rotate")) {
				// Rotate is truncated to a short, so 45.7 becomes 45.
				style.orientation = (short) reader.doubleValue();
			} else if (key.equalsIgnoreCase("WrapText")) {
				style.wrapText = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Indent")) {
				style.setIndent(reader.intValue());
			} else if (key.equalsIgnoreCase("ReadingOrder")) {
				style.hAlign = (short) Enum.valueOf(ReadingOrder.class, reader.stringValue()).ordinal();
			} else if (key.equalsIgnoreCase("ShrinkToFit")) {
				style.shrinkToFit = reader.booleanValue();
			} else if (key.equalsIgnoreCase("VerticalText")) {
				// VerticalText sets orientation to 91 whatever its value is.
				style.orientation = 91;
			} else if (key.equalsIgnoreCase("Horizontal")) {
				style.setHorizontal((short) horizontalAlignments.get(reader.stringValue()).ordinal());
			} else if (key.equalsIgnoreCase("Vertical")) {
				style.fontIndex = (short) verticalAlignments.get(reader.stringValue()).ordinal();
			}

			// Set inside the loop, so any attribute marks the alignment as applied. An Alignment
			// element with no attributes leaves the flag as it was.
			style.applyAlignment = true;
		}
	}

	/** A color given by its index in the book's palette (as TabColorIndex gives it), else as parseColor reads it. */
	private com.selnotia.format.ColorRecord parseColorIndex(String value) {
		// "3" gives palette color 3 with index 3. Text that is not an integer, such as "#FF0000",
		// throws NumberFormatException and goes to parseColor instead.
		try {
			int index = Integer.parseInt(value.trim());
			return new com.selnotia.format.ColorRecord(workbook.getPalette().getColor(index), index);
		} catch (NumberFormatException e) {
			return parseColor(value);
		}
	}

	/**
	 * Text after a "#" is read as hex RGB, so "#FF0000" gives 0xFF0000; anything else is looked up
	 * by name in ColorNames. The record keeps the opaque RGB together with the palette index found
	 * for it.
	 */
	private com.selnotia.format.ColorRecord parseColor(String colorStr) {
		Color c = new Color(0);

		com.selnotia.format.ColorRecord color = null;

		// #FFFFFF
		int idx1 = colorStr.indexOf("#");
		if (idx1 != -1) {
			String t1 = colorStr.substring(idx1 + 1);
			c = new Color(Integer.valueOf(t1, 16).intValue());
		} else {
			c = ColorNames.lookup(colorStr);
		}

		color = new com.selnotia.format.ColorRecord(c.getRGB(), workbook.getPalette().findColorIndex(c.getRGB(), 8));

		return color;
	}

	/**
	 * Starts from a copy of the style's current font, so a Font element changes only the
	 * attributes it gives. registerFont returns the book's font that the style then uses.
	 */
	private void readFont(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {
		FontProperties def = style.styleInfo;
		FontProperties font = new FontProperties((Sheet2) null);
		font.copyFrom(def);

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Bold")) {
				boolean bold = reader.booleanValue();
				font.setBold(bold);
			} else if (key.equalsIgnoreCase("Color")) {
				font.setColor(parseColor(reader.stringValue()));
			} else if (key.equalsIgnoreCase("FontName")) {
				font.setName(reader.stringValue());
			} else if (key.equalsIgnoreCase("Italic")) {
				font.setItalic(reader.booleanValue());
			} else if (key.equalsIgnoreCase("Outline")) {
				font.outline = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Shadow")) {
				font.shadow = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Size")) {
				// Points become twentieths of a point: 11 gives 220 and 10.5 gives 210.
				font.setSize((short) (Double.valueOf(reader.stringValue()).doubleValue() * 20));
			} else if (key.equalsIgnoreCase("StrikeThrough")) {
				font.strikeout = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Underline")) {
				// Any nonzero code turns underline on, and the code itself is kept as the
				// underline style.
				int u = parseUnderline(reader.stringValue());
				font.underline = u != 0;
				font.underlineStyle = u;
			} else if (key.equalsIgnoreCase("VerticalAlign")) {
				String vl = reader.stringValue();
				// Only the exact texts "Subscript" and "Superscript" change anything; other values
				// leave both flags as they were.
				if (vl.equals("Subscript")) {
					font.subscript = true;
				} else if (vl.equals("Superscript")) {
					font.superscript = true;
				}

			}
		}

		style.setFont(workbook.registerFont(font));

		style.applyFont = true;

	}

	/**
	 * Null, "None" and any text not listed give 0, which is no underline.
	 */
	private int parseUnderline(String str) {
		if (str == null) {
			return 0;
		}

		if (str.equalsIgnoreCase("Double")) {
			return 2;
		} else if (str.equalsIgnoreCase("Single")) {
			return 1;
		} else if (str.equalsIgnoreCase("SingleAccounting")) {
			return 33;
		} else if (str.equalsIgnoreCase("DoubleAccounting")) {
			return 34;
		} else if (str.equalsIgnoreCase("None")) {
			return 0;
		}

		return 0;
	}

	/**
	 * Reads the fill colors and pattern, then sets them together with setFill. Colors missing from
	 * the element default to ColorRecord(0).
	 */
	private void readInterior(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {
		boolean didRead = false;

		com.selnotia.format.ColorRecord foreColor = new com.selnotia.format.ColorRecord(0);
		com.selnotia.format.ColorRecord backColor = new com.selnotia.format.ColorRecord(0);

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			didRead = true;

			String key = iterator1.next();
			if (key.equalsIgnoreCase("Color")) {
				foreColor = parseColor(reader.stringValue());
			} else if (key.equalsIgnoreCase("PatternColor")) {
				backColor = parseColor(reader.stringValue());
			} else if (key.equalsIgnoreCase("Pattern")) {
				// The pattern code is the name's position in patternNames, so "Gray50" gives 2 and
				// an unknown name gives -1. It is kept in style.borderStyle and passed to setFill
				// from there.
				style.borderStyle = (byte) Arrays.asList(patternNames).indexOf(reader.stringValue());
			}
		}

		// An Interior element with no attributes leaves the style's fill untouched.
		if (!didRead) {
			return;
		}

		style.setFill(style.borderStyle, foreColor, backColor);
		style.applyFill = true;
	}

	private void readNumberFormat(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {
		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Format")) {
				String format = reader.stringValue();
				// Named formats are translated to format codes, so "Percent" becomes "0.00%". Any
				// other text is compiled as a format code exactly as written.
				if (numberFormats.containsKey(format)) {
					format = numberFormats.get(format);
				}

				com.selnotia.formula.FormatCode formatImpl = new com.selnotia.formula.FormatCode(0, false);

				style.applyNumberFormat = true;

				com.selnotia.core.ParseOptions parseOpt = workbook.getSheetParser().parseOptions(1073741825);
				com.selnotia.core.Lexer lexer = new com.selnotia.core.Lexer(workbook.getSheetParser(), new com.selnotia.core.ArrayFormula(format));
				formatImpl.compile(workbook.getSheetParser(), lexer, null, parseOpt);

				// The compiled format is registered with the book, and the style uses what
				// registerNumberFormat returns.
				style.setFormat(workbook.registerNumberFormat(formatImpl));
			}
		}

	}

	private void readProtection(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {
		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Protected")) {
				style.locked = reader.booleanValue();
			} else if (key.equalsIgnoreCase("HideFormula")) {
				style.hidden = reader.booleanValue();
			}
		}

	}

	private void readBorders(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {
		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String strName = iterator1.next();
			if (strName.equalsIgnoreCase("Border")) {
				readBorder(reader, style);
			}
		}

	}

	/**
	 * Defaults: no LineStyle means "None", no Weight means "0", and no Color means ColorRecord(0).
	 * Each attribute present overrides its default.
	 */
	private void readBorder(com.selnotia.xml.XmlReaderWrapper reader, CellFormat style) throws XmlException {
		String position = "";
		String borderStyle = "None";
		String weight = "0";
		com.selnotia.format.ColorRecord color = new com.selnotia.format.ColorRecord(0);

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Position")) {
				position = reader.stringValue();
			} else if (key.equalsIgnoreCase("Color")) {
				color = parseColor(reader.stringValue());
			} else if (key.equalsIgnoreCase("LineStyle")) {
				borderStyle = reader.stringValue();
			} else if (key.equalsIgnoreCase("Weight")) {
				weight = reader.stringValue();
			}
		}

		int idx = Arrays.asList(borderPositions).indexOf(position);

		com.selnotia.draw.BorderSet border = style.extraProps;
		// Set before the position is checked, so a Border with an unknown Position still marks the
		// borders as applied.
		style.applyBorder = true;

		BorderLineStyle line = resolveBorderStyle(borderStyle, weight);

		if (position.equalsIgnoreCase("Left")) {
			border.leftStyle = (byte) line.ordinal();
			border.leftColor = CellFormat.color(color);
		} else if (position.equalsIgnoreCase("Top")) {
			border.topStyle = (byte) line.ordinal();
			border.topColor = CellFormat.color(color);
		} else if (position.equalsIgnoreCase("Bottom")) {
			border.bottomStyle = (byte) line.ordinal();
			border.bottomColor = CellFormat.color(color);
		} else if (position.equalsIgnoreCase("Right")) {
			border.rightStyle = (byte) line.ordinal();
			border.rightColor = CellFormat.color(color);
		} else if (position.equalsIgnoreCase("DiagonalLeft") || position.equalsIgnoreCase("DiagonalRight")) {
			border.diagStyle = (byte) line.ordinal();
			border.diagColor = CellFormat.color(color);
			// The |= means a style given both DiagonalLeft and DiagonalRight keeps both
			// directions. They share one diagonal style and color, and the later Border sets them.
			border.diagDown |= position.equalsIgnoreCase("DiagonalLeft");
			border.diagUp |= position.equalsIgnoreCase("DiagonalRight");
		}

	}

	/**
	 * A nonzero Weight is put in front of the LineStyle before the lookup. "Continuous" with
	 * Weight "1" becomes "1 Continuous", index 1, Thin. With no Weight, "Continuous" alone is
	 * index 7, Hair.
	 */
	private BorderLineStyle resolveBorderStyle(String borderStyle, String weight) {
		if (!weight.equals("0")) {
			borderStyle = weight + " " + borderStyle;
		}
		int index = Arrays.asList(borderStyleNames).indexOf(borderStyle);
		// "None" is at index 0 and an unknown name gives -1; both return None.
		if (index <= 0) {
			return BorderLineStyle.None;
		}

		return BorderLineStyle.values()[index];
	}

	/**
	 * The worksheet's Name attribute picks or creates its sheet. Child sections are then read into
	 * it, and protection is applied last so that WorksheetOptions can change the allowed actions
	 * first.
	 */
	private void readWorksheet(com.selnotia.xml.XmlReaderWrapper reader, int sheetIdx) throws XmlException, BookException {
		// Until the Name attribute is read, this is sheet 0. A RightToLeft attribute placed before
		// Name therefore goes to sheet 0.
		SheetModel sheet = (SheetModel) workbook.getSheet(0);

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Name")) {
				String sheetName = reader.stringValue();

				int count = workbook.sheetCountValue();
				// Sheet 0 of a book whose first sheet is still named "Sheet1" reuses that sheet.
				// Otherwise one sheet is added, so with 1 sheet, worksheet index 1 grows the book
				// to 2.
				if (sheetIdx + 1 > count || !workbook.getSheet(0).getName().equals("Sheet1")) {
					workbook.resizeSheets(count + 1);
				}

				sheet = (SheetModel) workbook.getSheet(sheetIdx);

				sheet.setName(sheetName);
			} else if (key.equalsIgnoreCase("RightToLeft")) {
				sheet.getDefaultView().rightToLeft = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Protected")) {
				protectedSheet = reader.booleanValue();
			}
		}
		// what the sheet's protection allows unless its options say otherwise: selecting cells, objects and scenarios
		protectionFlags = 0x4403;

		Iterator<String> iterator2 = reader.childElements().iterator();

		while (iterator2.hasNext()) {
			String strName = iterator2.next();
			if (strName.equalsIgnoreCase("Table")) {
				readTable(reader, sheet);
			} else if (strName.equalsIgnoreCase("Names")) {
				//Worksheet-level names
				readNames(reader, sheet.getSheetNumber());
			} else if (strName.equalsIgnoreCase("WorksheetOptions")) {
				readWorksheetOptions(reader, sheet);
			} else if (strName.equalsIgnoreCase("PageBreaks")) {
				readPageBreaks(reader, sheet);
			} else if (strName.equalsIgnoreCase("DataValidation")) {
				readDataValidation(reader, sheet);
			} else if (strName.equalsIgnoreCase("ConditionalFormatting")) {
				readConditionalFormatting(reader, sheet);
			}
		}
		// The flag is reset after use, so the next worksheet starts unprotected unless it sets
		// Protected itself.
		if (protectedSheet) {
			sheet.setProtection(true, null, protectionFlags);
			protectedSheet = false;
		}

	}

	/** The sheet read is protected (ss:Protected), allowing what protectionFlags holds (WorkBook.sheetProtectionAllow...). */
	private boolean protectedSheet;
	/**
	 * Reset to the default allowances for each worksheet. readWorksheetOptions then sets or clears
	 * its bits.
	 */
	private int protectionFlags;

	/** The options of a protected sheet by the bits of its protection flags: the first two protect, the others allow. */
	public static final String[] protectionOptionNames = { "ProtectObjects", "ProtectScenarios", "AllowFormatCells", "AllowSizeCols",
			"AllowSizeRows", "AllowInsertCols", "AllowInsertRows", "AllowInsertHyperlinks", "AllowDeleteCols", "AllowDeleteRows", null,
			"AllowSort", "AllowFilter", "AllowUsePivotTables" };

	/**
	 * Reads the table's default sizes, then its rows and columns. The last row and column index
	 * read are carried along, so elements without an Index follow the one before them.
	 */
	private void readTable(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		int idx1 = 0;
		int idx2 = 0;

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("DefaultRowHeight")) {
				// Points become twentieths of a point: 15 gives 300.
				sheet.setDefaultRowHeightRaw((int) (reader.doubleValue() * 20));
			} else if (key.equalsIgnoreCase("DefaultColumnWidth")) {
				// The width is rounded, truncated to whole points, converted to characters and
				// stored in 1/256 of a character. 54 points gives 72 px, then (72-5)/7 = 9.571
				// characters, then 2450.
				sheet.setDefaultColWidth((int) (toCharWidth((int) RoundUtil.round((float) reader.doubleValue(), 3, 2)) * 256));
			}
		}

		Iterator<String> iterator2 = reader.childElements().iterator();

		while (iterator2.hasNext()) {
			String key = iterator2.next();
			if (key.equalsIgnoreCase("Row")) {
				idx1 = readRow(reader, sheet, idx1);
			} else if (key.equalsIgnoreCase("Column")) {
				idx2 = readColumns(reader, sheet, idx2);
			}
		}
	}

	/**
	 * A width under one character scales linearly. For example 6 points is 8 px, and 8/12 = 0.667
	 * character.
	 */
	private double toCharWidth(double width) {
		// a width in points (as SpreadsheetML gives it) in pixels at 96 dpi
		width = width * 96 / 72;
		int digitWidth = 7;//common digit width
		if (width <= digitWidth + 5)//less than 1 character
		{
			return width / (digitWidth + 5);
		} else {
			// The 5 px of padding is taken off once and the rest is counted in 7 px digits.
			return (width - 5) / digitWidth;
		}
	}

	/**
	 * Index is 1-based. A Column without an Index follows the previous one. Span adds columns
	 * after the first, and the last column covered is returned.
	 */
	private int readColumns(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet, int idx) throws XmlException, BookException {
		boolean autofit = false;
		boolean isHidden = false;

		int findIdx = 0;
		int span = 0;

		double width = sheet.getDefaultColWidth();

		String styleStr = "none";

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Index")) {
				findIdx = 1;
				idx = reader.intValue();
				continue;
			}

			// The position moves on once, at the first attribute that is not Index. A Column with
			// no attributes at all does not move it.
			if (findIdx == 0) {
				findIdx = 1;
				idx++;
			}

			if (key.equalsIgnoreCase("Width")) {
				width = toCharWidth((int) RoundUtil.round((float) reader.doubleValue(), 3, 2)) * 256;
			} else if (key.equalsIgnoreCase("AutoFitWidth")) {
				autofit = reader.booleanValue();
			} else if (key.equalsIgnoreCase("Hidden")) {
				isHidden = reader.booleanValue();
			} else if (key.equalsIgnoreCase("StyleID")) {
				styleStr = reader.stringValue();
			} else if (key.equalsIgnoreCase("Span")) {
				span = reader.intValue();
			}
		}

		int f = idx;
		// Covers idx to idx+span inclusive, each stored 0-based. Index 3 with Span 2 sets columns
		// 2, 3 and 4 and returns 5, so the next Column without an Index lands at 0-based 5.
		for (idx += span; f <= idx; ++f) {
			CellFormat sp = stylesById.get(styleStr);
			CellFormat cellStyle = workbook.registerStyle(sp);
			sheet.setColumnFormat(f - 1, f - 1, false, (int) width, cellStyle, 0, false, isHidden);
		}

		if (autofit) {
			// After the loop f is idx+1, so f-2 is the last 0-based column just set.
			sheet.setColWidthAuto(0, f - 2, 100, f - 2, false);
		}
		return idx;

	}

	/**
	 * Sets the row's height, style and hidden state when one of them differs from the default. It
	 * then reads the row's cells and returns the last row covered, so that a following Row without
	 * an Index comes next.
	 */
	private int readRow(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet, int idx) throws XmlException, BookException {
		int findIdx = 0;

		int span = 0;

		double height = sheet.getDefaultRowHeight();

		int idx2 = 0;

		boolean isHidden = false;
		boolean isAutofit = false;

		Workbook book = workbook;

		CellFormat style = book.getNormalStyle();

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Index")) {
				findIdx = 1;
				idx = reader.intValue();
			} else if (key.equalsIgnoreCase("Height")) {
				// Height is in points and is kept in twentieths, so 15.75 gives 315.
				height = reader.doubleValue() * 20;
			} else if (key.equalsIgnoreCase("Hidden")) {
				isHidden = reader.booleanValue();
			} else if (key.equalsIgnoreCase("AutoFitHeight")) {
				isAutofit = reader.booleanValue();
			} else if (key.equalsIgnoreCase("StyleID")) {
				CellFormat sp = stylesById.get(reader.stringValue());
				style = workbook.registerStyle(sp);
			} else if (key.equalsIgnoreCase("Span")) {
				span = reader.intValue();
			}
		}

		if (findIdx == 0) {
			findIdx = 1;
			idx++;
		}

		boolean heightCustom = false;
		boolean curRc = false;

		// A row is written only when its height differs from the sheet default or its style is not
		// the normal style, or when it is hidden.
		if (heightCustom | height != sheet.getDefaultRowHeight()) {
			curRc = true;
		}

		if (heightCustom | !style.equals(book.getNormalStyle())) {
			curRc = true;
		}

		if (curRc || isHidden || idx2 != 0) {
			// idx2 is still 0 here. Both the automatic-height and default-height arguments are
			// true when the height equals the default.
			sheet.setRowHeight(idx - 1, idx - 1, isAutofit | height == sheet.getDefaultRowHeight(), height == sheet.getDefaultRowHeight(), (int) height, style, idx2, false, isHidden);
		}

		Iterator<String> iterator2 = reader.childElements().iterator();

		while (iterator2.hasNext()) {
			String key = iterator2.next();
			if (key.equalsIgnoreCase("Cell")) {
				// Each Cell returns the column it ended on, so a Cell without an Index follows the
				// previous one or the merged block before it.
				idx2 = readCell(reader, sheet, idx, idx2);
			}

		}

		// Index 4 with Span 2 returns 6, so a following Row without an Index is row 7.
		return idx + span;
	}

	/**
	 * Places a cell at its 1-based Index, or after the previous one. It applies the style, merge
	 * and hyperlink, then reads Data and Comment. A formula is queued, while a plain value is
	 * stored by its type. The return value is the last column covered.
	 */
	private int readCell(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet, int idx, int idx2) throws XmlException, BookException {
		int findIdx = 0;

		Workbook book = workbook;
		FontProperties font = null;
		String formula = null;
		String arrayRange = null;
		int mergeAcross = 0;
		int mergeDown = 0;
		String styleStr = "none";
		String href = null;
		String hrefScreenTip = null;

		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Index")) {
				findIdx = 1;
				idx2 = reader.intValue();
			} else if (key.equalsIgnoreCase("StyleID")) {
				styleStr = reader.stringValue();
			} else if (key.equalsIgnoreCase("Formula")) {
				formula = reader.stringValue();
			} else if (key.equalsIgnoreCase("ArrayRange")) {
				arrayRange = reader.stringValue();
			} else if (key.equalsIgnoreCase("MergeAcross")) {
				mergeAcross = reader.intValue();
			} else if (key.equalsIgnoreCase("MergeDown")) {
				mergeDown = reader.intValue();
			} else if (key.equalsIgnoreCase("HRef")) {
				href = reader.stringValue();
			} else if (key.equalsIgnoreCase("HRefScreenTip")) {
				hrefScreenTip = reader.stringValue();
			}
		}

		if (findIdx == 0) {
			findIdx = 1;
			idx2++;
		}

		Cell cell = sheet.getCell(idx - 1, idx2 - 1);
		if (cell == null) {
			cell = sheet.createCell(idx - 1, idx2 - 1, false, true, false);
		}

		// styleStr starts as "none", so every cell gets a style, and styleOf falls back to the
		// book's first style for unknown IDs.
		if (styleStr != null) {
			CellFormat sp = styleOf(styleStr);
			cell.setStyle(book.registerStyle(sp));
		}

		int cols = 0;
		if (mergeAcross != 0 || mergeDown != 0) {
			// The result is MergeAcross, so Index 2 with MergeAcross 3 returns 5 and the next Cell
			// without an Index is 6.
			cols = mergeCells(sheet, idx - 1, idx2 - 1, styleStr, mergeAcross, mergeDown);
		}

		if (href != null || hrefScreenTip != null) {
			setHyperlink(sheet, idx - 1, idx2 - 1, href, hrefScreenTip);
		}

		// Number is what a Data element without a Type is read as.
		CellDataType type = CellDataType.Number;
		TextBuffer textBuffer = null;

		String text = null;

		Iterator<String> iterator2 = reader.childElements().iterator();

		while (iterator2.hasNext()) {
			String key = iterator2.next();
			if (key.equalsIgnoreCase("Data")) {
				Object value = null;

				// Text with runs starts from the font of the cell's style.
				CellFormat sp = styleOf(styleStr);
				FontProperties defaultFont = sp.styleInfo;

				textBuffer = new TextBuffer("", new ParagraphMarks());
				textBuffer.paragraphs.setDefaultFont(defaultFont);

				Iterator<String> iterator3 = reader.attributeNames().iterator();

				while (iterator3.hasNext()) {
					String key2 = iterator3.next();
					if (key2.equalsIgnoreCase("Type")) {
						String currStr = reader.stringValue();
						type = Enum.valueOf(CellDataType.class, currStr);
					}
				}

				// Null when the Data element holds no text, and then no value is stored in the
				// cell.
				text = readRichText(reader, styleStr, textBuffer);
			} else if (key.equalsIgnoreCase("Comment")) {
				ClientAnchor anchor = new ClientAnchor();

				double row = idx - 1;
				double col = idx2 - 1;
				// The comment box spans one row down and two columns across from the cell.
				anchor.setBounds(row, col, row + 1, col + 2);

				com.selnotia.picture.LabelShape comment = (com.selnotia.picture.LabelShape) sheet.getShapes().addShape(ShapeFactory.INSTANCE.commentType(), anchor);
				comment.setRow((short) row);
				comment.setColumn((short) col);

				readComment(reader, comment, "none");
			}
		}

		if (formula != null) {
			// an array formula's key names the last cell of its range too
			String key = sheet.sheetIndex + "," + (idx - 1) + "," + (idx2 - 1) + (arrayRange != null ? "," + lastOfArrayRange(arrayRange, idx - 1, idx2 - 1) : "");
			// A queued formula takes the place of the Data value, which is not stored in the cell.
			pendingCellFormulas.put(key, formula);
		} else if (text != null) {
			
			switch (type) {
			case Number:
				cell.type = 1;
				cell.setNumber(Double.valueOf(text));
				break;
			case DateTime:
				Date date = parseDate(text, false);
				// Cell dates use the default time zone and are turned into a day serial.
				double dblDate = toExcelDate(date);

				cell.type = 1;
				cell.setNumber(dblDate);

				// A date cell whose style has no date format is given built-in format 22.
				if (!cell.getStyle().getFormat().isDateFormat()) {
					cell.getStyle().setFormat(book.getBuiltInFormat(22));
				}
				break;
			case Boolean:
				cell.type = 3;
				// "1" or "true" in any case is true; any other text is false.
				cell.setBoolean(text.trim().equals("1") || Boolean.parseBoolean(text.trim()));
				break;
			case Error:
				cell.type = 4;
				cell.setError(parseErrorValue(text));
				break;
			case String:
				cell.type = 2;
				cell.setText(text);
				// Text made of several runs is stored with its runs as well, replacing the plain
				// text set just before.
				if (textBuffer != null && textBuffer.getParagraphs().getCount() > 1) {
					cell.setText(textBuffer);
					cell.setMarks(textBuffer.getParagraphs());
				}
				break;
			}
		}
		// the engine's cells are made as formula cells: one given no formula holds a value
		if (!cell.hasValueFormula())
			cell.setFormula(null);

		return idx2 + cols;
	}

	/**
	 * Builds a day serial: days from year 1900 plus day of year, plus the fraction of the day. For
	 * year 1900, variant is 0, so day of year 1 at noon gives 1.5.
	 */
	private static double toExcelDate(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);

		// The time of day in milliseconds: 12:00:00.000 gives 43 200 000, and dividing by 86 400
		// 000 gives 0.5.
		int mil = (((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));
		double zeroTime = mil / (86400.0 * 1000);
		// Calling get after the sets makes the calendar recompute its fields before YEAR and
		// DAY_OF_YEAR are read.
		cal.get(Calendar.HOUR_OF_DAY);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.get(Calendar.HOUR_OF_DAY);
		int year = cal.get(Calendar.YEAR);
		// Adds one day for each leap year between 1900 and the date's year. For year 1901, variant
		// is 365, so day 1 gives 366 before the shift below.
		int variant = 365 * (year - 1900) + ((year - 1) / 4 - (year - 1) / 100 + (year - 1) / 400 - 460);
		double numberDate = cal.get(Calendar.DAY_OF_YEAR) + variant + zeroTime;

		// Serials from 60 upward gain one day, so 59 stays 59, 60 becomes 61, and 366 becomes 367.
		return numberDate >= 60 ? numberDate + 1 : numberDate;
	}

	/**
	 * Matching ignores case. Text not listed gives 3, the same code as #VALUE!.
	 */
	private int parseErrorValue(String val) {
		if (val.equalsIgnoreCase("#NULL!")) {
			return 1;
		}
		if (val.equalsIgnoreCase("#DIV/0!")) {
			return 2;
		}
		if (val.equalsIgnoreCase("#VALUE!")) {
			return 3;
		}
		if (val.equalsIgnoreCase("#REF!")) {
			return 4;
		}
		if (val.equalsIgnoreCase("#NAME?")) {
			return 5;
		}
		if (val.equalsIgnoreCase("#NUM!")) {
			return 6;
		}
		if (val.equalsIgnoreCase("#N/A")) {
			return 7;
		}
		return 3;
	}

	/**
	 * cols and rows are MergeAcross and MergeDown. Every cell in the block is created if missing,
	 * as a value cell, and given the block's style. cols is returned so the caller can skip the
	 * merged columns.
	 */
	private int mergeCells(SheetModel sheet, int idx, int idx2, String styleStr, int cols, int rows) {
		if (cols != 0 || rows != 0) {
			CellFormat sp = stylesById.get(styleStr);
			CellFormat style = workbook.registerStyle(sp);

			Cell c = null;
			for (int i = idx; i <= idx + rows; ++i) {
				for (int j = idx2; j <= idx2 + cols; ++j) {
					c = sheet.getCell(i, j);
					if (c == null) {
						c = sheet.createCell(i, j, false, true, false);
						c.setFormula(null);
					}
					c.setStyle(style);
				}
			}
			// merged after the cells take their style, which merging marks as merged
			sheet.mergeCells(idx, idx2, idx + rows, idx2 + cols, false);
		}

		return cols;
	}

	/**
	 * Decides the link's subtype from the shape of href, then adds the link to the one cell. A
	 * screen tip with no href, or an empty href, adds nothing.
	 */
	private void setHyperlink(SheetModel sheet, int idx, int idx2, String href, String hrefScreenTip) throws BookException {
		int subtype = -1;
		if (href != null && href.length() > 0) {
			boolean valid = true;
			try {
				String strAddr = href;
				// A leading "#" marks a place inside this book and is removed before parsing.
				if (href.startsWith("#")) {
					strAddr = href.substring(1);
				}
				// With a "!", only the part after it is parsed as the address, so "Sheet1!A1"
				// parses "A1". The part before it is not used.
				int sepIdx = strAddr.indexOf("!");
				if (sepIdx != -1) {
					String bookName = strAddr.substring(0, sepIdx);
					String sheetName = strAddr.substring(sepIdx + 1);
					HyperlinkParser linkParser = new HyperlinkParser();
					linkParser.parse(sheetName);
				} else {
					HyperlinkParser linkParser = new HyperlinkParser();
					linkParser.parse(strAddr);
				}
				// Reached only when parsing succeeded, so href loses its leading "#". For example,
				// "#Sheet1!A1" becomes "Sheet1!A1" with subtype 0.
				href = strAddr;
			} catch (Exception ex) {
				// a place in the book (#) that is no cell, a defined name, is one all the same
				valid = href.startsWith("#");
				href = valid ? href.substring(1) : href;
			}

			// a place after a file's name (report.xls#Sheet1!A1) is in that file
			if (valid && href.indexOf('#') < 0) {
				subtype = 0;
			} else if (href.startsWith("\\\\")) {
				// A path starting with two backslashes gets 5.
				subtype = 5;
			} else {
				if (href.startsWith("mailto") || href.indexOf("://") != -1) {
					subtype = 1;
				} else {
					// a file by its drive's or the root's path, else by a path from the book's folder
					subtype = href.indexOf(':') == 1 || href.startsWith("/") ? 3 : 4;
				}
			}

			sheet.addHyperlink(idx, idx2, idx, idx2, href, subtype, hrefScreenTip);
		}

	}

	/**
	 * Reads a Data element's content straight from the stream and keeps count of nesting depth.
	 * Start tags push a copy of the current font and apply the tag; end tags pop it back. Each
	 * non-empty text chunk becomes a run in its font. For "<B>Bob:</B> hi" this gives a bold run
	 * at 0 and a plain run at 4. The method returns the plain text, or null when there is none.
	 */
	private String readRichText(com.selnotia.xml.XmlReaderWrapper reader, String styleStr, TextBuffer text) throws XmlException, BookException {
		XMLStreamReader parser = reader.getStreamReader();

		StringBuilder body = new StringBuilder();
		ArrayList<TextRun> runs = new ArrayList<TextRun>();

		TextRun currRun = new TextRun();
		ArrayList<FontProperties> outerFonts = new ArrayList<FontProperties>();
		FontProperties currFont = new FontProperties((Sheet2) null);

		// Runs start from the book's default font. The default font set on the buffer by readCell
		// is not used here.
		FontProperties baseFont = workbook.getDefaultFont();

		currFont.copyFrom(baseFont);

		// Starts at 1 because the Data start tag has already been read. Reaching 0 means its end
		// tag has been reached.
		int count = 1;
		try {
			while (parser.hasNext() && count > 0) {
				int type = parser.next();

				// Event 1 is START_ELEMENT, 4 is CHARACTERS and 2 is END_ELEMENT in
				// XMLStreamConstants.
				if (type == 1) {
					String strName = parser.getLocalName();
					count++;
					FontProperties outer = new FontProperties((Sheet2) null);
					outer.copyFrom(currFont);
					outerFonts.add(outer);
					currFont = applyRichTextTag(reader, currFont, strName, false);
				}
				if (type == 4) {
					// the text as it stands: its spaces are the cell's (" a", a single space, "Bob: " before a run)
					String chars = parser.getText();
					if (!chars.equals("")) {
						String content = com.selnotia.util.XmlEscaper.unescapeXml(chars);
						body.append(content);
						text.append(content);

						// The run that just ended takes the current font. A new run starts at the
						// buffer's current length with a copy of that font, so later tags do not
						// change the run already stored.
						currRun.font = workbook.registerFont(currFont);
						runs.add(currRun);
						currRun = new TextRun();
						currRun.start = text.length();

						FontProperties prevFont = currFont;
						currFont = new FontProperties((Sheet2) null);
						currFont.copyFrom(prevFont);
					}
				}
				if (type == 2) {
					count--;

					// The stack is empty only at the Data end tag itself. applyRichTextTag then
					// gets the closing name and returns the font unchanged.
					currFont = outerFonts.isEmpty() ? applyRichTextTag(reader, currFont, parser.getLocalName(), true) : outerFonts.remove(outerFonts.size() - 1);

					if (count == 0) {
						// The Data end tag was read here directly from the stream, so the wrapper
						// is given END_ELEMENT as its last event.
						reader.setLastEvent(2);
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is printed. The text and runs read up to that point are still stored.
			ex.printStackTrace();
		}

		TextRun[] runArray = new TextRun[runs.size()];
		runs.toArray(runArray);
		text.paragraphs = new ParagraphMarks(runArray);

		String content = body.toString();
		if (body.length() > 0) {
			return content;
		} else {
			return null;
		}

	}

	/**
	 * B, I, U, Sub and Sup turn their flag on at a start tag and off at an end tag. Font reads its
	 * attributes only at a start tag. Any other tag leaves the font unchanged, and the same font
	 * object is returned.
	 */
	private FontProperties applyRichTextTag(com.selnotia.xml.XmlReaderWrapper reader, FontProperties font, String type, boolean end) throws XmlException, BookException {
		if (type.equalsIgnoreCase("B")) {
			font.setBold(!end);
			return font;
		}
		if (type.equalsIgnoreCase("I")) {
			font.setItalic(!end);
			return font;
		}
		if (type.equalsIgnoreCase("U")) {
			font.underline = !end;
			return font;
		}
		if (type.equalsIgnoreCase("Sub")) {
			font.subscript = !end;
			return font;
		}
		if (type.equalsIgnoreCase("Sup")) {
			font.superscript = !end;
			return font;
		}
		if (!end && type.equalsIgnoreCase("Font")) {
			return readFontTag(reader, font);
		}

		return font;
	}

	private FontProperties readFontTag(com.selnotia.xml.XmlReaderWrapper reader, FontProperties font) throws XmlException, BookException {
		Iterator<String> iterator1 = reader.attributeNames().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Color")) {
				font.setColor(parseColor(reader.stringValue()));
			} else if (key.equalsIgnoreCase("Size")) {
				// Size is read as an integer number of points and stored in twentieths, so 12
				// gives 240.
				font.setSize((short) (reader.intValue() * 20));
			} else if (key.equalsIgnoreCase("Face")) {
				font.setName(reader.stringValue());
			}
		}

		return font;
	}

	/**
	 * Sets author and visibility from attributes. Each Data child then fills the comment's text
	 * object, plain text and text frame from one buffer.
	 */
	private void readComment(com.selnotia.xml.XmlReaderWrapper reader, com.selnotia.picture.LabelShape comment, String styleStr) throws XmlException, BookException {
		Iterator<String> iterator1 = reader.attributeNames().iterator();

		// no Author: none given (the writer leaves an empty one out)
		comment.setAuthor("");
		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("Author")) {
				comment.setAuthor(reader.stringValue());
			} else if (key.equalsIgnoreCase("ShowAlways")) {
				comment.alwaysShown = reader.booleanValue();
			}
		}
		Iterator<String> iterator2 = reader.childElements().iterator();
		while (iterator2.hasNext()) {
			String key = iterator2.next();
			if (key.equalsIgnoreCase("Data")) {
				// The buffer is filled by readRichText, and its runs are shared by the text object
				// and the text frame.
				TextBuffer text = new TextBuffer();
				readCommentText(reader, styleStr, text);

				comment.textBox.getTextObject().setText(text);

				if (text instanceof TextBuffer) {
					comment.textBox.getTextObject().setParagraphs(text.getParagraphs());
				}
				// the comment's text, and its text frame with the runs, as the writers take them
				comment.setText(text.toString());
				comment.textFrame.getBody().setParagraphs(text.getParagraphs());
			}
		}

	}

	/**
	 * readRichText's return value is dropped; the text reaches the caller only through the buffer.
	 */
	private void readCommentText(com.selnotia.xml.XmlReaderWrapper reader, String styleStr, TextBuffer text) throws XmlException, BookException {
		readRichText(reader, styleStr, text);

	}

	/**
	 * Collects the pane settings and applies them once, after every child has been read, so
	 * element order does not matter. Protection options change protectionFlags for readWorksheet
	 * to apply.
	 */
	private void readWorksheetOptions(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		SheetView vs = sheet.getDefaultView();

		int activePane = -1;
		boolean freezePanes = false;
		int frozenNoSplit = 0;
		boolean showGrid = true;
		int row = 0;
		int col = 0;
		int toprow = 0;
		int leftcol = 0;

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String key = iterator1.next();
			if (key.equalsIgnoreCase("TabColorIndex")) {
				sheet.setTabColor(parseColorIndex(reader.stringValue()));
			} else if (key.equalsIgnoreCase("PageSetup")) {
				readPageSetup(reader, sheet);
			} else if (key.equalsIgnoreCase("FreezePanes")) {
				freezePanes = true;
			} else if (key.equalsIgnoreCase("FrozenNoSplit")) {
				frozenNoSplit = 1;
			} else if (key.equalsIgnoreCase("SplitHorizontal")) {
				row = reader.intValue();
			} else if (key.equalsIgnoreCase("TopRowBottomPane")) {
				// TopRowBottomPane and TopRowVisible fill the same value, so the later one wins.
				toprow = reader.intValue();
			} else if (key.equalsIgnoreCase("TopRowVisible")) {
				toprow = reader.intValue();
			} else if (key.equalsIgnoreCase("SplitVertical")) {
				col = reader.intValue();
			} else if (key.equalsIgnoreCase("DoNotDisplayGridlines")) {
				showGrid = false;
			} else if (key.equalsIgnoreCase("DoNotDisplayHeadings")) {
				vs.showRowHeaders = vs.showColumnHeaders = false;
			} else if (java.util.Arrays.asList(protectionOptionNames).contains(key)) {
				// The bit is the option's position in protectionOptionNames: ProtectObjects is 1,
				// ProtectScenarios is 2, AllowFormatCells is 4.
				int bit = 1 << java.util.Arrays.asList(protectionOptionNames).indexOf(key);
				// ProtectObjects and ProtectScenarios set their bit on "False" and clear it on any
				// other value; an Allow… element sets its bit whatever its value. From 0x4403,
				// ProtectObjects "True" gives 0x4402 and AllowSort gives 0x4C03.
				protectionFlags = bit > 2 || reader.stringValue().trim().equalsIgnoreCase("False") ? protectionFlags | bit : protectionFlags & ~bit;
			} else if (key.equalsIgnoreCase("EnableSelection")) {
				// From 0x4403, "UnlockedCells" gives 0x4003; any other value clears both bits and
				// gives 0x0003.
				protectionFlags &= reader.stringValue().trim().equalsIgnoreCase("UnlockedCells") ? ~0x400 : ~0x4400;
			} else if (key.equalsIgnoreCase("DoNotDisplayZeros")) {
				vs.showZeros = false;
			} else if (key.equalsIgnoreCase("ShowPageBreakZoom")) {
				vs.setPageBreakView(true, true);
			} else if (key.equalsIgnoreCase("LeftColumnRightPane")) {
				leftcol = reader.intValue();
			} else if (key.equalsIgnoreCase("ActivePane")) {
				activePane = reader.intValue();
			} else if (key.equalsIgnoreCase("Panes")) {
				readPanes(reader, sheet);
			} else if (key.equalsIgnoreCase("Zoom")) {
				vs.setZoomScale((short) reader.intValue(), null);
			} else if (key.equalsIgnoreCase("FitToPage")) {
				sheet.getPrintInfo().setFitToPage(true);
			} else if (key.equalsIgnoreCase("Print")) {
				readPrintOptions(reader, sheet);
			} else if (key.equalsIgnoreCase("Visible")) {
				readSheetVisibility(reader, sheet);
			}
		}
		if (!showGrid) {
			vs.setGridlinesVisible(false);
		}
		if (freezePanes || frozenNoSplit != 0) {
			// Called when either element is present. SplitVertical and SplitHorizontal are passed
			// as column, then row.
			vs.setFreezePanes(freezePanes | frozenNoSplit != 0, freezePanes, col, row, toprow, leftcol, activePane);
		}
	}

	private void readPageSetup(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {

		Iterator<String> iterator = reader.childElements().iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.equalsIgnoreCase("Header")) {
				readHeaderFooter(reader, sheet, true);
			}
			if (key.equalsIgnoreCase("Footer")) {
				readHeaderFooter(reader, sheet, false);
			} else if (key.equalsIgnoreCase("Layout")) {
				readPageLayout(reader, sheet);
			} else if (key.equalsIgnoreCase("PageMargins")) {
				readPageMargins(reader, sheet);
			}

		}

	}

	/**
	 * An empty or missing Data leaves the existing header or footer text in place. The text given
	 * is stored exactly as written.
	 */
	private void readHeaderFooter(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet, boolean isHeader) throws XmlException, BookException {
		com.selnotia.biff.PrintInfo hf = sheet.getPrintInfo();
		// none given: the sheet's stays (a margin of 0 is one)
		double margin = -1;
		String format = "";

		Iterator<String> iterator2 = reader.attributeNames().iterator();

		while (iterator2.hasNext()) {
			String key2 = iterator2.next();
			if (key2.equalsIgnoreCase("Margin")) {
				margin = reader.doubleValue();
			} else if (key2.equalsIgnoreCase("Data")) {
				format = reader.stringValue();
			}
		}

		if (isHeader) {
			if (margin >= 0) {
				hf.setHeaderMargin(margin);
			}
			if (format.length() > 0) {
				hf.setHeader(format);
			}
		} else {
			if (margin >= 0) {
				hf.setFooterMargin(margin);
			}
			if (format.length() > 0) {
				hf.setFooter(format);
			}

		}

	}

	private void readPageLayout(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		com.selnotia.biff.PrintInfo hf = sheet.getPrintInfo();

		Iterator<String> iterator2 = reader.attributeNames().iterator();

		while (iterator2.hasNext()) {
			String key2 = iterator2.next();
			if (key2.equalsIgnoreCase("StartPageNumber")) {
				// A StartPageNumber turns automatic numbering off before setting the first page
				// number.
				hf.setAutoFirstPageNumber(false);
				hf.setFirstPageNumber(reader.intValue());
			} else if (key2.equalsIgnoreCase("Orientation")) {
				// Any value other than "Landscape" means portrait.
				hf.landscape = reader.stringValue().trim().equalsIgnoreCase("Landscape");
			} else if (key2.equalsIgnoreCase("CenterHorizontal")) {
				hf.setCenterHorizontally(reader.booleanValue());
			} else if (key2.equalsIgnoreCase("CenterVertical")) {
				hf.setCenterVertically(reader.booleanValue());
			}
		}

	}

	/**
	 * Each margin is taken as written in the file; margins not given stay as they were.
	 */
	private void readPageMargins(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		com.selnotia.biff.PrintInfo hf = sheet.getPrintInfo();

		Iterator<String> iterator2 = reader.attributeNames().iterator();

		while (iterator2.hasNext()) {
			String key2 = iterator2.next();
			if (key2.equalsIgnoreCase("Right")) {
				hf.setRightMargin(reader.doubleValue());
			} else if (key2.equalsIgnoreCase("Left")) {
				hf.setLeftMargin(reader.doubleValue());
			} else if (key2.equalsIgnoreCase("Bottom")) {
				hf.setBottomMargin(reader.doubleValue());
			} else if (key2.equalsIgnoreCase("Top")) {
				hf.setTopMargin(reader.doubleValue());
			}
		}

	}

	/** x:PageBreaks: its RowBreaks and ColBreaks, each break by the row or column it comes before. */
	private void readPageBreaks(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException {
		// Works through three levels: a RowBreaks or ColBreaks element, then each break, then its
		// Row or Column value. <RowBreaks><RowBreak><Row>9</Row></RowBreak></RowBreaks> adds 9 to
		// the row breaks. Any first-level element that is not RowBreaks is read as column breaks.
		Iterator<String> kinds = reader.childElements().iterator();
		while (kinds.hasNext()) {
			boolean rows = kinds.next().equalsIgnoreCase("RowBreaks");
			com.selnotia.biff.PageBreakList breaks = rows ? sheet.getPrintInfo().getRowBreaks() : sheet.getPrintInfo().getColBreaks();
			Iterator<String> each = reader.childElements().iterator();
			while (each.hasNext()) {
				each.next();
				Iterator<String> parts = reader.childElements().iterator();
				while (parts.hasNext())
					if (parts.next().equalsIgnoreCase(rows ? "Row" : "Column"))
						breaks.add(reader.intValue());
			}
		}
	}

	private void readPanes(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String key1 = iterator1.next();
			if (key1.equalsIgnoreCase("Pane")) {
				readPane(reader, sheet);
			}
		}

	}

	/**
	 * A missing Number, ActiveRow or ActiveCol is read as 0.
	 */
	private void readPane(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		int type = 0;
		int row = 0;
		int col = 0;

		SheetView vs = sheet.getDefaultView();

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String key1 = iterator1.next();
			if (key1.equalsIgnoreCase("Number")) {
				type = reader.intValue();
			} else if (key1.equalsIgnoreCase("ActiveCol")) {
				col = reader.intValue();
			} else if (key1.equalsIgnoreCase("ActiveRow")) {
				row = reader.intValue();
			}
		}

		// the pane's active cell, selected (pane 0 is the lower right one, active under frozen panes)
		vs.getPane(type).clear();
		vs.getPane(type).selectCell(row, col);

	}

	private void readPrintOptions(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		com.selnotia.biff.PrintInfo hf = sheet.getPrintInfo();
		// The flags are cleared first, so only the elements present turn their print options on.
		hf.printFlags = 0;
		// Letter (1) has no PaperSizeIndex: the writer leaves it out
		hf.setPaperSize((short) 1);

		Iterator<String> iterator1 = reader.childElements().iterator();

		while (iterator1.hasNext()) {
			String key1 = iterator1.next();
			if (key1.equalsIgnoreCase("NumberofCopies")) {
				hf.setCopies(reader.intValue());
			} else if (key1.equalsIgnoreCase("HorizontalResolution")) {
				hf.horizontalResolution = (short) reader.intValue();
			} else if (key1.equalsIgnoreCase("PaperSizeIndex")) {
				// PaperSizeIndex overrides the Letter size set above.
				hf.setPaperSize((short) reader.intValue());
			} else if (key1.equalsIgnoreCase("FitWidth")) {
				hf.setFitWidth((short) reader.intValue());
			} else if (key1.equalsIgnoreCase("FitHeight")) {
				hf.setFitHeight((short) reader.intValue());
			} else if (key1.equalsIgnoreCase("Scale")) {
				hf.setScale((short) reader.intValue());
			} else if (key1.equalsIgnoreCase("Gridlines")) {
				hf.setPrintGridlines(true);
			} else if (key1.equalsIgnoreCase("BlackAndWhite")) {
				hf.setBlackAndWhite(true);
			} else if (key1.equalsIgnoreCase("DraftQuality")) {
				hf.draftQuality = true;
			} else if (key1.equalsIgnoreCase("RowColHeadings")) {
				hf.setPrintRowHeadings(true);
				hf.setPrintColumnHeadings(true);
			} else if (key1.equalsIgnoreCase("CommentsLayout")) {
				String value = reader.stringValue();
				int index1 = Arrays.asList(commentsLayoutNames).indexOf(value);
			} else if (key1.equalsIgnoreCase("PrintErrors")) {
				String value = reader.stringValue();
				int index1 = Arrays.asList(printErrorNames).indexOf(value);

			} else if (key1.equalsIgnoreCase("LeftToRight")) {
				hf.setLeftToRight(true);
			}
		}
	}

	/**
	 * "SheetHidden" gives hidden state 1 and "SheetVeryHidden" gives 2. Any other text,
	 * "SheetVisible" included, leaves the sheet's state as it was.
	 */
	private void readSheetVisibility(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		String iterator2 = reader.stringValue();
		int index1 = Arrays.asList(sheetVisibilityNames).indexOf(iterator2);

		if (index1 < 0) {
			return;
		}
		sheet.setHiddenStateRaw((short) index1, (com.selnotia.core.Encoder) null);
	}

	/**
	 * Sets the validation's ranges, type, messages and operator directly. Its formulas are queued,
	 * and applyDeferredFormulas parses them once every sheet exists.
	 */
	private void readDataValidation(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		DataValidation dv = new DataValidation(sheet);
		// the writer gives the formulas for the first range's top left cell
		int row = 0, col = 0;
		String formula1 = null, formula2 = null;

		Iterator<String> iterator1 = reader.childElements().iterator();
		while (iterator1.hasNext()) {
			String key1 = iterator1.next();
			if (key1.equalsIgnoreCase("Range")) {
				String str = reader.stringValue();
				CellRangeList ranges = new CellRangeList();
				CellRect[] rects = parseRanges(str, 0, 0, workbook);
				if (rects.length > 0) {
					// The queued formulas are parsed relative to the top-left cell of the first
					// range.
					row = rects[0].getFirstRow();
					col = rects[0].getFirstCol();
				}
				for (CellRect rect : rects) {
					ranges.add(rect);
				}

				dv.setRanges(ranges);
			} else if (key1.equalsIgnoreCase("Type")) {
				ValidationType dt = parseValidationType(reader.stringValue());
				dv.setType(dt.ordinal());
			} else if (key1.equalsIgnoreCase("Value") || key1.equalsIgnoreCase("Min")) {
				// Value and Min both fill formula1, so the later of the two wins.
				formula1 = reader.stringValue();
			} else if (key1.equalsIgnoreCase("Max")) {
				formula2 = reader.stringValue();
			} else if (key1.equalsIgnoreCase("InputTitle")) {
				String str = reader.stringValue();
				dv.setPromptTitle(str);
			} else if (key1.equalsIgnoreCase("InputMessage")) {
				String str = reader.stringValue();
				dv.setPromptMessage(str);
			} else if (key1.equalsIgnoreCase("ErrorStyle")) {
				String str = reader.stringValue();
				ValidationErrorStyle style = parseErrorStyle(str);
				dv.setErrorStyle(style.ordinal());
			} else if (key1.equalsIgnoreCase("ErrorMessage")) {
				String str = reader.stringValue();
				dv.setErrorMessage(str);
			} else if (key1.equalsIgnoreCase("ErrorTitle")) {
				String str = reader.stringValue();
				dv.setErrorTitle(str);
			} else if (key1.equalsIgnoreCase("Qualifier")) {
				String str = reader.stringValue();
				// Enum.valueOf throws on a Qualifier that is not exactly one of
				// ValidationOperator's names.
				ValidationOperator op = Enum.valueOf(ValidationOperator.class, str);
				dv.setOperator(op.ordinal());
			} else if (key1.equalsIgnoreCase("CellRangeList")) {

			}
		}

		// The validation is added to the sheet through addPivotTable before its formulas are set.
		// The deferred pass fills dv.formula1 and dv.formula2 on this same object.
		sheet.addPivotTable(dv);
		// read with the cells' formulas, once every sheet a list or a limit may name is there
		pendingValidations.add(new Object[] { dv, formula1, formula2, sheet, row, col });
	}

	/**
	 * Ranges are split on spaces, or on commas when there is no space and there is a comma:
	 * "R1C1:R3C2,R5C1" gives two items. Any "Sheet!" prefix is stripped before parsing. Items that
	 * fail to parse are dropped, so the result may be empty.
	 */
	private static CellRect[] parseRanges(String strRanges, int rowIdx, int colIdx, Workbook book) {

		CellRange range = new CellRange();
		Lexer lexer = book.getSheetParser().newLexer();
		String delim = " ";
		if (strRanges.indexOf(' ') == -1 && strRanges.indexOf(',') != -1) {
			delim = ",";
		}

		String[] register = strRanges.split(delim);

		String item = null;

		List<CellRect> crs = new ArrayList<CellRect>();
		for (int k = 0; k < register.length; k++) {
			String sht = null;
			item = register[k];
			int retval = item.indexOf("!");
			if (retval != -1) {
				sht = item.substring(0, retval);
				item = item.substring(retval + 1);
			}
			CellRect cr = new CellRect();
			// One lexer is reused for every item, with setText replacing its input each time.
			lexer.setText(item);
			boolean result = range.parse(lexer, cr, true, rowIdx, colIdx);

			if (result) {
				crs.add(cr);
			}

		}

		return crs.toArray(new CellRect[0]);
	}

	private ValidationType parseValidationType(String str) {
		// "Whole" is at 1 and gives Integer, and "List" gives User. Both "Any" and unknown text
		// give Any.
		int index = Arrays.asList(validationTypeNames).indexOf(str);
		if (index <= 0) {
			return ValidationType.Any;
		}
		return ValidationType.values()[index];
	}

	private ValidationErrorStyle parseErrorStyle(String str) {
		// "Warn" gives Warning; "Stop" and unknown text give Stop.
		int index = Arrays.asList(errorStyleNames).indexOf(str);
		if (index <= 0) {
			return ValidationErrorStyle.Stop;
		}
		return ValidationErrorStyle.values()[index];
	}

	/**
	 * All Conditions share the Range read before them. When no Range has been read yet, they use
	 * an empty CellRect, and ranges stays null if the element never comes.
	 */
	private void readConditionalFormatting(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet) throws XmlException, BookException {
		CellRect[] ranges = null;
		List<ConditionalFormat> conds = new ArrayList<ConditionalFormat>();

		Iterator<String> iterator1 = reader.childElements().iterator();
		while (iterator1.hasNext()) {
			String key1 = iterator1.next();

			if (key1.equalsIgnoreCase("Range")) {
				String strRanges = reader.stringValue();
				ranges = parseRanges(strRanges, 0, 0, workbook);
			} else if (key1.equalsIgnoreCase("Condition")) {
				ConditionalFormat cond = new ConditionalFormat(sheet);
				// the writer gives the values for the first range's top left cell
				readCondition(reader, sheet, cond, ranges != null && ranges.length > 0 ? ranges[0] : new CellRect());
				conds.add(cond);
			}

		}

		ConditionalFormat[] settings = conds.toArray(new ConditionalFormat[0]);
		sheet.setConditionalFormats(settings, ranges);
	}

	/**
	 * Builds one condition. Its Value1 and Value2 are parsed right away, unlike queued validation
	 * formulas. A Format element's CSS-like style becomes a TableStyleEntry that sets only the
	 * properties it names.
	 */
	private void readCondition(com.selnotia.xml.XmlReaderWrapper reader, SheetModel sheet, ConditionalFormat cf, CellRect at) throws XmlException, BookException {
		TableStyleEntry style = new TableStyleEntry(sheet);
		ConditionalOperator op = ConditionalOperator.None;
		Boolean firstCondition = Boolean.valueOf(false);

		cf.setOperator((short) 0);
		// a condition with no Qualifier is a formula's (type 2), one with a Qualifier compares the cell's value (type 1)
		cf.setType((short) 2);

		Iterator<String> iterator1 = reader.childElements().iterator();
		while (iterator1.hasNext()) {
			String key1 = iterator1.next();

			if (key1.equalsIgnoreCase("Qualifier")) {
				cf.setType((short) 1);
				// The ordinal of the chosen ConditionalOperator is the stored operator, so
				// "Greater" gives 5.
				cf.setOperator((short) parseQualifier(reader.stringValue(), firstCondition).ordinal());
			} else if (key1.equalsIgnoreCase("Value1")) {
				String formula = reader.stringValue();
				// Parsed relative to the first cell of the condition's range.
				FormulaValue value = parseFormulaValue(formula, sheet, at.getFirstRow(), at.getFirstCol());
				cf.operand1 = new com.selnotia.biff.FormatCondition.Operand(value);
			} else if (key1.equalsIgnoreCase("Value2")) {
				String formula = reader.stringValue();
				FormulaValue value = parseFormulaValue(formula, sheet, at.getFirstRow(), at.getFirstCol());
				cf.operand2 = new com.selnotia.biff.FormatCondition.Operand(value);
			} else if (key1.equalsIgnoreCase("Format")) {
				String styleStr = "";

				Iterator<String> iterator2 = reader.attributeNames().iterator();
				while (iterator2.hasNext()) {
					String key2 = iterator2.next();

					if (key2.equalsIgnoreCase("Style")) {
						styleStr = reader.stringValue();
					}
				}

				if (styleStr.length() > 0) {
					// "color:#FF0000;font-weight:700" gives the entries color=#FF0000 and
					// font-weight=700.
					HashMap<String, String> styleProps = parseStyleProperties(styleStr);

					String borderVal = styleProps.get("border-top");
					if (borderVal != null) {
						style.setBorderSet(true);
						style.setTopSet(true);
						//1pt solid windowtext
						String[] segments = splitBorderValue(borderVal);
						BorderLineStyle lineStyle = parseBorderLineStyle(segments);
						com.selnotia.format.ColorRecord color = parseColor(segments[0]);

						style.getBorderInfo().topStyle = (byte) lineStyle.ordinal();
						style.getBorderInfo().topColor = color;
					}
					borderVal = styleProps.get("border-right");
					if (borderVal != null) {
						style.setBorderSet(true);
						style.setRightSet(true);
						//1pt solid windowtext
						String[] segments = splitBorderValue(borderVal);
						BorderLineStyle lineStyle = parseBorderLineStyle(segments);
						com.selnotia.format.ColorRecord color = parseColor(segments[0]);

						style.getBorderInfo().rightStyle = (byte) lineStyle.ordinal();
						style.getBorderInfo().rightColor = color;
					}
					borderVal = styleProps.get("border-bottom");
					if (borderVal != null) {
						style.setBorderSet(true);
						style.setBottomSet(true);
						//1pt solid windowtext
						String[] segments = splitBorderValue(borderVal);
						BorderLineStyle lineStyle = parseBorderLineStyle(segments);
						com.selnotia.format.ColorRecord color = parseColor(segments[0]);

						style.getBorderInfo().bottomStyle = (byte) lineStyle.ordinal();
						style.getBorderInfo().bottomColor = color;
					}
					borderVal = styleProps.get("border-left");
					if (borderVal != null) {
						style.setBorderSet(true);
						style.setLeftSet(true);
						//1pt solid windowtext
						String[] segments = splitBorderValue(borderVal);
						BorderLineStyle lineStyle = parseBorderLineStyle(segments);
						com.selnotia.format.ColorRecord color = parseColor(segments[0]);

						style.getBorderInfo().leftStyle = (byte) lineStyle.ordinal();
						style.getBorderInfo().leftColor = color;
					}

					String colorVal = styleProps.get("color");
					if (colorVal != null) {
						style.setFontSet(true);
						style.setColorSet(true);

						com.selnotia.format.ColorRecord color = parseColor(colorVal);

						style.setFontColor(color);
					}

					String fontStyleDecVal = styleProps.get("font-style");
					if (fontStyleDecVal != null) {
						style.setFontSet(true);
						// Only "italic" sets italic. Any other value still marks the font as set.
						if (fontStyleDecVal.equals("italic")) {
							style.setItalicSet(true);
							style.setItalic(true);
						}
					}

					String underlineVal = styleProps.get("text-underline-style");
					if (underlineVal != null) {
						style.setFontSet(true);
						style.setUnderlineSet(true);
						// "none", "single" and "double" give 0, 1 and 2. Any other value marks
						// underline as set without changing it.
						if (underlineVal.equals("none")) {
							style.setUnderline((short) 0);
						}
						if (underlineVal.equals("single")) {
							style.setUnderline((short) 1);
						}
						if (underlineVal.equals("double")) {
							style.setUnderline((short) 2);
						}
					}

					// the strike through the writer writes (text-line-through:single)
					String strikeVal = styleProps.get("text-line-through");
					if (strikeVal != null) {
						style.setFontSet(true);
						style.setStrikeSet(true);
						style.setStrike(!strikeVal.equals("none"));
					}

					String boldVal = styleProps.get("font-weight");
					if (boldVal != null) {
						style.setFontSet(true);
						// Only "700" turns bold on.
						if (boldVal.equals("700")) {
							style.setBoldSet(true);
							style.setBold(true);
						}
					}

					String patternVal = styleProps.get("mso-pattern");
					if (patternVal != null) {
						String patternName = "";
						// "#FF0000 gray-50" sets the foreground color to red and the pattern name
						// to "gray-50". A value with no space leaves the name empty.
						if (patternVal.contains(" ")) {
							String[] toks = patternVal.split(" ");
							if (toks.length <= 1) {
								patternName = toks[0];
							} else {
								String colorStr = toks[0];
								patternName = toks[1];
								style.setFgColor(parseColor(colorStr));
							}
						}

						style.setPatternSet(true);
						style.setFgColorSet(true);

						int patternIndex = Arrays.asList(patternCssNames).indexOf(patternName);
						if (patternIndex == -1) {
							// A name not found in patternCssNames, the empty one included, gives
							// 1, which is solid.
							patternIndex = 1;
						}

						style.setPattern((byte) patternIndex);
					}

					String backgroundVal = styleProps.get("background");
					if (backgroundVal != null) {
						style.setPatternSet(true);
						style.setFgColorSet(true);
						style.setBgColorSet(true);
						com.selnotia.format.ColorRecord color = parseColor(backgroundVal);

						// A background with no pattern yet becomes a solid fill in that color.
						// Because mso-pattern is read first, an explicit pattern keeps its own
						// foreground color.
						if (style.getPattern() == 0) {
							style.setPattern((byte) 1);
							style.setFgColor(color);
						}

						style.setBgColor(color);

					}

				}

				// The format is set only when a Format element is present; otherwise the condition
				// has no style.
				cf.setFormat(style);
			}
		}

	}

	/**
	 * A fill pattern's code is its position here, so "Solid" is 1. patternCssNames has the same
	 * order.
	 */
	public static String[] patternNames = { "None", "Solid", "Gray50", "Gray75", "Gray25", "HorzStripe", "VertStripe", "ReverseDiagStripe", "DiagStripe", "DiagCross", "ThickDiagCross", "ThinHorzStripe", "ThinVertStripe", "ThinReverseDiagStripe", "ThinDiagStripe", "ThinHorzCross", "ThinDiagCross", "Gray125", "Gray0625" };

	public static String[] patternCssNames = { "none", "solid", "gray-50", "gray-75", "gray-25", "horz-stripe", "vert-stripe", "reverse-diag-stripe", "diag-stripe", "diag-cross", "thick-diag-cross", "thin-horz-stripe", "thin-vert-stripe", "thin-reverse-diag-stripe", "thin-diag-stripe", "thin-horz-cross", "thin-diag-cross", "gray-125", "gray-0625" };

	/**
	 * Same order as BorderLineStyle. parseBorderLineStyle matches "width style" text against it.
	 */
	public static String[] borderStyleCss = { "none", ".5pt solid", "1.0pt solid", ".5pt dashed", ".5pt dotted", "1.5pt solid", "2.0pt double", ".5pt hairline", "1.0pt dashed", ".5pt dot-dash", "1.0pt dot-dash", ".5pt dot-dot-dash", "1.0pt dot-dot-dash", "1.0pt dot-dash-slanted" };

	/**
	 * Same order as BorderLineStyle. resolveBorderStyle matches "Weight LineStyle" against it, or
	 * the LineStyle alone when there is no weight.
	 */
	public static String[] borderStyleNames = { "None", "1 Continuous", "2 Continuous", "1 Dash", "1 Dot", "3 Continuous", "3 Double", "Continuous", "2 Dash", "1 DashDot", "2 DashDot", "1 DashDotDot", "2 DashDotDot", "2 SlantDashDot" };

	public static String[] borderPositions = { "", "", "", "", "", "DiagonalLeft", "DiagonalRight", "Left", "Top", "Bottom", "Right" };

	/**
	 * The position of the Visible text is the sheet's hidden state.
	 */
	public static String[] sheetVisibilityNames = { "error", "SheetHidden", "SheetVeryHidden" };

	public static String[] printErrorNames = { "none", "Blank", "Dash", "NA" };

	public static String[] commentsLayoutNames = { "InPlace", "NoComments", "SheetEnd" };

	/**
	 * Parallel to ValidationType by position.
	 */
	public static String[] validationTypeNames = { "Any", "Whole", "Decimal", "List", "Date", "Time", "TextLength", "Custom" };

	/**
	 * Parallel to ValidationErrorStyle by position.
	 */
	public static String[] errorStyleNames = { "Stop", "Warn", "Info" };

	public static String[] conditionOperatorNames = { "", "LessThan", "Equals", "LessThanOrEqual", "GreaterThan", "DoesNotEqual", "GreaterThanOrEqual" };

	/**
	 * Maps the file's Horizontal names to alignments; "JustifyDistributed" is read as general.
	 */
	private static HashMap<String, HorizontalAlignment> horizontalAlignments = new HashMap<String, HorizontalAlignment>(9);

	/**
	 * Translates the file's named number formats into format codes. A name not listed here is
	 * compiled as the code it spells.
	 */
	private static HashMap<String, String> numberFormats = new HashMap<String, String>(10);

	static {
		horizontalAlignments.put("Automatic", HorizontalAlignment.HAlignGeneral);
		horizontalAlignments.put("Left", HorizontalAlignment.HAlignLeft);
		horizontalAlignments.put("Center", HorizontalAlignment.HAlignCenter);
		horizontalAlignments.put("Right", HorizontalAlignment.HAlignRight);
		horizontalAlignments.put("Fill", HorizontalAlignment.HAlignFill);
		horizontalAlignments.put("Justify", HorizontalAlignment.HAlignJustify);
		horizontalAlignments.put("CenterAcrossSelection", HorizontalAlignment.HAlignCenterAcrossSelection);
		horizontalAlignments.put("Distributed", HorizontalAlignment.HAlignDistributed);
		horizontalAlignments.put("JustifyDistributed", HorizontalAlignment.HAlignGeneral);

		numberFormats.put("General Number", "General");
		numberFormats.put("Currency", "\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)");
		numberFormats.put("Fixed", "0.00");
		numberFormats.put("Standard", "#,##0.00");
		numberFormats.put("Percent", "0.00%");
		numberFormats.put("Scientific", "0.00E+00");
		numberFormats.put("Yes/No", "\"Yes\";\"Yes\";\"No\"");
		numberFormats.put("True/False", "\"True\";\"True\";\"False\"");
		numberFormats.put("On/Off", "\"On\";\"On\";\"Off\"");

		numberFormats.put("Short Date", "m/d/yyyy");
		numberFormats.put("Medium Date", "d\\-mmm\\-yy");
		numberFormats.put("Medium Time", "h:mm AM/PM");
		numberFormats.put("Long Time", "h:mm:ss AM/PM");
		numberFormats.put("Short Time", "h:mm");

		numberFormats.put("General Date", "m/d/yy h:mm");

	}

	private static HashMap<String, VerticalAlignment> verticalAlignments = new HashMap<String, VerticalAlignment>(7);

	static {
		// "Automatic" and "JustifyDistributed" are both read as bottom.
		verticalAlignments.put("Automatic", VerticalAlignment.VAlignBottom);
		verticalAlignments.put("Top", VerticalAlignment.VAlignTop);
		verticalAlignments.put("Bottom", VerticalAlignment.VAlignBottom);
		verticalAlignments.put("Center", VerticalAlignment.VAlignCenter);
		verticalAlignments.put("Justify", VerticalAlignment.VAlignJustify);
		verticalAlignments.put("Distributed", VerticalAlignment.VAlignDistributed);
		verticalAlignments.put("JustifyDistributed", VerticalAlignment.VAlignBottom);
	}

	/**
	 * Splits on ";" and then at the first ":", so a value keeps any later colons. Parts with no
	 * colon are dropped. Keys and values are trimmed, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> parseStyleProperties(String style) {
		HashMap<String, String> properties = new HashMap<String, String>();
		if (style != null) {
			String[] arrp = style.split(";");
			for (String p : arrp) {
				int pos = p.indexOf(':');
				if (pos >= 0) {
					properties.put(p.substring(0, pos).trim(), p.substring(pos + 1, p.length()).trim());
				}
			}
		}
		return properties;
	}

	/**
	 * Returns the space-separated tokens in reverse order, so the last token comes first: "a b c"
	 * gives ["c", "b", "a"].
	 */
	private String[] splitBorderValue(String val) {
		String[] p = val.split(" ");
		String[] toks = new String[p.length];
		int startIndex = p.length - 1;
		for (int i = 0; i < p.length; i++) {
			toks[i] = p[startIndex--];
		}
		return toks;
	}

	/**
	 * Takes the reversed tokens from splitBorderValue and matches "width style" against
	 * borderStyleCss. ".5pt solid" gives Thin, while "none" or an unmatched pair gives None.
	 */
	private BorderLineStyle parseBorderLineStyle(String[] toks) {
		String currName = null;

		if (toks.length == 1 && toks[0].equals("none")) {
			return BorderLineStyle.None;
		}

		if (toks[1].equals("none")) {
			currName = toks[1];
		} else {
			currName = toks[2] + " " + toks[1];
		}
		int index = Arrays.asList(borderStyleCss).indexOf(currName);
		if (index <= 0) {
			return BorderLineStyle.None;
		}

		return BorderLineStyle.values()[index];
	}

	/**
	 * "Between" gives Between and "notContains" gives None. Text not listed also gives Between.
	 */
	private ConditionalOperator parseQualifier(String str, Boolean firstCondition) {
		firstCondition = Boolean.valueOf(true);

		if (str.equals("Between")) {
			return ConditionalOperator.Between;
		} else if (str.equals("Equal")) {
			return ConditionalOperator.Equal;
		} else if (str.equals("Greater")) {
			return ConditionalOperator.Greater;
		} else if (str.equals("GreaterOrEqual")) {
			return ConditionalOperator.GreaterOrEqual;
		} else if (str.equals("Less")) {
			return ConditionalOperator.Less;
		} else if (str.equals("LessOrEqual")) {
			return ConditionalOperator.LessOrEqual;
		} else if (str.equals("notContains")) {
			return ConditionalOperator.None;
		} else if (str.equals("NotBetween")) {
			return ConditionalOperator.NotBetween;
		} else if (str.equals("NotEqual")) {
			return ConditionalOperator.NotEqual;
		} else {
			firstCondition = Boolean.valueOf(false);
			return ConditionalOperator.Between;
		}

	}

	/**
	 * Evaluates the text as if it sat in cell (row, col) of the sheet and returns the result as a
	 * FormulaValue. Validations use it in the deferred pass, and conditions use it while reading.
	 */
	private FormulaValue parseFormulaValue(String formu, SheetModel sheet, int row, int col) throws CalcException {
		short[] extRef = { -1 };
		Workbook book = workbook;
		FormulaEvaluator calcEngine = book.getCalcEngine();
		Sheet2 sheetParser = book.getSheetParser();
		ParseOptions parseOpt = sheetParser.parseOptions(0x20000000);

		Lexer lexer = sheetParser.createLexer(formu);
		CellAnchor result = null;

		result = calcEngine.evaluate(lexer, book, sheet, row, col, 12288, extRef, parseOpt, true);
		sheetParser.releaseLexer(lexer);

		return (FormulaValue) result;
	}

	/**
	 * The book given to the constructor; every reader method writes into it.
	 */
	private Workbook workbook;
}
