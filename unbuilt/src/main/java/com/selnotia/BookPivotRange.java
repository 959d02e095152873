package com.selnotia;

import com.selnotia.biff.CellRange;
import com.selnotia.biff.TableFormatter;
import com.selnotia.biff.pivot.PivotField;
import com.selnotia.chart.ref.PivotRange;
import com.selnotia.chart.ref.SheetBuffer;
import com.selnotia.enums.PivotBuiltInStyles;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 *   <code>BookPivotRange</code> provides a way to set up a pivot table range.
 */
public class BookPivotRange {
    /**
     * data and areaTopLeft share the value 4.
     */
    public static final short row  = 1;
    public static final short column = 2;    
    public static final short page = 3;
	
    public static final short areaBlankColumnHeader = 0;
    public static final short areaData = 2;
    public static final short areaAll = 3;
    public static final short areaTopLeft = 4;
    public static final short areaHeaders  = 7;
    
    public static final short data     = 4;
    
    /**
     * Most methods cast this range to SheetBuffer.Impl, so it must be of that type or they throw
     * ClassCastException.
     */
    private PivotRange pivotRange;
    
    BookPivotRange(PivotRange pRange) {
        pivotRange = pRange;
    }
    
    PivotRange getPivotRange() {
        return pivotRange;
    }
    
    /**
     * Get the area selected in the pivot table.you can set area and its format:
     * <ul><li> areaBlankColumnHeader:Indicates the blank column header.</li>
     *  <li>areaData:Indicates the data section in the pivot report.</li>   
     *  <li>areaAll:Indicates the entire pivot report.</li>
     *  <li>areaTopLeft:Indicates the top left corner of the pivot report.</li> 
     *  <li>areaHeaders:Indicates the headers in the pivot report.</li>
     *  </ul>
     *      
     * @param area     area type
     * @return BookPivotArea
     */
    public BookPivotArea getArea(short area) {
        // Each call wraps a new area object around the range's area.
        return new BookPivotArea(pivotRange.getArea(new PivotRange.Area(area)));
    }
    
    /**
     * Get the field with the specified field name in the pivot table.
     * @param fieldName String
     * @return BookPivotField
     */
    public BookPivotField getField(String fieldName) {
        // The lookup result is not checked. An unknown name yields a wrapper around null, unlike
        // addField, which returns null.
        return new BookPivotField(pivotRange.findField(fieldName));
    }
    
