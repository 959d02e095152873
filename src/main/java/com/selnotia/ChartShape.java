package com.selnotia;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.Book;
import com.selnotia.sheet.WorkSheet;
import com.selnotia.biff.BookHandle;
import com.selnotia.sheet.CellBlock;
import com.selnotia.biff.ChartSeriesWriter;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.ObjectAnchor;
import com.selnotia.biff.SheetData;
import com.selnotia.chart.ref.PivotFieldRange;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.pivot.SheetImpl;
import com.selnotia.sheet.pivot.PivotArea;
import com.selnotia.chart.BookState;
import com.selnotia.chart.ErrorBarSettings;
import com.selnotia.util.XlsException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.OutputStream;

/**
 * <p>Represents a Chart shape object.</p>
 */
public class ChartShape extends ShapeObj {
	//constants SeriesChartType
	/**
	 * Clustered Column Chart.
	 */
	public static final short Column = 0;
	/**
	 * Line Chart.
	 */
	public static final short Line = 1;
	/**
	 * Area Chart.
	 */
	public static final short Area = 2;
	/**
	 * Step Chart.
	 */
	public static final short Step = 3;
	/**
	 * Clustered Bar Chart.
	 */
	public static final short Bar = 4;
	/**
	 * Column/Line Combination Chart.
	 */
	public static final short Combination = 5;
	/**
	 * Pie Chart.
	 */
	public static final short Pie = 6;
	/**
	 * Doughnut Chart.
	 */
	public static final short Doughnut = 7;
	/**
	 * Scatter Chart.
	 */
	public static final short Scatter = 8;
	/**
	 * Bubble Chart.
	 */
	public static final short Bubble = 9;
	/**
	 * Spider Chart.
	 */
	public static final short Radar = 11;
	/**
	 * Surface Chart.
	 */
	public static final short Surface = 13;
	
	//axis type
	public static final short XAxis = 0;
	public static final short YAxis = 1;
	public static final short ZAxis = 2;

    //axis scale type
    public static final short CategoryScale = 0;
    public static final short ValueScale = 1;
    public static final short TimeScale = 2;
    public static final short SeriesScale = 3;

    //legend position
    public static final short LegendPlacementBottom = 0x00;
    public static final short LegendPlacementCorner = 0x01;
    public static final short LegendPlacementTop = 0x02;
    public static final short LegendPlacementRight = 0x03;
    public static final short LegendPlacementLeft = 0x04;
    public static final short LegendPlacementTopRightCorner = 0x05;
    public static final short LegendPlacementBottomRightCorner = 0x06;
    public static final short LegendPlacementNotDocked = 0x07;
    public static final short LegendPlacementTopLeftCorner = 0x08;
    public static final short LegendPlacementBottomLeftCorner = 0x09;

    //the tic's label position
    public static final short TickLabelPositionNone = 0x00;
    public static final short TickLabelPositionLow = 0x01;
    public static final short TickLabelPositionHigh = 0x02;
    public static final short TickLabelPositionNextToAxis = 0x03;

    /**
     * Every public accessor of this class delegates to this model.
     */
    private Book chartModel;
    /**
     * Created by the first writeChartAsPNG call and reused by later ones.
     */
    private ChartImageRenderer renderer;


	ChartShape(Book chart) {
		// The same Book is wrapped in a BookHandle for the shape and kept in chartModel for the
		// chart calls.
		super(new BookHandle(chart), (short) 5);
		chartModel = chart;
	}

	WorkSheet getChartModel() {
		return (WorkSheet) chartModel;
	}
	
	/**
	 * Get chart type for the chart shape.
	 * @return short
	 */
	public short getChartType() {
		return chartModel.getChartType();
	}
	/**
	 * Set chart type for the chart shape.
	 * @param type SeriesChartType
	 */
	public void setChartType(short type) throws Exception{
		chartModel.getState().setChartType(type,true,true);
	}

	/**
	 * Get the range expression linked with the chart. For example, "[sales.xls]sheet1!A1:B4"
	 * @return String
	 */
	public String getLinkRange() {
		return chartModel.getLinkRange();
	}
	
	/**
	 * Set the range expression linked with the chart. For example, "[sales.xls]sheet1!A1:B4".
	 * @param range String
	 * @param seriesInRows boolean
	 */
	public void setLinkRange(String range, boolean seriesInRows) throws Exception{
		chartModel.setLinkRange(range, seriesInRows);
	}

	/**
	 * Get the name of the specified series. For example, "Series1".
	 * @param iSeries int the index of series
	 * @return String
	 */
	public String getSeriesName(int iSeries) throws Exception {
		return chartModel.getSeriesName(iSeries); 
	}

	/**
	 * Set name for the specified series.
	 * @param iSeries int the index of series
	 * @param strName String
	 */
	public void setSeriesName(int iSeries, String strName) throws Exception{
		chartModel.setSeriesName(iSeries, strName);
	}
	
	/**
	 * Get the title for the specified axis.
	 * @param iAxisIndex int
	 * @return String
	 */
	public String getAxisTitle(short sAxisType, int iAxisIndex) throws Exception {
		return chartModel.getAxisTitle(sAxisType, iAxisIndex);
	}

	/**
	 * Set title for the specified axis.
	 * @param iAxisIndex int
	 * @param strText String
	 */
	public void setAxisTitle(short sAxisType, int iAxisIndex, String strText) throws Exception{
		chartModel.setAxisTitle(sAxisType, iAxisIndex, strText);
	}

	/**
	 * Get category formula of the chart shape.
	 * @return String
	 */
	public String getCategoryFormula() throws Exception{
		return chartModel.getCategoryFormula();
	}
	
	/**
	 * Set category formula of the chart shape.
	 * @param text String
	 */
	public void setCategoryFormula(String text) throws Exception{
		chartModel.setCategoryFormula(text);
	}

	/**
	 * Get the title of the chart.
	 * @return String
	 */
	public String getTitle() {
		return chartModel.getTitle();
	}

	/**
	 * Set the title of the chart.
	 * @param title String
	 */
	public void setTitle(String title) throws Exception{
        chartModel.setTitle(title);
	}

	/**
	 * Returns the expression for xvalues.
	 * @param iSeriesIndex int
	 * @return String
	 */
	public String getSeriesXValueFormula(int iSeriesIndex) throws Exception{
		return chartModel.getSeriesXValueFormula(iSeriesIndex);
	}

	/**
	 * @param iSeriesIndex 
	 * @param strFormula String expression for xvalues
	 */
	public void setSeriesXValueFormula(int iSeriesIndex, String strFormula) throws Exception{
		chartModel.setSeriesXValueFormula(iSeriesIndex, strFormula);
	}

	/**
	 * Returns the expression for values.
	 * @param iSeries int the index of series, from 0
	 * @return String
	 */
	public String getSeriesYValueFormula(int iSeries) throws Exception{
		return chartModel.getSeriesYValueFormula(iSeries);
	}

	/**
	 * @param iSeries 
	 * @param strFormula String expression for yvalues
	 */
	public void setSeriesYValueFormula(int iSeries, String strFormula) throws Exception{
		chartModel.setSeriesYValueFormula(iSeries, strFormula);
	}

    /**
	 * Returns the expression for bubble chart size values, otherwise, empty string will be returned.
	 * @param iSeries int the index of series, from 0
	 * @return String
	 */
	public String getSeriesSizeValueFormula(int iSeries) throws Exception{
		return chartModel.getSeriesSizeValueFormula(iSeries);
	}

	/**
	 * Sets the expression for bubble chart size values.
	 * @param iSeries int the index of series, from 0
	 * @param strFormula String expression for bubble chart size values
	 */
	public void setSeriesSizeValueFormula(int iSeries, String strFormula) throws Exception{
		chartModel.setSeriesSizeValueFormula(iSeries, strFormula);
	}

