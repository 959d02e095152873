package com.selnotia.format;

/**
 * One formatting run of a text: the font that applies from start up to the next run.
 */
public class TextRun {

	public int start;
	public FontProperties font;

	public TextRun() {
	}

	public TextRun(int start, FontProperties font) {
		this.start = start;
		this.font = font;
	}
}
