package com.selnotia.sheet;

import com.selnotia.core.CellNumberFormat;
import com.selnotia.format.ColorRecord;

/**
 * A differential format (dxf): the parts of a cell format that a conditional format, a table
 * style element or a pivot area lays over the cell's own format. Each property comes with a flag
 * that says whether the format sets it; properties not set leave the cell's value in place.
 */
public class TableStyleEntry {

    /** Line styles and colors of the edges a differential format sets. */
    public static class Borders {
        public byte leftStyle, rightStyle, topStyle, bottomStyle, verticalStyle, horizontalStyle;
        public ColorRecord leftColor, rightColor, topColor, bottomColor, verticalColor, horizontalColor;
    }

    /** the sheet the format was read for */
    public final SheetModel sheet;

    public boolean fontSet, fontStyleSet, boldSet, italicSet, underlineSet, strikeSet, colorSet;
    public boolean bold, italic, strike;
    public short underline;
    public ColorRecord fontColor;

    public boolean fillSet, patternSet, fgColorSet, bgColorSet;
    public byte pattern;
    public ColorRecord fgColor, bgColor;

    public boolean borderSet, leftSet, rightSet, topSet, bottomSet, verticalBorderSet, horizontalBorderSet;
    private final Borders borders = new Borders();

    public boolean alignmentSet, horizontalSet, verticalSet, wrapSet, rotationSet, indentSet, readingOrderSet,
            shrinkToFitSet;
    public int horizontal, vertical, indent, shrinkToFit;
    public boolean wrap;
    public short rotation, readingOrder;

    public boolean numFmtSet;
    public com.selnotia.util.NumberFormat numFmt;

    public TableStyleEntry(SheetModel sheet) {
        this.sheet = sheet;
    }

    public Borders getBorderInfo() {
        return borders;
    }

    public void setFontSet(boolean set) { fontSet = set; }
    public void setFontStyleSet(boolean set) { fontStyleSet = set; }
    public void setBold(boolean value) { bold = value; }
    public void setBoldSet(boolean set) { boldSet = set; }
    public void setItalic(boolean value) { italic = value; }
    public void setItalicSet(boolean set) { italicSet = set; }
    public void setUnderline(short value) { underline = value; }
    public void setUnderlineSet(boolean set) { underlineSet = set; }
    public void setStrike(boolean value) { strike = value; }
    public void setStrikeSet(boolean set) { strikeSet = set; }
    public void setFontColor(ColorRecord color) { fontColor = color; }
    public void setColorSet(boolean set) { colorSet = set; }

    public void setFillSet(boolean set) { fillSet = set; }
    public void setPatternSet(boolean set) { patternSet = set; }
    public void setPattern(byte value) { pattern = value; }
    public byte getPattern() { return pattern; }
    public void setFgColor(ColorRecord color) { fgColor = color; }
    public void setFgColorSet(boolean set) { fgColorSet = set; }
    public void setBgColor(ColorRecord color) { bgColor = color; }
    public void setBgColorSet(boolean set) { bgColorSet = set; }

    public void setBorderSet(boolean set) { borderSet = set; }
    public void setLeftSet(boolean set) { leftSet = set; }
    public void setRightSet(boolean set) { rightSet = set; }
    public void setTopSet(boolean set) { topSet = set; }
    public void setBottomSet(boolean set) { bottomSet = set; }
    public void setVerticalBorderSet(boolean set) { verticalBorderSet = set; }
    public void setHorizontalBorderSet(boolean set) { horizontalBorderSet = set; }

    public void setAlignmentSet(boolean set) { alignmentSet = set; }
    public void setHorizontal(int value) { horizontal = value; }
    public void setHorizontalSet(boolean set) { horizontalSet = set; }
    public void setVertical(int value) { vertical = value; }
    public void setVerticalSet(boolean set) { verticalSet = set; }
    public void setWrap(boolean value) { wrap = value; }
    public void setWrapSet(boolean set) { wrapSet = set; }
    public void setRotation(short value) { rotation = value; }
    public void setRotationSet(boolean set) { rotationSet = set; }
    public void setIndent(int value) { indent = value; }
    public void setIndentSet(boolean set) { indentSet = set; }
    public void setReadingOrder(short value) { readingOrder = value; }
    public void setReadingOrderSet(boolean set) { readingOrderSet = set; }
    public void setShrinkToFit(int value) { shrinkToFit = value; }
    public void setShrinkToFitSet(boolean set) { shrinkToFitSet = set; }

    public void setNumFmt(com.selnotia.util.NumberFormat format) { numFmt = format; }

    public void setNumFmtSet(boolean set) { numFmtSet = set; }

