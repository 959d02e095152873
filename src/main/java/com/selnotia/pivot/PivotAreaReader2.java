/*
 * Reads one pivot area from a stream of binary records into a caller-supplied PivotArea. readArea
 * first decodes the header through readFlags, which restores the flag defaults and then overwrites
 * them from a packed flag word. It then loops over the following records until an end record or
 * the end of input. Each reference record creates a PivotAreaReference, and later value records
 * add item indexes to the reference created most recently, so the record order in the stream
 * matters.
 */
package com.selnotia.pivot;

import com.selnotia.core.BookException;
import com.selnotia.sheet.BiffReader;
import com.selnotia.sheet.CellSpan;

import java.io.IOException;

import org.w3c.dom.Element;

public class PivotAreaReader2{

	/**
	 * Shared record source: readFlags and readArea both advance it, so they must be called in
	 * stream order.
	 */
	private BiffReader input;

	public PivotAreaReader2(BiffReader input){
		this.input = input;
	}

	/**
	 * Restores the flag defaults, so an area reused across reads keeps no flags from an earlier
	 * read; the range is left unchanged when the flag word has no range bit.
	 */
	private void resetDefaults(PivotArea area){
		area.setType((byte) 1);
		area.setDataOnly(true);
		area.setLabelOnly(false);
		area.setGrandRow(false);
		area.setGrandCol(false);
		area.setCompact(false);
		area.setOutline(true);
		area.setCollapsed(false);
		area.setFieldPosition((byte) 0);
	}

	/**
	 * Reads the field index and a 32-bit flag word, then four more ints only when bit 16384 is
	 * set. These come in the order first row, last row, first column, last column, and are
	 * reordered into CellSpan's row, column, row, column arguments.
	 */
	private void readFlags(PivotArea area)
	throws BookException, IOException{
		resetDefaults(area);
		int field = input.readInt();
		int flags = input.readInt();
		// Layout: bits 0–7 type, 256–32768 single flags, bits 16–19 axis, bits 20–27 field
		// position. For example, 0x00312100 gives type 0, dataOnly, outline, axis 1 and position 3.
		byte type = (byte)(flags & 255);
		boolean dataOnly = (flags & 256) != 0;
		boolean labelOnly = (flags & 512) != 0;
		boolean grandRow = (flags & 1024) != 0;
		boolean grandCol = (flags & 2048) != 0;
		boolean compact = (flags & 4096) != 0;
		boolean outline = (flags & 8192) != 0;
		boolean hasRange = (flags & 16384) != 0;
		boolean collapsed = (flags & 32768) != 0;
		byte fieldPosition = (byte)((flags & 0xff00000) >> 20);
		// The axis mask keeps four bits, so the axis is always 0 to 15.
		byte axis = (byte)((flags & 0xf0000) >> 16);
		if(hasRange){
			int startRow = input.readInt();
			int lastRow = input.readInt();
			int startCol = input.readInt();
			int lastCol = input.readInt();
			area.setRange(new CellSpan(startRow, startCol, lastRow, lastCol));
		}
		area.setField(field);
		area.setType(type);
		area.setDataOnly(dataOnly);
		area.setLabelOnly(labelOnly);
		area.setGrandRow(grandRow);
		area.setGrandCol(grandCol);
		area.setCompact(compact);
		area.setOutline(outline);
		area.setCollapsed(collapsed);
		area.setFieldPosition(fieldPosition);
		area.setAxis(axis);
	}

	/**
	 * Fills the given area and returns that same object. Record 248 or an id of -1 (end of input)
	 * stops the loop, 249 stores the announced reference count and 250 checks it. Unknown ids go
	 * to dumpRecordId and are skipped.
	 */
	public PivotArea readArea(PivotArea area, Element element)
	throws BookException, IOException{
		readFlags(area);
		int referenceIndex = 0;
		PivotAreaReference reference = null;
		while(true){
			input.nextRecord();
			int recid = input.getRecordId();
			if(recid == -1){
				break;
			}
			switch(recid){
				// This is the only case that reaches the break after the switch, which leaves the
				// loop; every other case continues.
				case 248:
					break;
				case 249:
					referenceIndex = input.readInt();
					continue;
				case 250:
					// Example: 249 announcing 2, then two 251 records, then 250 passes; one or
					// three references raise AssertionError.
					if(referenceIndex != area.getReferenceCount()){
						throw new AssertionError();
					}
					continue;
				case 251:
					int field = input.readInt();
					int itemCount = input.readInt();
					// A reference record holds the field, the item count, a 16-bit flag word and
					// one more flag byte whose lowest bit marks the reference as selected.
					short refFlags = input.readShort();
					byte refFlags2 = input.readByte();
					boolean relative = (refFlags & 1) != 0;
					boolean relativeForRow = (refFlags & 2) != 0;
					boolean relativeForCol = (refFlags & 4) != 0;
					boolean averageSelected = (refFlags & 8) != 0;
					boolean countASelected = (refFlags & 16) != 0;
					boolean countSelected = (refFlags & 32) != 0;
					boolean maxSelected = (refFlags & 64) != 0;
					boolean minSelected = (refFlags & 128) != 0;
					boolean productSelected = (refFlags & 256) != 0;
					boolean stdDevSelected = (refFlags & 512) != 0;
					boolean stdDevPSelected = (refFlags & 1024) != 0;
					boolean sumSelected = (refFlags & 2048) != 0;
					boolean selected = (refFlags2 & 1) != 0;
					boolean averageColSelected = (refFlags2 & 2) != 0;
					boolean averageRowSelected = (refFlags2 & 4) != 0;
					// Later 382 records add their item indexes to this reference until the next
					// 251 replaces it.
					reference = area.addReference(field, selected);
					reference.setCount(itemCount);
					continue;
				case 252:
				// These records close a reference and a value, and carry no data to read.
				case 383:
					continue;
				case 382:
					int index = input.readInt();
					reference.addValue(index);
					continue;
				default:
					input.dumpRecordId(recid);
					continue;
			}
			break;
		}
		return area;
	}

}
