package com.selnotia.sheet;

/** The source of a drawing being read into the book (a picture or a drawing stream). */
public class DrawingInput {
	private final com.selnotia.graphics.GraphicsSource source;

	public DrawingInput(com.selnotia.graphics.GraphicsSource source) {
		this.source = source;
	}

	public com.selnotia.graphics.GraphicsSource getSource() {
		return source;
	}
}
