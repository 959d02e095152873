package com.selnotia.sheet;

/**
 * The manual page breaks of a sheet along one axis: the rows (or columns) a new page starts
 * at, in ascending order. They are the page setup's break list (biff.PageBreakList), under the
 * name the sheet's readers give it.
 */
public class PageBreaks extends com.selnotia.biff.PageBreakList {
}
