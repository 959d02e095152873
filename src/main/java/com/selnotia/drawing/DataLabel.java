package com.selnotia.drawing;

/**
 * The data labels of a series or one point: what they show (flags), where, their separator and text, and their leader lines.
 */
public class DataLabel
{
    protected LabelOptions options = new LabelOptions();
    protected short chartType;
    protected ChartLine leaderLines = new ChartLine();
    protected TextShape textFrame = new TextShape();

    public LabelOptions getOptions()
    {
        return options;
    }

    public short getChartType()
    {
        return chartType;
    }

    public ChartLine getLeaderLines()
    {
        return leaderLines;
    }

    public TextShape getTextFrame()
    {
        return textFrame;
    }

    public TextShape getTextShape()
    {
        return textFrame;
    }

    /**
     * The settings of data labels: the flags of what they show (1 series name, 2 category, 4
     * value, 8 percent, 16 bubble size), their position, separator and whether the text is
     * automatic.
     */
    public static class LabelOptions
    {
        public short flags;
        public String separator;
        short position;
        boolean autoText = true;

        public short getPosition()
        {
            return position;
        }

        public boolean isAutoText()
        {
            return autoText;
        }

        public void setPosition(short position)
        {
            this.position = position;
        }

        public void setAutoText(boolean autoText)
        {
            this.autoText = autoText;
        }
    }

    public boolean hasShowFlags()
    {
        return options.flags != 0;
    }

    public boolean hasText()
    {
        String text = textFrame.getText();
        return text != null && text.length() > 0;
    }

    void setChartType(short chartType)
    {
        this.chartType = chartType;
    }
}
