package com.selnotia.biff;

/**
 * What a view of a sheet belongs to: the window of its book, which holds the view settings of
 * every sheet.
 */
public interface OwnerModel {
	BiffBook getBiff();
}
