package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.core.BookException;
import com.selnotia.core.BorderTable;
import com.selnotia.core.CompositeObject;
import com.selnotia.core.InvalidOperationException;
import com.selnotia.core.Node;
import com.selnotia.core.NodeContent;
import com.selnotia.core.NodeRef;
import com.selnotia.core.ObjectList;
import com.selnotia.core.ObjectSlot;
import com.selnotia.core.OwnedNode;
import com.selnotia.core.TextBuffer;
import com.selnotia.core.TextSink;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.ObjectCollection;
import com.selnotia.drawing.ObjectHost;
import com.selnotia.shape.PictureObject;
import com.selnotia.index.RangeTree;
import com.selnotia.shape.ShapeExtent;

/**
 * Model of one worksheet: cell storage, row and column info, drawings and conditional formats.
 */
public class SheetModel extends CompositeObject implements Sheet
{
	// view over the sheet's option bits; a flag reads true while its bit is clear
	public class Listener
	{
		private Listener() {}

		/**
		 * Setting a flag to true clears its bit and false sets it; the other bits in flagBits are
		 * left as they are.
		 */
		public boolean isFlag1(){return (flagBits & 1) == 0;}
		public void setFlag1(boolean flag){if(flag) flagBits &= ~1; else flagBits |= 1;}
		public boolean isFlag2(){return (flagBits & 2) == 0;}
		public void setFlag2(boolean flag){if(flag) flagBits &= ~2; else flagBits |= 2;}
		public boolean isFlag1000(){return (flagBits & 0x1000) == 0;}
		public void setFlag1000(boolean flag){if(flag) flagBits &= ~0x1000; else flagBits |= 0x1000;}
		public boolean isFlag100(){return (flagBits & 0x100) == 0;}
		public void setFlag100(boolean flag){if(flag) flagBits &= ~0x100; else flagBits |= 0x100;}
		public boolean isFlag200(){return (flagBits & 0x200) == 0;}
		public void setFlag200(boolean flag){if(flag) flagBits &= ~0x200; else flagBits |= 0x200;}
		public boolean isFlag4(){return (flagBits & 4) == 0;}
		public void setFlag4(boolean flag){if(flag) flagBits &= ~4; else flagBits |= 4;}
		public boolean isFlag8(){return (flagBits & 8) == 0;}
		public void setFlag8(boolean flag){if(flag) flagBits &= ~8; else flagBits |= 8;}
		public boolean isFlag10(){return (flagBits & 0x10) == 0;}
		public void setFlag10(boolean flag){if(flag) flagBits &= ~0x10; else flagBits |= 0x10;}
		public boolean isFlag20(){return (flagBits & 0x20) == 0;}
		public void setFlag20(boolean flag){if(flag) flagBits &= ~0x20; else flagBits |= 0x20;}
		public boolean isFlag80(){return (flagBits & 0x80) == 0;}
		public void setFlag80(boolean flag){if(flag) flagBits &= ~0x80; else flagBits |= 0x80;}
		public boolean isFlag40(){return (flagBits & 0x40) == 0;}
		public void setFlag40(boolean flag){if(flag) flagBits &= ~0x40; else flagBits |= 0x40;}
		public boolean isFlag2000(){return (flagBits & 0x2000) == 0;}
		public void setFlag2000(boolean flag){if(flag) flagBits &= ~0x2000; else flagBits |= 0x2000;}
		public boolean isFlag400(){return (flagBits & 0x400) == 0;}
		public void setFlag400(boolean flag){if(flag) flagBits &= ~0x400; else flagBits |= 0x400;}
		public boolean isFlag4000(){return (flagBits & 0x4000) == 0;}
		public void setFlag4000(boolean flag){if(flag) flagBits &= ~0x4000; else flagBits |= 0x4000;}
		/**
		 * Protection is kept in its own boolean, so unlike the flags above it reads true when set.
		 */
		public boolean isProtected(){return protectedFlag;}
		public void setProtected(boolean flag){protectedFlag = flag;}
		public boolean isFlag800(){return (flagBits & 0x800) == 0;}
		public void setFlag800(boolean flag){if(flag) flagBits &= ~0x800; else flagBits |= 0x800;}
		public short getDefaultOptions(){return defaultOptions;}
		public void setDefaultOptions(short option){defaultOptions = option;}
		
