/*
 * Serializes a table model into a package part in one of two forms. writeTable assembles an XML
 * table part in memory, writes it to the part stream as UTF-8 bytes, and returns relationships
 * holding the table's query table link, if it has one. writeTableRecord writes the same table
 * through a BinaryWriter as a run of records: a list header, an auto-filter block, one group per
 * column, a style record and a closing record. Both paths count totals as shown when the
 * show-totals flag is set or the total row count is nonzero. Both also exclude total rows from the
 * auto-filter range.
 */
package com.selnotia.sheet;

import com.selnotia.util.XmlEscaper;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.opc.Relationship;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.opc.Relationships;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * Writes a table to a ZIP archive.
 */
public class TableWriter {

	/**
	 * Formats a cell range to an address which can be used in an xlsx
	 * XML file.
	 * 
	 * @param range
	 *            the cell range
	 * 
	 * @return the cell range expressed as a string
	 */
	private String formatRange(CellRange range) {
		SheetModel model = range.getSheet();
		ArrayFormula formula = new ArrayFormula();
		// The boolean flags are the same for every range formatted here, so the table reference
		// and the auto-filter reference come out in one notation.
		FormulaWriter.appendRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false,
				false, false, false, true, formula);
		return formula.toString();
	}

	/**
	 * Writes a table to a ZIP archive.
	 * 
	 * @param xmlReader
	 *            resolves the elements of the table's custom style
	 * @param zipWriter
	 *            the package writer
	 * @param sheet
	 *            the worksheet which contains the table
	 * @param table
	 *            the table
	 * @param tablePartName
	 *            the partname of the table part to be written
	 * 
	 * @return the relationships associated with the table
	 * 
	 * @throws IOException
	 * @throws BookException
	 */
	public Relationships writeTable(XmlReaderBase xmlReader, 
			ZipPackage zipWriter,
			SheetModel sheet, 
			SheetTable table, 
			String tablePartName)
			throws IOException, BookException {

		// The part is opened first, but nothing reaches it until the whole XML has been built in
		// the StringWriter.
		OutputStream out = zipWriter.createPart(tablePartName,
				"application/vnd.openxmlformats-officedocument." + 
				"spreadsheetml.table+xml");
		StringWriter writer = new StringWriter();
		
		int index = table.getIndex();
		String name = table.getName();
		String displayName = table.getDisplayName();
		String tableType = table.getPartName();
		String ref = formatRange(table.getRange());
		int rowOffset = table.getRowOffset();
		int totalRowCount = table.getTotalRowCount();
		// Only when neither the flag nor a nonzero total row count holds is totalsRowShown="0"
		// emitted below.
		boolean totalsShown = table.isShowTotals() || totalRowCount != 0;
		
		// table begin tag
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
				"<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		writer.write("id=\"" + index + "\" ");
		writer.write("name=\"" + name + "\" ");
		writer.write("displayName=\"" + displayName + "\" ");
		writer.write("ref=\"" + ref + "\" ");
		// The comparison ignores case; a null type or a worksheet type writes no tableType
		// attribute.
		if (tableType != null && !tableType.equalsIgnoreCase("worksheet")) {
			writer.write("tableType=\"" + tableType + "\" ");
		}
		// written only when not 0
		if (rowOffset != 0) {
			writer.write("insertRowShift=\"" + rowOffset + "\" ");
		}
		if (!totalsShown) {
			writer.write("totalsRowShown=\"0\" ");
		}
		// written only when not 0
		if (totalRowCount != 0) {
			writer.write("totalsRowCount=\"" + totalRowCount + "\" ");
		}
		writer.write(">");

		// A cached string is written verbatim in place of a generated autoFilter element.
		String cachedRef = table.cachedRef;
		if (cachedRef != null) {
			writer.write(cachedRef);
		} else {
			// Only worksheet-type tables get a generated autoFilter; a null or other type gets
			// none.
			if (tableType != null && tableType.equalsIgnoreCase("worksheet")) {
				CellRange autoFilterRange = table.getRange();
				// Subtract total row count
				if (totalRowCount > 0) {
					// Total rows are cut from the bottom, e.g. rows 0 to 10 with 2 total rows give
					// a filter over rows 0 to 8.
					autoFilterRange = new CellRange(autoFilterRange.getFirstRow(), 
							autoFilterRange.getFirstCol(), 
							autoFilterRange.getLastRow() - totalRowCount, 
							autoFilterRange.getLastCol(), 
							autoFilterRange.getSheet());
				}
				String autoFilterRef = formatRange(autoFilterRange);
				writer.write("<autoFilter ref=\"" + autoFilterRef + "\"/>");
			}
		}

		int colCount = table.getColumns().size();
		// With no columns, the tableColumns element is left out entirely.
		if (colCount > 0) {
			writer.write("<tableColumns count=\"" + colCount + "\">");
			for (int ci = 0; ci < colCount; ci++) {
				// Each column must be a TableColumn2, or the cast throws ClassCastException.
				TableColumn2 column = (TableColumn2) table.getColumns().get(ci);
				int id = column.getId();
				String columnName = column.getName();
				String uniqueName = column.getUniqueName();
				String queryTableFieldId = column.getQueryTableFieldId();
				String totalsRowLabel = column.getTotalsRowLabel();
				String totalsRowFunction = column.getTotalsRowFunction();
				String calculatedColumnFormula = column.getCalculatedColumnFormula();
				String otherChildren = column.childElements;
				writer.write("<tableColumn " + "id=\"" + id
						+ "\" " + "name=\"" + XmlEscaper.escape(columnName)
						+ "\" ");
				if (uniqueName != null) {
					writer.write("uniqueName=\"" + XmlEscaper.escape(uniqueName) + "\" ");
				}
				// For queryTable tables the field id attribute is written for every column,
				// whatever its value.
				if (tableType != null && tableType.equalsIgnoreCase("queryTable")) {
					writer.write("queryTableFieldId=\""
							+ XmlEscaper.escape(queryTableFieldId) + "\" ");
				}
				if (totalsRowLabel != null) {
					writer.write("totalsRowLabel=\"" + XmlEscaper.escape(totalsRowLabel) + "\" ");
				}
				// none (no function) is not written
				if (totalsRowFunction != null
						&& !totalsRowFunction.equalsIgnoreCase("none")) {
					// The function text is written as it stands; a value of none in any case
					// writes nothing.
					writer.write("totalsRowFunction=\"" + totalsRowFunction + "\" ");
				}
				writer.write(">");
				if (calculatedColumnFormula != null) {
					writer.write("<calculatedColumnFormula>" 
							+ XmlEscaper.escape(calculatedColumnFormula)
							+ "</calculatedColumnFormula>");
				}
				// further child elements, kept as XML
				if (otherChildren != null) {
					// Extra child elements are copied raw after the calculated formula, so they
					// must already be well-formed XML.
					writer.write(otherChildren);
				}
				writer.write("</tableColumn>");
			}
			writer.write("</tableColumns>");
		}

		String styleName = "";
		TableStyle customStyle = table.getCustomStyle();
		TableBuiltInStyles tableStyle = table.getTableBuiltInStyles();
		// Each element of the custom style is replaced in place by the reader's resolved value, so
		// this changes the table's own style object.
		if (customStyle != null) {
			styleName = customStyle.getName();
			int xfs = customStyle.getElementCount();
			for (int i = 0; i < xfs; ++i) {
				customStyle.setElement(i, xmlReader.resolveElement(customStyle
						.getElement(i)));
			}
		}
		// Checked after the custom style, so a built-in style's name wins when both are set; with
		// neither, the name stays empty.
		if (tableStyle != null) {
			styleName = tableStyle.name();
		}
		boolean showRowStripes = table.isRowStripes();
		boolean showColumnStripes = table.isHeaderRowVisible();
		
		// showFirstColumn and showLastColumn are always written as 0.
		writer.write("<tableStyleInfo "
						+ "name=\"" + styleName + "\" "
						+ "showFirstColumn=\"0\" " 
						+ "showLastColumn=\"0\" " 
						+ "showRowStripes=\"" + (showRowStripes ? "1" : "0") + "\" "
						+ "showColumnStripes=\"" + (showColumnStripes ? "1" : "0") + "\" "
						+ "/>");

		writer.write("</table>");
		// This method writes the bytes but does not close the stream.
		out.write(writer.toString().getBytes("UTF-8"));

		// The result holds at most one entry, the query table keyed by its own id.
		Relationships rel = new Relationships();
		Relationship queryTable = table.queryTable;
		if (queryTable != null) {
			rel.add(queryTable.getId(), queryTable);
		}
		return rel;
	}

	/**
	 * Writes a table as a binary table part.
	 * 
	 * @param pkg
	 *            the package writer
	 * @param sheet
	 *            the worksheet containing the table
	 * @param table
	 *            the table
	 * @param partName
	 *            the part name of the table part
	 * @param bw
	 *            the binary writer which writes the table part
	 * 
	 * @throws IOException
	 * @throws BookException
	 */
	public void writeTableRecord(ZipPackage pkg, SheetModel sheet,
			SheetTable table, String partName, BinaryWriter bw)
			throws IOException, BookException {
		// Every record written after this goes to the new binary table part.
		bw.setOutput(pkg.createPart(partName,
				"application/vnd.ms-excel.table"));

		CellRange range = table.getRange();
		// start and end are rows and top and bot are columns; afdID and ccolinsert both take the
		// total row count, and the -1 and 0 fields are fixed values.
		int start = range.getFirstRow(), end = range.getLastRow(), 
			top = range.getFirstCol(), bot = range.getLastCol(), 
			frtEncoding = 0, 
			listID = table.getIndex(), 
			sqrfid = 1,
			afdID = table.getTotalRowCount(), 
			verUpdated = -1, 
			afdID_lastUpdated = -1, 
			idList = -1, 
			oSrc = -1,
			oSrc_lastUpdated = -1, 
			spwd = -1, 
			reserved = 0, 
			ccolinsert = table.getTotalRowCount();
		boolean totalsShown = table.isShowTotals() || ccolinsert != 0;
		// Bit 1 marks totals as shown; bit 8 is set only when the row offset is exactly 1, not for
		// any other nonzero offset.
		int flags = 0;
		if (totalsShown) {
			flags |= 1;
		}
		if (table.getRowOffset() == 1) {
			flags |= 8;
		}
		
		// Each record follows one pattern: set its type, write its fields in this fixed order, and
		// end it with flushBuffer.
		bw.setRecordType(0x157); // BeginList
		bw.writeInt(start);
		bw.writeInt(end);
		bw.writeInt(top);
		bw.writeInt(bot);
		bw.writeInt(frtEncoding);
		bw.writeInt(listID);
		bw.writeInt(sqrfid);
		bw.writeInt(afdID);
		bw.writeInt(flags);
		bw.writeInt(verUpdated);
		bw.writeInt(afdID_lastUpdated);
		bw.writeInt(idList);
		bw.writeInt(oSrc);
		bw.writeInt(oSrc_lastUpdated);
		bw.writeInt(spwd);
		bw.writeInt(reserved);
		bw.writeString(table.getName());
		bw.writeString(table.getDisplayName());
		// One empty string is followed by three null strings, in this order.
		bw.writeString("");
		bw.writeString((String) null);
		bw.writeString((String) null);
		bw.writeString((String) null);
		bw.flushBuffer();
		
		// Unlike the XML path, the auto-filter block is written for every table type.
		writeAutoFilter(sheet, table, bw);
		
		int colCount = table.getColumns().size();
		bw.setRecordType(0x159); // ListColumns
		bw.writeInt(colCount);
		bw.flushBuffer();
		for (int ci = 0; ci < colCount; ci++) {
			TableColumn2 column = (TableColumn2) table.getColumns().get(ci);
			String name = column.getName();
			String totalsRowLabel = column.getTotalsRowLabel();
			String totalsRowFunction = column.getTotalsRowFunction();
			String calculatedColumnFormula = column.getCalculatedColumnFormula();
			
			CellAnchor txo = column.getExpression();
			int id = column.getId();

			int rti = -1;
			int verUpdated_col = -1; 
			int afdIdUpdated = -1; 
			// the function of the total row's cell (ilta), numbered as the total functions are
			int flags_col = 0;
			// The code is the ordinal of the AggregateFunction whose name matches exactly, case
			// included; a null or unmatched function leaves 0.
			for (AggregateFunction function : AggregateFunction.values())
				if (function.name().equals(totalsRowFunction))
					flags_col = function.ordinal();
			
			bw.setRecordType(0x15B); // ListColumn
			bw.writeInt(id);
			bw.writeInt(flags_col);
			bw.writeInt(rti);
			bw.writeInt(verUpdated_col); 
			bw.writeInt(afdIdUpdated); 
			bw.writeInt(reserved); 

			bw.writeString((String) null);
			bw.writeString(name);
			bw.writeString(totalsRowLabel);
			bw.writeString((String) null);
			bw.writeString((String) null);
			bw.writeString((String) null);
			bw.flushBuffer();
			
			// The formula record appears only when the column has an expression. Its length comes
			// from compressData, and finishPending writes the pending data before the record is
			// flushed.
			if (txo != null) {
				byte dts = 0;
				int cch = bw.compressData(txo, 0, 0, 0);
				bw.setRecordType(0x15F); // formula of the column
				bw.writeByte2(dts);
				bw.writeInt(cch);
				bw.finishPending();
				bw.flushBuffer();
			}
			// Each column group is closed, whether or not it had a formula record.
			bw.setRecordType(0x15C); // EndListColumn
			bw.flushBuffer();
		}
		bw.setRecordType(0x15A); // EndListColumns
		bw.flushBuffer();
		
		TableBuiltInStyles tableStyle = table.getTableBuiltInStyles();
		boolean showRowStripes = table.isRowStripes();
		boolean showColumnStripes = table.isHeaderRowVisible();
 		int flags2 = 0;
 		flags2 |= (flags2 & 1) | (flags2 & 2);
 		// Bit 4 marks row stripes and bit 8 column stripes; the latter follows header-row
 		// visibility.
 		flags2 |= (showRowStripes ? 0x4 : 0); // row stripes
 		flags2 |= (showColumnStripes ? 0x8 : 0); // column stripes
		bw.setRecordType(0x201); // table style
		bw.writeUnsignedShort(flags2);
		// The style name comes from the built-in style's toString, else the custom style's name,
		// else null.
		bw.writeString(tableStyle != null ? tableStyle.toString() : table.getCustomStyle() != null ? table.getCustomStyle().getName() : null);
		bw.flushBuffer();
		
		// EndList closes the record run opened by BeginList.
		bw.setRecordType(0x158); // EndList
		bw.flushBuffer();
	}
	
	/**
	 * Writes an auto-filter block with no filter conditions, covering the table range minus its
	 * total rows; e.g. rows 2 to 12 with 1 total row give 2 to 11.
	 */
	private void writeAutoFilter(SheetModel sheet,
			SheetTable table, BinaryWriter bw) throws IOException, BookException {
		CellRange range = table.getRange();
		int totalRowCount = table.getTotalRowCount();
		int start = range.getFirstRow(), end = range.getLastRow() - totalRowCount, 
			top = range.getFirstCol(), bot = range.getLastCol();
		bw.setRecordType(0xA1); // BeginAFilter
		bw.writeInt(start);
		bw.writeInt(end);
		bw.writeInt(top);
		bw.writeInt(bot);
		bw.flushBuffer();
		
		bw.setRecordType(0xA2); // EndAFilter
		bw.flushBuffer();
	}
}
