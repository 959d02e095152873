package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.RowList;
import com.selnotia.biff.RowNode;

import java.util.ArrayList;

/**
 * The settings of the rows, or of the columns, of a sheet model: runs of lines sharing size,
 * format, visibility and outline level. Row heights are kept in twips, column widths in 1/256 of
 * the width of a character. Positions are given in pixels at 96 dpi, or in twips.
 */
public class HeaderInfoList extends RowList {

	/** Width of a character of the default font, in pixels. */
	private static final int CHAR_WIDTH = 7;

	final SheetModel sheet;
	final boolean cols;
	private int defaultSize;
	/** The line a seek landed on, and the offset into it in 1/256 (rows) or 1/1024 (columns). */
	public int index;
	public int offset;
	/** The run the walk started by first() stands on. */
	public RowNode current;
	/** New lines get the height of their content. */
	public boolean defaultAutoHeight;
	/** Size of the header the lines are labelled in. */
	private int headerSize;
	public int firstRow;

	public HeaderInfoList(SheetModel sheet, boolean cols) {
		super(cols ? 32767 : 1073741823, cols ? 2342 : 255, sheet.book.getDefaultCellFormat());
		this.sheet = sheet;
		this.cols = cols;
		this.defaultSize = cols ? 2342 : 255;
		this.defaultAutoHeight = !cols;
		this.headerSize = cols ? 255 : 600;
	}

	int maxIndex() {
		return cols ? 32767 : 1073741823;
	}

	/** The run holding line i. */
	/** Finishes the list after a read: neighbouring runs with the same settings become one. */
	public void flush() {
		merge();
	}

	public RowNode get(int i) {
		return getNode(i);
	}

	/** Lines made before the book had its formats take format (the book's default) as theirs. */
	public void fillFormat(CellFormat format) {
		for (RowNode n = first; n != null; n = n.next)
			if (n.format == null)
				n.format = format;
	}

	public RowNode getFirst() {
		return first;
	}

	/** Starts a walk over the runs; current is the first. */
	@Override
	public RowNode first() {
		current = first;
		return current;
	}

	/** Steps the walk to the next run; false at the end. */
	public boolean next() {
		current = current == null ? null : current.next;
		return current != null;
	}

	@Override
	public int getDefaultSize() {
		return defaultSize;
	}

	public int getSize(int i) {
		return getNode(i).size;
	}

	public int getSize() {
		return headerSize;
	}

	public boolean isSummaryAfter() {
		return !summaryFirst;
	}

	public void setSummaryAfter(boolean after) {
		summaryFirst = !after;
	}

	/** Resets every line to a size and format of the defaults. */
	public void setDefaults(int lastIndex, int defaultSize, int size, boolean autoHeight) {
		this.defaultSize = defaultSize;
		first.next = null;
		first.lastIndex = lastIndex;
		first.size = size;
		first.format = sheet.book.getDefaultCellFormat();
		first.hidden = false;
		first.autoHeight = autoHeight;
		first.isDefault = true;
		first.collapsed = false;
		first.level = 0;
		defaultAutoHeight = autoHeight;
		maxLevel = 0;
	}

	public void clear() {
		setDefaults(maxIndex(), defaultSize, defaultSize, defaultAutoHeight);
	}

	/** Gives line i back its default settings; with keepFormat its format stays. */
	public void setDefault(int i, boolean keepFormat) {
		for (RowNode n = isolate(i, i); n != null && n.getFirst() <= i; n = n.next) {
			n.size = defaultSize;
			n.hidden = false;
			n.autoHeight = defaultAutoHeight;
			n.isDefault = true;
			if (!keepFormat)
				n.format = sheet.book.getDefaultCellFormat();
		}
		merge();
	}

	/** Sizes the lines; with isDefault the size becomes the default of lines not set. */
	public void setSize(int first, int last, int size, boolean isDefault, boolean auto) {
		if (isDefault) {
			for (RowNode n = this.first; n != null; n = n.next) {
				if (n.isDefault)
					n.size = size;
			}
			defaultSize = size;
			merge();
			return;
		}
		if (size < 0) {
			// no size given: the lines follow their content (from the default size) or keep theirs
			for (RowNode n = isolate(first, last); n != null && n.getFirst() <= last; n = n.next) {
				if (auto)
					n.size = defaultSize;
				n.autoHeight = auto;
				n.isDefault = false;
			}
			merge();
			return;
		}
		setSize(first, last, size);
		if (auto) {
			for (RowNode n = isolate(first, last); n != null && n.getFirst() <= last; n = n.next)
				n.autoHeight = true;
			merge();
		}
	}

