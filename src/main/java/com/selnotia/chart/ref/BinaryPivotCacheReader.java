/*
 * Reads a binary pivot cache records part into a SheetData, one record at a time, through a single
 * BiffReader that is pointed at each new part stream. readPart dispatches on the record id. Each
 * single-value record locks one value into the field at a running index, an id 34 record sets that
 * index back to field 0, and an id 33 record hands a whole row to readCellValues. Once the stream
 * ends, the int from the id 193 record must equal the cache's record count.
 */
package com.selnotia.chart.ref;

import com.selnotia.pivot.PivotCacheReader2;
import com.selnotia.pivot.SheetData;
import com.selnotia.core.ArrayFormula;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.sheet.BiffReader;
import com.selnotia.sheet.WorkbookReader;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * reads pivot cache records from binary stream
 */
public class BinaryPivotCacheReader {

	PivotCacheReader2 owner;
	private BiffReader reader;
	
	public BinaryPivotCacheReader(PivotCacheReader2 owner, WorkbookReader source) {
		this.owner = owner;
		reader = new BiffReader(owner.getWorkbook(), source);
	}

	/**
	 * Reads the records part of the package at the path into the cache.
	 */
	public SheetData read(SheetData cache, ZipPackage source, String recordsPartPath) throws com.selnotia.core.BookException, IOException {
		return readPart(cache, source, recordsPartPath);
	}
	
	protected SheetData readPart(SheetData cache, ZipPackage cacheStream, 
			String recordsPartPath) throws com.selnotia.core.BookException, IOException {
		
		if (cache == null)
			throw new AssertionError();
			
		InputStream recordStream = cacheStream.open(recordsPartPath);
				
		reader.setInput(recordStream);
		
		CacheField cachefield;
		// Field cursor for single-value records. It only goes back to 0 on an id 34 record, so ids
		// 34, 21, 24 in that order fill fields 0 and 1.
		int index = 0;
		// Stays 0 when no id 193 record appears, so the final check then requires the cache to
		// report a record count of 0.
		int k = 0;
		while (true) {
			int e;			
				reader.nextRecord();
				e = reader.getRecordId();
			// An id of -1 is the only normal way out of the loop.
			if (e == -1)
				break;
			
			switch (e) {
			case 193: // '\301'
				k = reader.readInt();
				break;
				
			case 34: // '"'
				index = 0;
				break;
			
			case 194: // 'Â'
				break;
				
			case 22: // '\026'
				cachefield = cache.getField(index++);
				// Only a byte of 1 is true; any other byte gives false.
				cachefield.lockValue(cachefield.booleanValue(reader.readByte() == 1));
				break;
				
			case 33: //'!'
				readCellValues(cache);
				break;
				
			case 21: // '\025'
				cachefield = cache.getField(index++);
				cachefield.lockValue(cachefield.numberValue(reader.readDouble()));
				break;
				
			case 23: // '\027'				
				cachefield = cache.getField(index++);
				cachefield.lockValue(cachefield.errorValue(reader.readByte()));
				break;

			case 26: // '\032'
				cachefield = cache.getField(index++);
				// The int is an index into the field's loaded values, not a value itself.
				cachefield.lockValue(cachefield.getLoadedValue(
					reader.readInt()));
				break;
				
			case 24: // '\030'
				cachefield = cache.getField(index++);
				final int length = reader.readInt();
				final ArrayFormula textbuffer = reader.readChars((TextBuffer) null, 0, length);
				// A null read gives an empty string instead of a null reference.
				cachefield.lockValue(cachefield.referenceValue(textbuffer != null ? textbuffer.toString() : ""));
				break;
				
			case 25: // '\031'
				cachefield = cache.getField(index++);
				// Two shorts and four bytes, 8 bytes in all, are passed to Calendar.set in the
				// order they are read.
				final short year = reader.readShort();
				final short month = reader.readShort();
				final byte day = reader.readByte();
				final byte hour = reader.readByte();
				final byte minute = reader.readByte();
				final byte second = reader.readByte();
				final Calendar calendarValue = Calendar.getInstance();
				calendarValue.set(year, month, day, hour, minute, second);
				cachefield.lockValue(cachefield.dateValue(
					calendarValue));
				break;
								
			case 20: // '\024'
				cachefield = cache.getField(index++);
				cachefield.lockValue(cachefield.emptyValue());
				break;
				
			default:
                // Unknown ids are handed to dumpRecordId and leave the field cursor where it is.
                reader.dumpRecordId(e);
                break;
			}
		}
		
		if (cache.getRecordCount() != k) 
			throw new AssertionError();
		return cache;
	}

	/**
	 * Reads one row value for every source field in order. The field, not the stream, picks the
	 * encoding: an int index when the field has loaded values, length-prefixed chars for isFlagQ,
	 * the 8-byte date layout for isFlagC, and otherwise a double.
	 */
	private void readCellValues(SheetData cache) throws com.selnotia.core.BookException, IOException {
		
		FormulaValue value;
		
		int columns = cache.getFieldCount();		
		
		for (int i = 0; i < columns; i++) {
			
			final CacheField field = cache.getField(i);
			// Fields not of the source (groups of other fields, calculated fields) take no bytes in
			// the row.
			if (i >= cache.getSourceFieldCount()) {
				continue;				
			}
			
			value = null;
			if (field.countValues() > 0) {
				value = field.getLoadedValue(reader.readInt());
			} else 
			if (field.isFlagQ()) {
				final int length = reader.readInt();
				final ArrayFormula textbuffer = reader.readChars((TextBuffer) null, 0, length);
				value = field.referenceValue(
					textbuffer != null ? textbuffer.toString() : "");
			} else if (field.isFlagC()) {
				final short year = reader.readShort();
				final short month = reader.readShort();
				final byte day = reader.readByte();
				final byte hour = reader.readByte();
				final byte minute = reader.readByte();
				final byte second = reader.readByte();
				final Calendar calendarValue = Calendar.getInstance();
				calendarValue.set(year, month, day, hour, minute, second);
				value = field.dateValue(calendarValue);
			} else {
				value = field.numberValue(reader.readDouble());				
			}
					
			field.lockValue(value);
		}
	}
}
