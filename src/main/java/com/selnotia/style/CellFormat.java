package com.selnotia.style;

import com.selnotia.biff.chart.ChartStyle;

/**
 * A differential format by its parts, as the style properties read it: number format, font,
 * alignment, borders, fill and protection, each value null where the format leaves it unset.
 */
public class CellFormat {
    public final ChartStyle.NumberFormat numberFormat;
    public final FontFormat font = new FontFormat();
    public final AlignmentFormat alignment = new AlignmentFormat();
    public final BorderFormat border = new BorderFormat();
    public final FillFormat fill = new FillFormat();
    public final ProtectionFormat protection = new ProtectionFormat();

    /** The parts of the format the writer made of a differential format. */
    public CellFormat( ChartStyle style ) {
        numberFormat = style.numberFormat;
        font.name = style.font.name;
        font.color = style.font.color;
        ExtendedFormat a = font.attributes;
        a.sizeTwips = style.font.style.sizeTwips;
        a.protection.locked = style.font.style.effects.italic;
        a.protection.hidden = style.font.style.effects.strikeout;
        a.bold = style.font.style.bold;
        a.underline = style.font.style.underline;
        alignment.horizontal = style.alignment.horizontal;
        alignment.wrap = style.alignment.wrap;
        alignment.vertical = style.alignment.vertical;
        alignment.rotation = style.alignment.rotation;
        alignment.absoluteIndent = style.alignment.indent == null ? null : Short.valueOf( style.alignment.indent.shortValue() );
        alignment.shrinkToFit = style.alignment.shrink;
        alignment.readingOrder = style.alignment.readingOrder;
        alignment.relativeIndent = style.alignment.relativeIndent == null ? null : Short.valueOf( style.alignment.relativeIndent.shortValue() );
        ChartStyle.Border b = style.border;
        border.leftStyle = b.leftStyle;
        border.rightStyle = b.rightStyle;
        border.topStyle = b.topStyle;
        border.bottomStyle = b.bottomStyle;
        border.diagonalStyle = b.diagonalStyle;
        border.leftColor = b.leftColor;
        border.rightColor = b.rightColor;
        border.topColor = b.topColor;
        border.bottomColor = b.bottomColor;
        border.diagonalColor = b.diagonalColor;
        border.diagonalUp = b.diagonalUp;
        border.diagonalDown = b.diagonalDown;
        fill.pattern = style.fill.pattern;
        fill.foregroundColor = style.fill.foreground;
        fill.backgroundColor = style.fill.background;
        protection.locked = style.protection.locked;
        protection.hidden = style.protection.hidden;
    }
}
