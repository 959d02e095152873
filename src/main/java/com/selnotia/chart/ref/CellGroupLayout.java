/*
 * Arranges page fields in a grid of cells above the sheet's location and keeps those cells in step
 * with the fields. Each item uses a name cell and the value cell to its right. Items go down the
 * lead span first or across the line span first, depending on the sheet's row-major flag. layout
 * computes the area and caches it in layoutCache, and locate, rebuild and clearCells derive item
 * positions from that rectangle with the same formula. rebuildNodes makes one GroupNode per item,
 * and acceptCell routes a cell edit to the node that covers it; add, insert and remove drop all
 * nodes first.
 */
package com.selnotia.chart.ref;

import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.BookException;
import com.selnotia.core.Instance;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.sheet.RangeList;
import com.selnotia.sheet.SheetModel;
import com.selnotia.util.Copyable;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.TextBuffer;

import com.selnotia.pivot.PivotException;
import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.PivotPane;
import com.selnotia.pivot.PivotItem;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CellGroupLayout extends PivotPane
{	
	
	// Covers the two cells of one item and turns a value typed into them into a field move, a
	// rename or an item selection; attached only records whether releaseNodes still has to detach
	// it.
	protected class GroupNode {
		
		private final int index;
		private final CellRect cells;
		private boolean attached;

		public SheetImpl getSheet() {
			return CellGroupLayout.this.getSheet();
		}

		protected boolean containsCell(int row, int col) {
			return cells.contains(row, col);
		}

		protected int getFirstCol() {
			return cells.getCol1();
		}

		protected boolean isAttached() {
			return attached;
		}

		protected void attach(SheetModel data, boolean notify) {
			attached = true;
		}

		protected void detach(SheetModel data, boolean notify) {
			attached = false;
		}

		protected void offset(int rows, int cols) {
			cells.offset(rows, cols);
		}

		/**
		 * Returns false for a cell outside this node, so acceptCell can try the next node.
		 * Formulas, and text that formats to empty, are rejected before the sheet is invalidated.
		 */
		public boolean setCellValue(int row, int col, CellRefResult key, boolean valueOnly) throws BookException {
			if (!containsCell(row, col)) {
				return false;
			}

			if (!key.isPlainValue()) {
				
				throw new PropertyKeys(PropertyKeys.FORMULA_INPUT);
			}

			TextBuffer text = CellGroupLayout.this.getScratchText();
			SheetImpl sheet = getSheet();
			key.getValue().formatText(text, sheet.getCacheOwner());
			if (text.isEmpty()) {
				
				throw new PropertyKeys(PropertyKeys.EMPTY_INPUT);
			}

			FormulaTokenList cell = (FormulaTokenList) CellGroupLayout.this.locate(row, col);
			sheet.invalidate();

			// Name cell: text naming an existing field inserts that field at this field's index.
			// Unknown text renames this field, unless it matches the sheet's all-items label.
			if (col == getFirstCol()) {
				int idx = sheet.findField(text);
				if (idx == -1) {
					if (new TextBuffer(sheet.getAllLabel()).compareWith(sheet.getCacheOwner(), text, true) == 0) {
						throw new ValidationException(ValidationException.RESERVED_NAME);
					}

					cell.setName(text);
				} else {
					int oldIndex = CellGroupLayout.this.indexOf(cell);
					FormulaTokenList target = sheet.getField(idx);
					if (target != cell) {
						CellGroupLayout.this.insert(null, target, oldIndex);
					}
				}
			} else {
				// Value cell: the caption of one of the field's items selects that item, and the
				// default text clears the selection. Other text renames the selected item if the
				// sheet confirms, and fails when nothing is selected.
				int idx = cell.findItem(text);
				if (idx == -1) {
					if (text.compareWith(sheet.getCacheOwner(), CellGroupLayout.this.getDefaultText(), true) == 0) {
						cell.setCurrentToken((PivotItem) null);
					} else {
						PivotItem li = cell.getSelectedToken();
						if (li == null) {
							throw new PropertyKeys(PropertyKeys.NO_LINK);
						}

						if (sheet.confirmRename(li.getCaption().toString(), text.toString())) {
							li.setName(text);
						}
					}
				} else {
					cell.setSelectedIndex(idx);
				}
			}
			return true;
		}

		/**
		 * Creates node.
		 */
		protected GroupNode(SheetModel p_Container,
				int p_topRow, int p_topCol, int p_btmRow,
				int p_btmCol, int p_Index) {
			cells = new CellRect(p_topRow, p_topCol, p_btmRow, p_btmCol);
			index = p_Index;
		}

	}

	// Null until layout finds room above the location; while it is null, locate returns null and
	// rebuild and clearCells do nothing.
	private PivotPane.Snapshot layoutCache = null;
	private TextBuffer defaultText;
	// Item count as of the last rebuildNodes or setItemCount; releaseNodes checks it and the
	// clearCells loop runs over it instead of size().
	private int itemCount;
	private final ArrayList<GroupNode> cellNodes = new ArrayList<GroupNode>();
	// Shared by setCellValue and rebuild through getScratchText; a caller must be done with the
	// text before the next getScratchText call.
	private final TextBuffer scratchText = new TextBuffer();

	public CellGroupLayout(SheetImpl p_Sheet)
	{
		super(p_Sheet, 0x40000043);		
	}

	@Override
	protected Instance newInstance(CopyContext p_Context)
	{
		return new CellGroupLayout((SheetImpl)getSheet().copyOf(p_Context));
	}

	@Override
	protected void copy(Copyable p_Source, CopyContext p_Context)
	{
		CellGroupLayout that = (CellGroupLayout)p_Source;
		itemCount = that.itemCount;

		super.copy(p_Source, p_Context);
	}

	public short getKind()
	{
		return 3;
	}

	protected void refreshLayout()
	{
		reset();

		int count = size();
		while (--count >= 0)
		{
			AbstractDrawingObject item = componentAt(count);
			item.refresh();

			if (!item.isDisposed())
				((FormulaTokenList)item).parseAndRebuild();
		}
	}

	protected void setItemCount(int p_ItemCount)
	{
		itemCount = p_ItemCount;
	}

	/**
	 * A buffer for the text of one cell, emptied on every call.
	 */
	protected TextBuffer getScratchText()
	{
		scratchText.clear();
		return scratchText;
	}

	protected TextBuffer getDefaultText()
	{
		if (defaultText == null)
		{
			defaultText = new TextBuffer(PivotResourceNames.getInstance(getSheet().getCacheOwner()).getString(1073741884));
		}

		return defaultText;
	}

	@Override
	public boolean accepts(FormulaTokenList p_Cell, PivotItem p_LinkItem)
	{
		PivotItem li = p_Cell.getSelectedToken();
		// With nothing selected, a link is accepted if it is visible or the sheet shows all items;
		// with a selection, only the selected link is accepted.
		return ((li == null) && ((!p_LinkItem.isHidden()) || (getSheet()
			.isShowingAll()))) || ((li != null) && (li == p_LinkItem));
	}

	
	@Override
	public void layout() throws BookException
	{
		super.layout();

		SheetImpl sheet = getSheet();
		CellRect area = sheet.getLocation();
		int m = getLeadSpan();
		int n = getLineSpan();
		boolean horz = !(isVertical());

		// The area ends two rows above the location and spans lead-span rows: with row1 10 and a
		// lead span of 3 it covers rows 6 to 8 and leaves row 9 empty. A span below 1 gives a
		// single row.
		int topRow = (m >= 1) ? area.getRow1() - 1 - m : area.getRow1() - 2;
		int topCol = area.getCol1();
		int btmRow = area.getRow1() - 2;
		int btmCol = area.getCol2();

		int row, col;
		// No room above the location, or no items: both rects are set to row -1 and the cache is
		// cleared, which turns off locate and rebuild.
		if (topRow < 0 || size() == 0)
		{		
			setPendingRect(-1, topCol, -1, btmCol);
			setVisibleRect(-1, topCol, -1, btmCol);
			layoutCache = null;
			return;
		}

		// every item takes a name cell and a value cell, three columns apart
		int count = size();
		for(int d=0; d<count; d++)
		{
			// btmCol grows to reach each value cell: with five items filled down three rows, the
			// last item sits at topCol + 3, so the area widens to at least topCol + 4.
			row = topRow + (horz ? (d % m) : (d / n));
			col = topCol + 3 * (horz ? (d / m) : (d % n));
			
			track(row, col);

			if (btmCol < col + 1)
				btmCol = col + 1;
		}

		// Capped at 32767, the same column limit rebuild checks before writing cells.
		if (btmCol > 32767)
			btmCol = 32767;

		setPendingRect(topRow, topCol, btmRow, btmCol);
		setVisibleRect(topRow, topCol, btmRow, btmCol);
		layoutCache = newRegion(topRow, topCol, btmRow, btmCol, true, 1, 3, 1, horz);
	}

	private final int getLeadSpan()
	{
		return getSheet().getGroupRows();
	}

	private final int getLineSpan()
	{
		return getSheet().getGroupColumns();
	}

	private final boolean isVertical()
	{
		return getSheet().isGroupRowMajor();
	}

	protected int getNodeCount()
	{
		return cellNodes.size();
	}

	protected GroupNode getNode(int p_Index)
	{
		return cellNodes.get(p_Index);
	}

	protected void updateNodes(int p_Row, int p_Col)
	{
		int count = getNodeCount();
		for(int q=0; q<count; q++)
		{
			GroupNode node = getNode(q);
			node.offset(p_Row, p_Col);
		}
	}

	@Override
	public AbstractDrawingObject locate(int p_Row, int p_Col)
	{
		if (layoutCache == null)
			return null;
		CellRect area = layoutCache.getRect();
		if (area.contains(p_Row, p_Col))
		{
			int count = size();
			int m = getLeadSpan(); 
			int n = getLineSpan(); 
			boolean horz = isVertical();

			// Matches either cell of each item: with a lead span of 2 and column-first filling,
			// item 3 sits at row1 + 1, in columns col1 + 3 and col1 + 4.
			for (int p=0; p<count; p++)
			{
				int s, t;
				if (horz)
				{
					s = p / n;
					t = p % n;
				}
				else
				{
					s = p % m;
					t = p / m;
				}
				
				if (((area.getRow1() + s == p_Row)
					&& ((area.getCol1() + t * 3 == p_Col) || (area.getCol1()
						+ t * 3 + 1 == p_Col)))) {
					return componentAt(p);
				}
			}
		}

		return null;
	}

	@Override
	public void add(AbstractDrawingObject p_Item) throws BookException
	{
		// Nodes refer to items by position, so they are dropped before the item list changes; only
		// rebuildNodes creates them again.
		releaseNodes();
		super.add(p_Item);

		p_Item.setParent(this);
		((FormulaTokenList)p_Item).setCurrentToken((PivotItem)null);
	}

	@Override
	public void insert(PivotPane p_Parent,
		AbstractDrawingObject p_Item, int p_Offset, boolean p_FromGroup)
		throws BookException
	{
		releaseNodes();
		PivotPane oldParent = p_Item.getParent();
		// The base call always gets false; notifyChanged runs only when p_FromGroup is set, after
		// the parent and selection are in place.
		super.insert(p_Parent, p_Item, p_Offset, false);

		FormulaTokenList newRow = (FormulaTokenList)p_Item;
		newRow.setParent(this);
		// A list with no previous parent and no links gets its items built. Clearing the
		// selection then shows all its links.
		if ((oldParent == null) && (newRow.getTokenListSize() == 0))
			newRow.parseAndRebuild();

		newRow.setCurrentToken((PivotItem)null);
		if (p_FromGroup)
			p_Item.notifyChanged();

		getSheet().invalidate();
	}

	@Override
	public void remove(AbstractDrawingObject p_Item, boolean p_DestroyGroup)
		throws BookException
	{
		releaseNodes();
		// The base call always gets false; p_DestroyGroup alone decides whether notifyChanged
		// runs, after the parent is cleared.
		super.remove(p_Item, false);

		p_Item.setParent((PivotPane)null);
		if (p_DestroyGroup)
			p_Item.notifyChanged();
	}

	protected short getItemWidth()
	{
		return 3;
	}

	@Override
	protected boolean isVisibleAt(int p_Row, int p_Col)
	{
		// A cell counts only if the base agrees and the cell, or the cell to its left, lies in one
		// of the ranges, so a range starting at column 3 also claims column 4. An empty range list
		// gives false.
		boolean occupied = super.isVisibleAt(p_Row, p_Col);
		if (occupied)
		{
			occupied = false;
			RangeList list = getRangeList();
			int count = list.size();
			do
			{
				if (--count < 0)
					break;

				CellRect range = list.get(count);
				occupied = range.contains(p_Row, p_Col)
					|| range.contains(p_Row, p_Col - 1);
			}
			while (!occupied);
		}

		return occupied;
	}

	// Anchors each item to its value cell and attaches a node spanning name and value. Nodes are
	// added from the last item down. getRangeList() must hold at least itemCount ranges.
	protected void rebuildNodes()
	{
		SheetModel data = getSheetModel();
		RangeList list = getRangeList();
		releaseNodes();

		itemCount = size();
		// With no items the group size is zeroed and the loop below adds no nodes.
		if (itemCount == 0)
			getSheet().setGroupSize(0, 0);

		int idx = itemCount;
		while (--idx >= 0)
		{
			CellRect range = list.get(idx);

			// Each item is anchored to the value cell, one column right of the range start, while
			// its node spans both cells.
			componentAt(idx).placeAt(data, range.getRow1(), range.getCol1() + 1,
				range.getRow1(), range.getCol1() + 1, false);
			GroupNode node = new GroupNode(data, range.getRow1(), range.getCol1(),
				range.getRow1(), range.getCol1() + 1, idx);
			node.attach(data, false);
			cellNodes.add(node);
		}
	}

	protected void releaseNodes()
	{
		// With no items counted, or no sheet model, nothing is detached and cellNodes keeps its
		// contents.
		if (itemCount == 0)
			return;

		SheetModel data = getSheetModel();
		if (data == null)
			return;

		int count = size();
		while (--count >= 0)
		{
			AbstractDrawingObject item = componentAt(count);
			if (item.getAnchor() != null)
			{
				item.resetDrawing();
				GroupNode node = count < getNodeCount() ? getNode(count) : null;

				if ((node != null) && (node.isAttached()))
				{
					node.detach(data, false);
				}
			}
		}

		cellNodes.clear();
	}

	@Override
	public void rebuild()
	{
		int count = size();
		if (count > 0 && layoutCache != null)
		{
			SheetImpl sheet = getSheet();
			CellRect area = layoutCache.getRect();
			boolean vertical = isVertical();
			int m = getLeadSpan();
			int n = getLineSpan();

			for (int d=0; d < count; d++)
			{
				int r, c;
				
				if (vertical)
				{
					r = area.getRow1() + (d / n);
					c = area.getCol1() + (d % n) * 3;
				}
				else
				{
					r = area.getRow1() + (d % m);
					c = area.getCol1() + (d / m) * 3;
				}

				final FormulaTokenList field = (FormulaTokenList)componentAt(d);

				// The name cell is written while it lies within column 32767, and the value cell
				// only while c + 1 still does.
				if (c <= 32767)
				{
					CellFormat format = sheet.getFormatSource().getSlotFormat(r, c, field);
					sheet.setCell(r, c, field.getProperties(), format, false);
				}

				if (c < 32767)
				{										
					boolean adaptText = false;
					FormatWriter dateFormat = null;
					TextBuffer text = getScratchText();
					PivotItem selected = field.getSelectedToken();
					// With no selection, the value shows the multiple-items text when the field's
					// depth exceeds 1 and not all items are shown; otherwise it shows the default
					// text.
					if (selected == null)
					{
						if (field.getDepth() > 1
							&& (!sheet.isShowingAll()))
						{
							text.assign(sheet.getMultipleItemsText());
						}
						else
						{							
							text.set(getDefaultText());
						}
					}
					else
					{
						text.set(selected.getCaption());
						// Number and date captions get a copy of the value cell's format with
						// hAlign 1, and dates also take the book's number format 14.
						adaptText = selected.getFormulaValue() != null && (selected.getFormulaValue().isNumber() || selected.getFormulaValue().isDate());
						if (adaptText && (selected.getFormulaValue() instanceof DateValue))
						{
							dateFormat = sheet.getBook().getNumberFormat(14);
						}
					}

					CellFormat valueFormat = sheet.getFormatSource().getFormat(r, c + 1);

					if (adaptText && valueFormat != null)
					{
						// Cloned rather than changed in place, since a format may be shared.
						CellFormat aligned = (CellFormat)valueFormat.clone(new CopyContext());
						aligned.hAlign = 1;
						if (dateFormat instanceof com.selnotia.util.NumberFormat)
							aligned.numberFormat = (com.selnotia.util.NumberFormat) dateFormat;
						valueFormat = aligned;
					}

					sheet.setCell(r, c + 1, text, valueFormat, false);
				}
			}
		}
	}

	protected void clearCells() throws BookException
	{
		// Positions come from layoutCache and the count from itemCount, so the cells cleared are
		// those of the items counted at the last rebuildNodes.
		if ((itemCount == 0) || (layoutCache == null))
			return;

		releaseNodes();

		CellRect area = layoutCache.getRect();

		SheetModel sheet = getSheetModel();
		boolean vertical = isVertical();
		int m = getLeadSpan();
		int n = getLineSpan();
		
		// Clears both cells of each item using the same positions as rebuild. A failure on one
		// item does not stop the rest.
		for(int d=0; d < itemCount; d++)
		{
			int r, c;
			
			if (vertical)
			{
				r = d / n;
				c = d % n;
			}
			else
			{
				r = d % m;
				c = d /m;
			}
			
			try
			{
				sheet.clearRange(area.getRow1() + r, area.getCol1() + c * 3,
					area.getRow1() + r, area.getCol1() + c * 3 + 1,
					(short)7);
			}
			catch (BookException e)
			{
				
			}
		}
	}

	@Override
	protected boolean checkRegion(int p_TopRow, int p_TopCol,
		int p_BtmRow, int p_BtmCol) throws PivotException
	{
		return false;
	}

	/**
	 * An edit of a page field's cell goes to the node that covers it.
	 */
	@Override
	protected boolean acceptCell(int p_Row, int p_Col, CellRefResult p_Key) throws BookException
	{
		// Nodes are tried in list order; the first one whose cells contain the edit handles it,
		// and its exceptions propagate.
		for (int i = 0; i < getNodeCount(); i++)
		{
			if (getNode(i).setCellValue(p_Row, p_Col, p_Key, false))
				return true;
		}
		return false;
	}

	protected boolean checkLinks(AbstractDrawingObject.DrawingList p_Items, PivotItem.ItemList p_Links)
	{
		// Fields owned by another pane are skipped. In each owned field, at most one item may be
		// checked, visible and not deleted, and that item must be the link at the same position in
		// p_Links; otherwise the result is false.
		for (int t=0; t<p_Items.size(); t++)
		{
			FormulaTokenList field = (FormulaTokenList)p_Items.get(t);
			if (field.getParent() == this)
			{
				PivotItem li = null;
				for (int n=0; n < field.getTokenListSize(); n++)
				{
					PivotItem item = field.getTokenAtIndex(n);
					if (item.isChecked()
						&& (!item.isHidden())
						&& (!item.isDeleted()))
					{
						if (li == null && item == p_Links.get(t))
							li = item;
						else
							return false;
					}
				}
			}
		}

		return true;
	}
	
	public void attachItem(AbstractDrawingObject domObject)
	{
		// Adds the item and drops any BookException, so the caller gets no sign of a failed add.
		try
		{
			add(domObject);			
		}
		catch (BookException e)
		{			
		}		
	}
}
