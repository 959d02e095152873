/*
 * Writes a form control as legacy VML markup. writeShapeType emits the shape type _x0000_t201, and
 * writeShape emits one v:shape that points at it, placed by the bounds computed from its anchor
 * and followed by its x:ClientData. writeShape stores a value derived from the shape height in
 * indent before calling writeClientData, which reads it to override Page, so the two must run in
 * that order on the same writer.
 */
package com.selnotia.sheet;

import java.io.StringWriter;

import com.selnotia.shape.Shape;
import com.selnotia.graphics.Bounds;
import com.selnotia.output.UnitConverter;

public class ControlVmlWriter extends XmlWriterBase {

	@Override
	public void writeShape(StringWriter s, Shape ao, DrawingPartWriter writer) {
		// The shape must be a ComboEditor whose geometry is a ChartAnchor; any other type fails
		// with ClassCastException.
		ComboEditor cb = (ComboEditor)ao;
		ChartAnchor geom  = (ChartAnchor)cb.getGeometry();
		Bounds bounds = new Bounds();
		cb.parent.getLayout().computeBounds(geom, bounds);
		// The height is converted with UnitConverter, divided by ten and truncated; it is kept in
		// a field so writeClientData can raise Page to it when it is above 5.
		indent  = (int)(UnitConverter.convert((float)bounds.getHeight(), 2, 3) / 10.0);
		// The id joins the fixed prefix to the shape id, and the computed bounds go into the
		// absolute style as bare numbers with no units.
		s.write("<v:shape id=\"_x0000_s" + cb.getShapeId() + "\" type=\"#_x0000_t201\" style=\"position:absolute;margin-left:" + bounds.x + ";margin-top:" + bounds.y + ";width:" + bounds.getWidth() + ";height:" + bounds.getHeight() + "\">");
		writeClientData(s, cb);
		s.write("</v:shape>");
	}

	private void writeClientData(StringWriter s, ComboEditor cb) {
		ComboEditor.ComboModel state = (ComboEditor.ComboModel)cb.getModel();
		ShapeFormat format = cb.format;
		ChartAnchor geom = (ChartAnchor)cb.getGeometry();
		// pla is 1 and ObjectType is List when the format type is 18; otherwise they are 0 and
		// Drop, and pla only matters for the Max default below.
		int pla = 0;
		String objectType = "Drop";
		if(format.type == 18) {
			pla = 1;
			objectType = "List";
		}
		s.write("<x:ClientData ObjectType=\"" + objectType + "\">");
		if(geom.moveWithCells) {
			s.write("<x:MoveWithCells>true</x:MoveWithCells>");
		}
		if(geom.sizeWithCells) {
			s.write("<x:SizeWithCells>true</x:SizeWithCells>");
		}
		String anchor = XmlWriterBase.formatAnchor(cb);
		s.write("<x:Anchor>" + anchor + "</x:Anchor>");
		String areLines = "false";
		if(state.autoLine) {
			areLines = "true";
		}
		s.write("<x:AutoLine>" + areLines + "</x:AutoLine>");
		String fmlaLink = cb.getLinkedCell();
		if(fmlaLink != null) {
			s.write("<x:FmlaLink>" + fmlaLink + "</x:FmlaLink>");
		}
		// This is the model's item count; with 1 to 9 items it adds 2 to Max and sets Page to the
		// count plus 4, so 3 items give Page 7.
		int selectedItem = state.getItemCount();
		int val = state.val;
		int min = state.min;
		int max = state.max;
		int inc = state.inc;
		int page = state.page;
		int dx = state.dx;
		int dx2 = state.dxSize;
		int dropLines = state.getDropLines();
		int selType = state.selectionType;
		boolean multiSel[] = state.selected;
		// Zero values get defaults: Max 64 (Drop only), Inc 1, Page 10, Dx 16 and DropLines 8. The
		// order matters: a Drop with max 0 and 3 items writes Max 66, and an indent above 5
		// replaces both Page values.
		if(max == 0 && pla == 0) {
			max = 64;
		}
		if(selectedItem > 0 && selectedItem < 10) {
			max += 2;
		}
		if(inc == 0) {
			inc = 1;
		}
		if(page == 0) {
			page = 10;
		}
		if(selectedItem > 0 && selectedItem < 10) {
			page = selectedItem + 4;
		}
		if(indent > 5) {
			page = indent;
		}
		if(dx2 == 0) {
			dx2 = 16;
		}
		if(dropLines == 0) {
			dropLines = 8;
		}
		s.write("<x:Val>" + val + "</x:Val>");
		s.write("<x:Min>" + min + "</x:Min>");
		s.write("<x:Max>" + max + "</x:Max>");
		s.write("<x:Inc>" + inc + "</x:Inc>");
		s.write("<x:Page>" + page + "</x:Page>");
		s.write("<x:Dx>" + dx2 + "</x:Dx>");
		String fm = cb.getListRange();
		if(fm != null) {
			s.write("<x:FmlaRange>" + fm + "</x:FmlaRange>");
		}
		s.write("<x:Sel>" + state.getSelection() + "</x:Sel>");
		if(!state.is3D()) {
			s.write("<x:NoThreeD2 />");
		}
		String ssel = "Single";
		if(format.type == 18) {
			// Selection type 1 maps to Multi and 2 maps to Extend, but only for format type 18;
			// every other case writes Single.
			if(selType == 1) {
				ssel = "Multi";
			} else
			if(selType == 2) {
				ssel = "Extend";
			}
		}
		s.write("<x:SelType>" + ssel + "</x:SelType>");
		String seln = "";
		// MultiSel lists the 1-based positions of the selected entries, separated by commas; flags
		// false,true,true give 2,3, and nothing is written when no flag is set.
		if(format.type == 18 && selType != 0) {
			int len = multiSel.length;
			boolean first = true;
			for(int i = 0; i < len; i++) {
				if(!multiSel[i]) {
					continue;
				}
				seln += first ? "" : ",";
				first = false;
				seln += i + 1;
			}

			if(seln.length() > 0) {
				s.write("<x:MultiSel>" + seln + "</x:MultiSel>");
			}
		}
		s.write("<x:LCT>Normal</x:LCT>");
		// DropStyle and DropLines are written only for format type 20.
		if(format.type == 20) {
			s.write("<x:DropStyle>Combo</x:DropStyle>");
			s.write("<x:DropLines>" + dropLines + "</x:DropLines>");
		}
		s.write("</x:ClientData>");
	}

	@Override
	public void writeShapeType(StringWriter s) {
		// A 21600 by 21600 coordinate space with a rectangle path; writeShape refers to it through
		// type #_x0000_t201.
		s.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\"");
		s.write(" path=\"m,l,21600r21600,l21600,xe\">");
		s.write(" <v:stroke joinstyle=\"miter\"/>");
		s.write(" <v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>");
		s.write(" <o:lock v:ext=\"edit\" shapetype=\"t\"/>");
		s.write(" </v:shapetype>");
	}

	public ControlVmlWriter() {
		indent = 0;
	}

	/**
	 * Set by writeShape and read by writeClientData; it is zero until the first shape is written.
	 */
	private int indent;
}
