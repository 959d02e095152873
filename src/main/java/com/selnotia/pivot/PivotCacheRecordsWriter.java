/*
 * Serializes the records of a pivot cache, one row per used record, either as pivotCacheRecords
 * XML or as binary records. Both paths first call removeAll on the SheetData, then use
 * getUsedValue as the row count. For each row they visit every column's CacheField and take that
 * field's fixed value for the row. A column whose field has countValues above zero writes the
 * value's index; any other column writes the value itself, typed by its kind.
 */
package com.selnotia.pivot;

import com.selnotia.chart.ref.ArrayValue;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.core.BookException;
import com.selnotia.core.XmlWriter;
import com.selnotia.sheet.BinaryWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import com.selnotia.util.XmlEscaper;
public class PivotCacheRecordsWriter{

	public PivotCacheRecordsWriter(){
	}

	public void writeXml(SheetData data, StringWriter writer)
	throws IOException{
		try{
			// removeAll runs before the count is read, so the count reflects its result. A
			// BookException is rethrown as an IOException, and nothing is written.
			data.removeAll();
		}catch(BookException e){
			throw new IOException(e);
		}
		int count = data.getUsedValue();
		// The XML is built by string concatenation, so only text passed through XmlEscaper is
		// escaped; the count attribute repeats the row count.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\"" + count + "\">");
		for(int i = 0; i < count; ++i){
			writer.write("<r>");
			int n = data.getColumnCount();
			for(int j = 0; j < n; ++j){
				CacheField field = data.getCellAt(j);
				FormulaValue value = field.getFixedValue(i);
				// setContext is called on every cell before its index or contents are read.
				value.setContext(data.getOptions());
				if(field.countValues() > 0){
					writer.write("<x v=\"" + value.getIndex() + "\"/>");
				}else{
					writeCell(value, writer);
				}
			}
			writer.write("</r>");
		}
		writer.write("</pivotCacheRecords>");
	}

	/**
	 * Chooses the element name by testing kinds in a fixed order, number first, so a value
	 * matching several kinds is written as the first match. Any unrecognised kind becomes an e
	 * element. Example: the number 2.5 is written as <n v="2.5" />.
	 */
	private void writeCell(FormulaValue value, StringWriter writer)
	throws IOException{
		String type;
		if(value.isNumber()){
			type = "n";
		}else if(value.isString()){
			type = "s";
		}else if(value.isDate()){
			type = "d";
		}else if(value.isBoolean()){
			type = "b";
		}else if(value.isMissing()){
			type = "m";
		}else if(value.isError()){
			type = "e";
		}else{
			type = "e";
		}
		writer.write("<" + type + " ");
		if(value.isNumber()){
			writer.write("v=\"" + value.getNumber() + "\" ");
		}else if(value.isString()){
			writer.write("v=\"" + XmlEscaper.escape(value.getText()) + "\" ");
		}else if(value.isDate()){
			writer.write("v=\"" + XmlEscaper.escape(XmlWriter.formatDate(value.getDate().getTime())) + "\" ");
		}else if(value.isBoolean()){
			writer.write("v=\"" + value.getBoolean() + "\" ");
		}else if(value.isMissing()){
		}else if(value.isError()){
			writer.write("v=\"" + XmlEscaper.escape(value.getErrorText()) + "\" ");
		}
		writer.write("/>");
	}

	/**
	 * Writes a 193 record holding the row count, then one 33 record per row with every column's
	 * value packed back to back without type tags, then an empty 194 record. Splitting a row back
	 * into values therefore depends on knowing each column's kind.
	 */
	public void writeBinary(SheetData data, BinaryWriter out)
	throws IOException{
		try{
			data.removeAll();
		}catch(BookException e){
			throw new IOException(e);
		}
		int count = data.getUsedValue();
		out.setRecordType(193);
		out.writeInt(count);
		out.flushBuffer();
		for(int i = 0; i < count; ++i){
			out.setRecordType(33);
			int n = data.getColumnCount();
			for(int j = 0; j < n; ++j){
				CacheField field = data.getCellAt(j);
				FormulaValue value = field.getFixedValue(i);
				value.setContext(data.getOptions());
				if(field.countValues() > 0){
					// An indexed column takes a 4-byte int, while an inline number takes an 8-byte
					// double.
					out.writeInt(value.getIndex());
				}else if(value.isNumber()){
					out.writeDouble(value.getNumber());
				}else if(value.isString()){
					out.writeUnicodeString(value.getText());
				}else if(value.isBoolean()){
					out.writeByte2((byte)(value.getBoolean() ? 1 : 0));
				}else if(value.isError()){
					// Error codes are read through ArrayValue and truncated to one byte.
					out.writeByte2((byte)((ArrayValue)value).getCode());
				}else if(value.isDate()){
					// Calendar.MONTH is zero-based and written unchanged, as the reader passes it
					// back to Calendar.set; the hour is the hour of the day.
					Calendar calendar = value.getDate();
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					byte day = (byte)calendar.get(Calendar.DATE);
					byte hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
					byte minute = (byte)calendar.get(Calendar.MINUTE);
					byte second = (byte)calendar.get(Calendar.SECOND);
					// A date takes eight bytes: two unsigned shorts for the year and month, then
					// one byte each for day, hour, minute and second.
					out.writeUnsignedShort(year);
					out.writeUnsignedShort(month);
					out.writeByte2(day);
					out.writeByte2(hour);
					out.writeByte2(minute);
					out.writeByte2(second);
				}else{
					// Any other kind falls back to getNumber, written as a double.
					out.writeDouble(value.getNumber());
				}
			}
			out.flushBuffer();
		}
		out.setRecordType(194);
		out.flushBuffer();
	}

}
