/*
 * Lays out and paints a strip with a drop box, a square frame beside it and up to three edit
 * panes, sized from the FormulaBarLayout that sheetModel() returns. Callers change that model
 * through the scroll and setter methods, which call adjustPageSize when the model's setter returns
 * true. layoutIfNeeded turns the model's drop width, split rows, visible rows and split fraction
 * into the rectangles held in the Session fields. paint and refreshSelection call layoutIfNeeded
 * first, so they work from rectangles laid out for the current state. updateLayout only
 * invalidates the layout and repaints, so the next paint does the recomputing.
 */
package com.selnotia.sheet;

import com.selnotia.edit.EditorComponent;
import com.selnotia.graphics.Bounds;
import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.FillSource;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Palette;
import com.selnotia.graphics.PenState;
import com.selnotia.graphics.Session;
import com.selnotia.view.ComponentBase;
import com.selnotia.ui.ViewHandler;
import com.selnotia.view.ViewWrapper;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.CopySource;
import com.selnotia.util.Copyable;
import com.selnotia.util.TextBuffer;

public class DropDownList extends ViewWrapper implements Paintable {
    /**
     * Scratch buffer that drawTruncated rebuilds on each call as the ellipsis followed by the kept
     * tail of a text that is too wide.
     */
    private final TextBuffer ellipsisText = new TextBuffer();
    /**
     * Pixel height of one text line, filled once by getRowHeight; zero means not yet computed.
     * drawChrome reads this field directly.
     */
    private int rowHeight;
    private final CellEditor owner;

    private FormulaBarLayout sheetModel(){
        return workbook.getSheetModel();
    }

    boolean isFitted() {
        return sheetModel().isFitted();
    }

    /**
     * The split layout (text box, list pane, result pane) needs both scrolling enabled and an
     * unfitted model; the assert-guarded methods below require this.
     */
    private boolean canScroll() {
        return scrollable && !isFitted();
    }

    EditorComponent getEditor() {
        return editorPane;
    }

    /**
     * Returns the model's drop width, which layoutIfNeeded uses as the pixel width of the drop
     * box; setTopRow writes the same value.
     */
    int getTopRow() {
        return sheetModel().getDropWidth();
    }

    void resetView() {
        sheetModel().resetLayout();
    }

    void setTopRow(int rows) {
        sheetModel().setDropWidth(rows);
    }

    /**
     * Pixel height of the text box, plus the list pane's height and a 3-pixel gap when the split
     * layout is active.
     */
    int getContentHeight() {
        int h = textBounds.height();
        if (canScroll())
            h += scrollBarBounds.height() + 3;
        return h;
    }

    void scrollToPixel(int y) {
        int rh = getRowHeight();
        // Rounds the pixel offset to the nearest whole row, at least 1: with rh = 16, y = 40 gives
        // (40 + 8) / 16 = 3, and y = 5 gives 0, which is raised to 1.
        int y1 = Math.max(1, (y + rh / 2) / rh);
        scrollToRowIndex(y1);
    }

    void scrollToRowIndex(int y) {
        final FormulaBarLayout sm = sheetModel();
        // adjustPageSize runs only when setVisibleRows returns true, and is passed false so the
        // split row is capped inside the new count rather than shifted.
        if (sm.setVisibleRows(y))
            adjustPageSize(false);
    }

    /**
     * Shrinks the visible row count to what the client height allows less six rows, never above
     * the current count. With a 200-pixel client and rh = 16, 200 / 16 - 6 = 6, so a 10-row layout
     * drops to 6. Fitted layouts and unchanged counts are left alone.
     */
    private void adjustPageSize(boolean justTrying) {
        final FormulaBarLayout sm = sheetModel();
        if (sm.isFitted()) return;
        int rh = getRowHeight();
        int py = workbook.getClientArea().getHeight();
        int rows = Math.max(1, Math.min(sm.getVisibleRows(), py / rh - 6));
        if (rows == sm.getVisibleRows()) return; // no change
        // A single row without scrolling switches the model to the fixed call setLayout(4, 1,
        // true) instead of a one-row split.
        if (rows == 1 && !scrollable)
            sm.setLayout(4, 1, true);
        else {
            // At least two rows are kept, so the split row, held between 1 and rows - 1, has room.
            rows = Math.max(rows, 2);
            // When justTrying, the split moves up by as many rows as the count shrank: split 5,
            // visible 10, rows 6 gives 5 + 6 - 10 = 1. Otherwise the split stays but is capped at
            // rows - 1, here min(5, 5) = 5. Both results are floored at 1.
            int top = justTrying ? Math.max(1, sm.getSplitRows() + rows - sm.getVisibleRows())
                    : Math.max(1, Math.min(sm.getSplitRows(), rows - 1));
            sm.setLayout(rows, top, false);
        }
    }

