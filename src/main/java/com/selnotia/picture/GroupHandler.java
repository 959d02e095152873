/*
 * Paints a group without drawing any stroke or fill of its own: it asks each child node's renderer
 * to paint that child, in list order, and expects the context to be a ChildContainer.
 */
package com.selnotia.picture;

/**
 * 支持组合图形
 */
public class GroupHandler extends ShapeRenderer
{

	GroupHandler(ShapeContext owner)
	{
		super(owner);
	}

	@Override
	void strokeShape(Painter painter, PaintContext context)
	{
	}

	@Override
	void fillShape(Painter painter, PaintContext context)
	{
	}

	@Override
	void drawDecorations(Painter painter, PaintContext context)
	{
		ShapeNode child;
		for (child = ((ChildContainer)context).getFirstChild(); child != null; child = child.next())
			child.getRenderer().paint(painter, child);

	}
}
