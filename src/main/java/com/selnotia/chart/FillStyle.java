/*
 * Models one fill and turns it into a drawable Paint. Its state is a set flag, inversion, fore and
 * back colors, a type code, transparency, a name, optional shape property data and gradient
 * settings. resolveFormat builds the Paint through createFormat and caches it in fillFormat.
 * setGradientColors, copy, copyFrom and setPattern drop that cache, so the next call rebuilds it.
 * FillAdapter exposes the same state through FillDescriptor, keeping pattern pictures and colors
 * in the property data and converting colors through the book's palette.
 */
package com.selnotia.chart;

import java.awt.Color;
import com.selnotia.draw.FillDescriptor;
import com.selnotia.draw.Paint;
import com.selnotia.draw.PatternPaint;
import com.selnotia.enums.FillType;
import com.selnotia.enums.GradientFill;
import com.selnotia.enums.GradientFillBuilder;
import com.selnotia.enums.GradientPresetId;
import com.selnotia.picture.ColorUtil;
import com.selnotia.picture.GradientSettings;
import com.selnotia.picture.PictureData;
import com.selnotia.picture.PictureEntry;
import com.selnotia.picture.PictureFill;
import com.selnotia.picture.ShapeFillFormat;
import com.selnotia.picture.ShapeProperties;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.Guid;

