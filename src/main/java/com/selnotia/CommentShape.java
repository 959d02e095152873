package com.selnotia;

import com.selnotia.picture.DrawObject;
import com.selnotia.picture.LabelShape;

/**
 * This wraps a DrawObject. The row, column and author accessors cast it to LabelShape and throw
 * ClassCastException for any other shape.
 */
public class CommentShape
{
	private DrawObject		shape;

	CommentShape(DrawObject o)
	{
		this.shape = o;
	}

	DrawObject getShape()
	{
		return shape;
	}

	public short getRow()
	{
		return ((LabelShape) shape).getRow();
	}

	public void setRow(short row)
	{
		((LabelShape) shape).setRow(row);
	}

	public short getCol()
	{
		return ((LabelShape) shape).getColumn();
	}

	public void setCol(short col)
	{
		((LabelShape) shape).setColumn(col);
	}

	public String getAuthor()
	{
		return ((LabelShape) shape).getAuthor();
	}

	public void setAuthor(String author)
	{
		((LabelShape) shape).setAuthor(author);
	}

	/**
	 *  Gets the text.
	 */
	public String getText()
	{
		return shape.getText();
	}

	/**
	 *  Sets the plain text.
	 */
	public void seText(String text)
	{
		shape.setText(text);
		// the runs of the text it replaces are gone with it: they lay past its end
		if (shape.hasTextBox())
			shape.textBox.body.setParagraphMarks(null);
	}

	/**
	 *  Adds a new format to the text link list.
	 */
	public void setTextSelection(RangeStyle format, int startIndex, int stopIndex) throws Exception
	{
		// Without a text box this does nothing. Otherwise the format is added over startIndex to
		// stopIndex.
		if (shape.hasTextBox())
			shape.textBox.getLinks().addFormat(format.buildFormat(), startIndex, stopIndex);
	}
}