		public boolean isChartSheet(){return SheetModel.this.isChartSheet();}
		
		/**
		 * Reads go through isSummaryAfter(), but writes set the summaryAfter field directly.
		 */
		public boolean isRowOutlineSummary(){return rowInfos.isSummaryAfter();}
		public void setRowOutlineSummary(boolean flag){rowInfos.summaryAfter = flag;}
		public boolean isColOutlineSummary(){return colInfos.isSummaryAfter();}
		public void setColOutlineSummary(boolean flag){colInfos.summaryAfter = flag;}
	}

	public final Workbook book;
	
	private final Callbacks callbacks;
	public final ObjectHost getCallbacks() {return callbacks;}

	public static SheetModel fromSheet(Sheet sheet)
	{
		// Null gives null; any Sheet that is not a SheetModel fails the cast with
		// ClassCastException.
		return sheet==null ? null : (SheetModel) sheet;
	}

	public static SheetModel fromCallbacks(ObjectHost c)
	{
		// The host must be this class's Callbacks, or the cast throws ClassCastException.
		return ((Callbacks) c).getOwner();
	}

	public static byte defaultLevel(){return 64;}

	public CellRect selection;
	private CellRect cachedRange;
	public TextBuffer textBuffer;
	private CellRect sourceFormat;
	public BorderTable borderStore;

	StyleRef[] columnStyles;
	StyleRef[] cachedFormulas;
	StyleRef[] cellRecords;

	boolean dirty;
	int[] indexMap;

	int rowCount;
	int firstRow;
	int firstCol;
	int firstCol2;
	int cursor;
	int defaultRowHeight;
	private Cell activeCell;

	public short sheetType;
	PageBreaks colBreaks;
	public LineInfos rowInfos;
	public LineInfos colInfos;
	public RowBlock.Factory cellStoreFactory;
	public final SheetImpl.PivotList pivots;
	private ObjectSlot drawingsA, calcEngine;
	private ObjectList extraView;
	SheetModel owner;
	public class SheetCopier extends OwnedNode {
		SheetCopier() {}
		protected SheetCopier(SheetCopier sample, NodeContent content)
		{
			super(sample, content);
		}
		@Override
		public Node createNode(NodeContent content)
		{
			// A new outer sheet is built from the content first, and the copier is then created
			// bound to that sheet.
			return ((SheetModel) getOuter().newInstance(content)).new SheetCopier(this,content);	
		}
		public final SheetModel getOuter(){return SheetModel.this;}

		@Override
		public void copyTo(NodeRef block, NodeContent content)
		{
			// The content must be an ArrayFormula and the block a SheetCopier. The copy keeps the
			// source's mark.
			ArrayFormula cloned = (ArrayFormula) content;
			SheetCopier source = (SheetCopier) block; 
			ArrayFormula  target =  new ArrayFormula(getOuter(),source.getOuter());
			if(cloned.isMarked())
				target.mark();
			getOuter().copy(((SheetCopier)block).getOuter(), target);
		}
		@Override
		public int compare(NodeRef node)
		{
			// This is an identity test, not an ordering: 0 for the same node, 1 for every other
			// node.
			return node==this ?0:1;
		}
	}

	int flagBits;
	short defaultOptions;

	boolean protectedFlag;

	HeaderFooter headerFooter;

	public final ObjectList cellIndex;
	public final RangeIndex mergeIndex;
	
	public static class ChangeApplier 
	{
		protected boolean applyChange(MergedRange range,MergedRange.Change c) throws SheetStateException
		{
			// Only ranges that do not lie inside the changed area take the change. The result is
			// always true.
			if (!range.isInside(c.getRow1(), c.getCol1(), c.getRow2(), c.getCol2())) 
				range.applyChange(c);
			return true;
		}
	}

