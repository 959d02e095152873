package com.selnotia.biff;

/**
 * The place of a drawn object among the objects of its sheet, by which its handle finds it again.
 */
public class RowHeader {
	public int index;
}
