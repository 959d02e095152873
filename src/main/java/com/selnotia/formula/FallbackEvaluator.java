package com.selnotia.formula;

/**
 * The engine a session falls back on when its default engine can't be built: the same reading,
 * writing and calculation of formulas, built without the default engine's first-use setup.
 */
public class FallbackEvaluator extends com.selnotia.formula.impl.DefaultEvaluator {
}
