package com.selnotia.sheet;

/** A reference the formula engine keeps up to date while cells move: a link of a control or a chart. */
public interface RangeEdit extends com.selnotia.biff.Dependent {
}
