/*
 * Turns a Workbook into the XML Spreadsheet format and streams it to an OutputStream as UTF-8
 * text. writeDocument writes the XML prolog, then writeWorkbook writes the root element and its
 * parts in a fixed order: document and custom properties, the ExcelWorkbook block, styles,
 * workbook-level names, then each worksheet. Each worksheet writes its own names, then its table
 * of columns, rows and cells, then its filter, validations, conditional formats, options and page
 * breaks. All output goes through an ElementWriter onto one ChunkedWriter, which sends its buffer
 * to the stream in batches. writeStyles stamps each format with its table index before any cell,
 * row or column reads that index back as its StyleID, and writeExcelWorkbook fills externalBooks
 * before formulas are turned into text. Two reusable string buffers for rich-text runs are held
 * per instance, so concurrent calls on one writer would share them.
 */
package com.selnotia.l;

import com.selnotia.biff.CellFormat;
import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;
import com.selnotia.g.ByteUtils;
import com.selnotia.draw.BorderSet;
import com.selnotia.format.ColorRecord;
import com.selnotia.j.ColorUtils;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.graphics.Session;
import com.selnotia.format.TextBody;
import com.selnotia.util.TextBuffer;
import com.selnotia.encryption.BuiltInPropertySet;
import com.selnotia.sheet.filter.AutoFilter;
import com.selnotia.sheet.filter.FilterColumn;
import com.selnotia.sheet.cell.Hyperlink;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.Cell;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.ConditionalFormat;
import com.selnotia.sheet.DefinedName;
import com.selnotia.sheet.MergedRange;
import com.selnotia.sheet.RowBlock;
import com.selnotia.sheet.SheetView;
import com.selnotia.biff.RowNode;
import com.selnotia.biff.ValidationRecord;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.NumberFormat;
import com.selnotia.core.ParseOptions;
import com.selnotia.sheet.HeaderFooter;
import com.selnotia.sheet.SheetImpl;
import com.selnotia.sheet.SpreadsheetXmlReader;
import com.selnotia.sheet.Workbook;
import com.selnotia.util.XmlEscaper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class XmlWriter {

	// The standard SAX entities and their corresponding characters
	private static final String[][] xmlEntities = { { "&amp;", "&lt;", "&gt;", "&apos;", "&quot;" },
			{ "&", "<", ">", "'", "\"" }, };

	/**
	 * Escapes strings so that reserved XML characters such as '<', '>', etc are
	 * replaced (escaped) with the corresponding SAX entity.
	 * 
	 * @param s
	 *            String to escape
	 * @return escaped String
	 */
	public static String escape(String s) {
		// A null string gives an empty one, so callers can pass a missing property or message
		// without checking it first.
		if (s == null) {
			return "";
		}

		StringBuffer b = new StringBuffer();

		// Each character is compared against the five reserved characters and replaced by its
		// entity. Every input character is looked at once, so "&" produced by a replacement is not
		// escaped again. For example, "a<b" becomes "a&lt;b" before the final XmlEscaper pass.
		for (int index = 0; index < s.length(); index++) {
			int entity = 0;

			// The inner loop runs off the end when no reserved character matches. That leaves
			// entity equal to the table length, which the check below reads as "copy the character
			// as it is". On a match, the break keeps entity below the length.
			for (; entity < xmlEntities[1].length; entity++) {
				if (s.charAt(index) == xmlEntities[1][entity].charAt(0)) {
					b.append(xmlEntities[0][entity]);
					break;
				}
			}

			if (entity == xmlEntities[1].length) {
				b.append(s.charAt(index));
			}

		}

		// a CR as its reference, which XML would read as a line feed
		return XmlEscaper.escapeXml(b.toString(), true).replace("\r", "&#13;");
	}

	/**
	 * A StringWriter whose buffer is pushed to the stream as UTF-8 in batches, counted by calls to
	 * write(String) and not by characters. Text added through other inherited write overloads
	 * still sits in the same buffer, so it goes out with the next batch or at flush.
	 */
	class ChunkedWriter extends StringWriter {
		int writeCount = 0;
		OutputStream out;

		public void write(String s) {
			super.write(s);
			writeCount++;
			// The 1001st counted call triggers a push and resets the counter, so at most about a
			// thousand writes of text are held in memory between pushes.
			if (writeCount > 1000) {
				try {
					writeCount = 0;
					// The length is taken before the push, so the delete removes exactly the text
					// that was sent. If out.write throws, the buffer is kept and the error is
					// passed on to the caller.
					int length = getBuffer().length();
					out.write(toString().getBytes("UTF-8"));
					getBuffer().delete(0, length);
				} catch (IOException ex) {
					// Write failures are passed on, so callers can tell that the output is
					// incomplete.
					throw new RuntimeException(ex);
				}
			}
		}

		/**
		 * Sends whatever is left in the buffer but neither clears it nor flushes or closes the
		 * stream, so it must be called only once, at the end. Flushing and closing the stream are
		 * left to its owner.
		 */
		public void flush() {
			try {
				out.write(toString().getBytes("UTF-8"));
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		ChunkedWriter(OutputStream out) {
			this.out = out;
		}
	}

	/**
	 * Adapts the core XmlWriter to the names used in this class. writeText and writeContent both
	 * end in writeCharacters with the same flag. Callers therefore escape text with escape()
	 * themselves wherever they need it.
	 */
	class ElementWriter extends com.selnotia.core.XmlWriter {
		ElementWriter(StringWriter sw) {
			super(sw);
		}

		public void openTag(String tag) {
			startElement(tag);
		}

		public void writeText(String data) {
			writeCharacters(data, true);
		}

		public void closeTag() {
			endElement();
		}

		public void writeNamedAttribute(String prefix, String name, Object uri, String value) {
			// With no name, the prefix becomes the whole attribute name. So ("xmlns", null, ...)
			// gives a plain xmlns attribute, while ("ss", "ID", ...) gives "ss:ID". The uri
			// argument plays no part in the result.
			if (name == null) {
				name = prefix;
				prefix = null;
			}

			if (prefix != null) {
				name = prefix + ":" + name;
			}

			writeAttribute(name, value);
		}

		public void writeContent(String s) {
			writeCharacters(s, true);
		}
	}

	private Workbook workbook;
	/** The other books the formulas refer to, as the SupBook elements list them: [1] the first. */
	private List<com.selnotia.formula.LoadOptions> externalBooks = new ArrayList<com.selnotia.formula.LoadOptions>();
	/**
	 * Scratch builders for the opening and closing markup of a rich-text run. They are created
	 * lazily and emptied on each borrow.
	 */
	private StringBuilder openBuffer;
	private StringBuilder closeBuffer;

	/**
	 * Creates a new writer which writes the contents of the specified workbook.
	 * 
	 * @param workbook
	 */
	public XmlWriter(Workbook workbook) {
		this.workbook = workbook;
	}

	/**
	 * Both processing instructions are written raw, ahead of any element. The second one marks the
	 * file as a spreadsheet for the application that opens it.
	 */
	public void writeDocument(OutputStream out) {
		ChunkedWriter writer = new ChunkedWriter(out);
		writer.write("<?xml version=\"1.0\" ?>");
		writer.write("<?mso-application progid=\"Excel.Sheet\"?>");
		writeWorkbook(writer);
	}

	/**
	 * The order of the calls below matters. writeExcelWorkbook sets externalBooks, which
	 * writeNames and the cell formulas use through numberBooks. writeStyles stamps the format
	 * indices that the worksheets later read back as StyleIDs.
	 */
	public void writeWorkbook(ChunkedWriter writer) {
		writer.write("<Workbook"
				+ " xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
				+ " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\""
				+ " xmlns:x=\"urn:schemas-microsoft-com:office:excel\""
				+ " xmlns:o=\"urn:schemas-microsoft-com:office:office\""
				+ " xmlns:html=\"http://www.w3.org/TR/REC-html40\">");

		// The element writer wraps the same ChunkedWriter, so the raw root tags and the element
		// output interleave in a single buffer in call order.
		ElementWriter w = new ElementWriter(writer);

		writeDocumentProperties(w);
		writeCustomProperties(w);
		writeExcelWorkbook(w);

		// A workbook with no cell formats gets no Styles element at all. In that case no index is
		// stamped, and cells fall back to whatever index their formats already hold.
		if (workbook.getCellFormatCount() > 0) {
			writeStyles(w);
		}

		writeNames(w);
		writeWorksheets(w);

		writer.write("</Workbook>");
		// Pushes the last partial batch. The stream itself stays open.
		writer.flush();
	}

	/**
	 * A null value gives an element with no text. writeFlag uses this to write bare marker
	 * elements such as Iteration.
	 */
	private void writeDataElement(ElementWriter w, String prefix, String elementName, String value) {
		w.openTag(prefix + ":" + elementName);
		if (value != null) {
			w.writeText(value);
		}
		w.closeTag();
	}

	/** A document's date (utc) in UTC, as its Z says; a cell's the time it shows, to the millisecond, as the spreadsheet writes it. */
	private String formatDate(Date d, boolean utc) {
		// The UTC form has whole seconds and a literal Z. The local form keeps milliseconds and no
		// zone, and it uses the JVM default time zone, which is the same zone excelDateToDate
		// builds its calendar in. So a cell's wall-clock time survives the trip unchanged.
		SimpleDateFormat format = new SimpleDateFormat(utc ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSS");
		if (utc)
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(d);
	}

	private void writeDocumentProperties(ElementWriter w) {
		BuiltInPropertySet properties = workbook.getPrintSettings();

		String author = properties.getAuthor();

		Date creationDate = properties.getCreationDate();

		// The block is skipped only when there is no date, no author and no text property. A
		// non-null but empty author still opens it, and in that case only the Version element is
		// written.
		if ((creationDate == null) && (author == null) && !hasTextProperties(properties)) {
			return;
		}

		w.openTag("o:DocumentProperties");

		writeTextProperty(w, "Title", properties.getTitle());
		writeTextProperty(w, "Subject", properties.getSubject());
		if ((author != null) && (author.length() > 0)) {
			writeDataElement(w, "o", "Author", author);
		}
		writeTextProperty(w, "Keywords", properties.getKeywords());
		writeTextProperty(w, "Description", properties.getComments());
		writeTextProperty(w, "LastAuthor", properties.getLastAuthor());
		writeTextProperty(w, "Category", properties.getCategory());
		writeTextProperty(w, "Manager", properties.getManager());
		writeTextProperty(w, "Company", properties.getCompany());

		if (creationDate != null) {
			writeDataElement(w, "o", "Created", escape(formatDate(creationDate, true)));
		}
		if (properties.containsProperty(com.selnotia.encryption.PropertyId.LastPrinted)) // none for a book never printed
			writeDataElement(w, "o", "LastPrinted", escape(formatDate(properties.getLastPrinted(), true)));
		if (properties.getLastSaveDate() != null)
			writeDataElement(w, "o", "LastSaved", escape(formatDate(properties.getLastSaveDate(), true)));

		// The version is a fixed string, written whenever the block is written.
		writeDataElement(w, "o", "Version", "12.00");

		w.closeTag();
	}

	/**
	 * The book's custom document properties, as the spreadsheet writes them: an element named by each (a character a name
	 * can't hold as _xHHHH_), typed by dt:dt.
	 */
	private void writeCustomProperties(ElementWriter w) {
		com.selnotia.encryption.CustomPropertySet custom = workbook.getCustomProperties();
		// A book with no custom properties writes no CustomDocumentProperties element.
		if (custom.getPropertyCount() == 0) {
			return;
		}
		w.openTag("o:CustomDocumentProperties");
		// With prefix "xmlns" and name "dt", this becomes an xmlns:dt declaration for the typing
		// attribute written on each property.
		w.writeNamedAttribute("xmlns", "dt", null, "uuid:C2F41010-65B3-11d1-A29F-00AA00C14882");
		for (java.util.Enumeration<?> e = custom.getPropsKeys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Object value = custom.getPropertyValue(name);
			StringBuilder tag = new StringBuilder();
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				// Letters are kept as they are. An underscore is kept unless an 'x' follows it, so
				// an existing "_x" cannot be misread later as an escape. Digits, '-' and '.' are
				// kept except at position 0. Every other char becomes _xHHHH_ with its code in
				// four hex digits. For example, "1 Tax" becomes "_x0031__x0020_Tax".
				tag.append(Character.isLetter(c) || c == '_' && !name.startsWith("x", i + 1) || i > 0 && (Character.isDigit(c) || c == '-' || c == '.')
						? String.valueOf(c) : String.format("_x%04X_", (int) c));
			}
			w.openTag("o:" + tag);
			// Integer is tested before Number, so an Integer is typed "int" while any other
			// Number, such as a Long or Double, is typed "float". Anything that is not a Boolean,
			// Number or Date is typed "string".
			w.writeNamedAttribute("dt", "dt", null, value instanceof Boolean ? "boolean" : value instanceof Integer ? "int"
					: value instanceof Number ? "float" : value instanceof Date ? "dateTime.tz" : "string");
			// A Boolean is written as 1 or 0, and a Date in the UTC form. Anything else goes
			// through String.valueOf, so a null value is written as the text "null".
			w.writeText(escape(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value instanceof Date ? formatDate((Date) value, true) : String.valueOf(value)));
			w.closeTag();
		}
		w.closeTag();
	}

	/** The book has a text property the document properties block writes (title, subject, ...). */
	private static boolean hasTextProperties(BuiltInPropertySet p) {
		// This list has to match the properties written through writeTextProperty. Otherwise a
		// book holding only such a property would skip the whole block. The author is checked
		// separately by the caller.
		String[] texts = { p.getTitle(), p.getSubject(), p.getKeywords(), p.getComments(), p.getLastAuthor(),
				p.getCategory(), p.getManager(), p.getCompany() };
		for (String text : texts)
			if (text != null && text.length() > 0)
				return true;
		return false;
	}

	private void writeTextProperty(ElementWriter w, String name, String text) {
		// Null and empty texts write no element.
		if (text != null && text.length() > 0)
			writeDataElement(w, "o", name, escape(text));
	}

	private void writeExcelWorkbook(ElementWriter w) {
		com.selnotia.display.WindowInfo bv = workbook.getWindowInfo();
		com.selnotia.draw.DirtyRect s = bv.getWindowBounds();

		// A window size of zero in either direction is replaced by the fixed pair 7200 by 4320, in
		// the same units as the stored bounds.
		int width = s.right - s.left;
		int height = s.bottom - s.top;
		if ((width == 0) || (height == 0)) {
			height = 4320;
			width = 7200;
		}

		w.openTag("x:ExcelWorkbook");
		// each other book the formulas refer to, with its path and the names of its sheets
		externalBooks = com.selnotia.sheet.XlsxWriter.externalBooks(workbook);
		for (com.selnotia.formula.LoadOptions book : externalBooks) {
			w.openTag("x:SupBook");
			writeDataElement(w, "x", "Path", escape(book.getName()));
			for (int i = 0; i < book.getSheetNameCount(); i++)
				writeDataElement(w, "x", "SheetName", escape(book.sheetNameAt(i)));
			w.closeTag();
		}
		writeDataElement(w, "x", "WindowHeight", String.valueOf(height));
		writeDataElement(w, "x", "WindowWidth", String.valueOf(width));
		writeDataElement(w, "x", "WindowTopX", String.valueOf(s.left));
		writeDataElement(w, "x", "WindowTopY", String.valueOf(s.top));

		// The tab ratio is stored in thousandths. 600 means 0.6 and is left out. Any other value
		// is written back at the stored scale as a double, so 750 becomes "750.0".
		if (bv.getTabRatio() / 1000.0D != 0.6D) {
			double tabRatio = bv.getTabRatio() / 1000.0D;
			writeDataElement(w, "x", "TabRatio", String.valueOf(tabRatio * 1000.0D));
		}

		// A zero in these view fields is written as the matching Hide marker, and a nonzero value
		// writes nothing.
		if (bv.options == 0) {
			writeFlag(w, "x", "HideWorkbookTabs");
		}
		if (bv.horizontalScroll == 0) {
			writeFlag(w, "x", "HideHorizontalScrollBar");
		}
		if (bv.verticalScroll == 0) {
			writeFlag(w, "x", "HideVerticalScrollBar");
		}
		// the book's protection (its password is not kept, as the spreadsheet keeps none in this format)
		if ((workbook.getFlags() & 0x80000000) != 0) {
			// Bit 31 of the book flags writes ProtectStructure and bit 30 writes ProtectWindows.
			// The & test works even though the int constant 0x80000000 is negative.
			writeDataElement(w, "x", "ProtectStructure", "True");
		}
		if ((workbook.getFlags() & 0x40000000) != 0) {
			writeDataElement(w, "x", "ProtectWindows", "True");
		}

		// the iterative calculation of circular references, as the spreadsheet writes it
		if (workbook.isIterationEnabled()) {
			writeFlag(w, "x", "Iteration");
			writeDataElement(w, "x", "MaxIterations", String.valueOf(workbook.getIterationCount()));
			writeDataElement(w, "x", "MaxChange", String.valueOf(workbook.getIterationDelta()));
		}

		// the sheet the book's view shows (the window keeps the one last picked, not where sheets inserted or moved took it)
		int sel = com.selnotia.sheet.DrawingContainer.forWorkbook(workbook).getSheet().getSheetNumber();

		// A sheet number of 0 writes neither ActiveSheet nor FirstVisibleSheet. Any other number
		// is written to both.
		if (sel > 0) {
			writeDataElement(w, "x", "ActiveSheet", String.valueOf(sel));
			writeDataElement(w, "x", "FirstVisibleSheet", String.valueOf(sel));
		}

		w.closeTag();
	}

	private void writeStyles(ElementWriter w) {
		w.openTag("ss:Styles");
		int count = workbook.getCellFormatCount();
		for (int index = 0; index < count; index++) {
			// cells, rows and columns name their format by its place in the table
			if (workbook.getCellFormat(index) == null) {
				continue;
			}
			// The stamp must come before any call that reads getLegacyNewIndex: writeStyle just
			// below, then columns, rows and cells.
			workbook.getCellFormat(index).setLegacyNewIndex(index);
			writeStyle(w, workbook.getStyleAt(index));
		}

		w.closeTag();
	}

	private void writeStyle(ElementWriter w, CellFormat style) {
		w.openTag("ss:Style");

		// Index 0 is named "Default" and index n is named "s" + n. Columns and cells use the same
		// rule, while rows leave out the StyleID for 0.
		String id = "Default";
		if (style.getLegacyNewIndex() != 0) {
			id = "s" + style.getLegacyNewIndex();
		}

		w.writeNamedAttribute("ss", "ID", null, id);

		writeStyleChildren(w, style);

		w.closeTag();
	}

	private void writeStyleChildren(ElementWriter w, CellFormat style) {
		// A format without its own font uses the workbook's default font.
		writeFont(w, style.styleInfo != null ? style.styleInfo : workbook.getDefaultFont());
		writeProtection(w, style);
		writeAlignment(w, style);
		writeNumberFormat(w, style);
		writeInterior(w, style);
		writeBorders(w, style);
	}

	private void writeFont(ElementWriter w, FontProperties f) {
		w.openTag("ss:Font");

		if (f.isBold()) {
			w.writeNamedAttribute("ss", "Bold", null, "1");
		}

		// Arial is left out, while the color is always written.
		if (!f.getFontName().equals("Arial")) {
			w.writeNamedAttribute("ss", "FontName", null, f.getFontName());
		}

		w.writeNamedAttribute("ss", "Color", null, formatColor(f.getColor()));

		if (f.isItalic()) {
			w.writeNamedAttribute("ss", "Italic", null, "1");
		}

		if (f.isOutline()) {
			w.writeNamedAttribute("ss", "Outline", null, "1");
		}

		if (f.isShadow()) {
			w.writeNamedAttribute("ss", "Shadow", null, "1");
		}

		// Sizes are stored in twentieths of a point. 200 (10 pt) is left out, and other sizes are
		// truncated, so 230 is written as 11.
		if (f.getSize() != 200.0D) {
			w.writeNamedAttribute("ss", "Size", null, String.valueOf((int) (f.getSize() / 20.0D)));
		}

		if (f.isStrikeout()) {
			w.writeNamedAttribute("ss", "StrikeThrough", null, "1");
		}

		if (f.isUnderline()) {
			// an underline of no kind (a link's) is a single one, as the other writers take it
			w.writeNamedAttribute("ss", "Underline", null, underlineStyleName(Math.max(1, f.underlineStyle)));
		}

		String vAlign = fontVerticalAlign(f);
		if (!vAlign.equals("None")) {
			w.writeNamedAttribute("ss", "VerticalAlign", null, vAlign);
		}
		w.closeTag();
	}

	/**
	 * The automatic color is black. Indexed colors are looked up in the workbook palette. Direct
	 * colors keep only their low 24 bits, so any high byte is discarded.
	 */
	private String formatColor(ColorRecord cr) {
		if (cr == null || cr.isAuto()) {
			return "#000000";
		}
		int rgb;
		if (cr.isIndexed()) {
			// An indexed color is looked up in the workbook's palette table.
			rgb = workbook.getTable().getRgb(cr.getIndex());
		} else {
			rgb = cr.getRgb() & 0xFFFFFF;
		}

		return "#" + ColorUtils.toHex(rgb);
	}

	/**
	 * 0x21 and 0x22 are the accounting variants. Any unknown code gives "None".
	 */
	private String underlineStyleName(int u) {
		switch (u) {
		case 0x22:
			return "DoubleAccounting";
		case 0x21:
			return "SingleAccounting";
		case 2:
			return "Double";
		case 1:
			return "Single";
		}
		return "None";
	}

	private String fontVerticalAlign(FontProperties f)

	{
		String alignName = "None";
		if (f.subscript) {
			alignName = "Subscript";
		}
		// Superscript is checked last, so it wins when both flags are set.
		if (f.superscript) {
			alignName = "Superscript";
		}

		return alignName;
	}

	private void writeProtection(ElementWriter w, CellFormat style) {
		w.openTag("ss:Protection");

		// Locked is treated as the default, so only an unlocked format writes Protected="0". The
		// Protection element is written even when it has no attributes.
		if (!style.locked) {
			w.writeNamedAttribute("ss", "Protected", null, "0");
		}

		if (style.hidden) {
			w.writeNamedAttribute("x", "HideFormula", null, "1");
		}

		w.closeTag();
	}

	private void writeAlignment(ElementWriter w, CellFormat style) {
		w.openTag("ss:Alignment");

		if (style.getValueType() != 0) {
			// A nonzero getValueType is used as an ordinal of HorizontalAlignment. A value beyond
			// the enum's size makes values()[...] throw ArrayIndexOutOfBoundsException.
			w.writeNamedAttribute("ss", "Horizontal", null,
					horizontalAlignName(SpreadsheetXmlReader.HorizontalAlignment.values()[style.getValueType()]));
		}

		if (style.getValueExtra() != 0) {
			w.writeNamedAttribute("ss", "Indent", null, String.valueOf(style.getValueExtra()));
		}

		if (style.hAlign != 0) {
			// The value held in hAlign is taken as a ReadingOrder ordinal, and 0 writes nothing.
			w.writeNamedAttribute("ss", "ReadingOrder", null,
					String.valueOf(SpreadsheetXmlReader.ReadingOrder.values()[style.hAlign]));
		}

		// Orientation 91 maps to 255, which means vertical text. A negative v maps to 90 - v, and
		// the branch below then maps values over 90 back with 90 - r. So -30 becomes 120 and then
		// -30 again, while a positive 45 stays 45.
		int rotation = style.orientation == 91 ? 255 : style.orientation < 0 ? 90 - style.orientation : style.orientation;

		if (rotation != 0) {
			if (rotation != 255) {
				int r = rotation;

				if (rotation > 90) {
					r = 90 - rotation;
				}

				w.writeNamedAttribute("ss", "Rotate", null, String.valueOf(r));
			} else {
				w.writeNamedAttribute("ss", "VerticalText", null, "1");
			}

		}

		if (style.shrinkToFit) {
			w.writeNamedAttribute("ss", "ShrinkToFit", null, "1");
		}

		// Vertical is always written, using the value held in fontIndex as the VerticalAlignment
		// ordinal.
		w.writeNamedAttribute("ss", "Vertical", null,
				verticalAlignName(SpreadsheetXmlReader.VerticalAlignment.values()[style.fontIndex]));

		if (style.wrapText) {
			w.writeNamedAttribute("ss", "WrapText", null, "1");
		}

		w.closeTag();
	}

	private String horizontalAlignName(SpreadsheetXmlReader.HorizontalAlignment align) {
		if (align == SpreadsheetXmlReader.HorizontalAlignment.HAlignGeneral) {
			return "Automatic";
		}

		// Constants named like HAlignGeneral lose their six-letter prefix. HAlignGeneral itself is
		// handled above and written as "Automatic".
		return align.toString().substring(6);
	}

	private String verticalAlignName(SpreadsheetXmlReader.VerticalAlignment align) {
		// The first six characters of the constant name are dropped, the same way as for the
		// horizontal names.
		return align.toString().substring(6);
	}

	private void writeNumberFormat(ElementWriter w, CellFormat style) {
		NumberFormat defaultFormat = workbook.getBoolAt(0);
		NumberFormat nf = style.getFormat();

		// No format, or a format equal to the workbook's entry 0 from getBoolAt, writes no
		// NumberFormat element.
		if (nf == null || nf.equals(defaultFormat)) {
			return;
		}

		ArrayFormula pattern = new ArrayFormula();

		// The format code is rendered into an ArrayFormula buffer with the same parse options this
		// writer uses for every formula.
		nf.toPattern(workbook.getFormatContext(), workbook.getFormatContext().getParseOptions(1073741825), pattern);

		String xmlPattern = pattern.toString();

		w.openTag("ss:NumberFormat");
		w.writeNamedAttribute("ss", "Format", null, escape(xmlPattern));
		w.closeTag();
	}

	private void writeInterior(ElementWriter w, CellFormat style) {
		short pattern = style.borderStyle;

		// The value read from borderStyle is used here as the fill pattern. Pattern 0 means no
		// fill, so no Interior element is written.
		if (pattern == 0) {
			return;
		}

		w.openTag("ss:Interior");

		// the fill's own colors, as the XLSX writer takes them (getStartColor gives a color read from a file as the palette's nearest)
		w.writeNamedAttribute("ss", "Color", null, formatColor(style.fillColor));
		w.writeNamedAttribute("ss", "PatternColor", null, formatColor(style.borderColor));

		// Pattern 51 is written under the name at index 1. Every other pattern indexes
		// patternNames directly.
		w.writeNamedAttribute("ss", "Pattern", null, SpreadsheetXmlReader.patternNames[pattern == 51 ? 1 : pattern]);

		w.closeTag();
	}

	private void writeBorders(ElementWriter w, CellFormat style) {
		w.openTag("ss:Borders");

		BorderSet b = style.extraProps;

		// A format without a BorderSet still gets an empty Borders element.
		if (b != null) {
			// Each number is an index into borderPositions, and the call order sets the element
			// order. Both diagonal slots share the one diagonal style and color.
			writeBorder(w, b, 5, b.diagStyle, b.diagColor);
			writeBorder(w, b, 6, b.diagStyle, b.diagColor);
			writeBorder(w, b, 9, b.bottomStyle, b.bottomColor);
			writeBorder(w, b, 7, b.leftStyle, b.leftColor);
			writeBorder(w, b, 10, b.rightStyle, b.rightColor);
			writeBorder(w, b, 8, b.topStyle, b.topColor);
		}

		w.closeTag();
	}

	private void writeBorder(ElementWriter w, BorderSet b, int edge, int borderStyle, com.selnotia.draw.RGBColor color) {
		// the diagonal edges are only written when a diagonal is drawn
		if (((edge == 5) || (edge == 6)) && !b.diagDown && !b.diagUp) {
			return;
		}

		// A border style of 0 means no line, so no Border element is written.
		if (borderStyle == 0) {
			return;
		}
		w.openTag("ss:Border");

		w.writeNamedAttribute("ss", "Position", null, SpreadsheetXmlReader.borderPositions[edge]);

		w.writeNamedAttribute("ss", "Color", null, formatColor(color));

		String styleName = SpreadsheetXmlReader.borderStyleNames[borderStyle];
		// A style name of the form "W S" is split at its first space, giving LineStyle S and
		// Weight W. A name without a space is used whole as the LineStyle, and no Weight is
		// written.
		int space = styleName.indexOf(" ");

		w.writeNamedAttribute("ss", "LineStyle", null, space != -1 ? styleName.substring(space + 1) : styleName);

		if (space != -1) {
			w.writeNamedAttribute("ss", "Weight", null, styleName.substring(0, space));
		}

		w.closeTag();
	}

	private void writeNames(ElementWriter w) {
		List<DefinedName> wbNames = new ArrayList();
		int count = workbook.getDefinedNameCount();
		for (int index = 0; index < count; index++) {
			DefinedName name = workbook.getTableAt(index);
			// a name made while a formula was read (an add-in function's, such as EDATE) has no formula
			// and is no macro: the book counts it unused (Workbook.markUsed), and no file keeps it
			if (name.formula == null && !name.isMacro())
				continue;
			// A sheet index of -1 marks a name that belongs to the whole book. Names that belong
			// to one sheet are written inside that worksheet by writeSheetNames.
			if (name.getSheetIndex() == -1) {
				wbNames.add(name);
			}

		}

		// No workbook-level names means no Names element.
		if (wbNames.size() == 0) {
			return;
		}

		w.openTag("ss:Names");

		for (int index = 0; index < wbNames.size(); index++) {
			DefinedName name = wbNames.get(index);
			writeNamedRange(w, name);
		}

		w.closeTag();
	}

	private void writeNamedRange(ElementWriter w, DefinedName name) {
		w.openTag("ss:NamedRange");

		w.writeNamedAttribute("ss", "Name", null, name.getName());

		// The formula is rendered for row 0, column 0 of the name's sheet, so any relative parts
		// come out from that base.
		String s = evaluateNamedRef(name, name.sheet, 0, 0, workbook.getFormatContext().getParseOptions(1073741825));

		if ((s == null) || (s.length() <= 0)) {
			s = "=#REF!";
		}

		// An empty text, or any text containing #REF, is written as "=#REF!" as a whole. For
		// example, "=Sheet1!#REF!" becomes "=#REF!".
		if (s.indexOf("#REF") != -1) {
			s = "=#REF!";
		}

		w.writeNamedAttribute("ss", "RefersTo", null, escape(s));

		if (name.isHidden()) {
			w.writeNamedAttribute("ss", "Hidden", null, "1");
		}

		w.closeTag();
	}

	private String evaluateNamedRef(DefinedName name, SheetImpl aSheet, int row, int col, ParseOptions po) {
		// A name with no formula, such as a macro name, returns "", which writeNamedRange then
		// writes as =#REF!.
		CellAnchor cellAnchor = name.formula;

		if (cellAnchor != null) {
			ArrayFormula result = workbook.getCalcEngine().formulaToText(cellAnchor, workbook, aSheet, row, col, po,
					0, true);

			// The text goes through numberBooks with the SupBook list written earlier, so
			// references to other books line up with that list.
			return com.selnotia.sheet.XlsxWriter.numberBooks(result.toString(), externalBooks);
		}
		return "";
	}

	private void writeWorksheets(ElementWriter w) {
		int sheetCount = workbook.getSheetCount();

		for (int sheet = 0; sheet < sheetCount; sheet++) {
			writeWorksheet(w, workbook.getSheet(sheet));
		}

	}

	/**
	 * The children are written in a fixed order: names, table, filter, validations, conditional
	 * formats, options, page breaks.
	 */
	private void writeWorksheet(ElementWriter w, SheetImpl sheet) {
		SheetView options = sheet.getDefaultView();

		w.openTag("ss:Worksheet");

		w.writeNamedAttribute("ss", "Name", null, escape(sheet.getName()));
		if (sheet.isProtected()) {
			w.writeNamedAttribute("ss", "Protected", null, "1");
		}

		if (options.isRightToLeft()) {
			w.writeNamedAttribute("ss", "RightToLeft", null, "1");
		}

		writeSheetNames(w, sheet);

		writeTable(w, sheet);

		writeAutoFilter(w, sheet);

		writeDataValidations(w, sheet);

		writeConditionalFormats(w, sheet);

		writeWorksheetOptions(w, sheet);

		writePageBreaks(w, sheet.getPrintInfo());

		w.closeTag();
	}

	/** The sheet's page breaks, each by the row or column it comes before, as XLSX numbers them. */
	private void writePageBreaks(ElementWriter w, com.selnotia.biff.PrintInfo info) {
		// No PageBreaks element is written when the sheet has neither column nor row breaks.
		if (info.getColBreaks().size() == 0 && info.getRowBreaks().size() == 0) {
			return;
		}
		w.openTag("x:PageBreaks");
		writeBreaks(w, "Col", "Column", info.getColBreaks());
		writeBreaks(w, "Row", "Row", info.getRowBreaks());
		w.closeTag();
	}

	/**
	 * Each stored break value is written as it is, one element per break. An empty list writes
	 * nothing, not even its wrapper.
	 */
	private void writeBreaks(ElementWriter w, String kind, String tag, com.selnotia.biff.PageBreakList breaks) {
		if (breaks.size() == 0) {
			return;
		}
		w.openTag("x:" + kind + "Breaks");
		for (int i = 0; i < breaks.size(); i++) {
			w.openTag("x:" + kind + "Break");
			writeDataElement(w, "x", tag, String.valueOf(breaks.get(i)));
			w.closeTag();
		}
		w.closeTag();
	}

	private void writeSheetNames(ElementWriter w, SheetImpl sheet) {
		List<DefinedName> wbNames = new ArrayList();
		int count = workbook.getDefinedNameCount();
		for (int index = 0; index < count; index++) {
			DefinedName name = workbook.getTableAt(index);
			if (name.formula == null && !name.isMacro())
				continue;
			// Sheet-level names are matched by comparing the name's sheet index with this sheet's
			// number.
			if (name.getSheetIndex() == sheet.getSheetNumber()) {
				wbNames.add(name);
			}
		}

		if (wbNames.size() == 0) {
			return;
		}

		w.openTag("ss:Names");

		for (int index = 0; index < wbNames.size(); index++) {
			DefinedName name = wbNames.get(index);
			writeNamedRange(w, name);
		}

		w.closeTag();
	}

	private void writeTable(ElementWriter w, SheetImpl sheet) {
		// Row heights are stored in twentieths of a point. 255 gives 12.75 and is left out. Any
		// other height is truncated, so 300 is written as 15.
		double defaultRowHeight = sheet.getDefaultRowHeight() / 20.0D;

		w.openTag("ss:Table");

		if (defaultRowHeight != 12.75D) {
			w.writeNamedAttribute("ss", "DefaultRowHeight", null, String.valueOf((int) defaultRowHeight));
		}

		double defWidth = sheet.getDefaultColWidth();
		// the width of the columns that have none of their own, which the reader gives them
		for (RowNode n = sheet.colInfos.first; n != null; n = n.next)
			if (n.isDefault) {
				defWidth = n.size;
				break;
			}
		// Stored widths are in 1/256 of a character. The value goes from characters to padded
		// characters, then to pixels, then to points. 48 points equals 64 pixels, because of the
		// 72/96 factor.
		defWidth /= 256.0D;
		float actualWidth = pixelsToPoints(columnWidthUnits(defWidth));

		if (actualWidth != 48.0D) {
			w.writeNamedAttribute("ss", "DefaultColumnWidth", null, String.valueOf((int) actualWidth));
		}

		writeColumns(w, sheet);
		writeRows(w, sheet);

		w.closeTag();
	}

	private int pixelsToPoints(double pixels) {
		// Converts at 96 pixels to 72 points and truncates, so 64 pixels gives 48 and 65 pixels
		// gives 48 as well.
		return (int) (pixels * 72.0D / 96.0D);
	}

	private double widthToChars(double width) {
		// Uses a digit width of 7 pixels and 5 pixels of padding. Widths up to 1 are scaled by
		// 12/7, and wider ones become (w*7+5)/7. The two branches meet at 1, where both give 12/7.
		// The *256/256 cancels out.
		double digitWidth = 7.0D;

		if (width <= 1.0D) {
			return (width * (digitWidth + 5.0D) / digitWidth * 256.0D / 256.0D);
		}
		return ((width * digitWidth + 5.0D) / digitWidth * 256.0D / 256.0D);
	}

	private int columnWidthUnits(double width) {
		return (int) roundColumnWidth(widthToChars(width));
	}

	private double roundColumnWidth(double wd) {
		double digitWidth = 7.0D;

		// Multiplies the character count by the 7-pixel digit width. Before that, it adds
		// ByteUtils.round(128/7) 256ths of a character, so the result is a pixel count.
		double width = ByteUtils.round((wd * 256.0D + ByteUtils.round(128.0D / digitWidth)) / 256.0D * digitWidth);

		return width;
	}

	private void writeColumns(ElementWriter w, SheetImpl sheet) {
		boolean hasHeaders = false;

		// This first pass only looks for at least one column record worth writing, and returns
		// early when there is none.
		for (RowNode nextColumn = sheet.colInfos.first; nextColumn != null; nextColumn = nextColumn.next) {
			double width = nextColumn.size;
			boolean hidden = nextColumn.isHidden();
			int styleIndex = nextColumn.getStyleIndex();
			int xfIndex = nextColumn.getXfIndex();
			int outline_level = nextColumn.getOutlineLevel();
			boolean collapsed = nextColumn.isCollapsed();

			// Columns past index 255 are skipped. So are default records that are visible,
			// ungrouped and not collapsed, since they carry nothing of their own.
			if ((nextColumn.firstIndex > 255)
					|| ((nextColumn.isDefault) && (!hidden) && (outline_level <= 0) && (!collapsed))) {
				continue;
			}

			hasHeaders = true;
			break;
		}

		if (!hasHeaders) {
			return;
		}

		for (RowNode nextColumn = sheet.colInfos.first; nextColumn != null; nextColumn = nextColumn.next) {
			double width = nextColumn.size;
			boolean hidden = nextColumn.isHidden();
			int styleIndex = nextColumn.getStyleIndex();
			int xfIndex = nextColumn.getXfIndex();
			int outline_level = nextColumn.getOutlineLevel();
			boolean collapsed = nextColumn.isCollapsed();

			if ((nextColumn.firstIndex > 255)
					|| ((nextColumn.isDefault) && (!hidden) && (outline_level <= 0) && (!collapsed))) {
				continue;
			}

			w.openTag("ss:Column");

			// Indices are written 1-based.
			w.writeNamedAttribute("ss", "Index", null, String.valueOf(nextColumn.firstIndex + 1));

			// Span counts the extra columns after the first, so a record covering 2 to 4 writes
			// Index 3 and Span 2.
			int colSpan = nextColumn.lastIndex - nextColumn.firstIndex;

			// A StyleID is written only when the column's format differs from format 0.
			if (!nextColumn.getStyle().equals(workbook.getStyleAt(0))) {
				String id = "Default";
				if (nextColumn.getStyle().getLegacyNewIndex() != 0) {
					id = "s" + nextColumn.getStyle().getLegacyNewIndex();
				}

				w.writeNamedAttribute("ss", "StyleID", null, id);
			}

			// A collapsed column is written as hidden as well.
			if (hidden || collapsed) {
				w.writeNamedAttribute("ss", "Hidden", null, "1");
			}

			if (colSpan > 0) {
				w.writeNamedAttribute("ss", "Span", null, String.valueOf(colSpan));
			}

			w.writeNamedAttribute("ss", "AutoFitWidth", null, "0");

			width /= 256.0D;

			float pixels = pixelsToPoints(columnWidthUnits(width));

			double defaultWidth = sheet.getDefaultColWidth();

			// Width is left out when it equals the sheet's default column width.
			if (width != defaultWidth) {
				w.writeNamedAttribute("ss", "Width", null, String.valueOf((int) pixels));
			}

			w.closeTag();
		}

	}

	/**
	 * Scans rowInfos in list order and returns the first record whose first-to-last span holds the
	 * row, or null if none does.
	 */
	private RowNode findColumnRange(SheetImpl sheet, int rownumber) {
		for (RowNode entry = sheet.rowInfos.first; entry != null; entry = entry.next) {
			double currentRowHeight = entry.size;

			if ((rownumber >= entry.firstIndex) && (rownumber <= entry.lastIndex)) {
				return entry;
			}
		}

		return null;
	}

	private boolean hasFullSheetHiddenRange(SheetImpl sheet) {
		for (RowNode entry = sheet.rowInfos.first; entry != null; entry = entry.next) {
			// A hidden record spanning more than 65536 rows makes every row written for this sheet
			// carry Hidden.
			if ((entry.lastIndex - entry.firstIndex > 65535) && (entry.isHidden())) {
				return true;
			}
		}

		return false;
	}

	private void writeRows(ElementWriter w, SheetImpl sheet) {
		boolean hasFullSheetHiddenRange = hasFullSheetHiddenRange(sheet);
		double defaultRowHeight = sheet.getDefaultRowHeight() / 20.0D;

		HashMap<String, Hyperlink> hyperlinkHash = indexHyperlinks(sheet);

		HashMap<String, LabelShape> commentHash = indexComments(sheet);

		// rows without cells but with settings of their own (height, hidden) go on past the last cell
		int rowCount = sheet.getRowCount();
		// For example, if the last cell is in row 9, rowCount starts at 10. A hidden record
		// covering rows 20 to 24 then raises it to 25. Records reaching past row 65535 are ignored
		// here.
		for (RowNode n = sheet.rowInfos.first; n != null; n = n.next)
			if ((n.hidden || !n.isDefault) && n.lastIndex < 65536)
				rowCount = Math.max(rowCount, n.lastIndex + 1);
		for (int rownumber = 0; rownumber < rowCount; rownumber++) {
			// Rows past getRowCount exist only through their row records and have no cells to
			// write.
			RowBlock currentRow = rownumber < sheet.getRowCount() ? sheet.getRow(rownumber) : null;

			RowNode rowInfo = findColumnRange(sheet, rownumber);

			// A row with neither cells nor a row record writes nothing, and the next written row
			// keeps its gap because of its explicit Index.
			if ((currentRow == null) && (rowInfo == null)) {
				continue;
			}
			w.openTag("Row");

			w.writeNamedAttribute("ss", "Index", null, String.valueOf(rownumber + 1));

			// The height is converted from twentieths to points as a double, so 300 is written as
			// "15.0".
			double rowHeight = rowInfo.size / 20.0D;
			w.writeNamedAttribute("ss", "Height", null, String.valueOf(rowHeight));
			w.writeNamedAttribute("ss", "AutoFitHeight", null, rowInfo.autoHeight ? "1" : "0");

			// Unlike cells, rows leave out StyleID when their format index is 0.
			int styleIndex = rowInfo.getStyle().getLegacyNewIndex();
			if (styleIndex != 0) {
				w.writeNamedAttribute("ss", "StyleID", null, "s" + styleIndex);
			}

			if ((rowInfo.isHidden()) || (hasFullSheetHiddenRange) || (rowInfo.isCollapsed())) {
				w.writeNamedAttribute("ss", "Hidden", null, "1");
			}

			if (currentRow != null) {
				writeCells(w, sheet, currentRow, rownumber, hyperlinkHash, commentHash);
			}

			w.closeTag();
		}

	}

	/**
	 * Indexes only LabelShape shapes whose groupIndex is 4, keyed by zero-based row and column.
	 * If two share a cell, the later one replaces the earlier one.
	 */
	private HashMap<String, LabelShape> indexComments(SheetImpl sheet) {
		int count = sheet.getShapes().getCount();
		HashMap<String, LabelShape> commentHash = new HashMap();
		for (int i = 0; i < count; i++) {
			Shape s = sheet.getShapes().getShape(i);
			if ((s instanceof LabelShape)) {
				if (s.groupIndex == 4) {
					LabelShape comment = (LabelShape) s;
					// written in its cell: one read on a cell not held gets it, as WorkBook.addComment makes it
					sheet.getCellWithDefault(comment.getRow(), comment.getColumn(), false, false, false);
					// The key uses zero-based row and column, in the same "R<row>C<col>" form that
					// the hyperlink index and writeCells use.
					commentHash.put("R" + comment.getRow() + "C" + comment.getColumn(), comment);
				}

			}

		}

		return commentHash;
	}

	private HashMap<String, Hyperlink> indexHyperlinks(SheetImpl sheet) {
		int count = sheet.getHyperlinkCount();
		HashMap<String, Hyperlink> hyperlinkHash = new HashMap();

		for (int i = 0; i < count; i++) {
			Hyperlink hyperlink = sheet.getHyperlink(i);

			MergedRange mergedRange = hyperlink.getRange();
			// Only the top-left cell of the link's range gets the link. A later link at the same
			// cell replaces an earlier one.
			hyperlinkHash.put("R" + mergedRange.getFirstRow() + "C" + mergedRange.getFirstCol(), hyperlink);
		}

		return hyperlinkHash;
	}

	private void writeCells(ElementWriter w, SheetImpl sheet, RowBlock currentRow, int rownumber,
			HashMap<String, Hyperlink> hyperlinkHash, HashMap<String, LabelShape> commentHash) {
		int col1 = currentRow.getFirstColumn();

		int col2 = currentRow.getLastColumn();

		// Cells past column 255 are dropped, the same limit the columns use.
		if (col2 > 255) {
			col2 = 255;
		}

		// -1 marks a row without cells.
		if (col1 == -1) {
			return;
		}

		for (int col = col1; col <= col2; col++) {
			Cell currentCell = currentRow.getCell(col);
			if (currentCell == null) {
				continue;
			}

			if (currentCell == null) {
				continue;
			}

			com.selnotia.sheet.CellRect mergeRange = sheet.getMergedCell(rownumber, col);

			boolean isMergedCell = mergeRange != null;

			boolean isMergeStart = false;

			if (isMergedCell) {
				isMergeStart = (mergeRange.getFirstRow() == rownumber) && (mergeRange.getFirstCol() == col);
			}

			// Only the top-left cell of a merge is written. The other covered cells are skipped
			// entirely, including any comment on them.
			if ((isMergedCell) && (!isMergeStart)) {
				continue;
			}

			w.openTag("Cell");

			w.writeNamedAttribute("ss", "Index", null, String.valueOf(col + 1));

			Hyperlink hlink = hyperlinkHash.get("R" + rownumber + "C" + col);

			if (hlink != null) {
				String target = hlink.getAddress();
				// Type 0 is prefixed with '#', which makes it a reference inside the document.
				if (hlink.getType() == 0) {
					target = "#" + hlink.getAddress();
				}
				w.writeNamedAttribute("ss", "HRef", null, escape(target));

				if (hlink.getScreenTip() != null) {
					w.writeNamedAttribute("x", "HRefScreenTip", null, escape(hlink.getScreenTip()));
				}

			}

			CellFormat style = currentCell.getStyle();
			String id = "Default";
			if (style.getLegacyNewIndex() != 0) {
				id = "s" + style.getLegacyNewIndex();
			}

			// Unlike rows, a cell always writes its StyleID, using "Default" for index 0.
			w.writeNamedAttribute("ss", "StyleID", null, id);

			if (isMergedCell) {
				// MergeDown and MergeAcross count the extra rows and columns beyond the first, and
				// zero is left out.
				int mergeDown = mergeRange.getLastRow() - mergeRange.getFirstRow();
				int mergeAcross = mergeRange.getLastCol() - mergeRange.getFirstCol();

				if (mergeDown > 0) {
					w.writeNamedAttribute("ss", "MergeDown", null, String.valueOf(mergeDown));
				}

				if (mergeAcross > 0) {
					w.writeNamedAttribute("ss", "MergeAcross", null, String.valueOf(mergeAcross));
				}
			}

			String formulaText = "";
			if (currentCell.isFormula()) {
				ParseOptions po = workbook.getFormatContext().getParseOptions(1073741825);

				formulaText = formulaText(sheet, rownumber, col, po);

				// an array formula is written once, at its first cell, with its range (in R1C1 from there); its other cells keep their values
				CellAnchor array = currentCell.getAnchor() != null && currentCell.getAnchor().isArray() ? currentCell.getAnchor() : null;
				if (array != null && (array.getFirstRow() != rownumber || array.getFirstCol() != col)) {
					formulaText = "";
				} else if (array != null) {
					// For an array covering rows 2 to 4 and columns 1 to 2, the cell at (2,1)
					// writes "RC:R[2]C[1]".
					w.writeNamedAttribute("ss", "ArrayRange", null, "RC:R[" + (array.getLastRow() - rownumber) + "]C[" + (array.getLastCol() - col) + "]");
				}

				if ((formulaText != null) && (formulaText.length() > 0)) {
					w.writeNamedAttribute("ss", "Formula", null, escape(formulaText));
				}
			}

			// A formula that renders as "#REF!" writes no Data element at all.
			if (!formulaText.equals("#REF!")) {
				SpreadsheetXmlReader.CellDataType dataType = SpreadsheetXmlReader.CellDataType.Number;

				String valueText = null;
				if (currentCell.isNumber()) {
					// A number whose format is a date is written as a local date-time converted
					// from its serial.
					if ((style != null) && (style.getFormat() != null) && (style.getFormat().isDate())) {
						dataType = SpreadsheetXmlReader.CellDataType.DateTime;
						valueText = formatDate(excelDateToDate(currentCell.number), false);
					} else {
						// NaN gives no value, so no Data element is written.
						valueText = !Double.isNaN(currentCell.number) ? String.valueOf(currentCell.number) : null;
					}
				} else if (currentCell.isString()) {
					dataType = SpreadsheetXmlReader.CellDataType.String;
					valueText = currentCell.text.toString();
				} else if (currentCell.isBoolean()) {
					dataType = SpreadsheetXmlReader.CellDataType.Boolean;
					// Only exactly 1.0 counts as true.
					valueText = currentCell.number == 1.0D ? "1" : "0";
				} else if (currentCell.isError()) {
					dataType = SpreadsheetXmlReader.CellDataType.Error;
					ArrayFormula errorCode = new ArrayFormula();
					currentCell.appendErrorText(errorCode, workbook.getFormatContext());
					valueText = errorCode.toString();
				}

				// An empty or missing value writes no Data element. A comment is still written
				// below.
				if ((valueText != null) && (valueText.length() > 0)) {
					w.openTag("ss:Data");
					w.writeNamedAttribute("ss", "Type", null, dataType.toString());

					// the runs of a rich text, which the cell keeps beside its text
					ArrayFormula richText = currentCell.getParagraphMarks() != null ? new TextBuffer(currentCell.text, currentCell.getParagraphMarks()) : currentCell.text;

					if ((dataType == SpreadsheetXmlReader.CellDataType.String) && (valueText.length() != 0)) {
						if ((style != null) && (style.isQuotePrefixed())) {
							// Ticked marks a string whose format has the quote prefix.
							w.writeNamedAttribute("x", "Ticked", null, "1");
						}

					}

					if ((richText != null) && ((richText instanceof TextBuffer))) {
						w.writeNamedAttribute("xmlns", null, null, "http://www.w3.org/TR/REC-html40");
						writeRichText(w, richText);
					} else {
						w.writeText(escape(valueText));
					}

					w.closeTag();
				}
			}

			LabelShape comment = commentHash.get("R" + rownumber + "C" + col);

			if (comment != null) {
				writeComment(w, sheet, comment);
			}

			w.closeTag();
		}
	}

	private static Date excelDateToDate(double raw) {
		// The whole part is the day serial and the fraction is the time. For example, 0.5 of a day
		// gives 43200000 ms, rounded half up.
		int n = (int) Math.floor(raw);

		double rem = raw - n;
		int ms = (int) (rem * 86400.0D * 1000.0D + 0.5D);

		GregorianCalendar dc = new GregorianCalendar();

		int year = 1900;
		int month = 0;
		// The day of month is set to n for serials below 61 and to n-1 from 61 on, so serials 60
		// and 61 fall on the same day. The calendar's lenient rollover turns large day numbers
		// into later months and years.
		int dayOfMonth = -1;

		// serial dates before 61 are not affected by the 1900 leap year quirk
		if (n < 61) {
			dayOfMonth = 0;
		}
		dc.set(year, month, n + dayOfMonth, 0, 0, 0);

		// Field 14 is Calendar.MILLISECOND. The whole time of day is set through it, and leniency
		// rolls values above 999 forward into seconds, minutes and hours.
		dc.set(14, ms);

		return dc.getTime();
	}

	private String formulaText(SheetImpl sheet, int row, int col, ParseOptions po) {
		// The cell is read again by position, and the text is numbered through numberBooks like a
		// name's formula.
		Cell cell = sheet.getCell(row, col);

		if ((cell != null) && (cell.isFormula())) {
			ArrayFormula result = workbook.getCalcEngine().formulaToText(cell.getFormula(), workbook, sheet, row,
					col, po, 0, true);

			return com.selnotia.sheet.XlsxWriter.numberBooks(result.toString(), externalBooks);
		}
		return "";
	}

	private void writeRichText(ElementWriter w, ArrayFormula richString) {
		ParagraphMarks pm = TextBuffer.getFormatRuns(richString);
		String text = richString.toString();
		// A text without runs of its own is written as it is.
		if (pm == null) {
			w.writeText(escape(text));
			return;
		}

		// For example, with text "abcdef" and runs starting at 0 and 3, index -1 writes "", index
		// 0 writes "abc" and index 1 writes "def". With no runs, index -1 is also the last one and
		// takes the whole text.
		int count = pm.getRunCount();
		// index -1: the text before the first run, in the runs' default font (the cell's) where they have one
		for (int index = -1; index < count; index++) {
			int lastPos = index < 0 ? 0 : pm.getRunStart(index);
			String chunk = null;
			if (index == count - 1) {
				chunk = text.substring(lastPos);
			} else {
				int start = pm.getRunStart(index + 1);
				if (start < 0) {
					System.out.println("lastpos:" + start);
				}
				chunk = text.substring(lastPos, start);
			}

			if (pm.getRunFont(index) != null)
				writeRichRun(w, pm.getRunFont(index), chunk);
			else
				w.writeText(escape(chunk));
		}
	}

	private void writeRichRun(ElementWriter w, FontProperties fp, String chunk) {
		// An empty chunk writes nothing, not even the Font markup.
		if (chunk.length() == 0) {
			return;
		}

		StringBuilder open = borrowOpenBuffer();
		StringBuilder close = borrowCloseBuffer();

		// Opening tags are appended in order, and each closing tag is inserted at the front. So
		// bold italic gives "<B><I><Font ...>" and "</Font></I></B>", correctly nested.
		if (fp.isBold()) {
			wrapTags("<B>", "</B>", open, close);
		}

		if (fp.isItalic()) {
			wrapTags("<I>", "</I>", open, close);
		}

		if (fp.isUnderline()) {
			wrapTags("<U>", "</U>", open, close);
		}

		if (fp.isStrikeout()) {
			wrapTags("<S>", "</S>", open, close);
		}

		if (fp.subscript) {
			wrapTags("<Sub>", "</Sub>", open, close);
		}

		if (fp.superscript) {
			wrapTags("<Sup>", "</Sup>", open, close);
		}

		open.append("<Font");
		close.insert(0, "</Font>");

		appendAttribute("x:Color", formatColor(fp.getColor()), open, close);
		appendAttribute("x:Face", fp.getFontName(), open, close);
		// The size is converted from twentieths to whole points, truncated.
		appendAttribute("x:Size", String.valueOf((int) (fp.getSize() / 20.0D)), open, close);

		open.append('>');

		w.writeContent(open.toString());
		// The run text is escaped as markup; a newline becomes the character reference &#10; so that
		// it survives as markup inside writeContent.
		chunk = escape(chunk);

		chunk = chunk.replace("\n", "&#10;");
		w.writeContent(chunk);
		w.writeContent(close.toString());
	}

	private void appendAttribute(String attr, String value, StringBuilder open, StringBuilder close) {
		// Writes space, name="value", space. Only the opening buffer is changed.
		open.append(" ");
		open.append(attr);
		open.append("=\"");
		open.append(value);
		open.append("\" ");
	}

	private void wrapTags(String open, String close, StringBuilder o, StringBuilder c) {
		o.append(open);
		c.insert(0, close);
	}

	/**
	 * Always returns the same builder, emptied. Its text must be taken with toString before the
	 * next borrow.
	 */
	private StringBuilder borrowOpenBuffer() {
		if (openBuffer == null) {
			openBuffer = new StringBuilder();
			return openBuffer;
		}
		openBuffer.setLength(0);
		return openBuffer;
	}

	private StringBuilder borrowCloseBuffer() {
		if (closeBuffer == null) {
			closeBuffer = new StringBuilder();
			return closeBuffer;
		}
		closeBuffer.setLength(0);
		return closeBuffer;
	}

	private void writeComment(ElementWriter w, SheetImpl sheet, LabelShape comment) {
		w.openTag("ss:Comment");

		String author = comment.getAuthor();
		String text = comment.getText();

		// An empty author writes no Author attribute.
		if (author.length() != 0) {
			w.writeNamedAttribute("ss", "Author", null, escape(author));
		}

		if (comment.alwaysShown) {
			w.writeNamedAttribute("ss", "ShowAlways", null, "1");
		}

		w.openTag("ss:Data");
		w.writeNamedAttribute("xmlns", null, null, "http://www.w3.org/TR/REC-html40");

		// An empty comment text still writes an empty Data element with the namespace.
		if (text.length() != 0) {
			TextBody body = comment.textFrame.getBody();
			ParagraphMarks pm = body.getFormatRuns();

			// The text and runs come from the comment's text body. getText only decides whether
			// there is anything to write.
			TextBuffer richtext = new TextBuffer(body.getText(), pm);
			writeRichText(w, richtext);
		}

		w.closeTag();

		w.closeTag();
	}

	private void writeAutoFilter(ElementWriter w, SheetImpl sheet) {
		if (!sheet.hasAutoFilter()) {
			return;
		}

		AutoFilter af = sheet.getAutoFilter();

		// The filter is cast to AutoFilterImpl to reach its area. Rows 0 to 9 and columns 0 to 2
		// give "R1C1:R10C3".
		com.selnotia.biff.CellRange2 rangeref = ((com.selnotia.sheet.filter.AutoFilterImpl) af).getArea();
		String rangename = "R" + (rangeref.getFirstRow() + 1) + "C" + (rangeref.getFirstCol() + 1) + ":R"
				+ (rangeref.getLastRow() + 1) + "C" + (rangeref.getLastCol() + 1);

		w.openTag("x:AutoFilter");
		w.writeNamedAttribute("x", "Range", null, rangename);

		int count = af.getColumnCount();
		for (int index = 0; index < count; index++) {
			FilterColumn fc = af.getColumn(index);

			// Empty or disabled filter columns write nothing.
			if ((!fc.isEmpty()) && (!fc.isDisabled())) {
				writeAutoFilterColumn(w, fc);
			}
		}

		w.closeTag();
	}

	private void writeAutoFilterColumn(ElementWriter w, FilterColumn fc) {
		w.openTag("x:AutoFilterColumn");

		w.writeNamedAttribute("x", "Index", null, String.valueOf(fc.getIndex()));

		if (fc.isTop10()) {
			// The type is Top or Bottom, with "Percent" appended for percent filters, such as
			// TopPercent.
			String typeName = "Bottom";

			if (fc.isTop()) {
				typeName = "Top";
			}

			if (fc.isPercent()) {
				typeName = typeName + "Percent";
			}

			w.writeNamedAttribute("x", "Value", null, String.valueOf(fc.getTop10Value()));

			w.writeNamedAttribute("x", "Type", null, typeName);
		}

		if (fc.isBlanks()) {
			w.writeNamedAttribute("x", "Type", null, "Blanks");
		} else if (!fc.isTop10() && fc.getValue1() == null) {
			w.writeNamedAttribute("x", "Type", null, "NonBlanks");
		}

		int op1 = fc.getOperator1();
		int op2 = fc.getOperator2();
		String value1 = fc.getValue1();
		String value2 = fc.getValue2();

		if (value1 != null && !fc.isTop10()) {
			w.writeNamedAttribute("x", "Type", null, "Custom");

			// The operator code indexes conditionOperatorNames directly.
			writeAutoFilterCondition(w, SpreadsheetXmlReader.conditionOperatorNames[op1], value1);
		}

		// A second value is nested in AutoFilterAnd or AutoFilterOr, depending on how the two
		// conditions are joined.
		if (value2 != null) {
			String joinType = "AutoFilterOr";

			if (fc.isAnd()) {
				joinType = "AutoFilterAnd";
			}

			w.openTag("x:" + joinType);
			writeAutoFilterCondition(w, SpreadsheetXmlReader.conditionOperatorNames[op2], value2);
			w.closeTag();
		}

		w.closeTag();
	}

	private void writeAutoFilterCondition(ElementWriter w, String operator, String value) {
		w.openTag("x:AutoFilterCondition");
		w.writeNamedAttribute("x", "Operator", null, operator);
		w.writeNamedAttribute("x", "Value", null, value);
		w.closeTag();
	}

	private void writeDataValidations(ElementWriter w, SheetImpl sheet) {
		int dvCount = 0;

		int count = sheet.getValidationCount();
		for (int index = 0; index < count; index++) {
			ValidationRecord dv = sheet.getValidation(index);

			w.openTag("x:DataValidation");
			writeDataValidation(w, dv);
			w.closeTag();
		}
	}

	private void writeDataValidation(ElementWriter w, ValidationRecord dv) {
		writeValidationRange(w, dv);
		writeValidationCriteria(w, dv);

		// Stop is left out, and any other error style is written by name.
		if (dv.getErrorStyle() != SpreadsheetXmlReader.ValidationErrorStyle.Stop.ordinal()) {
			w.openTag("x:ErrorStyle");
			w.writeText(errorStyleName(SpreadsheetXmlReader.ValidationErrorStyle.values()[dv.getErrorStyle()]));
			w.closeTag();
		}

		if (!isBlank(dv.getInputTitle())) {
			w.openTag("x:InputTitle");
			w.writeText(escape(dv.getInputTitle()));
			w.closeTag();
		}

		if (!isBlank(dv.getInputMessage())) {
			w.openTag("x:InputMessage");
			w.writeText(escape(dv.getInputMessage()));
			w.closeTag();
		}

		if (!isBlank(dv.getErrorTitle())) {
			w.openTag("x:ErrorTitle");
			w.writeText(escape(dv.getErrorTitle()));
			w.closeTag();
		}

		if (!isBlank(dv.getErrorMessage())) {
			w.openTag("x:ErrorMessage");
			w.writeText(escape(dv.getErrorMessage()));
			w.closeTag();
		}

		// The User type also writes an empty CellRangeList.
		if (dv.getType() == SpreadsheetXmlReader.ValidationType.User.ordinal()) {
			w.openTag("x:CellRangeList");
			w.closeTag();
		}
	}

	private boolean isBlank(String val) {
		return (val == null) || (val.length() == 0);
	}

	private void writeValidationRange(ElementWriter w, ValidationRecord dv) {
		w.openTag("x:Range");

		int count = dv.getRangeCount();
		String rangeText = "";
		for (int index = 0; index < count; index++) {
			if (index != 0) {
				rangeText = rangeText + ",";
			}
			com.selnotia.biff.CellRange2 c = dv.getRange(index);
			// A single cell is written without a colon. For example, cell (0,0) and rows 1 to 3 of
			// column 1 give "R1C1,R2C2:R4C2".
			if ((c.getFirstRow() == c.getLastRow()) && (c.getFirstCol() == c.getLastCol()))
				rangeText = rangeText + "R" + (c.getFirstRow() + 1) + "C" + (c.getFirstCol() + 1);
			else {
				rangeText = rangeText + "R" + (c.getFirstRow() + 1) + "C" + (c.getFirstCol() + 1) + ":R"
						+ (c.getLastRow() + 1) + "C" + (c.getLastCol() + 1);
			}
		}

		w.writeText(rangeText);
		w.closeTag();
	}

	private void writeValidationCriteria(ElementWriter w, ValidationRecord dv) {
		SpreadsheetXmlReader.ValidationType vt = SpreadsheetXmlReader.ValidationType.values()[dv.getType()];
		SpreadsheetXmlReader.ValidationOperator vo = SpreadsheetXmlReader.ValidationOperator.values()[dv
				.getOperator()];

		// Validation formulas are rendered without a sheet, for the first range's top left cell.
		int row = dv.getRangeCount() > 0 ? dv.getRange(0).getFirstRow() : 0, col = dv.getRangeCount() > 0 ? dv.getRange(0).getFirstCol() : 0;
		String f = null;
		if (dv.formula1 != null) {
			f = workbook.getCalcEngine()
					.formulaToText(dv.formula1, workbook, null, row, col,
							workbook.getFormatContext().getParseOptions(1073741825), 0, true)
					.toString();
		}

		String f2 = null;
		if (dv.formula2 != null) {
			f2 = workbook.getCalcEngine()
					.formulaToText(dv.formula2, workbook, null, row, col,
							workbook.getFormatContext().getParseOptions(1073741825), 0, true)
					.toString();
		}

		String formula1 = f;
		String formula2 = f2;

		// For Any, no Type or criteria are written, even though the formulas were rendered above.
		if (vt == SpreadsheetXmlReader.ValidationType.Any) {
			return;
		}

		w.openTag("x:Type");
		w.writeText(validationTypeName(SpreadsheetXmlReader.ValidationType.values()[dv.getType()]));
		w.closeTag();

		switch (vt) {
		case User:
		case Formula:
			// Every NUL character in the first formula becomes a comma.
			String formula = formula1.replace((char) 0, ',');

			w.openTag("x:Value");
			w.writeText(escape(formula));
			w.closeTag();
			break;
		default:
			w.openTag("x:Qualifier");
			w.writeText(SpreadsheetXmlReader.ValidationOperator.values()[dv.getOperator()].toString());
			w.closeTag();

			// Only Between and NotBetween use both formulas, as Min and Max. The other operators
			// write formula1 alone as the Value.
			if ((vo == SpreadsheetXmlReader.ValidationOperator.Between)
					|| (vo == SpreadsheetXmlReader.ValidationOperator.NotBetween)) {
				w.openTag("x:Min");
				w.writeText(escape(formula1));
				w.closeTag();

				w.openTag("x:Max");
				w.writeText(escape(formula2));
				w.closeTag();
			} else {
				w.openTag("x:Value");
				w.writeText(escape(formula1));
				w.closeTag();
			}
		}
	}

	private String validationTypeName(SpreadsheetXmlReader.ValidationType vt) {
		int val = vt.ordinal();

		// The ordinal indexes the name table directly.
		if (val <= 0) {
			return SpreadsheetXmlReader.validationTypeNames[0];
		}
		return SpreadsheetXmlReader.validationTypeNames[val];
	}

	private String errorStyleName(SpreadsheetXmlReader.ValidationErrorStyle style) {
		int val = style.ordinal();

		if (val <= 0) {
			return SpreadsheetXmlReader.errorStyleNames[0];
		}
		return SpreadsheetXmlReader.errorStyleNames[val];
	}

	private void writeConditionalFormats(ElementWriter w, SheetImpl sheet) {
		int count = sheet.getRangeGroupCount();
		for (int index = 0; index < count; index++) {
			com.selnotia.sheet.RangeGroup cfg = sheet.getRangeGroup(index);
			// SpreadsheetML holds conditions of a value or a formula, no colour scales
			boolean held = false;
			for (int i = 0; i < cfg.getConditionCount(); i++)
				held |= cfg.getEntry(i).getType() == 1 || cfg.getEntry(i).getType() == 2;
			if (!held)
				continue;

			String rangeText = "";
			int rangeCount = cfg.getRangeCount();
			// The first cell of the first range is the base for rendering the conditions' relative
			// formulas.
			com.selnotia.sheet.CellRect topLeftRange = cfg.getRange(0);

			int row1 = topLeftRange.getFirstRow();
			int col1 = topLeftRange.getFirstCol();
			for (int i = 0; i < rangeCount; i++) {
				if (i != 0) {
					rangeText = rangeText + ",";
				}
				com.selnotia.sheet.CellRect r = cfg.getRange(i);
				rangeText = rangeText + rangeRef(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
			}

			w.openTag("x:ConditionalFormatting");
			w.openTag("x:Range");
			w.writeText(rangeText);
			w.closeTag();

			writeConditionalFormat(w, cfg, row1, col1);

			w.closeTag();
		}
	}

	/**
	 * Converts zero-based corners to 1-based R1C1 and collapses a single cell to "RnCm".
	 */
	private String rangeRef(int row1, int col1, int row2, int col2) {
		String rangeText = "";
		if ((row1 == row2) && (col1 == col2))
			rangeText = rangeText + "R" + (row1 + 1) + "C" + (col1 + 1);
		else {
			rangeText = rangeText + "R" + (row1 + 1) + "C" + (col1 + 1) + ":R" + (row2 + 1) + "C" + (col2 + 1);
		}
		return rangeText;
	}

	private void writeConditionalFormat(ElementWriter w, com.selnotia.sheet.RangeGroup cfg, int row1, int col1) {
		int count = cfg.getConditionCount();
		for (int i = 0; i < count; i++) {
			ConditionalFormat cf = cfg.getEntry(i);

			// Only condition types 1 and 2 are written here, the same ones that made the group
			// qualify for output.
			if (cf.getType() == 1 || cf.getType() == 2)
				writeCondition(w, cf, row1, col1);
		}
	}

	private void writeCondition(ElementWriter w, ConditionalFormat cf, int row, int col) {
		w.openTag("x:Condition");

		String value1 = null;
		String value2 = null;
		if ((cf.operand1 != null) && (cf.operand1.expression != null)) {
			ArrayFormula result = workbook.getCalcEngine().formulaToString(cf.operand1.expression, workbook, null,
					row, col, workbook.getFormatContext().getParseOptions(1073741825));

			value1 = result.toString();
		}

		if ((cf.operand2 != null) && (cf.operand2.expression != null)) {
			ArrayFormula result = workbook.getCalcEngine().formulaToString(cf.operand2.expression, workbook, null,
					row, col, workbook.getFormatContext().getParseOptions(1073741825));

			value2 = result.toString();
		}

		// A qualifier is written only for condition type 1 with a nonzero operator, and that
		// operator is used as a ConditionalOperator ordinal.
		if ((cf.getConditionType() == 1) && (cf.getOperator() != 0)) {
			w.openTag("x:Qualifier");
			SpreadsheetXmlReader.ConditionalOperator op = SpreadsheetXmlReader.ConditionalOperator.values()[cf
					.getOperator()];

			w.writeText(op.toString());
			w.closeTag();
		}

		if (!isBlank(value1)) {
			w.openTag("x:Value1");
			w.writeText(escape(value1));
			w.closeTag();
		}

		if (!isBlank(value2)) {
			w.openTag("x:Value2");
			w.writeText(escape(value2));
			w.closeTag();
		}

		// The condition's formatting goes into one Style attribute as a string of CSS-like
		// declarations.
		w.openTag("x:Format");

		String styleText = conditionStyle(cf);

		w.writeNamedAttribute("x", "Style", null, styleText);

		w.closeTag();

		w.closeTag();
	}

	private String conditionStyle(ConditionalFormat cf) {
		String styleText = "";

		String colorText = "";

		if (cf.hasFontFormat()) {
			if (cf.hasFontColor()) {
				colorText = formatColor(cf.getFontColor());
				styleText = styleText + "color:" + colorText + ";";
			}

			// When a font format is present, weight is always written, as 700 for bold and 400
			// otherwise.
			String fontWeight = cf.isBold() ? "700" : "400";
			styleText = styleText + "font-weight:" + fontWeight + ";";

			if (cf.isItalic()) {
				styleText = styleText + "font-style:italic;";
			}

			if (cf.getUnderline() != 0) {
				// in lower case, as the style's other values and as the reader compares it
				String ulineType = underlineStyleName(cf.getUnderline()).toLowerCase();
				styleText = styleText + "text-underline-style:" + ulineType + ";";
			}

			if (cf.isStrikeout()) {
				styleText = styleText + "text-line-through:single;";
			}
		}

		if (cf.hasPatternFormat()) {
			byte pattern = cf.getPattern();

			// Pattern 1 writes only a background. Any other pattern adds an optional background
			// and an mso-pattern of "#RRGGBB name".
			if (cf.getPattern() == 1) {
				colorText = formatColor(cf.getBackgroundColor());
				styleText = styleText + "background:" + colorText + ";";
			} else {
				if (cf.hasBackgroundColor()) {
					colorText = formatColor(cf.getBackgroundColor());
					styleText = styleText + "background:" + colorText + ";";
				}

				String patternCSSName = formatColor(cf.getPatternColor()) + " "
						+ SpreadsheetXmlReader.patternCssNames[pattern];

				styleText = styleText + "mso-pattern:" + patternCSSName + ";";
			}
		}

		if (cf.hasBorderFormat()) {
			if (cf.hasTopBorder()) {
				// Each edge present gives a "border-<edge>:" declaration. The order is top, left,
				// bottom, right.
				styleText = styleText + borderStyle("top", cf.getBorders().topColor, cf.getBorders().topStyle);
			}
			if (cf.hasLeftBorder()) {
				styleText = styleText + borderStyle("left", cf.getBorders().leftColor, cf.getBorders().leftStyle);
			}
			if (cf.hasBottomBorder()) {
				styleText = styleText
						+ borderStyle("bottom", cf.getBorders().bottomColor, cf.getBorders().bottomStyle);
			}
			if (cf.hasRightBorder()) {
				styleText = styleText + borderStyle("right", cf.getBorders().rightColor, cf.getBorders().rightStyle);
			}
		}

		return styleText;
	}

	/** A color of the model's formats as the file writes it, #RRGGBB; the automatic one (whose palette slot is a link's blue) is black. */
	private String formatColor(com.selnotia.draw.RGBColor color) {
		return "#" + ColorUtils.toHex(color != null && color.getValue() != ColorRecord.AUTO_INDEX ? color.getRGB() : 0);
	}

	private String borderStyle(String edge, com.selnotia.draw.RGBColor color, int border) {
		if (border == 0) {
			return "border-" + edge + ":none;";
		}
		// A style of 0 gives "border-top:none;". Any other style gives "border-top: <css name>
		// #RRGGBB;" taken from borderStyleCss.
		return "border-" + edge + ":" + " " + SpreadsheetXmlReader.borderStyleCss[border] + " " + formatColor(color) + ";";
	}

	private String borderStyle(String edge, ColorRecord cr, int border) {
		if (border == 0) {
			return "border-" + edge + ":none;";
		}

		return "border-" + edge + ":" + " " + SpreadsheetXmlReader.borderStyleCss[border] + " "
				+ formatColor(cr) + ";";
	}

	private void writeWorksheetOptions(ElementWriter w, SheetImpl sheet) {
		com.selnotia.biff.PrintInfo info = sheet.getPrintInfo();
		SheetView options = sheet.getDefaultView();

		w.openTag("x:WorksheetOptions");

		// A nonzero hidden state indexes sheetVisibilityNames, and 0 writes no Visible element.
		if (sheet.getHiddenState() != 0) {
			int state = sheet.getHiddenState();

			writeDataElement(w, "x", "Visible", SpreadsheetXmlReader.sheetVisibilityNames[state]);
		}

		writeViewFlags(w, options);

		if (info.isFitToPage()) {
			writeFlag(w, "x", "FitToPage");
		}

		byte tabColor = sheet.getTabColor().getColorIndex();

		// Tab color indices -1 and 0 are both left out.
		if ((tabColor != -1) && (tabColor != 0)) {
			writeDataElement(w, "x", "TabColorIndex", String.valueOf(tabColor));
		}

		int zoom = options.getZoom();

		// A zoom of 100 is left out.
		if (zoom != 100) {
			writeDataElement(w, "x", "Zoom", String.valueOf(zoom));
		}

		writePageSetup(w, info);

		writePanes(w, sheet);

		writePrintOptions(w, info);

		// what the sheet's protection allows, by the bits of its flags (the password is not kept, as the spreadsheet keeps none)
		if (sheet.isProtected()) {
			int flags = sheet.getProtectionFlags();
			for (int bit = 0; bit < SpreadsheetXmlReader.protectionOptionNames.length; bit++) {
				boolean allowed = (flags & 1 << bit) != 0;
				// Bits 0 and 1 are always written as elements holding True when the bit is clear
				// and False when it is set. Higher named bits are written only as markers, and
				// only when set.
				if (bit < 2)
					writeDataElement(w, "x", SpreadsheetXmlReader.protectionOptionNames[bit], allowed ? "False" : "True");
				else if (allowed && SpreadsheetXmlReader.protectionOptionNames[bit] != null)
					writeFlag(w, "x", SpreadsheetXmlReader.protectionOptionNames[bit]);
			}
			// 0x4400 is bits 14 and 10. With both set, nothing is written. Bit 14 alone (0x4000)
			// gives UnlockedCells, and bit 10 alone (0x0400) gives NoSelection.
			if ((flags & 0x4400) != 0x4400)
				writeDataElement(w, "x", "EnableSelection", (flags & 0x4000) != 0 ? "UnlockedCells" : "NoSelection");
		}

		w.closeTag();
	}

	private void writeFlag(ElementWriter w, String prefix, String tag) {
		writeDataElement(w, prefix, tag, null);
	}

	private void writeViewFlags(ElementWriter w, SheetView options) {
		if (!options.isShowGridlines()) {
			writeFlag(w, "x", "DoNotDisplayGridlines");
		}

		if (!options.isShowHeadings()) {
			writeFlag(w, "x", "DoNotDisplayHeadings");
		}

		if (!options.showZeros) {
			writeFlag(w, "x", "DoNotDisplayZeros");
		}

		// View mode 2 writes ShowPageBreakZoom.
		if (options.getViewMode() == 2) {
			writeFlag(w, "x", "ShowPageBreakZoom");
		}

		if (options.isSelected()) {
			writeFlag(w, "x", "Selected");
		}
	}

	private void writePageSetup(ElementWriter w, com.selnotia.biff.PrintInfo info) {
		w.openTag("x:PageSetup");

		// The first call passes footer=true, so the Footer element comes before the Header.
		writeHeaderFooter(w, info, true);
		writeHeaderFooter(w, info, false);
		writePageLayout(w, info);
		writePageMargins(w, info);

		w.closeTag();
	}

	private void writeHeaderFooter(ElementWriter w, com.selnotia.biff.PrintInfo info, boolean footer) {
		double margin = footer ? info.getFooterMargin() : info.getHeaderMargin();
		String headerText = footer ? info.getFooterCode() : info.getHeaderCode();
		// A 0.5 margin with no text writes no element. Once the element is written, Margin is
		// always included.
		boolean hasMargin = margin != 0.5D;
		boolean hasHeaderText = !isBlank(headerText);

		if (!hasMargin && !hasHeaderText) {
			return;
		}

		String tag = footer ? "Footer" : "Header";

		w.openTag("x:" + tag);

		w.writeNamedAttribute("x", "Margin", null, String.valueOf(margin));

		if (hasHeaderText) {
			w.writeNamedAttribute("x", "Data", null, escape(headerText));
		}

		w.closeTag();
	}

	private void writePageLayout(ElementWriter w, com.selnotia.biff.PrintInfo info) {
		w.openTag("x:Layout");

		if (!info.isAutoPageNumber()) {
			w.writeNamedAttribute("x", "StartPageNumber", null, String.valueOf(info.getStartPageNumber()));
		}

		// Only landscape writes an Orientation attribute.
		if (info.isLandscape()) {
			w.writeNamedAttribute("x", "Orientation", null, info.isLandscape() ? "Landscape" : "Portrait");
		}

		if (info.isCenteredHorizontally()) {
			w.writeNamedAttribute("x", "CenterHorizontal", null, "1");
		}

		if (info.isCenteredVertically()) {
			w.writeNamedAttribute("x", "CenterVertical", null, "1");
		}

		w.closeTag();
	}

	private void writePageMargins(ElementWriter w, com.selnotia.biff.PrintInfo info) {
		w.openTag("x:PageMargins");

		double right = info.getRightMargin();
		double left = info.getLeftMargin();
		double top = info.getTopMargin();
		double bottom = info.getBottomMargin();

		// The defaults are 0.75 for the sides and 1.0 for top and bottom, and values equal to them
		// are left out.
		if (right != 0.75D) {
			w.writeNamedAttribute("x", "Right", null, String.valueOf(right));
		}

		if (left != 0.75D) {
			w.writeNamedAttribute("x", "Left", null, String.valueOf(left));
		}

		if (bottom != 1.0D) {
			w.writeNamedAttribute("x", "Bottom", null, String.valueOf(bottom));
		}

		if (top != 1.0D) {
			w.writeNamedAttribute("x", "Top", null, String.valueOf(top));
		}

		w.closeTag();
	}

	private void writePanes(ElementWriter w, SheetImpl sheet) {
		SheetView options = sheet.getDefaultView();

		// The split, freeze and active-pane elements are written only for split or frozen views.
		if ((options.isSplit()) || (options.isFrozen())
				|| (options.isFrozenNoSplit())) {
			if (options.isSplit()) {
			}
			if (options.isFrozen()) {
				writeFlag(w, "x", "FreezePanes");
			}
			if (options.isFrozenNoSplit()) {
				writeFlag(w, "x", "FrozenNoSplit");
			}

			int splitVertical = options.getSplitVertical();
			int splitHorizontal = options.getSplitHorizontal();

			// Each nonzero split also writes the first column or row of the far pane.
			if (splitVertical != 0) {
				writeDataElement(w, "x", "SplitVertical", String.valueOf(splitVertical));

				writeDataElement(w, "x", "LeftColumnRightPane", String.valueOf(options.getLeftColumn()));
			}

			if (splitHorizontal != 0) {
				writeDataElement(w, "x", "SplitHorizontal", String.valueOf(splitHorizontal));

				writeDataElement(w, "x", "TopRowBottomPane", String.valueOf(options.getTopRow()));
			}

			// For a frozen view, both splits positive gives pane 0, a vertical split alone gives
			// 1, and a horizontal one alone gives 2. No split leaves 0. Unfrozen views use the
			// stored active pane.
			int activePane = 0;
			if (options.isFrozen()) {
				if ((options.getSplitVertical() != 0) || (options.getSplitHorizontal() != 0))
					if (options.getSplitVertical() > 0) {
						if (options.getSplitHorizontal() > 0)
							activePane = 0;
						else
							activePane = 1;
					} else
						activePane = 2;
			} else {
				activePane = options.getActivePane();
			}

			writeDataElement(w, "x", "ActivePane", String.valueOf(activePane));
		}

		// Panes is always written, even when no pane exists.
		w.openTag("x:Panes");

		for (int index = 0; index < 4; index++) {
			if (!options.hasPane(index)) {
				continue;
			}

			// In a frozen view every pane number shows the selection of the active pane. Otherwise
			// each pane number uses its own selection.
			com.selnotia.biff.Selection pane = options.getPane(options.isFrozen() ? options.getActivePane() : index);

			w.openTag("x:Pane");

			writeDataElement(w, "x", "Number", String.valueOf(index));

			if (pane.getActiveRow() != 0) {
				writeDataElement(w, "x", "ActiveRow", String.valueOf(pane.getActiveRow()));
			}

			if (pane.getActiveCol() != 0) {
				writeDataElement(w, "x", "ActiveCol", String.valueOf(pane.getActiveCol()));
			}

			w.closeTag();
		}

		w.closeTag();
	}

	private void writePrintOptions(ElementWriter w, com.selnotia.biff.PrintInfo info) {
		short paperIndex = info.paperSize;

		w.openTag("x:Print");

		if (info.getCopies() != 1) {
			writeDataElement(w, "x", "NumberofCopies", String.valueOf(info.getCopies()));
		}

		// Resolutions above 32767 are left out.
		if (info.horizontalResolution <= 32767) {
			writeDataElement(w, "x", "HorizontalResolution", String.valueOf(info.horizontalResolution));
		}

		// Paper size 1 is left out.
		if (paperIndex != 1) {
			writeDataElement(w, "x", "PaperSizeIndex", String.valueOf(paperIndex));
		}

		// Fit-to-page and scale exclude each other. Fit width and height of 1 are left out, and so
		// is a scale of 100.
		if (info.isFitToPage()) {
			if (info.getFitWidth() != 1) {
				writeDataElement(w, "x", "FitWidth", String.valueOf(info.getFitWidth()));
			}

			if (info.getFitHeight() != 1) {
				writeDataElement(w, "x", "FitHeight", String.valueOf(info.getFitHeight()));
			}
		}

		else if (info.getScale() != 100) {
			writeDataElement(w, "x", "Scale", String.valueOf(info.getScale()));
		}

		if (info.isGridPrinting()) {
			writeFlag(w, "x", "Gridlines");
		}

		if (info.isBlackAndWhite()) {
			writeFlag(w, "x", "BlackAndWhite");
		}

		if (info.draftQuality) {
			writeFlag(w, "x", "DraftQuality");
		}

		if (info.isPrintRowColHeadings()) {
			writeFlag(w, "x", "RowColHeadings");
		}

		if (info.isLeftToRight()) {
			writeFlag(w, "x", "LeftToRight");
		}

		w.closeTag();
	}
}