    int getFirstVisibleRow() {
        // Returns the text box's pixel height, not a row index.
        assert canScroll();
        return textBounds.height();
    }

    void scrollToPixelChecked(int y) {
        assert canScroll();
        int rh = getRowHeight();
        // Same nearest-row rounding as scrollToPixel, but the result sets the split row count
        // instead of the visible row count.
        int y1 = Math.max(1, (y + rh / 2) / rh);
        scrollToRowChecked(y1);
    }

    void scrollToRowChecked(int topRow) {
        assert canScroll();
        final FormulaBarLayout sm = sheetModel();
        if (sm.setSplitRows(topRow))
            adjustPageSize(false);
    }

    int getItemCount() {
        assert canScroll();
        // Returns the text box's pixel width, which layoutIfNeeded ends at the split point.
        return textBounds.width();
    }

    void scrollToFraction(int fraction) {
        assert canScroll();
        // The cast to double keeps the division from truncating. A 150-pixel offset on a 600-pixel
        // inner box gives 0.25, which layoutIfNeeded turns back into a split 150 pixels from the
        // inner left edge.
        setScrollFraction((double) fraction / innerBounds.width());
    }

    void setScrollFraction(double fraction) {
        assert canScroll();
        sheetModel().setSplitFraction(fraction);
    }

    @Override
    public void layoutIfNeeded() {
        // The flag is read before the base layout runs, so its value on entry decides whether the
        // bounds are recomputed.
        boolean dirty = layoutInvalid;
        super.layoutIfNeeded();
        // A change in the model's expanded state also forces a relayout, and the local flag is
        // flipped to match it.
        if (expanded != (workbook.getSheetModel().isExpanded())) {
            expanded = !expanded;
            dirty = true;
        }
        if (!dirty) return;
        final FormulaBarLayout sm = sheetModel();
        final int rh = getRowHeight();
        // compute layout bounds
        computeClientBounds(clientBounds);

        // clamp the drop width to the new client width
        if (clientBounds.width > 0) {
            // Keeps the drop width between 0 and the client width minus 64, the gap left before
            // the inner box: a 300-pixel client caps it at 236.
            sm.setDropWidth(Math.max(0, Math.min(sm.getDropWidth(), clientBounds.width - 64)));
            // Passes true, so a shrinking row count shifts the split row up by the same amount.
            adjustPageSize(true);
        }

        // The drop box spans one row at the client top with zero width. Only the expanded state
        // gives it the drop width and puts a square frame, as wide as it is tall, at its right
        // edge.
        dropBounds.set(0, clientBounds.y, 0, clientBounds.y + getDefaultRowHeight());
        if (expanded) {
            dropBounds.left = clientBounds.x;
            dropBounds.right = clientBounds.x + sm.getDropWidth();
            frameBounds.set(dropBounds.right, dropBounds.top, dropBounds.right + dropBounds.height(), dropBounds.bottom);
        } else
            frameBounds.clear();
        // text box starts at right of drop bounds
        innerBounds.set(dropBounds.right + 64, clientBounds.y, clientBounds.x + clientBounds.width, clientBounds.y + clientBounds.height - 4 - 1);
        // The inner box starts 64 pixels right of the drop box and ends 5 pixels above the client
        // bottom. When scrolling, it is split at the fraction point: the text box covers splitRows
        // rows, the list pane the remaining visible rows below it, and the result pane, right of
        // the split, covers visibleRows - 1 rows with the thumb row under it. With rh = 16, split
        // 2 and 5 visible rows, those heights are 33, 49 and 65 pixels.
        if (canScroll()) {
            int midBottom = innerBounds.left + (int) (innerBounds.width() * sm.getSplitFraction() + .5);
            textBounds.set(innerBounds.left, innerBounds.top, midBottom, innerBounds.top + rh * sm.getSplitRows() + 1);
            highlightBounds.set(clientBounds.x, textBounds.bottom - 2, midBottom + 2, textBounds.bottom + 3);
            scrollBarBounds.set(innerBounds.left, textBounds.bottom + 2, midBottom, textBounds.bottom + 2 + rh * (sm.getVisibleRows() - sm.getSplitRows()) + 1);
            buttonBounds.set(clientBounds.x, clientBounds.getBottom() - 5, clientBounds.getRight(), clientBounds.getBottom());
            arrowBounds.set(clientBounds.x, scrollBarBounds.top, scrollBarBounds.left, scrollBarBounds.top + rh + 1);
            textBounds.right = midBottom;
            resultBounds.set(midBottom + 2, innerBounds.top, innerBounds.right + 1, innerBounds.top + rh * (sm.getVisibleRows() - 1) + 1);
            shadowBounds.set(midBottom - 2, clientBounds.y, midBottom + 3, clientBounds.getBottom() - 4);
            thumbBounds.set(resultBounds.left, resultBounds.bottom, resultBounds.right, resultBounds.bottom + rh + 1);
        } else {
            // Without scrolling, the text box takes the whole inner box down to 3 pixels above the
            // client bottom, and the split-only boxes are emptied.
            textBounds.set(innerBounds.left, innerBounds.top, innerBounds.right + 1, clientBounds.getBottom() - 3);
            buttonBounds.set(clientBounds.x, clientBounds.getBottom() - 4, clientBounds.getRight(), clientBounds.getBottom());
            scrollBarBounds.clear();
            highlightBounds.clear();
            resultBounds.clear();
            shadowBounds.clear();
        }
        // Each pane gets its box less one pixel each way; Math.max keeps the sizes from going
        // negative for an empty box.
        editorPane.setBounds(textBounds.left, textBounds.top,
                Math.max(0, textBounds.width() - 1), Math.max(0, textBounds.height() - 1));
        listPane.setBounds(scrollBarBounds.left, scrollBarBounds.top,
                Math.max(0, scrollBarBounds.width() - 1), Math.max(0, scrollBarBounds.height() - 1));
        scrollPane.setBounds(resultBounds.left, resultBounds.top,
                Math.max(0, resultBounds.width() - 1), Math.max(0, resultBounds.height() - 1));

        // Fitted layouts get a single-line editor. Input goes to the editor pane without scrolling
        // and to the result pane with it.
        editorPane.setSingleLine(sm.isFitted());
        editorPane.setInteractive(!canScroll());
        scrollPane.setInteractive(canScroll());
        // Reached only after an actual relayout, so the owner is refreshed once per change.
        owner.markDirtyAndRefresh();
    }

