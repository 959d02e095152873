package com.selnotia.draw;

/**
 * A drawing part effects are applied to: whether it casts a shadow.
 */
public interface EffectTarget
{
    boolean hasShadow();

    void setShadow(boolean shadow);
}
