package com.selnotia.drawing;

/**
 * The format of bars drawn by a chart group, such as its up and down bars.
 */
public class BarFormat extends FormatBase implements FormatBase.FormatOwner
{
}
