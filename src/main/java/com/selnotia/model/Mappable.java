package com.selnotia.model;

import com.selnotia.util.Copyable;

/**
 * A part of a chart that other parts point at, so that a copy of the chart maps each pointer onto
 * the copy of the part (see the chart's Util.resolveCopy).
 */
public interface Mappable extends Copyable
{
}
