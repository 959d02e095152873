/*
 * Draws markers for pivot table areas over a drawing container's panes, on top of the base view's
 * paint. At construction it builds a renderer for each of the four panes and registers itself as
 * an observer on the book. Any event then refreshes each pane's pivot cache if it is dirty, or
 * resets it otherwise. When painting, it finds the pivot table under the cursor on the single
 * selected sheet and draws its areas, clipped to each active pane's layout. Copying is not
 * supported.
 */
package com.selnotia.pivot;

import com.selnotia.view.BaseView;
import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Session;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.core.Instance;
import com.selnotia.core.Observer;
import com.selnotia.sheet.Book;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.CursorInfo;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.PageLayout;
import com.selnotia.sheet.Selection;
import com.selnotia.sheet.SheetModel;

public class BookState extends BaseView implements Observer {
	/**
	 * Taken from the container's source; paint draws no pivot markers while it is disabled.
	 */
	private final transient ChangeTracker tracker;
	private final transient DrawingContainer container;
	/**
	 * One renderer for each pane index from 0 to 3, each built with its own index.
	 */
	private final transient PivotRangeRenderer[] renderers = new PivotRangeRenderer[4];

	/**
	 * Receives the active pane's layout area, which the canvas is clipped to while drawing.
	 */
	private final transient Session drawSession = new Session();
	private final transient CellSpan bounds = new CellSpan();
	/**
	 * Receives the screen extent of a block's cells, as computed by pageLayout.setRange in
	 * paintBlock.
	 */
	private final transient Session clipSession = new Session();

	@Override
	protected final void copy(Copyable source, CopyContext copyinfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Instance newInstance(CopyContext copyinfo) {
		throw new UnsupportedOperationException();
	}

	protected DrawingContainer getContainer() {
		return container;
	}

	/**
	 * Renderers are built before the tracker is looked up, and the registration on the book's
	 * listener list is what makes onEvent run.
	 */
	public BookState(DrawingContainer drawingContainer) {
		super(drawingContainer.getWorkbook(), drawingContainer.getMode());
		container = drawingContainer;
		for(int i = 0; i < 4; i++) {
			renderers[i] = new PivotRangeRenderer(this, i);
		}
		tracker = ChangeTracker.of(container.getSource());
		Book bookImpl = getBook();
		bookImpl.getListenerList().add(this);
	}

	Book getBook() {
		return container.getWorkbook();
	}

	SheetModel getSheet() {
		return container.getSheet();
	}

	/**
	 * The event and data are not consulted: each of the four panes' caches is refreshed when dirty
	 * and reset otherwise.
	 */
	public void onEvent(Observer.Event event,Object data) {
		for (int i = 0;i<4;i++) {
			PivotCache pivotCache = this.getCache(i);
			if(pivotCache.isDirty())
				pivotCache.refresh();
			else
				pivotCache.reset();
		}
	}

	/**
	 * Works only when exactly one sheet is selected; with two selected it returns null. Pivot
	 * ranges are searched from last to first, so when two ranges cover the cursor cell, the later
	 * one wins.
	 */
	public SheetImpl findSelectedRange() {
		Book book = getBook();
		Selection selection = this.container.getSelection();
		int selectedSheetCount = 0;
		for(int count = 0;count<book.sheetCountValue();count++) {
			if(selection.isSelected(count)) {
				selectedSheetCount ++;
			}

		}
		if(selectedSheetCount == 1) {
			CursorInfo cursorInfo = this.container.getSelectionState().getCursor();
			int selectedRow = cursorInfo.getRow();
			int selectedCol = cursorInfo.getCol();
			SheetModel sheet = this.getSheet();
			int count = sheet.getPivotRangeCount();
			SheetImpl pivotRange;
			while(count-->0) {
				pivotRange = sheet.findPivotRange(count);
				if(pivotRange.hasRangeAt(selectedRow, selectedCol)) {
					return pivotRange;
				}
			}
		}
		return null;
	}

	private void paintBlock(Canvas graphics, int x1, int y1, int x2, int y2, int paneIndex, PageLayout pageLayout, PivotPane pane) {
		// Only areas with no components get a marker; an area holding components is skipped.
		if (pane.size() > 0) {
			return;
		}

		this.bounds.set(pane.getPendingRect());
		if (pane.isLocked()) {
			// a locked block is drawn over at most 13 rows and 6 columns
			this.bounds.setLastRow(Math.min(this.bounds.getLastRow(), this.bounds.getFirstRow() + 12));
			this.bounds.setLastCol(Math.min(this.bounds.getLastCol(), this.bounds.getFirstCol() + 5));
		}
		DrawingContainer drawingContainer = this.getContainer();
		// The block is drawn only when it reaches both the row limit and the column limit of the
		// pane.
		if (this.bounds.getLastRow() < drawingContainer.getRowLimit(paneIndex)
			|| this.bounds.getLastCol() < drawingContainer.getColLimit(paneIndex)) {
			return;
		}
		this.clipSession.set(0, 0, 0, 0);
		// End row and column are passed one past the block, so the computed extent covers the last
		// cell fully.
		pageLayout.setRange(
			this.bounds.getFirstRow(),
			(short)0,
			this.bounds.getFirstCol(),
			(short)0,
			this.bounds.getLastRow()+1,
			(short)0,
			this.bounds.getLastCol()+1,
			(short)0,
			this.clipSession);
		Session layout = pageLayout.getBounds();
		// Rendering is skipped when the block's extent falls outside the pane's bounds.
		if (this.clipSession.intersects(layout.left, layout.top, layout.right, layout.bottom)) {
			this.renderers[paneIndex].renderRange(graphics, x1, y1, x2, y2, this.bounds, pane.getLabel());
		}

	}

	private PageLayout layoutAt(int paneIndex) {
		return getContainer().getLayout(paneIndex);
	}

	@Override
	public void paint(Canvas graphics,int x1, int y1, int x2, int y2) {
		super.paint(graphics,x1, y1, x2, y2);
		if(!this.tracker.isEnabled()) {
			return;
		}
		SheetImpl pivotRange = this.findSelectedRange();
		if(pivotRange == null) {
			return;
		}

		for(int count = 0;count<4;count++) {
			if (this.getContainer().isActive(count)) {
				this.layoutAt(count).apply(this.drawSession);
				PageLayout layout = this.getContainer().getLayout(count);

				// The name, row and column areas are drawn only while the named block is empty;
				// the page area is drawn in every case.
				PivotBlock nameBlock = pivotRange.namedBlock();
				int nameBlockCount = nameBlock.getCount();

				graphics.clip(this.drawSession);
				if(nameBlockCount == 0) {
					this.paintBlock(graphics, x1, y1, x2, y2, count, layout, nameBlock);
					this.paintBlock(graphics, x1, y1, x2, y2, count, layout, pivotRange.getRowBlock());
					this.paintBlock(graphics, x1, y1, x2, y2, count, layout, pivotRange.getColBlock());
				}
				this.paintBlock(graphics, x1, y1, x2, y2, count, layout, pivotRange.getPageBlock());
				graphics.restore();
			}
		}
	}

	/** The pivot table under the cursor of the view, which the pivot tools work on; null for none. */
	public SheetImpl getActive() {
		return findSelectedRange();
	}

	/** The view whose panes this paints over. */
	public DrawingContainer getDrawing() {
		return container;
	}

	/**
	 * The cache of the container's entry at that pane index.
	 */
	public PivotCache getCache(int index) {
		return this.container.getAt(index).getCache();
	}

}