	private class RefreshingTracker extends MergedRange.Tracker {
		@Override
		protected void flush() {
			// The count is read before super.flush(), so pivots refresh only when something was
			// pending at flush time.
			boolean f=count()>0;
			super.flush();
			if(f)
				pivots.refresh();
		}
		
	}

	private class RowWalker {
		int startRow;
		int startCol;
		int endRow;
		int endCol;
		boolean clearFlag;
		short flagBits, mode;
		boolean keepFormat;
		boolean extended;
		boolean skipLocked;

		private final MergedRange.Tracker notifier = new RefreshingTracker();
		MergedRange listHead;
		MergedRange.Change changeRecord;

		/**
		 * This is used for merged ranges that cross the area's edge. In extended mode, those that
		 * ask for notice are queued for notifier.flush().
		 */
		private void applyChange(MergedRange range) throws SheetStateException
		{
			range.applyChange(changeRecord);
			if (extended)
			{
				if (range.needsNotify())
				{
					notifier.add(range);
				}
			}
		}

		void apply() 
		{
			int i;
			int k;
			// Only the cell loop uses the end row clamped to the last used row. Row and column
			// styling and invalidation use the unclamped this.endRow.
			int endRow = this.endRow;
			if(endRow>getLastRowIndex())
				endRow = getLastRowIndex();
			boolean clearPattern = false, clearNumFormat = false;
			// A protected sheet that skips locked cells applies the locked variant of the default
			// style.
			StyleRef style = skipLocked && protectedFlag ? book.lockedStyles.get(book.getDefaultStyle()) : book.getDefaultStyle();
			if( (mode&1)!=0 )
			{
				// A full-column area (rows 0..1073741823) styles the column infos, and a full-row
				// area (cols 0..32767) styles the row infos. Anything narrower is restyled per
				// line later, but only when keepFormat is set.
				if (startRow == 0 && this.endRow == 1073741823)             	
					colInfos.setStyle(startCol, endCol, style);
				else
					clearPattern = true;

				if (startCol == 0 && endCol == 32767)
				{
					rowInfos.setStyle(startRow, this.endRow, style);    
				}
				else 
					clearNumFormat = true;
			}       
			// One undo mark covers the whole operation. Every touched cell is tagged with it, and
			// it is committed only after all steps below.
			int workbook_undo_p_index_ = book.undoLog.mark();
			for (i = startRow; i <= endRow; i++)
			{
				// Clearing removes the entire row, whatever the column bounds.
				if(clearFlag)
				{
					removeRow(i);
					continue;
				}
				RowBlock rec = cellStoreFactory.find(i);
				if (rec != null)
				{
					// When both mode bits are set and no explicit format has to survive, the cells
					// are dropped in bulk instead of one by one.
					if((mode&(1|2))==(1|2)&&(style==book.getDefaultStyle()||!keepFormat))
					{
						rec.clearCells(startCol,endCol-startCol+1);
					}
					else
					{
						// The column loop stops at whichever comes first, the row's last used
						// column or endCol.
						int colCount_ = rec.getLastCol();
						if (colCount_ > endCol)
							colCount_ = endCol;

						for (k = startCol;k<=colCount_; k++)
						{
							Cell cell= rec.cells[k];
							if(cell==null) continue;
							cell.setUndoIndex(workbook_undo_p_index_);
							if((mode&1)!=0)
							{
								cell.setStyle(style);
							}
							else
							{
								// A cell already in the target style is removed. A shared cell is
								// replaced by a fresh Cell with the old style, so the shared
								// instance is never changed. Any other cell just detaches its
								// style.
								StyleRef oldStyle = cell.getStyle();
								if(oldStyle == style){
									rec.removeCell(k);
								}
								else if(cell.isShared())
								{
									rec.removeCell(k);
									rec.setCell(k, (cell = new Cell(SheetModel.this, oldStyle)));
								}
								else
								{
									cell.detachStyle();
								}
							}
							cell.setDirty(false);
						}
					}
					// Each row is compacted as soon as it has been processed.
					cellStoreFactory.compact(i);
				}
			}
			if (keepFormat) {
				if (clearNumFormat)
				{
					LineInfo row;
					// This walks row-info runs: i jumps to the end of each run plus one. For
					// example, with startRow 3, a run ending at 9 and endRow 12, rows 3..9 are
					// styled first and the walk goes on at 10.
					for (i = startRow; i <= this.endRow; i = row.getLastIndex() + 1)
					{
						row = getRowInfo(i);
						if (row.getStyle() != style)
						{ 
							// The run's end is clamped so styling never passes the requested end
							// row.
							k = row.getLastIndex();
							if (k > this.endRow) k = this.endRow;

							applyStyle(i, startCol, k, endCol, style);
						}
					}
				}
				if (clearPattern)
				{
					LineInfo col;
					for (i = startCol; i <= endCol; i = col.getLastIndex() + 1)
					{
						col = getColInfo(i);
						if (col.getStyle() != style)
						{
							k = col.getLastIndex();
							if (k > endCol) k = endCol;                            
							applyStyle(startRow, i, this.endRow, k, style);
						}
					}
				}
			}
			// Merged ranges lying wholly inside the area are updated only after their cells have
			// changed.
			for (MergedRange range = listHead; range != null; range = range.getNext())
			{   		
				range.update(SheetModel.this,false);
			}
			
			// Pivot refresh and shrinking happen before the undo commit, and layout, views and row
			// invalidation follow it.
			notifier.flush();
			shrink();
			book.undoLog.commit();
			updateLayout();
			book.refreshViews();
			invalidateRows(startRow,this.endRow,false,true);
		}

