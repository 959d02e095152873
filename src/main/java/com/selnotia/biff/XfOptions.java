package com.selnotia.biff;

/**
 * The options part of a format record: whether the format is a style's (or takes one), and
 * whether its text is clipped at the cell's edge.
 */
public class XfOptions {
	private boolean styled;
	private boolean clipped;
	private boolean modified;
	private boolean styledGiven, clippedGiven;

	public boolean isStyled() {
		return styled;
	}

	public void setStyled(boolean styled) {
		this.styled = styled;
		styledGiven = modified = true;
	}

	public boolean isClipped() {
		return clipped;
	}

	public void setClipped(boolean clipped) {
		this.clipped = clipped;
		clippedGiven = modified = true;
	}

	/** Whether the style option was set. */
	public boolean isStyledGiven() {
		return styledGiven;
	}

	public boolean isClippedGiven() {
		return clippedGiven;
	}

	/** Whether an option was set. */
	public boolean isModified() {
		return modified;
	}
}
