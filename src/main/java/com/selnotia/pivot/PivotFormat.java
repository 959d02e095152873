package com.selnotia.pivot;

import com.selnotia.sheet.TableStyleEntry;
import com.selnotia.sheet.pivot.TopNSettings;

/**
 * A format block of a pivot table: a style (a differential format, or a conditional format) and
 * the pivot area it applies to. A conditional block also has a rule.
 */
public class PivotFormat extends PivotFormatRule {
    private final Object style;
    private final PivotArea area;
    private boolean conditional;

    public PivotFormat(Object style, PivotArea area) {
        this.style = style;
        this.area = area;
        this.conditional = style instanceof TopNSettings;
        refresh();
    }

    /**
     * The style of the block, as the file gave it.
     */
    public Object getValue() {
        return this.style;
    }

    public PivotArea getArea() {
        return this.area;
    }

    /**
     * The block itself, as the writers read its format from it.
     */
    public PivotFormat getFormat() {
        return this;
    }

    /**
     * The rule of the block; only conditional blocks have one, so the block becomes one.
     */
    public PivotFormatRule getRule() {
        this.conditional = true;
        return this;
    }

    /**
     * Takes the rule's settings from a conditional style that keeps them itself.
     */
    public void refresh() {
        if (this.style instanceof TopNSettings) {
            TopNSettings settings = (TopNSettings) this.style;
            this.scope = settings.scope;
            this.type = settings.topN;
        }
    }

    public boolean isConditional() {
        return this.conditional;
    }

    private TableStyleEntry entry() {
        return this.style instanceof TableStyleEntry ? (TableStyleEntry) this.style : null;
    }

    public boolean hasFont() {
        TableStyleEntry e = entry();
        return e != null && (e.fontSet || e.fontStyleSet || e.boldSet || e.italicSet || e.underlineSet || e.strikeSet || e.colorSet);
    }

    public boolean hasBorder() {
        TableStyleEntry e = entry();
        return e != null && (e.borderSet || e.leftSet || e.rightSet || e.topSet || e.bottomSet || e.verticalBorderSet || e.horizontalBorderSet);
    }

    public boolean hasFill() {
        TableStyleEntry e = entry();
        return e != null && (e.fillSet || e.patternSet || e.fgColorSet || e.bgColorSet);
    }

    public boolean hasNumberFormat() {
        TableStyleEntry e = entry();
        return e != null && e.numFmtSet;
    }

    public boolean hasAlignment() {
        TableStyleEntry e = entry();
        return e != null && (e.alignmentSet || e.horizontalSet || e.verticalSet || e.wrapSet || e.rotationSet || e.indentSet || e.readingOrderSet);
    }
}
