package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.EvaluationSource;
import com.selnotia.biff.SheetData;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class FormulaCell  extends com.selnotia.sheet.Cell implements EvaluationSource {
  static StringBuffer buffer = new StringBuffer();
  static com.selnotia.util.TextBuffer textBuffer = new com.selnotia.util.TextBuffer();
  public FormulaCell prevCell;
  public FormulaCell nextCell;
  public int row;
  public short col;
  public AddinState state;
  /** The list of the calculation the cell is in: 0 none, 1 after values, 2 after other formulas. */
  byte listIndex;
  private boolean calculating;
  private Listener listener;

  /** Told the value a calculation gives the cell, while the book notifies changes. */
  public interface Listener {
    void valueChanged(FormulaCell cell, com.selnotia.util.MatrixCell value);
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  public final Listener getListener() {
    return listener;
  }

  final int getListIndex() {
    return listIndex;
  }

  /**
   * The cell is being calculated. Until endCalc it counts as calculated in the current pass, so a
   * circular reference to it is not calculated again: in a book that iterates it reads its last
   * value, otherwise it reads as the interpreter's circular error and gives 0.
   */
  final void beginCalc() {
    calculating = true;
  }

  final void endCalc() {
    calculating = false;
  }

  @Override
  public int getCalcStamp() {
    return calculating ? Integer.MAX_VALUE : super.getCalcStamp();
  }

  /** True when the formula or its inputs changed since the cell was last calculated. */
  final boolean isChanged() {
    return isModified();
  }

  final void markChanged() {
    flags |= MODIFIED;
  }

  /** True for a cell of an array formula. */
  final boolean isArrayed() {
    return state != null && state.isArrayFormula();
  }

  /** Takes the result of the calculation as the value of the cell. */
  final void setValue(CellRange result) {
    assign(result);
  }
  /**
   * For copyable implement
   */
  protected FormulaCell(FormulaCell src, CopyInfo c) {
    super(src, c);
  }

  /**
   * For copyable .
   */
  @Override
  public Copyable2 newInstance(CopyInfo c) {
    // Only a plain copy, or one without copy info, keeps this cell as its source. Any other copy
    // casts c to CopyContext and builds the cell from its target.
    if(c != null && !c.isPlainCopy()) {
      CopyContext context=(CopyContext)c;
      return new FormulaCell(context.getTarget(),null);
    }else
      return new FormulaCell(this, c);
  }

  @Override
  public void copy(Constraint src, CopyInfo c) {
    if(c == null || !c.isPlainCopy()) {
      super.copy(src, c);
    }else{
      FormulaCell formulaCell = (FormulaCell)src;
      this.row = formulaCell.row;
      this.col = formulaCell.col;
      // Position is taken before super.copy. The state object itself is shared with the source,
      // not duplicated.
      super.copy(src, c);
      this.state = formulaCell.state;
    }
  }

  /**
   * Copies position and state from another cell.
   * @param r the source cell
   * @param context the copy context
   */
  @Override
  protected void copyFrom(CellRecord r, CopyContext context) {
    super.copyFrom(r, context);
    FormulaCell fsrc = (FormulaCell) r;
    this.row = fsrc.row;
    this.col = fsrc.col;
    AddinState srcState = fsrc.state;
    if(srcState == null){
      this.state = null;
      return;
    }

    if(srcState.isError()){
      //原地址
      com.selnotia.formula.CoordRef coord = srcState.anchor;
      // Only the anchor cell of an error range derives its own state. Other cells reuse the
      // anchor's state in this sheet.
      if(this.row!=coord.firstRow
           ||this.col!=coord.firstCol
      ){
        // not the anchor cell: share the state held by the anchor cell
        FormulaCell srcAnchor = (FormulaCell) fsrc.sheet.getCell(coord.firstRow,
            coord.firstCol);
        FormulaCell anchor = (FormulaCell) sheet.getCell(coord.firstRow,
            coord.firstCol);

        // If the anchor cell is missing in this sheet, it is created here. Its state is derived
        // from the source anchor's current state, and srcAnchor must exist in the source sheet.
        if(anchor == null) {
          anchor = new FormulaCell(sheet, srcAnchor.format, coord.firstRow,
              coord.firstCol);
          sheet.setCell(coord.firstRow, coord.firstCol, anchor);

          anchor.state = (AddinState) srcAnchor.getCurrent().withState(context);
        }
        this.state = anchor.state;
        return; //no further process
      }
    }
    this.state=(AddinState)srcState.withState(context);
  }
 @Override
 public final int getCol() {
    return col;
  }
 /**
   * Returns the current state
   */
  @Override
  public final Evaluation getCurrent() {
    return state;
  }
  @Override
  public final int getRow() {
    return row;
  }
 @Override
 public final boolean isCurrentValid() {
    return state.isValid();
  }

  @Override
  public boolean isComplex() {
    return getKind() >= 2;
  }
  @Override
  public final boolean isCurrentError() {
    return state.isError();
  }
  /**
   * replace 'current'
   */
 @Override
 public final void replaceCurrent(Evaluation nextState) {
    state = (AddinState) nextState;
   }
  /**
   * Replaces the current state and returns the previous one
   */
  public final Evaluation exchangeCurrent(Evaluation aCurrent) {
    Evaluation curr=state;
    state = (AddinState)aCurrent;
    // Unlike replaceCurrent, this method also stamps the cell with the workbook's calc stamp.
    setStamp(sheet.workbook.getCalcState().getCurrentStamp());
    return curr;
  }

  @Override
  public final void setPosition(int row, int col) {
    this.row = row;
    // Columns above 0x7fff wrap when cast to short.
    this.col = (short) col;
  }
  /**
   * Create a formula cell
   */
  FormulaCell(SheetData sheetData, com.selnotia.biff.CellFormat cf) {
    super(sheetData, cf);
    flags = (sheetData.format != 2) ? (short) 0x2000:(short)0x3000;
    // The stamp 0xffff stays until exchangeCurrent sets it again.
    setStamp(0xffff);
  }

  FormulaCell(SheetData sheetData, com.selnotia.biff.CellFormat cf,int row,int col) {
    this(sheetData,cf);
    this.row=row;
    this.col=(short)col;
    }

  /**
   * A cell of a sheet model that can take a formula; without formula it is a value cell until one
   * is given.
   */
  public static FormulaCell newCell(com.selnotia.sheet.SheetModel sheet, com.selnotia.biff.CellFormat format, int row, int col, boolean formula) {
    FormulaCell cell = new FormulaCell(sheet, format, row, col);
    if (!formula) {
      cell.flags &= ~(FORMULA | RECALC);
    }
    return cell;
  }

  /** Makes the cells of a sheet model that take formulas: the calculation engine hands it out. */
  public static class Factory extends com.selnotia.sheet.Cell.Settings {
    public Factory() {
      super(true);
    }

    @Override
    public com.selnotia.sheet.Cell create(com.selnotia.sheet.SheetModel sheet, com.selnotia.biff.CellFormat format, int row, int col) {
      return new FormulaCell(sheet, format, row, col);
    }
  }
 /**
   * Sets whether the cell is used by others
   */
    @Override
    public void markUsed(boolean used, boolean set) {
    super.markUsed(used,set);
     // a cell with no formula has no state. Clearing the used mark does not reset the state.
     if(used && state != null){
      state.setUsed();
    }
  }
    void updateFrom(com.selnotia.util.MatrixCell newCell) {
    boolean arrayed = this.isArrayed();
    // Only when both cells are arrayed is the array formula alone taken over; otherwise the whole cell is
    // assigned.
    if (!arrayed || !(newCell instanceof FormulaCell) || !((FormulaCell) newCell).isArrayed()) {
      //non array case
      this.assign(newCell);
    } else {
      //array case
      this.state = ((FormulaCell) newCell).state;
    }
  }
}
