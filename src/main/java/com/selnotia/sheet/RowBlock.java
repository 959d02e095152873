package com.selnotia.sheet;

/**
 * The cells of one row of a sheet, indexed by column. Empty columns hold null; the array may be
 * longer than the last used column. It is the row the file readers, writers and the formula
 * engine see through the sheet's RowCells: all of them read and write this one array.
 */
public class RowBlock extends com.selnotia.biff.RowCells {

	/**
	 * The rows of a sheet, indexed by row. Missing rows hold null; size() is one past the last
	 * row slot.
	 */
	public static class Table implements com.selnotia.core.CopyPolicy.Into {
		private RowBlock[] rows = new RowBlock[16];
		private int size;

		/** Takes copies of the rows of source (a sheet copy): each row belongs to the copy's sheet. */
		public void copyFrom(Object source, com.selnotia.util.CopyInfo context) {
			Table src = (Table) source;
			resize(0, false);
			ensureSize(src.size, false);
			for (int i = 0; i < src.size; i++) {
				RowBlock row = src.rows[i];
				if (row == null)
					continue;
				Object sheet = context instanceof CloneSource ? ((CloneSource) context).map(row.sheet) : row.sheet;
				rows[i] = new RowBlock((SheetModel) sheet);
				rows[i].copy(row, null);
			}
		}

		public RowBlock get(int row) {
			return row < size ? rows[row] : null;
		}

		public void set(int row, RowBlock block) {
			if (row >= size) {
				if (block == null)
					return;
				ensureSize(row + 1, true);
			}
			rows[row] = block;
		}

		public int size() {
			return size;
		}

		/** The room the table has for rows. */
		public int capacity() {
			return rows.length;
		}

		/** Room for count rows (as ensureSize). */
		public void ensureCapacity(int count, boolean grow) {
			ensureSize(count, grow);
		}

		/** The first row holding a block; rows before it are empty. */
		public int usedCount() {
			for (int i = 0; i < size; i++) {
				if (rows[i] != null)
					return i;
			}
			return size;
		}

		/** Grows the table to at least count rows; spare room is kept when grow is set. */
		public void ensureSize(int count, boolean grow) {
			if (count > rows.length) {
				int n = grow ? Math.max(count, rows.length * 2) : count;
				RowBlock[] a = new RowBlock[n];
				System.arraycopy(rows, 0, a, 0, size);
				rows = a;
			}
			if (count > size)
				size = count;
		}

		/** Sets the number of rows, dropping the rows past it. */
		public void resize(int count, boolean grow) {
			if (count < size) {
				for (int i = count; i < size; i++)
					rows[i] = null;
				size = count;
			} else {
				ensureSize(count, grow);
			}
		}

		/** Drops the empty rows at the end. */
		public void trim() {
			while (size > 0 && (rows[size - 1] == null || rows[size - 1].isEmpty())) {
				rows[--size] = null;
			}
		}

		/** Drops the row when its cells changed and none is left. */
		public void compact(int row) {
			RowBlock block = get(row);
			if (block != null) {
				block.shrink();
				if (block.isEmpty())
					rows[row] = null;
			}
		}
	}

	/** The cells by column; the array is as long as the room the row has. */
	public Cell[] cells;
	final SheetModel sheet;

	public RowBlock(SheetModel sheet) {
		this.sheet = sheet;
		this.cells = new Cell[8];
	}

	public Cell getCell(int col) {
		return col < cells.length ? cells[col] : null;
	}

	/** A cell the readers or the formula engine put into the row; every cell of a sheet model is a Cell. */
	@Override
	public void setCell(int col, com.selnotia.biff.CellRecord cell) {
		setCell(col, (Cell) cell);
	}

	/** The next column after col holding a cell, or -1. */
	@Override
	public int nextCol(int col) {
		for (int c = Math.max(col + 1, 0); c < cells.length; c++)
			if (cells[c] != null)
				return c;
		return -1;
	}

	public void setCell(int col, Cell cell) {
		if (col >= cells.length) {
			if (cell == null)
				return;
			ensureCapacity(col);
		}
		cells[col] = cell;
	}

	/** Room for columns up to col. */
	public void ensureCapacity(int col) {
		if (col >= cells.length) {
			Cell[] a = new Cell[Math.min(Math.max(col + 1, cells.length * 2), 32768)];
			System.arraycopy(cells, 0, a, 0, cells.length);
			cells = a;
		}
	}