	/**
	 * Sets format and size of the lines: with setFormat the format, with setSize the size (0 for
	 * the default). options carries the outline level in its low three bits and hidden in bit 5.
	 */
	public void setFormat(int first, int last, boolean setFormat, boolean setSize, int size, CellFormat format,
			int options, boolean hide, boolean collapse) {
		for (RowNode n = isolate(first, last); n != null && n.getFirst() <= last; n = n.next) {
			if (setFormat) {
				n.format = format;
				if (format != null)
					format.selected = true;
			}
			if (setSize) {
				n.size = size == 0 ? defaultSize : size;
				n.autoHeight = size == 0 && defaultAutoHeight;
			}
			n.level = options & 7;
			n.hidden = hide || (options & 0x20) != 0;
			n.collapsed = collapse;
			n.isDefault = !setFormat && !setSize && options == 0 && !hide && !collapse;
		}
		merge();
	}

	public void setStyle(int first, int last, CellFormat format) {
		for (RowNode n = isolate(first, last); n != null && n.getFirst() <= last; n = n.next) {
			n.format = format;
			// a line's own format, as setFormat marks it (the entries of a column's empty cells read its number format)
			format.selected = true;
			n.isDefault = false;
		}
		merge();
	}

	/**
	 * Gives the lines first to last the outline level; with additive the level is added to the
	 * level each line has (up to 7), as WorkBook's setRowOutlineLevel and the subtotals take it.
	 */
	public void setOutlineLevel(int first, int last, int level, boolean additive) {
		if (!additive) {
			setLevel(first, last, level);
			return;
		}
		for (RowNode n = isolate(first, last); n != null && n.getFirst() <= last; n = n.next) {
			n.level = Math.min(7, n.level + level);
			n.isDefault = false;
			if (n.level > maxLevel)
				maxLevel = n.level;
		}
		merge();
	}

	/** The deepest outline level the lines may use. */
	public void setLevel(int level, boolean keepDeeper) {
		if (!keepDeeper || level > maxLevel)
			maxLevel = level;
	}

	public int getOutlineLevel(int i) {
		return getNode(i).level;
	}

	/** 1 for a collapsed outline group ending on the line, 0 otherwise. */
	public short getOutlineType(int i) {
		return (short) (getNode(i).collapsed ? 1 : 0);
	}

	/**
	 * Collapses or expands the group summed up on line i: the lines of deeper level next to it
	 * (before it when the summary comes after) are hidden or shown.
	 */
	public void setCollapsed(int i, boolean collapse) {
		int level = getOutlineLevel(i);
		RowNode summary = isolate(i, i);
		summary.collapsed = collapse;
		summary.isDefault = false;
		int step = isSummaryAfter() ? -1 : 1;
		int j = i + step;
		while (j >= 0 && j <= maxIndex() && getOutlineLevel(j) > level)
			j += step;
		int a = Math.min(i + step, j - step), b = Math.max(i + step, j - step);
		if (j != i + step && a <= b && a >= 0)
			setHidden(a, b, collapse);
		merge();
	}

	/** The settings of the lines from..from+count-1 go to the lines from to on. */
	public void move(int to, int from, int count) {
		if (count <= 0 || to == from)
			return;
		int max = maxIndex();
		int last = (int) Math.min((long) from + count - 1, max);
		ArrayList<RowNode> saved = new ArrayList<RowNode>();
		ArrayList<int[]> spans = new ArrayList<int[]>();
		for (RowNode n = getNode(from); n != null && n.getFirst() <= last; n = n.next) {
			saved.add(n);
			spans.add(new int[] {Math.max(n.getFirst(), from), Math.min(n.lastIndex, last)});
		}
		// The settings are taken before any run changes, then laid down at the target.
		int[][] values = new int[saved.size()][];
		CellFormat[] formats = new CellFormat[saved.size()];
		for (int k = 0; k < saved.size(); k++) {
			RowNode n = saved.get(k);
			values[k] = new int[] {n.size, n.hidden ? 1 : 0, n.autoHeight ? 1 : 0, n.isDefault ? 1 : 0,
					n.collapsed ? 1 : 0, n.level};
			formats[k] = n.format;
		}
		int delta = to - from;
		for (int k = 0; k < spans.size(); k++) {
			long a = (long) spans.get(k)[0] + delta, b = (long) spans.get(k)[1] + delta;
			if (b < 0 || a > max)
				continue;
			int s = (int) Math.max(a, 0), e = (int) Math.min(b, max);
			for (RowNode n = isolate(s, e); n != null && n.getFirst() <= e; n = n.next) {
				n.size = values[k][0];
				n.hidden = values[k][1] != 0;
				n.autoHeight = values[k][2] != 0;
				n.isDefault = values[k][3] != 0;
				n.collapsed = values[k][4] != 0;
				n.level = values[k][5];
				n.format = formats[k];
			}
		}
		merge();
	}

