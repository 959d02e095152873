/*
 * Writes a PivotArea in two forms: as a pivotArea XML element and as a series of binary records.
 * Both forms write the area's attributes first and then its references, each with its item indexes
 * nested inside it. In the binary form, a 247 header record comes first. An optional block between
 * 249 and 250 follows, holding one 251 record per reference, each followed by pairs of 382 and 383
 * value records and a closing 252. An empty 248 record comes last.
 */
package com.selnotia.pivot;

import com.selnotia.core.XmlWriter;
import com.selnotia.sheet.BinaryWriter;

import java.io.IOException;

public class PivotAreaWriter{

	public PivotAreaWriter(){
	}

	public void writeArea(PivotArea area, XmlWriter w){
		w.startElement("pivotArea");
		writeAttributes(area, w);
		writeReferences(area, w);
		w.endElement();
	}

	/**
	 * Attributes are written in a fixed order. The type is left out when it is 1, the same default
	 * that resetDefaults sets when reading.
	 */
	private void writeAttributes(PivotArea area, XmlWriter w){
		int field = area.getField();
		// A negative field (none) is omitted; field 0 is the first field of the cache.
		if(field >= 0){
			w.writeAttribute("field", field, -1);
		}
		int type = area.getType();
		if(type != 1){
			w.writeAttribute("type", typeName(type));
		}
		w.writeAttribute("dataOnly", area.isDataOnly(), true);
		w.writeAttribute("labelOnly", area.isLabelOnly(), false);
		w.writeAttribute("grandRow", area.isGrandRow(), false);
		w.writeAttribute("grandCol", area.isGrandCol(), false);
		w.writeAttribute("outline", area.isOutline(), true);
		w.writeAttribute("collapsedLevelsAreSubtotals", area.isCollapsed(), false);
		// Unlike its neighbours, fieldPosition is written with no default argument.
		w.writeAttribute("fieldPosition", area.getFieldPosition());
		w.writeAttribute("cacheIndex", area.isCacheIndex(), false);
		// Axis 0 is none; 1 to 4 are the row, column, page and values axes.
		int axis = area.getAxis();
		// Example: axis 2 selects index 1, which is axisCol.
		if(axis >= 1 && axis <= 4){
			w.writeAttribute("axis", new String[]{"axisRow", "axisCol", "axisPage", "axisValues"}[axis - 1]);
		}
	}

	/**
	 * Maps codes 0 to 6 to names; any other code falls back to normal.
	 */
	private String typeName(int type){
		switch(type){
			case 0:
				return "none";
			case 1:
				return "normal";
			case 2:
				return "data";
			case 3:
				return "all";
			case 4:
				return "origin";
			case 5:
				return "button";
			case 6:
				return "topRight";
			default:
				return "normal";
		}
	}

	/**
	 * Writes nothing when the area has no references. Otherwise it writes a references element
	 * with a count, then one reference element per entry with its own count and one x child per
	 * item index.
	 */
	private void writeReferences(PivotArea area, XmlWriter w){
		int refCount = area.getReferenceCount();
		if(refCount > 0){
			w.startElement("references");
			w.writeAttribute("count", String.valueOf(refCount));
			for(int i = 0; i < refCount; ++i){
				w.startElement("reference");
				PivotAreaReference ref = area.getReference(i);
				int field = ref.getField();
				// 4294967294 is -2 read as an unsigned 32-bit value, the same -2 that the binary
				// form writes for a negative field.
				if(field < 0){
					w.writeAttribute("field", "4294967294");
				}else{
					w.writeAttribute("field", String.valueOf(field));
				}
				int n = ref.getCount();
				w.writeAttribute("count", String.valueOf(n));
				w.writeAttribute("selected", ref.isSelected(), true);
				for(int j = 0; j < n; ++j){
					w.startElement("x");
					w.writeAttribute("v", String.valueOf(ref.getValue(j)));
					w.endElement();
				}
				w.endElement();
			}
			w.endElement();
		}
	}

	/**
	 * Packs the flags into one byte: dataOnly 1, labelOnly 2, grandRow 4, grandCol 8, compact 16,
	 * outline 32, collapsed 128. The axis goes in the low four bits of an unsigned short, with the
	 * field position shifted left by four; for example, axis 1 and position 3 give 0x31.
	 */
	public void writeBinaryArea(PivotArea area, BinaryWriter out)
	throws IOException{
		// The binary form writes the area's field, or -1 when it has none (negative).
		int field = area.getField() >= 0 ? area.getField() : -1;
		byte type = (byte)area.getType();
		byte flags = 0;
		flags |= area.isDataOnly() ? 1 : 0;
		flags |= area.isLabelOnly() ? 2 : 0;
		flags |= area.isGrandRow() ? 4 : 0;
		flags |= area.isGrandCol() ? 8 : 0;
		flags |= area.isCompact() ? 16 : 0;
		flags |= area.isOutline() ? 32 : 0;
		flags |= area.isCollapsed() ? 128 : 0;
		int axis = 0;
		axis |= (byte)area.getAxis();
		axis |= area.getFieldPosition() << 4;
		// Every record follows the same pattern: set its type, write its fields, then call
		// flushBuffer.
		out.setRecordType(247);
		out.writeInt(field);
		out.writeByte2(type);
		out.writeByte2(flags);
		out.writeUnsignedShort(axis);
		out.flushBuffer();
		writeBinaryReferences(area, out);
		// An empty 248 record closes the area; it is the id that PivotAreaReader2.readArea stops
		// on.
		out.setRecordType(248);
		out.flushBuffer();
	}

	/**
	 * The 249 record carries the reference count, and readArea compares it with the references it
	 * built when it meets the closing 250.
	 */
	private void writeBinaryReferences(PivotArea area, BinaryWriter out)
	throws IOException{
		int refCount = area.getReferenceCount();
		if(refCount > 0){
			out.setRecordType(249);
			out.writeInt(refCount);
			out.flushBuffer();
			for(int i = 0; i < refCount; ++i){
				PivotAreaReference ref = area.getReference(i);
				int field = ref.getField();
				int n = ref.getCount();
				// The first flag word is always written as 1, and the second carries only the
				// selected bit.
				short flags = 1;
				if(field < 0){
					field = -2;
				}
				byte flags2 = 0;
				if(ref.isSelected()){
					flags2 |= 1;
				}
				out.setRecordType(251);
				out.writeInt(field);
				out.writeInt(n);
				out.writeShort(flags);
				out.writeByte2(flags2);
				out.flushBuffer();
				for(int j = 0; j < n; ++j){
					out.setRecordType(382);
					int index = ref.getValue(j);
					out.writeInt(index);
					out.flushBuffer();
					// Each 382 index record is followed by an empty 383, and each reference ends
					// with an empty 252.
					out.setRecordType(383);
					out.flushBuffer();
				}
				out.setRecordType(252);
				out.flushBuffer();
			}
			out.setRecordType(250);
			out.flushBuffer();
		}
	}

}
