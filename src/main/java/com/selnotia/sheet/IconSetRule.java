package com.selnotia.sheet;

/**
 * The icon set of a conditional format: which set (0 to 7 have three icons, 8 to 12 four, 13 to
 * 16 five, in the order of IconSetRule.NAMES), the threshold each icon starts at, whether the
 * thresholds are percents, whether the icons go the other way and whether the cells still show
 * their values.
 */
public class IconSetRule {
	/** The names of the icon sets, as the files write them. */
	public static final String[] NAMES = {"3Arrows", "3ArrowsGray", "3Flags", "3TrafficLights1", "3TrafficLights2",
			"3Signs", "3Symbols", "3Symbols2", "4Arrows", "4ArrowsGray", "4RedToBlack", "4Rating", "4TrafficLights",
			"5Arrows", "5ArrowsGray", "5Rating", "5Quarters"};

	private int iconSet = 3;
	private boolean percent = true;
	private boolean reverse;
	private boolean showValue = true;
	private Cfvo[] cfvos = new Cfvo[3];

	/** The number of icons of a set. */
	public static int iconCount(int iconSet) {
		return iconSet >= 13 ? 5 : iconSet >= 8 ? 4 : 3;
	}

	public int getIconSet() {
		return iconSet;
	}

	/** Chooses the set; its thresholds are made anew, one for each icon. */
	public void setIconSet(int iconSet) {
		this.iconSet = iconSet;
		cfvos = new Cfvo[iconCount(iconSet)];
	}

	/** The thresholds, one for each icon, lowest first; null slots were not given. */
	public Cfvo[] cfvos() {
		return cfvos;
	}

	public boolean isPercent() {
		return percent;
	}

	public void setPercent(boolean percent) {
		this.percent = percent;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public boolean isShowValue() {
		return showValue;
	}

	public void setShowValue(boolean showValue) {
		this.showValue = showValue;
	}
}
