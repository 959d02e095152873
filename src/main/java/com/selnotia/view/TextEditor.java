/*
 * Wraps a TextCore and an optional view widget. Text, selection and listener calls go to the core,
 * while placement, preferred size and focus calls go to the view when one is set. For auto layout,
 * relayout saves the core's text and format into a reused TextRun and has the core's layout engine
 * fit it. It then hands the engine to the host and sizes, shifts and clips the frame before
 * scrolling and setting bounds. applyFormat and applyTextRun suspend auto layout so that only one
 * relayout runs at the end.
 */
package com.selnotia.view;

import com.selnotia.draw.Area;
import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.FormatRun;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.TextRun;
import com.selnotia.print.Toolkit;

import java.awt.Dimension;
import java.util.Vector;

/*
 * The default implementation of the TextComponent2 interface.
 */

public class TextEditor implements TextComponent2,Listener {

    public char charAt(int p0) { return this.core.charAt(p0); }

    /**
     * Only its width and height are read, as the minimum size relayout accepts.
     */
    private Area minSize;
    /**
     * Its size caps the layout, with zero meaning no cap, and its edges are the clip bounds; while
     * it is null, relayout does no clipping.
     */
    private Area maxSize;
    private boolean autoLayout;
    private TextRun textRun;
    /**
     * Reused first as the layout limits, then as the placed frame.
     */
    private DirtyRect frame;
    /**
     * Totals from the last finished relayout: a width below lastX still reframes, but a height
     * equal to lastY does not.
     */
    private int lastY;
    private int lastX;
    /**
     * Handed to setArea at the start of each relayout, then read as the current placement.
     */
    private Area viewport;

    private TextCore core;
    private Widget  view;
    /**
     * Last rectangle offered to the bounds filter.
     */
    private Area    scratch;
    private BoundsFilter boundsFilter;
    private Vector children;
    /**
     * In relayout, 1 splits a height change over top and bottom, 2 moves only the top, and other
     * values move only the bottom.
     */
    private int alignment;
    private Toolkit host;

    /**
     * An editor of the text of core, shown through view (null to show the core itself), whose
     * layouts host takes.
     */
    public TextEditor(TextCore core, Widget view, Toolkit host) {
	this.core = core;
	this.view = view;
	this.host = host;
    }

    public void setBoundsFilter(BoundsFilter filter) {
	this.boundsFilter = filter;
    }

    public void revalidate() {
	this.core.revalidate();
    }

    public void setCaretPosition(int pos) {
	this.core.setCaretPosition(pos);
    }

    /**
     * Without a view, placement goes to the core, as in setBounds, setExtendedBounds and
     * requestFocus.
     */
    public void setArea(Area area) {
	if (this.view == null) {
	    this.core.setArea(area);
	}
	else {
	    this.view.setArea(area);
	}
    }

    public void setBounds(int x, int y, int width, int height) {
	if (this.view == null) {
	    this.core.setBounds(x, y, width, height);
	}
	else {
	    this.view.setBounds(x, y, width, height);
	}
    }

    // lets the bounds filter adjust the rectangle; returns true if it did
    private boolean constrain(DirtyRect dirty) {
        // With no filter nothing changes; later calls return false at once if the rectangle equals
        // the one last offered.
        if (this.boundsFilter != null) {
	    if (this.scratch == null) {// first time
		this.scratch = new Area();
	    }
	    else if ((dirty.left == this.scratch.left)// unchanged
		&& (dirty.top == this.scratch.top)
		&& (dirty.getWidth() == this.scratch.width)
		&& (dirty.getHeight() == this.scratch.height)){
		return false;// unchanged
	    }
	    this.scratch.setBounds(dirty.left, dirty.top, dirty.getWidth(), dirty.getHeight());
	    if (this.boundsFilter.accept(this.scratch)) {
		// For example, left 10 and width 50 give right 60.
		dirty.setEdges(this.scratch.left, this.scratch.top,
		  this.scratch.left+this.scratch.width, this.scratch.top+this.scratch.height);
		return true;
	    }
	    else {
		// Resetting undoes any filter edits, so the unchanged test compares against what was
		// offered.
		this.scratch.setBounds(dirty.left, dirty.top, dirty.getWidth(), dirty.getHeight());
	    }
	}
	return false;
    }

