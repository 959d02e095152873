package com.selnotia.picture;

/**
 * 支持组合图形
 */
public class GroupHandler extends ShapeRenderer
{

	GroupHandler(ShapeContext ajshapemodel)
	{
		super(ajshapemodel);
	}

	@Override
	void fillShape(Painter xlscanvas, PaintContext ajshapetreenode)
	{
	}

	@Override
	void strokeShape(Painter xlscanvas, PaintContext ajshapetreenode)
	{
	}

	@Override
	void drawDecorations(Painter xlscanvas, PaintContext ajshapetreenode)
	{
		ShapeNode ajshapetreenode1;
		// Children are drawn in list order, so later ones paint over earlier ones; the node must
		// be a ChildContainer.
		for (ajshapetreenode1 = ((ChildContainer)ajshapetreenode).getFirstChild(); ajshapetreenode1 != null; ajshapetreenode1 = ajshapetreenode1.next())
			ajshapetreenode1.getRenderer().paint(xlscanvas, ajshapetreenode1);

	}
}
