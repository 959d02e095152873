package com.selnotia.biff;

/**
 * Follows the life of an editing session: its start and end, its messages and layout.
 */
public interface EditObserver {
	void onStart();

	void onReset();

	void onEnd();

	void onMessage(String message);

	void onLayout(int width, int height, int hAlign, int vAlign, int hCase, int hLeading, int vLeading, int vTrailing);

	void onResize(int w, int h);

	void onOpen();

	void onClose();

	void onRefresh();
}
