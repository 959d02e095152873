package com.selnotia.sheet;

/**
 * allows for control over object life cycle
 */
public interface ShapeLifecycle {

	void activate();

	void deactivate();

	void refresh();

	void release();
}