		void release() 
		{
			RangeIndex.release(listHead);
			changeRecord = null;
		}

		RowWalker(int row1, int col1, int row2, int col2, boolean clear,
				short flags, short clearMode, boolean keep, boolean extend, boolean skip, boolean inPlace)	throws MergedRangeException, SheetStateException
		{
			startRow = row1;
			startCol = col1;
			endRow = row2;
			endCol = col2;
			clearFlag = clear;
			flagBits = flags;
			mode = clearMode;
			keepFormat = keep;
			extended = extend;
			skipLocked = skip;
			
			// Only this walker's copy of the flags changes; checkLocked below still receives the
			// original flags.
			if (mode == 1)
				flagBits |= 0x4000;
			
			if (extend)
			{
				// changeRecord exists only in extended mode; otherwise it stays null.
				changeRecord = MergedRange.Change.create(clearMode, SheetModel.this, row1, col1, row2, col2);
				// Each pass rebuilds the chain of ranges inside the area and applies the change at
				// once to ranges that cross it. The scan repeats while the notifier reports that
				// the area must be rescanned.
				do{
					if(listHead!=null)
					{
						listHead.unlink();
						listHead=null;
					}
					RangeTree.Cursor itr = mergeIndex.query(null, row1, col1, row2, col2);
					while (itr.hasNext())
					{
						MergedRange list1 = (MergedRange) itr.next();
						if (skipLocked && list1.getKind() == MergedRange.LOCKED_KIND)
						{
							continue;
						}
						if (list1.isInside(row1, col1, row2, col2))
						{
							// In-place mode collects pending ranges and records nothing. Otherwise
							// a range joins only if it accepts this clear mode, and it records the
							// change.
							if ((inPlace ? list1.isPending() : list1.accepts(clearMode)))
							{
								if (!inPlace)
									list1.record(changeRecord);

								list1.setNext(listHead);
								listHead = list1;
							}
						}
						else
							applyChange(list1);
					}
					itr.close();
				} while(notifier.needsRescan(row1,col1,row2,col2));
			}
			checkLocked(row1, col1, row2, col2, flags);
			if(false)
				release();
		}
	}

