package com.selnotia.sheet;

import com.selnotia.biff.CellRecord;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.SheetData;
import com.selnotia.core.CopyPolicy;
import com.selnotia.core.CopyResult;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.IdentityConstraint;

/**
 * The sheet as the file readers and writers and the formula engine see it (SheetData), under
 * the sheet model: the model keeps the cells, rows, columns and merged areas, and SheetData's
 * accessors reach them. A copy of a sheet runs in two steps: instantiate makes the new sheet,
 * copyFields fills it from its source.
 */
public abstract class SheetBase extends SheetData implements CopyResult, IdentityConstraint {

	protected SheetBase(Workbook book) {
		super(book, null);
	}

	/** The first step of a copy; the sheet's book and fields are set by the model. */
	protected SheetBase(SheetBase source, CopyContext context) {
		super(null, source.getName());
	}

	/** Makes the new, empty sheet of a copy. */
	protected abstract CopyResult instantiate(CopyContext context);

	/**
	 * The copy of the sheet in the copy operation: the sheet already standing for it, else a new
	 * one made now and standing for it from now on; the sheet itself outside a sheet copy.
	 */
	public Object getCopy(CopyInfo info) {
		if (!(info instanceof CloneSource))
			return this;
		CloneSource source = (CloneSource) info;
		Object mapped = source.map(this);
		if (mapped != this)
			return mapped;
		SheetModel copy = (SheetModel) instantiate(source);
		source.mapSheet(copy, (SheetModel) this);
		return copy;
	}

	/** The copy operation copies this sheet (a sheet stands for it). */
	public boolean belongsTo(CopyInfo info) {
		return info instanceof CloneSource && ((CloneSource) info).map(this) != this;
	}

	public CopyResult newInstance(CopyContext context) {
		return instantiate(context);
	}

	public Copyable newInstance(CopyInfo info) {
		return (Copyable) instantiate(toContext(info));
	}

	/** Fills this sheet with everything of source (as copy(Constraint, CopyInfo) does). */
	public void copy(SheetBase source, CopyContext context) {
		copyFields(source, context, CopyPolicy.FULL);
	}

	public void copy(Constraint source, CopyInfo info) {
		copyFields((Copyable) source, toContext(info), CopyPolicy.FULL);
	}

	private static CopyContext toContext(CopyInfo info) {
		return info instanceof CopyContext ? (CopyContext) info : new CloneSource(info);
	}

	/** No cell holds anything. */
	public boolean isEmpty() {
		return getLastRow() < 0;
	}

	/** Lets the cells go. */
	public void dispose() {
		clear();
	}

	/**
	 * Takes over the calculation options and the tab colour of the source; the model copies its
	 * own fields before it calls this.
	 */
	protected void copyFields(Copyable from, CopyContext context, CopyPolicy policy) {
		SheetData source = (SheetData) from;
		CopyPolicy.Merger settings = policy.forSettings();
		transitionEval = settings.copyBoolean(source.transitionEval, transitionEval, context);
		alternateExpression = settings.copyBoolean(source.alternateExpression, alternateExpression, context);
		textAsZero = settings.copyBoolean(source.textAsZero, textAsZero, context);
		strictCriteria = settings.copyBoolean(source.strictCriteria, strictCriteria, context);
		strict = settings.copyBoolean(source.strict, strict, context);
		includeHidden = settings.copyBoolean(source.includeHidden, includeHidden, context);
		includeBooleans = settings.copyBoolean(source.includeBooleans, includeBooleans, context);
		format = settings.copyInt(source.format, format, context);
		setTabColor(source.getTabColor());
	}

	/** Removes every cell; the row and column settings stay. */
	public void clear() {
		for (int r = getRowCount(); --r >= 0;) {
			RowCells row = getRow(r);
			if (row == null)
				continue;
			for (int c = row.getLastCol(); c >= 0; c = row.getLastCol())
				row.setCell(c, (CellRecord) null);
		}
	}

	/** Gives back the room that no cell uses. */
	public void shrink() {
		for (int r = getRowCount(); --r >= 0;) {
			RowCells row = getRow(r);
			if (row instanceof RowBlock)
				((RowBlock) row).shrink();
		}
	}
}
