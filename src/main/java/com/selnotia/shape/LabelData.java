package com.selnotia.shape;

/**
 * The label text of a shape and the number of labels it is made from.
 */
public class LabelData
{
    private final int count;
    private String text;

    public LabelData(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }
}
