package com.selnotia.chart.ref;

import com.selnotia.pivot.SheetData;
import com.selnotia.biff.BinaryWriter;
import com.selnotia.biff.XmlEscaper;
import com.selnotia.core.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * writes pivot cache records to stream
 */
public class PivotCacheRecordsWriter {
	
	PivotCacheRecordsWriter() {	}
	   
	/**
	 * Writes the cache as pivotCacheRecords XML. A refresh failure is printed and the current
	 * contents are still written.
	 */
	protected void writeXml(SheetData cache, StringWriter workbookStr) throws IOException {

		try {
			cache.removeAll();
		} catch (com.selnotia.core.BookException e) {
			e.printStackTrace();
		}
		
		int records = cache.getRecordCount();
		
		workbookStr.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
		"<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
			"xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" " +
			"count=\"" + records + "\">");
		
		for (int ri = 0; ri < records; ri++) {
			workbookStr.write("<r>");
			
			// Column count is read again for each row.
			int columns = cache.getColumnCount();
			for(int ci = 0; ci < columns; ci++) {
				
				CacheField field = cache.getField(ci);
				
				FormulaValue value = field.getFixedValue(ri);
				// The context must be set before the index or value is read.
				value.setContext(cache.getValueContext());
				
				// Fields with shared items store only the item index, read back through
				// sharedValue.
				if (field.countValues() > 0) {
					
					workbookStr.write(
						"<x v=\"" + value.getIndex() + "\"/>");
					
					continue;
				}
				writeXmlValue(value, workbookStr);		
			}		
			
			workbookStr.write("</r>");
		}
		workbookStr.write(
				"</pivotCacheRecords>");
	}

	/**
	 * The element name comes from the first matching predicate, so the order of checks decides the
	 * tag for values that match more than one.
	 */
	private void writeXmlValue(FormulaValue value, StringWriter workbookStr) throws IOException {
		
		String type;
		
		if (value.isNumber()) {
			type = "n";
		} else if (value.isRef()) {
			type = "s";
		} else if (value.isDate()) {
			type = "d";
		} else if (value.isBool()) {
			type = "b";
		} else if (value.isErrorValue()) {
			type = "m";
		} else if (value.isText()) {
			type = "e";
		} else {
			type = "e";
		}
		workbookStr.write(
				"<" + type + " " );
		
		if (value.isNumber()) {
			workbookStr.write(
				"v=\"" + value.asDouble() + "\" ");
		} else if (value.isRef()) {
			workbookStr.write(
				"v=\"" + XmlEscaper.escape(value.asRefText()) + 
					"\" ");
		} else if (value.isDate()) {
			workbookStr.write(
				"v=\"" + XmlEscaper.escape(XmlWriter.formatDate(value.asDate())) + 
					"\" ");
		} else if (value.isBool()) {
			workbookStr.write(
				"v=\"" + value.asBool() + "\" ");
		} else if (value.isErrorValue()) {
			// no value attribute
		} else if (value.isText()) {
			workbookStr.write(
				"v=\"" + XmlEscaper.escape(value.asText()) + 
					"\" ");
		}
		workbookStr.write(
				"/>");
	}
	
	/**
	 * Writes the binary form: one count record, one packed record per row, and an empty end
	 * record, in the order BinaryPivotCacheReader expects.
	 */
	protected void writeBinary(SheetData records, 
			BinaryWriter pivotCacheStr) throws IOException {
		
		try {
			records.removeAll();
		} catch (com.selnotia.core.BookException e) {}
		
		int count = records.getRecordCount();
		pivotCacheStr.startRecord(
				193);
        pivotCacheStr.writeInt(
        		count);
        pivotCacheStr.endRecord();
        
        for (int ri = 0; ri < count; ri++) {
        	
        	pivotCacheStr.startRecord(
        			33);
        	int columns = records.getColumnCount();
            for(int ci = 0; ci < columns; ci++) {
            	
            	CacheField field = records.getField(ci);
            	FormulaValue value = field.getFixedValue(ri);
            	value.setContext(records.getValueContext());
            	
            	if (field.countValues() > 0) {
            		pivotCacheStr.writeInt(
            			value.getIndex());
            		continue;
            	}
            	
            	if (value.isNumber()) {
            		pivotCacheStr.writeDouble(
            			value.asDouble());
            	} else 
            	if (value.isRef()) {
            		pivotCacheStr.writeString(
            			value.asRefText());
            	} else
            	if (value.isBool()) {
            		pivotCacheStr.writeByte(
            			(byte)(value.asBool() ? 1 : 0));
            	} else
            	if (value.isText()) {
            		pivotCacheStr.writeByte(
            			(byte)((ArrayValue)value).getCode());
            	} else
            	if (value.isDate()) {
            		
	            	// Calendar field numbers used: 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 12 MINUTE, 13
	            	// SECOND.
	            	final Calendar calendarValue = value.asDate();
            		final int year = calendarValue.get(1);
					final int month = calendarValue.get(2); //Month is 0 based
					final byte day = (byte)calendarValue.get(5);
					final byte hour = (byte)calendarValue.get(Calendar.HOUR_OF_DAY);
					final byte minute = (byte)calendarValue.get(12);
					final byte second = (byte)calendarValue.get(13);
					// Six values in 8 bytes: year and month as shorts, then day, hour, minute and
					// second as bytes.
					pivotCacheStr.writeShort(year);
					pivotCacheStr.writeShort(month);
					pivotCacheStr.writeByte(day);
					pivotCacheStr.writeByte(hour);
					pivotCacheStr.writeByte(minute);
					pivotCacheStr.writeByte(second);                    
                      
            	} else {
            		pivotCacheStr.writeDouble(
            			value.asDouble());
            	}    		
            }
            pivotCacheStr.endRecord();            
        }
        
        pivotCacheStr.startRecord(
        		194);
        pivotCacheStr.endRecord();
	}
}
