package com.selnotia.drawing;

/**
 * A chart: its title, legend and plot area, the frame of the whole chart, and the XML of parts
 * that are kept as they were read.
 */
public class Chart
{
    /** Whether data labels are shown over the maximum of the axis; null when not set. */
    public Boolean showDLblsOverMax;
    /** The extension list of the chart as read. */
    public String extLst;
    /** The frame of the whole chart. */
    public final TextShape frame = new TextShape();

    private final ChartTitle title = new ChartTitle();
    private final ChartLegend legend = new ChartLegend();
    private final PlotArea plotArea = new PlotArea();
    private final View3D view3D = new View3D();
    private final ChartPrintSettings printSettings = new ChartPrintSettings();
    private String rawXml;

    public ChartTitle getTitle()
    {
        return title;
    }

    public ChartLegend getLegend()
    {
        return legend;
    }

    public PlotArea getPlotArea()
    {
        return plotArea;
    }

    public View3D getView3D()
    {
        return view3D;
    }

    public ChartPrintSettings getPrintSettings()
    {
        return printSettings;
    }

    /**
     * XML the chart was read from that is written back as it was, such as alternate content.
     */
    public String getRawXml()
    {
        return rawXml;
    }

    public void setAlternateContent(String xml)
    {
        this.rawXml = xml;
    }

    /**
     * Readies the chart for writing: the plot area's state is taken from its chart groups.
     */
    public void attach()
    {
        plotArea.finish();
    }
}
