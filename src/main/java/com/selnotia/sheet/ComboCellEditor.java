package com.selnotia.sheet;

import com.selnotia.biff.CopyContext;
import com.selnotia.record.ObjectCreator;

/**
 * The drop-down of a header cell of a table on the sheet (kind 32767, shown by a ComboCell): a
 * combo box on the cell whose list belongs to the table.
 */
public class ComboCellEditor extends ComboEditor {
	/** The kind of the drop-downs of table cells. */
	public static final short KIND = 32767;

	private com.selnotia.Table table;

	/** A drop-down of a cell of table, at the place creator gives. */
	public ComboCellEditor(SheetModel sheet, ObjectCreator creator, com.selnotia.Table table) {
		super(sheet, sheet.getShapeSpec(), creator, KIND, false);
		this.table = table;
	}

	protected ComboCellEditor(ComboCellEditor source, CopyContext context) {
		super(source, context);
		this.table = source.table;
	}

	@Override
	protected com.selnotia.core.Duplicable createCopy(CopyContext context) {
		return new ComboCellEditor(this, context);
	}

	/** The table the drop-down's cell belongs to. */
	public com.selnotia.Table getTable() {
		return table;
	}

	/** The button of a table cell's drop-down. */
	public static class DropButton extends ComboEditor.DropButton {
		public DropButton(ComboCell host) {
			super(host);
		}
	}

	/** The handler of the button of a table cell's drop-down. */
	public static class ButtonHandler extends ComboEditor.ButtonHandler {
		public ButtonHandler(DropButton button) {
			super(button);
		}
	}
}