    public int getSelectionStart() {
	return this.core.getSelectionStart();
    }

    public int getSelectionEnd() {
    	return this.core.getSelectionEnd();
    }

    public void setSelectionEnd(int pos) {
    	this.core.setSelectionEnd(pos);
    }

    public Dimension getPreferredSize() {
	return (this.view != null) ?
	    this.view.getPreferredSize() : this.core.getPreferredSize();
    }

    public void requestFocus() {
	if (this.view == null) {
	    this.core.requestFocus();
	}
	else {
	    this.view.requestFocus();
	}
    }

    public void setVisible(boolean visible) {
	this.core.setVisible(visible);
    }

    public boolean isShowing() {
	return (this.core.isShowing());
    }

    public void select(int start, int end) {
	this.core.select(start, end);
    }

    /**
     * Returns -1 when the character is absent, as String.indexOf does.
     */
    public int indexOf2(char ch) {
	return this.getText().indexOf(ch);
    }

    public boolean isFocusable() {
	return this.core.isFocusable();
    }

    public void setText(String txt) {
	this.core.setText(txt);
    }

    public void setExtendedBounds(int x, int y, int width, int height, 
				int mnw, int mnh, int mxw, int mxh) {
	if (this.view == null) {
	    this.core.setExtendedBounds(x, y, width, height, mnw, mnh, mxw, mxh);
	}
	else {
	    this.view.setExtendedBounds(x, y, width, height, mnw, mnh, mxw, mxh);
	}
    }

    public boolean insertText(String text) {
	return this.core.insertText(text, null);
    }

    public boolean handleEvent(GraphicsContext gc, int style, int len) {
	return this.core.handleEvent(gc, style, len);
    }

    public boolean scrollTo(int viewIndex) {
	return this.core.scrollTo(viewIndex);
    }

    public void setEditable(boolean editable) {
	this.core.setEditable(editable);
    }

    public boolean isEditable() {
	return this.core.isEditable();
    }

    public String getText() {
	return this.core.getContent();
    }

    /**
     * Only a real change triggers relayout, which is a no-op while autoLayout is off.
     */
    public boolean setAlignment(int align) {
	if (this.alignment != align) {
	    this.alignment = align;
	    relayout();
	    return true;
	}
	else {
	    return false;
	}
    }

    public boolean applyFormat(FormatRun format) {
	// Cleared so the calls below do not each relayout; it is restored before the single relayout
	// at the end.
	boolean autoL = this.autoLayout;
	this.autoLayout = false; // suppress layout
	boolean changed = this.scrollTo(format.getHorizontalAlignment());
	if (this.setAlignment(format.getVerticalAlignment())) {
	    changed = true;
	}
	int runCount = format.getRunCount();
	for (int idx=0; idx < runCount; ++idx) {
	    // For example, run starts 0, 4 and 9 over 12 characters give lengths 4, 5 and 3.
	    int end = (idx >= runCount-1) ? 
		this.getText().length() : format.getRunStart(idx+1);
	    int beg = format.getRunStart(idx);
	    if (this.handleEvent(format.getRunContext(idx), beg, end-beg)) {
		changed = true;
	    }
	}
	this.autoLayout = autoL;
	if (changed) {
	    relayout();
	}
	return changed;
    }

    public boolean applyTextRun(TextRun tRun) {
	boolean autoL = this.autoLayout;
	this.autoLayout = false; // suppress layout
	// The && skips applyFormat when insertText reports no change; applyFormat's nested relayout is
	// a no-op because autoLayout is off.
	boolean changed = (this.insertText(tRun.getText().toString()) &&
	                   this.applyFormat(tRun.getFormatRun()));
	this.autoLayout = autoL;
	if (changed) {
	    relayout();
	}
	return changed;
    }

    public void saveFormat(FormatRun format) {
	// Horizontal alignment is not written.
	format.setLength(this.core.getLength());
	format.setVerticalAlignment(this.alignment);
	format.setFormat(this.core.getFormat());
    }

    public void saveTextRun(TextRun tRun) {
	tRun.setText(this.getText());
	this.saveFormat(tRun.getFormatRun());
    }

