package com.selnotia.biff;

/**
 * How a sheet is to be shown, as a file gives it for a sheet no window shows yet: grid lines,
 * headers, zoom, panes. A sheet takes it into its default view.
 */
public class HeadlessSheetViewInfo extends SheetView {

	public HeadlessSheetViewInfo(BiffBook book) {
		super(book);
	}
}
