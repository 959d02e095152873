package com.selnotia.shape;

/**
 * A fill of one color of the palette (pattern 1, solid), or no fill (pattern 0).
 */
public class IndexedColorSource implements com.selnotia.format.FillSource {
	private final int pattern;

	/** A solid fill (pattern 1) or none (pattern 0). */
	public IndexedColorSource(int pattern) {
		this.pattern = pattern;
	}

	public int getPattern() {
		return pattern;
	}

	public boolean isSolid() {
		return pattern == 1;
	}

	public boolean isPattern() {
		return false;
	}

	public boolean isNone() {
		return pattern == 0;
	}
}