    public void setTextIfChanged(String text) {
	// text must be non-null.
	if (!text.equals(this.getText())) {
	    this.insertText(text);
	}
    }

    public void addChild(TextComponent2 textComp) {
	if (this.children == null) {
	    this.children = new Vector();
	}
	// Adding the same child twice stores it twice.
	textComp.addListener((Listener)this);
	textComp.removeChild((TextComponent2)this);
	this.children.addElement(textComp);
    }
 
    public void removeChildren() {
	if (this.children != null) {
	    for (int soff=0; soff < (this.children.size     ()); ++soff) {
		((TextComponent2)this.children.elementAt(soff)).removeListener((Listener)this);
	    }
		 this.children.removeAllElements();
	     this.children = null;
	}
    }

    public void detach() {
	this.removeChildren();
	this.core.removeListener((Listener)this);
    }

    /**
     * Runs only with autoLayout set. Its loop re-lays out at most once per direction when clipping
     * changes the frame; afterwards the frame is filtered, the text scrolled and the bounds set.
     */
    private void relayout() {
	if (this.autoLayout) {
	    if (this.viewport == null) {
		this.viewport = new Area();
	    }
	    this.setArea(this.viewport);
	    // An unplaced widget is skipped, leaving lastX and lastY unchanged.
	    if (this.viewport.width <= 0 || this.viewport.height <= 0) {
		return; // not ready
	    }
	    // get the core content into the text run
	    if (this.textRun == null) {
		this.textRun = new TextRun();
	    }
	    // Copies the core's current text, length and format, plus this editor's alignment, into
	    // the reused run.
	    this.saveTextRun(this.textRun);
	    this.textRun.setFitWidth(true);
	    this.textRun.setFitHeight(true);
	    if (this.frame == null) {
		this.frame = new DirtyRect();
	    }
	    // perform the layout
	    LayoutUtil layoutEngine = this.core.getLayoutEngine();
	    // An unset max size means 0x3FFFFFFF in that direction.
	    this.frame.setEdges(0, 0, this.getMaxWidth(), this.getMaxHeight());
	    layoutEngine.layout(this.textRun, this.frame, 2560L);
	    this.host.applyLayout(layoutEngine);
	    // Sums of the core frame's opposite edges, added to laid-out sizes; for example, left 2
	    // and right 3 with width 100 give totalWidth 105.
	    int xadj = getFrame().left+getFrame().right;
	    int yadj = getFrame().top+getFrame().bottom;

	    int totalWidth  = xadj + this.frame.getWidth();
	    int totalHeight = yadj + this.frame.getHeight();
	    boolean  xFlag = false; // width re-layout done
	    boolean  yFlag = false; // height re-layout done
	    final int  mxw = getMaxWidth();
	    final int  mxh = getMaxHeight();
	    final int  mnw = getMinWidth();
	    final int  mnh = getMinHeight();
	    // Leading, subtracted from the scroll offsets below.
	    int      shrink = layoutEngine.getLeading();
	    while (true) {// RESIZE
		// With both minimums positive and reached, only the text is scrolled and setBounds is not
		// called. For example, mnh 100, totalHeight 60 and leading 4 give diff 36, so alignment 1
		// scrolls 18, alignment 2 scrolls 36 and others scroll -4.
		if ((mnw > 0 && totalWidth  <= mnw) &&
		    (mnh > 0 && totalHeight <= mnh)) { // fits minSize
		    int diff = mnh-totalHeight-shrink;
		    switch (this.alignment) {
			case 1: scrollBy(diff/2); break;
			case 2: scrollBy(diff);   break;
			default: scrollBy(-shrink); break;
		    }
		    this.lastX = totalWidth;
		    this.lastY = totalHeight;
		    return;
		}
		if (mxw > 0 && totalWidth > mxw) { // exceeds maxSize
		    totalWidth = mxw;
		}
		if (mxh > 0 && totalHeight > mxh) { // exceeds maxSize
		    totalHeight = mxh;
		}
		// Returning here also skips the filter, the scrolling and the lastX and lastY updates.
		if (totalWidth == this.viewport.width && totalHeight == this.viewport.height) {
		    return; // unchanged
		}
		boolean wFlag = false;  // right edge may grow
		boolean hFlag = false;  // bottom edge may grow
		boolean wShift = false; // left edge was moved
		boolean hShift = false; // top edge was moved
		// Each pass rebuilds the frame from the viewport and moves only edges whose size changes.
		this.frame.setEdges(this.viewport.left, this.viewport.top,
		this.viewport.left+this.viewport.width, this.viewport.top+this.viewport.height);
		if (totalWidth > this.viewport.width ||
		    totalWidth < this.lastX) {
		    // 2 splits the change over both sides, 3 moves only the left edge and others move only
		    // the right; for example, viewport width 100, totalWidth 140 and alignment 2 move each
		    // edge out by 20.
		    switch (this.textRun.getFormatRun().getHorizontalAlignment()) {
		      case 2:
			this.frame.left -= (totalWidth-this.viewport.width)/2;
			wFlag = true;
			wShift = true;
			break;
		      case 3:
			this.frame.left -= totalWidth-this.viewport.width;
			wShift = true;
			break;
		      default:
			wFlag = true;
			break;
		    }
		    this.frame.right = this.frame.left+totalWidth;
		}
		// In case 2 the bottom stays at the viewport's bottom.
		if (totalHeight != this.viewport.height && totalHeight != this.lastY) {
		    switch (this.alignment) {
		    case 1:
			this.frame.top -= (totalHeight-this.viewport.height)/2;
			this.frame.bottom = this.frame.top+totalHeight;
			hFlag = true;
			hShift = true;
			break;
		    case 2:
			this.frame.top -= totalHeight-this.viewport.height;
			hShift = true;
			break;
		    default:
			this.frame.bottom = this.frame.top+totalHeight;
			hFlag = true;
			break;
		    }
		}
		// With no max size there is no clipping, so the loop ends after one pass.
		if (this.maxSize == null) {
		    break;
		}
		// keep the frame within the clip bounds, re-laying out once per direction
		if (!xFlag && (wShift || wFlag)) {
		    // The clip range also covers the current viewport.
		    int minx = Math.min(getClipX(), this.viewport.left);
		    int maxx = Math.max(getClipRight(), this.viewport.left+this.viewport.width);
		    // For example, minx 0, left -20, right 120 and maxx 200 make left 0 and right 100.
		    if (wShift && this.frame.left < minx) {
			xFlag = true;
			if (wFlag) {
			    if (this.frame.right > maxx) {
				this.frame.right  = maxx;
			    }
			    else {
				this.frame.right -= (minx-this.frame.left);
			    }
			}
			this.frame.left = minx;
		    }
		    else if (wFlag && this.frame.right > maxx) {
			xFlag = true;
			if (wShift) {
			    this.frame.left += (this.frame.right-maxx);
			}
			this.frame.right = maxx;
		    }
		    if (xFlag) {
			// The width re-layout uses the clipped width minus insets and the max height; totals
			// are then recomputed and the loop restarts.
			this.frame.setEdges(0,0,this.frame.getWidth()-xadj,mxh);
			layoutEngine = this.core.getLayoutEngine();
			layoutEngine.layout(this.textRun, this.frame, 32768L);
			this.host.applyLayout(layoutEngine);
			totalWidth  = xadj+this.frame.getWidth();
			totalHeight = yadj+this.frame.getHeight();
			continue;
		    }
		}
		// yFlag ends the loop after a height re-layout, as does a frame whose vertical edges did
		// not move.
		if (yFlag || (!hShift && !hFlag)) {
		    break;
		}
		int miny = Math.min(getClipY(), this.viewport.top);
		int maxy = Math.max(getClipBottom(), this.viewport.top+this.viewport.height);
		// Mirrors the horizontal clipping.
		if (hShift && this.frame.top < miny) {
		    yFlag = true;
		    if (hFlag) {
			if (this.frame.bottom > maxy) {
			    this.frame.bottom  = maxy;
			}
			else {
			    this.frame.bottom -= (miny - this.frame.top);
			}
		    }
		    this.frame.top = miny;
		}
		else if (hFlag && (this.frame.bottom > maxy)) {
		    yFlag = true;
		    if (hShift) {
			this.frame.top += (this.frame.bottom - maxy);
		    }
		    this.frame.bottom = maxy;
		}
		// After a width re-layout the frame is clipped vertically but not laid out again.
		if (!yFlag || xFlag) {
		    break;
		}
		this.frame.setEdges(0, 0, mxw, this.frame.getHeight()-yadj);
		layoutEngine = this.core.getLayoutEngine();
		layoutEngine.layout(this.textRun, this.frame, 8192L);
		this.host.applyLayout(layoutEngine);
		totalWidth  = xadj+this.frame.getWidth();
		totalHeight = yadj+this.frame.getHeight();
	    }
	    // The filter may change the final frame; its result is unused.
	    this.constrain(this.frame);
	    // Same scroll rule as the min-size case, using the frame height.
	    if (totalHeight < this.frame.getHeight()) {
		int diff = this.frame.getHeight()-totalHeight-shrink;
		switch (this.alignment) {
		    case 1: scrollBy(diff/2); break;
		    case 2: scrollBy(diff);   break;
		    default:	scrollBy(-shrink); break;
		}
	    }
	    else {
		scrollBy(0);
	    }
	    setBounds(this.frame.left, this.frame.top, this.frame.getWidth(), this.frame.getHeight());
	    this.lastX = totalWidth;
	    this.lastY = totalHeight;
	}
    }

