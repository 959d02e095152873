/*
 * Edits a WorkSheet through a DrawingView that createView builds and that the base holds as
 * viewObject; rendering, hit testing and rebuilds all go through that view. createView and
 * getFormatter bind the sheet's shared StyleFormatter to the current view, and createHandler gives
 * the view a DrawingHandler. After each shape update the layer's wrapper is registered with the
 * sheet's styles, and detach removes it before the base detach. Embedded sheets are read-only and
 * always report cursor 0.
 */
package com.selnotia.sheet;

import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.RenderContext;
import com.selnotia.shape.Drawing;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeRect;
import com.selnotia.shape.ShapeSnapshot;
import com.selnotia.view.ComponentBase;

public class WorkSheetView extends ShapeEditor implements com.selnotia.drawing.SheetDrawingHost {
    public WorkSheetView(BookView owner, ComponentBase owningView) {
        super(owner, owningView);
    }

    @Override
    public void refreshDrawing() {
        // A failed rebuild is passed on to the caller; checked exceptions are wrapped unchecked.
        // Before attach has made the drawing view (the base attach already asks for a refresh),
        // and after release, there is no drawing to rebuild.
        if (viewObject == null)
            return;
        try {
			com.selnotia.drawing.DrawingRenderer r = getRenderer();
	        r.setDirty(true);
	        r.rebuild();
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
    }

    @Override
    public boolean isReadOnly() {
		// An embedded sheet is read-only whatever the renderer reports.
		return getSheet().isEmbedded() || getRenderer().isReadOnly();
    }

    public com.selnotia.drawing.SheetStyles getStyles() {
        return getSheet().styles;
    }

    public com.selnotia.drawing.StyleFormatter getFormatter() {
        com.selnotia.drawing.StyleFormatter style = getSheet().getChartSheet();
		com.selnotia.drawing.DrawingView r = getDrawingView();
		// Rebinds the shared formatter to the current view on every call once a view exists.
		if (r != null)
			style.setView(r);
		return style;
    }

    public WorkSheet getSheet() {
        return (WorkSheet) getModel();
    }

    @Override
    public short getCursorAt(int xpix, int ypix) {
        if (getSheet().isEmbedded()) return 0;
        // While editing, the renderer hit-tests in view-relative coordinates, so the view's left
        // and top are subtracted first.
        if (getDrawingView().isEditing()) {
			return getRenderer().hitTest(
					xpix - getViewBounds().left, 
					ypix - getViewBounds().top, true);
        }
        return super.getCursorAt(xpix, ypix);
    }

    @Override
    public boolean isEditLocked() {
        return isReadOnly();
    }

    @Override
    public void onShapeUpdated(Shape shape,
                  boolean isRecalc,
                  final ShapeSnapshot old,
                  final ShapeRect rect) {
        super.onShapeUpdated(shape, isRecalc, old, rect);
        // The layer's wrapper, when there is one, is added to the sheet's styles after each
        // update.
        com.selnotia.drawing.DrawingWrapper r = getLayer().getWrapper();
        if (r != null)
			getStyles().addWrapper(r);
    }

    @Override
    public void detach() {
        final com.selnotia.drawing.DrawingWrapper b = getLayer().getWrapper();
        // The wrapper is removed before the base detach runs.
        if (b != null)
			getStyles().removeWrapper(b);
        super.detach();
    }

    @Override
    public void updateIndex() {
        int fi = getPane().document.getCurrentIndex();
        getDrawingView().setCurrentIndex(fi);
		// The drawing is refreshed only once getDrawing has built it.
		if (drawing!=null)
			drawing.refresh();
    }

    @Override
    com.selnotia.ui.ViewHandler createHandler(CellEditor2 h) {
        com.selnotia.drawing.DrawingHandler r = new com.selnotia.drawing.DrawingHandler(getDrawingView());
        getDrawingView().setHandler(r);
        return r;
    }

    @Override
    com.selnotia.view.ViewWrapper createView(CellEditor2 h) {
        com.selnotia.drawing.SheetStyles style = (com.selnotia.drawing.SheetStyles) h.getStyleModel();
        com.selnotia.drawing.DrawingView r = new com.selnotia.drawing.DrawingView(style, viewContext);
        r.setHost(this);
        r.setCurrentIndex(getPane().document.getCurrentIndex());
        // A new view starts selected when this sheet is the only selected object.
        if(isOnlySelection())
        	r.select();
        getFormatter().setView(r);
        return r;
    }

    private com.selnotia.drawing.DrawingRenderer getRenderer() {
        return getDrawingView().getRenderer();
    }

    private com.selnotia.drawing.DrawingView getDrawingView() {
        return (com.selnotia.drawing.DrawingView) viewObject;
    }

    @Override
    public Object lookup(Object key) {
        // Keys are compared by identity; any other key yields null.
        return (key != formatterKey) ? null : getFormatter();
    }

    // true when this sheet is the only selected object
    private boolean isOnlySelection() {
        com.selnotia.shape.ObjectSelection v = getPane().document.getSelection();
        // True only for a selection of exactly one object that is this view's model.
        return (v.size() == 1) && (v.get(0) == getModel());
    }

    public com.selnotia.shape.ShapeHandler createShapeEditor(Shape shape,
                 ComponentBase iv) {
        // shape must be a CellEditor2. Kind 32767 gets a ComboCell and any other kind a plain
        // ShapeEditor.
        switch (((CellEditor2) shape).kind) {
            case 32767:
                return new ComboCell(bookView, iv);
            default:
                return new ShapeEditor(bookView, iv);
        }
    }


    Drawing drawing;

    public Drawing getDrawing(com.selnotia.shape.ShapeView shapes, com.selnotia.shape.ShapeModel c) {
        // Built on the first call and reused, so arguments on later calls are ignored; c's handler
        // must be a DrawingHandler.
        if (drawing == null) {
            drawing = new Drawing(shapes, c);
            com.selnotia.drawing.DrawingHandler style = (com.selnotia.drawing.DrawingHandler) c.getHandler();
            drawing.setListener(style.createListener(drawing));
        }
        return drawing;
    }

    public void paintShape(Canvas g, Shape shape, RenderContext context) {
        ((PaintableShape) shape).paint(g, context);
    }

	public boolean activateSheet() {
		try { 
			// Any failure, Errors included, is reported as false instead of being thrown.
			bookView.getController().activate(getSheet(), (short)0);
			return true;
		} catch (Throwable ex){
			return false;
		}
	}

	public boolean isWorksheetView() {
		return true;
    }
}
