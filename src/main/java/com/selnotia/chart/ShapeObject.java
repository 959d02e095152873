/*
 * A chart shape that shows its frame's title label and keeps its position in left and top,
 * measured against a base point. applyMove turns a drag delta into position units by scaling with
 * the frame's unit size over a grid of 4000, rounding half away from zero. snap turns the drift
 * from baseX and baseY back into grid steps and passes them to the event. centerOn resets both the
 * position and the base point, and sizing uses preferredSize unless both fields are -1, in which
 * case the measured 78 by 48 default applies.
 */
package com.selnotia.chart;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.Dimensions;
import com.selnotia.draw.LayoutUtil;

public class ShapeObject extends BaseShape
{
	public int baseX;
	public int baseY;

	/**
	 * -1 in both fields means no preferred size, so placeIn falls back to defaultSize.
	 */
	public Dimensions preferredSize = new Dimensions(-1, -1);

	ShapeObject(Frame2 group)
	{
		super(group);
	}

	/**
	 * Starts from 78 by 48 and passes the dimensions to frame.measure, which receives them in
	 * place.
	 */
	public void defaultSize(LayoutUtil layout, Dimensions dim)
	{
		dim.width = 78;
		dim.height = 48;
		frame.measure(dim);
	}

	public boolean isEditable()
	{
		return true;
	}

	public TextLabel getLabel()
	{
		return frame.getTitleLabel();
	}

	public boolean hasText()
	{
		return getLabel().hasContent();
	}

	public void move(MoveEvent event)
	{
		applyMove(event);
	}

    /**
     * Rounds half away from zero: with a unit width of 1000, dx 3 gives (3000 + 2000) / 4000 = 1
     * and dx -3 gives -1. The delta's row drives the horizontal move and its column the vertical
     * one. The unit is released once its sizes are read.
     */
    public void applyMove(MoveEvent event) {
        CellOffset move = event.getDelta();
        int dx = move.row;
        int dy = move.column;
        if(dx == 0 && dy == 0)
            return;
        CellOffset unit = frame.getUnit();
        frame.fillUnit(unit);
        int unitWidth = unit.row;
        int unitHeight = unit.column;
        frame.release();
        int gridWidth = 4000;
        left += (dx * unitWidth + (dx >= 0 ? gridWidth : -gridWidth) / 2) / gridWidth;
        top += (dy * unitHeight + (dy >= 0 ? gridWidth : -gridWidth) / 2) / gridWidth;
    }
	

	public void drop(MoveEvent event)
	{
		snap(event);
	}

    /**
     * Turns the drift since the last centerOn into grid steps, e.g. one position unit with unit
     * width 1000 gives (4000 + 500) / 1000 = 4. Already-snapped events and zero drift report 0, 0.
     */
    public void snap(MoveEvent event) {
        int snapDX = left - baseX;
        int snapDY = top - baseY;
        int gridX = 0;
        int gridY = 0;
        if(!event.isSnapped() && (snapDX != 0 || snapDY != 0)) {
            CellOffset origin = frame.getUnit();
            frame.fillUnit(origin);
            int unitWidth = origin.row;
            int unitHeight = origin.column;
            frame.release();
            gridX = (snapDX * 4000 + (snapDX 
                >= 0 ? unitWidth : -unitWidth) / 2) / unitWidth;
            gridY = (snapDY * 4000 + (snapDY
                >= 0 ? unitHeight : -unitHeight) / 2) / unitHeight;
        } 
        event.setAdjust(gridX, gridY);
    }

	/**
	 * Without a layout, an empty tracker takes this shape, while a labelled shape handled by the
	 * frame joins a non-empty tracker. With a layout, a handled labelled shape only has its bounds
	 * sized.
	 */
	void track(LayoutUtil layout, HandleTracker tracker)
	{
		if (layout == null) {
			if (tracker.isEmpty()) {
				tracker.tryAccept(this);
			} else if (hasText() && (frame.isHandled(this))) {
				acceptTracker(tracker);
			}
		} else if (hasText() && (frame.isHandled(this))) {
			placeIn(layout, bounds);
		}
	}

	protected MoveEvent newEvent() {
		return getLabel().createMoveEvent();
	}

	protected ChartElement getElement() {
		return getLabel();
	}
	
	protected Options getOptions() {
		return getLabel();
	}
	
	void layout(LayoutUtil layout) {
		if(hasText()) {
			if(isEditable()) {
				autoSize(layout);
			}
			centerOn(layout);
		}
    }
	
	/**
	 * Sets the base point together with the position, so a snap right after layout sees zero
	 * drift.
	 */
	void centerOn(LayoutUtil layout) {
    	left = baseX = (frame.x - x) / 2;
		top = baseY = frame.originY + frame.height * 2 / 100;
    }
    
    private boolean isEnabled() {
    	return frame.active && getLabel().isVisible();
    }

    private void placeIn(LayoutUtil layout, Dimensions dim) {
        if(preferredSize.width == -1 && preferredSize.height == -1) {
			defaultSize(layout, dim);
		} else {
			dim.copyFrom(preferredSize);
		}
    }
    
    private void sizeAndPlace(LayoutUtil layout, boolean b) {
        Dimensions dim = frame.getBounds();
        placeIn(layout, dim);
        super.place(layout, dim.width, dim.height, bounds, false, b);
        frame.endMeasure();
    }
	
	public Object getTextLabel() {
		return getLabel();
    }
	
	public String getTitle() {
		return frame.getString(1073741835);
	}
	
	public short getObjectKind() {
		return 2;
	}
	

    public boolean isMovable() {
		return !frame.getSheet().isProtected();
	}
    
    /**
     * Sizes into the frame bounds and reports whether x or extentY exceed them; a disabled shape
     * returns false before any layout call.
     */
    public boolean overflows(LayoutUtil layout) {
        boolean hit = false;
        if(!isEnabled()) return hit;
        beginLayout(layout);
        Dimensions dim = frame.getBounds();
        placeIn(layout, dim);
        hit = x > dim.width || extentY > dim.height;
        frame.endMeasure();
        endLayout(layout);
        return hit;
    }
	
	/**
	 * The last place argument is true whenever the shape is disabled, while arrange always passes
	 * true.
	 */
	public void fit(LayoutUtil layout) {
        sizeAndPlace(layout, !isEnabled());
    }
    public void arrange(LayoutUtil layout) {
        sizeAndPlace(layout, true);
    }
}
