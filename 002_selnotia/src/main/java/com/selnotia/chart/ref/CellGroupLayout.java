package com.selnotia.chart.ref;

import com.selnotia.biff.CellAnchor;
import com.selnotia.biff.CellEdit;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.RangeList;
import com.selnotia.biff.SheetData;
import com.selnotia.sheet.SheetException;
import com.selnotia.biff.SheetObject;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DataException;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.Indexable;
import com.selnotia.util.NestedArray;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.PivotPane;
import com.selnotia.pivot.PivotItem;
/**
 * Lays out the group's items above the sheet's data range. Each item takes three columns: the name
 * at col, the link text at col + 1, then an empty column.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CellGroupLayout extends PivotPane
{	
	
	// Covers one item's name and value cells. index is the item's position, used to find the
	// matching node in a copy.
	protected class GroupNode extends CellAnchor {
		
		private final int index;

		@Override
		public Copyable2 newInstance(CopyInfo copyinfo) {
			CopyContext copyContext = (CopyContext) copyinfo;
			// Sheet and book copies put the node into the target data. Other copies keep the
			// current container.
			SheetData container = (!copyContext.isSheetCopy() && !copyContext
					.isBookCopy()) ? getContainer() : copyContext
					.getTargetData();
			return ((CellGroupLayout) CellGroupLayout.this.getCopy(copyinfo)).new GroupNode(container,
					getFirstRow(), getFirstCol(),
					getLastRow(), getLastCol(), index);
		}

		public SheetImpl getSheet() {
			return CellGroupLayout.this.getSheetBuffer();
		}

		@Override
		public SheetObject findCopy(CopyInfo paramCopyInfo) {
			CopyContext copyContext = (CopyContext) paramCopyInfo;
			return (GroupNode) ((CellGroupLayout) CellGroupLayout.this.getCopy(paramCopyInfo)).cellNodes.get(index);
		}

		/**
		 * Formulas and empty text are rejected. In the name column, new text renames the item,
		 * unless it is the reserved all-label. Text naming another list moves that list into this
		 * item's slot. In the value column, text selects a link by name. The default text clears
		 * the selection. Any other text renames the selected link, which requires a selection and
		 * a confirmed rename.
		 */
		@Override
		public boolean setCellValue(int row, int col, CellEdit key, boolean valueOnly) throws DataException,
		PropertyKeys, ValidationException, XlsException {
			if (!containsCell(row, col)) {
				return false;
			}

			if (key.isFormula()) {
				
				throw new PropertyKeys(PropertyKeys.FORMULA_INPUT);
			}

			TextBuffer text = CellGroupLayout.this.getScratchText();
			SheetImpl sheet = getSheet();
			key.getValue().formatTo(text, sheet.getLocale());
			if (text.isEmpty()) {
				
				throw new PropertyKeys(PropertyKeys.EMPTY_INPUT);
			}

			FormulaTokenList cell = (FormulaTokenList) CellGroupLayout.this.getItemAt(row, col);
			sheet.invalidate();

			if (col == getFirstCol()) {
				int idx = sheet.indexOf(text);
				if (idx == -1) {
					if (sheet.getLabels().getAllLabel().compare(sheet.getLocale(), text, true) == 0) {
						throw new ValidationException(ValidationException.RESERVED_NAME);
					}

					cell.setName(text);
				} else {
					int oldIndex = CellGroupLayout.this.indexOfItem(cell);
					FormulaTokenList target = sheet.getTokenList(idx);
					// Text naming this same list changes nothing.
					if (target != cell) {
						CellGroupLayout.this.moveItem(null, target, oldIndex);
					}
				}
			} else {
				int idx = cell.indexOfLink(text);
				if (idx == -1) {
					if (text.compare(sheet.getLocale(), CellGroupLayout.this.getDefaultText(), true) == 0) {
						cell.setSelectedLink((PivotItem) null);
					} else {
						PivotItem li = cell.getSelectedLink();
						if (li == null) {
							throw new PropertyKeys(PropertyKeys.NO_LINK);
						}

						if (sheet.confirmRename(li.getName().toString(), text.toString())) {
							li.setName(text);
						}
					}
				} else {
					cell.selectLinkAt(idx);
				}
			}
			return true;
		}

		@Override
		public void edit(SheetObject.EditContext context) throws SheetException {
			throw new PropertyKeys(PropertyKeys.NOT_EDITABLE);
		}

		/**
		 * Creates node.
		 */
		protected GroupNode(SheetData p_Container,
				int p_topRow, int p_topCol, int p_btmRow,
				int p_btmCol, int p_Index) {
			super(p_Container, p_topRow,
					p_topCol,
					p_btmRow, p_btmCol,
					ANCHOR_FLAGS,
					255);
			index = p_Index;
		}

	}

	private PivotPane.LayoutInfo layoutCache = null;
	private TextBuffer defaultText;
	private int itemCount;
	private final NestedArray cellNodes = new NestedArray(GroupNode.class);

	public CellGroupLayout(SheetImpl p_Sheet)
	{
		super(p_Sheet, 0x40000043);		
	}

	@Override
	protected Copyable2 newCopy(CopyInfo p_Context)
	{
		return new CellGroupLayout((SheetImpl)getSheetBuffer().getSheetCopy(p_Context));
	}

	@Override
	protected void copyFrom(Indexable p_Source, CopyInfo p_Context)
	{
		CellGroupLayout that = (CellGroupLayout)p_Source;
		CopyContext ctx = (CopyContext)p_Context;
		itemCount = that.itemCount;
		cellNodes.copy(that.cellNodes, p_Context);

		super.copyFrom(p_Source, p_Context);
	}

	protected void refreshLayout()
	{
		resetLayout();

		int count = getItemCount();
		while (--count >= 0)
		{
			AbstractDrawingObject item = getItem(count);
			item.refresh();

			if (!item.isRemoved())
				((FormulaTokenList)item).updateLinks();
		}
	}

	@Override
	protected void setItemCount(int p_ItemCount)
	{
		super.setItemCount(p_ItemCount);
		itemCount = p_ItemCount;
	}

	// Loaded once from the locale in effect at the first call.
	protected TextBuffer getDefaultText()
	{
		if (defaultText == null)
		{
			defaultText = new TextBuffer(ResourceStrings.get(getSheetBuffer().getLocale()).getString(1073741884));
		}

		return defaultText;
	}

	// With no selection, all non-hidden links show, and hidden ones too when showing all. With a
	// selection, only that link shows.
	@Override
	protected boolean isLinkVisible(FormulaTokenList p_Cell, PivotItem p_LinkItem)
	{
		PivotItem li = p_Cell.getSelectedLink();
		return ((li == null) && ((!p_LinkItem.isHidden()) || (getSheetBuffer()
			.isShowingAll()))) || ((li != null) && (li == p_LinkItem));
	}

	
	@Override
	public void layout() throws DataException, XlsException
	{
		super.layout();

		SheetImpl sheet = getSheetBuffer();
		CellRange2 area = sheet.getDataRange();
		int m = getLeadSpan();
		int n = getLineSpan();
		boolean horz = !(isVertical());

		// The block ends two rows above the data range and spans m rows. Example: data top 10 and
		// m = 3 give rows 6 to 8. With m below 1 a single row is used.
		int topRow = (m >= 1) ? area.getTopRow() - 1 - m : area.getTopRow() - 2;
		int topCol = area.getLeftCol();
		int btmRow = area.getTopRow() - 2;
		int btmCol = area.getRightCol();

		int row, col;
		// A block that would start above row 0 collapses to row -1 and drops layoutCache.
		if (topRow < 0)
		{		
			setBounds(-1, topCol, -1, btmCol);
			setArea(-1, topCol, -1, btmCol);
			layoutCache = null;
			return;
		}

		// every item takes a name cell and a value cell, three columns apart
		int count = getItemCount();
		for(int d=0; d<count; d++)
		{
			// Not row-major fills m rows down before moving three columns right. Row-major places
			// n items per row. Example: d = 5, m = 2 gives topRow + 1, topCol + 6. d = 5, n = 2
			// gives topRow + 2, topCol + 3.
			row = topRow + (horz ? (d % m) : (d / n));
			col = topCol + 3 * (horz ? (d / m) : (d % n));
			
			positionItem(row, col);

			if (btmCol < col + 1)
				btmCol = col + 1;
		}

		// Clamped to 32767, the largest short.
		if (btmCol > 32767)
			btmCol = 32767;

		setBounds(topRow, topCol, btmRow, btmCol);
		setArea(topRow, topCol, btmRow, btmCol);
		layoutCache = createLayout(getItems(), true, sheet.getGridInfo(), 1, 3, horz);
	}

	private final int getLeadSpan()
	{
		return getSheetBuffer().getGroupRows();
	}

	private final int getLineSpan()
	{
		return getSheetBuffer().getGroupColumns();
	}

	private final boolean isVertical()
	{
		return getSheetBuffer().isGroupRowMajor();
	}

	protected int getNodeCount()
	{
		return cellNodes.size();
	}

	protected GroupNode getNode(int p_Index)
	{
		return (GroupNode)cellNodes.get(p_Index);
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

	// Maps a cell back to the item whose name or value cell it is. The empty third column and
	// cells outside the range give null.
	@Override
	protected AbstractDrawingObject getItemAt(int p_Row, int p_Col)
	{
		CellRange2 area = layoutCache.getRange();
		if (area.contains(p_Row, p_Col))
		{
			int count = getItemCount();
			int m = getLeadSpan(); 
			int n = getLineSpan(); 
			boolean horz = isVertical();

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
				
				if (((area.getTopRow() + s == p_Row)
					&& ((area.getLeftCol() + t * 3 == p_Col) || (area.getLeftCol()
						+ t * 3 + 1 == p_Col)))) {
					return getItem(p);
				}
			}
		}

		return null;
	}

	@Override
	protected void addItem(AbstractDrawingObject p_Item) throws DataException,
	PropertyKeys, XlsException
	{
		// Nodes are indexed by item position, so they are released before the item list changes.
		releaseNodes();
		super.addItem(p_Item);

		p_Item.setRow(this);
		((FormulaTokenList)p_Item).setSelectedLink((PivotItem)null);
	}

	@Override
	protected void placeItem(PivotPane p_Parent,
		AbstractDrawingObject p_Item, int p_Offset, boolean p_FromGroup)
		throws DataException, PropertyKeys, XlsException
	{
		releaseNodes();
		PivotPane oldParent = p_Item.getRow();
		super.placeItem(p_Parent, p_Item, p_Offset, false);

		FormulaTokenList newRow = (FormulaTokenList)p_Item;
		newRow.setRow(this);
		// A list with no previous parent and no links gets a default link. Clearing the selection
		// then shows all its links.
		if ((oldParent == null) && (newRow.getLinkCount() == 0))
			newRow.addDefaultLink();

		newRow.setSelectedLink((PivotItem)null);
		if (p_FromGroup)
			p_Item.dispose();

		getSheetBuffer().invalidate();
	}

	@Override
	protected void removeItem(AbstractDrawingObject p_Item, boolean p_DestroyGroup)
		throws DataException, XlsException
	{
		releaseNodes();
		super.removeItem(p_Item, false);

		p_Item.setRow((PivotPane)null);
		if (p_DestroyGroup)
			p_Item.dispose();
	}

	@Override
	protected short getItemWidth()
	{
		return 3;
	}

	// A cell the base class marks as occupied counts only if it lies in an item range or just
	// right of one.
	@Override
	protected boolean isOccupied(int p_Row, int p_Col)
	{
		boolean occupied = super.isOccupied(p_Row, p_Col);
		if (occupied)
		{
			occupied = false;
			RangeList list = getRanges();
			int count = list.size();
			do
			{
				if (--count < 0)
					break;

				CellRange2 range = list.get(count);
				occupied = range.contains(p_Row, p_Col)
					|| range.contains(p_Row, p_Col - 1);
			}
			while (!occupied);
		}

		return occupied;
	}

	// Anchors each item to its value cell and attaches a node spanning name and value. Nodes are
	// added from the last item down. getRanges() must hold at least itemCount ranges.
	protected void rebuildNodes() throws XlsException
	{
		SheetData data = getSheetBuffer().getSheetData();
		RangeList list = getRanges();
		releaseNodes();

		itemCount = getItemCount();
		if (itemCount == 0)
			getSheetBuffer().setGroupSize(0, 0);

		int idx = itemCount;
		while (--idx >= 0)
		{
			CellRange2 range = list.get(idx);

			getItem(idx).anchorTo(data, range.getTopRow(), range.getLeftCol() + 1,
				range.getTopRow(), range.getLeftCol() + 1, false);
			GroupNode node = new GroupNode(data, range.getTopRow(), range.getLeftCol(),
				range.getTopRow(), range.getLeftCol() + 1, idx);
			node.attach(data, false);
			cellNodes.add(node);
		}
	}

	// Returns early with no items or no drawing, leaving cellNodes as they are.
	protected void releaseNodes() throws XlsException
	{
		if (itemCount == 0)
			return;

		SheetData data = getSheetBuffer().getSheetData();
		if (data == null || !data.hasDrawing())
			return;

		int count = getItemCount();
		while (--count >= 0)
		{
			AbstractDrawingObject item = getItem(count);
			if (item.getAnchor() != null)
			{
				item.removeAnchor();
				GroupNode node = getNode(count);

				if ((node != null) && (node.isAttached()))
				{
					node.detach(data, false);
				}
			}
		}

		cellNodes.clear();
	}

	@Override
	protected void writeCells()
	{
		int count = getItemCount();
		if (count > 0)
		{
			StyleTable styleTable = getSheetBuffer().getStyleTable();
			SheetData sheet = getOutputData();			
			CellRange2 area = layoutCache.getRange();
			boolean vertical = isVertical();
			int m = getLeadSpan();
			int n = getLineSpan();

			for (int d=0; d < count; d++)
			{
				int r, c;
				
				if (vertical)
				{
					r = area.getTopRow() + (d / n);
					c = area.getLeftCol() + (d % n) * 3;
				}
				else
				{
					r = area.getTopRow() + (d % m);
					c = area.getLeftCol() + (d / m) * 3;
				}

				final FormulaTokenList cell = (FormulaTokenList)getItem(d);

				// A name past column 32767 is skipped. The value cell needs c + 1 within that
				// limit.
				if (c <= 32767)
				{
					CellFormat format = styleTable.getItemFormat(r, c, cell);
					sheet.setCell(r, c, cell.getName(), format, false);
				}

				if (c < 32767)
				{										
					boolean adaptText = false;
					FormatWriter df = null;
					TextBuffer text = getScratchText();
					PivotItem li = cell.getSelectedLink();
					// With no selection, several links show the multiple-items text unless all are
					// shown; otherwise the default text is used.
					if (li == null)
					{
						if (cell.hasMultipleLinks()
							&& (!getSheetBuffer().isShowingAll()))
						{
							text.assign(getSheetBuffer().getMultipleItemsText());
						}
						else
						{							
							text.set(getDefaultText());
						}
					}
					else
					{
						text.set(li.getName());
						adaptText = li.getValue().isNumeric();
						if (adaptText && (li.getValue() instanceof DateValue))
						{
							df = getFormatContext().getFormat(14);
						}
					}

					CellFormat format2 = styleTable
						.getLinkFormat(r, c + 1, cell, df);

					if (adaptText)
					{
						// Cloned and interned rather than changed in place, since an interned
						// format may be shared.
						CellFormat format3 = (CellFormat)format2.clone(getFormatContext().getCopyInfo());
						format3.setAlignment((short)1);
						format2 = getFormatContext().intern(format3);
					}

					sheet.setCell(r, c + 1, text, format2, false);
				}
			}
		}
	}

	protected void clearCells() throws DataException, XlsException
	{
		if ((itemCount == 0) || (layoutCache == null))
			return;

		releaseNodes();

		CellRange2 area = layoutCache.getRange();

		SheetData sheet = getSheetBuffer().getSheetData();
		boolean vertical = isVertical();
		int m = getLeadSpan();
		int n = getLineSpan();
		
		// Clears both cells of each item using the same positions as writeCells. A failure on one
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
				sheet.clearRange(area.getTopRow() + r, area.getLeftCol() + c * 3,
					area.getTopRow() + r, area.getLeftCol() + c * 3 + 1,
					(short)7);
			}
			catch (XlsException e)
			{
				
			}
		}
	}

	@Override
	protected boolean isRangeEditable(int p_TopRow, int p_TopCol,
		int p_BtmRow, int p_BtmCol)
	{
		return false;
	}

	@Override
	protected boolean applyEdit(int p_Row, int p_Col, CellEdit p_Key)
	{
		return false;
	}

	// For items in this group, at most one checked, visible, undeleted link is allowed. It must be
	// the link at the same index in p_Links, so p_Links must be as long as p_Items.
	protected boolean checkLinks(AbstractDrawingObject.DrawingList p_Items, PivotItem.LinkList p_Links)
	{
		for (int t=0; t<p_Items.size(); t++)
		{
			FormulaTokenList cell = (FormulaTokenList)p_Items.get(t);
			if (cell.getRow() == this)
			{
				PivotItem li = null;
				for (int n=0; n < cell.getLinkCount(); n++)
				{
					PivotItem item = cell.getLinkAt(n);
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
		try
		{
			addItem(domObject);			
		}
		catch (XlsException e)
		{			
		}		
	}
}
