package com.selnotia.sheet;

/**
 * A pane of the formula bar of a sheet view (DropDownList) that the text of the active cell is
 * edited in: a field of the formula bar, laid out by the bar.
 */
public abstract class EditPane extends com.selnotia.view.ViewWrapper implements FormulaField, com.selnotia.edit.EditorComponent {

	protected EditPane(Object model, com.selnotia.view.ComponentBase controller) {
		super(model, controller);
	}

	/** The bar the pane is part of. */
	public abstract void setDropDown(DropDownList bar);

	/** The text goes on one line (the bar is collapsed), else on as many as it has. */
	public abstract void setSingleLine(boolean singleLine);

	/** Whether the pane takes input. */
	public abstract void setInteractive(boolean interactive);

	public abstract java.awt.Dimension getPreferredSize();

	/** The number of lines the pane shows. */
	public abstract int getLineCount();

	/** True while the pane is the one edited in. */
	public abstract boolean isActive();
}
