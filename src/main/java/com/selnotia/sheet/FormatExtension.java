package com.selnotia.sheet;

import com.selnotia.formula.Formula;

/**
 * What a cell format adds beyond the file's cell format record: a formula that decides it
 * (the condition of a conditional format or validation), numbered like the formats.
 */
public class FormatExtension {
	public Formula formula;
	private boolean used = true;

	public FormatExtension() {
	}

	public FormatExtension(Formula formula) {
		this.formula = formula;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FormatExtension && ((FormatExtension) o).formula == formula;
	}

	@Override
	public int hashCode() {
		return formula != null ? formula.hashCode() : 0;
	}
}
