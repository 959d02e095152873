package com.selnotia.sheet;

/**
 * The title a chart is written with, from the context it is written in.
 */
public interface TitleContext {

	/** The chart's title text; empty when it has none (or it was deleted). */
	String getTitle();
}
