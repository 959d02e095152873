package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * The format of a chart part that may be customized (its fill and line set for it) or left as
 * its kind draws it by default.
 */
public abstract class FormatBase extends FillFormat
{
    /**
     * A part whose format is marked customized when a reader sets it.
     */
    public interface FormatOwner
    {
        void setCustomized(boolean customized);
    }

    private boolean customized;

    public boolean isCustomized()
    {
        return customized;
    }

    public void setCustomized(boolean customized)
    {
        this.customized = customized;
    }
}
