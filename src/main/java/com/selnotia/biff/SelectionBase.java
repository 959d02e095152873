package com.selnotia.biff;

import com.selnotia.biff.ref.RowSource;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyableObject;

import java.util.ArrayList;

/**
 * The ranges of cells selected on a sheet, in the order they were selected, with the drawn
 * objects selected with them and a flag for a selection of something else (a part of a chart).
 * Each change is reported to onRowChanged with its kind (0 all ranges replaced, 1 a range changed,
 * 2 one added) and the index of the range. Changes made between beginUpdate and endUpdate are
 * shown once, at the end; a painter (RowSource) paints extra ranges over the selection.
 */
public class SelectionBase extends CopyableObject {
	private final BiffBook.Resources context;
	private final ArrayList<CellRange> ranges = new ArrayList<CellRange>();
	private final ArrayList<Shape> shapes = new ArrayList<Shape>();
	private boolean flag;
	private RowSource painter;
	private int updateDepth;
	private boolean pending;

	public SelectionBase(BiffBook.Resources context) {
		this.context = context;
	}

	protected SelectionBase(SelectionBase source, CopyInfo copyInfo) {
		super(source, copyInfo);
		this.context = source.context;
	}

	/** The text buffers of the book the selection's sheet belongs to. */
	public BiffBook.Resources getContext() {
		return context;
	}

	/** Told of each change of the ranges; the change is shown when no update is open. */
	void onRowChanged(int type, int index) {
		pending = true;
	}

	/** Empties the selection: no ranges, shapes or flag. */
	void reset() {
		ranges.clear();
		shapes.clear();
		flag = false;
		onRowChanged(0, -1);
	}

	// ---- ranges

	public int getSelectionCount() {
		return ranges.size();
	}

	public CellRange rangeAt(int index) {
		return ranges.get(index);
	}

	public CellRange getRange(int index) {
		return rangeAt(index);
	}

	public void loadRange(int index, CellRange2 target) {
		target.copyFrom(rangeAt(index));
	}

	public void setRangeAt(int index, CellRange range) {
		ranges.set(index, new CellRange(range));
		onRowChanged(1, index);
	}

	public boolean hasCell(int row, int col) {
		for (CellRange r : ranges)
			if (r.contains(row, col))
				return true;
		return false;
	}

	/** The selection becomes the one range. */
	public void replaceRange(CellRange2 range) {
		ranges.clear();
		ranges.add(new CellRange(range));
		onRowChanged(0, 0);
	}

	/** The range at index becomes the one cell; index may be the count, to add it. */
	public void setCellAt(int index, CellPos cell) {
		CellRange r = new CellRange(cell.row, cell.col, cell.row, cell.col);
		if (index < ranges.size()) {
			ranges.set(index, r);
			onRowChanged(1, index);
		}
		else {
			ranges.add(r);
			onRowChanged(2, ranges.size() - 1);
		}
	}

	/** Adds the range from start to end, whichever way round they are. */
	public void applyRange(CellPos start, CellPos end) {
		addRange(new CellRange2(Math.min(start.row, end.row), Math.min(start.col, end.col),
				Math.max(start.row, end.row), Math.max(start.col, end.col)));
	}

	public void addRange(CellRange2 range) {
		ranges.add(new CellRange(range));
		onRowChanged(2, ranges.size() - 1);
	}

	public void addCell(CellPos cell) {
		addRange(new CellRange2(cell.row, cell.col, cell.row, cell.col));
	}

	public void addRef(CellRange2.Ref ref) {
		addRange(ref);
	}

	public void addShape(Shape shape) {
		if (!shapes.contains(shape))
			shapes.add(shape);
	}

	public int getShapeCount() {
		return shapes.size();
	}

	public Shape getShape(int index) {
		return shapes.get(index);
	}

	public void selectCell(int row, int col) {
		replaceRange(new CellRange2(row, col, row, col));
	}

	public void selectBounds(int top, int left, int bottom, int right) {
		replaceRange(new CellRange2(top, left, bottom, right));
	}

	public void selectRange(CellRange range) {
		replaceRange(range);
	}

	public void clear() {
		ranges.clear();
		onRowChanged(0, -1);
	}

	/** Drops the ranges, the shapes and the flag. */
	public void clearAll() {
		ranges.clear();
		resetRanges();
		onRowChanged(0, -1);
	}

	/** Drops the shapes and the flag; true when there were any. */
	public boolean resetRanges() {
		boolean changed = flag || !shapes.isEmpty();
		flag = false;
		shapes.clear();
		return changed;
	}

	/** Something other than cells and shapes is selected (a part of a chart). */
	public boolean hasFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	// ---- updates

	public void beginUpdate() {
		updateDepth++;
	}

	public void endUpdate() {
		if (updateDepth > 0 && --updateDepth == 0 && pending)
			update();
	}

	/** An update is open: changes are shown at its end. */
	public boolean isLocked() {
		return updateDepth > 0;
	}

	/** Shows the changes made: the painter paints its ranges anew. */
	protected void update() {
		pending = false;
		if (painter != null)
			painter.updateRows();
	}

	/** Shows the changes still pending, unless an update is open. */
	public void flushPending() {
		if (pending && !isLocked())
			update();
	}

	public void commit() {
		flushPending();
	}

	public void repaint() {
		update();
	}

	/** The selection is about to be copied: what is pending is shown first. */
	public void prepareCopy() {
		flushPending();
	}

	// ---- the painter

	protected RowSource createPainter() {
		return new com.selnotia.chart.ref.BoundRowSource(this);
	}

	protected RowSource attachPainter(RowSource rowSource) {
		painter = rowSource;
		return rowSource;
	}

	/** The painter lets go of the selection, before the selection takes another's state. */
	public void detach() {
		painter = null;
	}

	/** A painter is attached again after the selection took another's state. */
	public void refreshState() {
		if (painter == null)
			attachPainter(createPainter());
	}

	// ---- telling others

	public void notifyAll(com.selnotia.core.Notifier notifier) {
		if (notifier != null)
			notifier.selectionChanged();
	}

	public void notifyBounds(int top, int left, int bottom, int right, com.selnotia.core.Notifier notifier) {
		if (notifier != null)
			notifier.boundsChanged(top, left, bottom, right);
	}

	public void notifyCell(int row, int col, int index, com.selnotia.core.Notifier notifier) {
		if (notifier != null)
			notifier.cellChanged(row, col, index);
	}

	// ---- copies

	public Copyable2 duplicate(CopyInfo copyInfo) {
		return new SelectionBase(this, copyInfo);
	}

	@Override
	public Copyable2 createCopy(CopyInfo copyInfo) {
		return duplicate(copyInfo);
	}

	/** The copy of the selection in a copy operation. */
	public CopyableObject copyFor(CopyInfo copyInfo) {
		return (CopyableObject) duplicate(copyInfo);
	}

	/** Takes the ranges, shapes and flag of another selection, or the one range of a range. */
	@Override
	public void copyFrom(Constraint source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		ranges.clear();
		if (source instanceof SelectionBase) {
			SelectionBase s = (SelectionBase) source;
			for (CellRange r : s.ranges)
				ranges.add(new CellRange(r));
			shapes.clear();
			shapes.addAll(s.shapes);
			flag = s.flag;
		}
		else if (source instanceof CellRange2)
			ranges.add(new CellRange((CellRange2) source));
		onRowChanged(0, -1);
	}
}
