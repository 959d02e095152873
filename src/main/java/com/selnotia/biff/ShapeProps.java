package com.selnotia.biff;

import com.selnotia.picture.DrawObject;
import com.selnotia.picture.ShapeProperties;

/**
 * The properties of a drawing object as an XLS file keeps them: the drawing properties, whether
 * the object has primary and secondary property tables, the four blobs of complex property
 * data, and the object's text with its text box.
 */
public class ShapeProps extends ShapeProperties
{
    public boolean primary = true;
    public boolean secondary;
    public byte[] firstData = new byte[0];
    public byte[] secondData = new byte[0];
    public byte[] thirdData = new byte[0];
    public byte[] fourthData = new byte[0];
    private String text;
    private TextRecord textBox = new TextRecord();

    public int getFirstSize()
    {
        return firstData.length;
    }

    public int getSecondSize()
    {
        return secondData.length;
    }

    public int getThirdSize()
    {
        return thirdData.length;
    }

    public int getFourthSize()
    {
        return fourthData.length;
    }

    public String getText()
    {
        return text;
    }

    public TextRecord getTextBox()
    {
        return textBox;
    }

    /**
     * Takes the object's drawing properties, text and text box.
     */
    public void syncFrom(DrawObject shape)
    {
        copyFrom(shape.properties);
        // the text the object shows (hasText) and the writers write, else its text content
        text = shape.getText() != null ? shape.getText() : shape.getTextContent();
        if (shape.textBox != null)
            textBox = shape.textBox;
    }
}
