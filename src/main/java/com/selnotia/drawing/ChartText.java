package com.selnotia.drawing;

/**
 * Chart text kept as the XML it was read from.
 */
public class ChartText
{
    protected String xml;

    public String getXml()
    {
        return xml;
    }

    public void setXml(String xml)
    {
        this.xml = xml;
    }
}
