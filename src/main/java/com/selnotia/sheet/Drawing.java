package com.selnotia.sheet;

import com.selnotia.drawing.ShapeContainer;
import com.selnotia.picture.DrawObject;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeView;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.LazyHolder;

/**
 * The drawing layer of a sheet: the drawn objects (shapes, form controls, pictures) of the sheet,
 * in the container it is shown in, or the layer a view of the book keeps for the sheet. New
 * objects are added by kind (0 rectangle, 1 oval, 2 line, 3 text box, 5 form control) at a place
 * given in points.
 */
public class Drawing extends ObjectPainter implements LazyHolder.Value, com.selnotia.record.ShapeSpec {

	private final SheetModel sheet;
	private final BookView view;
	private final ShapeContainer container;
	private boolean chartSheet;
	private boolean removed;
	/** The shapes of the layer, as the sheet lists them. */
	private final com.selnotia.drawing.ShapeList shapes = new com.selnotia.drawing.ShapeList(this);

	/** The layer of the sheet in a view of its book. */
	public Drawing(SheetModel sheet, BookView view) {
		super(sheet.getPeer(), view);
		this.sheet = sheet;
		this.view = view;
		this.container = null;
	}

	/** The layer of a sheet's shapes, shown in container. */
	public Drawing(ShapeView peer, ShapeContainer container) {
		super(peer, container);
		this.sheet = null;
		this.view = null;
		this.container = container;
	}

	/** The drawing the sheet's new objects go on: this one. */
	public com.selnotia.picture.Drawing getDrawing() {
		return this;
	}

	/**
	 * The group the sheet's new objects join: none, for they stand on top of the drawing, as the
	 * objects of no group do (the top group, getRoot, lists those; an object made in it would be
	 * grouped, in no group that a file writes).
	 */
	public com.selnotia.picture.ObjectGroup getFlags() {
		return null;
	}

	/** The sheet of the layer: the one it was made for, or the one it was tied to (attachLayer). */
	public SheetModel getSheet() {
		if (sheet != null)
			return sheet;
		Object key = super.getSheet();
		return key instanceof SheetModel ? (SheetModel) key : null;
	}

	/** The view of the book the layer belongs to, or the book's default view. */
	public BookView getView() {
		return view != null ? view : sheet != null ? sheet.book.getDefaultView() : null;
	}

	/** The drawing container the layer is shown in. */
	public com.selnotia.drawing.DrawingContainer getContainer() {
		return container;
	}

	public com.selnotia.drawing.ShapeList getShapes() {
		return shapes;
	}

	/** The layer is the one chart of a chart sheet. */
	public void setChartSheet(boolean chartSheet) {
		this.chartSheet = chartSheet;
	}

	public boolean isChartSheet() {
		return chartSheet;
	}

	// ---- objects

	/** The OBJ record type of an object of a drawn kind. */
	static short objectType(short kind) {
		switch (kind) {
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 1;
			case 3:
				return 6;
			default:
				return 30;
		}
	}

	private DrawObject add(short kind, short type, Bounds bounds) {
		// a rectangle, oval, line or text box is a label shape of that kind (its text, its place
		// and what files keep of it are the one drawn object's)
		DrawObject obj = kind >= 0 && kind <= 3 ? new com.selnotia.picture.LabelShape(this, anchorOf(bounds), kind)
				: new DrawObject(this, anchorOf(bounds), type) {
				};
		obj.kind = kind;
		return place(obj, bounds);
	}

	/** Puts a new object on the layer at bounds, among the sheet's shapes. */
	private DrawObject place(DrawObject obj, Bounds bounds) {
		obj.setBounds(bounds);
		getObjects().register(obj);
		shapes.add(obj);
		setModified();
		return obj;
	}

