/*
 * Holds a buffered, editable view of one Xf record's settings, grouped into number format, font,
 * alignment, border, fill and option fields. fromRecord reads an XfRecord into these fields and
 * toRecord builds a new XfRecord from them. In each group a master flag says whether the group is
 * present, and per-item flags say which values apply. Both conversions run while the owning
 * BiffBook is locked and release it afterwards. copyFrom and equals let the surrounding array
 * machinery duplicate states and compare them.
 */
package com.selnotia.biff;

import com.selnotia.draw.RGBColor;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.XlsException;

/**
 * This class represents a logical view into an Xf record, and buffers changes
 * to it
 */
public class FormatState extends AbstractArray {

    //passed into in constructor;
    private final transient SheetData workbook;
    //direct access
    private final com.selnotia.draw.BorderSet borders = new com.selnotia.draw.BorderSet();

    //xf specific
    private boolean visible;
    /**
     * Master flag for the alignment group: toRecord writes alignment only when it is set, and
     * fromRecord sets it to the OR of wrapText, shrink, rotated and merged.
     */
    private boolean autoSize;
    private boolean wrapText;
    private boolean shrink;
    private boolean rotated;
    private boolean merged;
    private boolean hasBorder;
    private boolean justified;
    private boolean indented;
    private boolean frozen;
    private int leftIndent;
    private int rightIndent;
    private boolean locked;
    private int topIndent;
    private int bottomIndent;
    private int depth;
    private boolean gradient;
    private boolean fillVisible;
    private boolean italic;
    /**
     * Written to the record only when fillVisible is set, which fromRecord does exactly when the
     * record's format is non-null.
     */
    private FormatWriter numberFormat;

    /**
     * create and initialize a new FormatState
     */
    public FormatState(SheetData workbook) {
        this.workbook = workbook;
    }

    /**
     * returns a new instance of this array, for use in a new sheet
     */
    @Override
    public Copyable2 newInstance(CopyInfo copyinfo) {
        // Copying to another sheet binds the new state to the context's target; without a target
        // it stays on this state's SheetData. A CopyInfo that is not a CopyContext throws
        // ClassCastException here.
        CopyContext context = (CopyContext) copyinfo;
        return new FormatState(context.hasTarget() ? context.getTarget() : workbook);
    }

    /**
     * copies the content of the given constraint to this one
     */
    @Override
    public void copy(Constraint constraint, CopyInfo copyinfo) {
        // Any constraint that is not a FormatState fails this cast with ClassCastException.
        copyFrom((FormatState) constraint);
    }

    /**
     * copies the content of the given constraint to this one
     */
    public void copyFrom(FormatState from) {
        // font and the two colors are shared by reference. borders is final, so its content is
        // copied into the existing set. Not copied: justified, indented, frozen, depth and gradient.
        this.shadow = from.shadow;
        this.strike = from.strike;
        this.superscript = from.superscript;
        this.outline = from.outline;
        this.fitToPage = from.fitToPage;
        this.emphasis = from.emphasis;
        this.printGridlines = from.printGridlines;
        this.lockedCells = from.lockedCells;
        this.printHeaders = from.printHeaders;
        this.pattern = from.pattern;
        this.subscript = from.subscript;
        this.font = from.font;
        this.wrapLines = from.wrapLines;
        this.rightToLeft = from.rightToLeft;
        this.vertical = from.vertical;
        this.horizontal = from.horizontal;
        this.asian = from.asian;
        this.kerning = from.kerning;
        this.justifyDistributed = from.justifyDistributed;
        this.borders.copyFrom(from.borders);
        this.aligned = from.aligned;
        this.smallCaps = from.smallCaps;
        this.allCaps = from.allCaps;
        this.doubleStrike = from.doubleStrike;
        this.borderStyle = from.borderStyle;
        this.foregroundColor = from.foregroundColor;
        this.backgroundColor = from.backgroundColor;
        this.merged = from.merged;
        this.topIndent = from.topIndent;
        this.hasBorder = from.hasBorder;
        this.bottomIndent = from.bottomIndent;
        this.rotated = from.rotated;
        this.locked = from.locked;
        this.autoSize = from.autoSize;
        this.wrapText = from.wrapText;
        this.leftIndent = from.leftIndent;
        this.shrink = from.shrink;
        this.rightIndent = from.rightIndent;
        this.fillVisible = from.fillVisible;
        this.italic = from.italic;
        this.numberFormat = from.numberFormat;
        this.visible = from.visible;
        this.hyperlinked = from.hyperlinked;
        this.precision = from.precision;
        this.linked = from.linked;
        this.printed = from.printed;
        this.autoFilter = from.autoFilter;
        this.hasStyle = from.hasStyle;
        this.clipped = from.clipped;
    }