	/** Room for columns up to count - 1 (as ensureCapacity); grow keeps spare room past it. */
	public void ensureCapacity(int count, boolean grow) {
		ensureCapacity(grow ? count + 16 : count - 1);
	}

	/** Takes the cell at col out of the row, so that another can take its place. */
	public void clearCell(int col) {
		if (col < cells.length)
			cells[col] = null;
	}

	/** The row holds a cell in a column from col1 to col2. */
	public boolean hasCells(int col1, int col2) {
		int last = Math.min(col2, cells.length - 1);
		for (int c = Math.max(col1, 0); c <= last; c++)
			if (cells[c] != null)
				return true;
		return false;
	}

	/** The room the row has: columns up to size() - 1. */
	public int size() {
		return cells.length;
	}

	/** One past the last used column. */
	public int getCellCount() {
		return getLastCol() + 1;
	}

	/** One past the last column holding a cell; 0 for an empty row. */
	public int getEndColumn() {
		return getLastCol() + 1;
	}

	public int getFirstColumn() {
		return getFirstCol();
	}

	public int getLastColumn() {
		return getLastCol();
	}

	public int getFirstCol() {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null)
				return i;
		}
		return -1;
	}

	/** The last column holding a cell, or -1. */
	public int getLastCol() {
		for (int i = cells.length - 1; i >= 0; i--) {
			if (cells[i] != null)
				return i;
		}
		return -1;
	}

	/** The first column holding a value, not just a format, or -1. */
	public int getFirstValueCol() {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null && cells[i].hasContent())
				return i;
		}
		return -1;
	}

	public int getLastValueCol() {
		for (int i = cells.length - 1; i >= 0; i--) {
			if (cells[i] != null && cells[i].hasContent())
				return i;
		}
		return -1;
	}

	public boolean isEmpty() {
		return getLastCol() < 0;
	}

	/** Takes the cell out of the row and lets it go. */
	public void removeCell(int col) {
		Cell cell = getCell(col);
		if (cell != null) {
			cells[col] = null;
			cell.release();
		}
	}

	/** Lets the cell at col go before another takes its place. */
	public void releaseCell(int col) {
		removeCell(col);
	}

	/** Makes room for a new cell at col. */
	public void insertCell(int col) {
		ensureCapacity(col);
	}

	/** Empties the column: a move that brings no cell leaves none behind. */
	public void ensureCell(int col) {
		ensureCapacity(col);
		cells[col] = null;
	}

	/** Removes count cells from col on. */
	public void clearCells(int col, int count) {
		int end = Math.min(col + count, cells.length);
		for (int i = col; i < end; i++)
			removeCell(i);
	}

	/**
	 * Moves count cells from column from to column to; the columns left behind are emptied. The
	 * walk starts at the side moved away from, so overlapping spans move whole.
	 */
	public void moveCells(int from, int to, int count) {
		if (from == to || count <= 0)
			return;
		ensureCapacity(Math.min(Math.max(from, to) + count - 1, 32767));
		int last = Math.min(count, Math.min(cells.length - from, cells.length - to));
		if (to > from) {
			for (int i = last - 1; i >= 0; i--) {
				cells[to + i] = cells[from + i];
				cells[from + i] = null;
			}
		} else {
			for (int i = 0; i < last; i++) {
				cells[to + i] = cells[from + i];
				cells[from + i] = null;
			}
		}
	}

	/** Gives back the room past the last cell. */
	public void shrink() {
		int n = getLastCol() + 1;
		if (n < cells.length / 2) {
			Cell[] a = new Cell[Math.max(n, 8)];
			System.arraycopy(cells, 0, a, 0, Math.min(n, a.length));
			cells = a;
		}
	}

	/** Fills this row with copies of the cells of source. */
	public void copy(RowBlock source, com.selnotia.biff.CopyContext context) {
		cells = new Cell[source.cells.length];
		// The cell record's own copy: a formula cell's copy is a formula cell of this sheet with its
		// formula's tokens copied, and a format of another book is taken into this one's formats.
		com.selnotia.biff.CopyContext into = new com.selnotia.biff.CopyContext(source.sheet.book, source.sheet, sheet.book, sheet, com.selnotia.biff.CopyContext.SHEET_COPY);
		for (int i = 0; i < cells.length; i++) {
			Cell c = source.cells[i];
			if (c != null) {
				Cell copy = c.isFormula() ? (Cell) c.newInstance(into) : new Cell(sheet, c.getFormat());
				copy.copyFrom(c);
				copy.copy(c, into);
				cells[i] = copy;
			}
		}
	}
}
