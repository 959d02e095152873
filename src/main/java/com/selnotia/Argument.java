package com.selnotia;

import com.selnotia.formula.CellRange;

/**
 * This class encapsulates an Excel sheet range reference.
 * <code>Argument</code> is passed to the user-defined functions for
 * getting the parameter value. 
 * <p>Like a cell in an Excel workbook, a range or a cell will be
 * described as start column, start row, etc.
 *
 * <b>Limitations:</b>
 * <p>Only the value can be accessed by this class.
 */
public class Argument {
  /**
   * Every accessor reads straight from this range, so it must not be null.
   */
  private CellRange calcValue;
  
  public Argument(CellRange calcValue) {
    // The range is kept as given, not copied.
    this.calcValue = calcValue;
  }


  public CellRange getCalcValue() {
	    // Returns the wrapped range itself, so changes made through it are seen by this argument.
	    return this.calcValue;
	  }
	
  /**
   * Returns if the argument is a single cell reference.
   *
   */
  public boolean isCell() {
    // True only for a single-cell reference. Compare isRange.
    return calcValue.isSingleCell();
  }
  
  /**
   * Get the sheet the argument reference to.
   *
   */
  public Sheet getSheet() {
    return (Sheet) calcValue.getSheet();
  }

  /**
   * Get the start row index of range reference.
   *
   */
  public int getRow1() {
    // The bounds are read on each call, so they always reflect the current wrapped range.
    return calcValue.getFirstRow();
  }
  
  /**
   * Get the end row index of range reference.
   *
   */
  public int getRow2() {
    return calcValue.getLastRow();
  }
  
  /**
   * Get the start column index of range reference.
   *
   */
  public int getCol1() {
    return calcValue.getFirstCol();
  }
  
  /**
   * Get the end column index of range reference.
   *
   */
  public int getCol2() {
    return calcValue.getLastCol();
  }

  /**
   * Returns if the reference is a range with more than one cells, or a cell.
   *
   */
  public boolean isRange() {
    return calcValue.isAreaAlt();
  }
  
  /**
   * Returns if the reference is a logical value.
   *
   */
  public boolean isLogical() {
    return calcValue.isBoolean();
  }
  
  /**
   * Returns if the reference is a number.
   *
   */
  public boolean isNumber() {
    // The number test is done by evaluateDefault on the range.
    return calcValue.evaluateDefault();
  }
  
  /**
   * Get a double value from the referenced range/cell.
   *
   */
  public double getNumber() {
    return calcValue.getNumber();
  }
  
  /**
   * Returns if the reference is a text.
   *
   */
  public boolean isText() {
    return calcValue.isText();
  }
  
  /**
   * Get the text value from the referenced range/cell.
   *
   */
  public String getText() {
    // The text comes from toText on the range.
    return calcValue.toText();
  }
  
  /**
   * Get total number of rows of range
   *
   */
  public int getRowCount() {
    // The row and column counts come from the range and are not computed from the row and column
    // bounds here.
    return calcValue.getRowCount();
  }
  
  /**
   * Get total number of columns of range
   *
   */
  public int getColCount() {
    return calcValue.getColCount();
  }
  
}
