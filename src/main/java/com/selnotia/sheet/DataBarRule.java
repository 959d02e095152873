package com.selnotia.sheet;

/**
 * The data bar of a conditional format: the thresholds the shortest and the longest bar stand for,
 * the lengths of the bars in percent of the cell's width, their colour, and whether the cells still
 * show their values.
 */
public class DataBarRule {
	private Cfvo minCfvo = new Cfvo();
	private Cfvo maxCfvo = new Cfvo();
	private int minLength = 10;
	private int maxLength = 90;
	private boolean showValue = true;
	private java.awt.Color color = new java.awt.Color(0x638EC6);

	public DataBarRule() {
		minCfvo.setType(Cfvo.MIN);
		maxCfvo.setType(Cfvo.MAX);
	}

	public Cfvo getMinCfvo() {
		return minCfvo;
	}

	public void setMinCfvo(Cfvo cfvo) {
		minCfvo = cfvo;
	}

	public Cfvo getMaxCfvo() {
		return maxCfvo;
	}

	public void setMaxCfvo(Cfvo cfvo) {
		maxCfvo = cfvo;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int length) {
		minLength = length;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int length) {
		maxLength = length;
	}

	public boolean isShowValue() {
		return showValue;
	}

	public void setShowValue(boolean show) {
		showValue = show;
	}

	public java.awt.Color getColor() {
		return color;
	}

	public void setColor(java.awt.Color color) {
		this.color = color;
	}
}