	/** Line i goes; the lines after it move up one. */
	public void delete(int i) {
		move(i, i + 1, maxIndex() - i);
		setDefault(maxIndex(), false);
	}

	/**
	 * Copies the settings of the source lines onto the target lines, repeating the source when
	 * the target is longer. With keepFormats the target formats stay.
	 */
	public void copyFrom(int targetFirst, int targetCount, int sourceFirst, int sourceCount, HeaderInfoList source,
			boolean keepFormats, CloneSource context) {
		for (int k = 0; k < targetCount; k++) {
			RowNode s = source.getNode(sourceFirst + k % sourceCount);
			RowNode t = isolate(targetFirst + k, targetFirst + k);
			t.size = s.size;
			t.hidden = s.hidden;
			t.autoHeight = s.autoHeight;
			t.level = s.level;
			t.collapsed = s.collapsed;
			t.isDefault = s.isDefault;
			if (!keepFormats)
				t.format = s.format;
		}
		merge();
	}

	// ---- positions

	private int pixels(RowNode n) {
		if (n.hidden)
			return 0;
		return cols ? (n.size * CHAR_WIDTH + 128) / 256 : (n.size + 7) / 15;
	}

	private int twips(RowNode n) {
		if (n.hidden)
			return 0;
		return cols ? pixels(n) * 15 : n.size;
	}

	private int unit() {
		return cols ? 1024 : 256;
	}

	/** The pixel position of line index, plus offset of its size in 1/256 (1/1024 for columns). */
	public long getPosition(int index, int offset) {
		long pos = 0;
		for (RowNode n = first; n != null; n = n.next) {
			if (n.lastIndex < index) {
				pos += (long) pixels(n) * (n.lastIndex - n.getFirst() + 1);
			} else {
				pos += (long) pixels(n) * (index - n.getFirst());
				pos += (long) pixels(n) * offset / unit();
				break;
			}
		}
		return pos;
	}

	/** The size of line index, in twips. */
	public int getTwipsSize(int index) {
		return (int) (getTwips(index + 1, 0) - getTwips(index, 0));
	}

	/** The position of line index plus offset, in twips. */
	public long getTwips(int index, int offset) {
		long pos = 0;
		for (RowNode n = first; n != null; n = n.next) {
			if (n.lastIndex < index) {
				pos += (long) twips(n) * (n.lastIndex - n.getFirst() + 1);
			} else {
				pos += (long) twips(n) * (index - n.getFirst());
				pos += (long) twips(n) * offset / unit();
				break;
			}
		}
		return pos;
	}

	/** Finds the line at a pixel position; index and offset tell where it landed. */
	public void seek(long position) {
		seek(position, false);
	}

	/** Finds the line at a position in twips. */
	public void seekTwips(long position) {
		seek(position, true);
	}

	private void seek(long position, boolean inTwips) {
		long pos = 0;
		for (RowNode n = first; n != null; n = n.next) {
			int size = inTwips ? twips(n) : pixels(n);
			long span = (long) size * (n.lastIndex - n.getFirst() + 1);
			if (pos + span > position || n.next == null) {
				if (size == 0) {
					index = n.getFirst();
					offset = 0;
					return;
				}
				long into = position - pos;
				index = (int) Math.min(n.getFirst() + into / size, n.lastIndex);
				offset = (int) ((into - (long) (index - n.getFirst()) * size) * unit() / size);
				if (offset >= unit())
					offset = unit() - 1;
				return;
			}
			pos += span;
		}
	}
}