    public void setAutoLayout(boolean autoLayout) {
	this.autoLayout = autoLayout;
	this.relayout();
    }

    public void setMinSize(int minx, int miny, int maxx, int maxy) {
	if (this.minSize == null) {
	    this.minSize = new Area();
	}
	// Corners become origin plus size; for example, (10, 20, 110, 70) gives width 100 and height
	// 50.
	this.minSize.setBounds(minx, miny, maxx-minx, maxy-miny);
    }

    public void setMaxSize(int minx, int miny, int maxx, int maxy) {
	if (this.maxSize == null) {
	    this.maxSize = new Area();
	}
	// The origin is also the clip origin.
	this.maxSize.setBounds(minx, miny, maxx-minx, maxy-miny);
    }

    private int getMinWidth() {
	return (this.minSize != null) ? this.minSize.width : 0;
    }

    private int getMinHeight() {
	return (this.minSize != null) ? this.minSize.height : 0;
    }

    private int getMaxWidth() {
	// A missing max size or zero width means no cap, reported as 0x3FFFFFFF.
	return (this.maxSize == null || this.maxSize.width == 0) ? 0x3FFFFFFF : this.maxSize.width;
    }

    private int getMaxHeight() {
	return (this.maxSize == null || this.maxSize.height == 0) ? 0x3FFFFFFF : this.maxSize.height;
    }

