package com.selnotia.picture;

import com.selnotia.draw.FillKey;
import com.selnotia.draw.PropertySet;
import com.selnotia.draw.RGBColor;
import com.selnotia.enums.ColorMode;
import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.enums.GradientPresetId;
import com.selnotia.enums.ShadingVariant;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DefaultErrorType;

/**
 * The fill of a shape as properties: shown or not, a foreground and a background color (palette
 * indices or RGB), the opacity, a pattern of the book's pattern pictures, or a gradient (how its
 * colors stop, its shape, its preset colors and angle). It is saved to and loaded from the fill
 * properties of a drawing object (0x180 fill type, 0x181 color, 0x182 opacity, 0x183 back
 * color, 0x186 picture, 0x18B angle, 0x1BB filled).
 */
public abstract class ShapeFillFormat extends PropertySet implements GradientSettings
{
    public static final Property AUTOMATIC_PROPERTY = new Property();
    public static final Property VISIBLE_PROPERTY = new Property();
    public static final Property FILL_PROPERTY = new Property();
    public static final Property FOREGROUND_PROPERTY = new Property();
    public static final Property BACKGROUND_PROPERTY = new Property();
    public static final Property TRANSPARENCY_PROPERTY = new Property();

    private static final short FILL_TYPE = 0x180, FILL_COLOR = 0x181, FILL_OPACITY = 0x182, FILL_BACK_COLOR = 0x183,
            FILL_ANGLE = 0x18B, FILL_FLAGS = 0x1BB;
    private static final int TYPE_SOLID = 0, TYPE_PATTERN = 1, TYPE_SHADE = 7;

    /** The pattern fills, by their index among the book's pattern pictures. */
    protected static final FillKey.Pattern[] patterns = new FillKey.Pattern[48];

    static
    {
        for (short i = 0; i < patterns.length; i++)
            patterns[i] = new FillKey.Pattern(i);
    }

    protected final ShapeOwner shapeOwner;
    protected boolean visible = true;
    protected FillKey.Pattern pattern;
    public int gradientForeColor;
    public int gradientBackColor;
    private RGBColor foreground = new RGBColor(1);
    private RGBColor background = new RGBColor(0);
    private double opacity = 1.0;
    private boolean explicit;
    private Stops gradientStops;
    private Shape gradientShape;
    private GradientPresetId colorSpace;
    private int gradientAngle;

    protected ShapeFillFormat(ShapeOwner owner)
    {
        super(owner);
        this.shapeOwner = owner;
    }

    /**
     * A shown fill in the default colors, with nothing given explicitly.
     */
    public void setDefaults()
    {
        reset();
        visible = true;
        foreground = new RGBColor(1);
        background = new RGBColor(0);
        opacity = 1.0;
        pattern = null;
        gradientStops = null;
    }

    /**
     * A fill of its own has no automatic series color; SeriesStyle has one.
     */
    public boolean isSeriesVisible()
    {
        return false;
    }

    public void setSeriesVisible(boolean visible)
    {
        setProperty(AUTOMATIC_PROPERTY, visible);
    }

    /**
     * Back to no fill given: no pattern, no gradient, and nothing explicit.
     */
    public void clear()
    {
        reset();
        pattern = null;
        gradientStops = null;
        explicit = false;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        setProperty(VISIBLE_PROPERTY, true);
    }

    @Override
    public void checkProperty(Property property) throws DefaultErrorType
    {
        if (property != AUTOMATIC_PROPERTY && property != VISIBLE_PROPERTY && property != FILL_PROPERTY
                && property != FOREGROUND_PROPERTY && property != BACKGROUND_PROPERTY && property != TRANSPARENCY_PROPERTY)
            throw new DefaultErrorType();
    }

    public RGBColor getForeground()
    {
        resolveColor(foreground);
        return foreground;
    }

    public void setForeground(RGBColor color)
    {
        foreground = color;
        setProperty(FOREGROUND_PROPERTY, true);
        setProperty(FILL_PROPERTY, true);
    }

    public RGBColor getBackground()
    {
        resolveColor(background);
        return background;
    }

    public void setBackground(RGBColor color)
    {
        background = color;
        setProperty(BACKGROUND_PROPERTY, true);
        setProperty(FILL_PROPERTY, true);
    }

    /**
     * Sets both colors of a plain fill: no pattern or gradient afterwards.
     */
    public void setColors(RGBColor foreground, RGBColor background)
    {
        pattern = null;
        gradientStops = null;
        setForeground(foreground);
        setBackground(background);
    }

    public boolean isExplicit()
    {
        return explicit;
    }

    /**
     * Whether the fill was given for its part, not taken over from the part's owner.
     */
    public void setExplicit(boolean explicit)
    {
        this.explicit = explicit;
    }

    public boolean isPlainColor()
    {
        return pattern == null && gradientStops == null;
    }

    public boolean hasGradient()
    {
        return gradientStops != null;
    }

    public Stops getGradientStops()
    {
        return gradientStops;
    }

    public Shape getGradientShape()
    {
        return gradientShape;
    }

    public GradientPresetId getColorSpace()
    {
        return colorSpace;
    }

