package com.selnotia;

import com.selnotia.util.CopyInfo;
import com.selnotia.draw.RGBColor;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.FontFormat;
import com.selnotia.biff.BiffBook;
import com.selnotia.biff.StyleFormat;
import com.selnotia.util.XlsException;

/**
 * RangeStyle Class
 * @see WorkSheet
 */
public class RangeStyle
{
	 //border
    /**
     * Border line styles
     */
	public static final short BorderNone	        = 0;// no border
    public static final short BorderThin	        = 1;// thin
    public static final short BorderMedium	        = 2; // medium
    /**
     * Codes 3 through 13 follow the same list of line styles. The border setters pass them
     * unchanged to the wrapped format.
     */
    public static final short BorderDashed	        = 3;
    public static final short BorderDotted          = 4;
    public static final short BorderThick           = 5;
    public static final short BorderDouble          = 6;
    public static final short BorderHair            = 7;
    public static final short BorderMediumDash		= 8;
    public static final short BorderDashDot         = 9;
    public static final short BorderMediumDashDot   = 10;
    public static final short BorderDashDotDot		= 11;
    public static final short BorderMediumDashDotDot= 12;
    public static final short BorderSlantedDashDot	= 13;
    /**
     * Default horizontal alignment
     */
    public static final short HorizontalAlignmentGeneral            = 0;
    /**
     * Align text to the left cell boarder
     */
    public static final short HorizontalAlignmentLeft               = 1;
    /**
     * Center text horizontally within the cell
     */
    public static final short HorizontalAlignmentCenter             = 2;
    /**
     * Align text to the right cell boarder
     */
    public static final short HorizontalAlignmentRight              = 3;
    /**
     * Fill, Justify and CenterAcrossCells continue the horizontal codes after Right.
     * setHorizontalAlignment passes the short straight to the format.
     */
    public static final short HorizontalAlignmentFill               = 4;
    public static final short HorizontalAlignmentJustify            = 5;
    public static final short HorizontalAlignmentCenterAcrossCells  = 6;

    /**
     * Default vertical alignment
     */
    public static final short VerticalAlignmentTop    = 0;
    /**
     * Top is 0 and is the default. Center, Bottom and Justify follow in order.
     */
    public static final short VerticalAlignmentCenter = 1;
    public static final short VerticalAlignmentBottom = 2;
    public static final short VerticalAlignmentJustify= 3;


    /**
     * These are the only pattern codes named here. setGradientTwoColor writes a pattern code
     * outside this pair.
     */
    public static final short PatternNull             = 0;
    public static final short PatternSolid            = 1;

    /**
     * Text rotation constant
     */
    public static final short OrientationNone             = 0;
    /**
     * Text rotation constant
     */
    public static final short OrientationTopToBottom      = 91;
    /**
     * Text rotation constant
     */
    public static final short OrientationCounterClockwise = 90;
    /**
     * Text rotation constant
     */
    public static final short OrientationClockwise        = -90;

    /**
     * Underline type
     */
    public static final short UnderlineNone				= 0;
	/**
	 * Single and Double match the switch cases in setFontUnderline. Any other code is wrapped in a
	 * new Underline as given.
	 */
	public static final short UnderlineSingle			= 1;
	public static final short UnderlineDouble			= 2;

    /**
     * Every accessor reads or writes through this object, so a RangeStyle is a view over it. The
     * constructor stores the reference as is and does not copy it.
     */
    private StyleFormat cellFormat;
    /**
     * Package-private, so instances are only built inside com.selnotia around an existing
     * StyleFormat.
     */
    RangeStyle(StyleFormat format)
    {
        cellFormat = format;
    }

    /**
     * Copies rs's format into this one and leaves rs's format untouched. Each call gets a fresh
     * CopyInfo, so no copy state carries from one call to the next. A null rs throws
     * NullPointerException.
     */
    public void copy(RangeStyle rs)
    {
        StyleFormat srcFmt = rs.getCellFormat();
        cellFormat.copy(srcFmt,new com.selnotia.util.CopyInfo());
    }

