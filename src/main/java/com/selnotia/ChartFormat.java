/*
 * Exposes chart formatting (data labels, markers, fill, line, font, number format, text rotation
 * and orientation) as plain shorts, ints, booleans and strings over one ChartFormatData, which
 * holds all the state. Each method reads or writes that object, either directly or through its
 * fill, line, font, number-format or text-property part, so a change is seen at once by any other
 * holder of the same data. Colors cross the boundary as int pixels: setters wrap them in a new
 * RGBColor and getters return getPixel(). Setters that declare Exception pass on whatever the data
 * object rejects.
 */
package com.selnotia;

import com.selnotia.chart.ChartFormatData;
import com.selnotia.chart.LineFormat;
import com.selnotia.chart.SeriesStyle;
import com.selnotia.draw.RGBColor;
import com.selnotia.draw.UnderlineStyle;
import com.selnotia.enums.ExcelGradientStyle;

/**
 * Only package code can construct it, and every getter reads the live wrapped data rather than a
 * snapshot.
 */
public class ChartFormat
{
	/**
	 * Legend placement codes 0 to 4; no method of this class takes them.
	 */
	public static final short				LegendPlacementBottom		= 0;
	public static final short				LegendPlacementCorner		= 1;
	public static final short				LegendPlacementTop			= 2;
	public static final short				LegendPlacementRight		= 3;
	public static final short				LegendPlacementLeft			= 4;

	/**
	 * Marker style codes 0 to 11, used by setMarkerStyle and getMarkerStyle.
	 */
	public static final short				MarkerNone					= 0;
	public static final short				MarkerSquare				= 1;
	public static final short				MarkerDiamond				= 2;
	public static final short				MarkerTriangle				= 3;
	public static final short				MarkerX						= 4;
	public static final short				MarkerStar					= 5;
	public static final short				MarkerDowJonesClose			= 6;
	public static final short				MarkerStdDeviation			= 7;
	public static final short				MarkerCircle				= 8;
	public static final short				MarkerPlus					= 9;
	public static final short				MarkerDownTriangle			= 10;
	public static final short				MarkerDowJonesOpen			= 11;

	//===========================================//
	//     DataLabel Position Types              //
	//===========================================//
	public static final short				DataLabelPositionDefault	= 0;

	public static final short				DataLabelPositionOutside	= 1;

	public static final short				DataLabelPositionInside		= 2;

	public static final short				DataLabelPositionCenter		= 3;

	public static final short				DataLabelPositionAxis		= 4;

	public static final short				DataLabelPositionAbove		= 5;

	public static final short				DataLabelPositionBelow		= 6;

	public static final short				DataLabelPositionLeft		= 7;

	public static final short				DataLabelPositionRight		= 8;

	public static final short				DataLabelPositionAuto		= 9;

	/**
	 * Single label types, numbered 0 to 5, for setDataLabelType; unlike the masks below they are
	 * plain codes that are not combined.
	 */
	public static final short				DataLabelNone				= 0;

	public static final short				DataLabelValue				= 1;

	public static final short				DataLabelPercent			= 2;

	public static final short				DataLabelCategory			= 3;

	public static final short				DataLabelCategoryAndPercent	= 4;

	public static final short				DataLabelBubbleSize			= 5;

	/**
	 * Each mask is one distinct bit (0x1, 0x2, 0x4, 0x8, 0x10), so masks can be OR-ed into one int
	 * without overlap; series name plus percentage gives 0x1 | 0x8 = 0x9.
	 */
	public static final short				DataLabelSeriesNameMask		= 0x1;

	public static final short				DataLabelXValueMask			= 0x2;

	public static final short				DataLabelYValueMask			= 0x4;

	public static final short				DataLabelPercentageMask		= 0x8;

	public static final short				DataLabelSizeValueMask		= 0x10;

	/**
	 * 0xff cast to short is 255, which does not clash with the dash codes 1, 3, 6, 7 and 8 below.
	 */
	public static final short				LineNull					= (short) 0xff;

	public static final short				LineSolid					= 1;

	public static final short				LineDash					= 6;

	public static final short				LineDot						= 3;

	public static final short				LineDashDot					= 7;

	public static final short				LineDashDotDot				= 8;

	// ===========Line weight types===============
	public static final short				Hairline					= 0;

	/**
	 * Weights rise in steps of 0xf: hairline 0, narrow 15, medium 30, wide 45. setLineWeight takes
	 * one as an int and getLineWeight returns it as a short.
	 */
	public static final short				Narrow						= 0xf;

	public static final short				Medium						= 0x1e;

	public static final short				Wide						= 0x2d;

	/**
	 * The only state; it is never reassigned, and every method dereferences it, so a null given to
	 * the constructor throws NullPointerException on the first call.
	 */
	private ChartFormatData						format;

