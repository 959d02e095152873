/*
 * Runs an in-place text editor over a cell edit target. start commits any edit in progress, builds
 * an editor control from the sheet view's factory, loads the target's text, registers itself as
 * the view's edit listener and lays the control out over the session box. stop can store the text
 * back, commit and recalculate; it then removes the control and clears both fields. isActive,
 * which tests for an editor control, is the guard that most methods check first.
 */
package com.selnotia.sheet;

import com.selnotia.graphics.Session;
import com.selnotia.ui.InPlaceHandler;
import com.selnotia.view.EditorControl;
import com.selnotia.view.EditorHost;
import com.selnotia.view.ViewComponent;

public class InPlaceEditor implements InPlaceHandler, EditListener {
	private CellEditor options;
	private Session selection = new Session();
	private EditTarget editTarget;
	private EditorControl editorControl;

	InPlaceEditor(CellEditor options) {
		this.options = options;
	}

	/**
	 * Always false, whatever the state of the edit.
	 */
	public boolean canClose() {
		return false;
	}

	public void stop(boolean commit) {
		// Returning early here lets stop be called when nothing is open, as start does before
		// every new edit.
		if (!isActive())
			return;
		if (commit) {
			// commit any unsaved text
			editorControl.storeText(this.editTarget.content);
			SheetModel sheet = this.getSheet();
			// The text is stored into the target first, so the commit carries what was typed.
			editTarget.commit(sheet.calcState);

			// recalc after commit
			sheet.flushCalc();
		}
		DrawingContainer sheetView = this.getWorksheetView();

		// remove editor
		editorControl.detach(this.options);
		sheetView.removeComponent(editorControl.getComponent(), true);

		// reset focus
		sheetView.requestFocus();

		// detach listeners
		sheetView.setEditListener((EditListener) null);

		// clear
		this.editorControl = null;
		// With both fields null, isActive is false again and a second stop does nothing.
		this.editTarget = null;
	}

	public boolean isActive() {
		return editorControl != null;
	}

	public boolean isEditing(EditTarget source) {
		return this.isActive() && this.editTarget == source;
	}

	public boolean isEditingControl(ViewComponent source) {
		return this.isActive() && source == this.editorControl.getView();
	}

	public void updateSelection(Session session) {
		// no editor
		if (!isActive())
			return;
		// The options' column span for 127 is copied into the reused selection field, whose box
		// goes to layout as the second rectangle after the session box.
		this.options.getColumnSpan(127).copyTo(this.selection);

		this.editorControl.layout(session.left, session.top,
				session.width(), session.height(),
				this.selection.left, this.selection.top,
				this.selection.width(), this.selection.height());
	}

	public void start(EditTarget source, Session session) {
		// Any edit still open is committed before the new target replaces it.
		this.stop(true);

		editTarget = source;

		// init
		int initFlags = 1;
		DrawingContainer sheetView = getWorksheetView();
		editorControl = sheetView.getEditorFactory().create(this, initFlags, true);
		editorControl.init();
		editorControl.applyDefaults(this.options.getSheetState().getDefaults());
		editorControl.setToolbarVisible(false);
		editorControl.loadText(editTarget.content);

		// update focus cell
		editorControl.setCursor(editorControl.getCursor());

		sheetView.setEditListener(this);
		editorControl.setHost((EditorHost) options);

		// update editor
		sheetView.addComponent(editorControl.getComponent(), true, 3);
		// editorControl is already set at this point, so updateSelection's active check passes and
		// the control is laid out.
		updateSelection(session);

		// set focus
		editorControl.requestFocus();
	}

	private final SheetModel getSheet() {
		return this.options.getActiveSheet();
	}

	private final DrawingContainer getWorksheetView() {
		return this.options.owner;
	}

}
