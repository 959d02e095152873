package com.selnotia.rangeops;

import com.selnotia.util.XlsException;

/**
 * Cursor over the filter cells of a selection.
 */
public interface IntCursor {
	/**
	 * Returns the current count.
	 * @return the count
	 */
	int next();
	
	/**
	 * Rebuilds the filter cells.
	 * 
	 * @throws XlsException
	 */
    void commit() throws XlsException;			
}