    /**
     * Takes the settings of a format made through the API (RangeStyle): each group of settings
     * the format sets is set here, the others are left as they are.
     */
    public void setStyle(com.selnotia.biff.StyleFormat style) {
        if (style.isSet(com.selnotia.biff.StyleFormat.FONT)) {
            fontSet = fontStyleSet = boldSet = italicSet = underlineSet = strikeSet = colorSet = true;
            bold = style.isFontBold();
            italic = style.isFontItalic();
            strike = style.isFontStrikeout();
            underline = style.getFontFormat().getUnderline().getCode();
            fontColor = style.getFontColor();
        }
        if (style.isSet(com.selnotia.biff.StyleFormat.PATTERN)) {
            fillSet = patternSet = fgColorSet = bgColorSet = true;
            pattern = (byte) style.getPattern();
            fgColor = style.getPatternFG();
            bgColor = style.getPatternBG();
        }
        if (style.isSet(com.selnotia.biff.StyleFormat.BORDER)) {
            borderSet = leftSet = rightSet = topSet = bottomSet = verticalBorderSet = horizontalBorderSet = true;
            borders.leftStyle = (byte) style.getLeftBorder();
            borders.rightStyle = (byte) style.getRightBorder();
            borders.topStyle = (byte) style.getTopBorder();
            borders.bottomStyle = (byte) style.getBottomBorder();
            borders.verticalStyle = (byte) style.getVerticalInsideBorder();
            borders.horizontalStyle = (byte) style.getHorizontalInsideBorder();
            borders.leftColor = color(style.getLeftBorderColor());
            borders.rightColor = color(style.getRightBorderColor());
            borders.topColor = color(style.getTopBorderColor());
            borders.bottomColor = color(style.getBottomBorderColor());
            borders.verticalColor = color(style.getVerticalInsideBorderColor());
            borders.horizontalColor = color(style.getHorizontalInsideBorderColor());
        }
        if (style.isSet(com.selnotia.biff.StyleFormat.ALIGNMENT)) {
            alignmentSet = horizontalSet = verticalSet = wrapSet = rotationSet = indentSet = shrinkToFitSet = true;
            horizontal = style.getHorizontalAlignment();
            vertical = style.getVerticalAlignment();
            wrap = style.isWordWrap();
            rotation = style.getOrientation();
            indent = style.getAlignmentFormat().getIndent();
            shrinkToFit = style.getAlignmentFormat().isShrinkToFit() ? 1 : 0;
        }
        if (style.isSet(com.selnotia.biff.StyleFormat.NUMBER)) {
            numFmtSet = true;
            numFmt = style.getNumberFormat();
        }
    }

    public void setFormat(com.selnotia.biff.StyleFormat style) {
        setStyle(style);
    }

    /** 0 when other sets the same settings to the same values, 1 otherwise. */
    public int compare(TableStyleEntry other) {
        if (other == null)
            return 1;
        if (fontSet != other.fontSet || boldSet != other.boldSet || italicSet != other.italicSet
                || underlineSet != other.underlineSet || strikeSet != other.strikeSet || colorSet != other.colorSet
                || bold != other.bold || italic != other.italic || strike != other.strike || underline != other.underline
                || !same(fontColor, other.fontColor))
            return 1;
        if (fillSet != other.fillSet || patternSet != other.patternSet || pattern != other.pattern
                || !same(fgColor, other.fgColor) || !same(bgColor, other.bgColor))
            return 1;
        Borders a = getBorderInfo(), b = other.getBorderInfo();
        if (borderSet != other.borderSet || a.leftStyle != b.leftStyle || a.rightStyle != b.rightStyle
                || a.topStyle != b.topStyle || a.bottomStyle != b.bottomStyle || a.verticalStyle != b.verticalStyle
                || a.horizontalStyle != b.horizontalStyle || !same(a.leftColor, b.leftColor)
                || !same(a.rightColor, b.rightColor) || !same(a.topColor, b.topColor)
                || !same(a.bottomColor, b.bottomColor) || !same(a.verticalColor, b.verticalColor)
                || !same(a.horizontalColor, b.horizontalColor))
            return 1;
        if (alignmentSet != other.alignmentSet || horizontal != other.horizontal || vertical != other.vertical
                || wrap != other.wrap || rotation != other.rotation || indent != other.indent
                || shrinkToFit != other.shrinkToFit || readingOrder != other.readingOrder)
            return 1;
        if (numFmtSet != other.numFmtSet || (numFmt == null ? other.numFmt != null
                : other.numFmt == null || !numFmt.getFormatString().equals(other.numFmt.getFormatString())))
            return 1;
        return 0;
    }

    private static boolean same(ColorRecord a, ColorRecord b) {
        return a == null ? b == null : a.sameAs(b);
    }

    /** An RGB color with the palette slot of the book nearest it. */
    private ColorRecord color(int rgb) {
        return new ColorRecord(rgb, sheet != null ? sheet.getBook().getPalette().findColor(rgb, 8) : 8);
    }
}
