package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.core.BookException;
import com.selnotia.core.Sheet2;
import com.selnotia.graphics.Bounds;
import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Palette;
import com.selnotia.graphics.Session;
import com.selnotia.j.Layout;
import com.selnotia.util.TextBuilder;
import com.selnotia.view.ComponentBase;
import com.selnotia.view.InputState;

import java.awt.Component;
import java.util.ArrayList;

/**
 * The sheet view of a workbook: which sheet it shows and where it is scrolled to, its panes and
 * their layout, the selection, and the painting of the cells. The engine of a book holds one,
 * shown on no screen; a book view on screen holds one with the host that shows it. It is a view of
 * its book (Hook), told of every change, and the layout its host paints (Layout).
 */
public class DrawingContainer implements Hook, Layout, SheetRef {
	/** The view that last took the input focus. */
	private static DrawingContainer focused;
	/** Views laying themselves out or painting, across the program. */
	private static int busy;

	final Workbook book;
	private final ComponentBase host;
	private final BookViewImpl bookView;
	private SheetEngine engine;
	private CellEditor editor;
	private final Selection selection;
	private final SelectionRanges selectedRanges;
	private final ViewSettings viewSettings = new ViewSettings(this);
	private final SheetOptions options = new SheetOptions(this);
	private final PageLayout[] panes = new PageLayout[4];
	private final ArrayList<BookEventAdapter> listeners = new ArrayList<BookEventAdapter>();
	private boolean layoutValid;
	private int layoutDepth;
	private int redrawSuspended;
	private int width = 1024, height = 768;
	private String title;
	private String statusText;
	private boolean modified;
	private Throwable lastError;
	/** The view edits the objects of the sheet (design mode) rather than using them. */
	boolean designMode;
	/** Text of objects may be edited in place. */
	boolean editAllowed = true;

	/** The host the view's editors take their context from; null for a view shown nowhere. */
	public final ComponentBase contextSource;
	private final SheetSelection sheetSelection = new SheetSelection(this);
	private InputSource activeInput;
	private EditListener editListener;
	private ModalLock modalLock;

	/** A view of book, shown by host; a null host shows it nowhere. */
	public DrawingContainer(Workbook book, ComponentBase host) {
		this.book = book;
		this.host = host;
		this.selection = new Selection(this);
		this.selectedRanges = new SelectionRanges(selection);
		this.contextSource = host;
		this.designMode = host != null;
		for (int i = 0; i < panes.length; i++) {
			panes[i] = new PageLayout();
			panes[i].pane = i;
		}
		bookView = book.createView(this);
		// the sheet the book's window shows (its tab in the window info stays where sheets copied,
		// inserted or deleted took the active one from), as XLS writes it
		int selected = book.getWindowInfo().selectedTab;
		for (int i = book.getHookCount(); --i >= 0;)
			if (book.getHook(i) instanceof DrawingContainer)
				selected = ((DrawingContainer) book.getHook(i)).getSheet().getSheetNumber();
		book.addHook(this);
		if (selected >= 0 && selected < book.getSheetCount())
			setActiveSheet(book.getSheet(selected));
	}

	/** The view the objects of book are made for: one that shows it, else a new one. */
	public static DrawingContainer forWorkbook(Workbook book) {
		for (int i = 0; i < book.getHookCount(); i++) {
			if (book.getHook(i) instanceof DrawingContainer)
				return (DrawingContainer) book.getHook(i);
		}
		return new DrawingContainer(book, null);
	}

	/**
	 * True while a formula edited in another view of the book picks references from the focused one
	 * (a view's own formula takes the cells its tools select, a drag extending them).
	 */
	public static boolean isRefEditMode() {
		DrawingContainer view = focused;
		for (int i = 0; view != null && i < view.book.getHookCount(); i++) {
			Object other = view.book.getHook(i);
			if (other != view && other instanceof DrawingContainer && ((DrawingContainer) other).activeInput != null
					&& ((DrawingContainer) other).activeInput.isReferenceMode())
				return true;
		}
		return false;
	}

	/** True while a view lays itself out or paints. */
	public static boolean isBusy() {
		return busy > 0;
	}

	// ---- wiring

	public void setEditor(CellEditor editor) {
		this.editor = editor;
	}

	public void setController(CellEditor editor) {
		setEditor(editor);
	}

	public CellEditor getEditor() {
		return editor;
	}

	public CellEditor getCellEditor() {
		return editor;
	}

	public void setEngine(SheetEngine engine) {
		this.engine = engine;
	}

	public SheetEngine getEngine() {
		return engine;
	}

	/** The host that shows the view; null for a view shown nowhere. */
	public ComponentBase getHost() {
		return host;
	}

	public void addListener(BookEventAdapter listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(BookEventAdapter listener) {
		listeners.remove(listener);
	}

	/** Detaches the view from its book; it is not used afterwards. */
	public void dispose() {
		if (editor != null)
			editor.endEdit(false, false);
		book.removeHook(this);
		bookView.release();
		for (ComboHost c : controls)
			c.release();
		controls.clear();
		listeners.clear();
		if (focused == this)
			focused = null;
	}

	// ---- the book and the sheet shown

	public Workbook getWorkbook() {
		return book;
	}

	public Workbook getBook() {
		return book;
	}

	public Workbook getDataModel() {
		return book;
	}

	public BookViewImpl getBookView() {
		return bookView;
	}

	/** The book the view shows, as the painting of the view copies its parts through it. */
	public Workbook getDocument() {
		return book;
	}

	/** The sheet the view shows, as the objects made for the view are placed on. */
	public SheetImpl getModel() {
		return getSheet();
	}

	/** The name of the sheet shown (a chart sheet's object takes it). */
	public String getName() {
		return getSheet().getName();
	}

	/** The book whose drawing the objects made for the view belong to. */
	public Workbook getDrawingContext() {
		return book;
	}

	private final FormulaBarLayout formulaBar = new FormulaBarLayout();

	/** The layout of the view's formula bar. */
	public FormulaBarLayout getSheetModel() {
		return formulaBar;
	}

	/** The area of the host the view is shown in, in pixels. */
	public Bounds getClientArea() {
		Bounds area = new Bounds();
		if (host != null)
			host.fillBounds(area);
		return area;
	}

	public int getActiveColumn() {
		return getActiveCol();
	}

	/** The view of the book this sheet view shows (its selected sheets and their settings). */
	public BookViewImpl getActiveView() {
		return bookView;
	}

	/** The host component that shows the view, with its environment (getContext). */
	public ComponentBase getControl() {
		return host;
	}

	/** How the view draws the form controls of the sheet. */
	public final ControlLook view = new ControlLook();

	public class ControlLook {
		/** The palette controls are drawn in: the book's. */
		public Palette getPalette() {
			return DrawingContainer.this.getPalette();
		}

		public ControlLook getStyle() {
			return this;
		}

		/** The color the marks of enabled controls are drawn in. */
		public int getColor() {
			return SheetModel.getHighlightColor();
		}
	}

	/**
	 * The listener of a drop button of a combo box on the sheet: a press opens the list of the
	 * combo's items under the button, and the item picked becomes the combo's value.
	 */
	public ChangeListener createListener(final ComboEditor.DropButton button) {
		return new ChangeListener() {
			public void rangeMoved(Workbook srcBook, int srcType, int srcSheetIndex, int srcSheetType, int srcVersion, int srcRow,
					int srcCol, Workbook dstBook, int dstType, int dstSheetIndex, int dstSheetType, int dstVersion, int dstRow,
					int dstCol, int changed) {
				button.repaint();
			}

			@Override
			public void buttonPressed(int x, int y) {
				showDropList(button);
			}

			@Override
			public void buttonReleased() {
				repaintView();
			}
		};
	}

	/** Shows the items of the button's combo in a list under the button; the one picked is selected. */
	void showDropList(ComboEditor.DropButton button) {
		com.selnotia.view.ViewComponent component = host != null ? host.getLastComponent() : null;
		if (component == null)
			return;
		final ComboEditor.ComboModel model = button.getComboModel();
		model.update();
		javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
		for (int i = 0; i < model.getItemCount(); i++) {
			com.selnotia.core.ArrayFormula entry = model.getEntry(i, true);
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(entry != null ? entry.toString() : "");
			final int index = i;
			item.addActionListener(e -> {
				model.select(index, false);
				button.owner.refresh();
				repaintView();
			});
			menu.add(item);
		}
		Session at = button.host.getSession();
		menu.show(component, at.left, at.bottom);
	}

	/** The sheet shown. */
	public SheetImpl getSheet() {
		SheetImpl sheet = bookView.getActiveSheet();
		if (sheet == null && book.getSheetCount() > 0) {
			bookView.setActiveSheet(0);
			sheet = bookView.getActiveSheet();
		}
		return sheet;
	}

	public SheetImpl getActiveSheet() {
		return getSheet();
	}

	public SheetImpl getActiveSheetModel() {
		return getSheet();
	}

	/** Shows sheet, which becomes the only selected sheet of the view. */
	public void setActiveSheet(Sheet sheet) {
		int index = sheet.getSheetNumber();
		if (index == bookView.getActiveIndex() && bookView.isSelected(index))
			return;
		bookView.select(index, true, true);
		bookView.setActiveSheet(index);
		book.getWindowInfo().selectedTab = index;
		invalidateLayout();
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onWindowChange();
	}

	/** The settings of the sheet shown, in this view. */
	public SheetView getSheetView() {
		SheetImpl sheet = getSheet();
		SheetView view = sheet.getViewOrDefault(bookView);
		return view != null ? view : sheet.attachView(bookView);
	}

	public ViewSettings getViewSettings() {
		return viewSettings;
	}

	public SheetOptions getOptions() {
		return options;
	}

	/** The selection of the active pane of the sheet shown. */
	public Selection getSelection() {
		return selection;
	}

	public SelectionRanges getSelectedRanges() {
		return selectedRanges;
	}

	/** The number of the view in its book. */
	public int getViewId() {
		return bookView.getId();
	}

	// ---- the active cell

	public int getActiveRow() {
		return getSheetView().getSelection().getActiveRow();
	}

	public int getActiveCol() {
		return getSheetView().getSelection().getActiveCol();
	}

	/** Makes row, col the active cell within the selection, or selects it alone. */
	public void moveActiveCell(int row, int col) {
		SelectionModel sel = getSheetView().getSelection();
		sel.selectCellAuto(row, col);
		ensureSelectionVisible();
		selectionChanged();
	}

	/**
	 * Moves the active cell: with rangeIndex 0 or 1 a cell down (up when moveUp) or right (left),
	 * within the selection when it has more than one cell; with 2 and 3 the rows scroll a page down or up.
	 */
	public void moveActiveCell(boolean moveUp, boolean extend, int rangeIndex, int rangeEdgeOffset, boolean wrap) {
		SelectionModel sel = getSheetView().getSelection();
		if (rangeIndex <= 1) {
			boolean backward = rangeIndex == 1;
			if (sel.getAreaCount() == 1 && sel.getArea(0).getRowCount() * (long) sel.getArea(0).getColCount() > 1 && wrap)
				sel.moveActiveCell(!moveUp, backward);
			else {
				int row = sel.getActiveRow() + (moveUp ? (backward ? -1 : 1) : 0);
				int col = sel.getActiveCol() + (moveUp ? 0 : (backward ? -1 : 1));
				if (row >= 0 && col >= 0)
					sel.selectOnly(Math.min(row, 1073741823), Math.min(col, 32767));
			}
		} else {
			PaneLayout pane = getPaneLayout(getActivePane(), 127);
			int page = Math.max(1, pane.rows.getLast() - pane.rows.getFirst());
			setTopRow(Math.max(0, pane.rows.getFirst() + (rangeIndex == 3 ? -page : page)));
			layoutPanes(); // the rows shown, where the cell editor moves the active cell (or extends the selection)
			return;
		}
		ensureSelectionVisible();
		selectionChanged();
	}

	/**
	 * Selects row1..row2, col1..col2 with the active cell and anchor given; false when the view
	 * does not allow that selection.
	 */
	public boolean selectRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow, int anchorCol, boolean keepVisible) {
		SelectionModel sel = getSheetView().getSelection();
		if (!sel.setSelectionChecked(row1, col1, row2, col2, activeRow, activeCol, anchorRow, anchorCol))
			return false;
		if (!keepVisible)
			ensureSelectionVisible();
		selectionChanged();
		return true;
	}