    private EditPane editorPane;
    private EditPane listPane;
    private EditPane scrollPane;
    private final Bounds listBounds = new Bounds();
    private final Session itemBounds = new Session();
    private final Bounds clientBounds = new Bounds();

    private final Session dropBounds = new Session();
    private final Session arrowBounds = new Session();
    private final Session thumbBounds = new Session();

    private final Session innerBounds = new Session();
    private final Session textBounds = new Session();
    private final Session resultBounds = new Session();
    private final Session scrollBarBounds = new Session();

    final Session frameBounds = new Session();
    final Session buttonBounds = new Session();
    final Session highlightBounds = new Session();
    final Session shadowBounds = new Session();
    private final DrawingContainer workbook;
    private final TextBuffer shownText = new TextBuffer(), pendingText = new TextBuffer();
    private final TextBuffer moreAboveText = new TextBuffer(), moreBelowText = new TextBuffer();
    private boolean expanded;

    /**
     * Each pane comes from the owner's factory, which must be a SheetObjectFactory, and is linked
     * back to this list.
     */
    private EditPane createEditor() {
        EditPane m = ((SheetObjectFactory) owner.getFactory()).createCellObject(this);
        m.setDropDown(this);
        return m;
    }

    private boolean scrollable;

    /**
     * The editor pane is created and activated first. The result pane and then the list pane are
     * registered with the owner as primary and secondary editors. All three become children in the
     * order editor, list, result.
     */
    public DropDownList(CellEditor h) {
        super(h.owner.getHost(), h.getFactory());
        this.owner = h;
        this.workbook = h.owner;
        editorPane = createEditor();
        h.activatePrimary(editorPane);
        scrollPane = createEditor();
        h.setPrimaryEditor(scrollPane);
        listPane = createEditor();
        h.setSecondaryEditor(listPane);
        addChild(editorPane, false);
        addChild(listPane, false);
        addChild(scrollPane, false);
    }

    @Override
    protected ComponentBase wrapContext(ComponentBase base) {
        // Binds the base to this view with no handler and snapshots that binding before the normal
        // wrapping.
        return super.wrapContext(base.bind((ViewWrapper) this, (ViewHandler) null).snapshot());
    }

