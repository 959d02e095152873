/*
 * Exposes a drawing object through row, column and author accessors that map onto a label shape's
 * text alignment, rotation and text, and through text accessors that use its text content.
 */
package com.selnotia;

import com.selnotia.picture.DrawObject;
import com.selnotia.picture.LabelShape;

public class TextboxShape
{
  private DrawObject comment ;
  /**
   * Casts to LabelShape, so another type fails with ClassCastException; getText and seText do not
   * cast.
   */
  public short getRow()
  {
    return ((LabelShape)comment).getTextAlign();
  }
  public void setRow(short row)
  {
    ((LabelShape)comment).setTextAlign(row);
  }
  public short getCol()
  {
    return ((LabelShape)comment).getTextRotation();
  }
  public void setCol(short col)
  {
    ((LabelShape)comment).setTextRotation(col);
  }

  public String getAuthor()
  {
    return ((LabelShape)comment).getText();
  }
  public void setAuthor(String author)
  {
    ((LabelShape)comment).setText(author);
  }
  public String getText()
  {
    return comment.getTextContent();
  }
  public void seText(String text)
  {
    comment.setTextContent(text);
  }
}
