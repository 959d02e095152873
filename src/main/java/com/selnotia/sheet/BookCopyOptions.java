package com.selnotia.sheet;

import com.selnotia.util.CopyOptions;

/**
 * The options of a copy between two workbooks (or within one): which books take part, and the
 * bracket of one copy step (begin, end) within which shared objects are copied once.
 */
public class BookCopyOptions extends CopyOptions {
	private Workbook target;
	private Workbook source;
	private int depth;

	public BookCopyOptions() {
	}

	public BookCopyOptions(Workbook target, Workbook source) {
		setBooks(target, source);
	}

	public BookCopyOptions(CopyOptions options) {
		super(options);
		if (options instanceof BookCopyOptions)
			setBooks(((BookCopyOptions) options).target, ((BookCopyOptions) options).source);
	}

	public void setBooks(Workbook target, Workbook source) {
		this.target = target;
		this.source = source;
	}

	public Workbook getTarget() {
		return target;
	}

	public Workbook getSource() {
		return source;
	}

	/** The copy goes from one book into another. */
	public boolean isCrossBook() {
		return source != null && target != null && source != target;
	}

	public void begin() {
		depth++;
	}

	public void end() {
		if (depth > 0)
			depth--;
	}

	public boolean isActive() {
		return depth > 0;
	}
}