    /**
     * Appends new series to the chart.
     */
    public void addSeries() throws Exception {
        chartModel.addSeries();
    }

	/**
	 * Removes specified series from the chart.
	 * @param iSeries the index of series, from 0
	 */
	public void removeSeries(int iSeries) throws Exception {
		chartModel.removeSeries(iSeries);
	}
	
	/**
	 * Determines whether chart series are in rows or columns. 
	 */
	public boolean isSeriesInRows() {
		return chartModel.isSeriesInRows();
	}
	
	/**
	 * Sets the chart to 3D or 2D.
	 * @param tof3D
	 */
	public void set3Dimensional(boolean tof3D) throws Exception{
		chartModel.getChartProperties().set3D(tof3D);
	}
	
	/**
	 * Determines whether the chart is 3D or 2D.
	 */
	public boolean is3Dimensional() throws Exception{
		return chartModel.getChartProperties().is3D();
	}
	
	/**
	 * Returns the title format of the chart.
	 */
	public ChartFormat getTitleFormat(){
		return new ChartFormat(chartModel.getChartProperties().getTitleFormat());
	}
	
	/**
	 * Sets the title format of the chart.
	 * @param tf title format
	 */
	public void setTitleFormat(ChartFormat tf) throws Exception{
		chartModel.getChartProperties().setTitleFormat(tf.getFormat());
	}
	
	/**
	 * Returns the plot format of the chart.
	 */
	public ChartFormat getPlotFormat(){
		return new ChartFormat(chartModel.getChartProperties().getPlotFormat());
	}
	/**
	 * Sets the plot format of the chart.
	 * @param chartPlotFormat plot format
	 */
	public void setPlotFormat(ChartFormat chartPlotFormat) throws Exception{
		chartModel.getChartProperties().setPlotFormat(chartPlotFormat.getFormat());
	}

	/**
	 * Returns the legend format of the chart.
	 */
	public ChartFormat getLegendFormat(){
		return new ChartFormat(chartModel.getChartProperties().getLegendFormat());
	}
	/**
	 * Sets the legend format of the chart.
	 * @param legendFormat legend format
	 */
	public void setLegendFormat(ChartFormat legendFormat) throws Exception{
		chartModel.getChartProperties().setLegendFormat(legendFormat.getFormat());
	}

