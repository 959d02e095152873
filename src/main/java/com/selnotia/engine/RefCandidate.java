package com.selnotia.engine;

/**
 * A formula offered for the next cell after an edit: the formula of a neighbour cell written as
 * it reads at the next cell, its references moved with it.
 */
public class RefCandidate {
	private final String[] texts;

	public RefCandidate(String... texts) {
		this.texts = texts;
	}

	/** The text of the candidate at index. */
	public String getText(int index) {
		return texts[index];
	}
}
