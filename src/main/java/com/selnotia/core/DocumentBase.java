package com.selnotia.core;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyOptions;
import com.selnotia.util.CopySource;
import com.selnotia.util.Copyable;
import com.selnotia.util.IdentityConstraint;

/**
 * The base of a workbook document: the book as the file formats and the formula engine see it
 * (BiffBook), the module it lives in, batches of changes, and copying, which runs in two steps:
 * createCopy makes the new book, copyFrom fills it from its source.
 */
public abstract class DocumentBase extends BiffBook implements IdentityConstraint, CopySource, com.selnotia.sheet.Book {

	private com.selnotia.util.Module module;

	protected DocumentBase() {
		super(null);
	}

	public com.selnotia.util.Module getModule() {
		return module;
	}

	/**
	 * Moves the book into another module; onModuleChanged is told only of a real change. A book
	 * made without a module gets a session of its own; a closed one leaves its module.
	 */
	public void setModule(com.selnotia.util.Module module) {
		if (module == null && !deleted)
			module = new Sheet2();
		if (module != this.module)
			onModuleChanged(module);
	}

	public void onModuleChanged(com.selnotia.util.Module module) {
		this.module = module;
	}

	/** Makes the new, empty book of a copy. */
	protected abstract Copyable createCopy(CopyOptions options);

	/** Takes over the settings the file formats keep for the book; the book copies the rest. */
	protected void copyFrom(CopySource src, CopyOptions options, CopyContext context) {
		BiffBook source = (BiffBook) src;
		codeName = source.codeName;
		autoCalc = source.autoCalc;
		calcCount = source.calcCount;
		delta = source.delta;
		recalcBeforeSave = source.recalcBeforeSave;
		precisionFlag = source.precisionFlag;
		iterate = source.iterate;
		maxIterations = source.maxIterations;
		maxChange = source.maxChange;
		autoRecalc = source.autoRecalc;
		country = source.country;
		systemCountry = source.systemCountry;
		setFlags(source.getFlags());
	}

	/** The book that stands for this one in the copy: the target of the copy, or this book. */
	public DocumentBase copyFor(CopyContext context) {
		BiffBook target = context != null ? context.getTargetBook() : null;
		return target instanceof DocumentBase ? (DocumentBase) target : this;
	}

	public Copyable newInstance(CopyInfo info) {
		return createCopy(options(info));
	}

	public void copy(Constraint source, CopyInfo info) {
		copyFrom((CopySource) source, options(info), info instanceof CopyContext ? (CopyContext) info : new CopyContext());
	}

	private static CopyOptions options(CopyInfo info) {
		CopyOptions options = new CopyOptions();
		options.setDetached(info != null && info.isDeep());
		return options;
	}

	public boolean isEmpty() {
		return getSheetCount() == 0;
	}

	/** Drops the content the base keeps: the defined names of the file formats. */
	public void clear() {
		while (getNameCount() > 0)
			removeName(getName(getNameCount() - 1));
	}

	/** Gives back room the book no longer uses. */
	public void shrink() {
		styleTable.trimToSize();
	}

	/** Changes between beginUpdate and endUpdate are shown together. */
	public void beginUpdate() {
		lock();
	}

	public void endUpdate() {
		unlock();
	}

	public boolean isUpdating() {
		return isLocked();
	}

	/** Closes the book: it leaves its module, and its sheets go with it. */
	public void dispose() {
		deleted = true;
		setModule(null);
	}

	public void release() {
		dispose();
	}

	/** The built-in document properties of the book (title, author...); made on first use. */
	public com.selnotia.encryption.BuiltInPropertySet getBuiltInProperties() {
		if (getSummaryProperties() == null)
			setSummaryProperties(new com.selnotia.encryption.BuiltInPropertySet());
		return getSummaryProperties();
	}

	/** Fails with a bad argument (code 2). */
	protected void throwBadArgument() throws BookException {
		throw new BookException((short) 2);
	}

	protected void throwSXException(short code) throws BookException {
		throw new BookException(code);
	}
}
