package com.selnotia.sheet;

import com.selnotia.shape.Shape;
import com.selnotia.xml.DomUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * What the importers of a VML drawing's form controls share: the sheet they read onto, and the
 * reading of a v:shape's style, fill, text box and client data (its anchor, its cells and the
 * control's own attributes, which each importer reads in readControlAttributes).
 */
public abstract class ImporterBase {

	/** The sheet the controls are read onto. */
	protected SheetModel sheet;

	/**
	 * The number of the control a v:shape's id gives ("_x0000_s1025" gives 1025); -1 when the
	 * shape has no such id.
	 */
	protected int parseControlIndex(Element elem) {
		String id = DomUtil.getAttribute(elem, "id");
		if (id == null)
			return -1;
		int at = id.lastIndexOf("_s");
		try {
			return at >= 0 ? Integer.parseInt(id.substring(at + 2)) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The properties of a VML style ("a:b;c:d") by name; a property without ':' is skipped. */
	protected HashMap parseStyle(String style) {
		HashMap params = new HashMap();
		if (style == null)
			return params;
		for (String part : style.split(";")) {
			int colon = part.indexOf(':');
			if (colon > 0)
				params.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
		}
		return params;
	}

	/** A VML length ("12pt", "3.5mm", "1in", "20px" or a bare number of pixels) in points. */
	protected static double toPoints(String length) {
		if (length == null || length.length() == 0)
			return 0;
		String text = length.trim();
		double factor = 0.75;
		if (text.endsWith("pt")) {
			factor = 1;
			text = text.substring(0, text.length() - 2);
		} else if (text.endsWith("px")) {
			text = text.substring(0, text.length() - 2);
		} else if (text.endsWith("in")) {
			factor = 72;
			text = text.substring(0, text.length() - 2);
		} else if (text.endsWith("mm")) {
			factor = 72 / 25.4;
			text = text.substring(0, text.length() - 2);
		} else if (text.endsWith("cm")) {
			factor = 72 / 2.54;
			text = text.substring(0, text.length() - 2);
		}
		try {
			return Double.parseDouble(text.trim()) * factor;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The place the v:shape's style gives (margin-left, margin-top, width, height from the sheet's
	 * top left corner) as the control's anchor; the client data's anchor, read after, wins.
	 */
	protected void readStyle(Element elem, Shape shape) {
		HashMap params = parseStyle(DomUtil.getAttribute(elem, "style"));
		if (!params.containsKey("margin-left") || !params.containsKey("width") || sheet == null)
			return;
		double left = toPoints((String) params.get("margin-left")) * 20;
		double top = toPoints((String) params.get("margin-top")) * 20;
		double right = left + toPoints((String) params.get("width")) * 20;
		double bottom = top + toPoints((String) params.get("height")) * 20;
		ChartAnchor anchor = shape.getGeometry() instanceof ChartAnchor ? (ChartAnchor) shape.getGeometry() : new ChartAnchor();
		sheet.colInfos.seekTwips((long) left);
		anchor.setCol1(sheet.colInfos.index);
		anchor.col1Offset = (short) sheet.colInfos.offset;
		sheet.colInfos.seekTwips((long) right);
		anchor.setCol2(sheet.colInfos.index);
		anchor.col2Offset = (short) sheet.colInfos.offset;
		sheet.rowInfos.seekTwips((long) top);
		anchor.setRow1(sheet.rowInfos.index);
		anchor.row1Offset = (short) sheet.rowInfos.offset;
		sheet.rowInfos.seekTwips((long) bottom);
		anchor.setRow2(sheet.rowInfos.index);
		anchor.row2Offset = (short) sheet.rowInfos.offset;
		if (shape instanceof ComboEditor)
			((ComboEditor) shape).setAnchor(anchor);
	}

	/** The v:shape's fill color ("#RRGGBB", or a system color with its palette index in brackets) as the control's fill. */
	protected void readFill(Element elem, Shape shape) {
		String color = DomUtil.getAttribute(elem, "fillcolor");
		if (color == null || !(shape instanceof ComboEditor))
			return;
		int rgb = -1;
		color = color.trim();
		if (color.startsWith("#") && color.length() >= 7) {
			rgb = Integer.parseInt(color.substring(1, 7), 16);
		} else {
			int open = color.indexOf('['), close = color.indexOf(']');
			if (open >= 0 && close > open)
				rgb = com.selnotia.graphics.Palette.toRgb(Integer.parseInt(color.substring(open + 1, close).trim()));
		}
		ShapeFormat format = ((ComboEditor) shape).format;
		if (rgb >= 0 && format != null && format.getFill() != null)
			format.getFill().setColor(rgb);
	}

	/** The text box of the v:shape: the flow of its text (vertical when its style says so) and its caption. */
	protected void readShapeLayout(Element textbox, Shape shape) {
		HashMap params = parseStyle(DomUtil.getAttribute(textbox, "style"));
		String flow = (String) params.get("layout-flow");
		if (flow != null && flow.equalsIgnoreCase("vertical") && shape.hyperlink != null)
			shape.hyperlink.getBody().setTextFlow(1);
		String caption = DomUtil.getTextContent(textbox);
		if (caption != null && caption.trim().length() > 0)
			readCaption(textbox, shape);
	}

	/** The caption of the control: the text of elem. */
	protected void readCaption(Element elem, Shape shape) {
		shape.setHyperlink(DomUtil.getTextContent(elem).trim());
	}

	/**
	 * The x:ClientData of the control: whether it moves and sizes with the cells, its anchor,
	 * the alignment of its text, then the attributes of the control's kind.
	 */
	protected boolean readClientData(Element clientData, Shape shape) {
		if (clientData == null)
			return false;
		ChartAnchor geom = shape.getGeometry() instanceof ChartAnchor ? (ChartAnchor) shape.getGeometry() : null;
		if (geom != null) {
			geom.moveWithCells = flag(DomUtil.findChild(clientData, "x:MoveWithCells"), geom.moveWithCells);
			geom.sizeWithCells = flag(DomUtil.findChild(clientData, "x:SizeWithCells"), geom.sizeWithCells);
		}
		Element anchorElem = DomUtil.findChild(clientData, "x:Anchor");
		if (anchorElem != null && shape instanceof ComboEditor)
			readAnchor((ComboEditor) shape, anchorElem);
		Element hAlign = DomUtil.findChild(clientData, "x:TextHAlign");
		if (hAlign != null && shape.hyperlink != null)
			shape.hyperlink.getBody().setHorizontalAlign(alignCode(DomUtil.getTextContent(hAlign)));
		Element vAlign = DomUtil.findChild(clientData, "x:TextVAlign");
		if (vAlign != null && shape.hyperlink != null)
			shape.hyperlink.getBody().setVerticalAlign(alignCode(DomUtil.getTextContent(vAlign)));
		readControlAttributes(clientData, shape);
		return true;
	}

	/** A flag element of the client data: true when empty or "True", else its text's value; absent gives dflt. */
	private static boolean flag(Element elem, boolean dflt) {
		if (elem == null)
			return dflt;
		String text = DomUtil.getTextContent(elem);
		return text == null || text.trim().length() == 0 || text.trim().equalsIgnoreCase("true");
	}

	/** The alignment code of a VML alignment name (Left/Top 1, Center 2, Right/Bottom 3, Justify 4, Distributed 7). */
	private static int alignCode(String name) {
		if (name == null)
			return 0;
		name = name.trim();
		if (name.equalsIgnoreCase("Left") || name.equalsIgnoreCase("Top"))
			return 1;
		if (name.equalsIgnoreCase("Center"))
			return 2;
		if (name.equalsIgnoreCase("Right") || name.equalsIgnoreCase("Bottom"))
			return 3;
		if (name.equalsIgnoreCase("Justify"))
			return 4;
		return name.equalsIgnoreCase("Distributed") ? 7 : 0;
	}

	/** The attributes of the control's kind in its client data: the cell its value is linked to. */
	protected void readControlAttributes(Element clientData, Shape shape) {
		Element link = DomUtil.findChild(clientData, "x:FmlaLink");
		if (link != null && shape instanceof ComboEditor)
			((ComboEditor) shape).setFormula(DomUtil.getTextContent(link));
	}

	/**
	 * The control's anchor from x:Anchor: left column, its offset in pixels, top row, offset,
	 * right column, offset, bottom row, offset; the offsets become fractions of their cells.
	 */
	protected void readAnchor(ComboEditor control, Element anchorElem) {
		String[] data = DomUtil.getTextContent(anchorElem).trim().split(",");
		if (data.length < 8)
			return;
		try {
			ChartAnchor anchor = new ChartAnchor();
			anchor.setLeftColumn(Integer.parseInt(data[0].trim()));
			anchor.setTopRow(Integer.parseInt(data[2].trim()));
			anchor.setRightColumn(Integer.parseInt(data[4].trim()));
			anchor.setBottomRow(Integer.parseInt(data[6].trim()));
			com.selnotia.layout.CellExtents cells = new com.selnotia.layout.CellExtents();
			if (sheet != null)
				sheet.getObjectPainter().measure(anchor, cells);
			anchor.col1Offset = fraction(Integer.parseInt(data[1].trim()), cells.leftColumnWidth, 1024);
			anchor.row1Offset = fraction(Integer.parseInt(data[3].trim()), cells.topRowHeight, 256);
			anchor.col2Offset = fraction(Integer.parseInt(data[5].trim()), cells.rightColumnWidth, 1024);
			anchor.row2Offset = fraction(Integer.parseInt(data[7].trim()), cells.bottomRowHeight, 256);
			control.setAnchor(anchor);
		} catch (NumberFormatException e) {
		}
	}

	/** An offset in pixels into a cell of the size in twips, in units of scale to the cell (96 pixels an inch). */
	private static short fraction(int pixels, int twips, int scale) {
		int cellPixels = (int) (twips / 1440.0 * 96);
		return cellPixels <= 0 ? 0 : (short) Math.min(scale - 1, pixels * scale / cellPixels);
	}
}