	/**
	 * Returns the format of the specified series, this method doesn't work for radar or surface chart.
	 * @param iSeriesIndex int the index of series, from 0
	 */
	public ChartFormat getSeriesFormat(int iSeriesIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getSeriesFormat(iSeriesIndex));
	}
	/**
	 * Sets the format of the specified series, this method doesn't work for radar or surface chart.
	 * @param iSeriesIndex int the index of series, from 0
	 * @param seriesFormat the series format to be set
	 */
	public void setSeriesFormat(int iSeriesIndex, ChartFormat seriesFormat) throws Exception{
		chartModel.getChartProperties().setSeriesFormat(iSeriesIndex, seriesFormat.getFormat());
	}

	/**
	 * Returns the format of the specified axis.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex int the index of axis, from 0
	 * @return ChartFormat
	 */
	public ChartFormat getAxisFormat(int iAxisType, int iAxisIndex) throws Exception{
		// iAxisType is narrowed to short; the axis constants are 0..2.
		return new ChartFormat(chartModel.getChartProperties().getAxisFormat((short)iAxisType, iAxisIndex));
	}
	/**
	 * Sets the format of the specified axis.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex int the index of axis, from 0
	 * @param axisFormat the axis format to be set
	 */
	public void setAxisFormat(int iAxisType, int iAxisIndex, ChartFormat axisFormat) throws Exception{
		// iAxisType is narrowed to short, as in getAxisFormat.
		chartModel.getChartProperties().setAxisFormat((short)iAxisType, iAxisIndex, axisFormat.getFormat());
	}
	/**
	 * Returns the format of the specified axis's title.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex int the index of axis, from 0
	 * @return ChartFormat
	 */
	public ChartFormat getAxisTitleFormat(short iAxisType, int iAxisIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getAxisTitleFormat(iAxisType, iAxisIndex));
	}
	/**
	 * Sets the format of the specified axis's title.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex int the index of axis, from 0
	 * @param axisTitleFormat the axis title format to be set
	 */
	public void setAxisTitleFormat(short iAxisType, int iAxisIndex, ChartFormat axisTitleFormat) throws Exception{
		chartModel.getChartProperties().setAxisTitleFormat(iAxisType, iAxisIndex, axisTitleFormat.getFormat());
	}

	/**
	 * Returns the format of the chart.
	 */
	public ChartFormat getChartFormat(){
		return new ChartFormat(chartModel.getChartProperties().getChartFormat());
	}
	/**
	 * Sets the format of the chart.
	 * @param chartFormat ChartFormat
	 */
	public void setChartFormat(ChartFormat chartFormat) throws Exception{
		chartModel.getChartProperties().setChartFormat(chartFormat.getFormat());
	}
	
	/**
	 * Returns the major grid format of the chart.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex index of y axis, from 0
	 */
	public ChartFormat getMajorGridFormat(short iAxisType, int iAxisIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getMajorGridFormat(iAxisType, iAxisIndex));
	}
	/**
	 * Sets the major grid format of the chart.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex index of y axis, from 0
	 * @param gridFormat major grid format to be set
	 */
	public void setMajorGridFormat(short iAxisType, int iAxisIndex, ChartFormat gridFormat) throws Exception{
		chartModel.getChartProperties().setMajorGridFormat(iAxisType, iAxisIndex, gridFormat.getFormat());
	}
	
	/**
	 * Returns the minor grid format of the chart.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex index of y axis, from 0
	 */
	public ChartFormat getMinorGridFormat(short iAxisType, int iAxisIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getMinorGridFormat(iAxisType, iAxisIndex));
	}
	/**
	 * Sets the minor grid format of the chart.
	 * @param iAxisType int the axis type: XAxis/YAxis/ZAxis
	 * @param iAxisIndex index of y axis, from 0
	 * @param gridFormat minor grid format to be set
	 */
	public void setMinorGridFormat(short iAxisType, int iAxisIndex, ChartFormat gridFormat) throws Exception{
		chartModel.getChartProperties().setMinorGridFormat(iAxisType, iAxisIndex, gridFormat.getFormat());
	}	
	
	/**
	 * Retuns the number of Y axes in the chart, be usually 1 or 2.
	 * @return int
	 */
	public int getYAxisCount() {
		return chartModel.getChartProperties().getYAxisCount();
	}
	
	/**
	 * Sets number of Y axes in the chart.
	 * @param iYAxisCount the number of Y axes in the chart, be usually 1 or 2.
	 */
	public void setYAxisCount(int iYAxisCount) throws Exception{
		chartModel.getChartProperties().setYAxisCount(iYAxisCount);
	}
	
	/**
	 * Returns flag whether the series is stacked. This method applies to column/bar/line/area chart. Doesn't 
	 * support combo or other chart.
	 * @return tofStacked
	 */
	public boolean isPlotStacked() {
		return chartModel.getChartProperties().isStacked();
	}
	
	/**
	 * Sets the series to stacked one. This method applies to column/bar/line/area chart. Doesn't
	 * support combo or other chart.
	 * @param tofStacked 
	 */
	public void setPlotStacked(boolean tofStacked) {
		chartModel.getChartProperties().setStacked(tofStacked);
	}
	
	/**
	 * Returns a boolean value indicating if the chart only plots visible(not hidden) data.
	 */
	public boolean isPlotVisibleDataOnly(){
		return chartModel.getChartProperties().isVisibleDataOnly();
	}
	
	/**
	 * Sets a boolean value indicating if the chart only plots visible(not hidden) data.
	 */
	public void setPlotVisibleDataOnly(boolean tofPlotVisibleDataOnly){
	      chartModel.getChartProperties().setVisibleDataOnly(tofPlotVisibleDataOnly);
	}

	/**
	 * Returns the gap width between the category groups, in percent of another clustered bar width. 
	 * @return int
	 */
	public int getBarGapRatio() {
		return  chartModel.getChartProperties().getBarGapRatio();
	}

	/**
	 * Sets the gap width between the category groups, in percent of another clustered bar width. 
	 * @param gapwidth int
	 */
	public void setBarGapRatio(int gapwidth) throws Exception {
		chartModel.getChartProperties().setBarGapRatio(gapwidth);
	}
	
	/**
	 * Returns a value that specifies the gap width between the category groups, in percent of one bar's width.
	 * @return int
	 */
	public int getGapWidthRatio() {
		return  chartModel.getChartProperties().getGapWidthRatio();
	}

	/**
	 * Sets a value that specifies the gap width between the category groups, in percent of one bar's width.
	 * @param gapwidth int
	 */
	public void setGapWidthRatio(int gapwidth) throws Exception {
		chartModel.getChartProperties().setGapWidthRatio(gapwidth);
	}
	
	/**
	 * Returns the explosion amount for a pie chart's points, in percent.
	 * @return int
	 */
	public int getExplosion() {
		return chartModel.getChartProperties().getExplosion();
	}
	
	/**
	 * Sets the explosion amount for a pie chart's points, in percent.
	 * @param explosion int
	 */
	public void setExplosion(int explosion) throws Exception{
		chartModel.getChartProperties().setExplosion(explosion);
	}
	
	/**
	 * Return the data label setting for the series identified by iSeriesIndex.
	 * @param iSeriesIndex int the index of series
	 * @return com.selnotia.ChartFormat
	 */
	public ChartFormat getDataLabelFormat(int iSeriesIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getDataLabelFormat(iSeriesIndex));
	}
	
	/**
	 * Set the data label setting for all of the points for the series identified by iSeriesIndex.
	 * @param iSeriesIndex int the index of series
	 * @param labelFormat com.selnotia.ChartFormat
	 */
	public void setDataLabelFormat(int iSeriesIndex, ChartFormat labelFormat) throws Exception{
		chartModel.getChartProperties().setDataLabelFormat(iSeriesIndex,labelFormat.getFormat());
	}
	
	/**
	 * Return the data label format for the data point in the series.
	 * @param iSeriesIndex int index of series
	 * @param iPointIndex int index of point in the series
	 * @return com.selnotia.ChartFormat
	 */
	public ChartFormat getDataLabelFormat(int iSeriesIndex, int iPointIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getDataLabelFormat(iSeriesIndex,iPointIndex));
	}
	
	/**
	 * Set the data label format for the data point in the series.
	 * @param iSeriesIndex int index of series
	 * @param iPointIndex int index of point in the series
	 * @param labelFormat com.selnotia.ChartFormat
	 */
	public void setDataLabelFormat(int iSeriesIndex, int iPointIndex, ChartFormat labelFormat) throws Exception{
		chartModel.getChartProperties().setDataLabelFormat(iSeriesIndex, iPointIndex, labelFormat.getFormat());
	}
	
	/**
	 * Returns the format of the drop lines.
	 * @return com.selnotia.ChartFormat
	 */
	public ChartFormat getDropLinesFormat() {
		return new ChartFormat(chartModel.getChartProperties().getDropLinesFormat());
	}
	
	/**
	 * Sets the drop lines format.
	 * @param dropLinesFormat
	 */
	public void setDropLinesFormat(ChartFormat dropLinesFormat)throws Exception{
		chartModel.getChartProperties().setDropLinesFormat(dropLinesFormat.getFormat());
	}
	
	/**
	 * Returns if the drop lines display in the chart.
	 * @return tofDropLinesVisible
	 */
	public boolean isDropLinesVisible() {
		return chartModel.getChartProperties().isDropLinesVisible();
	}

	/**
	 * Sets the drop lines visible or invisible.
	 * @param dropLinesVisible
	 */
	public void setDropLinesVisible(boolean dropLinesVisible) {
		chartModel.getChartProperties().setDropLinesVisible(dropLinesVisible);
	}
	
	/**
	 * Returns if the legend displays in the chart.
	 * @return tofLegendVisible
	 */
	public boolean isLegendVisible() {
		return chartModel.getChartProperties().isLegendVisible();
	}
	
	/**
	 * Sets the legend visible or invisible.
	 * @param legendVisible boolean
	 */
	public void setLegendVisible(boolean legendVisible) {
		chartModel.getChartProperties().setLegendVisible(legendVisible);
	}

	/**
	 * Returns if the major grid lines display in the chart.
	 */
	public boolean isMajorGridVisible() throws Exception{
		return chartModel.getChartProperties().isMajorGridVisible();
	}
	
	/**
	 * Sets major grid line visible or invisible.
	 * @param tofVisible
	 */
	public void setMajorGridVisible(boolean tofVisible) throws Exception{
		chartModel.getChartProperties().setMajorGridVisible(tofVisible);
	}
	/**
	 * Returns if the major grid lines display in the chart.
	 */
	public boolean isMajorGridVisible(short iAxisType, int iAxisIndex) throws Exception{
		return chartModel.getChartProperties().isMajorGridVisible(iAxisType, iAxisIndex);
	}
	
	/**
	 * Sets major grid line visible or invisible.
	 * @param tofVisible
	 */
	public void setMajorGridVisible(short iAxisType, int iAxisIndex, boolean tofVisible) throws Exception{
		chartModel.getChartProperties().setMajorGridVisible(iAxisType, iAxisIndex, tofVisible);
	}
	
	/**
	 * Returns if the minor grid lines display in the chart.
	 */
	public boolean isMinorGridVisible() throws Exception{
		return chartModel.getChartProperties().isMinorGridVisible();
	}
	
	/**
	 * Sets minor grid line visible or invisible.
	 * @param tofVisible
	 */
	public void setMinorGridVisible(boolean tofVisible) throws Exception{
		chartModel.getChartProperties().setMinorGridVisible(tofVisible);
	}
	
	/**
	 * Returns if the minor grid lines display in the chart.
	 */
	public boolean isMinorGridVisible(short iAxisType, int iAxisIndex) throws Exception{
		return chartModel.getChartProperties().isMinorGridVisible(iAxisType, iAxisIndex);
	}
	
	/**
	 * Sets minor grid line visible or invisible.
	 * @param tofVisible
	 */
	public void setMinorGridVisible(short iAxisType, int iAxisIndex, boolean tofVisible) throws Exception{
		chartModel.getChartProperties().setMinorGridVisible(iAxisType, iAxisIndex, tofVisible);
	}
	
	/**
	 * Returns the axis length ratio in 3d format.
	 */
	public int getAxisLengthRatio() throws Exception{
		return chartModel.getChartProperties().getAxisLengthRatio();
	}
	
	/**
	 * Sets the axis length ratio in 3d format.
	 * @param ratio int
	 */
	public void setAxisLengthRatio(int ratio) throws Exception{
		chartModel.getChartProperties().setAxisLengthRatio(ratio);
	}
	/**
	 * Returns the axis length ratio in 3d format.
	 */
	public int getAxisLengthRatio(short iAxisType, int iAxisIndex) throws Exception{
		return chartModel.getChartProperties().getAxisLengthRatio(iAxisType,iAxisIndex);
	}
	
	/**
	 * Sets the axis length ratio in 3d format.
	 * @param ratio int
	 */
	public void setAxisLengthRatio(short iAxisType, int iAxisIndex, int ratio) throws Exception{
		chartModel.getChartProperties().setAxisLengthRatio(iAxisType, iAxisIndex, ratio);
	}
	
	/**
	 * Returns the default value axis's scale type.
	 */
	public short getAxisScaleType() throws Exception{
		return chartModel.getChartProperties().getAxisScaleType();
	}
	
	/**
	 * Sets the default value axis's scale type.
	 */
	public void setAxisScaleType(short type) throws Exception{
		chartModel.getChartProperties().setAxisScaleType(type);
	}
	
	/**
	 * Returns the scale type of the specified axis.
	 * @param iAxisType XAxis/YAxis/ZAxis
	 * @param iAxisIndex
	 */
	public short getAxisScaleType(short iAxisType, int iAxisIndex) throws Exception{
		return chartModel.getChartProperties().getAxisScaleType(iAxisType,iAxisIndex);
	}
	
	/**
	 * Sets the scale type of the specified axis.
	 * @param iAxisType XAxis/YAxis/ZAxis
	 * @param iAxisIndex
	 * @param iAxisScaleType scale type, support ValueScale,TimeScale,SeriesScale,CategoryScale.
	 */
	public void setAxisScaleType(short iAxisType, int iAxisIndex, short iAxisScaleType) throws Exception{
		chartModel.getChartProperties().setAxisScaleType(iAxisType,iAxisIndex, iAxisScaleType);
	}
	
	/**
	 * Checks if the default (value axis) axis has a border.
	 */
	public boolean isAxisVisible() throws Exception{
		return chartModel.getChartProperties().isAxisVisible();
	}
	
	/**
	 * Sets if the default(value axis) axis has a border.
	 * @param tofAxisLineVisible
	 */
	public void setAxisVisible(boolean tofAxisLineVisible) throws Exception{
		chartModel.getChartProperties().setAxisVisible(tofAxisLineVisible);
	}
	
	/**
	 * Checks if the axis has a border.
	 * @param iAxisType XAxis/YAxis/ZAxis
	 * @param iAxisIndex 
	 */
	public boolean isAxisVisible(short iAxisType, int iAxisIndex) throws Exception{
		return chartModel.getChartProperties().isAxisVisible(iAxisType, iAxisIndex);
	}
	
	/**
	 * Sets if the axis has a border.
	 * @param tofAxisLineVisible
	 */
	public void setAxisVisible(short iAxisType, int iAxisIndex, boolean tofAxisLineVisible) throws Exception{
		chartModel.getChartProperties().setAxisVisible(iAxisType, iAxisIndex, tofAxisLineVisible);
	}

	/**
	 * Returns the type of series.
	 */
	public short getSeriesType() throws Exception{
		return chartModel.getChartProperties().getSeriesType();
	}

	/**
	 * Sets the type of series.
	 */
	public void setSeriesType(short iSeriesType) throws Exception{

		chartModel.getChartProperties().setSeriesType(iSeriesType);
	}

	/**
	 * Returns the chart type of the series(only available in combination chart).
	 * @return short the type of the series.
	 */
	public short getSeriesType(int iSeriesIndex) throws Exception{
		return chartModel.getChartProperties().getSeriesType(iSeriesIndex);
	}

	/**
	 * Sets the chart type of the series(only available in combination chart).
	 * @param iSeriesType short the type of the series.
	 */
	public void setSeriesType(int iSeriesIndex, short iSeriesType) throws Exception{
		chartModel.getChartProperties().setSeriesType(iSeriesIndex, iSeriesType); 
	}
	
	/**
	 * Returns the data label text of the data point at iPointIndex of series
	 * @param iSeries
	 * @param iPointIndex
	 */
	public String getDataLabelText(int iSeries, int iPointIndex) throws Exception{
		return chartModel.getChartProperties().getDataLabelText(iSeries, iPointIndex);
	}
	public void setDataLabelText(int iSeries, int iPointIndex, String strText, boolean tofAuto) throws Exception{
		chartModel.getChartProperties().setDataLabelText(iSeries, iPointIndex, strText, tofAuto);
	}
	
	/**
	 * Associates the series with an Y-axis.
	 * @param iSeries
	 * @param iYAxis int y axis index, 0 or 1
	 */
	public void setSeriesYAxisIndex(int iSeries, int iYAxis) throws Exception{
		chartModel.getChartProperties().setSeriesYAxisIndex(iSeries, iYAxis);
	}
	
	/**
	 * Returns number of data points in the series.
	 */
	public int getDataPointCount(int iSeriesIndex) throws Exception{
		return chartModel.getChartProperties().getDataPointCount(iSeriesIndex);
	}

	/**
	 * Returns the format of the data point identified by the iPointIndex parameter that belongs to the series identified 
	 * by the iSeriesIndex parameter.
	 */
	public ChartFormat getDataPointFormat(int iSeriesIndex, int iPointIndex) throws Exception{
		return new ChartFormat(chartModel.getChartProperties().getDataPointFormat(iSeriesIndex,iPointIndex));
	}

	/**
	 * Sets the format of the data point identified by the iPointIndex parameter that belongs to the series identified by 
	 * the iSeriesIndex parameter.
	 * @param iSeriesIndex int index of series
	 * @param iPointIndex int index of data point
	 * @param dpFormat ChartFormat data point format.
	 */
	public void setDataPointFormat(int iSeriesIndex,int iPointIndex, ChartFormat dpFormat) throws Exception{
		chartModel.getChartProperties().setDataPointFormat(iSeriesIndex, iPointIndex ,dpFormat.getFormat());
	}
	
	/**
	 * Returns the docked position of the legend.
	 * @return short
	 */
	public short getLegendPosition(){
		return chartModel.getChartProperties().getLegendPosition();
	}
	
	/**
	 * Sets the docked position of the legend.
	 * @param iLegendPosition one of the LegendPlacement constants
	 */
	public void setLegendPosition(short iLegendPosition) throws Exception{
		chartModel.getChartProperties().setLegendPosition(iLegendPosition);
	}
	
	public void setPlotGroupStack(int iPlotGroup, boolean tofStacked) throws Exception{
		// iPlotGroup is used as a series index, and stacking is set on the chart group that series
		// belongs to.
		chartModel.getState().getSeries(iPlotGroup).getChartGroup().setStacked(tofStacked);
	}
	
	/**
	 * Returns the explosion amount for a pie chart's points, in percent.
	 */
	public int getPieExplosion(int iPoint) throws Exception{
		// Only points of the first series (index 0) are read, so no other series' explosion is
		// reachable here.
		return chartModel.getChartProperties().getPointExplosion(0,iPoint);
	}
	
	/**
	 * Sets the explosion amount for a pie chart's points, in percent.
	 */
	public void setPieExplosion(int iPoint, int iValue) throws Exception{
		// Writes to points of series 0 only.
		chartModel.getChartProperties().setPointExplosion(0,iPoint, iValue);
	}
	
	/**
	 * Returns default Y axis's log scale
	 */
	public boolean isLogScale() throws Exception{
		// Always the first Y axis (index 0); other Y axes need the per-axis calls.
		return chartModel.getChartProperties().isLogScale(YAxis, 0);
	}
	
	/**
	 * Sets default Y axis's log scale
	 */
	public void setLogScale(boolean tofLogScale) throws Exception{
		// Always the first Y axis (index 0).
		chartModel.getChartProperties().setLogScale(YAxis, 0, tofLogScale);
	}
	
	public void setErrorBars(int iSeries, boolean tofX, int iBoType, boolean tofVisible, String strEvData) throws Exception{
	       Book wbook = this.chartModel;
	       BookState bs = wbook.getState();
	        SheetData sd  = wbook.sheetData;
	        BiffBook wb  = sd.getBook();

	        // The formula is parsed before iBoType is checked, so an unparsable strEvData throws
	        // even when no error bar would change.
	        Evaluation eval = wb.getFormulaParser().parse(strEvData, 
	        		wb, 
					sd, 
					0,
					0, 
					3211264, 
					null,
					wb.getOptions().getFormulaOptions() 
					);
	        
	        // iBoType is a bit set. 1 and 2 each select one direction, and 3 sets both with the
	        // same data. 0 changes nothing, although the formula has already been parsed.
	        if((iBoType&1)!=0){
	            // The slot is the direction bit plus 0 for X or 2 for Y. Bit 1 maps to slot 1 (X)
	            // or 3 (Y), and bit 2 maps to slot 2 (X) or 4 (Y).
	            ErrorBarSettings errSet = bs.getSeries(iSeries).getErrorBar((short) (((iBoType&1) + (tofX?0:2))));
	        	// With iBoType 3 both error bars receive the same Evaluation object.
	        	errSet.values = eval;
	        	// The formula overload always uses source type 4, while the numeric overload
	        	// passes the caller's type through.
	        	errSet.setSourceType((short) 4);
	        	errSet.setVisible(tofVisible);
	        }
	        if((iBoType&2)!=0){
	            ErrorBarSettings errSet = bs.getSeries(iSeries).getErrorBar((short) (((iBoType&2) + (tofX?0:2))));
	        	errSet.values = eval;
	        	errSet.setSourceType((short) 4);
	        	errSet.setVisible(tofVisible);
	        }
		
	}
	
	/**
	 * Set errorbars series
	 * @param iSeries
	 * @param tofX is X errors or Y errors
	 * @param iBoType bit flags of the error bar directions to set, 1, 2 or both (3)
	 * @param tofVisible visible
	 * @param iErrorBarType the error bar type
	 * @param iErrorBarValue the value
	 */
	public void setErrorBars(int iSeries, boolean tofX, int iBoType, boolean tofVisible, int iErrorBarType, int iErrorBarValue) throws Exception{
		BookState bs = chartModel.getState();
		// Same bit layout and slot numbering as the formula overload: bit 1 gives slot 1 or 3, and
		// bit 2 gives slot 2 or 4.
		if ((iBoType&1) != 0) {
			ErrorBarSettings errSet = bs.getSeries(iSeries).getErrorBar((short) (((iBoType&1) + (tofX?0:2))));
			applyErrorBar(errSet, tofVisible, iErrorBarType, (double)iErrorBarValue);
		}
		if ((iBoType&2) != 0) {
			ErrorBarSettings errSet = bs.getSeries(iSeries).getErrorBar((short) (((iBoType&2) + (tofX?0:2))));
			applyErrorBar(errSet,  tofVisible, iErrorBarType, (double)iErrorBarValue);
		}
	}
	/**
	 * Sets visibility, then the source type cast to short, then the value. The public overload
	 * passes an int, so only whole-number amounts arrive here.
	 */
	private void applyErrorBar(ErrorBarSettings errSet, boolean tofVisible, int iErrorBarType, double dErr) throws Exception{
		errSet.setVisible(tofVisible);
		errSet.setSourceType((short)iErrorBarType);
		errSet.setValue(dErr);
	}
	
	/** 
	 * Makes the series use a smoothed line in a line chart
	 * iSeriesIndex = 0 means the first series
	 */
	public void setSeriesSmoothedLine(int iSeriesIndex) throws Exception{
	       chartModel.getState().getSeries(iSeriesIndex).setSmoothedLine(true);
	}
	/** 
	 * returns true if a smoothed line is used for a line chart
	 * iSeriesIndex = 0 means the first series
	 */
	public boolean isSeriesSmoothedLine(int iSeriesIndex) throws Exception{
		return  chartModel.getState().getSeries(iSeriesIndex).isSmoothedLine();
	}
	
	/** 
	 * specifies if a smoothed line is used for a line chart
	 * iSeriesIndex = 0 means the first series
	 */
	public void setSeriesSmoothedLine(int iSeriesIndex, boolean tofSmooth) throws Exception{
		chartModel.getState().getSeries(iSeriesIndex).setSmoothedLine(tofSmooth);
	}
	
	/**
	 * Set if the maximum scale is automatically set by excel ,true. If you manually set the maximum scale, set this false.
	 * @param tofAuto
	 */
	public void setAutoMaximumScale(short chartGroup,int yAxis,boolean tofAuto) throws Exception{
		chartModel.getChartProperties().setAutoMaximumScale(chartGroup,yAxis,tofAuto);
	}
	
	/**
	 * Set if the minimum scale is automatically set by excel ,true. If you manually set the minimum scale, set this false.
	 * @param tofAuto
	 */
	public void setAutoMinimumScale(short chartGroup,int yAxis,boolean tofAuto) throws Exception{
		chartModel.getChartProperties().setAutoMinimumScale(chartGroup,yAxis,tofAuto);
	}
	
	/**
	 * Set the value scale range of the chart.
	 * @param iAxisGroup iAxisType  for example,XAxis/YAxis / ZAxis
	 * @param yAxis
	 * @param dMin The minimum value of the axis
	 * @param dMax The maximum value of the axis
	 */
	public void setScaleValueRange(short iAxisGroup,int yAxis,double dMin, double dMax) throws Exception{
		chartModel.getChartProperties().setScaleValueRange(iAxisGroup,yAxis ,dMin,dMax);
	}
	
	/** 
	 * defines the category with which the value axis crosses
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index
	 * @param isAxisScaleCrossAuto true if the axis crosses automatically
	 * @param value connection value
	 */
	public void setAxisScaleCrosses(short iAxisType,int yAxis,boolean isAxisScaleCrossAuto ,double value) throws Exception{
		// The underlying call takes the value before the auto flag, the reverse of this method's
		// parameter order.
		chartModel.getChartProperties().setAxisScaleCrosses(iAxisType,yAxis,value,isAxisScaleCrossAuto);
	}
	/** 
	 * defines the category with which the value axis crosses
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index
	 */
	public double getAxisScaleCrosses(short iAxisType,int yAxis) throws Exception{
		return chartModel.getChartProperties().getAxisScaleCrosses(iAxisType,yAxis);
	}
	/**
	 * You specify whether axis scale crosses automatically at a specific point or at the maximum category number
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index
	 */
	public boolean isAxisScaleCrossAuto(short iAxisType,int yAxis) throws Exception{
		return chartModel.getChartProperties().isAxisScaleCrossAuto(iAxisType,yAxis);
	}
	/**
	 * value axis crossing point set to max
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index, from 0
	 */
	public boolean isAxisScaleCrossMax(short iAxisType,int yAxis) throws Exception{
		return chartModel.getChartProperties().isAxisScaleCrossMax(iAxisType,yAxis);
	}
	/**
	 * value axis crossing point set to max
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index, from 0
	 */
	public void setAxisScaleCrossMax(short iAxisType,int yAxis,boolean isAxisScaleCrossMax) throws Exception{
		chartModel.getChartProperties().setAxisScaleCrossMax(iAxisType,yAxis,isAxisScaleCrossMax);
	}
	
	/**
	 * value axis crossing point set to min
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index, from 0
	 */
	public boolean isAxisScaleCrossMin(short iAxisType,int yAxis) throws Exception{
		// Read straight from the axis scaling in the chart state, not through the chart properties
		// as the max variant is.
		return  chartModel.getState().getAxis(iAxisType,yAxis).getScale().crossMin;
	}
	/**
	 * value axis crossing point set to min
	 * @param iAxisType  axis type, for example,XAxis/YAxis / ZAxis 
	 * @param yAxis index, from 0
	 */
	public void setAxisScaleCrossMin(short iAxisType,int yAxis,boolean isAxisScaleCrossMin) throws Exception{
		 // Writes the flag directly on the axis scaling in the chart state, so no check in the
		 // chart properties runs.
		 chartModel.getState().getAxis(iAxisType,yAxis).getScale().crossMin=isAxisScaleCrossMin;
	}
	
	/** 
	 * Is the category axis cross the specified interval or category interval
	 */
	public boolean isCategoryScaleCrossBetween() throws Exception{
		// Always the first X axis (index 0).
		return chartModel.getChartProperties().isCrossBetween(XAxis, 0);
	}
	
	/** 
	 * Specifies whether to cross in the specified interval or the category interval.
	 */
	public void setCategoryScaleCrossBetween(boolean between) throws Exception{
		// Always the first X axis (index 0).
		chartModel.getChartProperties().setCrossBetween(XAxis, 0, between);
	}

	/**
	 * Write png chart to image bytes
	 * @param book WorkBook
	 * @param out OutputStream
	 * @throws Exception
	 */
	public void writeChartAsPNG(WorkBook book, OutputStream out) throws Exception{
		// grObject is cast to BookHandle, and its anchor gives the chart's cell position on the
		// sheet.
		BookHandle handle = (BookHandle)grObject;
		//convert object location of chart into pixels
		Rectangle r = new Rectangle();
		ObjectAnchor a = handle.getAnchor();
		// Anchor cell positions are converted to pixels through the given book, so r holds the
		// chart's on-sheet size.
		book.objectPosToPixels(a.getLeft(), a.getTop(), a.getRight(), a.getBottom(), r);
		//then, render image
		if(renderer==null){
			renderer= ChartImageRenderer.create(handle.getChart().getState(), r.width,r.height);
		}else{
			handle.getChart(); // the series read again from their cells, as they are now
			// Later calls apply the renderer's scale percent. Multiplication comes before
			// division, so the result truncates once: 401 x 300 px at 150% gives 601 x 450.
			int scale = ChartScaleHelper.getScalePercent(renderer);
			Dimension size = new Dimension(r.width*scale/100, r.height*scale/100);
			renderer.setPreferredSize(size);
			renderer.setSize(size);
		}
		renderer.writeImage("png", null, out, null, 96, 96);
	}
	
	/**
	 * Determines if the data points for a pie chart should be represented as percentages.
	 * @return boolean
	 */
	public boolean isPercent() {
		return chartModel.getChartProperties().isPercent();
	}

	/**
	 * Sets whether the data points for a pie chart should be represented as a percentage. 
	 * @param percent
	 */
	public void setPercent(boolean percent) {
		chartModel.getChartProperties().setPercent(percent);
	}
	
	/**
	 * Determines whether if each slice of a pie chart displays in a different color
	 * @return boolean
	 */
	public boolean isVaryColors() {
		return chartModel.getChartProperties().isVaryColors();
	}

	/**
	 * Sets whether if each slice of a pie chart displays in a different color.
	 * @param varyColors
	 */
	public void setVaryColors(boolean varyColors) {
		chartModel.getChartProperties().setVaryColors(varyColors);
	}
	
    public double getScaleMajorUnit(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().getScaleMajorUnit(iAxisType, iAxisIndex);
    }
    public void setScaleMajorUnit(short iAxisType,int iAxisIndex,double dUnit) throws Exception {
        chartModel.getChartProperties().setScaleMajorUnit(iAxisType, iAxisIndex, dUnit);
    }
    public double getScaleMinorUnit(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().getScaleMinorUnit(iAxisType, iAxisIndex);
    }
    public void setScaleMinorUnit(short iAxisType,int iAxisIndex,double dUnit) throws Exception {
        chartModel.getChartProperties().setScaleMinorUnit(iAxisType, iAxisIndex, dUnit);
    }
    public boolean isScaleMajorUnitAuto(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().isScaleMajorUnitAuto(iAxisType, iAxisIndex);
    }
    public void setScaleMajorUnitAuto(short iAxisType,int iAxisIndex,boolean tofAutoUnit) throws Exception {
        chartModel.getChartProperties().setScaleMajorUnitAuto(iAxisType, iAxisIndex, tofAutoUnit);
    }
    public boolean isScaleMinorUnitAuto(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().isScaleMinorUnitAuto(iAxisType, iAxisIndex);
    }
    public void setScaleMinorUnitAuto(short iAxisType,int iAxisIndex,boolean tofAutoUnit) throws Exception {
        chartModel.getChartProperties().setScaleMinorUnitAuto(iAxisType, iAxisIndex, tofAutoUnit);
    }
    public boolean isTimeScaleBaseUnitAuto(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().isTimeScaleBaseUnitAuto(iAxisType, iAxisIndex);
    }
    public void setTimeScaleBaseUnitAuto(short iAxisType,int iAxisIndex,boolean tofAutoUnit) throws Exception {
        chartModel.getChartProperties().setTimeScaleBaseUnitAuto(iAxisType, iAxisIndex, tofAutoUnit);
    }
    /**
     * The axis type and unit type are narrowed to short, while the unit amount stays int.
     */
    public void setTimeScaleMajorUnit(int iAxisType,int iAxisIndex,int iMajorUnitType,int dMajorUnit) throws Exception {
    	chartModel.getChartProperties().setTimeScaleMajorUnit((short)iAxisType, iAxisIndex, (short)iMajorUnitType, dMajorUnit);
    }
    public void setTimeScaleMinorUnit(int iAxisType,int iAxisIndex,int iMajorUnitType,int dMajorUnit) throws Exception {
    	chartModel.getChartProperties().setTimeScaleMinorUnit((short)iAxisType, iAxisIndex, (short)iMajorUnitType, dMajorUnit);
    }
    public void setTimeScaleBaseUnitAndInterval(int iAxisType,int iAxisIndex,int iBaseUnit,int interval) throws Exception {
        // The base unit is narrowed to short, while the interval stays int.
        chartModel.getChartProperties().setTimeScaleBaseUnitAndInterval((short)iAxisType, iAxisIndex, (short)iBaseUnit, interval);
    }
    public void setValueScaleDisplayUnit(int iAxisType,int iAxisIndex,int iDynamicDisplayUnit) throws Exception {
        // Both display-unit setters share one call. This one passes the unit with value 0, and the
        // next passes -1 as the unit together with the value.
        chartModel.getChartProperties().setValueScaleDisplayUnit((short)iAxisType, iAxisIndex, (short)iDynamicDisplayUnit, (short)0);
    }
    public void setValueScaleDisplayUnitValue(int iAxisType,int iAxisIndex,int value) throws Exception {
        // value is cast to short, so numbers above 32767 wrap; 40000 becomes -25536.
        chartModel.getChartProperties().setValueScaleDisplayUnit((short)iAxisType, iAxisIndex, (short)-1, (short)value);
    }
    public int getAxisScaleTick(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().getAxisScaleTick(iAxisType, iAxisIndex);
    }
    public void setAxisScaleTick(short iAxisType,int iAxisIndex,int iTick) throws Exception {
        // iTick is cast to short, so values outside -32768..32767 wrap.
        chartModel.getChartProperties().setAxisScaleTick(iAxisType, iAxisIndex, (short)iTick);
    }
    
    public int getAxisScaleLabelUnit(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().getAxisScaleLabelUnit(iAxisType, iAxisIndex);
    }
    public void setAxisScaleLabelUnit(short iAxisType,int iAxisIndex,int iLabelUnit) throws Exception {
        // iLabelUnit is cast to short, with the same wrap above 32767.
        chartModel.getChartProperties().setAxisScaleLabelUnit(iAxisType, iAxisIndex, (short)iLabelUnit);
    }

    public boolean isAxisScaleReversed(short iAxisType,int iAxisIndex) throws Exception {
        return chartModel.getChartProperties().isAxisScaleReversed(iAxisType, iAxisIndex);
    }
    public void setAxisScaleReversed(short iAxisType,int iAxisIndex,boolean tofReverse) throws Exception {
        chartModel.getChartProperties().setAxisScaleReversed(iAxisType, iAxisIndex, tofReverse);
    }
	
    /**
     * Returns the angle for first slice of a pie chart or the rotation angle of the 3D chart.
     * @return int
     */
	public int getStartAngle() throws Exception{
		return chartModel.getChartProperties().getStartAngle();
	}
	
    /**
     * Sets the angle for first slice of a pie chart or the rotation angle of the 3D chart, in degrees.
     * @param i int
     */
	public void setStartAngle(int i) throws Exception{
		chartModel.getChartProperties().setStartAngle(i);
	}
	
	/**
	 * set chart data label type
	 * @param labelType
	 */
	public void setDataLableType(int labelType) {
		// Any exception is swallowed, so this method never throws. A failure before setPlotFormat
		// leaves the plot format unchanged.
		try {
			// label types 2 and 4 are shown with a percent number format
			boolean toPercent = labelType == 2
					|| labelType == 4;
			ChartFormat chartPlotFormat = new ChartFormat(chartModel.getChartProperties().getPlotFormat());
			chartPlotFormat.setDataLabelType((short) labelType);
			// Percent label types are unlinked from the source format and given "0%". Every other
			// type goes back to "General" and is linked to the data source.
			chartPlotFormat.setLinkedToDataSource(!toPercent);
			chartPlotFormat.setCustomFormat(toPercent ? "0%" : "General");
			// The whole plot format is written back in one call, including the label changes
			// above.
			chartModel.getChartProperties().setPlotFormat(chartPlotFormat.getFormat());
		} catch (Exception e) {

		}
	}
	
	/**
	 * Returns the series count of the chart
	 */
	public int getSeriesCount(){
		return chartModel.getChartProperties().getSeriesCount();
	}
	
	/**
	 * Determines the position of the tick-mark labels on the specified axis.
	 */
	public short getTickLabelPosition(int axisType, int axisIndex) throws Exception{
		// axisType is narrowed to short; the axis constants are 0..2.
		return chartModel.getChartProperties().getTickLabelPosition((short)axisType, axisIndex);
	}
	
	/**
	 * Specifies the position of the tick-mark labels on the specified axis.
	 * @param axisType
	 * @param axisIndex
	 * @param labelPos
	 * @throws Exception
	 */
	public void setTickLabelPosition(int axisType, int axisIndex, int labelPos) throws Exception{
		// Both the axis type and labelPos are narrowed to short, and labelPos is one of the
		// TickLabelPosition constants (0..3).
		chartModel.getChartProperties().setTickLabelPosition((short)axisType, axisIndex, (short)labelPos);
	}
	
	/**
	 * Set axis labels to automatically generate.
	 * @param axisType
	 * @param axisIndex
	 * @param tof
	 * @throws Exception
	 */
	public void setAxisAuto(short axisType, int axisIndex, boolean tof) throws Exception{
		chartModel.getState().getAxis(axisType,axisIndex).setAuto(tof);
	}
	
	/**
	 * Adds a trend line to the chart
	 */
	public int addTrendLine(int iSeriesIndex) throws XlsException {
		return chartModel.getChartProperties().addTrendLine(iSeriesIndex);
	}
	
	/*
	 * Get how many trend line of a series
	 */
	public int getTrendLineCount(int iSeriesIndex) throws XlsException {
		return chartModel.getChartProperties().getTrendLineCount(iSeriesIndex);
	}
	
	/*
	 * Get trend line type
	 */
	public int getTrendLineType(int iSeriesIndex, int iTrendLineIndex,short iPolyOrder) throws XlsException {
		return chartModel.getChartProperties().getTrendLineType(iSeriesIndex, iTrendLineIndex);
	}
	
	/*
	 * set trend line type
	 */
	public void setTrendLineType(int iSeriesIndex, int iTrendLineIndex, int iTrendLineType) throws XlsException {
		chartModel.getChartProperties().setTrendLineType(iSeriesIndex, iTrendLineIndex, (short) iTrendLineType);
	}
	/*
	 * get trend line period
	 */
	public int getTrendLinePeriod(int iSeriesIndex, int iTrendLineIndex) throws XlsException {
		return chartModel.getChartProperties().getTrendLinePeriod(iSeriesIndex, iTrendLineIndex);
	}
	/*
	 * set trend line period
	 */
	public void setTrendLinePeriod(int iSeriesIndex, int iTrendLineIndex, short iPeriod) throws XlsException {
		chartModel.getChartProperties().setTrendLinePeriod(iSeriesIndex, iTrendLineIndex, iPeriod);
	}
	
	/*
	 * get trend line format
	 */
	public ChartFormat getTrendLineFormat(int iSeriesIndex, int iTrendLineIndex) throws XlsException {
		return new ChartFormat(chartModel.getChartProperties().getTrendLineFormat(iSeriesIndex, iTrendLineIndex));
	}
	/*
	 * set trend line format
	 */
	public void setTrendLineFormat(int iSeriesIndex, int iTrendLineIndex, ChartFormat cf) throws XlsException {
		chartModel.getChartProperties().setTrendLineFormat(iSeriesIndex, iTrendLineIndex, cf.getFormat());
	}
	/*
	 * is display R Squared
	 */
	public boolean isTrendLineDisplayRSquared(int iSeriesIndex, int iTrendLineIndex) throws XlsException {
		return chartModel.getChartProperties().isTrendLineDisplayRSquared(iSeriesIndex, iTrendLineIndex);
	}
	/*
	 * set display R Squared
	 */
	public void setTrendLineDisplayRSquared(int iSeriesIndex, int iTrendLineIndex, boolean tof) throws XlsException {
		chartModel.getChartProperties().setTrendLineDisplayRSquared(iSeriesIndex, iTrendLineIndex, tof);
	}
	/*
	 * is display Equation
	 */
	public boolean isTrendLineDisplayEquation(int iSeriesIndex, int iTrendLineIndex) throws XlsException {
		return chartModel.getChartProperties().isTrendLineDisplayEquation(iSeriesIndex, iTrendLineIndex);
	}
	/*
	 * set display Equation
	 */
	public void setTrendLineDisplayEquation(int iSeriesIndex, int iTrendLineIndex, boolean tof) throws XlsException {
		chartModel.getChartProperties().setTrendLineDisplayEquation(iSeriesIndex, iTrendLineIndex, tof);
	}
	/*
	 * get trend line Intercept
	 */
	public double getTrendLineIntercept(int iSeriesIndex, int iTrendLineIndex) throws XlsException {
		return chartModel.getChartProperties().getTrendLineIntercept(iSeriesIndex, iTrendLineIndex);
	}
	/*
	 * set trend line Intercept
	 */
	public void setTrendLineIntercept(int iSeriesIndex, int iTrendLineIndex, double dIntercept) throws XlsException {
		chartModel.getChartProperties().setTrendLineIntercept(iSeriesIndex, iTrendLineIndex, dIntercept, false);
	}

	public void setPivotSource(BookPivotRange pivotSource) {
		// The series are filled from the pivot's current cell texts before the pivot range is
		// recorded. A failed fill throws, so the pivot range is then not recorded.
		fillSeriesFromPivot(pivotSource);
		chartModel.getState().setPivotSource(pivotSource.getRange());
	}

	// the lines of a pivot's row or column area that are shown, other than its grand totals
	private static int shownLinesBesideGrandTotals(PivotArea area) {
		int count = 0;
		for (int i = 0; i < area.groupCount(); i++) {
			if (!area.getGroup(i).isHidden() && !area.getGroup(i).isGrandTotal()) count++;
		}
		return count;
	}

	// builds the chart series as constant arrays from the pivot table's current cell texts
	private void fillSeriesFromPivot(BookPivotRange pivotSource){
		// Example: a range of rows 0..4 and columns 0..3 with one header level on each axis and
		// both grand totals shown gives 2 data rows (2..3) and 2 data columns (1..2), the grand
		// totals in row 4 and column 3 being left out. That yields 2 series, one per column, each
		// with 2 values, and the categories come from column 0.
		try {
			SheetData sheet = pivotSource.getRange().getSheetModel();
			PivotHandle ptrange = pivotSource.getRange();
			SheetImpl pt = SheetImpl.fromHandle(ptrange);
			CellBlock range = ptrange.getLocation();
			int iTR = range.getFirstRow();
			int iBR = range.getLastRow();
			int iLC = range.getFirstCol();
			int iRC = range.getLastCol();
			PivotFieldRange fieldRow = ptrange.getArea(new PivotHandle.Area(BookPivotRange.row));
			PivotFieldRange fieldCol = ptrange.getArea(new PivotHandle.Area(BookPivotRange.column));
			int iRowHdLevel = fieldRow.getFieldCount(); 
			int iColHdLevel = fieldCol.getFieldCount();
			// Data rows start below the first iColHdLevel+1 rows of the range. They are the row
			// area's shown lines other than its grand totals, which end the range (one per data
			// field when the data fields lie on the rows, none when they are turned off); a row
			// area without fields has one line. Example: rows 3..12 with one column header level
			// and a grand total give 7 data rows, read from rows 5..11, so row 12 is never read.
			int iDbRowNo = shownLinesBesideGrandTotals(pt.getRowArea());
			// Data columns start at the pivot's first data column, after the iRowHdLevel
			// row-header columns, or after one empty column when there is no row field. They are
			// counted as the data rows are. Example: columns 0..5 with one row-header level and a
			// grand total give 4 data columns, 1..4, so column 5 is never read.
			int iDbColNo = shownLinesBesideGrandTotals(pt.getColumnArea());
			// Row 0 and column 0 of this grid hold the headers, and data sits at [i+1][j+1]; cell
			// [0][0] stays null.
			String[][] sRowCol = new String[iDbRowNo+1][iDbColNo+1];
			for (int i = 0; i < iDbRowNo; i++) {
				// The first data row sits under the iColHdLevel header rows plus the top row of
				// the range.
				int iRow = iTR+iColHdLevel+1;
				String strRowHd = "";
				// Multi-level row headers are joined with single spaces, so levels "East" and "Q1"
				// give "East Q1".
				for (int j = 0; j < iRowHdLevel; j++) {
					if (strRowHd.length() > 0) strRowHd += " ";
					strRowHd += sheet.getText(iRow+i, iLC+j);
				}
				sRowCol[i+1][0] = strRowHd;
			}
			for (int i = 0; i < iDbColNo; i++) {
				int iCol = pt.getDataColumn();
				String strColHd = "";
				for (int j = 0; j < iColHdLevel; j++) {
					if (strColHd.length() > 0) strColHd += " ";
					// Column header levels are read from row iTR+1 downwards, so the top row iTR
					// is never part of a header.
					strColHd += sheet.getText(iTR+j+1, iCol+i);
				}
				sRowCol[0][i+1] = strColHd;
			}

			for (int i = 0; i < iDbRowNo; i++) {
				int iRow = iTR+iColHdLevel+1;
				for (int j = 0; j < iDbColNo; j++) {
					String strDb = sheet.getText(iRow+i, pt.getDataColumn()+j);
					// Empty data cells become "0" so the constant arrays below never hold an empty
					// element such as "{1,,3}".
					if (strDb.length() == 0){
						strDb = "0";
					}
					sRowCol[i+1][j+1] = strDb;
				}
			}
			chartModel.setPlotType((short) 0);
			// Rows become series only when there are no data columns. Any pivot with at least one
			// data column is charted with one series per column.
			boolean bRowIsSeries = (iDbColNo == 0);
			// With no data rows and no data columns the count is zero, and no series are added.
			int iSeries = bRowIsSeries ? iDbRowNo : iDbColNo;
			String[] strSeriesName = new String[iSeries];
			String[] strValue = new String[iSeries];
			// Series names come from column 0 of the grid when rows are series, and from row 0
			// otherwise.
			for (int i = 0; i < iSeries; i++) {
				if (bRowIsSeries) {
					strSeriesName[i] = sRowCol[i+1][0];
				} else {
					strSeriesName[i] = sRowCol[0][i+1];
				}
			}
			if (bRowIsSeries) {
				for (int i = 0; i < iDbRowNo; i++) {
					strValue[i] = "{";
					// With no data columns each row series gets the single value {0}, so it still
					// has one point.
					if (iDbColNo == 0) {
						strValue[i] += "0";
					}
					for (int j = 0; j < iDbColNo; j++) {
						// Values go in unquoted, as numeric constants, while category labels below
						// are quoted as text. Example: data 5 and 7 in one column give "{5,7}".
						strValue[i] += sRowCol[i+1][j+1];
						if (j < iDbColNo - 1) {
							strValue[i] += ",";
						}
					}
					strValue[i] += "}";
				}
			} else {
				for (int i = 0; i < iDbColNo; i++) {
					strValue[i] = "{";
					for (int j = 0; j < iDbRowNo; j++) {
						strValue[i] += sRowCol[j+1][i+1];
						if (j < iDbRowNo - 1) {
							strValue[i] += ",";
						}
					}
					strValue[i] += "}";
				}
			}
			String strCategory = null;
			if (bRowIsSeries) {
				strCategory = "{";
				if (iDbColNo == 0) {
					// This matches the single {0} value of each row series, giving one category
					// "0".
					strCategory += "\"0\"";
				}
				for (int i = 0; i < iDbColNo; i++) {
					strCategory += "\"" + sRowCol[0][i+1] + "\"";
					if (i < iDbColNo - 1) {
						strCategory += ",";
					}
				}
				strCategory += "}";
			} else {
				strCategory = "{";
				for (int i = 0; i < iDbRowNo; i++) {
					// With columns as series, the row headers become the categories, for example
					// {"East","West"}.
					strCategory += "\"" + sRowCol[i+1][0] +"\"";
					if (i < iDbRowNo - 1) {
						strCategory += ",";
					}
				}
				strCategory += "}";
			}
			ChartSeriesWriter seriesWriter = chartModel.getSeriesWriter();
			for (int i = 0; i < iSeries; i++) {
				// The writer is addressed by i, so this relies on the chart holding no series
				// before the loop and each appended series landing at index i.
				chartModel.addSeries();
				seriesWriter.setSeriesName(i, strSeriesName[i]);

				// "{}" is two characters, so an array with no elements is skipped and the series
				// keeps what addSeries gave it.
				if (strValue[i]!=null&&strValue[i].length()>2) 
					seriesWriter.setSeriesValues(i, strValue[i]);

				// setCategories takes no series index, so the same category array is set again on
				// every pass.
				if (strCategory!=null&&strCategory.length()>2)
					seriesWriter.setCategories(strCategory);
			}
		} catch (Exception ex) {
			// Failures are passed on, so setPivotSource does not record the pivot range when the
			// series were not built.
			throw new RuntimeException(ex);
		}
	}
}