	/**
	 * The cells of a place given in columns and rows (left, top, right and bottom, fractions
	 * being parts of a column or row): the anchor of a new object, offsets in 1024ths of a column
	 * and 256ths of a row.
	 */
	ChartAnchor anchorOf(Bounds b) {
		ChartAnchor a = new ChartAnchor(getSheet());
		a.setCol1((int) Math.floor(b.x));
		a.col1Offset = (short) Math.round((b.x - Math.floor(b.x)) * 1024);
		a.setRow1((int) Math.floor(b.y));
		a.row1Offset = (short) Math.round((b.y - Math.floor(b.y)) * 256);
		a.setCol2((int) Math.floor(Math.max(b.width, b.x)));
		a.col2Offset = (short) Math.round((b.width - Math.floor(b.width)) * 1024);
		a.setRow2((int) Math.floor(Math.max(b.height, b.y)));
		a.row2Offset = (short) Math.round((b.height - Math.floor(b.height)) * 256);
		return a;
	}

	/** Adds an object of a drawn kind (0 rectangle, 1 oval, 2 line, 3 text box). */
	public Shape addShape(short kind, Bounds bounds) {
		return add(kind, objectType(kind), bounds);
	}

	/**
	 * Adds a sheet object of the kind: 5 (FormControlType.WORKSHEET) a chart in a sheet object of
	 * its own (WorkSheet), any other a button.
	 */
	public Shape addFormShape(short kind, Bounds bounds) {
		if (kind == FormControlType.WORKSHEET && getSheet() instanceof SheetImpl) {
			WorkSheet chart = new WorkSheet((SheetImpl) getSheet(),
					new com.selnotia.drawing.ObjectContainer(null, anchorOf(bounds)));
			chart.flush();
			setModified();
			return chart;
		}
		return add(kind, (short) 7, bounds);
	}

	/** Adds an embedded object: a picture, its image given after. */
	public Shape addObject(Bounds bounds) {
		return place(new com.selnotia.picture.PictureObj(this, anchorOf(bounds)), bounds);
	}

	public void remove(Shape shape) {
		if (shape instanceof DrawObject) {
			getObjects().unregister((DrawObject) shape);
			shapes.remove((DrawObject) shape);
			setModified();
		}
	}

	// ---- the layer in its sheet

	/** Takes the layer out of its container. */
	public void detach() {
		if (container != null)
			container.detach();
	}

	public void markRemoved() {
		removed = true;
		detach();
	}

	public boolean isRemoved() {
		return removed;
	}

	/** The layer has changes its container has not shown yet. */
	public boolean needsRequeue() {
		return isModified() && !removed;
	}

	/** Takes the objects of source (copies of them) into this layer. */
	public void copy(Drawing source, CopyInfo copyInfo) {
		if (source == null || source == this)
			return;
		for (int i = 0; i < source.getObjects().size(); i++) {
			DrawObject o = source.getObjects().get(i);
			Object copy = o.clone(copyInfo);
			if (copy instanceof DrawObject) {
				getObjects().register((DrawObject) copy);
				shapes.add((DrawObject) copy);
			}
		}
		chartSheet = source.chartSheet;
	}

	/**
	 * The layer a copy of its sheet takes: the copy's own layer of this kind (its drawing or its
	 * overlay), which copy fills with copies of the objects.
	 */
	@Override
	public com.selnotia.util.Copyable newInstance(CopyInfo copyInfo) {
		SheetModel of = getSheet();
		if (sheet == null && of != null && of.belongsTo(copyInfo)) {
			SheetModel copy = (SheetModel) of.getCopy(copyInfo);
			return of.hasSecondaryDrawing() && of.getSecondaryDrawing() == this ? copy.getSecondaryDrawing() : copy.getPrimaryDrawing();
		}
		return sheet != null ? new Drawing(sheet, view) : new Drawing(this.view(), container);
	}

	@Override
	public void copy(com.selnotia.util.Constraint source, CopyInfo copyInfo) {
		if (source instanceof Drawing)
			copy((Drawing) source, copyInfo);
		else
			super.copy(source, copyInfo);
	}

	/** A copy of the layer for the copy operation: the same sheet and view, copies of the objects. */
	public Drawing clone(CopyInfo copyInfo) {
		Drawing d = sheet != null ? new Drawing(sheet, view) : new Drawing(this.view(), container);
		d.copy(this, copyInfo);
		return d;
	}

	private ShapeView view() {
		return super.view;
	}
}
