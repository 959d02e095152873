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
}