    public int getGradientAngle()
    {
        return gradientAngle;
    }

    /**
     * Makes the fill a gradient from the foreground to the background color.
     */
    public void setGradient(Stops stops, Shape shape, GradientPresetId preset, int angle)
    {
        gradientStops = stops;
        gradientShape = shape;
        colorSpace = preset;
        gradientAngle = angle;
        gradientForeColor = getForeground().getRGB();
        gradientBackColor = getBackground().getRGB();
        pattern = null;
        setProperty(FILL_PROPERTY, true);
    }

    public double getOpacity()
    {
        return opacity;
    }

    public void setOpacity(double opacity)
    {
        this.opacity = opacity;
        setProperty(TRANSPARENCY_PROPERTY, true);
    }

    public PictureList getPictureStore()
    {
        return shapeOwner.getPictureStore();
    }

    /**
     * Writes the fill to the fill properties of a drawing object.
     */
    public void saveTo(ShapeProperties properties)
    {
        properties.setBool(FILL_FLAGS, visible);
        properties.setInt(FILL_OPACITY, (int) Math.round(opacity * 65536));
        if (hasGradient())
        {
            properties.setInt(FILL_TYPE, TYPE_SHADE);
            properties.setInt(FILL_COLOR, gradientForeColor);
            properties.setInt(FILL_BACK_COLOR, gradientBackColor);
            properties.setInt(FILL_ANGLE, gradientAngle << 16);
        }
        else if (pattern != null)
        {
            properties.setInt(FILL_TYPE, TYPE_PATTERN);
            properties.setInt(FILL_COLOR, getForeground().getRGB());
            properties.setInt(FILL_BACK_COLOR, getBackground().getRGB());
            writePattern(properties);
        }
        else
        {
            properties.setInt(FILL_TYPE, TYPE_SOLID);
            properties.setInt(FILL_COLOR, getForeground().getRGB());
        }
    }

    /**
     * Reads the fill back from the fill properties of a drawing object.
     */
    public void loadFrom(ShapeProperties properties)
    {
        if (properties.has(FILL_FLAGS))
            setVisible(properties.getInt(FILL_FLAGS) != 0);
        if (properties.has(FILL_OPACITY))
            setOpacity(properties.getInt(FILL_OPACITY) / 65536.0);
        int type = properties.has(FILL_TYPE) ? properties.getInt(FILL_TYPE) : TYPE_SOLID;
        if (properties.has(FILL_COLOR))
            setForeground(new RGBColor(properties.getInt(FILL_COLOR)));
        if (properties.has(FILL_BACK_COLOR))
            setBackground(new RGBColor(properties.getInt(FILL_BACK_COLOR)));
        if (type == TYPE_PATTERN)
            readPattern(properties);
        else if (type >= 4)
        {
            int angle = properties.has(FILL_ANGLE) ? properties.getInt(FILL_ANGLE) >> 16 : 0;
            setGradient(Stops.TWO_COLORS, Shape.HORIZONTAL, null, angle);
        }
    }

    /**
     * Picks a pattern of the book's pattern pictures.
     */
    protected void selectPattern(FillKey.Pattern selected)
    {
        pattern = selected;
        setProperty(FILL_PROPERTY, true);
    }

    /**
     * Reads the pattern of a pattern fill: the fill's own pattern index, when it gives one.
     */
    protected void readPattern(ShapeProperties properties)
    {
        int index = properties.has((short) 0x187) ? properties.getInt((short) 0x187) : 0;
        pattern = patterns[Math.max(0, Math.min(patterns.length - 1, index))];
    }

    /**
     * Writes the pattern index of a pattern fill.
     */
    protected void writePattern(ShapeProperties properties)
    {
        properties.setInt((short) 0x187, pattern.getCode());
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        ShapeFillFormat other = (ShapeFillFormat) source;
        visible = other.visible;
        pattern = other.pattern;
        foreground = new RGBColor(other.foreground);
        background = new RGBColor(other.background);
        opacity = other.opacity;
        explicit = other.explicit;
        gradientStops = other.gradientStops;
        gradientShape = other.gradientShape;
        colorSpace = other.colorSpace;
        gradientAngle = other.gradientAngle;
        gradientForeColor = other.gradientForeColor;
        gradientBackColor = other.gradientBackColor;
    }

    // the chart API's names of gradient settings

    public static ExcelGradientStyle toGradientStyle(Shape shape)
    {
        return shape == null ? ExcelGradientStyle.Horizontal : ExcelGradientStyle.values()[shape.ordinal()];
    }

    public static ColorMode toColorMode(Stops stops)
    {
        if (stops == null)
            return ColorMode.TwoColor;
        switch (stops)
        {
            case ONE_COLOR:
                return ColorMode.OneColor;
            case PRESET:
                return ColorMode.Preset;
            default:
                return ColorMode.TwoColor;
        }
    }

    /**
     * The variant of a shading by its angle: one variant for each quarter turn.
     */
    public static ShadingVariant toShadingVariant(int angle)
    {
        return ShadingVariant.values()[(((angle % 360) + 360) % 360) / 90];
    }
}