    /**
     * tests if two constraints are the same
     */
    @Override
    public boolean equals(Constraint constraint) {
        // A null argument also fails instanceof and yields false.
        if (!(constraint instanceof FormatState)) {
            return false;
        }
        FormatState other = (FormatState) constraint;
        // Covers only the font, border and fill groups plus the border set. The xf-specific
        // fields, hyperlinked, precision and the linked, printed, autoFilter, hasStyle and clipped
        // fields are ignored, so two states differing only in, say, visible compare equal. This
        // side's font and both colors are dereferenced, so they must be non-null.
        return this.shadow == other.shadow
                && this.strike == other.strike
                && this.superscript == other.superscript
                && this.outline == other.outline
                && this.fitToPage == other.fitToPage
                && this.emphasis == other.emphasis
                && this.printGridlines == other.printGridlines
                && this.lockedCells == other.lockedCells
                && this.printHeaders == other.printHeaders
                && this.pattern == other.pattern
                && this.subscript == other.subscript
                && font.sameAs(other.font) == true
                && this.wrapLines == other.wrapLines
                && this.rightToLeft == other.rightToLeft
                && this.vertical == other.vertical
                && this.horizontal == other.horizontal
                && this.asian == other.asian
                && this.kerning == other.kerning
                && this.justifyDistributed == other.justifyDistributed
                && borders.sameAs(other.borders) == true
                && this.aligned == other.aligned
                && this.smallCaps == other.smallCaps
                && this.allCaps == other.allCaps
                && this.doubleStrike == other.doubleStrike
                && this.borderStyle == other.borderStyle
                && foregroundColor.sameAs(other.foregroundColor) == true
                && backgroundColor.sameAs(other.backgroundColor) == true;
    }

    /**
     * Returns the live set rather than a copy; changes through it are seen by toRecord, and
     * fromRecord overwrites it when the record's border flags are modified.
     */
    public com.selnotia.draw.BorderSet getBorders() {
        return borders;
    }

    // xf specific

    public SheetData getWorkbook() {
        return workbook;
    }

