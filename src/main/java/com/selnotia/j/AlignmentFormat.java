package com.selnotia.j;

/**
 * The alignment settings of a cell format beyond the horizontal and vertical alignment: the
 * indent of the text, in steps of one character, and whether the text is shrunk to fit the cell.
 */
public class AlignmentFormat {
	private int indent;
	private boolean shrinkToFit;

	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public boolean isShrinkToFit() {
		return shrinkToFit;
	}

	public void setShrinkToFit(boolean shrinkToFit) {
		this.shrinkToFit = shrinkToFit;
	}

	public void copyFrom(AlignmentFormat source) {
		indent = source.indent;
		shrinkToFit = source.shrinkToFit;
	}
}
