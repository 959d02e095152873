package com.selnotia.sheet.pivot;

/**
 * The pivot tables of a sheet an input that takes references may pick from, for its host.
 */
public class PivotRefs {
	public final com.selnotia.refs.RefInputHost host;
	public final com.selnotia.sheet.SheetImpl sheet;

	public PivotRefs(com.selnotia.refs.RefInputHost host, com.selnotia.sheet.SheetImpl sheet) {
		this.host = host;
		this.sheet = sheet;
	}
}
