package com.selnotia.biff;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyOptions;

import java.util.IdentityHashMap;

/**
 * A copy operation between books or sheets: where it copies from and to, what kind of copy it is
 * and how far it has come. Its mappers record which target object stands for each source object,
 * and copy values that the target takes over.
 */
public class CopyContext extends CopyInfo {

	/** Kinds of copy. */
	public static final int SHEET_COPY = 1;
	public static final int BOOK_COPY = 2;

	/** The calculation level a new engine starts with. */
	public static final int DEFAULT_LEVEL = 1;

	private static int stampCounter;

	/**
	 * Maps source objects to the target objects that stand for them.
	 */
	public class Mapper {

		private final IdentityHashMap map = new IdentityHashMap();

		/** target stands for source in this copy. */
		public void mapReference(Object source, Object target, CopyOptions options) {
			if (source != null)
				map.put(source, target);
		}

		/** The target that stands for source, or null. */
		public Object getMapped(Object source) {
			return map.get(source);
		}

		/**
		 * The value the target takes over from source: a copy of a copyable object, made once per
		 * operation, or the value itself. target is the value the target had.
		 */
		public <T> T copyValue(T source, T target, CopyOptions options) {
			if (source instanceof Constraint) {
				Object copy = map.get(source);
				if (copy == null) {
					copy = ((Constraint) source).clone(CopyContext.this);
					map.put(source, copy);
					changed = true;
				}
				return (T) copy;
			}
			if (source == null ? target != null : !source.equals(target))
				changed = true;
			return source;
		}
	}

	private BiffBook sourceBook;
	private BiffBook targetBook;
	private SheetData sourceSheet;
	private SheetData targetSheet;
	private int kind;
	private int stamp;
	private boolean aborted;
	private boolean done;
	private boolean changed;
	private boolean formatChanged;
	private Mapper referenceMapper;
	private Mapper valueMapper;

	public CopyContext() {
		clear();
	}

	/**
	 * A copy from sourceSheet of sourceBook to targetSheet of targetBook; kind is SHEET_COPY,
	 * BOOK_COPY or 0 for cells.
	 */
	public CopyContext(BiffBook sourceBook, SheetData sourceSheet, BiffBook targetBook, SheetData targetSheet, int kind) {
		this();
		this.sourceBook = sourceBook;
		this.sourceSheet = sourceSheet;
		this.targetBook = targetBook;
		this.targetSheet = targetSheet;
		this.kind = kind;
		if (sourceSheet != null && targetSheet != null)
			getReferenceMapper().mapReference(sourceSheet, targetSheet, null);
	}

	/** The copy made of source in the running operation, else the target object mapped to it. */
	@Override
	public Object getCopied(Object source) {
		Object copied = super.getCopied(source);
		return copied != null || referenceMapper == null ? copied : referenceMapper.getMapped(source);
	}

	public static int getDefaultLevel() {
		return DEFAULT_LEVEL;
	}

	/**
	 * Starts the context afresh: new stamp, nothing mapped, nothing done.
	 */
	public void clear() {
		synchronized (CopyContext.class) {
			stamp = ++stampCounter;
		}
		aborted = done = changed = formatChanged = false;
		referenceMapper = null;
		valueMapper = null;
	}

	/** Marks the copy finished. */
	public void finish() {
		done = true;
	}

	public void abort() {
		aborted = true;
	}

	public void setFormatChanged(boolean formatChanged) {
		this.formatChanged = formatChanged;
	}

	public int getCurrentStamp() {
		return stamp;
	}

	/** The book that copied formulas and references belong to: the target when there is one. */
	public BiffBook getBook() {
		return targetBook != null ? targetBook : sourceBook;
	}

	public BiffBook getSourceBook() {
		return sourceBook;
	}

	public BiffBook getTargetBook() {
		return targetBook;
	}

	public boolean hasTarget() {
		return targetSheet != null;
	}

	/** The copy takes part of a sheet (cells), not a whole sheet or book. */
	public boolean isPartial() {
		return kind != SHEET_COPY && kind != BOOK_COPY;
	}

	public SheetData getTarget() {
		return targetSheet;
	}

	/**
	 * The auto filter of the target sheet, whose column filters stand for the source's at the same
	 * places; null without a target sheet.
	 */
	public com.selnotia.rangeops.Selection getInfo() {
		return targetSheet != null ? targetSheet.getSelection() : null;
	}

	public SheetData getTargetSheet() {
		return targetSheet;
	}

	public SheetData getTargetData() {
		return targetSheet;
	}

	public SheetData getSourceSheet() {
		return sourceSheet;
	}

	public boolean isSheetCopy() {
		return kind == SHEET_COPY;
	}

	public boolean isBookCopy() {
		return kind == BOOK_COPY;
	}

	/** Source and target are different books. */
	public boolean isCrossWorkbook() {
		return sourceBook != null && targetBook != null && sourceBook != targetBook;
	}

	/** References keep naming the source book when the copy goes to another book. */
	public boolean needsBookName() {
		return isCrossWorkbook();
	}

	/** References keep naming the source sheet when the copy goes to another sheet. */
	public boolean needsSheetName() {
		return sourceSheet != null && targetSheet != null && sourceSheet != targetSheet;
	}

	/** The context knows where the copy goes. */
	public boolean isValid() {
		return targetBook != null && targetSheet != null;
	}

	/** The context has a target book but no target sheet yet. */
	public boolean isReady() {
		return targetBook != null && targetSheet == null;
	}

	public boolean isAborted() {
		return aborted;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isFormatChanged() {
		return formatChanged;
	}

	/** A copy made in the operation stands for its source for the objects copied after it (findCopy). */
	@Override
	public void setCopied(Object source, Object copy) {
		super.setCopied(source, copy);
		if (source != null && getReferenceMapper().getMapped(source) == null)
			getReferenceMapper().mapReference(source, copy, null);
	}

	public Mapper getReferenceMapper() {
		if (referenceMapper == null)
			referenceMapper = new Mapper();
		return referenceMapper;
	}

	public Mapper getValueMapper() {
		if (valueMapper == null)
			valueMapper = new Mapper();
		return valueMapper;
	}

	/** The mapper for options: the value mapper for a detached copy, else the reference mapper. */
	public Mapper getMapper(CopyOptions options) {
		return options != null && options.isDetached() ? getValueMapper() : getReferenceMapper();
	}
}