	ChartFormat(ChartFormatData f)
	{
		this.format = f;
	}

	/**
	 * Hands package code the live wrapped object, so changes made through it show in every getter
	 * here.
	 */
	ChartFormatData getFormat()
	{
		return format;
	}

	public short getDataLabelPosition()
	{
		return format.getDataLabelPosition();
	}

	/**
	 * The code is not checked here; any range rule belongs to ChartFormatData, whose exception
	 * passes straight through.
	 */
	public void setDataLabelPosition(short sPosition) throws Exception
	{
		format.setDataLabelPosition(sPosition);
	}

	//======================API====================
	public String getDataLabelSeparator()
	{
		return format.getDataLabelSeparator();
	}

	public void setDataLabelSeparator(String DataLabelSeparator)
	{
		format.setDataLabelSeparator(DataLabelSeparator);
	}

	public short getDataLabelType()
	{
		return format.getDataLabelType();
	}

	public void setDataLabelType(short type) throws Exception
	{		
		format.setDataLabelType(type);
	}

	public int getDataLabelTypes()
	{
		return format.getDataLabelTypes();
	}

	/**
	 * Works on the combined bit set, while setDataLabelType works on one code; both go to the same
	 * data object.
	 */
	public void setDataLabelTypes(int types) throws Exception
	{
		format.setDataLabelTypes(types);
	}

	public int getMarkerBackground()
	{
		return format.getMarkerBackground().getPixel();
	}

	/**
	 * The same pixel value is passed for both RGBColor arguments, as in every color setter of this
	 * class.
	 */
	public void setMarkerBackground(int pixelColor)
	{
		RGBColor color = new RGBColor(pixelColor, pixelColor);
		format.setMarkerBackground(color);
	}

	public int getMarkerForeground()
	{
		return format.getMarkerForeground().getPixel();
	}

	public void setMarkerForeground(int pixelColor)
	{
		RGBColor color = new RGBColor(pixelColor, pixelColor);
		format.setMarkerForeground(color);
	}

	public int getMarkerSize()
	{
		return format.getMarkerSize();
	}

	public void setMarkerSize(int size) throws Exception
	{
		format.setMarkerSize(size);
	}

	public short getMarkerStyle()
	{
		return format.getMarkerStyle();
	}

	public void setMarkerStyle(short style) throws Exception
	{
		format.setMarkerStyle(style);
	}

	public boolean isFillShadow()
	{
		return format.isFillShadow();
	}

	public void setFillShadow(boolean fillShadow)
	{
		format.setFillShadow(fillShadow);
	}

	public boolean isMarkerAuto()
	{
		return format.isMarkerAuto();
	}

	public void setMarkerAuto(boolean b)
	{
		format.setMarkerAuto(b);
	}

	public boolean isValueFormatLinkedToDataSource()
	{
		return format.isValueFormatLinkedToDataSource();
	}

	public void setValueFormatLinkedToDataSource(boolean b)
	{
		format.setValueFormatLinkedToDataSource(b);
	}

	/**
	 * getFill() is fetched anew on each call, so the fill methods below act on whatever fill the
	 * data holds at that moment.
	 */
	public boolean isFillAuto()
	{
		return format.getFill().isAuto();
	}

	public void setFillAuto(boolean b)
	{
		format.getFill().setAuto(b);
	}

	public int getBackColor()
	{
		return format.getFill().getBackColor().getPixel();
	}

	public void setBackColor(int pixelColor)
	{
		RGBColor color = new RGBColor(pixelColor, pixelColor);
		format.getFill().setBackColor(color);
	}

	public int getForeColor()
	{
		return format.getFill().getForeColor().getPixel();
	}

	public void setForeColor(int pixelColor)
	{
		RGBColor color = new RGBColor(pixelColor, pixelColor);
		format.getFill().setForeColor(color);
	}

	public boolean isFillVisible()
	{
		return format.getFill().isVisible();
	}

	public void setFillVisible(boolean b)
	{
		format.getFill().setVisible(b);
	}

	public double getFillAlpha()
	{
		return format.getFill().getAlpha();
	}

	public void setFillAlpha(double alpha)
	{
		format.getFill().setAlpha(alpha);
	}
	
	public void setPattern(short pattern) throws Exception{
		format.setPattern(pattern);
	}	
	
	public int getPatternFG(){
		return format.getPatternForeground().getPixel();
	}
	
	public void setPatternFG(int pixelColor){
		RGBColor color = new RGBColor(pixelColor, pixelColor);
		format.setPatternForeground(color);
	}
	

	public boolean isSolid()
	{
		return format.getFill().isSolid();
	}
	
	public void setSolid(){
		format.getFill().setSolid();
	}
	