	public void addColPageBreak(int c)
	{
		headerFooter.getColPageBreaks().add(c);
	}

	public GRObject addGRObject(short type, double x, double y, double w, double h) throws BookException
	{
		// An invalid type throws code 37. A valid type with no case below throws
		// InvalidOperationException. The public type numbers differ from the shape codes passed to
		// the drawing.
		if (!GRObject.isValidType(type))
			throw new BookException((short) 37);

		Bounds bounds = new Bounds();
		bounds.set(x, y, w, h);
		DrawingObject obj;
		switch (type)
		{
			case 0:
				obj = getPrimaryDrawing().addShape((short) 2,bounds);
				break;
			case 1:
				obj = getPrimaryDrawing().addShape((short) 0,bounds);
				break;
			case 2:
				obj = getPrimaryDrawing().addShape((short) 1,bounds);
				break;
			case 4:
				obj = getPrimaryDrawing().addFormShape((short) 5,bounds);
				break;
			case 5:
				obj = getPrimaryDrawing().addShape((short) 3,bounds);
				break;
			case 7:
				obj = getPrimaryDrawing().addObject(bounds);
				break;
			default:
				throw new InvalidOperationException();
		}

		return obj.handle.getGRObject();
	}

	public void addRowPageBreak(int r)
	{
		headerFooter.getRowPageBreaks().add(r);
	}

	public void autoFill(int row, int col, int endRow, int endCol, int fillDirection, int copyDirection, int style) throws BookException
	{
		book.getAutoFiller().fill(this,row, col, endRow, endCol, fillDirection, copyDirection, style);
	}

	public void clearRange(int startRow, int startCol, int endRow, int endCol, short mode)
		throws BookException
	{
		// Clearing keeps the cells' rows, passes no flag bits and runs in extended mode.
		clear(startRow, startCol, endRow, endCol, false, (short) 0, mode, true);
	}

	/**
	 * copyDataFromArray
	 * @param startRow int row-index where copying starts
	 * @param startCol int col-index where copying starts
	 * @param endRow int row-index where copying ends
	 * @param endCol int col-index where copying ends
	 * @param data double[][] two dimensional array of data
	 * @throws BookException
	 */
	public void copyDataFromArray(int startRow, int startCol, int endRow,
		int endCol, double[][] data) throws BookException
	{
		// data is indexed relative to the start, so it needs at least (endRow-startRow+1) rows of
		// (endCol-startCol+1) values. For rows 10..12 and cols 2..3 that is 3x2, and cell (11,3)
		// reads data[1][1].
		ensureRowCapacity(endRow);
		int x = startRow;
		while (x <= endRow)
		{
			getRow(x).reserve(endCol);
			int y = startCol;
			while (y <= endCol)
			{
				setNumber(x, y, data[x - startRow][y - startCol]);
				y++;
			}
			x++;
		}
	}

	/**
	 * copyDataToArray
	 * @param startRow int row-index where copying starts
	 * @param startCol int col-index where copying starts
	 * @param endRow int row-index where copying ends
	 * @param endCol int col-index where copying ends
	 * @param data double[][] two dimensional array of data
	 * @throws BookException
	 */
	public void copyDataToArray(int startRow, int startCol, int endRow,
		int endCol, double[][] data) throws BookException
	{
		// data must be at least as large as the area. Its rows and columns start at index 0 for
		// startRow and startCol.
		for(int row=startRow;row<=endRow;row++)
			for(int col=startCol;col<=endCol;col++)
			{
				data[row - startRow][col - startCol] = getNumberValue(row, col, true);
			}
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet fsheet, int row1_, int col1_, int row2_, int col2_, short mode)
	throws BookException
	{
		try
		{
			// The two rectangles are shared fields, so overlapping calls overwrite each other's
			// bounds. Runtime failures come back as BookException.
			sourceFormat.set(row1_, col1_, row2_, col2_);
			cachedRange.set(row1, col1, row2, col2);
			copyRange(cachedRange, fsheet, sourceFormat, null, (short) 0, false, mode, false);
		}
		catch (RuntimeException e)
		{
			throw new BookException(e);
		}
	}

