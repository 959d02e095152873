package com.selnotia.biff;

/**
 * A run of rows (or of columns) that share their settings: size, format, visibility and outline.
 * The runs of a RowList are linked in order and together cover every index.
 */
public class RowNode implements com.selnotia.sheet.ColumnInfo {
	public int firstIndex;
	public int lastIndex;
	public RowNode next;
	RowNode prev;

	/** Row height or column width, in the sheet's units. */
	public int size;
	public CellFormat format;
	public boolean hidden;
	/** The height follows the content. */
	public boolean autoHeight = true;
	/** Nothing was set on these rows. */
	public boolean isDefault = true;
	public boolean collapsed;
	/** The outline level, 0 to 7. */
	public int level;

	RowNode(int firstIndex, int lastIndex) {
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}

	/** A run holding the settings of source over first..last. */
	RowNode(RowNode source, int firstIndex, int lastIndex) {
		this(firstIndex, lastIndex);
		size = source.size;
		format = source.format;
		hidden = source.hidden;
		autoHeight = source.autoHeight;
		isDefault = source.isDefault;
		collapsed = source.collapsed;
		level = source.level;
	}

	// ---- the names the SpreadsheetML writer reads a run by

	public CellFormat getStyle() {
		return format;
	}

	/** The position of the run's format in the book's table of formats. */
	public int getStyleIndex() {
		return format != null ? format.getLegacyNewIndex() : 0;
	}

	public int getXfIndex() {
		return getStyleIndex();
	}

	public int getOutlineLevel() {
		return level;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public int getFirstRow() {
		return firstIndex;
	}

	public int getLastRow() {
		return lastIndex;
	}

	public int getFirst() {
		return firstIndex;
	}

	public int getLast() {
		return lastIndex;
	}

	public CellFormat getFormat() {
		return format;
	}

	public boolean isHidden() {
		return hidden;
	}

	public RowNode next() {
		return next;
	}

	public RowNode previous() {
		return prev;
	}

	/** Same settings as other, so that the two runs can be one. */
	boolean sameAs(RowNode other) {
		return size == other.size && format == other.format && hidden == other.hidden
				&& autoHeight == other.autoHeight && isDefault == other.isDefault
				&& collapsed == other.collapsed && level == other.level;
	}
}