    @Override
    protected Copyable createCopy(CopyContext context) {
        // Copying is not supported; both copy hooks throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyFields(CopySource other, CopyContext context) {
        throw new UnsupportedOperationException();
    }

    public int getPreferredRowsHeight() {
        FormulaBarLayout sm = sheetModel();
        // A fitted model gives one row plus 4 pixels; otherwise the height is every visible row
        // plus 8. With rh = 16 and 5 rows that is 88, and 20 when fitted.
        int h = getRowHeight() * (sm.isFitted() ? 1 : sm.getVisibleRows()) + 4;
        if (!sm.isFitted())
            h += 4;
        return h;
    }

    public int getRowHeight() {
        // Average line height of the editor pane's preferred size. It is computed once and cached;
        // a result of 0 is recomputed on the next call.
        if (rowHeight == 0)
            rowHeight = editorPane.getPreferredSize().height / editorPane.getLineCount();
        return rowHeight;
    }

    public int getDefaultRowHeight() {
        return getRowHeight();
    }

    @Override
    public Palette getPalette() {
        return workbook.getPalette();
    }


    @Override
    public void paint(Canvas g, int x, int y, int w, int h) {
        // Lays out first, so every box below is current. Fill and pen state are saved here and
        // restored at the end, leaving the canvas as the caller set it.
        layoutIfNeeded();

        FillSource fs = g.getFill();
        PenState savePal = g.getPenState();

        g.setColor(2);
        g.fillRect(clientBounds.x, clientBounds.y, clientBounds.width, clientBounds.height);
        drawChrome(g);

        g.setColor(5);
        g.fillRect(textBounds.left, textBounds.top, textBounds.width() + 1, textBounds.height() + 1);

        // draw a separator line
        g.setLineColor(72);
        g.drawLine(textBounds.left - 1, textBounds.top, textBounds.left - 1, clientBounds.getBottom() - 4);

        if (canScroll()) {
            g.fillRect(resultBounds.left - 1, resultBounds.top, resultBounds.width() + 1, resultBounds.height());
            g.fillRect(scrollBarBounds.left, scrollBarBounds.top - 1, scrollBarBounds.width() + 1, scrollBarBounds.height() + 1);
            g.drawLine(resultBounds.left - 1, resultBounds.bottom, resultBounds.right, resultBounds.bottom);

            g.setLineColor(83);
            g.drawLine(clientBounds.x, scrollBarBounds.top - 2, resultBounds.left - 3, scrollBarBounds.top - 2);
            g.drawLine(resultBounds.left - 2, innerBounds.top, resultBounds.left - 2, innerBounds.bottom);
        }

        // bottom border lines
        g.setLineColor(72);
        g.drawLine(clientBounds.x, clientBounds.getBottom() - 4, clientBounds.getRight(), clientBounds.getBottom() - 4);
        g.setLineColor(71);
        g.drawLine(clientBounds.x, clientBounds.getBottom() - 1, clientBounds.getRight(), clientBounds.getBottom() - 1);

        g.setLineColor(67);
        g.drawLine(clientBounds.x, clientBounds.getBottom() - 3, clientBounds.getRight(), clientBounds.getBottom() - 3);
        g.drawLine(clientBounds.x, clientBounds.getBottom() - 3, clientBounds.x, clientBounds.getBottom() - 2);

        g.setFill(fs);
        g.setPenState(savePal);
    }

    public void refreshSelection() {
        layoutIfNeeded();
        // Only an expanded list shows the drop box, so nothing is formatted otherwise.
        if (expanded) {
            pendingText.clear();
            FormulaWriter.formatReference(workbook.getActiveRow(), workbook.getActiveColumn(), false, false, pendingText);
            // Repaints only the drop box, and only when the text formatted from the active row and
            // column differs from what is shown, so repeated calls for the same cell cause no
            // repaint.
            if (!shownText.contentEquals(pendingText)) {
                shownText.set(pendingText);
                repaintArea(dropBounds.left, dropBounds.top, dropBounds.width(), dropBounds.height());
            }
        }
    }