public class FillStyle
        extends AbstractArray
        {


  protected FillStyle(FillStyle source,
                   CopyInfo copyInfo )
    { super( source , copyInfo ); }

  @Override
  public Copyable2 newInstance(CopyInfo copyInfo )
    { return new FillStyle(this,copyInfo); }

  @Override
  public void copy(Constraint source,
                   CopyInfo copyInfo )
    {
    // The source must be a FillStyle, or the cast throws ClassCastException. colorSpace, stops,
    // shape and angle keep their current values here, whereas copyFrom copies them.
    FillStyle other = (FillStyle)source;
    fillSet         = other.fillSet;
    invertFill      = other.invertFill;
    foreColor      = other.foreColor;
    backColor      = other.backColor;
    fillType        = other.fillType;
    transparency    = other.transparency;
    fillName        = other.fillName;
    gradientData    = (ShapeProperties)CopyUtil.copyOf((Constraint)other.gradientData,copyInfo);
    super.copy(source,copyInfo);
    book    = (BookState)CopyUtil.resolve((Copyable)other.book,copyInfo);
    // Discards any paint built from the previous state, so resolveFormat rebuilds it from the
    // copied fields.
    clearFormatCache();
    }

  /**
   * Compares everything except the name and the gradient settings. Property data counts only by
   * presence, so two fills that both carry property data compare equal whatever it holds.
   */
  public boolean isSameAs(FillStyle other )
    {
    return ( fillSet     == other .fillSet &&
             invertFill  == other .invertFill &&
             foreColor  == other .foreColor &&
             backColor  == other .backColor &&
             fillType    == other .fillType &&
             transparency== other .transparency &&
             sameGradientData( other .gradientData) );
    }

  private boolean sameGradientData(ShapeProperties other )
    {
    if ( gradientData == null || other  == null )
      return gradientData == other ;
    return true;
    }

  public Paint getFillFormat()
    { return resolveFormat(-1); }

  /**
   * A color of -1 means no override. The cached format is created once; a later color only
   * recolors it while the fill-set flag is on, the shared automatic format being first replaced
   * by one of this fill's own.
   */
  public Paint resolveFormat(int color)
    {
    // Example: with the set flag on, resolveFormat(-1) caches the shared flagFormat. A later
    // resolveFormat(5) sees that shared object and builds a PatternPaint of its own, and
    // resolveFormat(6) after that recolors the private paint in place.
    if ( fillFormat == null || ( fillFormat == flagFormat && color != -1 ) )
      fillFormat = createFormat(color);
    else if ( color != -1 &&  isFillSet() )
      fillFormat.setColor(color);
    return fillFormat;
    }

  /**
   * Precedence is the set flag, then property data, then the fill type. A set flag with no
   * override color returns the shared automatic format.
   */
  private Paint createFormat(int color)
    {
    Paint format;
    if ( isFillSet() )
      format = color != -1 ?

        createDrawFormat( color ,9) : flagFormat;
    else if ( hasGradientData() ) {
      // Loads from the workbook's drawing group, so this branch needs a fill built with a
      // BookState; the no-argument constructor leaves book null.
      PictureFill pictureFill = new PictureFill();
      pictureFill.load( book.getWorkbook().getDrawingGroup(),
                   gradientData );
      format = pictureFill;
     }
    else {
      switch ( fillType ) {
        case 0:

          format = zeroFormat;
          break;
        default:
          format = createDrawFormat(foreColor , backColor);
          break;
       }
     }
    return format;
    }

  /**
   * Each call returns a new PatternPaint, so recoloring it affects only this fill.
   */
  private PatternPaint createDrawFormat(int fore , int back)
  {
    PatternPaint format = new PatternPaint();
    format.define(1 , fore , back , false);
    return format;
  }

  /**
   * Shared by every FillStyle; resolveFormat swaps it for a private paint before any recoloring.
   */
  private static final PatternPaint flagFormat = new PatternPaint();

  private static final PatternPaint zeroFormat = new PatternPaint();

  static {
    flagFormat.setAutomatic(true);
    zeroFormat.setStyle(0);
    }

  /**
   * 0 is solid, 1 gradient and 2 pattern, per isSolid, isGradient and isPattern.
   */
  private short     fillType;

  private double     transparency;

  /**
   * When present, takes precedence over fillType in createFormat and holds what
   * FillAdapter.setPattern writes.
   */
  private ShapeProperties  gradientData;

  private int        backColor;

  private int        foreColor;

  private boolean     fillSet;

  private boolean     invertFill;

  /**
   * Null means the next resolveFormat call rebuilds it.
   */
  private Paint       fillFormat;

  public double     getTransparency()
    { return transparency; }

  public void       setTransparency(double value )
    { transparency    = value ; }

  private String     fillName;
  
  private BookState   book;
  
  public FillStyle()
    {
    }

  public FillStyle(BookState book )
    {
    this.book    = book ;
    }
  
  public void       setFillName(String name )
    { fillName = name ; }
  
  public String     getFillName()
    { return fillName; }

  public int getBackColor()
  {
     return this.backColor;
  }

  public int getForeColor()
  {
     return this.foreColor;
   }

  public void setBackColor(int color)
   {
      backColor = color;
   }

   public void setForeColor(int color)
   {
      foreColor = color;
   }

    public ShapeProperties getGradientData()
   {
      return gradientData;
   }

    public short getFillType()
   {
      return fillType;
   }

  public void setFillType(int fillType)
  {
    this.fillType = (short)fillType;
  }

   public boolean isFillSet()
     {
       return fillSet;
     }

   public boolean hasGradientData()
   {
      return gradientData != null;
    }

   public boolean isInvertFill()
   {
     return invertFill;
   }

   public boolean isSolid()
   {
      return fillType == 0;
   }

   public boolean isGradient()
   {
      return fillType == 1;
   }

   public boolean isPattern()
  {
     return fillType == 2;
  }

   public FillDescriptor createAdapter() {
     return new FillAdapter();
   }

   public void setInvertFill(boolean invertFill)
  {
     this.invertFill = invertFill;
  }

   /**
    * resetToNone drops the property data, sets type 1 with colors 1 and 0, and clears the flag.
    * The flag then turns on, so the fill resolves to the automatic format.
    */
   public void markFillSet()
  {
     resetToNone();
     this.fillSet = true;
  }

  /**
   * Afterwards getGradientData is non-null, ready for callers to write into.
   */
  public void flushFill()
  {
    ensureGradientData();
  }

  /**
   * Performs the same reset as markFillSet but leaves the flag off and sets type 0, so the fill
   * resolves to zeroFormat.
   */
  public void resetFill()
  {
     resetToNone();
     fillType = 0;
   }

  /**
   * Clearing the flag and the property data leaves the fill driven only by type 1 and these two
   * colors.
   */
  public void setGradientColors(int start, int end)
  {
    fillType = 1;
    this.foreColor = start;
    this.backColor = end;
    fillSet = false;
    gradientData = null;
    clearFormatCache();
  }

   private void resetToNone()
   {
      setGradientColors(1, 0);
   }

  void clearFormatCache()
  {
    fillFormat = null;
  }

  /**
   * With fillVisible true, resetFill undoes the flag just turned on and leaves type 0. With false,
   * the fill stays flagged with type 1. Inversion is cleared either way.
   */
  void reinitFill(boolean fillVisible)
  {
    markFillSet();
    if(fillVisible)
      resetFill();
    this.invertFill = false;
  }

  public GradientPresetId colorSpace;

  public GradientPresetId getColorSpace()
  {
    return colorSpace;
  }

  public void setColorSpace(GradientPresetId colorSpace) {
    this.colorSpace = colorSpace;
  }

  public GradientSettings.Stops gradientStops;

  public GradientSettings.Stops getGradientStops() {
    return gradientStops;
  }

  public void setGradientStops(GradientSettings.Stops stops) {
    this.gradientStops = stops;
  }

  public GradientSettings.Shape gradientShape;

  public GradientSettings.Shape getGradientShape() {
    return gradientShape;
  }

  public void setGradientShape(GradientSettings.Shape gradientShape) {
    this.gradientShape = gradientShape;
  }

  public int gradientAngle;

  public int getGradientAngle() {
    return gradientAngle;
  }

  public void setGradientAngle(int gradientAngle) {
    this.gradientAngle = gradientAngle;
  }

  /**
   * The gradient settings objects are shared by reference. Property data is copied into this
   * fill's own ShapeProperties, reusing one that already exists. The book is not copied.
   */
  public void copyFrom(FillStyle source)
  {
    this.fillSet = source.fillSet;
    this.invertFill = source.invertFill;

    this.foreColor = source.foreColor;
    this.backColor = source.backColor;
    fillType = source.fillType;
    this.transparency = source.transparency;
    this.fillName = source.fillName;
    this.colorSpace = source.colorSpace;
    this.gradientStops = source.gradientStops;
    this.gradientShape = source.gradientShape;
    this.gradientAngle = source.gradientAngle;
    if(source.gradientData == null)
    {
      gradientData = null;
    }
    else
    {
      ensureGradientData();
      gradientData.copyFrom(source.gradientData);
    }
    clearFormatCache();
  }

  private void ensureGradientData()
  {
    if(gradientData == null)
      gradientData = new ShapeProperties();
  }

  public class FillAdapter
          implements FillDescriptor
  {
    public void setName(String name) {
      FillStyle.this.setFillName(name);
    }

    public String getName() {
      return FillStyle.this.getFillName();
    }

    /**
     * Builds a gradient only for type 2 with property data present; other fills give null.
     */
    public GradientFill getGradient() {
      return isPictureGradient()?buildGradient():null;
    }

    GradientFill buildGradient()
    {
      GradientFillBuilder builder = new GradientFillBuilder();
      builder.setFillType(FillType.Gradient);
      builder.setPreset(FillStyle.this.getColorSpace());
      // With pattern colors in use, getStartColor already returns a converted value. Otherwise the
      // raw fore color is converted here, passing 65 for the start and 64 for the end.
      builder.setStartColor(new Color(usesPatternColors() ? getStartColor() : ColorUtil.toRgb(book.getPalette() , getStartColor() , 65)));
      builder.setEndColor(new Color(usesPatternColors() ? getEndColor() : ColorUtil.toRgb(book.getPalette() , getEndColor() , 64)));
      builder.setGradientStyle(ShapeFillFormat.toGradientStyle(FillStyle.this.getGradientShape()));
      builder.setColorMode(ShapeFillFormat.toColorMode(FillStyle.this.getGradientStops()));
      builder.setShadingVariant(ShapeFillFormat.toShadingVariant(FillStyle.this.getGradientAngle()));
      return builder.buildGradient();
    }

    public int getStartColor()
    {
      // Reads property 0x181 once setPattern has marked the data; otherwise returns foreColor
      // unconverted.
      return usesPatternColors() ? ColorUtil.toRgb(book.getPalette(), gradientData.getInt((short) 0x181), 65) : foreColor;
    }

    public int getEndColor()
    {
      return usesPatternColors() ? ColorUtil.toRgb(book.getPalette(), gradientData.getInt((short) 0x183), 64) : backColor;
    }

    /**
     * Goes through setGradientColors, so property data and the set flag are dropped and the back
     * color becomes 64.
     */
    public void setColor(int fillColor)
    {
      setGradientColors(fillColor, 64);
    }

    public boolean isPlainGradient()
    {
      return !hasGradientData() && isGradient();
    }

    public boolean isPictureGradient()
    {
      return hasGradientData() && isPattern();
    }

    /**
     * setPattern writes the 1 at 0x180 that turns this on.
     */
    public boolean usesPatternColors()
    {
      return hasGradientData() && gradientData.getInt((short) 0x180) == 1;
    }

    /**
     * Writes the marker read by usesPatternColors, the picture at patternType, a boolean at 0x1bb
     * and both colors, replacing a zero color with 65 or 64. Needs a book, and leaves the fill
     * type unchanged.
     */
    public void setPattern(int patternType, int foreColor, int backColor)
    {
      flushFill();
      ShapeProperties properties = getGradientData();
      properties.setInt((short) 0x180, 1);
      PictureEntry fill = book.getWorkbook().getDrawingGroup().pictures.getPictureAt(patternType);
      book.getWorkbook().getDrawingGroup().pictures.addPicture(fill);
      new PictureData(fill).writeTo(properties);
      properties.setBool((short) 0x1bb, true);
      properties.setInt((short) 0x181, ColorUtil.toStored(book.getPalette(), foreColor != 0? foreColor: 65));
      properties.setInt((short) 0x183, ColorUtil.toStored(book.getPalette(), backColor!=0?backColor:64));
      clearFormatCache();
    }

    public int getPatternIndex()
    {
      ShapeProperties properties = FillStyle.this.gradientData;
      // Property 0x186, which is 390, holds the record laid out by SeriesStyle.writePattern. The
      // picture id is read after its 8-byte header.
      byte[] patternData = gradientData.getBuffer((short)0x186).array();
      Guid blipId = new Guid(patternData, 8);
      return book.getWorkbook().getDrawingGroup().pictures.indexOf(blipId);
    }

    public boolean isSolidFill()
    {
      return isSolid();
    }

    public void makeSolid()
    {
      resetFill();
    }

    public double getFillTransparency()
    {
      return FillStyle.this.transparency;
    }

    public void setFillTransparency(double transparency)
    {
      FillStyle.this.transparency = transparency;
    }

    public boolean isDefaultFill()
    {
      return FillStyle.this.isFillSet();
    }
  }
}
