package com.selnotia.sheet;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.CopyInfo;

import java.util.IdentityHashMap;

/**
 * A copy of sheet content: which target object stands for which source object (a sheet for a
 * sheet, a book for a book), and how far the copy goes.
 */
public class CloneSource extends CopyContext {

	/** Copy only the ranges given, not the whole sheet. */
	public static final int PARTIAL = 0x10000;
	/** Overwrite target rows the source lacks. */
	public static final int OVERWRITE = 0x20000;

	private final IdentityHashMap<Object, Object> targets = new IdentityHashMap<Object, Object>();
	private Object target;
	private Object source;
	private Object painter;
	private SheetCalc ranges;
	private int depth;

	public CloneSource() {
		super();
	}

	/** A copy of source into target (books or sheets): their books are the copy's source and target books. */
	public CloneSource(Object target, Object source) {
		super(bookOf(source), null, bookOf(target), null, 0);
		this.target = target;
		this.source = source;
		if (target != null && source != null)
			targets.put(source, target);
	}

	/** A copy that takes the flags of another one. */
	public CloneSource(CopyInfo info) {
		this();
		if (info != null)
			setFlags(info.getFlags());
		if (info instanceof CloneSource) {
			CloneSource c = (CloneSource) info;
			targets.putAll(c.targets);
			target = c.target;
			source = c.source;
			ranges = c.ranges;
		}
	}

	/** A copy like info, whose shapes are drawn by painter. */
	public static CloneSource of(CopyInfo info, Object painter) {
		CloneSource c = new CloneSource(info);
		c.painter = painter;
		return c;
	}

	/** A copy like info, limited to the range. */
	public static CloneSource derive(CopyInfo info, Object range) {
		CloneSource c = new CloneSource(info);
		c.setFlags(c.getFlags() | PARTIAL);
		if (range instanceof SheetCalc)
			c.setRanges((SheetCalc) range);
		return c;
	}

	public Object getPainter() {
		return painter;
	}

	/** The book the copy goes to: the target, or the book of the target sheet. */
	public Workbook getDestination() {
		return bookOf(target);
	}

	/** The book the copy comes from. */
	public Workbook getSource() {
		return bookOf(source);
	}

	private static Workbook bookOf(Object o) {
		return o instanceof Workbook ? (Workbook) o : o instanceof SheetModel ? ((SheetModel) o).book : null;
	}

	/** target stands for source from now on in this copy. */
	public void mapSheet(SheetModel target, SheetModel source) {
		targets.put(source, target);
	}

	/** The sheet or book standing for source in the copy, else the copy made of it so far. */
	@Override
	public Object getCopied(Object source) {
		Object t = targets.get(source);
		return t != null ? t : super.getCopied(source);
	}

	/** The object standing for source in the copy, or source itself. */
	public Object map(Object source) {
		Object t = targets.get(source);
		return t != null ? t : source;
	}

	public void setDeep() {
		setFlags(getFlags() | DEEP);
	}

	/** The copy goes from one book to another. */
	public boolean isOtherBook() {
		return target instanceof SheetModel && source instanceof SheetModel
				&& ((SheetModel) target).book != ((SheetModel) source).book;
	}

	public boolean isCrossBook() {
		return isOtherBook() || isCrossWorkbook();
	}

	/** Formulas of the source refer to another book, whose values the copy reads. */
	public boolean hasLinks() {
		return isOtherBook();
	}

	public boolean isPartial() {
		return (getFlags() & PARTIAL) != 0;
	}

	/** The copy takes whole rows of the ranges given (setRanges), not the whole row store. */
	public boolean isFull() {
		return ranges != null;
	}

	public boolean isOverwrite() {
		return (getFlags() & OVERWRITE) != 0;
	}

	/** The ranges a partial copy takes. */
	public SheetCalc getRanges() {
		return ranges;
	}

	public void setRanges(SheetCalc ranges) {
		this.ranges = ranges;
	}

	/** The ranges a partial copy takes, as the undo handles name them: their template. */
	public void setFormat(SheetCalc format) {
		setRanges(format);
	}

	/** Flags given as the 16 bits of a record: the sign bit is a flag, not a sign. */
	public void setFlags(short flags) {
		setFlags(flags & 0xFFFF);
	}

	/** Brackets the copy of one block; blocks nest. */
	public void begin() {
		depth++;
	}

	public void end() {
		if (depth > 0)
			depth--;
	}

	public void beginCopy() {
		begin();
	}

	public void endCopy() {
		end();
	}

	public boolean isCopying() {
		return depth > 0;
	}
}