    /**
     * Goes through the SheetData to its BiffBook, which is the object toRecord and fromRecord
     * lock.
     */
    public BiffBook getSheet() {
        return getWorkbook().book;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public void setShrink(boolean shrink) {
        this.shrink = shrink;
    }

    public boolean isShrink() {
        return shrink;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public boolean hasBorder() {
        return hasBorder;
    }

    public void setJustified(boolean justified) {
        this.justified = justified;
    }

    public boolean isJustified() {
        return justified;
    }

    public void setIndented(boolean indented) {
        this.indented = indented;
    }

    public boolean isIndented() {
        return indented;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setLeftIndent(int leftIndent) {
        this.leftIndent = leftIndent;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public void setRightIndent(int rightIndent) {
        this.rightIndent = rightIndent;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setTopIndent(int topIndent) {
        this.topIndent = topIndent;
    }

    public int getTopIndent() {
        return topIndent;
    }

    public void setBottomIndent(int bottomIndent) {
        this.bottomIndent = bottomIndent;
    }

    public int getBottomIndent() {
        return bottomIndent;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
    }

    public boolean isGradient() {
        return gradient;
    }

    public void setFillVisible(boolean fillVisible) {
        this.fillVisible = fillVisible;
    }

    public boolean isFillVisible() {
        return fillVisible;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setNumberFormat(FormatWriter numberFormat) {
        this.numberFormat = numberFormat;
    }

    public FormatWriter getNumberFormat() {
        return numberFormat;
    }

    // Font

    private boolean shadow;
    /**
     * Font group: shadow is its master flag, and strike, printGridlines, printHeaders, subscript
     * and hyperlinked each gate the value written beneath them in toRecord.
     */
    private boolean strike;
    private boolean superscript;
    private boolean outline;
    private boolean fitToPage;
    private boolean emphasis;
    private boolean printGridlines;
    private boolean lockedCells;
    private boolean printHeaders;
    private boolean hyperlinked;
    /**
     * Written as the FontFormat size when hyperlinked is set; setPrecisionFromDouble fills it in
     * twentieths.
     */
    private int precision;
    /**
     * Only zero versus non-zero matters on write, and fromRecord stores just 0 or 1, so a value of
     * 5 comes back as 1 after a round trip.
     */
    private short pattern;
    private boolean subscript;
    /**
     * A color, passed to FontFormat.setColor when subscript is set; defaults to RGBColor(0).
     */
    private RGBColor font = new RGBColor(0);

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public boolean isShadow() {
        return shadow;
    }

    public void setStrike(boolean strike) {
        this.strike = strike;
    }

    public boolean isStrike() {
        return strike;
    }

    public void setSuperscript(boolean superscript) {
        this.superscript = superscript;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
        // Side effect: enabling or disabling outline always turns superscript on, so toRecord will
        // then write the outline value whenever strike is set.
        setSuperscript(true);
    }

    public boolean isOutline() {
        return outline;
    }

    public void setFitToPage(boolean fitToPage) {
        this.fitToPage = fitToPage;
    }

    public boolean isFitToPage() {
        return fitToPage;
    }

    public void setEmphasis(boolean emphasis) {
        this.emphasis = emphasis;
        // Side effect: emphasis always turns fitToPage on, so the emphasis value is written
        // whenever strike is set.
        setFitToPage(true);
    }

    public boolean isEmphasis() {
        return emphasis;
    }

    public void setPrintGridlines(boolean printGridlines) {
        this.printGridlines = printGridlines;
    }

    public boolean isPrintGridlines() {
        return printGridlines;
    }

    public void setLockedCells(boolean lockedCells) {
        this.lockedCells = lockedCells;
    }

    public boolean isLockedCells() {
        return lockedCells;
    }

    public void setPrintHeaders(boolean printHeaders) {
        this.printHeaders = printHeaders;
    }

    public boolean isPrintHeaders() {
        return printHeaders;
    }

    public void setHyperlinked(boolean hyperlinked) {
        this.hyperlinked = hyperlinked;
    }

    public boolean isHyperlinked() {
        return hyperlinked;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }

    // stores the value in twentieths, rounded
    public void setPrecisionFromDouble(double precision) {
        // Adding .5 before the int cast rounds half up for non-negative input: 12.5 gives 250.5
        // and then 250, and 0.03 gives 1.1 and then 1. The cast truncates toward zero, so -1.0
        // gives -19.5 and then -19.
        setPrecision((int) (precision * 20 + .5));
    }

    public void setPattern(short pattern) {
        this.pattern = pattern;
    }

    public short getPattern() {
        return pattern;
    }

    public void setSubscript(boolean subscript) {
        this.subscript = subscript;
    }

    public boolean isSubscript() {
        return subscript;
    }

    public void setFont(RGBColor font) {
        this.font = font;
    }

    public RGBColor getFont() {
        return font;
    }

    // Borders

    private boolean wrapLines;
    /**
     * Border group: wrapLines is the master flag, and rightToLeft, vertical, horizontal and
     * justifyDistributed select the right, left, bottom and top sides respectively in toRecord and
     * fromRecord.
     */
    private boolean rightToLeft;
    private boolean vertical;
    private boolean horizontal;
    private boolean justifyDistributed;
    private boolean asian;
    private boolean kerning;
    /**
     * Set by fromRecord to the OR of the three fill flags and compared in equals; toRecord does
     * not read it.
     */
    private boolean aligned;

    public void setWrapLines(boolean wrapLines) {
        this.wrapLines = wrapLines;
    }

    public boolean isWrapLines() {
        return wrapLines;
    }


    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setJustifyDistributed(boolean justifyDistributed) {
        this.justifyDistributed = justifyDistributed;
    }

    public boolean isJustifyDistributed() {
        return justifyDistributed;
    }

    public void setKerning(boolean kerning) {
        this.kerning = kerning;
    }

    public boolean isKerning() {
        return kerning;
    }

    public void setAsian(boolean asian) {
        this.asian = asian;
    }

    public boolean isAsian() {
        return asian;
    }

    public void setAligned(boolean aligned) {
        this.aligned = aligned;
    }

    public boolean isAligned() {
        return aligned;
    }

    // Fill

    private boolean smallCaps;
    /**
     * Fill group: smallCaps gates the border style, allCaps the foreground color and doubleStrike
     * the background color; toRecord checks each of them on its own.
     */
    private boolean allCaps;
    private boolean doubleStrike;
    private byte borderStyle;
    private RGBColor foregroundColor = new RGBColor(0);
    private RGBColor backgroundColor = new RGBColor(0);

    public void setSmallCaps(boolean smallCaps) {
        this.smallCaps = smallCaps;
    }

    public boolean isSmallCaps() {
        return smallCaps;
    }


    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
    }

    public boolean isAllCaps() {
        return allCaps;
    }


    public void setDoubleStrike(boolean doubleStrike) {
        this.doubleStrike = doubleStrike;
    }

    public boolean isDoubleStrike() {
        return doubleStrike;
    }


    public void setBorderStyle(byte borderStyle) {
        this.borderStyle = borderStyle;
    }

    public byte getBorderStyle() {
        return borderStyle;
    }


    public void setForegroundColor(RGBColor foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public RGBColor getForegroundColor() {
        return foregroundColor;
    }


    public void setBackgroundColor(RGBColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public RGBColor getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Option group: linked is the master flag; printed gates hasStyle and autoFilter gates
     * clipped.
     */
    private boolean linked;
    private boolean printed;
    private boolean autoFilter;
    private boolean hasStyle;
    private boolean clipped;

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isLinked() {
        return linked;
    }


    public void setHasStyle(boolean hasStyle) {
        this.hasStyle = hasStyle;
    }

    public boolean hasStyle() {
        return hasStyle;
    }


    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }

    public boolean isClipped() {
        return clipped;
    }


    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public boolean isPrinted() {
        return printed;
    }


    public void setAutoFilter(boolean autoFilter) {
        this.autoFilter = autoFilter;
    }

    public boolean isAutoFilter() {
        return autoFilter;
    }


    // Serialization

    public XfRecord toRecord() {
        // The lock is taken before the record is created, and every exit from the try below
        // reaches an unlock.
        BiffBook workbook = getSheet();
        workbook.lock();
        XfRecord rec = new XfRecord(workbook);
        try {
            rec.setNew(true);
            workbook.prepare();
            // Each group below is written only when its master flag is set, so a group missing
            // from the record fromRecord read is left at the new record's defaults.
            if (isFillVisible()) {
                rec.setNumberFormat(getNumberFormat());
            }
            // shadow is the master flag for the font group. fromRecord sets it to the OR of
            // hyperlinked, strike, printGridlines, printHeaders and subscript.
            if (isShadow()) {
                // The nested checks mirror fromRecord: with strike and superscript set and outline
                // false, setOutline(false) is written; with fitToPage false, emphasis is skipped.
                com.selnotia.draw.FontFormat prot = rec.getFontFormat();
                if (isHyperlinked()) {
                    prot.setSize(getPrecision());
                }
                if (isStrike()) {
                    if (isSuperscript()) {
                        prot.setOutline(isOutline());
                    }
                    if (isFitToPage()) {
                        prot.setEmphasis(isEmphasis());
                    }
                }
                if (isPrintGridlines()) {
                    rec.setLockedCells(isLockedCells());
                }
                if (isPrintHeaders()) {
                    // Any non-zero pattern maps to patterned true.
                    rec.setPatterned(getPattern() != 0);
                }
                if (isSubscript()) {
                    prot.setColor(getFont());
                }
            }
            if (isAutoSize()) {
                // Each indent is cast to short, so values outside the short range wrap.
                XfAlignment align = rec.getAlignment();
                if (isWrapText()) {
                    align.setLeftIndent((short) getLeftIndent());
                }
                if (isShrink()) {
                    align.setRightIndent((short) getRightIndent());
                }
                if (isRotated()) {
                    align.setLocked(isLocked());
                }
                if (isMerged()) {
                    align.setTopIndent((short) getTopIndent());
                }
            }
            if (isWrapLines()) {
                // Styles are cast to short and written side by side with the matching color; sides
                // whose flag is false keep the record's defaults.
                com.selnotia.draw.BorderSet brd = getBorders();
                if (isRightToLeft()) {
                    rec.getBorderFlags().setStyle(BorderSide.RIGHT, (short) brd.rightStyle);
                    rec.getBorderFlags().setColor(BorderSide.RIGHT, brd.rightColor);
                }
                if (isVertical()) {
                    rec.getBorderFlags().setStyle(BorderSide.LEFT, (short) brd.leftStyle);
                    rec.getBorderFlags().setColor(BorderSide.LEFT, brd.leftColor);
                }
                if (isHorizontal()) {
                    rec.getBorderFlags().setStyle(BorderSide.BOTTOM, (short) brd.bottomStyle);
                    rec.getBorderFlags().setColor(BorderSide.BOTTOM, brd.bottomColor);
                }
                if (isJustifyDistributed()) {
                    rec.getBorderFlags().setStyle(BorderSide.TOP, (short) brd.topStyle);
                    rec.getBorderFlags().setColor(BorderSide.TOP, brd.topColor);
                }
            }
            if (isSmallCaps()) {
                // No master flag is checked for the fill group, so each of the three flags alone
                // decides whether its value is written.
                rec.setBorderStyle((short) getBorderStyle());
            }
            if (isAllCaps()) {
                rec.setForeground(getForegroundColor());
                // The same color goes to both the plain and the explicit foreground slot;
                // fromRecord prefers the explicit one when reading.
                rec.setExplicitForeground(getForegroundColor());
            }
            if (isDoubleStrike()) {
                rec.setBackground(getBackgroundColor());
                rec.setExplicitBackground(getBackgroundColor());
            }
            if (isLinked()) {
                XfOptions style = rec.getOptions();
                if (isPrinted()) {
                    style.setStyled(hasStyle());
                }
                if (isAutoFilter()) {
                    style.setClipped(isClipped());
                }
            }
            // Only a true value is pushed; false leaves whatever the new record starts with.
            if (isVisible()) {
                rec.setVisible(true);
            }
        } catch (Throwable o) {
            // the lock is released before the failure is passed on to the caller
            workbook.unlock();
            // Errors are rethrown unchanged, and runtime exceptions pass through as they are.
            if (o instanceof Error) {
                throw (Error) o;
            }
            // Checked exceptions are wrapped in RuntimeException, because toRecord declares none.
            throw o instanceof RuntimeException ? (RuntimeException) o : new RuntimeException(o);
        }
        // On success the lock is released here; a failure inside the try releases it in the catch.
        workbook.unlock();
        // The returned record is marked new and still has to be handled by the caller.
        return rec;
    }

    // De-Serialization

    public void fromRecord(XfRecord rec) throws XlsException {
        // The finally block releases this lock on every exit, including an XlsException from
        // resolve.
        BiffBook workbook = getSheet();
        workbook.lock();
        try {
        // The record is resolved first so the has, get and attribute queries below see its settled
        // content.
        rec.resolve();
        // Only the master flags are cleared. Sub-flags and values of groups absent from the record
        // keep their earlier contents, but toRecord ignores them because the master flag stays
        // false.
        setFillVisible(false);
        setShadow(false);
        setAutoSize(false);
        setWrapLines(false);
        setAligned(false);
        setLinked(false);
        if (rec.hasNumberFormat()) {
            FormatWriter fmt = rec.getNumberFormat();
            setFillVisible(fmt != null);
            if (isFillVisible()) {
                setNumberFormat(fmt);
                // A format counts as italic only when its index is strictly greater than the
                // number of built-in entries: with 40 built-ins, index 41 is italic and index 40
                // is not.
                setItalic(fmt.index > workbook.getFormats().getBuiltins().entries.length);
            }
        }
        if (rec.hasFont()) {
            com.selnotia.draw.FontFormat prot = rec.getFontFormat();
            // Hyperlinked records whether the font carries an explicit size, which then becomes
            // the precision value.
            setHyperlinked(prot.isSet(FormatKeys.SIZE));
            if (isHyperlinked()) {
                setPrecision(prot.getSize());
            }
            // Strike is set when attribute 2 or 3 is present. Outline needs attribute 3 and
            // emphasis needs attribute 2, so each half only counts its own attribute.
            setStrike(rec.hasAttribute((short) 2) | rec.hasAttribute((short) 3));
            if (isStrike()) {
                // Through the setter side effects, superscript and fitToPage both become true
                // whenever strike is set. For example, with attribute 3 present and isOutline true
                // but attribute 2 absent, outline is true and emphasis false, and toRecord later
                // writes both.
                setOutline(rec.isOutline() && rec.hasAttribute((short) 3));
                setEmphasis(rec.isEmphasis() && rec.hasAttribute((short) 2));
            }
            setPrintGridlines(rec.hasAttribute((short) 5));
            if (isPrintGridlines()) {
                setLockedCells(rec.isLockedCells());
            }
            setPrintHeaders(rec.hasAttribute((short) 4));
            if (isPrintHeaders()) {
                // Normalized to 1 or 0 so that toRecord's non-zero test restores the same
                // patterned value.
                setPattern((short) (rec.isPatterned() ? 1 : 0));
            }
            setSubscript(rec.hasAttribute((short) 6));
            if (isSubscript()) {
                setFont(rec.getFontColor());
            }
            // Shadow is derived last, after all five sub-flags, so it is true exactly when at
            // least one font item was read.
            setShadow(isHyperlinked() | isStrike() | isPrintGridlines() | isPrintHeaders() | isSubscript());
        }
        if (rec.hasAlignment()) {
            XfAlignment align = rec.getAlignment();
            setWrapText(align.isSet(AlignmentKeys.WRAP_TEXT));
            setShrink(align.isSet(AlignmentKeys.SHRINK));
            setRotated(align.isSet(AlignmentKeys.ROTATION));
            setMerged(align.isSet(AlignmentKeys.MERGE));
            // Derived before the values are read, so it reflects only which alignment keys are
            // set.
            setAutoSize(isWrapText() || isShrink() || isRotated() || isMerged());
            // The indents and lock are read under the flags toRecord writes them by: wrapText the
            // left indent, shrink the right, rotated the lock and merged the top.
            if (isWrapText()) {
                setLeftIndent(align.getLeftIndent());
            }
            if (isShrink()) {
                setRightIndent(align.getRightIndent());
            }
            if (isRotated()) {
                setLocked(align.isLocked());
            }
            if (isMerged()) {
                setTopIndent(align.getTopIndent());
            }
        }
        if (rec.getBorderFlags().isModified()) {
            // Each side's presence flag is stored in a differently named field; toRecord uses the
            // same mapping to write it back.
            setRightToLeft(rec.getBorderFlags().isSet(BorderSide.RIGHT));
            setVertical(rec.getBorderFlags().isSet(BorderSide.LEFT));
            setHorizontal(rec.getBorderFlags().isSet(BorderSide.BOTTOM));
            setJustifyDistributed(rec.getBorderFlags().isSet(BorderSide.TOP));
            setWrapLines(isRightToLeft() || isVertical() || isHorizontal() || isJustifyDistributed());
            // Arguments are five styles in left, right, top, bottom, diagonal order, then five
            // colors in the same order wrapped as new RGBColor objects, then the diagonal and
            // diagonal-up flags. All sides are copied, whether or not their flag is set.
            getBorders().set(rec.getBorderLines().getLine(BorderSide.LEFT).getStyle(), rec.getBorderLines().getLine(BorderSide.RIGHT).getStyle(),
                    rec.getBorderLines().getLine(BorderSide.TOP).getStyle(), rec.getBorderLines().getLine(BorderSide.BOTTOM).getStyle(),
                    rec.getBorderLines().getLine(BorderSide.DIAGONAL).getStyle(),
                   new  RGBColor(rec.getBorderLines().getColor(BorderSide.LEFT)), new  RGBColor(rec.getBorderLines().getColor(BorderSide.RIGHT)),
                   new  RGBColor(rec.getBorderLines().getColor(BorderSide.TOP)),
                   new  RGBColor(rec.getBorderLines().getColor(BorderSide.BOTTOM)), new  RGBColor(rec.getBorderLines().getColor(BorderSide.DIAGONAL)),
                    rec.getBorderFlags().isSet(BorderSide.DIAGONAL), rec.getBorderFlags().isSet(BorderSide.DIAGONAL_UP)
            );
        }
        if (rec.hasFill()) {
            setSmallCaps(rec.hasAttribute((short) 13));
            if (isSmallCaps()) {
                setBorderStyle((byte) rec.getBorderStyle());
            }
            setAllCaps(rec.hasAttribute((short) 14));
            if (isAllCaps()) {
                // The explicit foreground is preferred; the plain one is used only when the
                // explicit one is null.
                RGBColor rgb = rec.getExplicitForeground();
                if (rgb == null) {
                    rgb = rec.getForeground();
                }
                setForegroundColor(rgb);
            }
            setDoubleStrike(rec.hasAttribute((short) 15));
            if (isDoubleStrike()) {
                // The background is read the same way: explicit first, then the plain background.
                RGBColor rgb = rec.getExplicitBackground();
                if (rgb == null) {
                    rgb = rec.getBackground();
                }
                setBackgroundColor(rgb);
            }
            // Computed after all three fill flags so it is true exactly when at least one fill
            // item was read.
            setAligned(isSmallCaps() || isAllCaps() || isDoubleStrike());
        }
        XfOptions style = rec.getOptions();
        if (style.isModified()) {
            // Printed and autoFilter come from attributes 33 and 32, and each only pulls in its
            // own option value.
            setPrinted(rec.hasAttribute((short) 33));
            if (isPrinted()) {
                setHasStyle(style.isStyled());
            }
            setAutoFilter(rec.hasAttribute((short) 32));
            if (isAutoFilter()) {
                setClipped(style.isClipped());
            }
            // linked is true whenever printed or autoFilter is set.
            setLinked(isPrinted() || isAutoFilter());
        }
        // Visible is only ever raised here and never cleared, so a state reused for a hidden
        // record keeps an earlier true.
        if (rec.isVisible()) {
            setVisible(true);
        }
        } finally {
            // Releasing the lock in finally keeps the BiffBook usable after a failed read.
            workbook.unlock();
        }
    }

    // Resetting

    public void resetDefaults() {
        // With autoSize and merged set, toRecord writes the alignment group including the top
        // indent; the left indent is also written if the default wrap value is true.
        setAutoSize(true);
        setMerged(true);
        setWrapText(AlignmentKeys.DEFAULT.getValue());
    }

    @Override
    public String toString() {
        // Delegates wholly to AbstractArray's representation; none of the format fields are
        // included.
        return super.toString();
    }

}
