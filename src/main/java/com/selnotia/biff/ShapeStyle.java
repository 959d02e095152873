package com.selnotia.biff;

/**
 * How a list control is drawn: its kind (0 a plain list, 1 and more the styles of a list with
 * borders and shading, as its record numbers them).
 */
public class ShapeStyle {
	private final int kind;

	public ShapeStyle(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}
}
