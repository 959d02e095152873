package com.selnotia.biff;

import java.util.HashMap;

/**
 * The values the calculation layer of a workbook keeps between calculations, by the cell, name or
 * expression they belong to; cleared when the workbook is invalidated.
 */
public class WorkbookCache extends HashMap<Object, Evaluation> {
	private static final long serialVersionUID = 1L;
}