    /**
     * Adds a calculated field to the pivot table.
     * @param fieldName String  the field name
     * @param formula String  the formula of the calculated field
     */
    public void addCalcField(String fieldName,String formula){
        try {
            // An XlsException is rethrown unchecked, so the caller learns that the field was not
            // added.
            pivotRange.addCalcField(fieldName, formula);
        } catch (XlsException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Adds a field to the pivot table.
     * @param field String  the field name to add to the pivot table
     * @param area BookPivotArea  area to add the field to the pivot table
     * @return BookPivotField
     */
    public  BookPivotField addField(String field,BookPivotArea area){
        try {
            PivotField pf=pivotRange.findField(field);
            // An unknown field name returns null before the area is touched.
            if (pf==null) return null;
            area.getRange().addField(pf);
            return new BookPivotField(pf);
        } catch (Exception e) {
            // Any exception while adding also returns null, so null does not tell an unknown name
            // apart from a failed add.
            return null;	
        }
    }
    
    /**
     * Get the nth field in the pivot area.
     * @param i int
     * @return BookPivotField
     */
    public BookPivotField getField(int i){
        return new BookPivotField(pivotRange.getField(i));
    }
    
    /**
     * Get the number of fields in the area.
     * @return int
     */
    public int getFieldCount(){
        return pivotRange.getFieldCount();
    }
    
    /**
     * Get the range area of the pivot range.
     * 
     * @return RangeArea
     */
    public RangeArea getRangeArea() {
        CellRange cr = pivotRange.getCellRange();
        // Rows and columns are copied from the cell range, and -1 is passed as the first argument.
        return new RangeArea(-1, cr.getFirstRow(),cr.getFirstCol(),cr.getLastRow(),cr.getLastCol());
    }
    
    /**
     * Sets whether to change between row and column region of data field.
     * 
     * @param isDataOnRow boolean  whether to show data field on row region
     */
    public void setDataOnRow(boolean isDataOnRow){
        ((SheetBuffer.Impl)pivotRange).getBuffer().setDataOnRow(isDataOnRow);
    }
    
    /**
     * Re-calcs all the data in the pivot range.
     */
    public void refresh() throws Exception {
        pivotRange.refresh();
    }
    
    /**
     * Returns whether Show Grand Totals For Rows
     * 
     * @return boolean
     */
    public boolean isShowRowGrandTotal(){
        return ((SheetBuffer.Impl)pivotRange).getBuffer().isShowRowGrandTotal();
    }
    
    /**
     * Specifies whether to  Show Grand Totals For Rows
     * 
     * @param isShowRowTotal boolean  
     */
    public void setShowRowGrandTotal(boolean isShowRowTotal){
        ((SheetBuffer.Impl)pivotRange).getBuffer().setShowRowGrandTotal(isShowRowTotal);
    }
    
    /**
     * Returns whether Show Grand Totals For Columns
     * @return boolean
     */
    public boolean isShowColGrandTotal(){
        return ((SheetBuffer.Impl)pivotRange).getBuffer().isShowColGrandTotal();
    }
    
    /**
     * Specifies whether to  Show Grand Totals For Columns
     * @param isShowColTotal boolean
     */
    public void setShowColGrandTotal(boolean isShowColTotal){
		((SheetBuffer.Impl)pivotRange).getBuffer().setShowColGrandTotal(isShowColTotal);
    }
    
    
    /**
     * Returns whether the pivot table uses the compact layout.
     * @return boolean
     */
    public boolean isCompact(){   
		return ((SheetBuffer.Impl)pivotRange).getBuffer().isCompact();
    }
    
    /**
     * Specifies whether the pivot table uses the compact layout.
     * 
     * @param isCompact boolean
     */
    public void setCompact(boolean isCompact){
		SheetBuffer.Impl impl = (SheetBuffer.Impl)pivotRange;
		// All four compact flags are set together. isCompact reads back a single flag.
		impl.getBuffer().setCompactRowLabels(isCompact);
		impl.getBuffer().setCompactColLabels(isCompact);
		impl.getBuffer().setCompactFields(isCompact);
		impl.getBuffer().setCompactValues(isCompact);
	}
    
    /**
     * Indicates if fields are in the grid dropzones.
     * @return boolean
     */
    public boolean isInGridZone(){
        return ((SheetBuffer.Impl)pivotRange).getBuffer().isInGridZone();
    }

    /**
     * Specifies whether show fields in grid zone.
     * @param isInGridZone boolean
     */
    public void setInGridZone(boolean isInGridZone){
        ((SheetBuffer.Impl)pivotRange).getBuffer().setInGridZone(isInGridZone);
    }
    
    /**
     * Returns the drill options of the field.
     * 
     * @return boolean
     */
    public boolean isShowDrill(){ 
        return ((SheetBuffer.Impl)pivotRange).getBuffer().isShowDrill();
    }
    
    /**
     * To set to show or hide the drill options. 
     * 
     * @param isShowDrill boolean  specify show or hide the drill options
     */
    public void setShowDrill(boolean isShowDrill){
        ((SheetBuffer.Impl)pivotRange).getBuffer().setShowDrill(isShowDrill);
    }
    
    /**
     * Returns whether Show Field Headers.
     * 
     * @return boolean
     */
    public boolean isShowHeader(){ 
        return ((SheetBuffer.Impl)pivotRange).getBuffer().isShowHeader();
    }
    
    /**
     * Specifies whether Show Field Headers.
     * 
     * @param isShowField boolean 
     */
    public void setShowHeader(boolean isShowField){ 
        ((SheetBuffer.Impl)pivotRange).getBuffer().setShowHeader(isShowField);
    }
    
    /**
     * Indicates the caption text for the pivot table data field as displayed on the worksheet.
     * 
     * @return String
     */
    public String getDataCaption(){
        return ((SheetBuffer.Impl)pivotRange).getBuffer().getDataCaption();
    }
    
    /**
     * Indicates the caption text for the pivot table data field as displayed on the worksheet.
     * 
     * @param dataCaption String  
     */
    public void setDataCaption(String dataCaption){
        ((SheetBuffer.Impl)pivotRange).getBuffer().setDataCaption(dataCaption);
    }
    
    /**
     * 	Indicates the caption text that is used when cells in the PivotTable view contain a valid XLS formula error.
     * 
     * @return String
     */
    public String getErrorCaption(){  
        return ((SheetBuffer.Impl)pivotRange).getBuffer().getErrorCaption();
    }
    
    /**
     * Indicates the caption text that is used when cells in the PivotTable view contain a valid XLS formula error.
     * 
     * @param isUsed boolean  
     * @param str String
     */
    public void setErrorCaption(boolean isUsed,String str){ 
        SheetBuffer buf = ((SheetBuffer.Impl)pivotRange).getBuffer();
        // The used flag and the text are stored separately, so the text is kept even when isUsed
        // is false.
        buf.setErrorCaptionUsed(isUsed);
        buf.setErrorCaptionText(str);
    }
    
    /**
     * Indicates the caption text that is displayed in cells containing the NA XLS error in a PivotTable view.
     * 
     * @return String
     */
    public String getMissingCaption(){        
        return ((SheetBuffer.Impl)pivotRange).getBuffer().getMissingCaption();
    }
    
    /**
     * Indicates the caption text that is displayed in cells containing the NA XLS error in a PivotTable view.
     * 
     * @param isUsed boolean  
     * @param str String
     */
    public void setMissingCaption(boolean isUsed,String str){
        SheetBuffer buf = ((SheetBuffer.Impl)pivotRange).getBuffer();
        // As with the error caption, the text is stored whether or not isUsed is true.
        buf.setMissingCaptionUsed(isUsed);
        buf.setMissingCaptionText(str);
    }
    
    /**
     * Sets the built-in style to be used by the pivot table.
     * 
     * @param style PivotBuiltInStyles 
     */
    public void setTableStyle(PivotBuiltInStyles style){
        ((SheetBuffer.Impl)pivotRange).getBuffer().setStyleName(new TextBuffer(style.toString()));
    }

    /**
     * Assign CellFormat to the selected cells of pivot table range.
     * 
     * @param cellFormat RangeStyle     to be assigned
     * @param selection int     defines which part of the table to be formatted.The value must be one of the following:
     * <ul><li> BookPivotRange.areaAll                    Entire table.</li>
     * <li>  BookPivotRange.areaBlankColumnHeader       Blank header.</li>
     * <li>  BookPivotRange.areaTopLeft                 Top left corner. </li>
     * <li>  BookPivotRange.areaData                     Data area.</li>
     * <li>  BookPivotRange.areaHeaders                  Field headers </li>
     * </ul>
     */
    public void setTableFormat(RangeStyle cellFormat, int selection) {
        SheetBuffer buf = ((SheetBuffer.Impl)pivotRange).getBuffer();
        try {
            // The formatter starts from the buffer's current style before the cell format is
            // applied. An XlsException is rethrown unchecked.
            TableFormatter fm=new TableFormatter(buf.getStyle());
            fm.setCellFormat(cellFormat.getCellFormat());
            buf.setTableFormat(fm, selection);
        } catch (XlsException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Sets the conditional format for the selected cells of the pivot table range.
     * The selection must be one of the following:
     * <ul><li> BookPivotRange.areaAll                    Entire table.</li>
     * <li>  BookPivotRange.areaBlankColumnHeader       Blank header.</li>
     * <li>  BookPivotRange.areaTopLeft                 Top left corner. </li>
     * <li>  BookPivotRange.areaData                     Data area.</li>
     * <li>  BookPivotRange.areaHeaders                  Field headers </li>
     * </ul>
     * @param conditionFormat ConditionFormat object that contains cell format
     * @param dataField int data field index
     * @param selection int  defines which part of the table to be formatted.
     */
    public void setConditionalFormat(ConditionFormat conditionFormat,int dataField,int selection) { 
        SheetBuffer buf = ((SheetBuffer.Impl)pivotRange).getBuffer();
        try {
            // An XlsException is rethrown unchecked, so the failure reaches the caller.
            buf.setConditionalFormat(conditionFormat.getFormat(), dataField, selection);
        } catch (XlsException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
}