    private int getClipX() {
	// Without a max size the left and top clip edges are 0, and the right and bottom ones are
	// 0x3FFFFFFF, as they also are when that size is zero.
	return (this.maxSize == null) ?  0              : this.maxSize.left;
    }

    private int getClipY() {
	return (this.maxSize == null) ?  0              : this.maxSize.top;
    }

    private int getClipRight() {
	return (this.maxSize == null || this.maxSize.width == 0) ? 0x3FFFFFFF : this.maxSize.left+this.maxSize.width;
    }

    private int getClipBottom() {
	return (this.maxSize == null || this.maxSize.height == 0) ? 0x3FFFFFFF : this.maxSize.top+this.maxSize.height;
    }

    public void addListener(Listener listener) {
	this.core.addListener(listener);
    }

    public void removeListener(Listener listener) {
	this.core.removeListener(listener);
    }

    public TextComponent2 getCore() {
	return this.core;
    }

    public Widget getView() {
	return (this.view != null) ? this.view : this.core;
    }

    public void scrollBy(int viewRect) {
	this.core.scrollBy(viewRect);
    }

    public DirtyRect getFrame() {
	return this.core.getFrame();
    }

    public void repaint() {
	this.core.repaint();
    }

    //-----------------------------------------------------------------
    // IMPLEMENTATION OF TextComponent2 Iface
    //-----------------------------------------------------------------

    public int getKind() {
	return 1;
    }

    public void removeChild(TextComponent2 child) {
	this.core.removeChild(child);
    }
}
