package com.selnotia.enums;

/**
 * The four variants of a gradient shading style, as the fill dialog numbers them.
 */
public enum ShadingVariant {
    ShadingVariants_1, ShadingVariants_2, ShadingVariants_3, ShadingVariants_4;

    /** 0 for the first variant. */
    public int getIndex() {
        return ordinal();
    }
}
