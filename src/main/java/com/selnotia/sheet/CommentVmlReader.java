/*
 * Reads a spreadsheet comment from its VML shape markup into a LabelShape and registers it with
 * the sheet's ObjectPainter. readCommentShape creates the object, applies the shape's inline
 * style, then reads x:ClientData for the cell and anchor and v:textbox for its style. Only a shape
 * that has x:ClientData is added. The anchor path turns the eight x:Anchor numbers into cell
 * bounds plus in-cell offsets, scaling the offsets by cell sizes that the ObjectPainter measures
 * into a PageMetrics.
 */
package com.selnotia.sheet;

import com.selnotia.common.ObjectException;
import com.selnotia.common.ReadException;
import com.selnotia.picture.LabelShape;
import com.selnotia.model.PageMetrics;
import com.selnotia.graphics.Session;
import com.selnotia.xml.DomUtil;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class CommentVmlReader {
	public void registerShapeType(final Element shapeTypeElement,
		final SheetModel c,
		final DrawingPartWriter partWriter) throws ReadException {
		final String shapeTypeId = DomUtil.getAttribute(shapeTypeElement, "id");
		final String shapeTypeOspt = "202";
		c.getObjectPainter();
		// Every shapetype id maps to the same value "202", whatever the element holds; a repeated
		// id replaces its earlier entry in shapeTypes.
		partWriter.shapeTypes.put(shapeTypeId, shapeTypeOspt);
	}

	public void readCommentShape(final Element shapeElement, final SheetModel sheetModel) throws ReadException {
		final ObjectPainter op = sheetModel.getObjectPainter();
		final ChartAnchor anchor = new ChartAnchor();
		final LabelShape commentChartObject = (LabelShape) op.createObject((short) 4, anchor);
		this.applyStyle(commentChartObject, shapeElement);
		this.applyDefaults(commentChartObject, shapeElement);
		// validAnchor is false only when the shape has no x:ClientData; a malformed x:Anchor still
		// gives true, because parseAnchor prints its own errors.
		final boolean validAnchor = this.readClientData(commentChartObject, shapeElement);
		this.readTextBox(commentChartObject, shapeElement);
		// Shapes with x:ClientData (a note's cell and anchor) go through addObject here. An
		// ObjectException from it is printed with its stack trace, and the shape is dropped.
		if (validAnchor) {
			try {
				op.addObject(commentChartObject);
			}
			catch (ObjectException x) {
				x.printStackTrace();
			}
		}
	}

	private void readTextBox(final LabelShape commentChartObject, final Element shapeElement) {
		final Element textBoxElement = DomUtil.getChild(shapeElement, "v:textbox");
		if (textBoxElement == null) {
			return;
		}
		final String styleString = DomUtil.getAttribute(textBoxElement, "style");
		final Hashtable styleProps = parseStyle(styleString);
		this.applyTextFlow(commentChartObject, styleProps);
	}

	private void applyTextFlow(final LabelShape commentChartObject, final Hashtable styleProps) {
		final String altLayoutFlow = (String)styleProps.get("mso-layout-flow-alt");
		final String layoutFlow = (String)styleProps.get("layout-flow");
		if (altLayoutFlow == null && layoutFlow != null && layoutFlow.equalsIgnoreCase("vertical")) {}
	}

	/**
	 * Returns true whenever x:ClientData exists, even if x:Anchor, x:Row or x:Column is missing.
	 * Row and column default to 0 and are set on the object only when present. A non-numeric value
	 * makes Integer.parseInt throw NumberFormatException, which nothing here catches, so
	 * readCommentShape stops before addObject. Values are narrowed to short.
	 */
	private boolean readClientData(final LabelShape commentChartObject, final Element shapeElement) {
		final Element clientDataElement = DomUtil.getChild(shapeElement, "x:ClientData");
		if (clientDataElement == null) {
			return false;
		}
		final Element moveWithCellsElement = DomUtil.getChild(clientDataElement, "x:MoveWithCells");
		final Element sizeWithCellsElement = DomUtil.getChild(clientDataElement, "x:SizeWithCells");
		final Element anchorElement = DomUtil.getChild(clientDataElement, "x:Anchor");
		this.parseAnchor(commentChartObject, anchorElement);
		final Element rowElement = DomUtil.getChild(clientDataElement, "x:Row");
		int row = 0;
		if (rowElement != null) {
			row = Integer.parseInt(DomUtil.getText(rowElement));
			commentChartObject.setRow((short)row);
		}
		final Element columnElement = DomUtil.getChild(clientDataElement, "x:Column");
		int column = 0;
		if (columnElement != null) {
			column = Integer.parseInt(DomUtil.getText(columnElement));
			commentChartObject.setColumn((short)column);
		}
		final double left = column + 1.5;
		final double top = row + 0.5;
		final double right = column + 4.0;
		final double bottom = row + 5.0;
		final Element textHAlignElement = DomUtil.getChild(clientDataElement, "x:TextHAlign");
		final Element textVAlignElement = DomUtil.getChild(clientDataElement, "x:TextVAlign");
		return true;
	}

	/**
	 * Converts each offset in mm into a fraction of its measured cell: 1024ths for columns and
	 * 256ths for rows. Each size in pm is first divided by 1440 and multiplied by 96; for example
	 * leftColWidth 1440 gives 96, and mm.left 48 then gives 48 * 1024 / 96 = 512. A zero size sets
	 * that offset to 0 instead of dividing. Results are truncated to short.
	 */
	public void computeAnchor(final ChartAnchor anchor, final PageMetrics pm, final Session mm) {
		if (pm.leftColWidth == 0L) {
			anchor.col1Offset = 0;
		}
		else {
			anchor.col1Offset = (short)(mm.left * 1024.0 / (int)(pm.leftColWidth / 1440.0 * 96.0));
		}
		if (pm.topRowHeight == 0L) {
			anchor.row1Offset = 0;
		}
		else {
			anchor.row1Offset = (short)(mm.top * 256.0 / (int)(pm.topRowHeight / 1440.0 * 96.0));
		}
		if (pm.rightColWidth == 0L) {
			anchor.col2Offset = 0;
		}
		else {
			anchor.col2Offset = (short)(mm.right * 1024.0 / (pm.rightColWidth / 1440.0 * 96.0));
		}
		if (pm.bottomRowHeight == 0L) {
			anchor.row2Offset = 0;
		}
		else {
			anchor.row2Offset = (short)((long)(mm.bottom * 256.0) / (pm.bottomRowHeight / 1440.0 * 96.0));
		}
	}

	/**
	 * x:Anchor holds eight comma-separated integers, read by position: 0 left column, 1 left
	 * offset, 2 top row, 3 top offset, 4 right column, 5 right offset, 6 bottom row, 7 bottom
	 * offset. For "1, 15, 0, 2, 3, 15, 4, 16" the anchor spans columns 1 to 3 and rows 0 to 4, and
	 * 15, 2, 15, 16 go into mm. Fewer than eight values or a non-number throws; the catch prints
	 * it and skips the remaining steps.
	 */
	private void parseAnchor(final LabelShape commentChartObject, final Element anchorElement) {
		try {
			final String anchorString = DomUtil.getText(anchorElement).trim();
			final String[] anchorValues = anchorString.split(",");
			final ChartAnchor anc = (ChartAnchor)commentChartObject.getGeometry();
			int topRow = Integer.parseInt(anchorValues[2].trim());
			int leftCol = Integer.parseInt(anchorValues[0].trim());
			int bottomRow = Integer.parseInt(anchorValues[6].trim());
			int rightCol = Integer.parseInt(anchorValues[4].trim());
			anc.setTopRow(topRow);
			anc.setLeftColumn(leftCol);
			anc.setBottomRow(bottomRow);
			anc.setRightColumn(rightCol);

			Session mm = new Session();
			short top = (short)Integer.parseInt(anchorValues[3].trim());
			short left = (short)Integer.parseInt(anchorValues[1].trim());
			short bottom = (short)Integer.parseInt(anchorValues[7].trim());
			short right = (short)Integer.parseInt(anchorValues[5].trim());
			mm.set(left, top, right, bottom);

			PageMetrics pm = new PageMetrics();
			ObjectPainter op = (ObjectPainter)commentChartObject.parent;
			op.measureAnchor(anc, pm);
			this.computeAnchor(anc, pm, mm);
			commentChartObject.replaceGeometry(anc);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void applyDefaults(final LabelShape commentChartObject, final Element shapeElement) {
	}

	private void applyStyle(final LabelShape commentChartObject, final Element shapeElement) {
		final String styleString = DomUtil.getAttribute(shapeElement, "style");
		final Hashtable styleProps = parseStyle(styleString);
		this.setVisibility(commentChartObject, styleProps);
	}

	private void setVisibility(final LabelShape commentChartObject, final Hashtable styleProps) {
	    // Only the value "visible", in any letter case, shows the comment. Any other value hides
	    // it, and a style with no visibility key leaves the flag as it was.
	    String visibility = (String)styleProps.get("visibility");
		if (visibility != null) {
			commentChartObject.visible = visibility.equalsIgnoreCase("visible");
		}
	}

	/**
	 * Splits the style on ';' and splits each part at its first colon, trimming both key and
	 * value. Parts without a colon are skipped, a later duplicate key replaces an earlier one, and
	 * a null string gives an empty table. For "visibility:hidden; width:100pt" the result is
	 * visibility=hidden and width=100pt.
	 */
	private Hashtable parseStyle(final String styleString) {
		final Hashtable styleProps = new Hashtable();
		if (styleString != null) {
			final String[] styles = styleString.split(";");
			for (final String style : styles) {
				final int colonIndex = style.indexOf(58);
				if (colonIndex < 0) {
					continue;
				}
				final String key = style.substring(0, colonIndex).trim();
				final String value = style.substring(colonIndex + 1).trim();
				styleProps.put(key, value);
			}
		}
		return styleProps;
	}
}
