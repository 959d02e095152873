/*
 * Shows a ShapeBase on a sheet. attach keeps the shape, builds its layout and sizing renderers,
 * and sets the sizing scale from the parent view's display. contains maps the point into the
 * unrotated frame when the shape is not axis aligned, then checks both the bounds and the outline.
 * The style given at construction also serves as the shape's options, and the sheet drawing is
 * read from their owner.
 */
package com.selnotia.biff;

import com.selnotia.draw.CellOffset;
import com.selnotia.picture.ChangeSet;
import com.selnotia.picture.ChildContainer;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.DrawingShape;
import com.selnotia.picture.ObjectView;
import com.selnotia.print.LayoutRenderer;
import com.selnotia.print.SizingRenderer;
import com.selnotia.print.StyleSource;

/**
 * generic shape view
 *
 */
public class ShapeView extends ObjectView implements ObjectTypeIds
{
	public StyleSource style;

	public LayoutRenderer layoutView;

	public SizingRenderer sizeView;

	public ShapeBase shape;

	public ObjectHost owner;

	public ShapeView(ObjectHost grandparent, StyleSource style)
	{
		this.owner = grandparent;
		this.style = style;
	}

	/**
	 * Determines if the view contains the given position
	 */
	@Override
	public boolean contains(int row, int col)
	{
		if (!getModel().isAxisAligned())
		{
			// A rotated shape is tested in its own unrotated frame, so the point is mapped back
			// before the bounds check.
			CellOffset mid = toUnrotated(row, col);
			row = mid.row;
			col = mid.column;
		}

		return getBounds().contains(row, col)
			&& getOutline().hitTest(row - getBounds().left, col - getBounds().top,
				true);
	}

	@Override
	public void attach(DrawObject object, boolean ignoreEvents,
		ChangeSet events, ChildContainer container)
	{
		super.attach(object, ignoreEvents, events, container);

		shape = (ShapeBase) object;
		layoutView = createLayout(shape);
		sizeView = createSizing(shape);

		sizeView.setScale(getParentView()
			.frame.getDisplay().getScale());
	}

	@Override
	public void release()
	{
		super.release();
		layoutView.release();

	}

	public DrawingShape.Options getOptions()
	{
		// The style passed to the constructor is cast here, so it must be a DrawingShape.Options.
		return (DrawingShape.Options) style;
	}

	public SheetDrawing getSheetDrawing()
	{
		return (SheetDrawing) getOptions().getOwner();
	}

	@Override
	public SizingRenderer getSizingView()
	{
		return sizeView;
	}

	@Override
	public LayoutRenderer getLayoutView()
	{
		return layoutView;
	}

	SizingRenderer createSizing(ShapeBase ctrl)
	{
		switch (ctrl.styleKind)
		{
			default:
				return null;
		}
	}

	LayoutRenderer createLayout(ShapeBase ctrl)
	{
		switch (ctrl.styleKind)
		{
			default:
				return null;
		}
	}
}
