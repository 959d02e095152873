package com.selnotia.sheet.pivot;

import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.core.ArrayFormula;
import com.selnotia.common.CorruptFileException;
import com.selnotia.sheet.BiffReader;
import com.selnotia.sheet.WorkbookReader;
import com.selnotia.storage.EntrySource;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Fills the item values of an existing cache from a separate record stream.
 */
public class CacheItemReader {
    PivotCacheReader2 cacheReader;
    private BiffReader biff;
    
    CacheItemReader(PivotCacheReader2 cacheReader, WorkbookReader reader) {
        this.cacheReader = cacheReader;
        this.biff = new BiffReader(reader.getWorkbook(),reader);
    }
    
    /**
     * groupIndex walks the cache fields in order, and each value record 20–26 consumes the next
     * one. Record 34 resets it to 0. At the end, getUsedValue must equal the last size from record
     * 193, or 0 if none came.
     */
    protected SheetData readItems(SheetData ptCache, EntrySource parent, String path) throws CorruptFileException, IOException {
		if(ptCache==null) throw new AssertionError();

        int groupIndex = 0;
        int groupSize = 0;
        
        InputStream is = parent.open(path);
        this.biff.setInput(is);

        CacheField field = null;
        while (true) {
            this.biff.nextRecord();
            int id = this.biff.getRecordId();

            if (id == -1) {
            	if (ptCache.getUsedValue() != groupSize)
            		throw new AssertionError();
            	return ptCache;
            }

            switch (id) {
                case 20: // x0014
                    field = ptCache.getCellAt(groupIndex++);
                    field.setValue(field.getRawValue());
                    break;
                case 21: // x0015: number
                    field = ptCache.getCellAt(groupIndex++);
                    double value = this.biff.readDouble();
                    field.setValue(field.numberValue(value));
                    break;
                case 22: // x0016: boolean
                    field = ptCache.getCellAt(groupIndex++);
                    byte logicalValue = this.biff.readByte();
                    field.setBoolValue(logicalValue == 1);
                    break;
                case 23: // x0017: error
                    field = ptCache.getCellAt(groupIndex++);
                    byte errorValue = this.biff.readByte();
                    field.setValue(field.errorValue(errorValue));
                    break;
                case 24: // x0018: text
                    field = ptCache.getCellAt(groupIndex++);
                    int length = this.biff.readInt();
                    ArrayFormula stringValue = this.biff.readChars((TextBuffer) null, 0, length);
                    field.setValue(field.stringValue(stringValue.toString()));
                    break;
                case 25: // x0019: date
                    field = ptCache.getCellAt(groupIndex++);
                    short year = this.biff.readShort();
                    short month = this.biff.readShort();
                    byte day = this.biff.readByte();
                    byte hour = this.biff.readByte();
                    byte minute = this.biff.readByte();
                    byte second = this.biff.readByte();
                    Calendar dateValue = Calendar.getInstance();
                    // Calendar.set takes a zero-based month, so 0 means January.
                    dateValue.set(year, month, day, hour, minute, second);
                    field.setValue(field.dateValue(dateValue));
                    break;
                case 26: // x001A: index
                    field = ptCache.getCellAt(groupIndex++);
                    int indexValue = this.biff.readInt();
                    field.setValue(field.indexValue(indexValue));
                    break;
                case 33: // x0021
                    this.readCellFormulas(ptCache);
                    break;
                case 193: // x00C1: group size
                    groupSize = this.biff.readInt();
                    break;
                case 34: // x0022
                    groupIndex = 0;
                    break;
                case 194: // x00C2
                    break;
                default:
                    this.biff.dumpRecordId(id);
            }

        }

    }
    
    /**
     * Reads one value for each of the first fillCount fields; FormulaCacheField entries consume no
     * bytes. The checks run in order, so a field with items is read as an int index even if it is
     * also text or a date.
     */
    private void readCellFormulas(SheetData sheet) throws CorruptFileException, IOException {
        int fillCount = sheet.getFillCount();

        for(int i=0; i<fillCount; ++i) {
        	CacheField field = sheet.getCellAt(i);
        	if(field instanceof FormulaCacheField) continue;

         	FormulaValue value;
        	if (field.getItemCount()>0) {
                value=field.indexValue(biff.readInt());
            } else if (field.isTextValue()) {
                int length = biff.readInt();
                ArrayFormula text = biff.readChars((TextBuffer) null, 0, length);
                // A null text becomes an empty string here.
                value = field.stringValue(text != null ? text.toString() : "");
            } else if (field.isDateValue()) {
                short year = biff.readShort();
                short month = biff.readShort();
                byte day = biff.readByte();
                byte hour = biff.readByte();
                byte minute = biff.readByte();
                byte second = biff.readByte();
                Calendar dateValue = Calendar.getInstance();
                dateValue.set(year, month, day, hour, minute, second);
                value=field.dateValue(dateValue);
            } else {
                value=field.numberValue(biff.readDouble());
            }
        	field.setValue(value);
         }
    }

}
