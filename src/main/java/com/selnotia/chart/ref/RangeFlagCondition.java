/*
 * Rule that styles items of one row of a SheetImpl, chosen by mode bits. For each chosen item that
 * matches columnIndex, it writes flags as the item's format. Only matches does work; the other
 * ValueRule checks return false.
 */
package com.selnotia.chart.ref;


import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.PivotPane;
public class RangeFlagCondition extends ValueRule {

	private final short rowIndex;
	private final int mode;
	private final int columnIndex;
	private final int flags;

	public RangeFlagCondition(short row, int mode, int columnIndex, int flags) {		
		rowIndex = row;
		this.mode = mode;
		this.columnIndex = columnIndex;
		this.flags = flags;
	}

	/**
	 * A rule with the same row, mode, column and format, for a copy of its selection.
	 */
	@Override
	public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo info) {
		return new RangeFlagCondition(rowIndex, mode, columnIndex, flags);
	}

	@Override
	Disposable kind() { return null; }

	boolean applyStyle(AbstractDrawingObject field) {
		boolean applied = field.matchesField(columnIndex);
		if (applied) {
			field.setFormat(flags);			
			field.setApplyMask((short)31);
		}		
		
		return applied;
	}

	@Override
	boolean matches(SheetImpl buffer) {
		
		PivotPane row = buffer.getRow(rowIndex);
		boolean applied = false;
		int len = row != null ? row.getItemCount() : 0;
		if (row != null && len > 0) {
			
			// Mode 8 alone styles only the last item, and mode 0 styles an item only in a row with
			// a single item.
			if (mode == 8) {
				
				applied |= applyStyle(row.getItem(len - 1));
				
			} else if (mode == 0) {
				
				if (len == 1)
					applied |= applyStyle(row.getItem(0));

			} else {
				
				// Item 0 uses bit 1, odd items use bit 2 and other even items use bit 4. The last
				// item needs both its own bit and bit 8: with mode 3 and three items, items 0 and
				// 1 are styled but not item 2.
				boolean matched = (mode & 1) != 0;
				boolean subtotal = false;
				
				for (int i = 1; i < len; i++) {
					
					if (matched)
						applied |= applyStyle(row.getItem(i - 1));
					
					matched = (mode & (subtotal ? 4 : 2)) != 0;
					subtotal = !subtotal;				
				}
						
				if (matched && (mode & 8) != 0) 
					applied |= applyStyle(row.getItem(len - 1));				
			}
		}
		
		return applied;
	}

	@Override
	boolean commit() {
		return false;
	}

	@Override
	boolean matchesRange(SheetImpl buffer, int startAddress, int endAddress) {
		return false;
	}

	@Override
	boolean sameAs(ValueRule rule) {
		return false;
	}

	@Override
	boolean applyTo(EvalContext context, EvalEntry.Mode dataBook,
			int i) {
		return false;
	}

	@Override
	void reset() {}
	
	@Override
	protected boolean isOptional() { return true; }
}
