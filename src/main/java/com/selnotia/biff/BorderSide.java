package com.selnotia.biff;

/**
 * A side of a cell a border is drawn on, and the two diagonals (down from the top left, up from
 * the bottom left).
 */
public enum BorderSide {
	LEFT, RIGHT, TOP, BOTTOM, DIAGONAL, DIAGONAL_UP
}