    /** A style with the settings of a cell format of the book (a conditional format's). */
    RangeStyle(com.selnotia.biff.CellFormat format)
    {
        this(StyleFormat.of(format));
    }

    StyleFormat getCellFormat()
    {
        return cellFormat;
    }

    /**
     * Layers this format over the book's base context, then returns the result of book.intern.
     * That object may not be the one built here, so callers should keep the returned value.
     */
    GraphicsContext buildFormat()
    {
        BiffBook book = cellFormat.getBiffBook();
        GraphicsContext result = new GraphicsContext(cellFormat.getContextType());
        // The base is set before applyTo, so the format's own settings are applied on top of the
        // base.
        result.setBase(book.getBaseContext());
        cellFormat.applyTo(result);
        return book.intern(result);
    }

	/**
     * Gets the format type.
     */
	public int getFormatType(){
		return cellFormat.getFormatType();
	}
	/**
     * Gets the custom format string.
     */
	public String getCustomFormat(){
		return cellFormat.getNumberFormat().getFormatString();
	}
    /**
     * Sets the custom format string.
     */
	public void setCustomFormat(String format) throws Exception{
		// Unlike most setters here, any exception from the number format propagates to the caller.
		cellFormat.getNumberFormat().setFormatString(format) ;
	}
    public boolean getMergeCells()
    {
    	return cellFormat.isMergeCells();
    }
    public void setMergeCells(boolean isMergeCells)
    {
    	cellFormat.setMergeCells(isMergeCells);
    }
    /**
     * Get the font name
     */
    public String getFontName()
    {
        return cellFormat.getFontName();
    }
    public void setFontName(String fontName)
    {
        cellFormat.setFontName(fontName);
    }
     /**
     * Get the font character set
     */
    public int getFontCharSet()
    {
        return cellFormat.getFontCharSet();
    }
    public void setFontCharSet(int fontName)
    {
        cellFormat.setFontCharSet(fontName);
    }

    /**
     * Gets the font size
     */
    public int getFontSize()
    {
        return cellFormat.getFontSize();
    }
    /**
     * Sets the font size
     */
    public void setFontSize(int size)
    {
        // A size the format rejects (below 1 or above 409) is rethrown as IllegalArgumentException.
        try
        {
          cellFormat.setFontSize(size);
        }
        catch(XlsException ex)
        {
           throw new IllegalArgumentException(ex);
        }
    }
    /**
     * Gets if the font is italic
     */
    public boolean getFontItalic()
    {
        return cellFormat.isFontItalic();
    }
    public void setFontItalic(boolean isItalic)
    {
        cellFormat.setFontItalic(isItalic);
    }
	/**
     * Determine the type of underline applied to text in a cell
     */
	public short getFontUnderline(){
		  return cellFormat.getFontFormat().getUnderline().getCode();
	}
	/**
     * Determine the type of underline applied to text in a cell
     */
	public void setFontUnderline(short type){
		 // Starts as UNDERLINE_NONE, so the variable always holds a value before the switch.
		 FontFormat.Underline underline = FontFormat.UNDERLINE_NONE;

        switch(type)
        {
            case UnderlineNone:
                underline = FontFormat.UNDERLINE_NONE ;
                break;
            case UnderlineSingle:
                underline = FontFormat.UNDERLINE_SINGLE ;
                break;
            case UnderlineDouble:
                underline = FontFormat.UNDERLINE_DOUBLE ;
                break;
            // A code outside the three constants is kept as its own Underline. getFontUnderline
            // then returns that same code through getCode.
            default:
            	underline=new FontFormat.Underline(type);

        }
        cellFormat.getFontFormat().setUnderline(underline);
	}

