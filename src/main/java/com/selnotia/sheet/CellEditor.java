/*
 * Runs editing for a sheet view. It turns key presses, typed characters and mouse actions into
 * cell moves, handler choices and text edits, and opens a text editor whose text is stored back
 * into the active cell: a popup over the cell, an external editor, or one of two formula fields.
 * An edit starts in beginEdit, which saves the selection, the selected sheets and the sheet index.
 * It ends in endEdit, which stops the delegate's editing; closeEditor then restores that saved
 * state, and commitFormula stores or clears the cell. While an input is in reference mode,
 * commitFormulaRefs writes picked cells into the formula as references, and insertRangeReference
 * rewrites them on F4; activeInput, currentEditor and the saved state are shared by all these
 * paths.
 */
package com.selnotia.sheet;

import com.selnotia.biff.RangeException;
import com.selnotia.Sheet;
import com.selnotia.graphics.Bounds;
import com.selnotia.display.Font;
import com.selnotia.draw.Rect;
import com.selnotia.draw.RunList;
import com.selnotia.util.AbortException;
import com.selnotia.engine.Area;
import com.selnotia.engine.AreaValue;
import com.selnotia.core.BookContext;
import com.selnotia.core.BookException;
import com.selnotia.core.CellValue;
import com.selnotia.engine.CharTable;
import com.selnotia.engine.DateParts;
import com.selnotia.core.ErrorCode;
import com.selnotia.core.Lexer;
import com.selnotia.core.RefParser;
import com.selnotia.engine.RefCandidate;
import com.selnotia.util.TextBuffer;
import com.selnotia.engine.Value;
import com.selnotia.refs.NameRefs;
import com.selnotia.refs.RangeRef;
import com.selnotia.refs.RefInputHost;
import com.selnotia.sheet.pivot.PivotCursor;
import com.selnotia.sheet.pivot.PivotRefs;
import com.selnotia.sheet.pivot.PivotTable;
import com.selnotia.cell.TextCell;
import com.selnotia.ui.Handler;
import com.selnotia.ui.HandlerView;
import com.selnotia.ui.UndoItem;
import com.selnotia.view.EditorHost;
import com.selnotia.view.EditorListener;
import com.selnotia.view.PopupEditor;
import com.selnotia.view.TextControl;
import com.selnotia.view.ViewComponent;
import com.selnotia.view.icons.Icon;
import com.selnotia.view.icons.Icons;
import com.selnotia.base.EditException;
import com.selnotia.biff.CellFormat;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * host of the input overlay editor
 */
public class CellEditor extends HandlerView implements RefInputHost, EditorListener, EditorHost {
    /**
     * Last bounds handed to the popup by layoutEditor and updated by resizeEditorToFit, which
     * returns false at once when asked for these same bounds again.
     */
    private Bounds boundsRect = new Bounds();
    private int lastRowIndex = 0;
    private int lastColIndex = 0;

    /**
     * The view this editor works for; selection, sheets, focus, painting and error reports all go
     * through it.
     */
    final transient DrawingContainer owner;

    /**
     * Created on first use by getFormulaBuilder; use that getter, since this field may still be
     * null.
     */
    transient SheetGroupEditor formulaBuilder;

    /**
     * Mouse handlers built in the constructor; findHandler hands one of them back through its
     * state array, trying them in a fixed order of priority.
     */
    transient Handler cellHandler;
    transient Handler textHandler;
    transient Handler refHandler;
    transient Handler rangeHandler;

    transient Handler dragHandler;
    transient Handler fillHandler;
    transient Handler defaultHandler;
    transient Handler overflowHandler;

    transient Handler chartHandler;
    /**
     * Reset to false by every findHandler call and set only when rangeHandler is the one chosen.
     */
    private boolean skipFormulaCheck = false;
    /**
     * Number of live entries at the front of handlers; the loops over hooks read no slot from this
     * index on.
     */
    private int handlerCount;
    /**
     * Starts with room for two hooks; addHandler doubles it when full.
     */
    private EditHook[] handlers = new EditHook[2];

    /**
     * Scratch rectangle that owner.getCellRect fills with the edited cell's area in layoutEditor
     * and resizeEditorToFit.
     */
    transient Rect editorBounds;

    /**
     * Span taken and cleared by applyArrayFormula; Escape and clearPendingRange also drop it.
     */
    transient CellSpan pendingRange;

    /**
     * Active cell recorded by saveEditState before a key move; updateRefHighlight measures the
     * move from it.
     */
    transient CellPosition anchorCell;

    /**
     * Set by markDirty; flushPendingDirty syncs the editors only while it is set, then clears it.
     */
    transient boolean dirty;

    /**
     * formulaInput is created on first use by getInputState. It is the only input ever stored in
     * activeInput, which is null whenever no in-place input is open.
     */
    transient EditInput formulaInput;
    transient EditInput activeInput;

    /**
     * Snapshot taken by saveEditState and read by updateRefHighlight when it opens a new edit
     * after a move.
     */
    transient boolean lastEditMode;
    transient boolean wasInCell;
    transient boolean wasRefEdit;

    /**
     * Bumped by touchEdit. Callers copy it before a call that may reset the edit and compare
     * afterwards: keyPressed does so before moving on Tab or Enter, and beginEdit does so around
     * the hooks.
     */
    transient int editCounter;

    /**
     * Guards the locked-cell warning in beginEdit, so an edit started while the warning is shown
     * reports nothing again.
     */
    transient boolean inCancelCheck;

    /**
     * Shared scratch buffer for cell text and single-cell references; its contents hold only until
     * the next use.
     */
    TextBuffer formulaBuffer = new TextBuffer();

    /**
     * Null whenever nothing is edited, and isEditing tests only this field; it may hold the
     * input's editor or one of the two formula fields.
     */
    private TextControl currentEditor;
    private FormulaField primaryEditor;
    private FormulaField secondaryEditor;

    /**
     * struct used to keep track of editor state
     */
    private EditState pendingEdit;

    /**
     * Names looked up once by function id in the book's language and kept for later pivot
     * references; null until the first pivot cell is picked.
     */
    private transient String pivotGetDataFn;
    private transient String dateFn;
    private transient String timeFn;

    /**
     * Receives stopEditing, startEditing and the other edit-target calls forwarded at the end of
     * this class.
     */
    private EditDelegate delegate = new EditDelegate(this);

    /**
     * ctor
     *
     * @param owner the sheet viewer to host the editor
     */
    public CellEditor(DrawingContainer owner) {
        super(owner);
        this.owner = owner;
        // create handlers
        dragHandler = new DragHandler(this);
        // Every handler exists before the first findHandler call, so the chain there never meets a
        // null handler.
        fillHandler = new FillHandler(this);
        defaultHandler = new DefaultHandler(this, false);
        textHandler = new TextHandler(this);
        refHandler = new RefHandler(this);
        rangeHandler = new RangeHandler(this);
        cellHandler = new RowHeightTask(this);
        overflowHandler = new OverflowHandler(this);

        chartHandler = new TextCell(this);

        editorBounds = new Rect();
        anchorCell = new CellPosition();
        // Marked dirty so that the first flushPendingDirty brings the formula fields in line with
        // the active cell.
        markDirty();
    }

    /**
     * This view evaluates no areas: any call fails with UnsupportedOperationException, as
     * assignArea below does.
     */
    @Override
    protected AreaValue evaluateArea(Area range) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void assignArea(Value start, Area end) {
        throw new UnsupportedOperationException();
    }

    /**
     * Appends a hook; when the array is full it doubles and the live entries are copied.
     * Duplicates are not checked, so a hook added twice is asked twice, and removeHandler takes
     * out every copy. Example: with 2 slots used, a third add makes 4 slots and a count of 3.
     */
    public void addHandler(EditHook handler) {
        if (handlerCount == handlers.length) {
            EditHook[] grown = new EditHook[handlers.length * 2];
            System.arraycopy(handlers, 0, grown, 0, handlerCount);
            handlers = grown;
        }
        handlers[handlerCount++] = handler;
    }

    /**
     * Ends the open edit without storing it and bumps editCounter, so a caller that saved the
     * counter sees the reset; the cancel of the F2 prompt uses this.
     */
    public void touchEdit() { //public to allow text mode handler to call...
        editCounter++;
        endEdit(false, false);
    }

    public void clearPendingRange() { //public to allow text mode handler to call...
        pendingRange = null;
    }

    /**
     * Applies value to every area of the selection after checking locked cells against mask. A
     * value with higher bits set and a nonzero low part fails with INVALID_ARGUMENT, while one
     * whose low three bits are zero, such as 0 or 8, takes the first branch. The Delete key passes
     * 6 with mask 15.
     */
    public void applyFlags(short value, short mask) throws EditException, RangeException, FormulaException, BookException {
        SelectionModel selection = getSheetState().getSelection();

        if ((value & 7) == 0) {
            ObjectTypeRegistry registry = ObjectTypeRegistry.getInstance(getEditWorkbook().getContext(), getHost().getLocale());

            // With areas selected the user is asked first: answer 4 reruns with 7, and any other
            // answer stores nothing. With no areas nothing is done.
            if (selection.getAreaCount() != 0) {
                if (owner.showMessage(registry.getText(1073741887), registry.getText(1073741888), (short) 12) == 4) {
                    applyFlags((short) 7, mask);
                }
                return;
            }
            return;
        } else if ((value & (~7)) != 0) {
            throw new FormulaException(ErrorCode.INVALID_ARGUMENT);
        } else if (value == 1) {
            // Value 1 also sets bit 0x4000 of the mask passed to the lock check.
            mask |= 0x4000;
        }

        SheetGroupEditor builder = getFormulaBuilder();
        builder.checkLockedSelection(mask);

        for (int x = 0; x < selection.getAreaCount(); x++) {
            builder.applyRangeEdit(selection.getArea(x), false, (short) 0, value, true);
        }
    }

    /**
     * Acts only while an input is open. For the formula input it puts back the sheet, selected
     * sheets and selection saved by beginEdit, then stores the text; the input is torn down and
     * focus returns to the view only when commitFormula returns true. Any other input only has its
     * editor detached.
     */
    private void closeEditor(boolean updateDS, boolean restoreSelection) {
        if (activeInput != null) {
            assert currentEditor == activeInput.getEditor();
            owner.repaintView();
            // restoring to the proper anchor cell...
            if (activeInput == getInputState()) {
                if (getCurrentSheet() != null && (getCurrentSheet().getSheetNumber() != formulaInput.getSavedState().sheetIndex || !equals(getCellSelection().getFlags(), formulaInput.getSavedState().selectedSheets))) {
                    getCellSelection().setFlags(formulaInput.getSavedState().selectedSheets);
                    // restoring is set around the sheet switch, so commitFormulaRefs, reached
                    // through the change of sheet, inserts no reference.
                    formulaInput.getSavedState().restoring = true;
                    owner.setActiveSheet(getFormulaEngine().getSheet(formulaInput.getSavedState().sheetIndex));
                    formulaInput.getSavedState().restoring = false;
                }

                // The selection from the start of the edit is put back before commitFormula reads
                // the active row and column.
                getSheetState().getSelection().copyFrom(formulaInput.getSavedState().selection, getEditWorkbook().getLimits());

                // When commitFormula returns false (a reference-mode edit that is not allowed, or
                // text rejected by a hook), the input stays active and the editor keeps focus.
                // An edit ended without storing (Escape) stores the cell's own text again, not the one typed.
                if (!updateDS)
                    formulaInput.setTarget((TextControl) null);
                if (commitFormula(updateDS, restoreSelection)) {
                    activeInput = null;
                    owner.setActiveInput((InputSource) null);
                    formulaInput.setActive(false);
                    formulaInput.setTarget((TextControl) null);
                    currentEditor = null;
                    hideEditor();
                    owner.requestFocus();
                    markDirtyAndRefresh();
                }
            } else {
                setEditor((TextControl) null);
                currentEditor = null;
            }
        }
    }

    /**
     * Stops the delegate's editing, then closes and stores the input; the ending flag turns a
     * nested call into a no-op. Returns whether no editor is current afterwards. With no input
     * open nothing is ended, so a formula field made current by activatePrimary keeps the result
     * false. Listeners are told only when the input really closed.
     */
    public boolean endEdit(boolean updateDS, boolean restoreSelection) {

        // the views the edit's commit refreshes (a cell cleared) end no edit while this one ends
        if (activeInput != null && !ending) {
            ending = true;
            try {
                stopEditing(updateDS);
                closeEditor(updateDS, restoreSelection);
            } finally {
                ending = false;
            }
            if (activeInput == null)
                fireEditStateChange();
        }

        return currentEditor == null;
    }