	public void setRange(int displayCol1, int displayCol1_2, int row2,
			int col2, Sheet fsheet, int row1, int col1, int row2_, int col2_, boolean bExternal, short mode, boolean bTransposed, boolean b)
			throws MergedRangeException, SheetStateException, XmlFormatException, BookException
	{
		// The first four indexes give the destination and the last four the source.
		sourceFormat.set(row1, col1, row2_, col2_);
		cachedRange.set(displayCol1, displayCol1_2, row2, col2);
		copyCells(cachedRange, fsheet, sourceFormat, (Sheet)null, (short) 7, bExternal, mode, bTransposed, false, b);
	}

	public CellRange getActiveRange()
	{
		validateRange(selection);
		return  new CellRange(selection,this);
	}

	public CellRange getArrayFormulaRange(int rowIndex, int colIndex)
	{
		CellRange r = null;
		Cell cell = getCell(rowIndex, colIndex);
		if(cell != null)
		{
			CellParseResult pd=cell.getParseResult();
			if (pd != null && pd.isArray())
				r=new CellRange(pd.getRow1(), pd.getCol1(),pd.getRow2(),pd.getCol2(),this);
		}
		return r;
	}
	public AbstractBook getBook()
	{
		return book;
	}

	public int getColOutlineLevel(int col)
	{
		return colInfos.getOutlineLevel(col);
	}

	public short getColOutlineType(int col)
	{
		return colInfos.getOutlineType(col);
	}

	public String getColText(int col)
	{
		return colBreaks.getText(col);
	}

	public int getColWidth(int col)
	{
		return colInfos.getSize(col);
	}

	public ConditionalFormat[] getConditionalFormats(int rowIndex, int colIndex)
	{
		RangeArea2[] rangeArray = new CellRect[] {new CellRect(rowIndex, colIndex)};
		return getConditionalFormats(rangeArray);
	}

	public ConditionalFormat[] getConditionalFormats(RangeArea2[] rangeArray)
	{
		// -1 means no handle found yet, and -2 means the areas disagree. A second area mapping to
		// a different handle forces -2.
		int nHandle = -1;
		for(int i=0;i<rangeArray.length;i++)
		{
			RangeArea2 du = rangeArray[i];

			int nHandleNew = findHandleIndex(du.getRow1(), du.getCol1(), du.getRow2(),du.getCol2());
			// && binds tighter than ||, so -2 from any single area always ends the search.
			if (nHandleNew == -2 || nHandleNew != -1 && nHandle != -1 && nHandleNew != nHandle)
			{
				nHandle = -2;
				break;
			}
			nHandle = nHandleNew;
		}
		// One shared handle returns its formats and no handle returns an empty array. Conflicting
		// areas get a single placeholder format with type and operator 0.
		if(nHandle >= 0)
		{
			ConditionalFormat[] conditions = getHandle(nHandle).getFormats(getBook().getStyleContext());
			return conditions;
		}
		else if(nHandle==-1)
		{
			return new ConditionalFormat[0];
		}
		else
		{

			ConditionalFormat f= new ConditionalFormat(this);
			f.setType((short)0);
			f.setOperator((short)0);
			return new ConditionalFormat[]{f};
		}
	}

