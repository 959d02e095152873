/*
 * Applies cell, row, column, protection, fill and paste edits to every sheet selected in the
 * workbook host, so that a group of selected sheets is edited as one. refreshSelection rereads the
 * host's selection flags, range list and active sheet, and it resets the cursor; nextSelectedSheet
 * then steps activeSheet through the sheets whose flag is set, so each loop must begin with a
 * refresh. The cursor fields and the scratch rectangles are shared by all methods, so any call
 * that refreshes restarts a loop already in progress. Edits with begin, run and end phases run
 * each phase on all sheets before the next, and they end every sheet's batch if anything throws.
 */
package com.selnotia.sheet;

import com.selnotia.biff.RangeException;
import com.selnotia.Sheet;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.ParseOptions;
import com.selnotia.sheet.ManagedWorkbook.PrintThread;

public class SheetGroupEditor {
	CellEditor book;
	/**
	 * The workbook host is read once, in the constructor; every refreshSelection then rereads the
	 * selection, ranges and active sheet from it.
	 */
	DrawingContainer sheet;
	SelectionState selection;
	BookHandle selectionModel;
	RangeList rangeList;
	/**
	 * After a refresh this is the host's active sheet; during a loop it is the selected sheet the
	 * cursor is at, and after the loop it is the last sheet visited.
	 */
	SheetModel activeSheet;
	/**
	 * Cursor into the selected-flags array; a refresh sets it to -1, so the first
	 * nextSelectedSheet looks at index 0.
	 */
	int sheetIndex;
	/**
	 * Scratch rectangles reused by each call: the two shift methods build their target and source
	 * in these, and pasteClipboard puts the adjusted paste range in pasteRange.
	 */
	CellRect targetRange=new CellRect();
	CellRect sourceRange=new CellRect();
	CellRect pasteRange=new CellRect();

	public SheetGroupEditor(CellEditor book) {
		this.book = book;
		sheet = book.getWorkbookHost();
	}

