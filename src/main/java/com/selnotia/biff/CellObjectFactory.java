/*
 * Builds the drawing shape for a cell object, choosing it by the kind given at construction. Kind
 * 5 gives a Book set up with defaults and the host's text style, kind 20 gives a ControlObj, and
 * any other kind gives null. Both shapes belong to the host's sheet. newInstance makes a factory
 * with the same host and kind.
 */
package com.selnotia.biff;

import com.selnotia.picture.DrawingPage;
import com.selnotia.picture.DrawingShape;
import com.selnotia.picture.ShapeFactory;
import com.selnotia.util.AbstractArray;

/**
 * A simple factory for cell objects
 *
 */
public class CellObjectFactory extends AbstractArray implements
	ShapeFactory
{
	ObjectHost owner;

	short kind;

	CellObjectFactory(ObjectHost owner, short objFlags)
	{
		this.owner = owner;
		this.kind = objFlags;
	}

	public DrawingShape createShape(DrawingPage page)
	{
		DrawingShape artifact;
		switch (kind)
		{
			case 5:
				{
					artifact = new Book(
						getSheet(), page);

					((Book) artifact).initDefaults();

					((Book) artifact).applyStyle(owner.getTextStyle());
					return artifact;
				}

			case 20:
				{
					artifact = new ControlObj(
						getSheet(), page);
					break;
				}
			default:
				return null;
		}
		return artifact;
	}

	/** A factory of the same kind for the same host. */
	public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo info)
	{
		return new CellObjectFactory(owner, kind);
	}

	private SheetData getSheet()
	{
		return owner.getSheet();
	}
}
