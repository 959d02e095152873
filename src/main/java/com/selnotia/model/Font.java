package com.selnotia.model;

/**
 * A font of a book as its model keeps it: face, size, style and color (a graphics context), made
 * in a font context.
 */
public class Font extends com.selnotia.draw.GraphicsContext {

	/** A font of context's shared state (of none when context is null). */
	public Font(com.selnotia.core.FontContext context) {
		super(context != null ? context.getFontOwner() : null);
	}

	public Font(com.selnotia.core.Sheet2 owner) {
		super(owner);
	}
}