	/** Makes pane the active one, as a press in it does. */
	public void selectBlock(int pane) {
		if (pane >= 0 && pane != getActivePane())
			activatePane(pane, false);
	}

	public void setActiveIndex(int pane) {
		selectBlock(pane);
	}

	/** Empties the cell. */
	/** Clears the cell's content and format (as clearing a range of one cell does). */
	public void clearCell(int row, int col) {
		getSheet().clear(row, col, row, col, false, (short) 0, (short) 7, true);
		repaintRange(row, col, row, col, false, false);
	}

	private void selectionChanged() {
		selection.textSheet = null; // characters selected in the cell before (setTextSelection) are no longer
		repaintView();
		if (listeners.isEmpty())
			return;
		com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer();
		for (int i = 0; i < selection.size(); i++) {
			if (i > 0)
				text.append(',');
			CellRect r = selection.get(i);
			com.selnotia.biff.RefFormatter.appendRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), false, false, false, false, false, text);
		}
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onSelectionChange(text, false);
	}

	/**
	 * Selects the cells a reference or a defined name stands for, showing its sheet; the options
	 * are the compile options of the book the text is read with.
	 */
	public void selectByName(String text, Object options) throws BookException {
		SheetImpl sheet = getSheet();
		DefinedName name = book.resolveName(text, sheet);
		com.selnotia.util.ParseContext context = book.getModule().getParseContext(0x20000000);
		RangeInfo range = book.parseRange(name != null ? name.getFormulaText(book, 0, 0, context) : text, sheet.getSheetNumber(), 0, 0, context);
		if (range.sheet != null && range.sheet != sheet)
			setActiveSheet(range.sheet);
		selectRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), range.getFirstRow(),
				range.getFirstCol(), range.getFirstRow(), range.getFirstCol(), false);
	}

	// ---- the calculation views of the engine

	/** The shared state the engine's calculation views are made over. */
	public Sheet2 getCalcSource() {
		return getGroup();
	}

	/** Sets calc to the selected sheets of the view and the ranges of its selection. */
	public void loadView(SheetCalc calc) {
		prepareSelection(calc, true, false, true, false);
	}

	/**
	 * Prepares calc for an action of the engine: it covers the selected sheets (allSheets), or the
	 * sheet shown (activeSheet), or no sheet, for the caller to set; with ranges also the ranges of
	 * the selection, and with wholeSheet the whole of each sheet instead.
	 */
	public void prepareSelection(SheetCalc calc, boolean allSheets, boolean activeSheet, boolean ranges, boolean wholeSheet) {
		calc.beginUpdate();
		calc.clearSheets();
		if (allSheets) {
			for (int i = 0; i < book.getSheetCount(); i++) {
				if (bookView.isSelected(i))
					calc.addSheet(book.getSheet(i));
			}
		} else if (activeSheet) {
			calc.setSheet(getSheet());
		}
		if (wholeSheet)
			calc.addRange(new CellRect(0, 0, 1073741823, 32767));
		else if (ranges) {
			for (int i = 0; i < selection.size(); i++)
				calc.addRange(selection.get(i));
		}
		calc.endUpdate();
	}

	/** Runs an event of the engine in the view of the id; 40 fits the rows the sheet marked for it. */
	public void postEvent(int viewId, int event) {
		if (viewId == getViewId() && event == 40 && fitMarkedRows(getSheet()))
			invalidateLayout();
	}

	/**
	 * Fits the rows the sheet marked (a change of their text or fonts) to their content, as a height read
	 * through the engine is, before they are shown or laid out in an image or on pages; false when none was marked.
	 */
	static boolean fitMarkedRows(SheetModel sheet) {
		if (sheet == null || sheet.dirtyRowStart > sheet.dirtyRowEnd)
			return false;
		int first = sheet.dirtyRowStart, last = sheet.dirtyRowEnd;
		sheet.dirtyRowStart = Integer.MAX_VALUE;
		sheet.dirtyRowEnd = -1;
		try {
			fitRows(sheet, first, 0, last, 32767, false, false);
		} catch (BookException e) {
		}
		// the heights set mark the rows again
		sheet.dirtyRowStart = Integer.MAX_VALUE;
		sheet.dirtyRowEnd = -1;
		return true;
	}

	// ---- undo

	/** What the view showed and selected before a change, as undoing it puts it back. */
	static class State {
		final int sheet, pane, topRow, leftCol;
		final SelectionModel selection;

		State(int sheet, int pane, int topRow, int leftCol, SelectionModel selection) {
			this.sheet = sheet;
			this.pane = pane;
			this.topRow = topRow;
			this.leftCol = leftCol;
			this.selection = selection;
		}
	}

	private final ArrayList<Object> undoStates = new ArrayList<Object>();
	private static final int UNDO_LIMIT = 100;

	/** A calculation view of the selection of the view: calc, or a new one when null. */
	public SheetCalc copyFormat(SheetCalc calc) {
		if (calc == null)
			calc = new SheetCalc(getCalcSource());
		loadView(calc);
		return calc;
	}

	/** The state of the view, to be put back when a change is undone. */
	public Object saveState(com.selnotia.biff.CopyContext context) {
		SheetView v = getSheetView();
		int pane = v.getActivePane();
		return new State(getSheet().getSheetNumber(), pane, v.getTopRow(pane), v.getLeftCol(pane), v.getSelection().copy(v));
	}

	/** Keeps the state before a change for undoing it; the oldest ones go past the limit. */
	public void pushUndo(Object state, com.selnotia.biff.CopyContext context) {
		undoStates.add(state);
		if (undoStates.size() > UNDO_LIMIT)
			undoStates.remove(0);
	}

	/** Puts the view back as it was before the last change kept; false when none is. */
	public boolean undoState() {
		if (undoStates.isEmpty())
			return false;
		State state = (State) undoStates.remove(undoStates.size() - 1);
		if (state.sheet < book.getSheetCount())
			setActiveSheet(book.getSheet(state.sheet));
		SheetView v = getSheetView();
		v.setSelection(state.pane, state.selection);
		v.setTopRow(state.pane, state.topRow);
		v.setLeftCol(state.pane, state.leftCol);
		invalidateLayout();
		return true;
	}

	/** The shared state the view works in, which the calculation views of its objects are made over. */
	public Sheet2 getEnvironment() {
		return getGroup();
	}

	/** The context of the book shown: its locale, formats and the services its sheets share. */
	public com.selnotia.core.BookContext getContext() {
		return book.getContext();
	}

	/** The options the sheet shown is printed with from this view. */
	public SheetOptions getPrintOptions() {
		return options;
	}

	// ---- the drawings printed with the sheet shown

	/** The cell formats of the book, which the printed cells are drawn with. */
	public CellFormatList getStyleTable() {
		return book.cellFormats;
	}

	/** Makes sure the drawings of the sheet shown are read, before they are printed. */
	public void loadDrawings() {
		SheetImpl sheet = getSheet();
		if (sheet != null && sheet.hasDrawing())
			sheet.getShapes().size();
	}

	public void ensureLoaded() {
		loadDrawings();
	}

	/** The index of the first drawing of the sheet shown, -1 when it has none. */
	public int firstDrawing() {
		return nextDrawing(-1);
	}

	/** The index of the drawing after index, -1 past the last. */
	public int nextDrawing(int index) {
		SheetImpl sheet = getSheet();
		if (sheet == null || !sheet.hasDrawing())
			return -1;
		return index + 1 < sheet.getShapes().size() ? index + 1 : -1;
	}

	public PrintedDrawing getDrawing(int index) {
		return new PrintedDrawing(getSheet().getShapes().get(index));
	}

	/** A drawing of the sheet as the page printer prints it. */
	public static class PrintedDrawing {
		final com.selnotia.picture.DrawObject object;

		PrintedDrawing(com.selnotia.picture.DrawObject object) {
			this.object = object;
		}

		/**
		 * What prints the drawing on the pages of owner: a picture, a chart or a drawn shape
		 * (rectangle, oval, line, text box) anchored to cells is drawn over the cells it covers on
		 * each page it falls on. Other drawings print nothing of their own (null).
		 */
		public com.selnotia.print.PageRender createPageRender(com.selnotia.print.PageSetup setup, Object context, int mode,
				final PageOwner owner) {
			if (object instanceof WorkSheet && object.getAnchor() instanceof ChartAnchor) {
				// the series as their cells hold them now, as a chart sheet's printer reads them
				((WorkSheet) object).refreshData();
				return chartRender(((WorkSheet) object).getChartSheet().getHandleHost(), (ChartAnchor) object.getAnchor(), owner);
			}
			if (object.kind >= 0 && object.kind <= 3 && !(object instanceof com.selnotia.picture.PictureObj) && object.getAnchor() instanceof ChartAnchor)
				return shapeRender(object, (ChartAnchor) object.getAnchor(), owner);
			if (!(object instanceof com.selnotia.picture.PictureObj) || !(object.getAnchor() instanceof ChartAnchor))
				return null;
			final byte[] data = ((com.selnotia.picture.PictureObj) object).getData();
			final ChartAnchor anchor = (ChartAnchor) object.getAnchor();
			if (data == null || data.length == 0)
				return null;
			return new com.selnotia.print.PageRender() {
				public void render(com.selnotia.draw.DrawContext device, int pageNumber) {
					Session box = anchorBox(owner, anchor);
					if (box == null || !(device instanceof Canvas))
						return;
					java.awt.Graphics2D g = ((Canvas) device).getGraphics();
					if (g == null)
						return;
					g = cellsOf(g, owner, box, false);
					try {
						java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
						if (image != null)
							g.drawImage(image, box.left, box.top, box.width(), box.height(), null);
					} catch (java.io.IOException e) {
						// a picture that does not decode prints nothing
					} finally {
						g.dispose();
					}
				}
			};
		}
	}

	/**
	 * What prints a chart on the pages of owner: the chart painted in the box of the cells it covers
	 * on each page it falls on, measured by the whole box (a device with no view's component measures
	 * by its clip, which is the part of the box on the page: a component of the box's size stands in
	 * for it; the chart's own page margins are set aside).
	 */
	static com.selnotia.print.PageRender chartRender(final com.selnotia.chart.HandleHost host, final ChartAnchor anchor, final PageOwner owner) {
		return new com.selnotia.print.PageRender() {
			public void render(com.selnotia.draw.DrawContext device, int pageNumber) {
				Session box = anchorBox(owner, anchor);
				java.awt.Graphics2D g = device instanceof Canvas ? ((Canvas) device).getGraphics() : null;
				if (box == null || g == null)
					return;
				Canvas canvas = (Canvas) device;
				double[] margins = {host.getLeftMargin(), host.getTopMargin(), host.getRightMargin(), host.getBottomMargin()};
				host.setLeftMargin(0);
				host.setTopMargin(0);
				host.setRightMargin(0);
				host.setBottomMargin(0);
				java.awt.Graphics2D part = cellsOf(g, owner, box, true);
				// at the page's zoom (its scale, or the scale that fits it to its pages), as the cells under it
				double zoom = ((PageLayout) owner.getLayout()).zoom / 100.0;
				part.scale(zoom, zoom);
				final int width = (int) Math.round(box.width() / zoom), height = (int) Math.round(box.height() / zoom);
				// its size is given, not set: setSize takes AWT's tree lock, which a view being painted holds
				java.awt.Component size = new java.awt.Component() {
					public int getWidth() {
						return width;
					}

					public int getHeight() {
						return height;
					}
				};
				canvas.setup(size, part, null, false, canvas.getFontFamily());
				try {
					host.printPage(canvas, 0);
				} finally {
					canvas.setup(null, g, null, false, canvas.getFontFamily());
					part.dispose();
					host.setLeftMargin(margins[0]);
					host.setTopMargin(margins[1]);
					host.setRightMargin(margins[2]);
					host.setBottomMargin(margins[3]);
				}
			}
		};
	}

	/**
	 * What prints a drawn shape (a rectangle, an oval, a line, a text box) on the pages of owner:
	 * the shape's renderer paints it in the box of the cells it covers, at the page's resolution
	 * and zoom.
	 */
	static com.selnotia.print.PageRender shapeRender(final com.selnotia.picture.DrawObject object, final ChartAnchor anchor, final PageOwner owner) {
		return new com.selnotia.print.PageRender() {
			public void render(com.selnotia.draw.DrawContext device, int pageNumber) {
				Session box = anchorBox(owner, anchor);
				if (box == null || !(device instanceof Canvas) || ((Canvas) device).getGraphics() == null)
					return;
				Canvas canvas = (Canvas) device;
				PageLayout page = (PageLayout) owner.getLayout();
				java.awt.Graphics2D g = cellsOf(canvas.getGraphics(), owner, box, false);
				com.selnotia.picture.Painter painter = new com.selnotia.picture.Painter();
				painter.setup(null, g, null, false, canvas.getFontFamily());
				painter.setResolution(page.units.dpi, page.units.dpi);
				painter.setZoom(page.zoom);
				painter.setPrinting(page.printing);
				com.selnotia.picture.ShapeContext shapes = new com.selnotia.picture.ShapeContext(new com.selnotia.picture.ShapeModel(),
						new com.selnotia.picture.ObjectView());
				shapes.setPalette(canvas.getPalette());
				try {
					shapes.paint(painter, object, box.left, box.top, box.right, box.bottom);
				} finally {
					g.dispose();
				}
			}
		};
	}

	/**
	 * The pixels of the page (or pane) of owner that the anchor covers, from the offset in its first
	 * cell to the offset in its last, the cells off the page counted on from those on it (a drawing
	 * across a page break or scrolled in part out of view keeps its size); null when none of its
	 * cells are on the page.
	 */
	static Session anchorBox(PageOwner owner, ChartAnchor anchor) {
		if (!(owner.getLayout() instanceof PageLayout))
			return null;
		PageLayout page = (PageLayout) owner.getLayout();
		Session cells = new Session();
		if (!page.collectCells(anchor.getFirstRow(), anchor.getFirstCol(), anchor.getLastRow(), anchor.getLastCol(), cells, false, true))
			return null;
		cells.set(edgeOf(page.cols, anchor.getFirstCol()) + page.cols.sizeOf(anchor.getFirstCol()) * anchor.col1Offset / 1024,
				edgeOf(page.rows, anchor.getFirstRow()) + page.rows.sizeOf(anchor.getFirstRow()) * anchor.row1Offset / 256,
				edgeOf(page.cols, anchor.getLastCol()) + page.cols.sizeOf(anchor.getLastCol()) * anchor.col2Offset / 1024,
				edgeOf(page.rows, anchor.getLastRow()) + page.rows.sizeOf(anchor.getLastRow()) * anchor.row2Offset / 256);
		return cells.right > cells.left && cells.bottom > cells.top ? cells : null;
	}

	/** The near edge of item index of the axis in pixels, counted from the items laid out when it is not one of them. */
	private static int edgeOf(HeaderBlock axis, int index) {
		int at = axis.positionOf(index);
		if (at >= 0)
			return at;
		for (int i = 0; i < axis.count; i++) {
			HeaderBlock.Item item = axis.items[i];
			if (item.index > index) {
				at = item.position - item.getSize();
				for (int j = index; j < item.index; j++)
					at -= axis.sizeOf(j);
				return at;
			}
		}
		at = axis.getEndPosition();
		for (int j = axis.count > 0 ? axis.items[axis.count - 1].index + 1 : axis.firstIndex; j < index; j++)
			at += axis.sizeOf(j);
		return at;
	}

	/**
	 * A graphics of g for a drawing in box on the page of owner: clipped to the cells laid out
	 * there; with at, from the box's corner and clipped to it. The caller disposes of it.
	 */
	static java.awt.Graphics2D cellsOf(java.awt.Graphics2D g, PageOwner owner, Session box, boolean at) {
		PageLayout page = (PageLayout) owner.getLayout();
		java.awt.Graphics2D cells = (java.awt.Graphics2D) g.create();
		cells.clipRect(page.cols.end, page.rows.end, page.cols.getEndPosition() - page.cols.end, page.rows.getEndPosition() - page.rows.end);
		if (at) {
			cells.translate(box.left, box.top);
			cells.clipRect(0, 0, box.width(), box.height());
		}
		return cells;
	}

	// ---- fitting rows and columns to their content

	/** Sizes the columns col1..col2 to the widest text of rows row1..row2 of the sheet shown. */
	public void autoFit(int row1, int col1, int row2, int col2, boolean fit) throws BookException {
		autoFitColumns(getSheet(), row1, col1, row2, col2, fit);
	}

	/** The hook of the book: sizes the columns of sheet to their content. */
	public boolean autoFitColumns(SheetModel sheet, int row1, int col1, int row2, int col2, boolean fit) throws BookException {
		if (!fit)
			return true;
		Measure measure = new Measure(sheet);
		int lastCol = Math.min(col2, sheet.getLastCol()), lastRow = Math.min(row2, sheet.getLastRow());
		for (int col = col1; col <= lastCol; col++) {
			int widest = 0;
			for (int row = row1; row <= lastRow; row++)
				widest = Math.max(widest, measure.textWidth(row, col));
			if (widest > 0) {
				// in 1/256 of the width of a character, with a margin of two pixels each side
				int size = (int) Math.ceil((widest + 5) * 256.0 / measure.charWidth);
				sheet.setColWidth(col, col, Math.min(size, 65280), false);
			}
		}
		invalidateLayout();
		return true;
	}

	/**
	 * Sizes the rows row1..row2 to the tallest text of their columns col1..col2; they follow their
	 * content from then on. Without fit only the rows that follow their content are sized.
	 */
	public void autoFitRows(int row1, int col1, int row2, int col2, boolean fit, boolean keepLarger) throws BookException {
		fitRows(getSheet(), row1, col1, row2, col2, fit, keepLarger);
		invalidateLayout();
	}

	private static void fitRows(SheetModel sheet, int row1, int col1, int row2, int col2, boolean fit, boolean keepLarger) throws BookException {
		Measure measure = new Measure(sheet);
		int lastRow = Math.min(row2, sheet.getLastRow()), lastCol = Math.min(col2, sheet.getLastCol());
		for (int row = row1; row <= lastRow; row++) {
			if (!fit && !sheet.isRowHeightAutomatic(row))
				continue;
			int tallest = 0;
			for (int col = col1; col <= lastCol; col++)
				tallest = Math.max(tallest, measure.textHeight(row, col));
			// in twips, in proportion to the default height, which a line in the default font takes
			int height = tallest > 0 ? (int) Math.round(sheet.getDefaultRowHeight() * (double) tallest / measure.lineHeight()) : sheet.getDefaultRowHeight();
			if (keepLarger && height < sheet.getRowHeight(row))
				continue;
			sheet.setRowHeight(row, row, Math.min(height, 8192), false, true);
		}
	}

	/** Measures the text of cells in the fonts they show it in, at 96 dots to the inch. */
	private static class Measure {
		final SheetModel sheet;
		final int dpi = 96;
		final double charWidth = 7.0;
		final java.awt.Graphics2D g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
		final com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer();

		Measure(SheetModel sheet) {
			this.sheet = sheet;
		}

		private java.awt.FontMetrics metrics(Cell cell) {
			g.setFont(PageLayout.fontOf(sheet, cell.getFormat(), dpi, 100));
			return g.getFontMetrics();
		}

		int textWidth(int row, int col) {
			Cell cell = sheet.getCell(row, col);
			// a merged range's text stands over its columns: a spreadsheet fits no column to it
			if (cell == null || sheet.getMergedCell(row, col) != null)
				return 0;
			sheet.getCellDisplayText(row, col, false, text);
			java.awt.FontMetrics fm = metrics(cell);
			int widest = 0;
			for (String line : text.toString().split("\n"))
				widest = Math.max(widest, fm.stringWidth(line));
			return widest;
		}

		/** The height of a line in the book's default font. */
		int lineHeight() {
			g.setFont(PageLayout.fontOf(sheet, sheet.book.getDefaultCellFormat(), dpi, 100));
			return Math.max(1, g.getFontMetrics().getHeight());
		}

		int textHeight(int row, int col) {
			Cell cell = sheet.getCell(row, col);
			// nor a row to the text of a merged range
			if (cell == null || sheet.getMergedCell(row, col) != null)
				return 0;
			sheet.getCellDisplayText(row, col, false, text);
			java.awt.FontMetrics fm = metrics(cell);
			int lines = text.length() == 0 ? 1 : text.toString().split("\n", -1).length;
			// wrapped as the cell paints it: within the column less the space at each side
			if (cell.getFormat() != null && cell.getFormat().wrapText) {
				int width = (int) Math.round(sheet.getColWidth(col) * charWidth / 256);
				java.util.List<String> wrapped = new java.util.ArrayList<String>();
				PageLayout.wrap(text.toString(), fm, width - 4, wrapped);
				lines = Math.max(lines, wrapped.size());
			}
			return lines * fm.getHeight();
		}
	}

	// ---- what the cell editor reads of the view

	public SheetSelection getSheetSelection() {
		return sheetSelection;
	}

	/** The selection as the editors of the selected sheets read it. */
	public SelectionState getSelectionState() {
		return selection;
	}

	public RangeList getRangeList() {
		return selectedRanges;
	}

	public SheetImpl getSheetImpl() {
		return getSheet();
	}

	/** The input the user types a cell's text into now, or null. */
	public void setActiveInput(InputSource input) {
		activeInput = input;
	}

	public InputSource getActiveInput() {
		return activeInput;
	}

	/** The editor of an object's text open over the view, or null. */
	public void setEditListener(EditListener listener) {
		editListener = listener;
	}

	/** True while the text of an object is edited over the view. */
	public boolean hasOpenContainer() {
		return editListener != null;
	}

	/** A dialog of the view holds the input while it is open. */
	public static class ModalLock {
		private boolean released;

		public boolean isReleased() {
			return released;
		}

		void release() {
			released = true;
		}
	}

	/** The lock of the dialog open over the view, or null when none is. */
	public ModalLock getModalLock() {
		return modalLock;
	}

	/** Asks the user for a text in a dialog that holds the view's input; null when cancelled. */
	public String promptText(String title, String text, int rows, int columns, int selStart, int selEnd) {
		if (host == null)
			return text;
		ModalLock lock = modalLock = new ModalLock();
		try {
			return host.promptText(title, text, rows, columns, selStart, selEnd);
		} finally {
			lock.release();
			modalLock = null;
		}
	}

	/** The defined names of the book, which references may name. */
	public NameList getNames() {
		return book.definedNames;
	}

	/** The sheet whose pivot tables references may name: the one shown. */
	public SheetImpl getPivots() {
		return getSheet();
	}

	/** What the names of sheets are read from, for the tabs. */
	public DrawingContainer getNameSource() {
		return this;
	}

	/** Puts the name of the sheet at index into out. */
	public void readName(int index, com.selnotia.util.TextBuffer out) {
		out.set(book.getSheet(index).getName());
	}

	/** The pane whose cells lie under the pixel x, y, or -1 over headers or outside the panes. */
	public int hitObject(int x, int y) {
		int pane = getCellIndexAt(x, y);
		return pane >= 0 && getLayout(pane, 127).area.contains(x, y) ? pane : -1;
	}

	/** Makes the active cell visible before it is edited. */
	public void prepareEdit() {
		ensureSelectionVisible();
	}

	/** The active cell of the sheet shown, as the cell editor reads and writes its text. */
	public ActiveCell getActiveCell() {
		return new ActiveCell(getSheet(), getActiveRow(), getActiveCol());
	}

	/** A cell of a sheet as the user edits it: the text to edit, and the text entered. */
	public class ActiveCell {
		final SheetImpl sheet;
		final int row, col;

		ActiveCell(SheetImpl sheet, int row, int col) {
			this.sheet = sheet;
			this.row = row;
			this.col = col;
		}

		/**
		 * The formula of the cell with its '=' (an array formula in braces, as the editor takes it), or
		 * the text of its value as it was entered: a date as a date, a percentage with its sign.
		 */
		public String getFormulaText() throws BookException {
			return sheet.getEntry(row, col);
		}

		/**
		 * Enters text into the cell as the user typed it (a number, a date, a formula or text);
		 * runs give the fonts of its characters. Returns 0x10 when the cell takes no runs (its
		 * value is not text).
		 */
		public int setContent(com.selnotia.util.TextBuffer text, com.selnotia.draw.RunList runs) throws BookException {
			// a refusal of the cell's validation is told to the user through the view (accept)
			sheet.setFormula3(DrawingContainer.this, book.getOptions().getParseOptions(), row, col, new com.selnotia.core.ArrayFormula(text.toString()));
			sheet.getBook().formulasChanged();
			Cell cell = sheet.getCell(row, col);
			return cell == null || !cell.isString() ? 0x10 : 0;
		}
	}

	/** Sets point to the first cell pane shows. */
	public void initPoint(int pane, CellPoint point) {
		PageLayout layout = getLayout(pane, 127);
		point.setPosition(layout.rows.getFirst(), layout.cols.getFirst());
	}

	/**
	 * Selects the range with the active cell and anchor given, as a drag of the mouse does; with
	 * notify the listeners of the view hear of it.
	 */
	public void fireRangeChange(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow, int anchorCol,
			boolean notify) {
		SelectionModel sel = getSheetView().getSelection();
		if (!sel.setSelectionChecked(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2), activeRow,
				activeCol, anchorRow, anchorCol))
			return;
		if (notify)
			selectionChanged();
		else
			repaintView();
	}

	/** What is selected in the view: cells, or an object of the sheet. */
	public class ObjectSelection {
		private boolean active = true;
		private Object selectedObject;

		/** The object selected, or null while cells are. */
		public Object getSelectedObject() {
			return selectedObject;
		}

		public void setSelectedObject(Object object) {
			selectedObject = object;
			repaintView();
		}

		public boolean isCellSelection() {
			return selectedObject == null;
		}

		/** An inactive model lets a press pass without changing what is selected. */
		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		/** Makes the object the one selected and active in the view (mode 0 selects it alone). */
		public void activate(Object object, short mode) {
			setSelectedObject(object);
			setActive(true);
		}

		/** The picture selected, or null. */
		public com.selnotia.picture.PictureObj getPicture() {
			return selectedObject instanceof com.selnotia.picture.PictureObj ? (com.selnotia.picture.PictureObj) selectedObject : null;
		}
	}

	private final ObjectSelection objectSelection = new ObjectSelection();

	public ObjectSelection getSelectionModel() {
		return objectSelection;
	}

	/** What controls the objects of the view: their selection. */
	public ObjectSelection getController() {
		return objectSelection;
	}

	public ObjectSelection getObjectSelection() {
		return objectSelection;
	}

	public boolean hasSelectedObject() {
		return !objectSelection.isCellSelection();
	}

	// ---- the selected sheets

	public int getSelectedSheetCount() {
		return bookView.getSelectedCount();
	}

	/** Selects the sheets of the names given; the first becomes the active one. */
	public void selectSheets(String[] names) throws BookException {
		int[] indexes = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			SheetImpl sheet = book.findSheet(names[i].trim());
			if (sheet == null)
				throw new SheetException((short) 8);
			indexes[i] = sheet.getSheetNumber();
		}
		for (int i = 0; i < book.getSheetCount(); i++)
			bookView.select(i, false);
		for (int i = 0; i < indexes.length; i++)
			bookView.select(indexes[i], true);
		if (indexes.length > 0)
			bookView.setActiveSheet(indexes[0]);
		invalidateLayout();
	}

	/** Renames the sheet at index. */
	public void setSheetName(int index, String name) throws BookException {
		book.getSheet(index).setSheetName(name, true, true);
		updateSheetTabs(book.getSheetCount());
	}

	/** The tabs of the view show count sheets. */
	public void updateSheetTabs(int count) {
		if (getBookView().getActiveIndex() >= count)
			bookView.setActiveSheet(Math.max(0, count - 1));
		repaintView();
	}

	// ---- panes and layout

	/** The resolution the view is shown at. */
	private int dpi() {
		com.selnotia.display.Display display = book.getDisplay();
		return display != null && display.getResolution() > 0 ? display.getResolution() : 96;
	}

	void invalidateLayout() {
		layoutValid = false;
		repaintView();
	}

	/** Lays the panes out for the sheet shown and the size of the host. */
	private void layoutPanes() {
		if (host != null && host.getWidth() > 0 && host.getHeight() > 0) {
			if (host.getWidth() != width || host.getHeight() != height)
				layoutValid = false;
			width = host.getWidth();
			height = host.getHeight();
		}
		if (layoutValid)
			return;
		SheetImpl sheet = getSheet();
		if (sheet == null)
			return;
		busy++;
		try {
			SheetView v = getSheetView();
			int dpi = dpi();
			for (int i = 0; i < 4; i++)
				panes[i].setView(v, dpi);
			PageLayout topLeft = panes[3];
			int headerWidth = v.showRowHeaders ? topLeft.rowHeaderWidth(Math.max(sheet.getLastRow(), v.getTopRow(0) + 100)) : 0;
			int headerHeight = v.showColumnHeaders ? topLeft.columnHeaderHeight() : 0;
			// frozen panes split at the frozen row and column, the lower right pane scrolling on from there
			int splitCol = v.frozen ? v.splitCol : v.paneLeftCol, splitRow = v.frozen ? v.splitRow : v.paneTopRow;
			int splitX = v.splitCol > 0 ? headerWidth + span(topLeft, true, v.firstVisibleCol, splitCol) : width;
			int splitY = v.splitRow > 0 ? headerHeight + span(topLeft, false, v.firstVisibleRow, splitRow) : height;
			for (int p = 0; p < 4; p++) {
				PageLayout pane = panes[p];
				boolean right = p == 0 || p == 1, bottom = p == 0 || p == 2;
				// columns
				pane.cols.start = right ? splitX : 0;
				pane.cols.end = right ? splitX : headerWidth;
				pane.cols.extent = right ? width : splitX;
				pane.cols.minIndex = right ? splitCol : 0;
				pane.cols.maxIndex = !right && v.splitCol > 0 ? splitCol - 1 : 32767;
				pane.cols.layoutPane(right ? v.getLeftCol(p) : v.firstVisibleCol);
				// rows
				pane.rows.start = bottom ? splitY : 0;
				pane.rows.end = bottom ? splitY : headerHeight;
				pane.rows.extent = bottom ? height : splitY;
				pane.rows.minIndex = bottom ? splitRow : 0;
				pane.rows.maxIndex = !bottom && v.splitRow > 0 ? splitRow - 1 : 1073741823;
				pane.rows.layoutPane(bottom ? v.getTopRow(p) : v.firstVisibleRow);
				pane.updateArea();
			}
			layoutValid = true;
		} finally {
			busy--;
		}
	}

	/** The pixels of the rows or columns from first up to before last. */
	private static int span(PaneLayout layout, boolean columns, int first, int last) {
		int size = 0;
		for (int i = first; i < last; i++)
			size += layout.sizeOf(columns, i);
		return size;
	}

	/** The layout of pane; the flags say what the caller reads of it, all of which is kept. */
	public PaneLayout getPaneLayout(int pane, int flags) {
		return getLayout(pane, flags);
	}

	public PageLayout getLayout(int pane, int flags) {
		layoutPanes();
		return panes[pane < 0 || pane > 3 ? 3 : pane];
	}

	public PageLayout getLayout(int pane) {
		return getLayout(pane, 127);
	}

	public PageLayout getBlock(int pane, int flags) {
		return getLayout(pane, flags);
	}

	public int getActivePane() {
		return getSheetView().getActivePane();
	}

	public boolean isPaneVisible(int pane) {
		return getSheetView().isPaneVisible(pane);
	}

	/** True when the view shows pane. */
	public boolean isActive(int pane) {
		return isPaneVisible(pane);
	}

	/** Makes pane the active one, with the selection it had; scroll makes its active cell visible. */
	public void activatePane(int pane, boolean scroll) {
		SheetView v = getSheetView();
		if (!v.isPaneVisible(pane))
			return;
		v.setActivePane(pane);
		if (scroll)
			ensureSelectionVisible();
		repaintView();
	}

	/** The pane showing the pixel x, y, headers included, or -1. */
	public int getCellIndexAt(int x, int y) {
		layoutPanes();
		for (int p = 3; p >= 0; p--) {
			PageLayout pane = panes[p];
			if (isPaneVisible(p) && x >= pane.cols.start && x < pane.cols.extent && y >= pane.rows.start && y < pane.rows.extent)
				return p;
		}
		return -1;
	}

	public int paneAt(int x, int y) {
		return getCellIndexAt(x, y);
	}

	/** The pane at x, y, or with nearest the one nearest to it. */
	public int findCellIndexAt(int x, int y, boolean nearest) {
		int pane = getCellIndexAt(x, y);
		if (pane >= 0 || !nearest)
			return pane;
		return getCellIndexAt(Math.max(0, Math.min(x, width - 1)), Math.max(0, Math.min(y, height - 1)));
	}

	public int nearestPane(int x, int y) {
		return findCellIndexAt(x, y, true);
	}

	/** The last row pane shows. */
	public int getRowLimit(int pane) {
		return getLayout(pane, 127).rows.getLast();
	}

	public int getColLimit(int pane) {
		return getLayout(pane, 127).cols.getLast();
	}

	/**
	 * Sets rect to the pixels of the cells row1..row2, col1..col2 in the pane showing the first;
	 * 1 when it shows them, 0 when not.
	 */
	public int getCellRect(int row1, int col1, int row2, int col2, com.selnotia.draw.Rect rect) {
		Session cells = new Session();
		PageLayout pane = getLayout(getSheetView().paneAt(row1, col1), 127);
		if (!pane.collectCells(row1, col1, row2, col2, cells, false, true)) {
			rect.set(0, 0, 0, 0);
			return 0;
		}
		rect.set(cells.left, cells.top, cells.right, cells.bottom);
		return 1;
	}

	/** Sets bounds to the pixels of the cells; returns the pane that shows them, -1 for none. */
	public int getRangeBounds(int row1, int col1, int row2, int col2, Bounds bounds) {
		Session cells = new Session();
		int pane = getSheetView().paneAt(row1, col1);
		if (!getLayout(pane, 127).collectCells(row1, col1, row2, col2, cells, false, true)) {
			bounds.set(0, 0, 0, 0);
			return -1;
		}
		bounds.set(cells.left, cells.top, cells.width(), cells.height());
		return pane;
	}

	/**
	 * Sets bounds to the pixels of an object placed from column left, row top to column right, row
	 * bottom, each with a fraction of the cell; returns the pane that shows its corner, -1 for none.
	 */
	public int getObjectBounds(double left, double top, double right, double bottom, Bounds bounds) {
		int pane = getSheetView().paneAt((int) top, (int) left);
		PageLayout layout = getLayout(pane, 127);
		int x1 = pixelAt(layout.cols, left), y1 = pixelAt(layout.rows, top);
		int x2 = pixelAt(layout.cols, right), y2 = pixelAt(layout.rows, bottom);
		if (x1 < 0 || y1 < 0) {
			bounds.set(0, 0, 0, 0);
			return -1;
		}
		bounds.set(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
		return pane;
	}

	private static int pixelAt(HeaderBlock axis, double position) {
		int index = (int) position;
		int start = axis.positionOf(index);
		if (start < 0) {
			// past the items laid out (or in a pane not laid out): their end and the items between
			int from = axis.count > 0 ? axis.getLast() + 1 : axis.firstIndex;
			if (index < from)
				return -1;
			start = axis.getEndPosition();
			for (int i = from; i < index; i++)
				start += axis.sizeOf(i);
		}
		return start + (int) Math.round((position - index) * axis.sizeOf(index));
	}

	// ---- scrolling

	public int getTopRow() {
		return getSheetView().getTopRow(getActivePane());
	}

	public void setTopRow(int row) {
		getSheetView().setTopRow(getActivePane(), Math.max(0, row));
		scrolled(true);
	}

	public int getLeftCol() {
		return getSheetView().getLeftCol(getActivePane());
	}

	public void setLeftCol(int col) {
		getSheetView().setLeftCol(getActivePane(), Math.max(0, col));
		scrolled(false);
	}

	private void scrolled(boolean vertical) {
		invalidateLayout();
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onScroll(vertical);
	}

	/** Scrolls pane so that the cell row, col is in view. */
	public void scrollTo(int pane, int row, int col) {
		SheetView v = getSheetView();
		PageLayout layout = getLayout(pane, 127);
		if (row < layout.rows.getFirst() || row > layout.rows.getLast()) {
			int top = row < layout.rows.getFirst() ? row : Math.max(layout.rows.minIndex, row - Math.max(0, layout.rows.getLast() - layout.rows.getFirst()));
			v.setTopRow(pane, top);
			scrolled(true);
		}
		layout = getLayout(pane, 127);
		if (col < layout.cols.getFirst() || col > layout.cols.getLast()) {
			int left = col < layout.cols.getFirst() ? col : Math.max(layout.cols.minIndex, col - Math.max(0, layout.cols.getLast() - layout.cols.getFirst()));
			v.setLeftCol(pane, left);
			scrolled(false);
		}
	}

	/** Scrolls to the range; with toTop it becomes the top left of the pane. */
	public void scrollToRange(int row1, int col1, int row2, int col2, boolean toTop) {
		int pane = getActivePane();
		if (toTop) {
			getSheetView().setTopRow(pane, row1);
			getSheetView().setLeftCol(pane, col1);
			scrolled(true);
		} else {
			scrollTo(pane, row2, col2);
			scrollTo(pane, row1, col1);
		}
	}

	/** Scrolls the active pane to its active cell. */
	public void ensureSelectionVisible() {
		scrollTo(getActivePane(), getActiveRow(), getActiveCol());
	}

	/**
	 * Freezes the rows above splitRow and the columns left of splitCol (0 for none) with topRow and
	 * leftCol the first row and column shown above and left of them.
	 */
	public void freezePanes(int topRow, int leftCol, int splitRow, int splitCol, boolean clearLater) {
		getSheetView().freeze(topRow, leftCol, splitRow, splitCol);
		book.setModified(true);
		invalidateLayout();
	}

	public void unfreezePanes() {
		getSheetView().unfreeze();
		book.setModified(true);
		invalidateLayout();
	}

	// ---- painting

	public void repaintView() {
		if (host != null && redrawSuspended == 0)
			host.scheduleRepaint();
	}

	public void repaintAll() {
		invalidateLayout();
	}

	/** Repaints the cells, and the headers of their rows and columns when asked. */
	public void repaintRange(int row1, int col1, int row2, int col2, boolean rowHeaders, boolean colHeaders) {
		if (host == null || redrawSuspended > 0)
			return;
		Session cells = new Session();
		for (int p = 0; p < 4; p++) {
			if (isPaneVisible(p) && getLayout(p, 127).collectCells(row1, col1, row2, col2, cells, true, true)) {
				int left = rowHeaders ? panes[p].cols.start : cells.left, top = colHeaders ? panes[p].rows.start : cells.top;
				host.repaintRegion(left, top, cells.right - left, cells.bottom - top);
			}
		}
	}

	/** Repaints the cells of the area, without the headers. */
	public void repaintArea(CellRect area) {
		if (area != null)
			repaintRange(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), false, false);
	}

	public void repaintRows(int row1, int row2) {
		invalidateLayout();
	}

	public void repaintColumns(int col1, int col2) {
		invalidateLayout();
	}

	/** Shows the book anew after its content changed, the rows it marked fitted to their content. */
	public void refresh() {
		fitMarkedRows(getSheet());
		invalidateLayout();
	}

	/** Updates the view to the state of its book. */
	public void updateView() {
		SheetView v = getSheetView();
		if (v.takeDirty() != 0 || !layoutValid)
			invalidateLayout();
	}

	/** Lays the view out before it is drawn. */
	public void prepare() {
		layoutValid = false;
		layoutPanes();
	}

	/** Stops repainting until transactionEnded, or until the view is laid out again. */
	public void suspendRedraw() {
		redrawSuspended++;
	}

	public void beginLayout() {
		layoutDepth++;
		busy++;
	}

	public void endLayout() {
		busy--;
		if (--layoutDepth == 0) {
			redrawSuspended = 0;
			repaintView();
		}
	}

	/**
	 * Draws the cells from firstRow, firstCol onto canvas within width, height, as an image of a
	 * range is made. The page breaks give the rows and columns of each page; the page's margins, in
	 * inches, are not the image's.
	 */
	public void draw(Canvas canvas, int x, int y, int width, int height, int firstRow, int firstCol, int[] rowBreaks,
			int[] colBreaks, int rowOffset, int colOffset, int headerRows, int headerCols, boolean showGrid, boolean showHeaders,
			double leftMargin, double topMargin, double rightMargin, double bottomMargin, boolean hasHeaderFooter) {
		SheetImpl sheet = getSheet();
		fitMarkedRows(sheet);
		PageLayout layout = new PageLayout();
		layout.setView(getSheetView(), dpi());
		layout.showGrid = showGrid && getSheetView().showGridlines;
		layout.showHeaders = false;
		// the image is the size of the cells alone (measureRange): the page's margins, for its header and
		// footer, would push the cells out of it
		layout.cols.start = layout.cols.end = x + colOffset;
		layout.rows.start = layout.rows.end = y + rowOffset;
		layout.cols.extent = x + width;
		layout.rows.extent = y + height;
		int lastCol = colBreaks != null && colBreaks.length > 0 ? firstCol + colBreaks[0] - 1 : 32767;
		int lastRow = rowBreaks != null && rowBreaks.length > 0 ? firstRow + rowBreaks[0] - 1 : 1073741823;
		layout.cols.layout(firstCol, lastCol);
		layout.rows.layout(firstRow, lastRow);
		if (sheet != null)
			layout.paint(canvas);
		if (sheet != null && canvas.getGraphics() != null)
			paintDrawings(canvas, layout);
	}

	/** Puts the size in pixels that the cells row1..row2, col1..col2 of the sheet shown take at the view's zoom into rect. */
	public void measureRange(int row1, int col1, int row2, int col2, java.awt.Rectangle rect) {
		fitMarkedRows(getSheet());
		PageLayout layout = new PageLayout();
		layout.setView(getSheetView(), dpi());
		int width = 0, height = 0;
		for (int c = col1; c <= col2; c++)
			width += layout.sizeOf(true, c);
		for (int r = row1; r <= row2; r++)
			height += layout.sizeOf(false, r);
		rect.setBounds(0, 0, width, height);
	}

	// ---- Layout: the host paints the view

	public Sheet2 getGroup() {
		Object module = book.getModule();
		return module instanceof Sheet2 ? (Sheet2) module : null;
	}

	public Palette getPalette() {
		return book.getPalette();
	}

	public void endTracking() {
		repaintView();
	}

	public void onShown() {
		invalidateLayout();
	}

	public void onHidden() {
		if (editor != null)
			editor.endEdit(true, false);
	}

	public void onMoved() {
		repaintView();
	}

	public void onResized() {
		invalidateLayout();
	}

	public void invalidate() {
		if (host != null && (host.getWidth() != width || host.getHeight() != height))
			layoutValid = false;
	}

	/** Paints the panes, then the selection of the active one. */
	public void paint(Canvas canvas, int x, int y, int width, int height) {
		if (getSheet() == null)
			return;
		busy++;
		try {
			layoutPanes();
			java.awt.Graphics2D g = canvas.getGraphics();
			if (g != null) {
				g.setColor(java.awt.Color.white);
				g.fillRect(x, y, width, height);
			}
			for (int p = 3; p >= 0; p--) {
				if (isPaneVisible(p))
					panes[p].paint(canvas);
			}
			paintDrawings(canvas);
			if (g != null)
				paintSelection(g);
			paintControls(canvas);
		} finally {
			busy--;
		}
	}

	/** The drawings of the sheet shown (pictures, charts, shapes) over the cells of each pane, as its pages print them. */
	private void paintDrawings(Canvas canvas) {
		for (int p = 3; p >= 0 && canvas.getGraphics() != null; p--) {
			if (isPaneVisible(p))
				paintDrawings(canvas, panes[p]);
		}
	}

	/** The drawings of the sheet shown over the cells laid out in pane (a pane of the view, or the range an image is made of). */
	private void paintDrawings(Canvas canvas, final PageLayout pane) {
		java.awt.Graphics2D g = canvas.getGraphics();
		final com.selnotia.draw.Rect cells = new com.selnotia.draw.Rect(pane.cols.end, pane.rows.end, pane.cols.extent, pane.rows.extent);
		PageOwner owner = new PageOwner() {
			public com.selnotia.view.PageView getLayout() {
				return pane;
			}

			public com.selnotia.draw.Rect getPageArea() {
				return cells;
			}

			public com.selnotia.draw.Rect getOutputBounds() {
				return cells;
			}
		};
		java.awt.Shape clip = g.getClip();
		g.clipRect(cells.left, cells.top, cells.right - cells.left, cells.bottom - cells.top);
		for (int d = firstDrawing(); d >= 0; d = nextDrawing(d)) {
			com.selnotia.print.PageRender render = getDrawing(d).createPageRender(null, this, 0, owner);
			if (render != null)
				render.render(canvas, 0);
		}
		g.setClip(clip);
	}

	// ---- the combo boxes (form controls) of the sheet shown: an editor (ComboHost) over each, whose button lists the items

	private final ArrayList<ComboHost> controls = new ArrayList<ComboHost>();
	private SheetImpl controlSheet;
	private int controlShapes = -1;

	/** The editors of the combo boxes of the sheet shown, placed over the cells the boxes cover. */
	java.util.List<ComboHost> getControls() {
		SheetImpl sheet = getSheet();
		int shapes = sheet != null && sheet.hasDrawing() ? sheet.getShapes().size() : 0;
		if (sheet != controlSheet || shapes != controlShapes) {
			for (ComboHost c : controls)
				c.release();
			controls.clear();
			controlSheet = sheet;
			controlShapes = shapes;
			for (int i = 0; i < shapes && host != null; i++) {
				com.selnotia.shape.Shape shape = sheet.getShapes().get(i);
				// the drop-downs (control type 20); check boxes and lists are controls of their own kinds
				if (shape instanceof ComboEditor && !(shape instanceof ComboCellEditor) && ((ComboEditor) shape).controlType == 20) {
					ComboHost c = new ComboHost(this, host);
					c.attach(shape, true, null, s -> controlBounds((ComboEditor) s));
					controls.add(c);
				}
			}
		}
		for (ComboHost c : controls)
			c.refreshDrawing();
		return controls;
	}

	/**
	 * The pixels the box covers: from the offset in its first cell to the offset in its last, in the pane that
	 * shows its last cell, the cells out of view counted on (a box scrolled in part out of view keeps its size);
	 * empty when none of its cells are shown.
	 */
	private Session controlBounds(ComboEditor shape) {
		ChartAnchor a = shape.getAnchor() instanceof ChartAnchor ? (ChartAnchor) shape.getAnchor() : null;
		PageLayout pane = a != null ? controlPane(a) : null;
		Session cells = new Session();
		if (a == null || !pane.collectCells(a.getFirstRow(), a.getFirstCol(), a.getLastRow(), a.getLastCol(), cells, false, true))
			return new Session();
		return new Session(edgeOf(pane.cols, a.getCol1()) + pane.cols.sizeOf(a.getCol1()) * a.col1Offset / 1024,
				edgeOf(pane.rows, a.getRow1()) + pane.rows.sizeOf(a.getRow1()) * a.row1Offset / 256,
				edgeOf(pane.cols, a.getCol2()) + pane.cols.sizeOf(a.getCol2()) * a.col2Offset / 1024,
				edgeOf(pane.rows, a.getRow2()) + pane.rows.sizeOf(a.getRow2()) * a.row2Offset / 256);
	}

	private PageLayout controlPane(ChartAnchor a) {
		return getLayout(getSheetView().paneAt(a.getRow2(), a.getCol2()), 127);
	}

	private void paintControls(Canvas canvas) {
		for (ComboHost c : getControls()) {
			Session b = c.getSession();
			if (b.isEmpty())
				continue;
			ComboEditor.DropButton button = (ComboEditor.DropButton) c.getGeometry();
			PageLayout pane = controlPane((ChartAnchor) button.owner.getAnchor());
			canvas.save();
			canvas.getGraphics().clipRect(pane.cols.end, pane.rows.end, pane.cols.extent - pane.cols.end, pane.rows.extent - pane.rows.end);
			canvas.translate(b.left, b.top);
			// the box shows the item its linked cell gives now, in a font of the view's zoom
			button.getComboModel().update();
			int zoom = canvas.getZoom();
			canvas.setZoom(button.getPageLayout().zoom);
			button.paint(canvas, 0, 0, b.width(), b.height());
			canvas.setZoom(zoom);
			canvas.restore();
		}
	}

	/** The combo box whose button lies under the pixel x, y, or null. */
	public ComboHost controlAt(int x, int y) {
		for (ComboHost c : getControls()) {
			Session b = c.getSession();
			if (b.contains(x, y) && ((ComboEditor.DropButton) c.getGeometry()).isInside(x - b.left, y - b.top))
				return c;
		}
		return null;
	}

	private void paintSelection(java.awt.Graphics2D g) {
		SheetView v = getSheetView();
		SelectionModel sel = v.getSelection();
		Session cells = new Session();
		int color = options.getColor() >= 0 ? book.getPalette().getColor(options.getColor(), 0x217346)
				: v.selectionColor >= 0 ? book.getPalette().getColor(v.selectionColor, 0x217346) : 0x217346;
		g.setColor(new java.awt.Color(color));
		for (int p = 0; p < 4; p++) {
			if (!isPaneVisible(p))
				continue;
			PageLayout pane = panes[p];
			for (int i = 0; i < sel.getAreaCount(); i++) {
				CellRect r = sel.getArea(i);
				if (pane.collectCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), cells, true, true)) {
					g.setColor(new java.awt.Color(color & 0xFFFFFF | 0x30000000, true));
					g.fillRect(cells.left, cells.top, cells.width(), cells.height());
					g.setColor(new java.awt.Color(color));
					g.drawRect(cells.left, cells.top, cells.width() - 1, cells.height() - 1);
					// the fill handle, where RangeSelectTool.hitTest takes a press: at the corner of the one range
					if (sel.getAreaCount() == 1 && options.isRangeMove())
						g.fillRect(cells.right - 1, cells.bottom - 1, 5, 5);
				}
			}
			if (pane.collectCells(sel.getActiveRow(), sel.getActiveCol(), sel.getActiveRow(), sel.getActiveCol(), cells, true, true)) {
				g.setColor(new java.awt.Color(color));
				g.drawRect(cells.left, cells.top, cells.width() - 1, cells.height() - 1);
				g.drawRect(cells.left + 1, cells.top + 1, cells.width() - 3, cells.height() - 3);
			}
		}
	}

	public void paintForeground(Canvas canvas, int x, int y, int width, int height) {
	}

	/** Scrolls while a drag runs past the edge of the active pane. */
	public void scrollTo(InputState state, int x, int y) {
		PageLayout pane = getLayout(getActivePane(), 127);
		int row = pane.rows.nearestIndex(y), col = pane.cols.nearestIndex(x);
		scrollTo(getActivePane(), Math.max(0, row), Math.max(0, col));
	}

	/** The text of a comment or link of the cell under the pixel x, y. */
	public String getToolTipText(int x, int y) {
		int pane = getCellIndexAt(x, y);
		if (pane < 0)
			return null;
		PageLayout layout = getLayout(pane, 127);
		int row = layout.rows.indexAt(y), col = layout.cols.indexAt(x);
		if (row < 0 || col < 0)
			return null;
		try {
			return getSheet().getHyperlinkToolTipText(row, col);
		} catch (BookException e) {
			return null;
		}
	}

	// ---- Hook: what the book tells its views

	public short cellChanged(Sheet sheet, int row, int col, short oldXf, TextBuilder oldText, TextBuilder newText) {
		return oldXf;
	}

	public void changed(int changeType, int flag, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
		SheetImpl sheet = bookView.getActiveSheet();
		if (sheet == null)
			return;
		int index = sheet.getSheetNumber();
		if (index < firstSheet || index > lastSheet && lastSheet >= 0)
			return;
		// the whole sheet, also as the sheet's row and column changes tell it (rows 1073741823 to -2)
		if (firstRow < 0 || lastRow < firstRow || lastRow >= 1073741823 || lastCol >= 32767)
			invalidateLayout();
		else
			repaintRange(firstRow, firstCol, lastRow, lastCol, false, false);
	}

	public void transactionStarted() {
		redrawSuspended++;
	}

	public void transactionEnded(boolean restored) {
		if (redrawSuspended > 0)
			redrawSuspended--;
		invalidateLayout();
	}

	public void reset() {
		if (editor != null)
			editor.endEdit(false, false);
		invalidateLayout();
	}

	public com.selnotia.display.WindowInfo getWindowInfo() {
		return null;
	}

	public com.selnotia.display.Display getDisplay() {
		return null;
	}

	// ---- locking

	public void lock() {
		Sheet2 group = getGroup();
		if (group != null)
			group.lock();
	}

	public void unlock() {
		Sheet2 group = getGroup();
		if (group != null && group.isCurrentThread())
			group.unlock();
	}

	// ---- the host

	private final ObjectTextEditor.Factory editorFactory = new ObjectTextEditor.Factory();

	/** Makes the in-place editors of the text of the sheet's objects. */
	public ObjectTextEditor.Factory getEditorFactory() {
		return editorFactory;
	}

	/** Shows comp over the view; with paint it is painted with the view, at position pos of its children. */
	public void addComponent(Component comp, boolean paint, int pos) {
		if (host != null)
			host.attachAt(comp, paint, pos);
	}

	/** Takes comp out of the host's component (the host's attachOptional removes what attachAt added). */
	public void removeComponent(Component comp, boolean paint) {
		if (host != null)
			host.attachOptional(comp, paint);
	}

	public void requestFocus() {
		focused = this;
		if (host != null)
			host.requestFocus();
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onFocusChange();
	}

	public boolean hasFocus() {
		return host != null && host.isFocusActive();
	}

	/** True for the view that has the input focus, or the one of a book shown nowhere. */
	public boolean isActive() {
		return host == null || focused == this || host.isFocusActive();
	}

	// ---- drawing over the view, as the tools draw their guide lines

	/**
	 * A canvas that draws straight onto the view in exclusive-or mode, so that drawing a line
	 * twice takes it away again; null for a view shown nowhere.
	 */
	public Canvas createCanvas() {
		if (host == null)
			return null;
		Canvas canvas = host.getRenderContext();
		if (canvas != null && canvas.getGraphics() != null)
			canvas.getGraphics().setXORMode(java.awt.Color.white);
		return canvas;
	}

	public Canvas getCanvas() {
		return createCanvas();
	}

	/** Puts the drawing of a canvas made by createCanvas on the screen and releases it. */
	public void paintCanvas(Canvas canvas) {
		if (host != null && canvas != null)
			host.drawLayer(canvas);
	}

	public void renderCanvas(Canvas canvas) {
		paintCanvas(canvas);
	}

	/** The drawing book the host of the view makes objects with; null without one. */
	public com.selnotia.drawing.DrawingBook getDrawingBook() {
		return host instanceof SheetObjectFactory ? ((SheetObjectFactory) host).getDrawingBook() : null;
	}

	/** The units the view measures rows and columns in when the mouse sizes them. */
	public class DisplayUnits {
		/** Sizes are physical lengths, as in the page layout view, rather than characters. */
		public boolean usesMetric() {
			return getSheetView().getViewMode() == 1;
		}

		/** The pixels of an inch on the device shown on. */
		public int getUnitScale() {
			return dpi();
		}
	}

	private final DisplayUnits units = new DisplayUnits();

	public DisplayUnits getDisplayBook() {
		return units;
	}

	/** The session of the user with the view: what it asks and how it shows a drag. */
	public class ViewSession {
		/** True when a drag shows a guide line until the button is released. */
		public boolean isPreviewing() {
			return host != null;
		}

		/** The names of the book. */
		public NameList getNameRegistry() {
			return book.definedNames;
		}

		/** Asks the user for a text, starting from text; null when the user cancels. */
		public String evaluateText(String title, String text, int rows, int columns, int selStart, int selEnd) {
			return host != null ? host.promptText(title, text, rows, columns, selStart, selEnd) : text;
		}
	}

	private final ViewSession session = new ViewSession();

	public ViewSession getSession() {
		return session;
	}

	// ---- messages

	/** Shows the error of an action of the user in the status text. */
	public void reportError(Throwable error) {
		lastError = error;
		setStatusText(error.getMessage() != null ? error.getMessage() : error.toString());
	}

	/** The error reported last, or null. */
	public Throwable getLastError() {
		return lastError;
	}

	/** The pivot table the active cell lies in, as the view marks it; null when it lies in none. */
	public com.selnotia.pivot.PivotHandle getPivotView() {
		SheetImpl s = getActiveSheet();
		Selection sel = getSelection();
		return s == null || sel == null ? null : s.findPivotAt(sel.getActiveRow(), sel.getActiveCol());
	}

	public boolean hasPivotView() {
		return getPivotView() != null;
	}

	/** The message of an entry the engine rejected, shown in the status text. */
	public void accept(String text) {
		setStatusText(text);
	}

	public void setStatusText(String text) {
		statusText = text;
		repaintView();
	}

	public String getStatusText() {
		return statusText;
	}

	public void setTitle(String title) {
		this.title = title;
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onWindowChange();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Asks the user: answers 4 (yes, retry) or 2 (cancel) from a dialog with text and title, as
	 * the flags ask; without a screen the answer is yes.
	 */
	public int showMessage(String text, String title, short flags) {
		if (host == null || java.awt.GraphicsEnvironment.isHeadless())
			return 4;
		int type = (flags & 0xF) == 3 ? javax.swing.JOptionPane.OK_CANCEL_OPTION : javax.swing.JOptionPane.YES_NO_OPTION;
		Object parent = host.getOwner();
		int answer = javax.swing.JOptionPane.showConfirmDialog(parent instanceof Component ? (Component) parent : null, text, title, type);
		return answer == javax.swing.JOptionPane.YES_OPTION ? 4 : 2;
	}

	// ---- changes

	public void markModified() {
		modified = true;
		book.setModified(true);
	}

	public void clearModified() {
		modified = false;
	}

	public boolean isModified() {
		return modified;
	}

	/** True when the sheet shown holds a cell at row, col. */
	public boolean hasCellAt(int row, int col) {
		SheetImpl sheet = getSheet();
		return sheet != null && sheet.getCell(row, col) != null;
	}

	/** The text the active cell shows. */
	public String getDisplayText() {
		com.selnotia.util.TextBuffer text = new com.selnotia.util.TextBuffer();
		getSheet().getCellDisplayText(getActiveRow(), getActiveCol(), false, text);
		return text.toString();
	}

	// ---- the pivot tools' side of the view

	private com.selnotia.pivot.BookState pivotLayer;

	/** The view mode of the sheet shown (normal, page layout, page break preview). */
	public int getMode() {
		return getViewSettings().getViewType();
	}

	/** The component the view is shown in, whose options the layers painted over it follow; null for none. */
	public Object getSource() {
		return contextSource;
	}

	/** The layout of pane, with what its layers keep between paints. */
	public PageLayout getAt(int pane) {
		return getLayout(pane);
	}

	public PageLayout getPageLayout(int pane) {
		return getLayout(pane);
	}

	/** The sheet shown, whose protection says what the user may do on it. */
	public SheetImpl getSettings() {
		return getSheet();
	}

	/** Starts an edit made through the view: the view is locked until finishEdit. */
	public void startEdit() {
		lock();
	}

	public void finishEdit() {
		unlock();
	}

	/** The layer that marks the pivot table under the cursor, made when first asked for. */
	public com.selnotia.pivot.BookState getBookState() {
		if (pivotLayer == null)
			pivotLayer = new com.selnotia.pivot.BookState(this);
		return pivotLayer;
	}

	private final java.util.ArrayList<Object> paintJobs = new java.util.ArrayList<Object>();
	private final com.selnotia.view.Renderer.Canvas renderCanvas = new com.selnotia.view.Renderer.Canvas() {
		public boolean isReady() {
			return host != null;
		}

		public void submit(Object job) {
			synchronized (paintJobs) {
				paintJobs.add(job);
			}
			repaintView();
		}
	};

	/** The surface paint jobs of the view's parts (a pivot field's button) are handed to. */
	public com.selnotia.view.Renderer.Canvas getRenderCanvas() {
		return renderCanvas;
	}

	/** The paint jobs handed in since the last call, for the view's next paint to draw. */
	public Object[] takePaintJobs() {
		synchronized (paintJobs) {
			Object[] jobs = paintJobs.toArray();
			paintJobs.clear();
			return jobs;
		}
	}

	/** An edit made through the view went to sheet: the view shows it. */
	public void register(Sheet sheet) {
		if (sheet != null)
			setActiveSheet(sheet);
	}
}
