package com.selnotia.format;

/**
 * A fill with a pattern (2 to 18, the shadings of a cell fill) of a foreground and a background
 * color.
 */
public class PatternFillSource implements FillSource {
	private final int pattern;

	public PatternFillSource(int pattern) {
		this.pattern = pattern;
	}

	public int getPattern() {
		return pattern;
	}

	public boolean isSolid() {
		return false;
	}

	public boolean isPattern() {
		return true;
	}

	public boolean isNone() {
		return false;
	}
}
