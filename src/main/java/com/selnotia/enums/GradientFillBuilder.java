/*
 * Turns a set of fill choices (fill type, style, shading variant, color mode, preset, colors and
 * alpha) into two outputs: applyFill writes numbered shape properties into a ShapeProperties, and
 * buildGradient produces a GradientFill whose stops, angle, fill-to rectangle and path type are
 * later serialized. Each property value starts as a four-byte array, which bytesToInt packs
 * little-endian into an int before setExtendedProperty stores it under a short id. The byte tables
 * and rectangles are static but are filled by the constructor, so the helpers that read them need
 * at least one instance to have been constructed.
 */
package com.selnotia.enums;

import com.selnotia.draw.DirtyRect;
import com.selnotia.picture.ShapeProperties;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.Map;

public class GradientFillBuilder {
    // the shared static tables are (re)initialized by every new instance
    public GradientFillBuilder() {
        angleBytesA = new byte[] { 100, 0, 0, 0 };
        angleBytesB = new byte[] { -50, -1, -1, -1 };
        angleBytesC = new byte[] { 50, 0, 0, 0 };
        angleBytesE = new byte[] { 0, -128, 0, 0 };
        angleBytesD = new byte[] { 0, 0, 1, 0 };
        // Returned as the same shared instance for every From_Center gradient, so changing its
        // fields affects all of them.
        defaultFillRect = new DirtyRect(50000, 50000, 50000, 50000);
        // tileRectFor picks one of these four by ShadingVariant.getIndex(), so their order must
        // follow the variant indices, and an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        cornerRects = new DirtyRect[] {
                new DirtyRect(0, 0, 100000, 100000),
                new DirtyRect(100000, 0, 0, 100000),
                new DirtyRect(0, 100000, 100000, 0),
                new DirtyRect(100000, 100000, 0, 0) };
    }

    /**
     * Returns early when the type is unchanged, so calling it again with the same type keeps a
     * previously chosen texture or shading variant instead of resetting it to the defaults below.
     */
    public void setFillType(FillType fillType) {
        if (this.fillType == fillType)
            return;
        if (fillType == FillType.Picture)
            ;
        if (fillType == FillType.Texture)
            texture = TextureType.Papyrus;
        if (fillType == FillType.Gradient)
            shadingVariant = ShadingVariant.ShadingVariants_1;
        this.fillType = fillType;
        refresh();
    }

    private void refresh() {
    }

    private void reset() {
    }

    /**
     * Also forces the color mode to Preset, which routes buildGradient to createPresetGradient and
     * makes applyFill end with applyPreset.
     */
    public void setPreset(GradientPresetId preset) {
        reset();
        this.colorMode = ColorMode.Preset;
        this.preset = preset;
        refresh();
    }

    public void setGradientStyle(ExcelGradientStyle gradientStyle) {
        reset();
        this.style = gradientStyle;
        refresh();
    }

    public void setColorMode(ColorMode mode) {
        reset();
        this.colorMode = mode;
        refresh();
    }

    /**
     * The variant is stored for every style; applyDirection, the tile helpers and buildGradient
     * all read it later.
     */
    public void setShadingVariant(ShadingVariant variant) {
        reset();
        boolean isVariant34 = (variant == ShadingVariant.ShadingVariants_3 || variant == ShadingVariant.ShadingVariants_4);
        if (this.style == ExcelGradientStyle.From_Center && isVariant34);
        this.shadingVariant = variant;
        refresh();
    }

    public void setStartColor(Color color) {
        this.startColor = color;
    }

    public void setEndColor(Color color) {
        this.endColor = color;
    }

    /**
     * The same ShapeProperties flows through each step in a fixed order: direction, one-color
     * settings, rotation for every style but Horizontal, then preset settings, each writing into
     * it in place before returning it.
     */
    public ShapeProperties applyFill(ShapeProperties shapeProperties) {
        shapeProperties = applyDirection(shapeProperties);
        shapeProperties = applyOneColor(shapeProperties);
        if (this.style != ExcelGradientStyle.Horizontal)
            shapeProperties = applyRotation(shapeProperties);
        if (this.colorMode == ColorMode.Preset)
            shapeProperties = applyPreset(shapeProperties);
        return shapeProperties;
    }

    /**
     * From_Corner and From_Center delegate to the tile helpers. For the other styles, variants
     * indexed below ShadingVariants_3 write angleBytesA only for Diagonl_Down with variant 2, or
     * for another style with any variant but 2. shadingVariant must be non-null here, since
     * getIndex is called on it.
     */
    private ShapeProperties applyDirection(ShapeProperties shapeProperties) {
        if (this.style == ExcelGradientStyle.From_Corner)
            return applyCornerTiles(shapeProperties);
        if (this.style == ExcelGradientStyle.From_Center)
            return applyCenterTiles(shapeProperties);
        if (this.shadingVariant.getIndex() < ShadingVariant.ShadingVariants_3.getIndex()) {
            boolean writeFillType = (this.style == ExcelGradientStyle.Diagonl_Down) ? (
                    (this.shadingVariant == ShadingVariant.ShadingVariants_2)) : (
                    (this.shadingVariant != ShadingVariant.ShadingVariants_2));
            if (writeFillType)
                setBytesProperty(shapeProperties, this.propFillType, angleBytesA);
            return shapeProperties;
        }
        // Example: Vertical with ShadingVariants_4 fails this test and writes angleBytesC, while
        // Horizontal with ShadingVariants_4 passes it and writes angleBytesB.
        boolean useAngleBytesB = (this.style == ExcelGradientStyle.Horizontal) ? (
                (this.shadingVariant != ShadingVariant.ShadingVariants_3)) : (
                (this.shadingVariant == ShadingVariant.ShadingVariants_3));
        if (useAngleBytesB) {
            setBytesProperty(shapeProperties, this.propFillType, angleBytesB);
            return shapeProperties;
        }
        setBytesProperty(shapeProperties, this.propFillType, angleBytesC);
        return shapeProperties;
    }

    private ShapeProperties applyOneColor(ShapeProperties shapeProperties) {
        // Only the OneColor mode writes anything here: a fixed value under propColorMode, followed
        // by the alpha property.
        if (this.colorMode == ColorMode.OneColor) {
            setIntProperty(shapeProperties, this.propColorMode, 1073741835);
            applyAlpha(shapeProperties);
        }
        return shapeProperties;
    }

    private ShapeProperties applyRotation(ShapeProperties shapeProperties) {
        // Only the third byte varies with the style. Vertical, From_Corner and From_Center hit the
        // default branch and write no angle property, and a null style makes the switch throw
        // NullPointerException.
        byte[] bytesA = { 0, 0, 0, -1 };
        switch (this.style) {
            case Horizontal:
                bytesA[2] = -90;
                break;
            case Diagonl_Down:
                bytesA[2] = 121;
                break;
            case Diagonl_Up:
                bytesA[2] = -45;
                break;
            default:
                return shapeProperties;
        }
        setBytesProperty(shapeProperties, this.propAngle, bytesA);
        return shapeProperties;
    }

    private ShapeProperties applyAlpha(ShapeProperties shapeProperties) {
        byte[] bytesA = { -16, 1, 0, 16 };
        double currentAlpha = this.alpha;
        // Alpha values of 0.5 and above set the second byte to 2 and are mirrored to 1 - alpha, so
        // the scaled value stays within 0 to 255 for alpha in 0 to 1. Example: alpha 0.25 gives
        // 0.25 * 510 = 127.5, truncated to 127, with the second byte left at 1; alpha 0.75 gives
        // the same 127 with the second byte 2.
        if (currentAlpha >= 0.5D) {
            bytesA[1] = 2;
            currentAlpha = 1.0D - currentAlpha;
        }
        // Values above 127 wrap to negative bytes in the cast, and bytesToInt masks them back to
        // the same unsigned bits.
        bytesA[2] = (byte)(int)(currentAlpha * 255.0D * 2.0D);
        setBytesProperty(shapeProperties, this.propAlphaMod, bytesA);
        return shapeProperties;
    }

    private ShapeProperties applyPreset(ShapeProperties shapeProperties) {
        // With a null blob, setExtendedProperty stores only the int 0 under propPictureFlag.
        setExtendedProperty(shapeProperties, this.propPictureFlag, 0, (byte[])null, true);
        setIntProperty(shapeProperties, this.propColorMode, 0);
        return shapeProperties;
    }

    private ShapeProperties applyCornerTiles(ShapeProperties shapeProperties) {
        // angleBytesA is written for every variant. ShadingVariants_2 adds the left and right
        // tiles, ShadingVariants_3 the top and bottom tiles, and ShadingVariants_4 all four, each
        // with angleBytesD.
        setBytesProperty(shapeProperties, this.propFillType, angleBytesA);
        if (this.shadingVariant == ShadingVariant.ShadingVariants_1)
            return shapeProperties;
        if (this.shadingVariant == ShadingVariant.ShadingVariants_2 || this.shadingVariant == ShadingVariant.ShadingVariants_4)
            setBytesProperty(shapeProperties, this.propLeftTile, angleBytesD);
        if (this.shadingVariant == ShadingVariant.ShadingVariants_3 || this.shadingVariant == ShadingVariant.ShadingVariants_4)
            setBytesProperty(shapeProperties, this.propTopTile, angleBytesD);
        if (this.shadingVariant == ShadingVariant.ShadingVariants_2 || this.shadingVariant == ShadingVariant.ShadingVariants_4)
            setBytesProperty(shapeProperties, this.propRightTile, angleBytesD);
        if (this.shadingVariant == ShadingVariant.ShadingVariants_3 || this.shadingVariant == ShadingVariant.ShadingVariants_4)
            setBytesProperty(shapeProperties, this.propBottomTile, angleBytesD);
        return shapeProperties;
    }

    /**
     * Property ids are cast to short when passed to ShapeProperties, so each must fit in a short.
     */
    private int propAngle = 395;

    private int propFillType = 396;

    private int propLeftTile = 397;

    private int propTopTile = 398;

    private int propRightTile = 399;

    private int propBottomTile = 400;

    private int propColorMode = 412;

    private int propPictureFlag = 407;

    private int propAlphaMod = 387;

    private ShapeProperties applyCenterTiles(ShapeProperties shapeProperties) {
        // Only ShadingVariants_1 writes the fill-type property, while all four tile properties get
        // angleBytesE for every variant.
        if (this.shadingVariant == ShadingVariant.ShadingVariants_1)
            setBytesProperty(shapeProperties, this.propFillType, angleBytesA);
        setBytesProperty(shapeProperties, this.propLeftTile, angleBytesE);
        setBytesProperty(shapeProperties, this.propTopTile, angleBytesE);
        setBytesProperty(shapeProperties, this.propRightTile, angleBytesE);
        setBytesProperty(shapeProperties, this.propBottomTile, angleBytesE);
        return shapeProperties;
    }

    public static void setIntProperty(ShapeProperties shapeProperties, int id, int data) {
        // Passes the int straight through with no blob, so only setInt is called.
        setExtendedProperty(shapeProperties, id, data, (byte[])null, false);
    }

    public static void setBytesProperty(ShapeProperties shapeProperties, int id, byte[] data) {
        // Packs the leading bytes into an int and stores it with no blob.
        setBlobProperty(shapeProperties, id, data, (byte[])null, false);
    }

    public static void setBlobProperty(ShapeProperties shapeProperties, int id, byte[] bytes, byte[] blobData, boolean complex) {
        setExtendedProperty(shapeProperties, id, bytesToInt(bytes, 0), blobData, complex);
    }

    // little-endian; only the first four bytes are read
    private static int bytesToInt(byte[] buffer, int offset) {
        // Byte 3 needs no mask because its sign-extended high bits are shifted out. Example: {1,
        // 2, 3, 4} packs to 0x04030201.
        return (0xFF & buffer[0]) | (0xFF & buffer[1]) << 8 | (0xFF & buffer[2]) << 16 | buffer[3] << 24;
    }

    public static void setExtendedProperty(ShapeProperties shapeProperties, int id, int data, byte[] blobData, boolean complex) {
        // The int value is written first. With a blob, the same id is then overwritten with the
        // blob length, and a buffer of that length is allocated, filled and handed back through
        // commit, in that order.
        shapeProperties.setInt((short)id, data);
        if (blobData != null) {
            shapeProperties.setInt((short)id, blobData.length);
            ByteBuffer byteBuffer = shapeProperties.allocate((short)id, blobData.length);
            byteBuffer.put(blobData);
            shapeProperties.commit((short)id, byteBuffer);
        }
    }

    private static byte[] angleBytesA;

    private static byte[] angleBytesB;

    private static byte[] angleBytesC;

    private static byte[] angleBytesD;

    private static byte[] angleBytesE;

    private static void loadPresets() {

    }

    private static Map<GradientPresetId, byte[]> presetData;

    public static byte[] getPresetBytes(GradientPresetId presetId) {
        // Presets are loaded lazily on the first lookup; a preset id absent from the map yields
        // null.
        if (presetData == null)
            loadPresets();
        return presetData.get(presetId);
    }

    public static GradientFill createPresetGradient(GradientPresetId presetId) {
        // The preset's bytes are parsed through the GradientFill byte-array constructor.
        return new GradientFill(getPresetBytes(presetId));
    }

    public static DirtyRect defaultFillRect;

    public GradientFill buildGradient() {
        GradientFill gradientFill = null;
        // Any fill type other than Gradient returns null, and so does a call made before a fill
        // type is set.
        if (this.fillType == FillType.Gradient) {
            if (this.colorMode == ColorMode.Preset) {
                gradientFill = createPresetGradient(this.preset);
            } else if (this.colorMode == ColorMode.OneColor) {
                // OneColor uses startColor for both stops, at positions 0 and 100000; only the end
                // stop carries an alpha pair.
                gradientFill = new GradientFill();
                gradientFill.addStop(new GradientStop(this.startColor, 0, 100000));
                byte alphaByte = (byte)(int)(this.alpha * 255.0D);
                int alphaEnd = -1;
                int alphaStart = -1;
                // Example: alpha 0.4 gives alphaByte 102 and alphaEnd 102 * 100000 / 255 = 40000.
                if (alphaByte <= 127)
                    alphaEnd = alphaByte * 100000 / 255;
                if (alphaByte > 127)
                    alphaStart = (255 - alphaByte) * 100000 / 255;
                // Exactly one of alphaStart and alphaEnd is set; the other stays -1.
                gradientFill.addStop(new GradientStop(this.startColor, 100000, 100000, alphaStart, alphaEnd));
            } else if (this.colorMode == ColorMode.TwoColor) {
                gradientFill = new GradientFill();
                gradientFill.addStop(new GradientStop(this.startColor, 0, 100000));
                gradientFill.addStop(new GradientStop(this.endColor, 100000, 100000));
            }
            // Inversion runs before splitting, and the order matters. Example: TwoColor Horizontal
            // with ShadingVariants_4 first becomes end at 0 and start at 100000, then splits into
            // end at 0, start at 50000 and end at 100000.
            if (shouldInvert(this.style, this.shadingVariant))
                gradientFill.reverseStops();
            if (shouldReverse(this.style, this.shadingVariant))
                gradientFill.splitStops();
            // The rectangular styles get angle -1, which is never emitted, because the writer
            // writes an angle only for the Liniar path type.
            gradientFill.setAngle(angleForStyle(this.style));
            gradientFill.setFillToRect(tileRectFor(this.style, this.shadingVariant));
            gradientFill.setPathType(pathTypeFor(this.style));
        }
        return gradientFill;
    }

    /**
     * Most styles invert for variants 2 and 4, Diagonl_Up inverts for variants 1 and 4 instead,
     * and From_Center never inverts.
     */
    private static boolean shouldInvert(ExcelGradientStyle style, ShadingVariant shadingVariant) {
        switch (style) {
            case Horizontal:
            case Diagonl_Down:
            case Vertical:
            case From_Corner:
                return isRightVariant(shadingVariant);
            case Diagonl_Up:
                return isTopVariant(shadingVariant);
            case From_Center:
                return false;
        }
        return false;
    }

    /**
     * Every style except From_Center splits the stops for variants 3 and 4, giving a gradient
     * mirrored about the middle position.
     */
    private static boolean shouldReverse(ExcelGradientStyle style, ShadingVariant shadingVariant) {
        switch (style) {
            case Horizontal:
            case Diagonl_Down:
            case Diagonl_Up:
            case Vertical:
            case From_Corner:
                return isBottomVariant(shadingVariant);
            case From_Center:
                return false;
        }
        return false;
    }

    private static boolean isBottomVariant(ShadingVariant variant) {
        return (variant == ShadingVariant.ShadingVariants_3 || variant == ShadingVariant.ShadingVariants_4);
    }

    private static boolean isRightVariant(ShadingVariant variant) {
        return (variant == ShadingVariant.ShadingVariants_2 || variant == ShadingVariant.ShadingVariants_4);
    }

    private static boolean isTopVariant(ShadingVariant variant) {
        return (variant == ShadingVariant.ShadingVariants_1 || variant == ShadingVariant.ShadingVariants_4);
    }

    private static int angleForStyle(ExcelGradientStyle style) {
        switch (style) {
            case Horizontal:
                return 0;
            case Diagonl_Down:
                return 2700000;
            case Diagonl_Up:
                return 18900000;
            case Vertical:
                return 5400000;
        }
        return -1;
    }

    private static DirtyRect tileRectFor(ExcelGradientStyle style, ShadingVariant variant) {
        // From_Corner returns the shared cornerRects entry and From_Center the shared
        // defaultFillRect, not copies, so a caller that edits the result changes it for every
        // later gradient; the other styles get a fresh DirtyRect.
        DirtyRect dirtyRect = new DirtyRect();
        if (style == ExcelGradientStyle.From_Corner)
            return cornerRects[variant.getIndex()];
        if (style == ExcelGradientStyle.From_Center)
            dirtyRect = defaultFillRect;
        return dirtyRect;
    }

    public static DirtyRect[] cornerRects;

    private static GradientPathType pathTypeFor(ExcelGradientStyle style) {
        // Linear styles map to Liniar and the two tiled styles to Rect; a null style throws in the
        // switch, and anything else returns null.
        switch (style) {
            case Horizontal:
            case Diagonl_Down:
            case Diagonl_Up:
            case Vertical:
                return GradientPathType.Liniar;
            case From_Corner:
            case From_Center:
                return GradientPathType.Rect;
        }
        return null;
    }

    protected FillType fillType;

    private TextureType texture;

    /**
     * Compared against ShadingVariants_1 to _4 throughout, and used through getIndex as an index
     * into cornerRects.
     */
    private ShadingVariant shadingVariant;

    private ColorMode colorMode;

    private GradientPresetId preset;

    private ExcelGradientStyle style;

    private Color startColor;

    private Color endColor;

    /**
     * Read as a fraction scaled by 255, both by applyAlpha and by the OneColor branch of
     * buildGradient.
     */
    private double alpha;
}
