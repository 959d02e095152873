package com.selnotia.base;

import com.selnotia.core.ModelObject;
import com.selnotia.core.ParseOptions;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * The page settings of a sheet as a record of the model: the page setup (paper, margins,
 * scaling, headings, centering, header and footer texts), copied with its sheet and put back to
 * the defaults of a locale. A change of a setting is reported through changed().
 */
public abstract class SettingsRecord extends com.selnotia.print.PageSetup implements ModelObject {
	/** The pages of the sheet as they were last laid out for printing. */
	public int totalPages;
	private int changeCount;

	protected SettingsRecord() {
	}

	public abstract ModelObject newInstance(CopyInfo copyInfo);

	/** A setting changed. */
	public void changed() {
		changeCount++;
	}

	/** The changes reported so far. */
	public int getChangeCount() {
		return changeCount;
	}

	@Override
	public void notifyChanged() {
		changed();
	}

	/** Drops the header and footer texts. */
	public void clear() {
		header = null;
		footer = null;
	}

	/** Takes the settings of src, a record of the same kind. */
	public void copy(Copyable src, CopyInfo copyInfo) {
		SettingsRecord other = (SettingsRecord) src;
		fitToPage = other.fitToPage;
		printHeadings = other.printHeadings;
		header = other.header;
		footer = other.footer;
		totalPages = other.totalPages;
		super.copy((Constraint) src, copyInfo);
	}

	/** The default settings in the units and paper of the locale the options are read in. */
	public void reset(ParseOptions options) {
		reset(options.numberFormat);
		fitToPage = false;
		printHeadings = false;
		header = null;
		footer = null;
		totalPages = 0;
	}

	public boolean showRowHeadings() {
		return printRowHeadings();
	}

	public boolean showColumnHeadings() {
		return printColumnHeadings();
	}

	public boolean showGridlines() {
		return isPrintGridlines();
	}

	/** The first page number is not set: the first page is number 1. */
	public boolean usesAutoFirstPage() {
		return autoFirstPageNumber();
	}
}