	// index of the handle covering the area; -1 when none touches it,
	// -2 when it is only partly covered or touched by several handles
	public int findHandleIndex(int row,int col,int row2,int col2)
	{
		int nHandle = -1;
		// Handles are scanned from the last. Exactly one area may intersect, and it must contain
		// both corners. Any other intersecting area, even in another handle, gives -2.
		for(int i=size()-1; i >= 0; i--)
		{
			SheetImpl pivot = getHandle(i);
			if(pivot.intersects(row, col, row2,col2))
			{
				for(int j=pivot.getAreaCount() - 1;j >=0; j--)
				{
					CellRect r2=pivot.getRange(j);
					if(r2.intersects(row, col, row2,col2))
					{
						if(nHandle == -1 && r2.contains(row, col) && r2.contains(row2, col2))
						{
							nHandle = i;
							break;
						}
						else
						{
							return -2;
						}

					}
				}
			}
		}
		return nHandle;
	}
	public void addHandle(SheetImpl pivot)
	{
		pivots.add((Object) pivot);
	}

	public SheetImpl getHandle(int i)
	{
		return pivots.get(i);
	}

	public SheetImpl findHandleFor(RangeArea2 du)
	{
		// The first covering handle in list order wins.
		for (int j = 0,count = size(); j < count; j++)
		{
			SheetImpl pivot = getHandle(j);
			if (pivot.covers(du))
				return pivot;
		}
		return null;
	}

	public int size()
	{
		return pivots.size();
	}
	void resetFormats(SheetImpl pivot,boolean startFromHead)
	{
		for (int j = pivot.getAreaCount(); j-- > 0;)
		{
			RangeArea2 du = pivot.getArea(j);
			invalidateRowRange(du.getRow1(),du.getRow2(), false, false,startFromHead);
		}
	}
	public void setConditionalFormats(ConditionalFormat[] lst,RangeArea2[] dus)
	{
		// Existing formats in the areas are removed first, so the new list replaces them rather
		// than stacking on them.
		forEachArea(dus);
		addConditionalFormats(lst, dus);
	}

	public void setConditionalFormats(ConditionalFormat[] lst, int row, int col)
	{
		setConditionalFormats(lst, new CellRect[] {
				new CellRect(row, col)        
			}        
		);
	}

	public void addConditionalFormats(ConditionalFormat[] lst,RangeArea2[] dus)
	{
		// Null or empty inputs leave the sheet unchanged.
		if (lst == null || lst.length == 0 || dus == null)
			return;
		SheetImpl pivot = null;
		for (int j = 0,count= size(); j < count; j++)
		{
			SheetImpl obj = getHandle(j);
			// A handle with the same formats is reused, so the new areas join it instead of
			// creating a duplicate.
			if (obj.hasSameFormats(lst))
			{
				pivot = obj;
				break;
			}
		}
		if (pivot == null)
		{
			pivot = SheetImpl.create(this); 
			for (int j = 0; j < lst.length; j++)
			{
				pivot.addFormat(lst[j]);
			}
			pivots.add((Object) pivot);
		}
		RangeList rl = new RangeList();
		for (int j = 0; j < dus.length; j++)
			rl.add(dus[j]);
		pivot.addRanges(rl);
	}

	/**
	 * Unlike addConditionalFormats, this always adds a new handle and never merges with an equal
	 * one.
	 */
	public void loadRows(ConditionalFormat[] lst,RangeArea2[] dus)
	{
		if (lst == null || lst.length == 0 || dus == null)
			return;
		SheetImpl pivot;
		pivot = SheetImpl.create(this); 
		for (int j = 0; j < lst.length; j++)
		{
			pivot.addFormat(lst[j]);
		}
		pivots.add((Object) pivot);
		RangeList rl = new RangeList();
		for (int j = 0; j < dus.length; j++)
			rl.add(dus[j]);
		pivot.addRanges(rl);
	}

	public void removeHandle(SheetImpl pivot)
	{
		pivots.remove(pivot);
	}
	public void forEachArea(RangeArea2[] dus)
	{
		for(int i=0; i<dus.length;i++)
		{
			clearArea(dus[i]);
		}
	}
	public void clearArea(RangeArea2 du)
	{
		clearRange2(du.getRow1(),du.getCol1(), du.getRow2(),du.getCol2());
	}