	/**
	 * Uses the library's default gradient; the overload below first maps an ExcelGradientStyle
	 * through SeriesStyle.fromGradientStyle. Both pass the same second argument, (short)1.
	 */
	public void setGradient(){
		format.getFill().setGradient(SeriesStyle.DEFAULT_GRADIENT,(short)1);
	}
	
	public void setGradient(ExcelGradientStyle type){
		format.getFill().setGradient(SeriesStyle.fromGradientStyle(type),(short)1);
	}
	
	public int getLineColor()
	{
		return format.getLine().getColor().getPixel();
	}

	public void setLineColor(int pixelColor)
	{
		RGBColor color = new RGBColor(pixelColor, pixelColor);
		format.getLine().setColor(color);
	}
	
	
	public boolean isLineAuto(){
		return format.getLine().isAuto();
	}
	
	public void setLineAuto(){
		 format.getLine().setAuto();
	}
	
	public boolean isLineNone(){
		return format.getLine().isNone();
	}
	
	public void setLineNone(){
		format.getLine().setNone();
		
	}
	
	public void setLineCustom(){		
		format.getLine().setCustom();
	}
	
	public short getLineStyle(){
		return format.getLine().getStyle().getValue();
	}
	
	/**
	 * The short is wrapped in a new LineFormat.Style as given, without checking it against the
	 * Line constants; getLineStyle unwraps it with getValue.
	 */
	public void setLineStyle(short estyle){
		format.getLine().setStyle(new LineFormat.Style(estyle));
	}
	
	public short getLineWeight(){
		return format.getLine().getWeight().getValue();		
	}
	
	public void setLineWeight(int eweight){
		format.getLine().setWeight(new LineFormat.Weight(eweight));
	}
	
	
	public boolean isLineShadow(){
		return format.getLine().hasShadow();		
	}
	
	public void setLineShadow(boolean shadow){
		format.getLine().setShadow(shadow);
	}

	public String getFontName()
	{
		return format.getFont().getName();
	}

	public void setFontName(String name)
	{
		format.getFont().setName(name);
	}

	public int getFontSize()
	{
		return format.getFont().getSize();
	}

	public void setFontSize(int size)
	{
		// Unlike the other setters, a failure here is rethrown as an unchecked exception, since
		// this method declares none.
		try
		{
			format.getFont().setSize(size);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public boolean getFontItalic()
	{
		return format.getFont().isItalic();
	}

	public void setFontItalic(boolean italic)
	{
		format.getFont().setItalic(italic);
	}

	/**
	 * Any style other than NONE reads as true, but the setter writes only SINGLE or NONE, so a
	 * get-then-set round trip turns any other underline into SINGLE.
	 */
	public boolean getFontUnderline()
	{
		return format.getFont().getUnderline() != UnderlineStyle.NONE;
	}

	public void setFontUnderline(boolean underline)
	{
		format.getFont().setUnderline(underline ? UnderlineStyle.SINGLE : UnderlineStyle.NONE);
	}

	public boolean getFontBold()
	{
		return format.getFont().isBold();
	}

	public void setFontBold(boolean bold)
	{
		format.getFont().setBold(bold);
	}

	public int getFontColor()
	{
		return format.getFont().getColor().getPixel();
	}

	public void setFontColor(int color)
	{
		format.getFont().setColor(new RGBColor(color, color));
	}

	public boolean isFontAutoScale()
	{
		return format.getFont().isAutoScale();
	}

	public void setFontAutoScale(boolean autoScale)
	{
		format.getFont().setAutoScale(autoScale);
	}

	/**
	 * These act on the number-format object, apart from isValueFormatLinkedToDataSource above,
	 * which goes straight to ChartFormatData; the two flags are read and written separately.
	 */
	public boolean isLinkedToDataSource()
	{
		return format.getNumberFormat().isLinkedToSource();
	}

	public void setLinkedToDataSource(boolean b)
	{
		format.getNumberFormat().setLinkedToSource(b);
	}

	public String getCustomFormat()
	{
		return format.getNumberFormat().getFormat();
	}

	/**
	 * The parameter shadows the field, so the field has to be reached as this.format.
	 */
	public void setCustomFormat(String format) throws Exception
	{
		this.format.getNumberFormat().setFormat(format);
	}
	
	/**
	 * The int is narrowed to short, so values outside -32768..32767 wrap; 40000 becomes -25536.
	 */
	public void setTextRotation(int angle) throws Exception
	{
		format.getTextProperties().setRotation((short) angle);
	}
	
	/**
	 * The size goes to ChartFormatData as a double, whereas setFontSize takes an int and goes
	 * through the font object.
	 */
	public void setFontSizeInPoints(double size) throws Exception
	{
		format.setFontSizeInPoints(size);
	}
	
	public int getOrientation(){
		return format.getOrientation();
	}
	
	public void setOrientation(int orientation) throws Exception{
		format.setOrientation((short)orientation);
	}
}
