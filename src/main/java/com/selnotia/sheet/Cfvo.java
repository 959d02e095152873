package com.selnotia.sheet;

/**
 * A threshold of a data bar, an icon set or a colour scale of a conditional format: how it is
 * found (0 a number, 1 the lowest value, 2 the highest, 3 a percent of the range, 4 a formula, 5
 * a percentile) and the number or formula, as text, that types 0, 3, 4 and 5 take.
 */
public class Cfvo {
	public static final int NUM = 0, MIN = 1, MAX = 2, PERCENT = 3, FORMULA = 4, PERCENTILE = 5;

	private int type;
	private String value;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