	public void clearRange2(int row1, int col1, int row2, int col2)
	{
		// Rows are invalidated before any formats are removed. Handles are visited from the end of
		// the list.
		invalidateRows(row1,row2, false,true);
		for (int j = size()- 1; j >= 0; j--)
		{
			SheetImpl pivot = getHandle(j);
			if (pivot.intersects(row1, col1, row2, col2))
			{
				pivot.removeRange(row1, col1, row2, col2);   
			}
		}
	}

	public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean bRowSet) throws BookException
	{
		// The first view that handles the request ends the loop. If no view does, nothing changes.
		int count = book.getViewCount();
		for (int i = 0; i < count; i++)
		{
			if (book.getView(i).autoFitColumns(this, row1, col1, row2, col2, bRowSet))
				return;
		}		
	}
	
	public void applyEdits(int op, int index, int copyFrom, int count, boolean isCol) throws BookException
	{
		int total = book.getViewCount();
		int i = 0;
		while (i < total)
		{
			if(book.getView(i).handleEdit(this, op, index, copyFrom, count, isCol))
				return;
			i++;
		}
	}

	public int getDefaultColWidth()
	{
		return colInfos.getDefaultSize();
	}

	public int getDefaultRowHeight()
	{
		return rowInfos.getDefaultSize();
	}

	public DrawingContainer getDrawing()
	{
		return getPrimaryDrawing().getContainer();
	}

	public final Drawing getPrimaryDrawing()
	{
		return (Drawing) drawingsA.get();
	}

	public final Drawing getSecondaryDrawing()
	{
		return (Drawing) calcEngine.get();
	}

	public boolean hasDrawing()
	{
		return drawingsA.isSet();
	}

	public boolean hasSecondaryDrawing()
	{
		return calcEngine.isSet();
	}

	public void setDrawing(Drawing draw, ShapeExtent shapeExtent)
	{
		drawingsA.set(draw);
	}

	public final void clearDrawings()
	{
		drawingsA.clear();
		calcEngine.clear();
	}

	public final void attachDrawing(Drawing drawing, ShapeExtent shapeExtent, boolean bAppend)
	{
		// The drawing goes into the secondary slot. Picture names are registered only when
		// appending and the drawing has objects.
		calcEngine.set(drawing);
		ObjectCollection strs = drawing.getObjects();
		if(bAppend&&strs!=null)
		for (int i = 0; i < strs.size(); i++)
		{
			DrawingObject obj = strs.get(i);
			if (obj instanceof PictureObject)
			{
				PictureObject picture = (PictureObject) obj;
				String name = picture.getName();
				nameRegistry().register(name, picture);        	
			}
		}
	}

	public String getEntry(int row,int col)
	{
		// The shared textBuffer is overwritten on every call, and the String is taken from it
		// straight away.
		formatEntry(row, col, true, (TextSink) textBuffer);
		return textBuffer.toString();
	}

	/** getEntry
	* get the entry text of the cell named by a reference string
	* @return String
	* @param cellOrRange String
	*/
	public String getEntry(String cellOrRange) throws BookException
	{
		// The reference sets firstRow and firstCol, which are read through owner, and the
		// selection is released afterwards.
		selectReference(cellOrRange);
		String ss = owner.getEntry(firstRow,firstCol);
		releaseSelection();
		return ss;
	}

	public GRObject getFirstGRObject()
	{
		// Null and hidden objects are skipped. If no visible object exists, the result is null.
		for (int i = 0; i < cellIndex.size(); i++)
		{        
			DrawingObject obj = getPicture(i);
			if (obj != null && !obj.isHidden())
				return obj.handle.getGRObject();

		}
		return null;
	}

	GRObject getGRObjectAfter(int when)
	{
		// Scanning starts after the given index, so -1 behaves like getFirstGRObject.
		for (int i = when + 1; i < cellIndex.size(); i++)
		{
			DrawingObject obj = getPicture(i);
			if (obj != null && !obj.isHidden())
				return obj.handle.getGRObject();

		}
		return null;
	}
}
