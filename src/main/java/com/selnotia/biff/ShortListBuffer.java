package com.selnotia.biff;

import com.selnotia.util.IndexEntry;

public class ShortListBuffer extends IndexEntry {

	public void addElement() {
		if (++this.count >= this.values.length) {
			short newBlock[] = new short[this.values.length << 1];
			System.arraycopy(this.values, 0, newBlock, 0, this.count);
			this.values = newBlock;
		}
	}

	ShortListBuffer() {
	}

	public String name = "";
	public short values[] = new short[16];
	public int count = 0;
	public int flags;
	public String comment = "";
	public int mark;
	/** The book (link table entry) and the sheet an EXTERNSHEET entry of a BIFF5 file names. */
	public int sheetIndex;
	public int index;

}