    /** True while an edit ends. */
    private boolean ending;

    /** The listeners of the book's view, told when editing starts or ends. */
    private final java.util.ArrayList<BookEventAdapter> listeners = new java.util.ArrayList<BookEventAdapter>();

    /**
     * A listener is kept once; adding it again does nothing.
     */
    public void addListener(BookEventAdapter listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(BookEventAdapter listener) {
        listeners.remove(listener);
    }

    /**
     * Index loop over the live list, so a listener added during the loop is also called.
     */
    void fireEditStateChange() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onEditStateChange();
    }

    /**
     * When the superclass leaves the event, a text control that gains focus becomes the input's
     * editor if an edit is open and no formula field is edited; if nothing is edited, focus goes
     * back to the view. Any other source passes focus on to the current editor. The result is
     * always true.
     */
    @Override
    public boolean onFocusGained(ViewComponent source) {
        boolean result = true;
        if (!super.onFocusGained(source)) {
            if (source instanceof TextControl) {
                if (isEditing()) {
                    dropEditorIfIdle((TextControl) source);
                } else {
                    owner.requestFocus();
                }
            } else {
                focusEditor();
            }
        }

        return result;
    }

    /**
     * Created on first use; the same builder is kept for the life of the editor.
     */
    public SheetGroupEditor getFormulaBuilder() {
        return formulaBuilder == null ? (formulaBuilder = new SheetGroupEditor(this)) : formulaBuilder;
    }

    public BookModel getEditWorkbook() {
        return owner.getWorkbook();
    }

    public SheetSelection getCellSelection() {
        return owner.getSheetSelection();
    }

    /**
     * Each of these three getters builds a new object per call over the host's sources.
     */
    public RangeRef getRangeRef() {
        return new RangeRef(getWorkbookHost().contextSource);
    }

    public NameRefs getNameRefs() {
        return new NameRefs(this, getWorkbookHost().getNames());
    }

    public PivotRefs getPivotRefs() {
        return new PivotRefs(this, getWorkbookHost().getPivots());
    }

    public SheetImpl getActiveSheet() {
        return owner.getSheet();
    }

    public SheetView getSheetState() {
        return owner.getSheetView();
    }

    /**
     * @param results - results[0] and results[1] will be updated to first/last
     *                index of sheet being selected
     * @throws BookException if no sheet or more than one non-contiguous sheet is selected
     */
    public void fillSheetSpan(int[] results) throws BookException {
        // Scans for the first selected sheet; reaching the sheet count means none is selected, and
        // that is reported through throwSXException. The run then extends while the next sheet is
        // selected, and any selected sheet after the run is reported the same way. Example: of
        // five sheets, selecting 1 and 2 gives [1, 2]; selecting 1, 2 and 4 is refused.
        int first = 0;
        int totalCount = getFormulaEngine().getSheetCount();

        SheetSelection sel = getCellSelection();

        while (!sel.isSelected(first)) {
            first++;

            if (first == totalCount) {
                throwSXException((short) 35);
            }
        }

        int last = first;

        while (last + 1 < totalCount && sel.isSelected(last + 1)) {
            last++;
        }

        for (int x = last + 1; x < totalCount; x++) {
            if (sel.isSelected(x)) {
                throwSXException((short) 35);
            }
        }

        results[0] = first;
        results[1] = last;
    }

    public DrawingContainer getWorkbookHost() {
        return owner;
    }

    public void markDirty() {
        dirty = true;
    }

    public void markDirtyAndRefresh() {
        dirty = true;
        owner.refresh();
    }

    /**
     * Formula-field edits count here too, since activatePrimary sets currentEditor without opening
     * an input.
     */
    public boolean isEditing() {
        return currentEditor != null;
    }

    /** True while an input is open whose text is not yet stored; the resize tools stay off then. */
    public boolean isPending() {
        // Tests the same field as isOverlayActive; both are true from a successful beginEdit until
        // closeEditor tears the input down.
        return activeInput != null;
    }

    /** True while the in-place input is shown over the cell. */
    public boolean isOverlayActive() {
        return activeInput != null;
    }

    /** True while that input takes text (not references picked with the mouse). */
    public boolean isOverlayEditing() {
        // True when an editor is current and the input is not picking references.
        return isEditing() && !isReferenceMode();
    }

    /** True while an object of the sheet (a shape, a chart) is selected for editing. */
    public boolean isObjectEditing() {
        return owner.hasSelectedObject();
    }

    /** True while text is typed into a cell: the mouse can't select cells then. */
    public boolean isLocked() {
        return isOverlayEditing();
    }

    /** Whether the changes of the editor's commands are kept for undo (they take undo handles then). */
    public boolean isRefEditing() {
        // isRefEditing, needsHandle and hasLockHolder all answer with isUndoEnabled.
        return isUndoEnabled();
    }

    /** Commits the undo handle of a command that is done (a paste); none when null. */
    public void setPendingHandle(ObjectHandle handle) {
        // A null handle is skipped here, unlike restoreHandle, which passes its handle on as
        // given.
        if (handle != null)
            commitUndo(handle);
    }

    /** Whether a change is to be kept for undo: the tools take an undo handle only then. */
    public boolean needsHandle() {
        return isUndoEnabled();
    }

    public boolean hasLockHolder() {
        return isUndoEnabled();
    }

    /** Commits the undo handle of a change that is done. */
    public void restoreHandle(ObjectHandle handle) {
        commitUndo(handle);
    }

    /** The undo handle of a change about to be made; committed when the mouse is released. */
    private ObjectHandle pendingHandle;

    /**
     * A handle already pending is committed before it is replaced, so each change taken before a
     * release is kept; mouseReleased commits the last one.
     */
    public void addHandle(ObjectHandle handle) {
        if (pendingHandle != null)
            commitUndo(pendingHandle);
        pendingHandle = handle;
    }

    /**
     * After the superclass, leaveEdit runs while editing when the input picks references. It also
     * runs when the active cell differs from the one saved at the start of the edit and the
     * formula awaits no operand; focus then returns to the editor. The pending handle is cleared
     * before it is committed, so a nested release cannot commit it twice.
     */
    @Override
    public boolean mouseReleased(ViewComponent source, int x, int y) {
        boolean result = super.mouseReleased(source, x, y);
        // a click on another cell while one is typed into stores the text there, the new selection kept, as a move by the keys
        // does; a formula waiting for an operand takes the cells picked (commitFormulaRefs), typed on in its editor
        if (isEditing() && (isReferenceMode() || !formulaInput.awaitsOperand()
                && !getSheetState().getSelection().getActiveCell().equals(formulaInput.getSavedState().selection.getActiveCell()))) {
            leaveEdit();
            focusEditor();
        }
        if (pendingHandle != null) {
            ObjectHandle handle = pendingHandle;
            pendingHandle = null;
            commitUndo(handle);
        }
        return result;
    }

    /** The focus the editor over the cell gives the view as a formula's cells are picked keeps the press (the drag goes on). */
    @Override
    public void focusLost(ViewComponent source) {
        // Focus loss is passed on only outside reference mode.
        if (!isReferenceMode())
            super.focusLost(source);
    }

    /** Moves the active cell to the cell, or extends the selection to it, and scrolls it into view. */
    public void showCell(int row, int col, boolean extend) {
        // Without extend the active cell moves; with extend the selection's end corner moves.
        moveSelection(row, col, extend, false, false);
    }

    /** True while the input picks references for a formula, as clicks on cells do then. */
    public boolean isReferenceMode() {
        return activeInput != null && activeInput.isReferenceMode();
    }

    /**
     * True only when a formula field, not the in-cell input, is the current editor.
     */
    public boolean isEditingFormula() {
        return isEditing() && (currentEditor == primaryEditor || currentEditor == secondaryEditor);
    }

