/*
 * Reads the client-data elements of a VML shape into a Shape. The move and size flags go onto its
 * ChartAnchor, and text lock and alignment go onto its text target. The x:Anchor text is parsed
 * into cells plus pixel offsets, which computeAnchor turns into cell fractions. Text-box styles
 * are split into a key-value map, and the font of an inner div is registered with the book of
 * sheet, which must be set first. readExtra, applyStyle and readFont are empty hooks for
 * subclasses.
 */
package com.selnotia.sheet;

import com.selnotia.shape.Shape;
import com.selnotia.format.BodyProperties;
import com.selnotia.format.FontProperties;
import com.selnotia.format.Metrics;
import com.selnotia.graphics.Session;
import com.selnotia.core.Sheet2;
import com.selnotia.xml.DomUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ShapeXmlReader {
	public int parseSheetIndex(Element ele) {
		try {
			// Takes the text after the first "_s" in the id, so "shape_s12" gives 12; a missing
			// marker, a missing id or a non-numeric tail gives -1.
			String id = DomUtil.getAttribute(ele, "id");
			int p = id.indexOf("_s");
			if (p == -1)
				return -1;
			id = id.substring(p + 2);
			if (id == null)
				return -1;
			return Integer.parseInt(id);
		} catch (Exception ex) {
			return -1;
		}
	}
	protected boolean readAnchorProps(Element elem, Shape obj) {
		EditTarget hyperlink = obj.hyperlink;
		// The text target is created on demand, because the lock text and alignment below are
		// written to it.
		if (hyperlink == null) {
			obj.ensureHyperlink();
			hyperlink = obj.hyperlink;
		}
		ChartAnchor geom = (ChartAnchor) obj.getGeometry();
		// Both flags default to true, and an element turns one off only when its text is present
		// and is not "true" in any case; an empty element keeps the flag on.
		geom.moveWithCells = geom.sizeWithCells = true;

		// handle move with cell
		Element ele = DomUtil.findChild(elem, "x:MoveWithCells");
		if (ele != null) {
			String value = DomUtil.getText(ele);
			geom.moveWithCells = value == null || value.length() == 0 || value.equalsIgnoreCase("true");
		}

		// handle sizeWithCells
		ele = DomUtil.findChild(elem, "x:SizeWithCells");
		if (ele != null) {
			String value = DomUtil.getText(ele);
			geom.sizeWithCells = value == null || value.length() == 0 || value.equalsIgnoreCase("true");
		}

		// Anchor
		Element anchor = DomUtil.findChild(elem, "x:Anchor");
		
		// lock text
		Element lockText = DomUtil.findChild(elem, "x:LockText");
		// lockText changes only when its element exists; otherwise it keeps its current value.
		if (lockText != null) {
			String value = DomUtil.getText(lockText);
			hyperlink.lockText = value == null || value.length() == 0 || value.equalsIgnoreCase("true");
		}

		// set anchor
		if (anchor != null) {
			readAnchorPos(obj, anchor);
		}

		ele = DomUtil.findChild(elem, "x:TextHAlign");
		if (ele != null) {
			String align = DomUtil.getText(ele);
			// Alignment names map to codes through parseHAlign and parseVAlign, and an
			// unrecognised name becomes 0.
			hyperlink.getTextFormat().apply(BodyProperties.horizontalAlign(parseHAlign(align)));
		}
		ele = DomUtil.findChild(elem, "x:TextVAlign");
		if (ele != null) {
			String align = DomUtil.getText(ele);
			hyperlink.getTextFormat().setVAlignment(BodyProperties.verticalAlign(parseVAlign(align)));
		}		
		// readExtra runs last, so a subclass sees every common property already applied.
		readExtra(elem, obj);
		return true;
	}
	private int parseHAlign(String align) {
		// Matching ignores case; "Justified" and "Justify" both give 4, and any other name gives
		// 0.
		if (align.equalsIgnoreCase("left")){
			return 1;
		}else if (align.equalsIgnoreCase("Center")){
			return 2;
		}else if (align.equalsIgnoreCase("Right")){
			return 3;
		}else if (align.equalsIgnoreCase("Justified")){
			return 4;
		}else if (align.equalsIgnoreCase("Justify")){
			return 4;
		}else if (align.equalsIgnoreCase("Distributed")){
			return 7;
		}
		return 0;
	}
	private int parseVAlign(String align) {
		// Unlike the horizontal table, this one has no "Justified" entry, so that name gives 0
		// here.
		if (align.equalsIgnoreCase("Top")){
			return 1;
		}else if (align.equalsIgnoreCase("Center")){
			return 2;
		}else if (align.equalsIgnoreCase("Bottom")){
			return 3;
		}else if (align.equalsIgnoreCase("Justify")){
			return 4;
		}else if (align.equalsIgnoreCase("Distributed")){
			return 7;
		}
		return 0;
	}
	protected void readExtra(Element elem, Shape obj) {
	}
	protected void readStyle(Element elem, Shape obj) {
		// The parsed style goes to applyStyle, which does nothing in this class.
		HashMap style = parseStyle(DomUtil.getAttribute(elem, "style"));
		applyStyle(obj, style);
	}
	protected void applyStyle(Shape obj, HashMap style) {
	}
	protected void readFont(Element elem, Shape obj) {
	}

	/**
	 * readFontStyle needs this field to reach the book's font registry, and nothing in this class
	 * sets it.
	 */
	protected SheetModel sheet;

	/**
	 * Turns pixel offsets into fractions of the cell: 1/1024 of the column width and 1/256 of the
	 * row height. Sizes become pixels as size / 1440 * 96. Example: width 1440 is 96 px, so dx1 =
	 * 48 px gives 512. A column under a pixel wide, or a row of no height, gives offset 0 instead
	 * of dividing by zero.
	 */
	public void computeAnchor(ChartAnchor anchor, Metrics m, Session h) {
		if ((int) (m.fromColWidth / 1440.0 * 96) == 0)
			anchor.col1Offset = 0;
		else
			anchor.col1Offset = (short) (h.left * 1024.0 / (int) (m.fromColWidth / 1440.0 * 96));
		if ((int) (m.toColWidth / 1440.0 * 96) == 0)
			anchor.col2Offset = 0;
		else
			anchor.col2Offset = (short) (h.right * 1024.0 / (int) (m.toColWidth / 1440.0 * 96));
		// Unlike columns, rows test the stored height itself for zero and divide by the unrounded
		// pixel height: height 300 is 20 px, so top 5 gives 5 * 256 / 20 = 64.
		if (m.fromRowHeight == 0)
			anchor.row1Offset = 0;
		else
			anchor.row1Offset = (short) (h.top * 256.0 / (m.fromRowHeight / 1440.0 * 96));
		if (m.toRowHeight == 0)
			anchor.row2Offset = 0;
		else
			anchor.row2Offset = (short) ((long) (h.bottom * 256.0) / (m.toRowHeight / 1440.0 * 96));
	}

	protected void readAnchorPos(Shape obj, Element anchor) {
		try {
			String value = DomUtil.getText(anchor);
			// The eight comma-separated fields are taken by index as fromRow, dy1, fromCol, dx1,
			// toRow, dy2, toCol, dx2; for example, "2, 5, 1, 10, 4, 0, 3, 20" gives rows 2 to 4,
			// columns 1 to 3, dx1 10 and dx2 20.
			String[] pos = value.trim().split(",");
			ChartAnchor geom = (ChartAnchor) obj.getGeometry();
			int col1 = Integer.parseInt(pos[2].trim());
			int row1 = Integer.parseInt(pos[0].trim());
			int col2 = Integer.parseInt(pos[6].trim());
			int row2 = Integer.parseInt(pos[4].trim());
			geom.setFromCol(col1);
			geom.setFromRow(row1);
			geom.setToCol(col2);
			geom.setToRow(row2);
			Session h = new Session();
			// Offsets are narrowed to short, so a value outside -32768 to 32767 wraps.
			short x1 = (short) Integer.parseInt(pos[3].trim());
			short y1 = (short) Integer.parseInt(pos[1].trim());
			short x2 = (short) Integer.parseInt(pos[7].trim());
			short y2 = (short) Integer.parseInt(pos[5].trim());
			h.set(y1, x1, y2, x2);
			Metrics m = new Metrics();
			((ObjectPainter) obj.parent).measureAnchor(geom, m);
			this.computeAnchor(geom, m, h);
			obj.replaceGeometry(geom);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	protected HashMap parseStyle(String style) {
		HashMap map = new HashMap();
		if (style != null) {
			// Splits "a: 1; b:2" into a to 1 and b to 2 at the first colon of each item, trimming
			// both sides; items without a colon are dropped, a repeated key keeps its last value,
			// and a null style gives an empty map.
			String[] items = style.split(";");
			for (int i = 0; i < items.length; i++) {
				String item = items[i];
				int p = item.indexOf(':');
				if (p >= 0) {
					String key = item.substring(0, p).trim();
					String value = item.substring(p + 1).trim();
					map.put(key, value);
				}
			}
		}
		return map;
	}

	protected void readTextBox(Element elem, Shape obj) {
		// read styles
		if (DomUtil.hasAttribute(elem, "style")) {
			HashMap style = parseStyle(DomUtil.getAttribute(elem, "style"));
			applyLayout(obj, style);
		}

		// read div 
		Element div = DomUtil.findChild(elem, "div");
		if (div != null) {
			readDivFont(div, obj);
		}
	}

	private void applyLayout(Shape shp, HashMap style) {
		String alt = (String) style.get("mso-layout-flow-alt");
		String flow = (String) style.get("layout-flow");
		if (alt == null && flow != null && flow.equals("vertical")) {
		}
	}

	private void readDivFont(Element div, Shape obj) {
		Element font = DomUtil.findChild(div, "font");
		if (font != null) {
			readFontStyle(font, obj);
		}
	}

	protected void readFontStyle(Element elem, Shape obj) {
	    EditTarget hyperlink = obj.hyperlink;
		if (hyperlink == null) {
			obj.ensureHyperlink();
			hyperlink = obj.hyperlink;
		}
		// The new font starts as a copy of the first font of the text format, and only the face
		// and size present on the element replace its values; size "10.5" becomes 10.
		FontProperties old = hyperlink.getTextFormat().fontAt(0);
		FontProperties nfont = new FontProperties((Sheet2) null);
		nfont.copyFrom(old);
		if (DomUtil.hasAttribute(elem, "face")) {
			nfont.setFace(DomUtil.getAttribute(elem, "face"));
		}
		if (DomUtil.hasAttribute(elem, "size")) {
			nfont.setSize((short) Double.parseDouble(DomUtil.getAttribute(elem, "size")));
		}
		// Registering through the book returns the font instance that is then set on the text
		// format.
		FontProperties font2 = sheet.getBook().registerFont(nfont);
		hyperlink.getTextFormat().setFont(font2);
		// The element's text is passed to setHyperlink after the font is set.
		obj.setHyperlink(DomUtil.getText(elem));
		obj.hyperlink.getTextFormat().setFlag(1);
	}

}