	/**
	 * An exception from one sheet stops the loop and leaves the sheets before it already filled.
	 */
	public void autoFillRegion(int row2,int col2,int row1,int col1,int lenBegin,int lenEnd,int flagFilt) throws BookException{
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.autoFill(row2,col2,row1,col1,lenBegin,lenEnd,flagFilt);
		}
	}

	public void checkLockedRange(RangeArea2 Rng2,short mod_flag) throws BookException{
		this.checkLockedRegion(Rng2.x1(), Rng2.y1(), Rng2.x2(),Rng2.y2(), mod_flag);
	}

	/**
	 * Checks the region on every selected sheet and throws from the first sheet that refuses. Bit
	 * 0x20 of mod_flag is dropped when at most one sheet is selected, and nothing is checked when
	 * none of the low twelve bits remains set.
	 */
	public void checkLockedRegion(int x1,int y1,int x2,int y2,short mod_flag) throws ProtectionException,RangeException {
		// For example, 0x26 with one sheet becomes 0x06 and is still checked, while 0x20 alone
		// becomes 0 and the method returns without a check.
		if (this.hasSingleSheet()) mod_flag&=(short)~0x20;
		if ((mod_flag&0xFFF)!=0){
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.checkLocked(x1,y1,x2,y2,mod_flag);
			}
		}
	}

	public void checkAllowedIndex(int index) throws ProtectionException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.checkAllowed(index);
		}
	}

	/**
	 * Same flag rules as checkLockedRegion, except that each range of the host's range list is
	 * checked on each selected sheet.
	 */
	public void checkLockedSelection(short mod_flag) throws ProtectionException,RangeException {
		if (this.hasSingleSheet()) mod_flag&=(short)~0x20;
		if ((mod_flag&0xFFF)!=0){
			this.refreshSelection();
			RangeArea2 range;
			while(this.nextSelectedSheet()){
				for(int i=0;i<rangeList.size();i++){
					range=rangeList.get(i);
					activeSheet.checkLocked(range.x1(), range.y1(), range.x2(),range.y2(), mod_flag);
				}
			}
		}
	}

	public void applyRegionEdit( int row2, int col2, int row1, int col1, boolean row,short filt,short shift,boolean pagefield) throws ProtectionException,RangeException,BookException {
		try {
			// The locked check sits inside the try, so a refusal also ends the range batch on
			// every selected sheet before it is rethrown.
			if((filt&0xFFF)!=0)
				checkLockedRegion( row2, col2, row1, col1, filt);
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				// filt reaches the sheets as 0, since the check it asks for was already made for
				// the whole group above.
				activeSheet.beginRangeEdit( row2, col2, row1, col1, row,(short)0,shift,pagefield);
			}
			// Phases run separately: every sheet applies, then every sheet commits, then every
			// sheet ends its batch. Any exception ends the batch on all selected sheets, and it is
			// then passed on to the caller.
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.commitRangeBatch();
			}
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.endRangeBatch();
			}
		} catch (Exception e) {
			// endEditing
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.endRangeBatch();
			}
			throw e;
		}
	}

	public void applyRangeEdit(RangeArea2 Rng2,boolean row,short filt,short shift,boolean pagefield) throws ProtectionException,RangeException,BookException {
		this.applyRegionEdit(Rng2.x1(), Rng2.y1(),Rng2.x2(),Rng2.y2(),row,filt,shift,pagefield);
	}

	/**
	 * For each selected range with rowCount above 1, copies its first x into the rest of it. For
	 * example, x 3..7 gives source 3..3 and target 4..7. With shiftType 7, 7&3 is 3, so pasteRange
	 * makes no recalculation.
	 */
	public void shiftSelectedRanges() throws ProtectionException,RangeException,FormulaException,BookException{
		this.refreshSelection();
		for(int i=0;i<rangeList.size();i++){
			// pasteRange refreshes the selection, so rangeList is reread from the host before the
			// next range is taken.
			sourceRange.setFromRange(rangeList.get(i));
			if(sourceRange.rowCount()>1){
				targetRange.copyFrom(sourceRange);
				sourceRange.setX2(sourceRange.x1());
				targetRange.setX1(targetRange.x1()+1);
				this.pasteRange(targetRange, sourceRange, (short)0x0F, false,(short)7);
			}
		}
	}

	/**
	 * Fills target from the cells of source, the range the fill handle was dragged from, on every
	 * selected sheet; as pasteRange.
	 */
	public void setArrayFormula(RangeArea2 target, RangeArea2 source, short mode, boolean transpose, short shiftType) throws BookException {
		pasteRange(target, source, mode, transpose, shiftType);
	}

	/**
	 * Any exception, from any phase, ends the copy on every selected sheet and is then rethrown.
	 */
	public void pasteRange(RangeArea2 target,RangeArea2 source,short mode,boolean transposeIn,short shiftType) throws BookException{
		// Recalculation is asked for when the low two bits of shiftType are 2: shiftType 6 gives
		// 6&3=2 and recalculates, while 7 gives 3 and does not.
		boolean recalc=(shiftType&0x3)==2;
		try {
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				// Each selected sheet is passed itself as the second argument, alongside the same
				// target and source ranges.
				activeSheet.beginPaste(target, activeSheet, source, null, mode, transposeIn, shiftType, false, false, false);
			}
			this.refreshSelection();
			while(this.nextSelectedSheet()){

				if (recalc) {
					BookHandle book=activeSheet.getBook();
					// Before each sheet commits, its book is recalculated, but only when that book
					// is dirty.
					if (book.isDirty()) book.recalc();
				}

				activeSheet.commitChanges();
			}
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.endCopyOperation();
			}
		} catch (Exception e) {
			// endEditing
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.endCopyOperation();
			}
			throw e;
		}
	}

	/**
	 * Column form of shiftSelectedRanges: y 2..5 gives source 2..2 and target 3..5, so the first y
	 * is copied into the others.
	 */
	public void shiftSelectedColumns() throws FormulaException,BookException{
		this.refreshSelection();
		for(int i=0;i<rangeList.size();i++){
			sourceRange.setFromRange(rangeList.get(i));
			if(sourceRange.colCount()>1){
				targetRange.copyFrom(sourceRange);
				sourceRange.setY2(sourceRange.y1());
				targetRange.setY1(targetRange.y1()+1);
				this.pasteRange(targetRange, sourceRange, (short)0x0F, false,(short)7);
			}
		}
	}

	// type 1 and 4 shift along y, 2 and 3 along x; 4 and 3 span the whole other axis
	public void insertCells(int x1,int y1,int x2,int y2,short type,boolean selectionMode) throws BookException{
		// Example for type 1 with y 5..7: _dy is 3 and the region becomes y 8..32767. editCells
		// gets offsets 0 and -3, so the block at y 5..32764 moves by +3 and lands on 8..32767. Any
		// other type leaves the region as given, with both offsets 0.
		int _dx=0,_dy=0;
		switch(type){
			case 4:
				x1=0;
				x2=1073741823;
			case 1:{
				_dy=y2-y1+1;
				y1=y2+1;
				y2+=_dy;
				// y2 is raised to the last y, 32767, so everything from the inserted span to the
				// end moves; x2 in case 2 likewise goes to 1073741823.
				if (y2<32767) y2=32767;
				break;
			}
			case 3:
				y1=0;
				y2=32767;
			case 2: {
				_dx=x2-x1+1;
				x1=x2+1;
				x2+=_dx;
				if (x2<1073741823) x2=1073741823;
				break;
			}
		}
		// Inserts are made as moves with row false and moveTail true; selectionMode travels in the
		// autoSelect position and moveType is 0.
		editCells(x1,y1,x2,y2,-_dx,-_dy,false,true,selectionMode,0);
	}

	public void copyRegion(CopySource source, int x1, int y1, int x2, int y2, ArrayFormula arf) throws BookException {
		// Flag 11 has no 0x20 bit, so the check runs whether one sheet or many are selected, and
		// no text is written unless every selected sheet passes.
		checkLockedRegion(x1,y1,x2,y2,(short)11);
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.writeRangeText(source, x1, y1, x2, y2, arf);
		}
	}

	/** Starts a loop over the selected sheets (as refreshSelection). */
	public void rewind(){
		refreshSelection();
	}

	/** Goes to the next selected sheet of the loop (as nextSelectedSheet); false past the last. */
	public boolean next(){
		return nextSelectedSheet();
	}

	/** The sheet the loop is at. */
	public SheetImpl getCurrentSheet(){
		return (SheetImpl) activeSheet;
	}

	/** Throws when an edit of the kinds in flags is refused on the selection (as checkLockedSelection). */
	public void verify(short flags) throws ProtectionException,RangeException {
		checkLockedSelection(flags);
	}

	/**
	 * With flags {true,false,true}, successive calls give sheets 0 and 2 and then false. After
	 * false the cursor stays past the end, so every later call is also false until
	 * refreshSelection.
	 */
	public boolean nextSelectedSheet(){
		boolean[] flags=selection.getSelectedFlags();
		while(++sheetIndex<flags.length){
			if(flags[sheetIndex]){
				activeSheet=selection.getSheetList().get(sheetIndex);
				return true;
			}
		}
		return false;
	}

	public Sheet getSheet(){
		return activeSheet;
	}

	public void deleteCells(int beginRow,int beginCol,int endRow,int endCol,short moveType) throws BookException {
		deleteCells(beginRow, beginCol, endRow, endCol, moveType, true);
	}

	/**
	 * fixFormulas tells whether the references to the moved cells follow them.
	 */
	public void deleteCells(int beginRow,int beginCol,int endRow,int endCol,short moveType,boolean fixFormulas) throws BookException {
		int _dx=0,_dy=0;
		// Bits 0x70 of moveType are masked off to pick the case and are passed on to editCells
		// alone. beginRow and endRow act as x and beginCol and endCol as y, as canShiftRegion and
		// checkLockedRegion take them.
		switch ((short)(moveType&~0x70)) {
			case 4:
				beginRow=0;
				endRow=1073741823;
			case 1:
				// Example with y 5..7: _dy is 3, so y 32765..32767 must be free on every selected
				// sheet. The lock check covers y 5..32765, endCol becomes 32764, and editCells
				// moves the block at y 8..32767 by -3 onto 5..32764.
				_dy=endCol-beginCol+1;
				// 检测剩余空间
				if (!canShiftRegion(beginRow,32768-_dy, endRow,32767)) throw new RangeException(RangeException.REASON);
				checkLockedRegion(beginRow,beginCol,endRow,32768-_dy,(short)6);
				endCol=32767-_dy;
				break;
			case 3:
				beginCol=0;
				endCol=32767;
			case 2:
				_dx=endRow-beginRow+1;
				// Same along x: the last _dx values below 1073741824 must be free, and endRow
				// becomes 1073741823-_dx.
				if (!canShiftRegion(1073741824-_dx, beginCol,1073741823, endCol))throw new RangeException(RangeException.REASON);
				checkLockedRegion(beginRow,beginCol,1073741824-_dx,endCol,(short)6);
				endRow=1073741823-_dx;
				break;
		}
		// When the deleted span reaches the end of its axis, nothing is left to move. For example,
		// y 32760..32767 gives _dy 8 and endCol 32759, so the method returns after the checks
		// without editing.
		if (endCol<beginCol||endRow<beginRow) return;
		// Deletes are made as moves with row true and moveTail false; fixFormulas goes in the
		// autoSelect position.
		editCells(beginRow,beginCol, endRow,endCol, _dx, _dy, true, false, fixFormulas, moveType&0x70);
	}

	/**
	 * Returns false as soon as any selected sheet's OverlapChecker reports an overlap; it returns
	 * true otherwise, including when no sheet is selected.
	 */
	public boolean canShiftRegion(int x1,int y1,int x2,int y2) {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			if ((new OverlapChecker(activeSheet,x1, y1, x2, y2)).overlaps()) return false;
		}
		return true;
	}

	public void editCells(final int X1,final int Y1, final int X2,final int Y2, final int dx,final int dy, final boolean row, final boolean moveTail, final boolean autoSelect,final int moveType) throws BookException {
		// The refresh comes before the try, so only failures from the phases below end the tasks.
		this.refreshSelection();
		try {
			while(this.nextSelectedSheet()){
				// The region is where the cells land and dx, dy the offset of their source; the sheet
				// moves a source block by a delta, so the operation is seen from the other side: what
				// lands on the region from behind is an insert there, and the flags change places.
				activeSheet.beginAutoTask(X1 + dx, Y1 + dy, X2 + dx, Y2 + dy, -dx, -dy, moveTail, row, autoSelect,false,moveType);
			}
			this.refreshSelection();

			while(this.nextSelectedSheet()){
				activeSheet.runAutoTask();
			}
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.endAutoTask();
			}
		} catch (Exception e) {
			// endEditing
			this.refreshSelection();
			while(this.nextSelectedSheet()){
				activeSheet.endAutoTask();
			}
			throw e;
		}
	}

	/**
	 * This setter and the plain ones below have no end phase, so an exception from one sheet stops
	 * the loop with earlier sheets changed and later ones untouched.
	 */
	public void setColumnHidden(int x1,int x2,boolean hidden) throws BookException{
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setColHidden(x1, x2, hidden);
		}
	}

	public void setColumnText(int c,String stid) throws BookException{
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setColText(c, stid);
		}
	}

	public void setColumnWidth(int x1,int x2,int w,boolean zeroHidden) throws BookException{
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setColWidth(x1, x2, w,zeroHidden);
		}
	}

	/** Sets the height of rows first..last on every selected sheet. */
	public void setRowHeights(int first, int last, int height, boolean isDefault, boolean expand) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setRowHeight(first, last, height, isDefault, expand);
		}
	}

	/** Sets the default row height on every selected sheet. */
	public void setDefaultRowHeight(int height) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setDefaultRowHeight(height);
		}
	}

	public void setProtectionEnabled(boolean b){
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setEnableProtection(b);
		}
	}

	/** As setRegionStyle with the parse options of the compile options. */
	public void setRegionStyle(int x1, int x2, boolean row, String style, com.selnotia.util.ParseContext options) throws BookException {
		setRegionStyle(x1, x2, row, style, options.parseOptions);
	}

	public void setRegionStyle(int x1,int x2,boolean row,String style,ParseOptions xrf) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setFormulaWith(x1, x2, row, style, xrf);
		}
	}

	public void hideColumns(int x) {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.deleteRow(x,true);
		}
	}

	public void hideRows(int x) {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.deleteColumn(x,true);
		}
	}

	public void setNumber(int row,int col,double value) throws BookException{
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setNumber(row, col, value);
		}
	}

	public void setCellStyle(int r1, int r2,int x1,boolean col,boolean auto) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setRowHeight(r1, r2, x1, col, auto);
		}
	}

	public void setRowHidden(int y1, int y2, boolean b) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setRowHiddenChecked(y1, y2, b);
		}
	}

	public void setRowText(int y,String stid) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setRowText(y, stid);
		}
	}

	public void setText(int y,int x,String text) throws BookException {
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setText(y, x, text);
		}
	}

	public void setTopLeftText(String text) throws BookException{
		this.refreshSelection();
		while(this.nextSelectedSheet()){
			activeSheet.setTopLeftText(text);
		}
	}

	/**
	 * Methods that use activeSheet without a loop, such as canEditPaste and cancelClipboard, act
	 * on the host's active sheet. pasteClipboard does not call this method and uses whatever the
	 * last refresh or loop left behind.
	 */
	public void refreshSelection(){
		selection=this.sheet.getSelectionState();
		selectionModel=selection.getSheetList();
		rangeList=this.sheet.getRangeList();
		activeSheet=this.sheet.getActiveSheetModel();
		sheetIndex=-1;
	}

	public boolean canPaste(){
		this.refreshSelection();
		// True only with exactly one selected range and an active sheet that allows the paste.
		return rangeList.size()==1&&this.canEditPaste();
	}

	boolean canEditPaste(){
		this.refreshSelection();
		return activeSheet.canEditPaste();
	}

	public boolean hasClipboardRange(){
		this.refreshSelection();
		PrintThread printThread=activeSheet.getBook().session.printThread;
		// pasteClipboard treats state 2 of this same print thread as a separate case.
		return printThread.getState()==1||printThread.getState()==2;
	}

	public void cancelClipboard(){
		this.refreshSelection();
		activeSheet.cancelClipboard();
	}

	private ObjectHandle createClipboardObject(DrawingContainer drawing, String typ) {
		// Both helpers return null unless the editor is reference editing; otherwise this one uses
		// ObjectHandle.comboByName and the next uses plainByName.
		return book.isRefEditing()?ObjectHandle.comboByName(drawing,typ):null;
	}

	private ObjectHandle createClipboardObjectAlt(DrawingContainer drawing, String typ) {
		return book.isRefEditing()?ObjectHandle.plainByName(drawing,typ):null;
	}

	public void pasteClipboard(boolean selection) throws ProtectionException,RangeException,FormulaException,CalcException,BookException {
		// Needs exactly one selected range, or it throws CalcException.
		if (rangeList.size()!=1) throw new CalcException(CalcException.CODE);
		Workbook book=activeSheet.getBook();
		final String typ=ObjectTypeRegistry.lookup(book.getRegistryKey()).getString(1073741932);
		PrintThread pt=book.session.printThread;
		// shouldDetach holds when the print thread is in state 2 and its sheet belongs to a
		// different book from the active sheet.
		boolean cross_book=pt.getState()==2,shouldDetach=cross_book&&pt.getSheet().getBook()!=activeSheet.getBook();
		ObjectHandle version= shouldDetach?createClipboardObject(pt.getDrawing(),typ):null;
		// The drawing must be read for version above before it is cleared here.
		pt.setDrawing(null);
		// With reference editing on there are three outcomes. State 2 from another book gives a
		// combo handle on the host, chained to the version; state 2 from the same book gives a
		// plain handle; any other state gives a combo handle. With it off, both are null and the
		// pending handle becomes null.
		final ObjectHandle active=version==null&&cross_book&&pt.getSheet().getBook()==activeSheet.getBook()?
			createClipboardObjectAlt(this.book.getWorkbookHost(), typ):createClipboardObject(this.book.getWorkbookHost(),typ);
		// 挂接及重用旧的参考 继续挂接
		if (active!=null) active.chainTo( version);
		CellRect range=pasteRange;
		// The first range goes into pasteRange; if the sheet adjusts it, the host's range bounds
		// are set to match before editPaste runs.
		rangeList.copyTo(0,range);
		if (activeSheet.adjustPasteRange(range)) rangeList.setBounds(range.x1(),range.y1(),range.x2(),range.y2());
		activeSheet.editPaste(range.x1(), range.y1(), range.x2(), range.y2(), selection);
		//挂接
		this.book.setPendingHandle(active);
	}

	boolean hasSingleSheet(){
		this.refreshSelection();
		int n = 0;
		boolean sel[] = selection.getSelectedFlags();
		for (int i = 0; i<sel.length; i++)
		if (sel[i] && ++n>1)
			return false;
		// True with one selected sheet and also with none; returns false at the second selected
		// flag.
		return true;
	}

	/**
	 * Groups the sheets: on, every sheet of the book is selected, so that edits apply to all of
	 * them; off, the active sheet alone.
	 */
	public void setSelectionFlag(boolean all) {
		this.refreshSelection();
		boolean[] flags = selection.getSelectedFlags();
		// With no active sheet the index is -1, so turning grouping off clears every flag.
		int active = activeSheet != null ? activeSheet.getSheetNumber() : -1;
		for (int i = 0; i < flags.length; i++)
			flags[i] = all || i == active;
		sheet.getSheetSelection().setFlags(flags);
	}

	/** Shows every row the auto filter of the active sheet hides, its criteria cleared. */
	public void resetFilter() throws BookException {
		this.refreshSelection();
		// Nothing happens without an active sheet or a filter; reapplyFilter keeps the same rule.
		if (activeSheet != null && activeSheet.hasFilter())
			activeSheet.getFilter().refresh(true);
	}

	/** Applies the criteria of the active sheet's auto filter again. */
	public void reapplyFilter() {
		this.refreshSelection();
		if (activeSheet != null && activeSheet.hasFilter())
			activeSheet.getFilter().reapply();
	}
}
