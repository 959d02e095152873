package com.selnotia.drawing;

import com.selnotia.opc.Relationship;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

import java.util.ArrayList;

/**
 * A chart: its chart type, title, legend and plot area, the frame of the whole chart, the pivot
 * table it shows, its user shapes and pictures, and the XML of parts that are kept as they were
 * read.
 */
public class Chart extends AbstractArray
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
    private final ChartText chartText = new ChartText();
    private final ArrayList<Relationship> pictures = new ArrayList<Relationship>();
    private String rawXml;
    /** The XML written after the chart's parts, as read. */
    public String footerXml;
    private String bodyXml;
    private String pivotSourceXml;
    private String pivotFormats;
    private PivotHandle pivot;
    private Relationship userShapes;
    private short kind;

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
        return plotArea.getPrintSettings();
    }

    /**
     * The page setup of the chart, the plot area's print settings.
     */
    public ChartPrintSettings getPageSetup()
    {
        return plotArea.getPrintSettings();
    }

    /**
     * The chart's type (ChartShape's chart types; 5 when its groups are of several).
     */
    public short getChartKind()
    {
        return kind;
    }

    /**
     * Sets the chart's type; with apply the series are put into chart groups of that type, and
     * with relayout the plot area takes its state from them.
     */
    public void applyChartKind(short kind, boolean apply, boolean relayout)
    {
        this.kind = kind;
        // a reader's bar chart group (c:barChart) is of columns or, running across, of bars
        AxisGroup primary = plotArea.getAxisGroup(0);
        if (!apply && kind == 0 && primary != null && primary.getChartGroupCount() > 0 && primary.getChartGroup(0).getKind() == 4)
            this.kind = 4;
        if (apply)
            plotArea.applyKind(kind);
        else if (relayout)
            plotArea.finish();
    }

    public ChartText getChartText()
    {
        return chartText;
    }

    /**
     * The pictures the chart's user shapes show.
     */
    public ArrayList<Relationship> getPictures()
    {
        return pictures;
    }

    public Relationship getUserShapes()
    {
        return userShapes;
    }

    public void setUserShapes(Relationship userShapes)
    {
        this.userShapes = userShapes;
    }

    /**
     * The pivot source of the chart as it was read (c:pivotSource).
     */
    public void setPivotSource(String xml)
    {
        this.pivotSourceXml = xml;
    }

    public String getPivotSourceXml()
    {
        return pivotSourceXml;
    }

    /**
     * The pivot table the chart shows.
     */
    public void setPivotSource(PivotHandle pivot)
    {
        this.pivot = pivot;
    }

    public PivotHandle getPivot()
    {
        return pivot;
    }

    public String getPivotFormats()
    {
        return pivotFormats;
    }

    public void setPivotFormats(String xml)
    {
        this.pivotFormats = xml;
    }

    public String getHeaderXml()
    {
        return rawXml;
    }

    public String getBodyXml()
    {
        return bodyXml;
    }

    public void setBodyXml(String xml)
    {
        this.bodyXml = xml;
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

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new Chart();
    }

    /**
     * Takes over the chart type, the title and legend, and the parts kept as read.
     */
    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        Chart other = (Chart) source;
        kind = other.kind;
        showDLblsOverMax = other.showDLblsOverMax;
        extLst = other.extLst;
        rawXml = other.rawXml;
        footerXml = other.footerXml;
        bodyXml = other.bodyXml;
        pivotSourceXml = other.pivotSourceXml;
        pivotFormats = other.pivotFormats;
        pivot = other.pivot;
        userShapes = other.userShapes;
        pictures.addAll(other.pictures);
        title.setText(other.title.getText());
        title.setVisible(other.title.isVisible());
        legend.setVisible(other.legend.isVisible());
        legend.setPosition(other.legend.getPosition());
    }
}