    // draws the text, cut at the front and prefixed with "..." when it is too wide
    private void drawTruncated(Canvas g, TextBuffer s, Session arg, long mode) {
        int stringWidth = g.stringWidth(s);
        if (stringWidth > arg.width()) {
            ellipsisText.setText("...");
            int triWidth = g.stringWidth(ellipsisText);
            int index;
            // Finds the first start index whose tail plus the ellipsis fits. At a width of 50 with
            // a 9-pixel ellipsis, leading characters are dropped until the tail is at most 41
            // pixels. If no tail fits, index ends at count and only the ellipsis is drawn.
            for (index = 0; index < s.count; ++index)
                if (g.substringWidth(s, index, s.count - index) + triWidth <= arg.width())
                    break;
            // ellipsisText still holds the ellipsis from setText, so the tail is appended after
            // it.
            ellipsisText.append(s.chars, index, s.count - index);
            g.drawText(ellipsisText, arg, mode);
        } else
            g.drawText(s, arg, mode);
    }

    private void drawChrome(Canvas g) {
        // While collapsed nothing here is drawn, the frame included.
        if (!expanded) return;
        g.setFont(new FontProperties(getZoom(), "SansSerif", 180, false, false));
        g.setColor(1);
        g.fillRect(dropBounds.left, dropBounds.top, dropBounds.width(), dropBounds.height() + 1);
        g.setTextColor(0);
        g.drawText(shownText, dropBounds, 1026 | 32);

        // shade the edit pane if active
        if (editorPane.isActive() || owner.activeInput != null) {
            // A strip one row wide, left of the text box, marks it when the editor pane is active
            // or the owner has an active input. It uses the cached rowHeight.
            g.setFillRgb(51, 2, 77);
            g.fillRect(textBounds.left - rowHeight, textBounds.top, rowHeight, textBounds.height() + 1);
        }

        if (canScroll()) {
            // shade the scroll pane if active
            if (listPane.isActive()) {
                g.setFillRgb(51, 2, 77);
                g.fillRect(scrollBarBounds.left - rowHeight, scrollBarBounds.top - 1, rowHeight, scrollBarBounds.height() + 1);
            }
            if (scrollPane.isActive()) {
                g.setFillRgb(52, 77, 2);
                g.fillRect(resultBounds.left - 1, resultBounds.bottom, resultBounds.width(), rowHeight - 1);
            }
            g.setLineColor(3);

            // draw up and down pointers
            itemBounds.copyFrom(arrowBounds);
            // itemBounds is scratch space. Here it is the arrow row less a square at its right,
            // which is kept for the marker drawn below.
            itemBounds.right -= itemBounds.height();
            itemBounds.left++;
            drawTruncated(g, moreAboveText, itemBounds, 1025 | 32);
            itemBounds.copyFrom(thumbBounds);
            // The same for the thumb row, with the square kept at its left.
            itemBounds.left += itemBounds.height();
            drawTruncated(g, moreBelowText, itemBounds, 1025 | 32);

            g.setFont(new FontProperties(getZoom(), "SansSerif", 135, false, false));
            // Markers are drawn in the kept squares only when there is text for them.
            if (moreAboveText.length() > 0) {
                itemBounds.copyFrom(arrowBounds);
                itemBounds.left = itemBounds.right - itemBounds.height();
                g.drawText(new TextBuffer("?"), itemBounds, 1026 | 32);
            }
            if (moreBelowText.length() > 0) {
                itemBounds.copyFrom(thumbBounds);
                itemBounds.right = itemBounds.left + itemBounds.height();
                g.drawText(new TextBuffer("\u25b2"), itemBounds, 1026 | 32);
            }
        }

        // draw the frame of the drop-down button
        short lineStyle = g.getLineStyle();
        g.setLineStyle((short) 1);
        // Insets the frame by a fifth of its size on each side: a 20-by-20 frame gives a 12-by-12
        // rectangle at offset 4.
        int w = frameBounds.width() / 5;
        int h = frameBounds.height() / 5;
        int x = frameBounds.left + w;
        int y = frameBounds.top + h;
        w = frameBounds.width() - w * 2;
        h = frameBounds.height() - h * 2;
        g.setColor(67);
        // Nested outlines offset by one pixel, drawn with line style 1; the caller's line style is
        // restored afterwards.
        g.drawRect(x, y, w, h);
        g.setColor(72);
        g.drawRect(x,y,w-1,h-1);
        g.setColor(67);
        g.drawRect(x+1,y+1,w-1,h-1);
        g.setColor(2);
        g.drawRect(x+1,y+1,w-2,h-2);
        g.setLineStyle(lineStyle);
    }

    void updateLayout() {
        // Marks the layout invalid and repaints the client area; the bounds are recomputed by the
        // layoutIfNeeded call that the next paint makes.
        invalidateLayout();
        repaintBounds(clientBounds);
    }
}
