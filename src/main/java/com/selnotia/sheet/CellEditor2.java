package com.selnotia.sheet;

import com.selnotia.biff.CopyContext;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.ObjectGroup;
import com.selnotia.record.Loader;
import com.selnotia.record.ObjectCreator;
import com.selnotia.record.ShapeSpec;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopySource;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;

/**
 * An object of a sheet's drawing that is bound to the sheet's cells: a form control (ComboEditor)
 * or a sheet object such as a chart's (WorkSheet). It knows the sheet it is on, the cells it is
 * anchored to, and the formulas (cell anchors) that bind it to cells; it copies itself through
 * copy contexts, and its views are made by the sheet view's editors (ShapeEditor).
 */
public abstract class CellEditor2 extends com.selnotia.picture.DrawingShape implements com.selnotia.core.Duplicable, CopySource, com.selnotia.drawing.DrawingObject {

	/** The sheet the object is on. */
	public final SheetModel sheet;

	/** The object as placed on the sheet. */
	public final Frame shape = new Frame();

	/** The sheet the object is on, as its book of cells. */
	@Override
	public SheetImpl getBook() {
		return sheet instanceof SheetImpl ? (SheetImpl) sheet : null;
	}

	/** The kind of form control (FormControlType), as the files record it. */
	public short controlType;

	/** The object as placed on the sheet: the cells it is anchored to. */
	public class Frame {
		/** The cell anchor of the object; null when it is placed otherwise. */
		public ChartAnchor getAnchor() {
			com.selnotia.picture.Anchor anchor = CellEditor2.this.getAnchor();
			return anchor instanceof ChartAnchor ? (ChartAnchor) anchor : null;
		}
	}

	protected CellEditor2(CellEditor2 source, CopyContext context) {
		super(source, context);
		this.sheet = (SheetModel) com.selnotia.biff.RefFormatter.equalsNullSafe((com.selnotia.util.SharedRef) source.sheet, context);
	}

	/**
	 * A new object of the type on the sheet, in the drawing spec names, at the place creator
	 * gives; loadExisting when it comes from a file (it then keeps the name the file gives).
	 */
	protected CellEditor2(SheetModel sheet, ShapeSpec spec, ObjectCreator creator, short type, boolean loadExisting) {
		super(spec.getDrawing(), creator.getAnchor(), type);
		this.sheet = sheet;
		this.kind = type;
		initStyle();
		if (loadExisting && creator instanceof Loader.Entry && ((Loader.Entry) creator).getName() != null)
			setName(((Loader.Entry) creator).getName());
	}

	/** An object of the type numbered id, in the group, on the sheet's drawing. */
	protected CellEditor2(SheetModel sheet, int id, ObjectGroup group, short type) throws Exception {
		super(sheet.getShapeSpec().getDrawing(), id, group, type, group != null);
		this.sheet = sheet;
		this.kind = type;
		initStyle();
	}

	/**
	 * An object of the type on drawing at anchor; its sheet is the one the drawing is of (none
	 * when the drawing is not a sheet model's).
	 */
	protected CellEditor2(com.selnotia.picture.Drawing drawing, com.selnotia.picture.Anchor anchor, short type) {
		super(drawing, anchor, type);
		Object key = drawing != null ? drawing.getNameKey() : null;
		this.sheet = key instanceof SheetModel ? (SheetModel) key : null;
		this.kind = type;
		initStyle();
	}

	/** The object's format (its fill and line), of the object's type. */
	private void initStyle() {
		lineStyle = new ShapeFormat(this);
		lineStyle.type = kind;
	}

	/** An object of the type as a file loader hands it in. */
	protected CellEditor2(SheetModel sheet, Loader.Entry entry, short type) {
		this(sheet, sheet.getShapeSpec(), entry, type, true);
	}

	// ---- copies

	/** The copy of the object in the target of context. */
	protected abstract Copyable createCopy(CopyContext context);

	@Override
	protected Copyable2 createCopy(CopyInfo info) {
		return (Copyable2) createCopy(toContext(info));
	}

	@Override
	protected void copyFrom(Constraint source, CopyInfo info) {
		super.copyFrom(source, info);
		copyFields((CopySource) source, toContext(info));
	}

	/** Copies what the object adds to a drawn object; a subclass copies its own fields after these. */
	protected void copyFields(CopySource other, CopyContext context) {
		copyFrom((Copyable) other, context);
	}

	/** Copies the object's own state from source. */
	protected void copyFrom(Copyable source, CopyContext context) {
		CellEditor2 other = (CellEditor2) source;
		controlType = other.controlType;
	}

	// ---- on the sheet

	/** Joins the sheet's drawing, so that the sheet lists the object among its shapes. */
	public void registerObject() {
		owner.getObjects().register(this);
		if (owner instanceof Drawing) {
			com.selnotia.drawing.ShapeList shapes = ((Drawing) owner).getShapes();
			for (int i = 0; i < shapes.size(); i++)
				if (shapes.get(i) == this)
					return;
			shapes.add(this);
		}
	}

	/** Holds the sheet's drawing still while the object changes; paired with endUpdate. */
	public void beginUpdate() {
		lockSheet();
	}

	public void endUpdate() {
		unlockSheet();
		refresh();
	}

	/** The source of the values the object shows (a list's items); null when it shows none. */
	public CellValueSource getValueSource() {
		return null;
	}

	/** The model the object's views show; null for an object without one. */
	public com.selnotia.view.ViewModel getModel() {
		return null;
	}

	/** The styles the object's views are drawn with; null for an object without styles of its own. */
	public com.selnotia.ui.StyleModel getStyleModel() {
		return null;
	}

	/** Whether the user may select the object in a view. */
	public boolean isSelectable() {
		return true;
	}

	/** Whether the object is a form control. */
	public boolean isControl() {
		return false;
	}

	// ---- the formulas that bind the object to cells

	/** The number of formulas that bind the object to cells. */
	public int getAnchorCount() {
		return 0;
	}

	/** The formula of the index, or null. */
	public CellAnchor getCellAnchor(int index) {
		return null;
	}

	/** The formula of the index, as the sheet adjusts it when cells move. */
	public CellAnchor getAnchor(int index) {
		return getCellAnchor(index);
	}

	/** The item the formula of the index is kept in, or null. */
	public Anchorable getAnchorable(int index) {
		return null;
	}

	// ---- content

	/** Brings what the object shows up to date with the cells it is bound to. */
	public void updateContent() {
		refresh();
	}

	/** What the object shows is out of date; it is drawn again when next shown. */
	void invalidateContent() {
		invalidate();
	}

	/** The name an object of this kind numbered id gets when it has none. */
	public String getObjectName(int id) {
		return getDefaultName(id);
	}
}