    /**
     * Gets if the font is bold
     */
    public boolean getFontBold()
    {
        return cellFormat.isFontBold();
    }
    public void setFontBold(boolean Bold)
    {
        cellFormat.setFontBold(Bold);
    }
    public boolean isFontSubscript() {
        return cellFormat.isFontSubscript();
    }
	public void setFontSubscript(boolean Subscript) {
		cellFormat.setFontSubscript(Subscript);
	}
	 public boolean isFontSuperscript() {
        return cellFormat.isFontSuperscript();
    }
	public void setFontSuperscript(boolean superscript) {
		cellFormat.setFontSuperscript(superscript);
	}
    /**
     * Gets if the font is strikeout
     * <p>
     * @return true/false
     */
    public boolean getFontStrikeout()
    {
        return cellFormat.isFontStrikeout();
    }
    public void setFontStrikeout(boolean strikeout)
    {
        cellFormat.setFontStrikeout(strikeout);
    }
    /**
     * Gets if the font is shadow
     */
    public boolean getFontShadow()
    {
        return cellFormat.isFontShadow();
    }
    public void setFontShadow(boolean shadow)
    {
        cellFormat.setFontShadow(shadow);
    }
    /**
     * Gets if the font is outline
     */
    public boolean getFontOutline()
    {
        return cellFormat.isFontOutline();
    }
    public void setFontOutline(boolean outline)
    {
        cellFormat.setFontOutline(outline);
    }
    public int getFontColor(){
    	return cellFormat.getFontColor().getRgb();
    }
    public void setFontColor(int colorValue)
    {
        // The same int is passed as both RGBColor arguments, as in every color setter in this
        // class.
        cellFormat.setFontColor(new RGBColor(colorValue,colorValue));
    }
    /**
     * Gets whether shrink to fit is used
     */
    public boolean isShrinkToFit() {
		return cellFormat.getAlignmentFormat().isShrinkToFit();
	}
    /**
     * Sets whether shrink to fit is used
     */
	public void setShrinkToFit(boolean shrinktofit) {
		cellFormat.getAlignmentFormat().setShrinkToFit(shrinktofit);
	}
    public boolean isWordWrap() {
        return cellFormat.isWordWrap();
    }
    public void setWordWrap(boolean WrapText) {
        cellFormat.setWordWrap(WrapText);
    }
    /**
     * Gets pattern of Shading
     */
    public short getPattern(){
    	return cellFormat.getPattern();
    }
    /**
     * Sets pattern of Shading
     */
    public void setPattern(short pattern){
    	cellFormat.setPattern(pattern);
    }
    /**
	 * Get gradient shading style
	 */
    public int getGradientShadingStyle(){
    	// Read straight from the format's field. In this class only setGradientTwoColor writes it.
    	return cellFormat.gradientStyle;
    }
    /**
     * Sets gradient pattern of Shading
     * @param ShadingStyle : the gradient shading style
     * @param ShadingVariant : the gradient shading variant
     */
	public void setGradientTwoColor(int ShadingStyle,int ShadingVariant,int fg ,int bg){
		// The pattern code is written before the two colors and the gradient fields. Both colors
		// pass each int twice, like the other color setters.
		cellFormat.setPattern((short)0x33);
		cellFormat.setPatternFG(new RGBColor(fg,fg));
		cellFormat.setPatternBG(new RGBColor(bg,bg));
		cellFormat.gradientStyle=ShadingStyle;
		cellFormat.gradientVariant=ShadingVariant;

    }
    public int getPatternBG(){
    	return cellFormat.getPatternBG().getRgb();
    }
    public void setPatternBG(int bg){
    	cellFormat.setPatternBG(new RGBColor(bg,bg));
    }

