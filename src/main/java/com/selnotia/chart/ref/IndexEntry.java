package com.selnotia.chart.ref;

/** an indexed entry made of one or more serial entries */
public interface IndexEntry {
	
	/** returns the number of serial entries */
	public int getCount();
	
	public boolean isEmpty();
	
	/** returns the value at index
	 *@param index serial index within this list starting with 0 */
	public int getIndexAt(int index);
	
	public void setIndex(int i);
	
	public void setLength(int len);
	
	/**
	 * Adapter-free contract; the meaning is set by the implementing class.
	 */
	public int getSize();

	/** returns the start index of this entry */
	public int getOffset();
}
