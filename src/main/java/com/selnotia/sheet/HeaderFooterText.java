package com.selnotia.sheet;

/**
 * The header or the footer of a HeaderFooter as three sections, left, center and right; it reads
 * and writes the sections its owner keeps.
 */
public class HeaderFooterText {
	private final HeaderFooter owner;

	HeaderFooterText(HeaderFooter owner) {
		this.owner = owner;
	}

	private boolean isHeader() {
		return owner.headerText == this;
	}

	/** The section (0 left, 1 center, 2 right), or null when it has none. */
	public String getSection(int index) {
		String[] sections = isHeader() ? owner.headerSections : owner.footerSections;
		return sections == null ? null : sections[index];
	}

	/** Empties the three sections. */
	public void clear() {
		if (isHeader())
			owner.headerSections = null;
		else
			owner.footerSections = null;
	}

	/** Takes the sections of other. */
	public void copyFrom(HeaderFooterText other) {
		for (int i = 0; i < 3; i++) {
			if (isHeader())
				owner.setHeaderSection(i, other.getSection(i));
			else
				owner.setFooterSection(i, other.getSection(i));
		}
	}

	/** The code the sections make, as the file formats write it. */
	@Override
	public String toString() {
		return isHeader() ? owner.buildHeaderCode() : owner.buildFooterCode();
	}
}