    public int getPatternFG(){
    	return cellFormat.getPatternFG().getRgb();
    }
    public void setPatternFG(int fg){
    	cellFormat.setPatternFG(new RGBColor(fg,fg));
    }
    /**
     * Get text horizontal alignment
     */
    public short getHorizontalAlignment()
    {
        return cellFormat.getHorizontalAlignment();
    }
    /**
     * Set text horizontal alignment
     */
    public void setHorizontalAlignment(short ali)
    {
        // Any exception from the format is rethrown as IllegalArgumentException. The other
        // alignment setters and the border setters do the same; most border-color setters drop it.
        try
        {
           cellFormat.setHorizontalAlignment(ali);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);

        }
    }
    /**
     * Get text vertical alignment
     */
    public short getVerticalAlignment()
    {
        return cellFormat.getVerticalAlignment();
    }
    /**
     * Set text vertical alignment
     */
    public void setVerticalAlignment(short ali)
    {
        try
        {
          cellFormat.setVerticalAlignment(ali);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);

        }
    }
    /**
     * Get top boarder line style
     */
    public short getTopBorder()
    {
        return cellFormat.getTopBorder();
    }
    /**
     * Set top boarder line style
     */
    public void setTopBorder(short top)
    {
        try
        {
            cellFormat.setTopBorder(top);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);

        }
    }

    /**
     * Get top boarder color
     */
    public int getTopBorderColor()
    {
    	return cellFormat.getTopBorderColor();
    }
    /**
     * Set top boarder color
     */
    public void setTopBorderColor(int colorValue)
    {
        try
        {
        	cellFormat.setTopBorderColor(new RGBColor(colorValue,colorValue));
        }
        catch(XlsException ex)
        {

        }
    }

    /**
     * Get bottom boarder line style
     */
    public short getBottomBorder()
    {
        return cellFormat.getBottomBorder();
    }
    /**
     * Set bottom boarder line style
     */
    public void setBottomBorder(short bottom)
    {
       try
       {
          cellFormat.setBottomBorder(bottom);
       }
       catch(Exception e)
       {
           throw new IllegalArgumentException(e);

       }
    }
    /**
     * Get bottom boarder color
     */
    public int getBottomBorderColor()
    {
    	return cellFormat.getBottomBorderColor();
    }
    /**
     * Set bottom boarder color
     */
    public void setBottomBorderColor(int colorValue)
    {
    	try
    	{
            cellFormat.setBottomBorderColor(new RGBColor(colorValue,colorValue));
    	}
    	catch(Exception ex)
        {

        }
    }
    /**
     * Get left boarder line style
     */
    public short getLeftBorder()
    {
        return cellFormat.getLeftBorder();
    }
    /**
     * Set  left boarder line style
     */
    public void setLeftBorder(short left)
    {
       try
       {
          cellFormat.setLeftBorder(left);
       }
       catch(Exception e)
       {
           throw new IllegalArgumentException(e);

       }
    }
    /**
     * Get left boarder color
     */
    public int getLeftBorderColor()
    {
    	return cellFormat.getLeftBorderColor();
    }
    /**
     * Set left boarder color
     */
    public void setLeftBorderColor(int colorValue)
    {
        // This color setter has no catch, so an unchecked exception from the format reaches the
        // caller.
        cellFormat.setLeftBorderColor(new RGBColor(colorValue,colorValue));
    }

	/**
	 * Gets the style of the right border of a range.
	 */
    public short getRightBorder()
    {
    	return cellFormat.getRightBorder();
    }
    /**
     * Set the style of the right border of a range.
     */
    public void setRightBorder(short right)
    {
       try
       {
          cellFormat.setRightBorder(right);
       }
       catch(Exception e)
       {
           throw new IllegalArgumentException(e);

       }
    }
    /**
     * Get right boarder color
     */
    public int getRightBorderColor()
    {
    	return cellFormat.getRightBorderColor();
    }
    /**
     * Set  right boarder color
     */
    public void setRightBorderColor(int colorValue)
    {
       try
       {
    	 cellFormat.setRightBorderColor (new RGBColor(colorValue,colorValue));
    	}
       catch(Exception e)
       {

       }
    }
    /**
     * Gets the style of the inside horizontal border of a range.
     * The data type is short
     */
    public short getHorizontalInsideBorder()
    {
    	return cellFormat.getHorizontalInsideBorder();
    }
    /**
     * Set the style of the inside horizontal border of a range.
     */
    public void setHorizontalInsideBorder(short horizontalInside)
    {
       try
       {
    	cellFormat.setHorizontalInsideBorder(horizontalInside);
       }
       catch(Exception e)
       {
           throw new IllegalArgumentException(e);

       }
    }
    /**
     * Get inside horizontal color
     */
    public int getHorizontalInsideBorderColor()
    {
    	return  cellFormat.getHorizontalInsideBorderColor();
    }
    /**
     * Set  inside horizontal color
     */
    public void setHorizontalInsideBorderColor(int colorValue)
    {
        cellFormat.setHorizontalInsideBorderColor(new RGBColor(colorValue,colorValue));
    }

	/**
	 * Gets the style of the inside vertical borders of a range.
	 * The data type is short
	 */
    public short getVerticalInsideBorder()
    {
    	return cellFormat.getVerticalInsideBorder();
    }
    /**
     * Set the style of the inside vertical border of a range.
     */
    public void setVerticalInsideBorder(short verticalInside)
    {
        try{
    	    cellFormat.setVerticalInsideBorder(verticalInside);
    	   }
       catch(Exception e)
       {
           throw new IllegalArgumentException(e);

       }
    }
    /**
     * Get inside vertical color
     */
    public int getVerticalInsideBorderColor()
    {
    	return  cellFormat.getVerticalInsideBorderColor();
    }
    /**
     * Set  inside vertical color
     */
    public void setVerticalInsideBorderColor(int colorValue)
    {
    	try
    	{
    		cellFormat.setVerticalInsideBorderColor(new RGBColor(colorValue,colorValue));
    	}
    	catch(Exception e)
       {

       }
    }


	 /**
     * Sets the orientation of the text in a range.
     * <p>
     * @param orientation : RangeStyle.OrientationNone,RangeStyle.OrientationTopToBottom,
     * RangeStyle.OrientationCounterClockwise, RangeStyle.OrientationClockwise.
     *
     * @throws java.lang.Exception
     */
    public void setOrientation(short orientation) throws Exception
    {
        // Unlike the alignment setters, exceptions from the format propagate. Rotation constants
        // are 0, 90, -90 and 91 for top-to-bottom.
        cellFormat.setOrientation(orientation);
    }
    /**
     * Gets the orientation of the text in a range.
     * <p>
     * @return : RangeStyle.OrientationNone,RangeStyle.OrientationTopToBottom,
     * RangeStyle.OrientationCounterClockwise, RangeStyle.OrientationClockwise.
     */
    public short getOrientation()
    {
        return cellFormat.getOrientation();
    }

    /**
     * Gets whether this worksheet range is locked
     */
    public boolean isLocked()
    {
    	return cellFormat.isLocked();
    }
    /**
     * Sets whether this worksheet range is locked
     * <p>
     * @param locked: whether this worksheet range is locked 
     */
    public void setLocked(boolean locked)
    {
    	cellFormat.setLocked(locked);
    }
    /**
     * Gets whether this worksheet range is hidden
     */
    public boolean isHidden()
    {
    	return cellFormat.isHidden();
    }
    /**
     * Sets whether this workbook range is hidden
     * <p>
     * @param hidden: whether this workbook range is hidden
     */
    public void setHidden(boolean hidden)
    {
    	cellFormat.setHidden(hidden);
    }

	/**
	 * Gets the indent character known as spaces or space
	 * @return the number of spaces that are used when indent values of cells
	 */
	public int getIndent()
    {
		return cellFormat.getAlignmentFormat().getIndent();
    }
	/**
	 * Sets the indent character known as spaces or space.
	 * @param level the number of spaces to indent
	 */
    public void setIndent(int level)
    {

		// The level goes to the alignment format without a range check here.
		cellFormat.getAlignmentFormat().setIndent(level);
    }

    /**
     * Make use of all formats, such as number format/border
     * /alignment/font/pattern/locked etc.
     */
    public void useAllFormat()
    {
        // Delegates entirely to the format. The set of formats used is decided there.
        cellFormat.useAllFormat();
    }

     /**
     * Reset all attributes to default values
     */
    public void resetFormat()
    {
        cellFormat.resetFormat();
    }

}
