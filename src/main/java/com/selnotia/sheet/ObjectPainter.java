package com.selnotia.sheet;

import com.selnotia.base.Location;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeView;

/**
 * The drawing of a sheet's objects, as its writers and readers reach them: the objects by index
 * (the shapes a file lists), the parent every object of the sheet is drawn on. A sheet's host
 * makes one for a layer of a view (createContainer); the sheet's own layers are its Drawings.
 */
public class ObjectPainter extends com.selnotia.picture.Drawing implements ShapeContainer {

	private final int index;
	private final Location location;

	public ObjectPainter(ShapeView view, Object nameKey) {
		super(view, nameKey);
		this.index = 0;
		this.location = null;
	}

	/**
	 * The layer index of a view whose objects host numbers and lists: the sheet of host, drawn
	 * through the view of context's container.
	 */
	public ObjectPainter(DrawingHost host, DrawingContext context, int index, Location location) {
		super(context.getContainer().getShapeView(), SheetImpl.fromCallbacks(host));
		this.index = index;
		this.location = location;
		setHost(host);
	}

	/** The layer's place among the layers of its view (0 the sheet's own). */
	public int getIndex() {
		return index;
	}

	public Location getLocation() {
		return location;
	}

	/** The number of the drawing's objects. */
	public int size() {
		return getObjects().size();
	}

	public Shape get(int index) {
		return getObjects().get(index);
	}

	public int getObjectCount() {
		return size();
	}

	public Shape getObject(int index) {
		return get(index);
	}

	// ---- the objects as the file readers and writers make, add and measure them

	/** The drawing new objects go on: this one. */
	public com.selnotia.picture.Drawing getDrawing() {
		return this;
	}

	/**
	 * An object of kind at anchor on this drawing, not yet added (see addObject): a text box (3)
	 * or a comment (4) as a LabelShape, any other kind a drawn shape of that kind.
	 */
	public Shape createObject(short kind, ChartAnchor anchor) {
		if (kind == 3 || kind == 4)
			return new com.selnotia.picture.LabelShape(this, anchor, kind);
		com.selnotia.picture.DrawObject shape = new com.selnotia.picture.DrawObject(this, anchor, Drawing.objectType(kind)) {
		};
		shape.kind = kind;
		return shape;
	}

	/** Adds an object createObject made to the drawing (and to the shapes of a sheet's layer). */
	public void addObject(com.selnotia.picture.DrawObject object) throws com.selnotia.common.ObjectException {
		getObjects().register(object);
		if (this instanceof Drawing)
			((Drawing) this).getShapes().add(object);
		setModified();
	}

	/** Adds an object read from a file to the drawing: a drawn object, a control or a chart's sheet object. */
	public void add(Shape object) {
		if (object instanceof com.selnotia.picture.DrawObject)
			addObject((com.selnotia.picture.DrawObject) object);
		else if (object instanceof CellEditor2)
			((CellEditor2) object).registerObject();
		else if (object instanceof WorkSheet)
			((WorkSheet) object).flush();
		setModified();
	}

	/** Adds a form control read from a file to the drawing. */
	public void add(ComboEditor control) {
		control.registerObject();
		setModified();
	}

	/** Numbers the drawing's objects in their order, from 1025 as a file numbers a drawing's shapes. */
	public void updateIds() {
		for (int i = 0; i < getObjects().size(); i++)
			getObjects().get(i).header.id = 1025 + i;
	}

	/** The sheet whose cells the drawing's anchors lie in; null when it has none. */
	public SheetModel getAnchorSheet() {
		Object key = getSheet();
		return key instanceof SheetModel ? (SheetModel) key : null;
	}

	private int colTwips(int col) {
		SheetModel sheet = getAnchorSheet();
		return sheet != null ? sheet.colInfos.getTwipsSize(col) : 960;
	}

	private int rowTwips(int row) {
		SheetModel sheet = getAnchorSheet();
		return sheet != null ? sheet.rowInfos.getTwipsSize(row) : 300;
	}

	/** The widths of the anchor's first and last columns and the heights of its rows, in twips. */
	public void measureAnchor(ChartAnchor anchor, com.selnotia.format.Metrics metrics) {
		metrics.fromColWidth = colTwips(anchor.getFromCol());
		metrics.toColWidth = colTwips(anchor.getToCol());
		metrics.fromRowHeight = rowTwips(anchor.getFromRow());
		metrics.toRowHeight = rowTwips(anchor.getToRow());
	}

	public void measureAnchor(ChartAnchor anchor, com.selnotia.model.PageMetrics metrics) {
		metrics.leftColWidth = colTwips(anchor.getFromCol());
		metrics.rightColWidth = colTwips(anchor.getToCol());
		metrics.topRowHeight = rowTwips(anchor.getFromRow());
		metrics.bottomRowHeight = rowTwips(anchor.getToRow());
	}

	public void measure(ChartAnchor anchor, com.selnotia.layout.CellExtents extents) {
		extents.leftColumnWidth = colTwips(anchor.getFromCol());
		extents.rightColumnWidth = colTwips(anchor.getToCol());
		extents.topRowHeight = rowTwips(anchor.getFromRow());
		extents.bottomRowHeight = rowTwips(anchor.getToRow());
	}
}