    /**
     * True when any selected sheet is protected; isSheetProtected makes the same test.
     */
    public boolean hasProtectedSelection() {
        for (int x = 0; x < getFormulaEngine().getSheetCount(); x++) {
            if (getCellSelection().isSelected(x) && getFormulaEngine().getSheet(x).isProtected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every selected sheet must allow the action; with no sheet selected the answer is true.
     */
    public boolean allowsAction(int ot) {
        for (int x = 0; x < getFormulaEngine().getSheetCount(); x++) {
            if (getCellSelection().isSelected(x) && !getFormulaEngine().getSheet(x).isAllowed(ot)) {
                return false;
            }
        }

        return true;
    }

    /**
     * handler the specified key
     *
     * @param source the event source
     * @param c      the keycode
     * @return return true if the key is handled
     */
    @Override
    public boolean keyPressed(ViewComponent source, int c) {
        // Keys the superclass leaves are handled here unless a modal lock holds input. With Alt
        // down only Enter is taken. Otherwise Tab, Enter, Escape and the function keys end, cancel
        // or reformat the edit, and the navigation keys move the selection. A BookException from
        // any of them is reported, and the key stays handled as already set.
        boolean result = super.keyPressed(source, c);

        if (result) {
            return result;
        } else if (isInputLocked()) {
            return false;
        }

        // Layout of the active pane, read for Page Up and Page Down.
        PaneLayout dimensions = owner.getPaneLayout(owner.getActivePane(), 127);

        boolean inactive = isAltDown();

        if (!inactive) {
            SheetImpl sheet = getCurrentSheet();

            // selection summary
            boolean selected = getSheetState().getSelection().hasSelection();
            // single is true when the selection has at least one area. The modifier flags combine
            // with it: multiple is Ctrl with areas, ctrlShift is Shift with areas, and
            // multipleCtrlShift is both. ctrl holds the Meta key.
            boolean single = getSheetState().getSelection().getAreaCount() > 0;
            boolean allow = getSheetState().isSelectionEnabled();
            boolean scroll = getSheetState().isPromptEditEnabled();

            boolean moveFocusAndResize = isControlDown();
            boolean multiple = single && moveFocusAndResize;

            boolean moveFocus = isShiftDown();
            boolean ctrlShift = single && moveFocus;

            boolean ctrl = isMetaDown();
            boolean multipleCtrlShift = ctrlShift & multiple;

            // No Ctrl and no Shift; Alt is already known to be up here.
            boolean plain = !inactive && !moveFocusAndResize && !moveFocus;

            try {

                switch (c) {
                    // Tab with Ctrl is left unhandled. Otherwise the edit is stored, and the
                    // selection moves only if the edit ended, areas exist, moving is allowed,
                    // Ctrl+Shift is not held and editCounter is unchanged. With tab moves off, the
                    // key is unhandled and the edit stays open.
                    case KeyEvent.VK_TAB:
                        if (!moveFocusAndResize) {
                            result = true;
                            int counter = editCounter;

                            if (!multipleCtrlShift) {
                                saveEditState();
                            }

                            if (getSheetState().isTabMoveEnabled()) {
                                if (endEdit(true, multipleCtrlShift) && !multipleCtrlShift && single && allow && editCounter == counter) {
                                    refreshSelection(true, ctrlShift);
                                }
                            } else {
                                result = false;
                            }

                            // After a move, updateRefHighlight may open a new edit offering a
                            // reference found next to the cell left.
                            if (!multipleCtrlShift) {
                                updateRefHighlight();
                            }
                        }

                        break;

                    case KeyEvent.VK_ENTER:
                        result = true;

                        // A pending clipboard range takes Enter: the range is pasted and no edit
                        // is ended.
                        if (getFormulaBuilder().canPaste()) {
                            getFormulaBuilder().pasteClipboard(true);
                            break;
                        } else {
                            int counter = editCounter;

                            if (!multipleCtrlShift) {
                                saveEditState();
                            }

                            boolean editingFormula = isEditingFormula();

                            // Same steps as Tab, except that the selection does not move after a
                            // formula field was edited.
                            if (endEdit(true, multipleCtrlShift) && !multipleCtrlShift) {
                                if (single && allow && editCounter == counter) {
                                    if (!editingFormula) {
                                        refreshSelection(false, ctrlShift);
                                    }
                                }
                            }

                            if (!multipleCtrlShift) {
                                updateRefHighlight();
                            }
                            break;
                        }
                    case KeyEvent.VK_ESCAPE:
                        // Only without modifiers. A pending clipboard range is cancelled first.
                        // Only when none is pending does Escape drop the pending array range and
                        // end the edit without storing it.
                        if (plain) {
                            result = true;

                            if (getFormulaBuilder().hasClipboardRange()) {
                                getFormulaBuilder().cancelClipboard();
                            } else {
                                clearPendingRange();

                                if (currentEditor != null) {
                                    endEdit(false, false);
                                }
                            }
                        }

                        break;
                    case KeyEvent.VK_F2:
                        // F2 stops here unless an edit is open or can be begun, the editor's text
                        // holds a line break, and prompt editing is on. Protection with no areas
                        // and no selection also stops it. Single-line text therefore stays in the
                        // cell editor.
                        if (plain) {
                            result = true;

                            if (!isEditing() && (!single && !selected && isSheetProtected()
                                    || !beginEdit(false, true, false, 0, null))
                                    || formulaInput.getEditor().indexOf('\n') < 0
                                    || !scroll) {
                                break;
                            }

                            // multi-line text is edited in a prompt
                            do {
                                // The prompt shows again each time endEdit refuses the text. A
                                // null answer, the cancel, ends the edit without storing through
                                // touchEdit and leaves the loop.
                                String text = getHost().promptText(ObjectTypeRegistry.getInstance(getEditWorkbook().getContext(), getHost().getLocale()).getText(1073741891), formulaInput.getEditor().getText(), 6, 50, formulaInput.getEditor().getSelectionStart(), formulaInput.getEditor().getSelectionEnd());
                                if (text == null) { // cancel, back to editing mode
                                    touchEdit();
                                    break;
                                }

                                formulaInput.getEditor().setText(text);
                            } while (!endEdit(true, false));
                        }

                        break;
                    case KeyEvent.VK_F3:
                        // Handled only without modifiers and when the sheet selection allows
                        // toggling; onDirtyChanged does nothing in this class.
                        if (plain && getCellSelection().isToggleEnabled()) {
                            result = true;
                            onDirtyChanged(!isControlDown());
                        }

                        break;
                    case KeyEvent.VK_F4:
                        // In reference mode, rewrites the reference at or just before the caret
                        // through insertRangeReference.
                        if (plain) {
                            result = true;

                            if (activeInput != null && activeInput.isReferenceMode()) {
                                insertRangeReference();
                            }
                        }
                        break;
                    case KeyEvent.VK_F6:
                        // Ctrl+F6 is left unhandled. Otherwise panes are visited in the order of
                        // the rotation tables, backward when ctrlShift holds, skipping panes until
                        // a visible one or the start pane comes up. With frozen panes nothing
                        // moves, though the key counts as handled. Example: forward from pane 0
                        // with pane 2 hidden goes 0, 2, 3 and activates 3.
                        if (!multiple) {
                            result = true;
                            if (!getSheetState().hasFrozenPanes()) {
                                int startPane = owner.getActivePane();
                                int pane = startPane;
                                do {
                                    pane = ctrlShift ? rotateBackward[pane] : rotateForward[pane];
                                } while (pane != startPane && !owner.isPaneVisible(pane));

                                if (pane != startPane) {
                                    owner.activatePane(pane, true);
                                }
                            }
                        }
                        break;
                    // These keys are not handled here; result stays false.
                    case KeyEvent.VK_F7:
                        // fall through
                    case KeyEvent.VK_F12:
                        break;
                    // Recalculates only when the edit ended; with Ctrl+Shift, markAllDirty runs
                    // first.
                    case KeyEvent.VK_F9:
                        result = true;
                        if (endEdit(true, false)) {
                            if (isControlDown() && isShiftDown()) {
                                getFormulaEngine().markAllDirty();
                            }

                            getFormulaEngine().recalc();
                        }

                        break;
                    case KeyEvent.VK_DELETE:
                        // Only with no editor and no modifiers. The clear runs through
                        // applyFlags(6, 15), between taking and committing an undo handle when
                        // undo is enabled.
                        if (currentEditor == null && plain) {
                            result = true;
                            if (getSheetState().isClearEnabled() && single) {
                                owner.ensureSelectionVisible();
                                ObjectHandle handle = null;
                                if (isUndoEnabled()) {
                                    handle = ObjectHandle.forCells(owner, 1073741924);
                                }

                                applyFlags((short) 6, (short) 15);
                                if (handle != null) {
                                    commitUndo(handle);
                                }

                            }
                        }

                        break;
                    default:
                        // Navigation runs only when the sheet allows selection, no formula field
                        // is edited, and either no input is open or the open one is in edit mode.
                        // beginEdit sets edit mode from setSelect: typing a character starts such
                        // an input, so arrows leave it. F2 does not, so its arrows go to the text.
                        boolean freeFromFormula = getSheetState().isSelectionEnabled() && !isEditingFormula();

                        if (!freeFromFormula || (activeInput != null && !activeInput.editMode)) {
                            break;
                        }

                        result = true;

                        // A copy, because findEdge moves it in place. With ctrlShift it starts
                        // from the selection's extent instead of the active cell.
                        CellPosition oldCellRef = new CellPosition(ctrlShift ? getSheetState().getSelection().extent : getSheetState().getSelection().getActiveCell());

                        switch (c) {
                            case KeyEvent.VK_PAGE_UP:
                            case KeyEvent.VK_PAGE_DOWN:
                                // Without Ctrl the view pages and, unless Meta is held, the cell
                                // follows to the new first visible row; when paging left that row
                                // unchanged, it goes to rows.getFirst() on Page Up or
                                // rows.getLast() on Page Down. With Ctrl the nearest sheet before
                                // or after this one whose hidden state is 0 becomes active; a beep
                                // sounds when there is none.
                                if (!multiple) {
                                    AxisLayout rows = dimensions.rows;

                                    boolean up = c == KeyEvent.VK_PAGE_UP;
                                    int oldRow = rows.getFirst();

                                    moveActive(!multiple, (up) ? 3 : 2, 0, true);

                                    if (!ctrl) {
                                        int newRow = rows.getFirst();
                                        if (oldRow == newRow) {
                                            newRow = (up) ? rows.getFirst() : rows.getLast();
                                        }

                                        if (multiple) {
                                            moveSelection(oldCellRef.getRow(), newRow, ctrlShift, false, false);
                                        } else {
                                            moveSelection(newRow, oldCellRef.getCol(), ctrlShift, false, false);
                                        }
                                    }
                                } else {
                                    // move to the next/previous sheet
                                    int oldSheet = getCurrentSheet().getSheetNumber();
                                    int newSheet = oldSheet;

                                    if (c == KeyEvent.VK_PAGE_UP) // page up
                                    {
                                        for (int x = oldSheet - 1; x >= 0; x--) {
                                            if (getFormulaEngine().getSheet(x).getHiddenState() == 0) {
                                                newSheet = x;
                                                break;
                                            }
                                        }
                                    } else {
                                        // page down
                                        for (int x = oldSheet + 1; x < getFormulaEngine().getSheetCount(); x++) {
                                            if (getFormulaEngine().getSheet(x).getHiddenState() == 0) {
                                                newSheet = x;
                                                break;
                                            }
                                        }
                                    }

                                    if (newSheet != getCurrentSheet().getSheetNumber()) {
                                        owner.setActiveSheet(getFormulaEngine().getSheet(newSheet));
                                    } else {
                                        beepAlert();
                                    }
                                }

                                break;
                            case KeyEvent.VK_HOME: {
                                // With Ctrl the row goes to the frozen row, or 0 without frozen
                                // panes; without Ctrl the row is kept. The column goes to the
                                // frozen column or 0 either way.
                                SheetView state = getSheetState();
                                int row = multiple ? (state.hasFrozenPanes() ? state.getFrozenRow() : 0) : oldCellRef.getRow();
                                int col = state.hasFrozenPanes() ? state.getFrozenCol() : 0;

                                moveSelection(row, col, ctrlShift, false, false);

                                break;
                            }
                            case KeyEvent.VK_END:
                                // Ctrl goes to the last cell of the sheet's active range;
                                // otherwise the target is the row's last used column, or column 0
                                // when getLastColForRow is negative. toLastEl is true, so the
                                // target is clamped before scrolling.
                                if (moveFocusAndResize) {
                                    CellRange range = sheet.getActiveRange();

                                    moveSelection(range.getLastRow(), range.getLastCol(), ctrlShift, false, true);
                                } else {
                                    int row = oldCellRef.getRow();
                                    int col = sheet.getLastColForRow(row);

                                    moveSelection(row, col >= 0 ? col : 0, ctrlShift, false, true);
                                }

                                result = false; // allow global to auto select the end cell

                                break;
                            // Each arrow follows the same pattern. With arrow moves off the key is
                            // unhandled, Meta moves through moveActive, and Ctrl jumps to the cell
                            // findEdge finds (codes 0 left, 2 up, 1 right, 3 down as passed). A
                            // plain arrow steps one cell past any merged cell, and Shift extends.
                            case KeyEvent.VK_LEFT:
                                if (!getSheetState().isArrowMoveEnabled()) {
                                    result = false;
                                } else if (ctrl) {
                                    moveActive(false, 1, 0, true);
                                } else if (multiple) {
                                    sheet.findEdge((short) 0, oldCellRef);
                                    moveSelection(oldCellRef.getRow(), oldCellRef.getCol(), ctrlShift, false, false);
                                } else {
                                    moveByOffset(0, -1, ctrlShift);
                                }

                                break;
                            case KeyEvent.VK_UP:
                                if (!getSheetState().isArrowMoveEnabled()) {
                                    result = false;
                                } else if (ctrl) {
                                    moveActive(true, 1, 0, true);
                                } else if (multiple) {
                                    sheet.findEdge((short) 2, oldCellRef);
                                    moveSelection(oldCellRef.getRow(), oldCellRef.getCol(), ctrlShift, false, false);
                                } else {
                                    moveByOffset(-1, 0, ctrlShift);
                                }

                                break;
                            case KeyEvent.VK_RIGHT:
                                if (!getSheetState().isArrowMoveEnabled()) {
                                    result = false;
                                } else if (ctrl) {
                                    moveActive(false, 0, 0, true);
                                } else if (multiple) {
                                    sheet.findEdge((short) 1, oldCellRef);
                                    moveSelection(oldCellRef.getRow(), oldCellRef.getCol(), ctrlShift, false, false);
                                } else {
                                    moveByOffset(0, 1, ctrlShift);
                                }

                                break;
                            case KeyEvent.VK_DOWN:
                                if (!getSheetState().isArrowMoveEnabled()) {
                                    result = false;
                                } else if (ctrl) {
                                    moveActive(true, 0, 0, true);
                                } else if (multiple) {
                                    sheet.findEdge((short) 3, oldCellRef);
                                    moveSelection(oldCellRef.getRow(), oldCellRef.getCol(), ctrlShift, false, false);
                                } else {
                                    moveByOffset(1, 0, ctrlShift);
                                }

                                break;
                            default:
                                // not a navigation key: it goes on to the text field edited (Backspace)
                                result = false;
                                break;
                        }

                        break;
                }
            } catch (BookException ex) {
                owner.reportError(ex);
            }
        } else if (c == KeyEvent.VK_ENTER) {
            // Alt+Enter inserts a line break into the open editor; the key counts as handled even
            // with no editor.
            result = true;
            if (isEditing()) {
                currentEditor.insert("\n");
            }
        }

        return result;
    }

    /**
     * handle the specified character
     *
     * @param source the event source
     * @param c      the character
     * @return return true if the character is handled
     */
    @Override
    public boolean keyTyped(ViewComponent source, char c) {
        // Characters the superclass leaves are handled unless a modal lock holds input. While the
        // in-cell input is edited, only the percent step-over and composed text are taken here;
        // other characters go to the text field. With nothing edited, a character starts a new
        // edit that replaces the cell's text.
        if (super.keyTyped(source, c)) {
            return true;
        }

        if (isInputLocked()) {
            return false;
        }

        CharTable charTable = CharTable.getInstance(getEditWorkbook().getContext());

        if (isEditing() && currentEditor == formulaInput.getEditor()) {

            // a typed '%' steps over a trailing '%' at the caret
            if (formulaInput.getEditor().hasFocus() && formulaInput.percentEntry && c == '%') {
                // Example: with text 12% and the caret between 2 and %, pos 2 equals length 3
                // minus 1, so the caret moves to 3 and no second % is typed. This needs an empty
                // selection, since start must equal end.
                int pos = formulaInput.getEditor().getSelectionStart();
                String text = formulaInput.getEditor().getText();
                if (pos >= 0 && pos == formulaInput.getEditor().getSelectionEnd() && pos == text.length() - 1 && text.charAt(pos) == '%') {
                    formulaInput.getEditor().setCaret(pos + 1);
                    return true;
                }
            }

            // While an input method composes, printable characters go straight into the editor.
            if (getHost().isComposing() && c >= ' ') {
                formulaInput.getEditor().insert(String.valueOf(c));
                return true;
            }
        } else if (!isEditing() && (isControlDown() == isAltDown()
                || Lexer.isInputChar(c) && !charTable.isSpecial(charTable.getCharClass(c)))
                && (c == '\b' || Lexer.isInputChar(c))) {
            // Reached with no edit open when Ctrl and Alt are both down or both up, or the
            // character is an input character outside the special classes; even then only
            // Backspace or an input character passes. Backspace starts the edit with empty text.
            String s = (c != '\b') ? new Character(c).toString() : "";
            // unlimited and setSelect are true: the cell's text is replaced, a percent number
            // format may add a %, and the input is in edit mode. The caret goes after the typed
            // character, so typing 5 into a percent cell gives 5%, and the next digit lands before
            // the %.
            if (beginEdit(true, true, true, c, s) && getInputState().getEditor() != null) {
                // force the text to be added
                formulaInput.getEditor().setCaret(s.length());
                return true;
            }
        }

        return false;
    }

    //will prevent the user from changing a selection...
    public boolean isInputLocked() {
        // Locked while the owner holds a modal lock not yet released; keys and typed characters
        // are then left unhandled.
        return owner.getModalLock() != null && !owner.getModalLock().isReleased();
    }

    /**
     * handle the mouse click event
     *
     * @param source the event source
     * @param x      the x-coordinate of the click
     * @param y      the y-coordinate of the click
     * @return return true to handle the click event
     */
    @Override
    public boolean mouseClicked(ViewComponent source, int x, int y) {
        // When the superclass leaves a click on a text control: a formula field that is not
        // already current first has the open edit stored, then becomes current only if that
        // succeeded. Any other text control, clicked with no input open, ends a formula-field edit
        // and starts an in-cell edit that keeps the cell's text. Clicks are always reported
        // handled.
        if (!super.mouseClicked(source, x, y) && source instanceof TextControl) {
            if (source == primaryEditor) {
                if (currentEditor != primaryEditor) {
                    if (endEdit(true, false)) {
                        activatePrimary(primaryEditor);
                    }
                }
            } else if (source == secondaryEditor) {
                if (currentEditor != secondaryEditor) {
                    if (endEdit(true, false)) {
                        activatePrimary(secondaryEditor);
                    }
                }
            } else {
                if (activeInput == null) {
                    if (isEditingFormula()) {
                        endEdit(true, false);
                    }

                    if (!isEditing()) {
                        beginEdit(false, false, false, 0, null);
                    }
                }
            }
        }

        return true;
    }

    /**
     * check which handler to apply based on current state
     */
    @Override
    protected boolean findHandler(Handler[] state) {
        // Fills state[0] and returns true when a handler takes the mouse: overflowHandler first,
        // then the superclass. Next, only if the owner is active or its view mode is 1, an object
        // hit inside its pane's area is offered to handlers. In design mode, subject to the
        // actions the selected sheets allow, the order is fill, text, cell, ref, range, chart,
        // then drag. Outside design mode only drag is offered, while another view's input picks
        // references. Anything else falls back to defaultHandler.
        skipFormulaCheck = false;

        boolean handled = overflowHandler.accepts();
        if (handled) {
            state[0] = overflowHandler;
        } else if (!(handled = super.findHandler(state))) {
            int c = getHost().getMouseX(),
                    r = getHost().getMouseY();

            if (owner.isActive() || owner.getSheetView().getViewMode() == 1) {
                int oid = owner.hitObject(c, r);
                if (oid >= 0 && getSpanAt(oid, 127).area.contains(c, r)) {
                    DrawingContainer host = getOpenContainer();
                    // The editor of the book's current view, which may be another view than this
                    // one; while its input picks references, a drag here goes to dragHandler.
                    DrawingContainer peerHost = (DrawingContainer) getFormulaEngine().views.getCurrent();
                    CellEditor peerEdit = peerHost != null ? peerHost.getCellEditor() : null;

                    boolean isFreeFromEdit = getSheetState().isSelectionEnabled();

                    if (isFreeFromEdit) {
                        handled = true;
                        if (owner.hasOpenContainer()) {
                            handled = false;
                        } else if (owner.designMode) {
                            boolean canEdit = getSheetState().isObjectEditEnabled();

                            if (canEdit && allowsAction(1073741824) && fillHandler.accepts()) {
                                state[0] = fillHandler;
                            } else if (canEdit && allowsAction(8) && textHandler.accepts()) {
                                state[0] = textHandler;
                            } else if (canEdit && allowsAction(16) && cellHandler.accepts()) {
                                state[0] = cellHandler;
                            } else if (!hasProtectedSelection() && refHandler.accepts()) {
                                state[0] = refHandler;
                            } else if (!hasProtectedSelection() && rangeHandler.accepts()) {
                                state[0] = rangeHandler;
                                skipFormulaCheck = true;
                            } else if (chartHandler.accepts()) {
                                state[0] = chartHandler;
                            } else if (dragHandler.accepts()) {
                                state[0] = dragHandler;
                            } else {
                                handled = false;
                            }
                        } else if (peerEdit != null && peerHost.isActive() && peerEdit.activeInput == peerEdit.getInputState() && peerEdit.activeInput.isReferenceMode() && dragHandler.accepts()) {
                            state[0] = dragHandler;
                        } else {
                            handled = false;
                        }
                    }

                    if (!handled) {
                        handled = true;
                        if (defaultHandler.accepts()) {
                            state[0] = defaultHandler;
                        } else {
                            handled = false;
                        }
                    }
                }
            }
        }
        return handled;
    }

    /**
     * remove the specified handler
     *
     * @param handler the handler
     */
    public void removeHandler(EditHook handler) {
        // Compacts the live entries in place, keeping their order and dropping every slot equal to
        // handler. Example: [a, b, a] without a becomes [b] with a count of 1.
        int setting = 0;

        for (int x = 0; x < handlerCount; x++) {
            if (handlers[x] != handler) {
                handlers[setting++] = handlers[x];
            }
        }

        handlerCount = setting;
    }

    /**
     * A focused text control becomes the editor only while no formula field is edited.
     */
    private void dropEditorIfIdle(TextControl drop) {
        if (!isEditingFormula()) {
            setEditor(drop);
        }
    }

    /**
     * Only if the input accepts drop; currentEditor then takes the input's own editor, not drop
     * itself.
     */
    public void setEditor(TextControl drop) {
        if (getInputState().activate(drop)) {
            currentEditor = getInputState().getEditor();
            focusEditor();
        }
    }

    /**
     * Opens the in-cell input and returns whether one is open. unlimited marks a start by typing,
     * which replaces the cell's text and may add a %. text is the starting text, or null for the
     * cell's own, and setSelect becomes the input's edit mode. Text given without unlimited is an
     * offer from updateRefHighlight: it is selected whole and flagged offered. An input already
     * open is kept and yields true.
     */
    boolean beginEdit(boolean unlimited, boolean setText, boolean setSelect, int action, String text) {
        // Any pending clipboard range is cancelled even when no edit opens.
        getFormulaBuilder().cancelClipboard();
        boolean virtual = !unlimited && text != null;

        if (activeInput == null) {
            // Refused when the active cell is locked on a protected selected sheet, or when a
            // selection exists and a selected sheet is protected.
            if (isCellProtected() || owner.getSelection().hasSelection() && isSheetProtected()) {
                if (!inCancelCheck) {
                    inCancelCheck = true;
                    if (getSheetState().isLockWarningEnabled()) {
                        owner.reportError(new EditException(EditException.LOCKED_CELL));
                    }

                    inCancelCheck = false;
                }

                return false;
            } else if (owner.hasOpenContainer() || !owner.getSelection().canEdit()) {
                return false;
            }

            TextControl primary = null;

            // Set before any editor exists, so it holds even when no editor opens below.
            getInputState().editMode = setSelect;

            // Without an external editor and with in-cell editing off, primary stays null and the
            // attempt ends with a beep.
            if (formulaInput.externalEditor != null || getSheetState().isInCellEditEnabled()) {
                owner.prepareEdit();

                formulaInput.setContext(getCurrentSheet().getBook().getEditContext());

                if (text == null && !unlimited) {
                    try {
                        text = owner.getActiveCell().getFormulaText();

                        // Array formulas lose their enclosing first and last characters. A
                        // BookException leaves text null, so no text or style is set.
                        if (getCurrentSheet().isArrayFormula(owner.getActiveRow(), owner.getActiveCol())) {
                            text = text.substring(1, text.length() - 1);
                        }
                    } catch (BookException ex) {
                    }
                }

                Cell c = getCurrentSheet().getCell(owner.getActiveRow(), owner.getActiveCol());

                // An empty cell takes the format the sheet gives that position.
                CellFormat row = (c == null) ? getCurrentSheet().getTmpFormat(owner.getActiveRow(), owner.getActiveCol(), 1) : c.getFormat();

                byte orientation = 1;

                // guess percent...
                if (unlimited && row.getNumberFormat().getType() == 5) {
                    // Applies to a start by typing in a cell whose number format is of type 5.
                    // Scanning from the end, percent stays true only if every character's class is
                    // numeric or equals '-'; then % is appended. Typed 7 becomes 7%, typed a stays
                    // a, and with no text the start is just %.
                    boolean percent = true;

                    if (text != null) {
                        CharTable cg = getEditWorkbook().getContext().getCharTable();

                        for (int idx = text.length(); percent; ) {
                            if (idx <= 0) {
                                break;
                            }

                            short item = cg.getCharClass(text.charAt(--idx));

                            if (cg.isNumeric(item) || item == '-') {
                                continue;
                            }

                            percent = false;
                        }

                        if (percent) {
                            text += "%";
                        }
                    } else {
                        text = "%";
                    }
                }

                // Styles are applied only when there is text: format code, then the cell's runs,
                // indent, value-type alignment, format alignment and direction.
                if (text != null) {
                    formulaInput.setText(text);

                    if (row != null) {
                        formulaInput.applyStyle(row.getFormatCode());

                        // A start by typing keeps only the first run's font; otherwise a copy of
                        // all runs goes to the input, so the cell's own list is not shared.
                        if (c != null && c.getRuns() != null) {
                            if (unlimited) {
                                formulaInput.applyStyle(c.getRuns().getFontIndex(0));
                            } else {
                                RunList flow = new RunList();
                                flow.copyFrom(c.getRuns());
                                formulaInput.setRuns(flow);
                            }
                        }

                        formulaInput.applyStyle(row.indent);

                        // no font cloning...
                        switch (row.getValueType()) {
                            // Value type 0 picks by content: a numeric cell gets 3, and anything
                            // else (empty, text, other) gets 1. Types 1 to 6 map to fixed values,
                            // and other types leave the alignment unset.
                            case 0:
                                if (c == null) {
                                    formulaInput.setAlignment(1);
                                } else if (c.isNumeric()) {
                                    formulaInput.setAlignment(3);
                                } else if (c.isText()) {
                                    formulaInput.setAlignment(1);
                                } else {
                                    formulaInput.setAlignment(1);
                                }
                                break;
                            case 1:
                                formulaInput.setAlignment(1);
                                break;
                            case 2:
                                formulaInput.setAlignment(2);
                                break;
                            case 3:
                                formulaInput.setAlignment(3);
                                break;
                            case 4:
                                formulaInput.setAlignment(2);
                                break;
                            case 5:
                                formulaInput.setAlignment(3);
                                break;
                            case 6:
                                formulaInput.setAlignment(2);
                                break;
                            default:
                                break;
                        }

                        switch (row.alignment) {
                            case 1:
                                formulaInput.applyStyle(1);
                                break;
                            case 2:
                                formulaInput.applyStyle(2);
                                break;
                            default:
                                formulaInput.applyStyle(0);
                                break;
                        }

                        // Direction is read only when the format's flags are nonzero; otherwise
                        // orientation stays 1.
                        if (row.flags != 0) { // optimization to avoid object loading...
                            orientation = row.direction.getValue();
                        }
                    }
                }

                // The input opens when reference editing is allowed, or when the cell holds no
                // formula and the starting key was not '='; KeyEvent.VK_EQUALS has the same code.
                if (getSheetState().isRefEditAllowed() || (c == null || !c.hasFormula()) && action != KeyEvent.VK_EQUALS) {
                    int handlerIndex = editCounter;

                    // A hook that claims the text, or a change of editCounter while hooks ran,
                    // stops the start with false.
                    if (anyHandlerMatches(formulaInput.getTextBuffer()) || handlerIndex != editCounter) {
                        return false;
                    }

                    showRefEditor(orientation);

                    // use the external editor if set, the popup editor otherwise or when asked for
                    if ((primary = formulaInput.externalEditor) == null || (setText && formulaInput.getPopupEditor() != null)) {
                        primary = formulaInput.getPopupEditor();
                    }
                }
            }

            if (primary != null) {
                // Saved so that closeEditor can return to this selection, these selected sheets
                // and this sheet when the edit ends.
                formulaInput.getSavedState().selection.copyFrom(getSheetState().getSelection(), getEditWorkbook().getLimits());
                formulaInput.getSavedState().selectedSheets = getCellSelection().getFlags();
                formulaInput.getSavedState().sheetIndex = getCurrentSheet().getSheetNumber();

                owner.setActiveInput(activeInput = formulaInput);
                formulaInput.setActive(true);
                formulaInput.refStart = -1;

                // Laid out before setEditor, so the popup is placed over the cell before it gets
                // focus.
                layoutEditor();
                setEditor(primary);

                if (virtual) {
                    formulaInput.select(0, formulaInput.getTextBuffer().length());
                }
                // text offered (updateRefHighlight) is the user's once anything is typed over it
                formulaInput.offered = virtual;

                currentEditor = activeInput.getEditor();
                primary.requestFocus();
            } else {
                beepAlert();
            }

            // Repainted whether or not the input opened.
            owner.repaintView();
        }

        return activeInput != null;
    }

    /** Makes the pane of the formula bar the one edited in. */
    void activatePrimary(EditPane pane) {
        // The pane must be a FormulaField; any other type fails the cast.
        activatePrimary((FormulaField) pane);
    }

    /**
     * Acts only when the field agrees to activate. The selection, selected sheets and sheet index
     * are saved in pendingEdit, which exists only after setPrimaryEditor or setSecondaryEditor. No
     * input is opened, so isEditing turns true while isOverlayActive stays false.
     */
    private void activatePrimary(FormulaField source) {
        if (source.activate()) {
            getFormulaBuilder().cancelClipboard();
            // save edit state before activating...
            pendingEdit.selection.copyFrom(getSheetState().getSelection(), getEditWorkbook().getLimits());
            pendingEdit.selectedSheets = getCellSelection().getFlags();
            pendingEdit.sheetIndex = getCurrentSheet().getSheetNumber();

            currentEditor = source;
            source.requestFocus();
            owner.repaintView();
        }
    }

    @Override
    public void editorActivated(TextControl source) {
    }

    /**
     * Hooks are asked in the order added, and the first match ends the search; anyHandlerRejects
     * works the same way with rejects.
     */
    boolean anyHandlerMatches(TextBuffer ref) {
        for (int x = 0; x < handlerCount; x++) {
            if (handlers[x].matches(ref, false)) {
                return true;
            }
        }

        return false;
    }

    boolean anyHandlerRejects(TextBuffer ref) {
        for (int x = 0; x < handlerCount; x++) {
            if (handlers[x].rejects(ref, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hooks are tried from the last added back to the first; the first that takes the key stops
     * the rest.
     */
    void notifyHandlers(String key, int keyCode) {
        for (int x = handlerCount - 1; x >= 0; x--) {
            if (handlers[x].handleKey(key, keyCode)) {
                return;
            }
        }
    }

    /**
     * Shown as status text of the open container.
     */
    void setFormulaText(String formula) {
        getOpenContainer().setStatusText(formula);
    }

    /**
     * Copies a formula token by token, doubling each quotation mark so that it can
     * be placed inside a string literal.
     *
     * @param lexer  the lexer
     * @param buf    the target buffer
     * @param source the formula text
     */
    private void appendTokens(Lexer lexer, TextBuffer buf, TextBuffer source) {
        buf.clear();
        lexer.reset(source);

        // prev advances one character for each token read, so the source is copied from its start
        // one character per token.
        int prev = 0;
        while (lexer.nextToken() > 0) {

            // A token whose character is the quote mark has it written twice; with one token per
            // character, He"y becomes He""y.
            if (lexer.tokenChar() == '\"') { // add extra text qualifier when the string itself contains the qualifier
                buf.append(source.charAt(prev));
            }

            buf.append(source.charAt(prev++));
        }
    }

    /**
     * Feeds the current sheet selection into the formula being edited as a reference. Returns
     * early with no effect while the saved state is being restored, because closeEditor sets
     * restoring around its own setActiveSheet call, and a reference must not be inserted then.
     * Otherwise, when no reference went in, it ends the edit; success means a reference was
     * inserted (the edit left open for the next pick), or, when a formula field is being edited,
     * that the field stayed open.
     */
    boolean commitFormulaRefs() // feed formula builder reference hit
    {
        boolean success = false;

        // restoring is true only while closeEditor switches back to the saved sheet; nothing is
        // inserted or ended then.
        if (activeInput != null && !activeInput.getSavedState().restoring) {
            if (activeInput.isReferenceMode()) {
                String ref = null;
                SelectionModel selection = getSheetState().getSelection();
                int size = selection.getAreaCount();

                // Pivot text is built only for a single area. The sheet is the selection's first
                // sheet reference when it has one.
                if (size == 1) {
                    CellArea selected = selection.getArea(0);
                    SheetImpl activeSheet = (selection.getSheetRefCount() == 0) ? getCurrentSheet() : selection.getSheetAt(0);

                    int row1 = selected.getRow1();
                    int row2 = selected.getRow2();
                    int col1 = selected.getCol1();
                    int col2 = selected.getCol2();

                    PivotTable ps = null;

                    // Only a single cell on a sheet with pivot ranges is looked up.
                    if (activeSheet.getPivotRangeCount() > 0 && row1 == row2 && col1 == col2) {
                        ps = activeSheet.findPivot(selected);
                    }

                    if (ps != null) {
                        // get pivot stuff and plug in to formula...
                        BookContext sb = getEditWorkbook().getContext();

                        // Each name is looked up once, by function id, in the language of the
                        // settings.
                        if (pivotGetDataFn == null) {
                            pivotGetDataFn = getFormulaEngine().getFunctionTable().getName(sb.getSettings().languageId, (short) 358);
                        }

                        if (dateFn == null) {
                            dateFn = getFormulaEngine().getFunctionTable().getName(sb.getSettings().languageId, (short) 65);
                        }

                        if (timeFn == null) {
                            timeFn = getFormulaEngine().getFunctionTable().getName(sb.getSettings().languageId, (short) 66);
                        }

                        PivotCursor pt = ps.getCursor();

                        // row1, col2 is the picked cell, since the area is a single cell here.
                        pt.moveTo(row1, col2);

                        TextBuffer dest = pt.getDataField();
                        int fields = pt.getFieldCount();

                        // Released once the text is built, whichever branch ran.
                        Lexer lexer = sb.acquireLexer();

                        if (dest != null && pivotGetDataFn != null && dateFn != null && timeFn != null) {
                            // A total, or a cursor with more than 14 fields, gives the text of an
                            // error value (code 4) instead of a call.
                            if (pt.isTotal() || fields > 14) {
                                ref = CellValue.createError((short) 4, sb, sb.getDefaultFormat()).toString();
                            } else {
                                // The call is built as the function name and an opening bracket,
                                // then the data field quoted, then a reference to the top-left
                                // cell of the pivot's data range. After that come each field's
                                // quoted name and its item value, then a closing bracket. With one
                                // field: NAME("data", ref,"field","item").
                                ref = pivotGetDataFn + '(';
                                TextBuffer f = new TextBuffer();

                                CellSpan data = ps.getDataRange();

                                // For a pivot on another sheet the reference carries the sheet.
                                // For another book it also gets the book name in brackets,
                                // inserted at the front in reverse order, so the text reads [book]
                                // followed by the rest.
                                if (activeInput.getOwner().getSheet() == getCurrentSheet()) {
                                    FormulaWriter.appendRef(data.getRow1(), data.getCol1(), data.getRow1(), data.getCol1(), true, true, true, true, false, f);
                                } else {
                                    FormulaWriter.appendRef(getCurrentSheet(), data.getRow1(), data.getCol1(), data.getRow1(), data.getCol1(), true, true, true, true, false, f);

                                    if (activeInput.getOwner().getWorkbook() != getFormulaEngine()) {
                                        f.insert(']', 0);
                                        f.insert(getFormulaEngine().getBookName(), 0);
                                        f.insert('[', 0);
                                    }
                                }

                                TextBuffer quoted = new TextBuffer();

                                appendTokens(lexer, quoted, dest);
                                ref += '\"' + quoted.toString() + "\", " + f.toString();

                                for (int x = 0; x < fields; x++) {

                                    appendTokens(lexer, f, pt.getFieldName(x));
                                    ref += ",\"" + f.toString() + "\",";

                                    // A null or empty item adds nothing after the field name.
                                    CellValue content = pt.getItemValue(x);

                                    if (content != null && !content.isEmpty()) {
                                        // Strings are quoted, with their quote marks doubled.
                                        if (content.isString()) {
                                            f.clear();
                                            content.appendText(f, sb);

                                            appendTokens(lexer, quoted, f);
                                            ref += "\"" + quoted.toString() + '"';
                                        } else if (!content.isBoolean() && !content.isError() && (!content.isNumber() || pt.isDateField(x))) {
                                            // date/time items are written as DATE(...)+TIME(...)
                                            DateParts fmt = new DateParts(content.number);

                                            // Reached for values that are neither boolean nor
                                            // error and are either not numbers or belong to a date
                                            // field. A whole part of 1 or more gives the date call
                                            // from year, month and day; a fractional part gives
                                            // the time call from hour, minute and second; both are
                                            // joined with +. IEEEremainder(x, 1.0) is x minus the
                                            // nearest whole number, which is nonzero exactly when
                                            // x has a fraction: 3.0 gives only the date call, 0.25
                                            // only the time call, 2.25 both.
                                            fmt.setMode(0);
                                            if (content.number >= 1.0) {
                                                ref += dateFn + '(';
                                                f.clear();
                                                sb.appendNumber(fmt.year, f, sb.getSettings().numberFormat);

                                                f.append(',');
                                                sb.appendNumber(fmt.month, f, sb.getSettings().numberFormat);

                                                f.append(',');
                                                sb.appendNumber(fmt.day, f, sb.getSettings().numberFormat);

                                                ref += f.toString() + ')';
                                                if (Math.IEEEremainder(content.number, 1.0) != 0.0) {
                                                    ref += '+';
                                                }
                                            }

                                            if (Math.IEEEremainder(content.number, 1.0) != 0.0) {
                                                ref += timeFn + '(';
                                                f.clear();
                                                sb.appendNumber(fmt.hour, f, sb.getSettings().numberFormat);

                                                f.append(',');
                                                sb.appendNumber(fmt.minute, f, sb.getSettings().numberFormat);

                                                f.append(',');
                                                sb.appendNumber(fmt.second, f, sb.getSettings().numberFormat);

                                                ref += f.toString() + ')';
                                            }
                                        } else {
                                            // Other items, such as plain numbers, booleans and
                                            // errors, are written as formatted text without
                                            // quotes.
                                            f.clear();
                                            content.appendFormatted(f, sb, sb.getSettings());
                                            ref += f;
                                        }
                                    }
                                }

                                ref += ')';
                            }
                        }

                        sb.releaseLexer(lexer);
                    }
                }

                if (ref == null) {
                    String defaultRef = null;

                    if (size > 0) {
                        CellArea first = selection.getArea(0);

                        first.getRow1();
                        first.getCol1();
                    }

                    // A single area covered by the merged cell at its top-left is written as a
                    // reference to that one cell, with both of appendRef's flags false.
                    if (defaultRef == null && size == 1) {
                        CellArea area = selection.getArea(0);

                        int row = area.getRow1();
                        int col = area.getCol1();

                        Cell cell = getCurrentSheet().getCell(row, col);

                        if (cell != null && cell.format.merged && getCurrentSheet().getMergedCell(row, col).covers(area)) {
                            formulaBuffer.clear();

                            FormulaWriter.appendRef(row, col, false, false, formulaBuffer);
                            ref = formulaBuffer.toString();
                        }
                    }

                    if (ref == null) {
                        // Otherwise the selection writes its own reference in the book's settings.
                        ref = selection.toReference(getEditWorkbook().getContext().getSettings(), defaultRef).toString();
                    }
                }

                int refLength = ref.length();
                int selStart = activeInput.getEditor().getSelectionStart();
                int selEnd = activeInput.getEditor().getSelectionEnd();

                // The insertion point never lies before the first character: a selection starting
                // at 0 is moved to start at 1, and an end below 1 becomes 1.
                if (selStart < 1) {
                    if (selEnd < 1) {
                        selEnd = 1;
                    }

                    TextControl editor = activeInput.getEditor();
                    selStart = 1;
                    editor.select(1, selEnd);
                }

                // A caret right at the end of the last inserted reference reselects it, so the
                // next pick replaces that reference. Example: typing =SUM( and picking B2 gives
                // refStart 5 and refEnd 7. Picking C3 with the caret still at 7 selects 5..7, and
                // C3 takes its place.
                if (selStart == selEnd && selStart == activeInput.refEnd) {
                    activeInput.getEditor().select(activeInput.refStart, activeInput.refEnd);
                }

                String testSheetName = null;

                // Picking in another book adds [book]; the 2 counts the brackets.
                if (activeInput.getOwner().getWorkbook() != getFormulaEngine()) {
                    testSheetName = getFormulaEngine().getBookName();
                    refLength += testSheetName.length() + 2;
                    activeInput.getEditor().insert("[" + testSheetName + "]");
                }

                // A sheet prefix is written when picking in another book, on another sheet than
                // the saved one, or with other sheets selected. Each name adds its length plus
                // one, for the ! or the :; Sheet2 alone adds 7 characters, and Sheet2:Sheet4 adds
                // 14. If fillSheetSpan refuses the selection, no prefix is written.
                if (testSheetName != null || getCurrentSheet().getSheetNumber() != getInputState().getSavedState().sheetIndex || !equals(getCellSelection().getFlags(), formulaInput.getSavedState().selectedSheets)) {
                    int[] span = new int[2];

                    try {
                        fillSheetSpan(span);
                        String cts = getFormulaEngine().getSheet(span[0]).getName();

                        refLength += cts.length() + 1;
                        activeInput.getEditor().insert(cts);

                        if (span[1] != span[0]) {
                            cts = getFormulaEngine().getSheet(span[1]).getName();

                            refLength += cts.length() + 1;
                            activeInput.getEditor().insert(":" + cts);
                        }

                        activeInput.getEditor().insert("!");
                    } catch (BookException ex) {
                    }
                }

                activeInput.getEditor().insert(ref);

                // dont lose tracking to what is being edited...
                activeInput.syncText();
                // The buffer is updated from the editor before the reference's span is taken from
                // the caret. Example: with = and the caret at 1, inserting Sheet2!B2 gives
                // refLength 9 and a caret of 10, so refStart is 1 and refEnd 10.
                int pos = activeInput.getEditor().getSelectionEnd();
                activeInput.refStart = pos - refLength;
                activeInput.refEnd = pos;
                success = true;
            }

            // Copied before endEdit, since closing puts the saved selection back; it is set again
            // only when the edit closed, so the view stays where the user moved.
            SelectionModel oldSel = getSheetState().getSelection().copy(getSheetState());

            if (!success && endEdit(true, false)) {
                getSheetState().setSelection(getSheetState().getActivePane(), oldSel);
            }
        }

        // For a formula field, success means the field stayed open. When it closed, the selected
        // sheets, the sheet and the selection as they were just before closing are set again.
        if (isEditingFormula()) {
            SelectionModel oldSel = getSheetState().getSelection().copy(getSheetState());
            boolean[] selectedSheets = getCellSelection().getFlags();
            int sheetNumber = getCurrentSheet().getSheetNumber();
            success = !endEdit(true, false);
            if (!success) {
                getCellSelection().setFlags(selectedSheets);
                owner.setActiveSheet(getFormulaEngine().getSheet(sheetNumber));
                getSheetState().setSelection(getSheetState().getActivePane(), oldSel);
            }
        } else {
            // Otherwise only the delegate's editing is stopped, with updateDS3 true.
            stopEditing(true);
        }

        return success;
    }

    /**
     * Writes through setArrayFormula, given the single selected span and the pending one. The
     * pending span is cleared first, so a failure below does not leave it for a later call. More
     * than one area fails; a selected area that intersects the pending one shows a status message
     * and aborts.
     */
    void applyArrayFormula(boolean safeLoop) throws BookException {
        if (pendingRange != null) {
            CellSpan pending = pendingRange;
            pendingRange = null;

            SelectionModel oldSelection = getSheetState().getSelection();

            if (oldSelection.getAreaCount() != 1) {
                throw new CalcException(CalcException.MULTIPLE_AREAS);
            }

            CellSpan newSel = new CellSpan(oldSelection.getArea(0));

            if (new CellSpan().intersects(newSel, pending)) {
                ObjectTypeRegistry txt = ObjectTypeRegistry.getInstance(getEditWorkbook().getContext(), getHost().getLocale());
                setFormulaText(txt.getText(1073741892));
                throw new AbortException();
            }

            SheetGroupEditor builder = getFormulaBuilder();
            // Cells to write across all selected sheets; for example 2 sheets × 10 rows × 10
            // columns is 200.
            int totalOpCount = owner.getSelectedSheetCount() * newSel.getRowCount() * newSel.getColCount();

            builder.checkLockedRegion(newSel.getRow1(), newSel.getCol1(), newSel.getRow2(), newSel.getCol2(), (short) 45);
            builder.checkAllowedIndex(4);

            // From 100 cells on, and only with safeLoop, the cells the iterator visits on each
            // selected sheet are counted. When more than 100 targets are left outside that count
            // the user is asked, and answer 2 writes nothing. Example: 200 targets with 30 visited
            // leaves 170, so the question is shown.
            if (totalOpCount >= 100 && safeLoop) {
                int actualCount = 0;
                builder.refreshSelection();

                while (builder.nextSelectedSheet()) {
                    SheetImpl sheet = (SheetImpl) builder.getSheet();

                    CellIterator iter = new CellIterator(sheet, newSel);

                    if (iter.first()) {
                        do {
                            actualCount++;
                        } while (iter.next());
                    }
                }

                if (totalOpCount - actualCount > 100) {
                    ObjectTypeRegistry txt = ObjectTypeRegistry.getInstance(getEditWorkbook().getContext(), getHost().getLocale());

                    if (owner.showMessage(txt.formatText(1073741893, Integer.toString(totalOpCount - actualCount)), txt.getText(1073741894), (short) 3) == 2) {
                        return;
                    }
                }
            }

            // The undo handle is taken before the write and committed after it.
            ObjectHandle handle = null;

            if (isUndoEnabled()) {
                handle = ObjectHandle.forCells(owner, 1073741925);
            }

            builder.setArrayFormula(newSel, pending, (short) 0, false, (short) 4);

            if (handle != null) {
                commitUndo(handle);
            }
        }
    }

    /**
     * @return the external editor of the input state
     */
    TextControl getCurrentEditor() {
        // Returns the external editor, not currentEditor; null when none is set.
        return getInputState().externalEditor;
    }

    /**
     * Moves listener and focus registration from the old external editor to comp, and ends any
     * open edit without storing before the new editor takes over. Passing the editor already set
     * does nothing.
     */
    void switchEditor(TextControl comp) {
        TextControl current = getCurrentEditor();

        if (current != comp) {
            if (current != null) {
                current.removeListener(this);
                getHost().removeFocusable(current);
            }

            if (comp != null) {
                getHost().addFocusable(comp);
                comp.addListener(this);
            }

            endEdit(false, false);
            formulaInput.externalEditor = comp;
        }
    }

    /**
     * Registers the field for listening and focus; pendingEdit is created with the first field
     * set, which activatePrimary relies on.
     */
    void setPrimaryEditor(FormulaField editor) {
        primaryEditor = editor;
        primaryEditor.addListener(this);

        getHost().addFocusable(editor);

        if (pendingEdit == null) {
            pendingEdit = new EditState();
        }
    }

    void setSecondaryEditor(FormulaField editor) {
        secondaryEditor = editor;
        secondaryEditor.addListener(this);
        getHost().addFocusable(editor);

        if (pendingEdit == null) {
            pendingEdit = new EditState();
        }
    }

    /**
     * Created on first use; code reading formulaInput directly must allow for null, as
     * layoutEditor and hideEditor do.
     */
    EditInput getInputState() {
        if (formulaInput == null) {
            formulaInput = new EditInput(this);
        }

        return formulaInput;
    }

    /**
     * Taken before Tab, Enter and arrow moves. wasRefEdit is true only with reference highlighting
     * enabled and an editor current at that moment.
     */
    void saveEditState() {
        lastEditMode = getInputState().editMode;
        wasInCell = getInputState().isInCell();

        wasRefEdit = getSheetState().isRefHighlightEnabled() && isEditing();
        anchorCell.set(getSheetState().getSelection().getActiveCell());
    }

    /**
     * After a move of exactly one row on or one column on from anchorCell, the reference finder is
     * asked for a reference next to the anchor in that direction. If one is found, an edit opens
     * offering it: the text is selected whole and flagged offered, so leaveEdit drops it unless it
     * is typed over. Example: anchor B2 and new cell B3 give the step (1, 0). Nothing opens while
     * an input is still open.
     */
    void updateRefHighlight() throws BookException {
        if (wasRefEdit) {
            CellPosition current = new CellPosition(getSheetState().getSelection().getActiveCell());

            current.subtract(anchorCell);

            if (current.getRow() == 1 && current.getCol() == 0 || current.getCol() == 1 && current.getRow() == 0) {
                RefCandidate[] ref = new RefCandidate[1];
                int[] refPtr = new int[1];

                if (getFormulaEngine().getRefFinder().findNeighbor(getCurrentSheet(), anchorCell.getRow(),
                        anchorCell.getCol(), ref, refPtr, null, current.getRow(), current.getCol())) {
                    String refText = ref[0].getText(refPtr[0]);

                    // shift reference...
                    beginEdit(false, !wasInCell, lastEditMode, 0, refText);
                }
            }
        }
    }

    /**
     * With nothing edited, the external editor is synced to the active cell's text, and then both
     * formula fields are emptied.
     */
    void flushIfIdle() {
        if (currentEditor == null) {
            syncFormulaText();
            clearEditorText();
        }
    }

    private void syncFormulaText() {
        // The external editor's text is replaced only when it differs, with the caret placed at
        // the end; a BookException leaves it as it was.
        if (formulaInput != null && formulaInput.externalEditor != null) {
            assert activeInput == null;

            try {
                formulaBuffer.set(owner.getActiveCell().getFormulaText());

                if (!formulaBuffer.contentEquals(formulaInput.externalEditor.getText())) {
                    formulaInput.externalEditor.setText(formulaBuffer.toString());
                    formulaInput.externalEditor.select(formulaBuffer.length(), formulaBuffer.length());
                }
            } catch (BookException ex) {
            }
        }
    }

    private void clearEditorText() {
        // Only when both fields are set.
        if (primaryEditor != null && secondaryEditor != null) {
            primaryEditor.setText("");
            secondaryEditor.setText("");
        }
    }

    /**
     * Runs at most once per markDirty.
     */
    void flushPendingDirty() {
        if (dirty) {
            flushIfIdle();
            dirty = false;
        }
    }

    /**
     * The selection moves its active cell, then the view scrolls it into sight and repaints.
     */
    void refreshSelection(boolean showActive, boolean adjustView) {
        getSheetState().getSelection().moveActive(showActive, adjustView);
        owner.ensureSelectionVisible();
        owner.repaintView();
    }

    /**
     * Rewrites the reference at the caret, first reselecting the last inserted reference when the
     * caret sits at its end. The selected text, without any sheet prefix, is parsed as one cell or
     * a range, and each corner is written again by formatCellRef with the negated row and column
     * flags. On success the new text replaces the selection and becomes the last inserted
     * reference; otherwise a beep sounds.
     */
    private void insertRangeReference() {
        int start = activeInput.getEditor().getSelectionStart();
        int end = activeInput.getEditor().getSelectionEnd();

        if (start == end && start == activeInput.refEnd) {
            activeInput.getEditor().select(start = activeInput.refStart, end = activeInput.refEnd);
        }

        Lexer lexer = new Lexer(getHost().getLexerSettings());

        lexer.reset(activeInput.getTextBuffer().chars, start, end);

        // skip a sheet prefix in front of the cursor position
        int x = lexer.end;
        // Scans back from the end to just after lexer.start for the last !, and starts the lexer
        // after it; the first character of the selection is not checked. Example: Sheet2!A1 is
        // parsed as A1.
        while (true) {
            x--;
            if (x <= lexer.start) {
                break;
            }
            if (lexer.chars[x] == '!') {
                lexer.start = x + 1;
                break;
            }
        }

        RefParser parser = new RefParser();

        if (parser.parse(lexer, true) && lexer.isValid()) {
            TextBuffer ref = new TextBuffer();
            int rStart = 0;
            boolean isAbsRow = false;
            boolean isAbsCol = false;

            while (true) {
                isAbsRow = false;
                isAbsCol = false;
                int testRow = parser.rows[rStart];
                int testCol = parser.cols[rStart];

                // absFlags 1 sets both flags, 2 only isAbsRow, 3 only isAbsCol, and anything else
                // neither.
                switch (parser.absFlags[rStart]) {
                    case 1:
                        isAbsCol = true;
                        isAbsRow = true;
                        break;
                    case 2:
                        isAbsRow = true;
                        break;
                    case 3:
                        isAbsCol = true;
                        break;
                    default:
                        break;
                }

                ref.append(getFormulaEngine().formatCellRef(testRow, testCol, !isAbsRow, !isAbsCol));
                rStart++;

                // Stops after one corner, or after two for a range, joined by a colon.
                if (rStart == (parser.isRange ? 2 : 1)) {
                    activeInput.getEditor().insert(ref.toString());
                    activeInput.syncText();

                    int pos = activeInput.getEditor().getSelectionEnd();

                    activeInput.refStart = pos - ref.length();
                    activeInput.refEnd = pos;
                    return;
                }

                ref.append(':');
            }
        }

        beepAlert();
    }

    /**
     * Sounds the beep of the default AWT toolkit.
     */
    public static void beepAlert() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Empty in this class; F3 calls it.
     */
    void onDirtyChanged(boolean isDirty) {
    }

    /**
     * Moves to row, col, either extending the selection (freeFloatingMove) or selecting one cell.
     * The target is clamped by the pane layout against the current extent or active cell, and with
     * toLastEl it is clamped before scrolling too. The view scrolls first when the target lies
     * above the top row or left of the left column. An open edit is left afterwards.
     */
    void moveSelection(int row, int col, boolean freeFloatingMove, boolean restrict, boolean toLastEl) {
        SheetView state = getSheetState();
        int oldPane = state.paneAt(row, col);
        CellPosition cellRef = freeFloatingMove ? state.getSelection().extent : state.getSelection().active;
        PaneLayout spec = getSpanAt(oldPane, 35);

        if (toLastEl) {
            row = spec.rows.clamp(cellRef.getRow(), row);
            col = spec.cols.clamp(cellRef.getCol(), col);
        }

        // predisplay the target
        if (row < owner.getTopRow()) {
            owner.setTopRow(row);
        }

        if (col < owner.getLeftCol()) {
            owner.setLeftCol(col);
        }

        row = spec.rows.clamp(cellRef.getRow(), row);
        col = spec.cols.clamp(cellRef.getCol(), col);

        if (freeFloatingMove) {
            selectCell(row, col, restrict);
        } else if (!owner.selectRange(row, col, row, col, row, col, row, col, restrict)) {
            refreshSelection(col != cellRef.col, row < cellRef.row || col < cellRef.col);
        }
        // the text typed into the cell the move leaves is stored there, the new selection kept
        if (isEditing())
            leaveEdit();
    }

    /** Stores the open edit as the selection moves off its cell (commitFormulaRefs); a text offered and not typed over is dropped. */
    private void leaveEdit() {
        // Typed text goes through commitFormulaRefs, which inserts a reference in reference mode
        // and stores the text otherwise.
        if (!formulaInput.offered) {
            commitFormulaRefs();
            return;
        }
        // Copied before closing, because closeEditor restores the saved selection; it is applied
        // again only when the edit really closed.
        SelectionModel moved = getSheetState().getSelection().copy(getSheetState());
        if (endEdit(false, false))
            getSheetState().setSelection(getSheetState().getActivePane(), moved);
    }

    void selectCell(int row, int col, boolean deactivate) {
        // deactivate turns scrolling off by passing pane -1.
        setActiveCell(row, col, (deactivate) ? -1 : owner.getActivePane());
    }

    /**
     * Does nothing when the end corner is already at row, col. Otherwise the corner moves and, for
     * a pane of 0 or more, the view scrolls only along the axis that changed, taking the other
     * from the selection's top row or left column.
     */
    void setActiveCell(int row, int col, int pane) {
        SelectionModel active = getSheetState().getSelection();
        // the selection is extended (moveSelection's free floating move): its end corner moves, the active cell stays
        boolean rowChanged = active.getEndRow() != row;
        boolean colChanged = active.getEndCol() != col;

        if (rowChanged | colChanged) {
            active.extendTo(row, col);

            if (pane >= 0) {
                owner.scrollTo(pane, rowChanged ? row : active.getTopRow(), colChanged ? col : active.getLeftCol());
            }

            owner.repaintView();
        }
    }

    void moveByOffset(int rowOffset, int colOffset, boolean moveFocus) throws BookException {
        // Saved first so that updateRefHighlight can compare the new active cell with this one.
        saveEditState();

        CellPosition cellRef = (moveFocus) ? getSheetState().getSelection().extent : getSheetState().getSelection().active;

        int row = cellRef.getRow() + rowOffset;
        int col = cellRef.getCol() + colOffset;
        SheetImpl sheet = getActiveSheet();

        CellRect merge = sheet.getMergedCell(cellRef.getRow(), cellRef.getCol());

        // When the start cell is merged, the step repeats while the target still returns the same
        // merged-region object, leaving the loop once the target passes rows 0 to 1073741823 or
        // columns 0 to 32767. Example: from B2 in a B2:D2 merge, moving right passes C2 and D2 and
        // lands on E2.
        if (merge != null) {
            // skip over the merged cell
            while (sheet.getMergedCell(row, col) == merge) {
                row += rowOffset;
                col += colOffset;

                if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
                    break;
                }
            }
        }

        moveSelection(row, col, moveFocus, false, false);
        updateRefHighlight();
    }

    public boolean isSheetProtected() {
        for (int x = 0; x < getFormulaEngine().getSheetCount(); x++) {
            if (getCellSelection().isSelected(x) && getFormulaEngine().getSheet(x).isProtected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the active cell is locked on any selected protected sheet; for an empty cell the
     * sheet's format for that position is used.
     */
    public boolean isCellProtected() {
        int row = owner.getActiveRow();
        int col = owner.getActiveCol();

        for (int x = 0; x < getFormulaEngine().getSheetCount(); x++) {
            if (getCellSelection().isSelected(x)) {
                Sheet sheet = getFormulaEngine().getSheet(x);

                if (sheet.isProtected() && sheet.getTmpFormat(sheet.getCell(row, col), row, col, 0).isLocked()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Forwards to the owner, with its second argument false.
     */
    void moveActive(boolean moveUp, int rangeIndex, int rangeEdgeOffset, boolean wrap) {
        owner.moveActiveCell(moveUp, false, rangeIndex, rangeEdgeOffset, wrap);
    }

    /**
     * Creates the popup once, only with in-cell editing on. Its editable state is set from the
     * sheet, then set to true after it is added to the view. Any Throwable while creating it is
     * swallowed and leaves no popup, so beginEdit finds no primary editor unless an external one
     * is set.
     */
    void showRefEditor(int orientation) {
        if (getSheetState().isInCellEditEnabled() && getInputState().getPopupEditor() == null) {
            try {
                PopupEditor wc = formulaInput.createPopup(owner.contextSource == null ? null : owner.contextSource.getContext(), orientation);
                wc.setEditable(getSheetState().isEditable());

                wc.setListener((EditorListener) this);

                owner.addComponent(wc.getComponent(), true, 3);
                wc.setEditable(true);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Places the popup over the saved active cell, or over its whole merged region. The rectangle
     * is read only while the view shows the sheet where the edit started; otherwise, or when
     * getCellRect does not return 1, the popup goes to -1000, -1000 with no size. Once placed, it
     * grows by 2 on each side, takes at least its preferred width and height, and is clipped to
     * the visible part of the active pane widened by 2.
     */
    void layoutEditor() {
        if (formulaInput != null) {
            PopupEditor wc = formulaInput.getPopupEditor();

            if (wc != null) {
                wc.setEditable(getSheetState().isEditable());
                wc.setListener((EditorListener) this);

                CellPosition newRef = formulaInput.getSavedState().selection.getActiveCell();
                int startRow = newRef.getRow();
                int endRow = startRow;
                int startCol = newRef.getCol();
                int endCol = startCol;

                CellRect span = getActiveSheet().getMergedCell(startRow, startCol);

                if (span != null) {
                    startRow = span.getRow1();
                    startCol = span.getCol1();
                    endRow = span.getRow2();
                    endCol = span.getCol2();
                }

                int status = 0;

                // do not reposition editing while we are editing another sheet...
                if (getCurrentSheet().getSheetNumber() == formulaInput.getSavedState().sheetIndex) {
                    status = owner.getCellRect(startRow, startCol, endRow, endCol, editorBounds);
                }

                if (status != 1) {
                    editorBounds.set(-1000, -1000, 0, 0);
                } else {
                    editorBounds.grow(2, 2);

                    int prefHeight = wc.getPreferredSize().height;

                    if (editorBounds.getHeight() < prefHeight) {
                        editorBounds.bottom = editorBounds.top + prefHeight;
                    }

                    int prefWidth = wc.getPreferredSize().width;

                    if (editorBounds.getWidth() < prefWidth) {
                        editorBounds.right = editorBounds.left + prefWidth;
                    }

                    wc.setCellBounds(editorBounds.left, editorBounds.top, editorBounds.right, editorBounds.bottom);

                    // clip the editor to the visible part of the pane
                    PaneLayout paneLayout = owner.getPaneLayout(owner.getActivePane(), 35);

                    int viewClipX1 = paneLayout.cols.startPos + 1,
                            viewClipY1 = paneLayout.rows.startPos + 1,
                            viewClipX2 = paneLayout.cols.endPos + 1,
                            viewClipY2 = paneLayout.rows.endPos + 1;

                    if (viewClipX2 > paneLayout.cols.limit) {
                        viewClipX2 = paneLayout.cols.limit;
                    }

                    if (viewClipY2 > paneLayout.rows.limit) {
                        viewClipY2 = paneLayout.rows.limit;
                    }

                    wc.setClip(viewClipX1 - 2, viewClipY1 - 2, viewClipX2 + 2, viewClipY2 + 2);
                }

                // boundsRect keeps the bounds just set, for resizeEditorToFit to compare.
                wc.setBounds(boundsRect.x = editorBounds.left, boundsRect.y = editorBounds.top, boundsRect.width = editorBounds.getWidth(), boundsRect
                        .height = editorBounds.getHeight());

                owner.repaintView();
            }
        }
    }

    /**
     * Removes and releases the popup; if it held focus, focus goes back to the view.
     */
    void hideEditor() {
        if (formulaInput != null) {
            PopupEditor ec = formulaInput.getPopupEditor();

            if (ec != null) {
                boolean hasFocus = ec.hasFocus();

                owner.removeComponent(ec.getComponent(), true);
                formulaInput.releasePopup();

                if (hasFocus) {
                    owner.requestFocus();
                }
            }
        }
    }

    /**
     * Returns false only when the editor must stay open: reference mode without ref editing
     * allowed, a hook rejecting the text, or a BookException while storing the text (other than a
     * refusal of the cell's validation, which the view tells the user), which is reported. In all
     * cases the editor is reactivated first. Without storing (Escape) such an exception is only
     * printed and true is returned, so the editor still closes.
     */
    private boolean commitFormula(boolean updateSelection, boolean ds3) {
        TextControl p = null;
        try {
            // Kept so that every path leaving the input open can reactivate the same editor.
            p = getInputState().getEditor();
            int selectionR = owner.getActiveRow();
            int selectionC = owner.getActiveCol();

            // With no editor on the input, the external editor is used if the input is in the cell
            // and one is set; otherwise the popup is used.
            if (p == null && activeInput == formulaInput) {
                p = formulaInput.isInCell() && formulaInput.externalEditor != null ? formulaInput.externalEditor : formulaInput.getPopupEditor();
            }

            // The buffer is first set to the cell's stored text, with the array marks removed.
            // syncText then replaces it with the editor's text only when a target is attached.
            String formula = owner.getActiveCell().getFormulaText();

            if (getCurrentSheet().isArrayFormula(selectionR, selectionC)) {
                formula = formula.substring(1, formula.length() - 1);
            }

            formulaInput.setText(formula);

            activeInput.syncText();

            // an active edit is not permitted in reference input mode
            if (activeInput.isReferenceMode() && !getSheetState().isRefEditAllowed()) {
                // Edit mode is turned off before the editor is reactivated.
                beepAlert();
                formulaInput.editMode = false;
                setEditor(p);

                return false;
            }

            boolean replace = false;

            // The editor is detached before the hooks run and before anything is stored.
            setEditor((TextControl) null);

            TextBuffer f = formulaInput.getTextBuffer();

            UndoItem clipHandler = null;

            boolean reject = anyHandlerRejects(f);

            // A hook may have closed the input; nothing is stored then, and false is returned.
            if (activeInput == null) {
                boolean done = false;
                if (clipHandler != null) {
                    clipHandler.dispose();
                }
                return done;
            }

            if (reject) {
                setEditor(p);
                boolean done = false;
                if (clipHandler != null) {
                    clipHandler.dispose();
                }
                return done;
            }

            SheetGroupEditor builder = getFormulaBuilder();

            // Non-empty text goes into the active cell with a copy of the popup's runs, if any;
            // when the returned flags have bit 0x10 set, the cell's runs are dropped.
            if (f.length() != 0) {

                RunList flow = null;

                if (formulaInput.getPopupEditor() != null) {
                    flow = formulaInput.getRuns();
                }

                if (replace) {
                    if (isUndoEnabled()) {
                        clipHandler = ObjectHandle.forCells(owner, 1073741915);
                    }

                    Font font = null;

                    if (flow != null && flow.size() > 0) {
                        font = getFormulaEngine().getFont(flow.getFontIndex(0));
                    }

                    CellArea area = owner.getSelection().getArea(0);
                    builder.copyRegion(owner, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), f);

                    if (font != null) {
                        Cell cel = getCurrentSheet().getCell(selectionR, selectionC);

                        if (cel != null && !font.equals(getFormulaEngine().getFont(cel.format.fontIndex))) {
                            cel.setFont(font);
                        }
                    }
                } else {
                    RunList blockAttr = null;

                    if (flow != null && flow.size() > 0) {
                        blockAttr = new RunList();
                        blockAttr.copyFrom(flow);
                    }

                    if ((owner.getActiveCell().setContent(f, blockAttr) & 0x10) != 0) {
                        getCurrentSheet().getCell(selectionR, selectionC).setRuns((RunList) null);
                    }
                }
            } else {
                // clear cells...
                if (isUndoEnabled()) {
                    // Empty text clears the active cell through applyRegionEdit, under an undo
                    // handle when undo is enabled.
                    clipHandler = ObjectHandle.forCells(owner, 1073741915);
                }

                builder.applyRegionEdit(selectionR, selectionC, selectionR,
                        selectionC, false, (short) 11, (short) 6, false);
            }

            // The handle is committed once the cell has been written.
            if (clipHandler != null) {
                commitUndo(clipHandler);
                clipHandler = null;
            }

            if (clipHandler != null) {
                clipHandler.dispose();
            }
        } catch (ValidationException ex) {
            // the cell's validation refused the text: the view told the user (accept)
        } catch (BookException ex) {
            // When storing, the error is reported, the editor reactivated and false returned, so
            // the input stays open. Without storing, the error is printed and the close goes on.
            if (updateSelection) {
                owner.reportError(ex);
                setEditor(p);
                return false;
            }
            ex.printStackTrace();
        }

        return true;
    }

    void focusEditor() {
        // Only when the view is active and focused and an editor is current.
        if (owner.isActive() && owner.hasFocus() && isEditing()) {
            currentEditor.requestFocus();
        }
    }

    /**
     * The same workbook as getEditWorkbook, typed as Workbook.
     */
    Workbook getFormulaEngine() {
        return owner.getWorkbook();
    }

    SheetImpl getCurrentSheet() {
        return owner.getSheet();
    }

    PaneLayout getSpanAt(int pane, int rowDirection) {
        return owner.getPaneLayout(pane, rowDirection);
    }

    PaneLayout getColumnSpan(int rowDirection) {
        return getSpanAt(owner.getActivePane(), rowDirection);
    }

    /**
     * Layout of the active pane with argument 0; resizeEditorToFit reads its area width.
     */
    PaneLayout getDefaultRowSpan() {
        return getColumnSpan(0);
    }

    /**
     * Grows the edited cell range one row or column per side on each pass, until its rectangle
     * covers targetBounds or a side reaches its limit. It then writes that rectangle back into
     * targetBounds, trimmed to the pane's width, and keeps it in boundsRect. Every return first
     * calls endLayout, matching beginLayout. False means nothing changed: the bounds equal the
     * last ones, or there is no popup.
     */
    public boolean resizeEditorToFit(Bounds targetBounds) {
        owner.beginLayout();

        if (targetBounds.isSameAs(boundsRect)) {
            owner.endLayout();

            return false;
        }

        owner.repaintView();

        if (formulaInput == null) {
            owner.endLayout();

            return false;
        } else if (formulaInput.getPopupEditor() == null) {
            owner.endLayout();

            return false;
        }

        CellPosition newRef = formulaInput.getSavedState().selection.getActiveCell();
        int startRow = newRef.getRow();
        int endRow = newRef.getRow();
        int startCol = newRef.getCol();
        int endCol = newRef.getCol();

        CellRect span = getActiveSheet().getMergedCell(startRow, startCol);

        if (span != null) {
            startRow = span.getRow1();
            startCol = span.getCol1();
            endRow = span.getRow2();
            endCol = span.getCol2();
        }

        boolean resize = true;
        // getMaxIndex bounds both rows and columns here.
        int maxColumns = getSheetState().getMaxIndex();
        int maxRows = getSheetState().getMaxIndex();

        // grow the cell range until it covers the requested bounds
        while (resize && (getCurrentSheet().getSheetNumber() == formulaInput.getSavedState().sheetIndex ? owner.getCellRect(startRow, startCol, endRow, endCol, editorBounds) : 0) == 1) {
            // Each pass needs getCellRect to return 1, which happens only while the view shows the
            // sheet where the edit started; otherwise editorBounds keeps its earlier values.
            // Example: a target 30 pixels wider than the cell moves endCol right until the
            // rectangle's right edge reaches it.
            editorBounds.grow(2, 2);

            if (editorBounds.getHeight() < targetBounds.height) {
                editorBounds.bottom = editorBounds.top + targetBounds.height;
            }

            resize = false;

            if (targetBounds.x < editorBounds.left && startCol > 0) {
                resize = true;
                startCol--;
            }

            if (targetBounds.y < editorBounds.top && startRow > 0) {
                resize = true;
                startRow--;
            }

            if (targetBounds.x + targetBounds.width > editorBounds.right && endCol < maxColumns) {
                resize = true;
                endCol++;
            }

            if (targetBounds.y + targetBounds.height > editorBounds.bottom && endRow < maxRows) {
                resize = true;
                endRow++;
            }
        }

        targetBounds.x = editorBounds.left;
        targetBounds.y = editorBounds.top;
        targetBounds.width = editorBounds.right - editorBounds.left;
        targetBounds.height = editorBounds.bottom - editorBounds.top;

        // check if the editing at the right side of client area
        if (targetBounds.getRight() > getDefaultRowSpan().area.width) {
            // A right edge past the pane's area width is cut back to it.
            targetBounds.width = getDefaultRowSpan().area.width - targetBounds.x;
        }

        boundsRect.setFrom(targetBounds);

        owner.endLayout();

        return true;
    }

    /**
     * Asks for a new name until one is set or the prompt is cancelled; a refused name is reported
     * and asked for again. The loop only leaves by return, so the final report is reached only
     * when the book's structure is locked.
     */
    @Override
    protected void promptSheetName(int oid) {
        if (!getFormulaEngine().isStructureLocked(Integer.MIN_VALUE)) {
            while (true) {
                TextBuffer output = new TextBuffer();

                owner.getNameSource().readName(oid, output);

                ObjectTypeRegistry otr = ObjectTypeRegistry.getInstance(owner.getContext(), owner.getHost().getLocale());
                String pick = owner.getHost().promptText(otr.getText(1073741895),
                        output.toString(), 1, 40, -1, -1);

                if (pick == null) {
                    return;
                }

                try {
                    // The undo handle is taken before the rename and committed after it; without
                    // undo it is null.
                    ObjectHandle hook = isUndoEnabled() ? ObjectHandle.create(owner, 1073741899, true) : null;

                    owner.setSheetName(oid, pick);

                    commitUndo(hook);

                    return;
                } catch (BookException ex) {
                    owner.reportError(ex);
                }
            }
        }

        owner.reportError(new EditException(EditException.LOCKED_BOOK));
    }

    /**
     * Runs edit between taking and committing an undo handle, or reports a locked structure. Any
     * Throwable is reported and skips the commit.
     */
    private void runWithEditor(int undoCode, EditAction edit) {
        if (getFormulaEngine().isStructureLocked(Integer.MIN_VALUE)) {
            owner.reportError(new EditException(EditException.LOCKED_BOOK));
        } else {
            try {
                ObjectHandle handle = isUndoEnabled() ? ObjectHandle.create(owner, undoCode) : null;

                edit.run();

                commitUndo(handle);
            } catch (Throwable t) {
                owner.reportError(t);
            }
        }
    }

    /**
     * Moves the selected sheets to index as one undoable step.
     */
    @Override
    protected void moveSheets(final int index) {
        runWithEditor(1073741896, new EditAction() {
            public void run() throws BookException {
                getEditWorkbook().moveSelectedSheets(index, getWorkbookHost().getSheetSelection().getSelected());
            }
        });
    }

    /**
     * Copies the selected sheets to index as one undoable step.
     */
    @Override
    protected void copySheets(final int index) {
        runWithEditor(1073741897, new EditAction() {
            public void run() throws BookException {
                getEditWorkbook().copySelectedSheets(index, getWorkbookHost().getSheetSelection().getSelected());
            }
        });
    }

    /**
     * Adds one sheet at the end, makes it active and updates the tabs to the new count.
     */
    @Override
    protected void addSheet() {
        runWithEditor(1073741898, new EditAction() {
            public void run() throws BookException {
                getEditWorkbook().setSheetCount(getEditWorkbook().getSheetCount() + 1);

                // activate the new last sheet
                getWorkbookHost().setActiveSheet(getEditWorkbook().getSheet(getEditWorkbook().getSheetCount() - 1));

                getWorkbookHost().updateSheetTabs(getEditWorkbook().getSheetCount());
            }
        });
    }

    /**
     * Same text id as the undo entry of addSheet.
     */
    @Override
    protected String getAddSheetLabel() {
        return ObjectTypeRegistry.getInstance(getWorkbookHost().getContext()).getText(1073741898);
    }

    @Override
    protected Icon getAddSheetIcon() {
        return Icons.ADD_SHEET;
    }

    /** Whether both sheet selections hold the same sheets. */
    private static boolean equals(boolean[] a, boolean[] b) {
        // Arrays.equals is true when both arrays are null, or when both have the same length and
        // values.
        return java.util.Arrays.equals(a, b);
    }

    private interface EditAction {
        void run() throws BookException;
    }

    /**
     * Selection and sheet state saved when a formula field is activated.
     */
    class EditState {
        /**
         * Filled by activatePrimary in pendingEdit; the input's saved state, written by beginEdit
         * and read by closeEditor, carries the same fields.
         */
        private boolean wasModified;
        private SelectionModel selection;
        private boolean[] selectedSheets;
        private int sheetIndex;
        /** Set while the saved sheet is shown again, so that the change picks no reference. */
        private boolean restoring;

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * The selection model is built on the current sheet view.
         */
        private EditState() {
            selection = new SelectionModel(getSheetState());
        }
    }

    // next pane for F6, forward and backward
    static final transient int[] rotateForward = {2, 0, 3, 1};

    /**
     * The two tables are inverses over four panes: forward runs 0, 2, 3, 1 and back to 0, and
     * backward runs 0, 1, 3, 2 and back to 0.
     */
    static final transient int[] rotateBackward = {1, 3, 0, 2};

    /**
     * These edit-target calls go to the delegate; startEditing also tells the listeners.
     */
    public void stopEditing(boolean updateDS3) {
        delegate.stop(updateDS3);
    }

    public boolean isEditing(EditTarget editor) {
        return delegate.isEditing(editor);
    }

    public boolean isEditingControl(ViewComponent control) {
        return delegate.isEditingControl(control);
    }

    public void updateSelection(Rect selection) {
        delegate.updateSelection(selection);
    }

    public void startEditing(EditTarget editor, Rect selection) {
        delegate.startEditing(editor, selection);
        fireEditStateChange();
    }

    /**
     * @return a new EditState
     */
    EditState newEditState() {
        return new EditState();
    }

    /** The protection of the current sheet allows the action of the flag (32 insert columns, 64 insert rows...). */
    public boolean hasState(int allowFlag) {
        // With no current sheet, every action is allowed.
        SheetImpl sheet = getCurrentSheet();
        return sheet == null || sheet.isAllowed(allowFlag);
    }

    /** Selects the characters start..end of the text being entered. */
    public void setTextSelection(int start, int end) {
        // Uses the open input, or the formula input (created if needed) when none is open; nothing
        // happens when that input has no editor.
        EditInput input = activeInput != null ? activeInput : getInputState();
        if (input != null && input.getEditor() != null)
            input.getEditor().select(start, end);
    }
}
