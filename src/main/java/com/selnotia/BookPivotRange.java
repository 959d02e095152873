package com.selnotia;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.enums.PivotBuiltInStyles;
import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.TableStyleEntry;
import com.selnotia.sheet.pivot.PivotFieldImpl;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.pivot.SheetImpl;

/**
 * Access to pivot range properties and methods
 */

public class BookPivotRange {
	/**
	 * Every property accessor below casts this handle to SheetImpl.SheetWrapper. A handle of any
	 * other type makes those calls throw ClassCastException. Only the field, area, refresh and
	 * location calls use the handle's own methods.
	 */
	private PivotHandle range;

	BookPivotRange(PivotHandle pivotRange) {
		range = pivotRange;
	}

	PivotHandle getRange() {
		return range;
	}

	/**
     * Refresh PivotTable range. 
     */
    public void refreshRange() {
    	// Any exception from the refresh is dropped here, and the caller gets no sign that it
    	// failed. refresh() is the variant that passes the exception on.
    	try{
    		range.refresh();
    	}catch(Exception ex){}    	
    }
	
	///////////
	//PivotArea
	///////////
    /** PivotArea Type Row */
    public static final short row = 1;
    /** PivotArea Type Column */
    public static final short column = 2;
    /** PivotArea Type Page */
    public static final short page = 3;

    /** PivotAreaXY Type areaBlankColumnHeader */
    public static final short areaBlankColumnHeader = 0;
    /** PivotAreaXY Type areaData */
    public static final short areaData = 2;
    /** PivotAreaXY Type areaAll */
    public static final short areaAll = 3;
    /** PivotAreaXY Type areaTopLeft */
    public static final short areaTopLeft = 4;
    /** PivotAreaXY Type areaHeaders */
    public static final short areaHeaders = 7;
    /** Constant for Data Field Type */
    public static final short data = 4;

	/**
     * Get PivotArea object of the specified PivotArea.values
     * <pre class="code"><strong>
     * //1.setup data source area manually
     * workBook.setRangeData(0,0,-1,-1);
     * workBook.setSheetName(0,"Source");
     * workBook.setSheetName(1,"Pivot");
     * workBook.setTopRow(1,0); 
     * workBook.setLeftCol(1,0);            
     * workBook.selectSheet("Pivot");
     *
     * BookPivotArea pivotArea = workBook.getActivePivotRange().getArea(BookPivotRange.row);  
     * </strong></pre>
     * @param type PivotArea.values
     */
	public  BookPivotArea getArea(short type){		
		// Each call builds a new wrapper around a new PivotHandle.Area, so repeated calls with the
		// same type give distinct BookPivotArea objects. The type is expected to be row, column or
		// page.
		return new BookPivotArea(range.getArea(new PivotHandle.Area(type)));
	}

	/**
     * Get the pivot field object with the specified name
     * @param fieldName the field name
     */
	public BookPivotField getField(String fieldName){
		// The lookup result is wrapped exactly as returned. Only addField turns an unknown name
		// into a null return.
		return new BookPivotField(range.getField(fieldName));
	}
		
	///////////
	//RangeField
	///////////
	/**
     * Add calculated field
     * <pre class="code"><strong>
     * //1.setup data source area manually
     * workBook.setRangeData(0,0,-1,-1);
     * workBook.setSheetName(0,"Source");
     * workBook.setSheetName(1,"Pivot");
     * workBook.setTopRow(1,0); 
     * workBook.setLeftCol(1,0);            
     * workBook.selectSheet("Pivot");
     *
     * workBook.getActivePivotRange().addCalcField("CalcField","=count(0)");
     * </strong></pre>
     * @param fieldName the formula field name 
     * @param formula the formula string
     */
	public void addCalcField(String fieldName,String formula){
		// A BookException from the handle is rethrown unchecked, so a rejected field reaches the
		// caller.
		try{
			range.addCalcField(fieldName,formula);
		}catch(BookException be){
			throw new IllegalStateException(be);
		}
	}
	
	/**
     * Add the specific field to the specific area<br>
     * <pre class="code"><strong>
     * //1.setup data source area manually
     * workBook.setRangeData(0,0,-1,-1);
     * workBook.setSheetName(0,"Source");
     * workBook.setSheetName(1,"Pivot");
     * workBook.setTopRow(1,0); 
     * workBook.setLeftCol(1,0);            
     * workBook.selectSheet("Pivot");
     *
     * //2.create item
     * PivotItem pivot = workBook.createPivotItem();
     *
     * //3.set cache and range
     * workBook.setPivotCache(pivot.getCaches());
     * workBook.setPivotRange(pivot.getRanges());
     *
     * //4.set ranges properties
     * BookPivotRange pivotRange = workBook.getActivePivotRange();
     * pivotRange.setDataOnRow(true);//data on row
     * pivotRange.setCompact(true); //compact
     * pivotRange.setShowRowGrandTotal(true);//show row grand total
     * pivotRange.setShowColGrandTotal(true);//show column grand total
     *
     * //5.setup field area
     * BookPivotField field = pivotRange.addField("Product Code",pivotRange.getArea(BookPivotRange.row));
     * </strong></pre>
     * @param fieldName the field name
     * @param area the target pivot area
     */
	public BookPivotField addField(String fieldName, BookPivotArea area){
		// Null is returned both for an unknown field name and for any exception while adding,
		// including a null area. Callers cannot tell the two cases apart.
		try {
			PivotFieldImpl field = range.getField(fieldName);
			if(field == null)
                return null;
			// The field is placed in the area before it is wrapped. If placing it throws, the
			// caller gets null rather than a wrapper for a field with no area.
			area.getRange().addField(field);			
			return new BookPivotField(field);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
     * Get the pivot field object for the specified index
     * <pre class="code"><strong>
     * //1.setup data source area manually
     * workBook.setRangeData(0,0,-1,-1);
     * workBook.setSheetName(0,"Source");
     * workBook.setSheetName(1,"Pivot");
     * workBook.setTopRow(1,0); 
     * workBook.setLeftCol(1,0);            
     * workBook.selectSheet("Pivot");
     *
     * //2.create item
     * PivotItem pivot = workBook.createPivotItem();
     *
     * //3.set cache and range
     * workBook.setPivotCache(pivot.getCaches());
     * workBook.setPivotRange(pivot.getRanges());
     *
     * //4.set ranges properties
     * BookPivotRange pivotRange = workBook.getActivePivotRange();
     * pivotRange.setDataOnRow(true);//data on row
     * pivotRange.setCompact(true); //compact
     * pivotRange.setShowRowGrandTotal(true);//show row grand total
     * pivotRange.setShowColGrandTotal(true);//show column grand total
     *
     * //5.setup field area
     * BookPivotField field = pivotRange.getField(0);
     * field.setRowField(true);
     * field.setPageField(false);
     * field.setColumnField(false);
     * </strong></pre>
     * @param index index of the field object
     */
	public BookPivotField getField(int index){
	    // Index bounds are left to the handle, and whatever it returns is wrapped.
	    return new BookPivotField(range.getField(index));
	}
	
	/**
     * Get total field count
     */
	public int getFieldCount(){
		return range.getFieldCount();
	}
	
	/**
     * get coordinates of PivotTable
     */
	public RangeArea getRangeArea() {
	    // All four bounds come from the pivot location, while the first RangeArea argument is
	    // fixed at -1.
	    CellRect ca = range.getLocation();
		return new RangeArea(-1, ca.getFirstRow(), ca.getFirstCol(), ca.getLastRow(), ca.getLastCol());
    }
		
	/**
     * set whether display data in Row,or Column
     * <pre class="code"><strong>
     * BookPivotRange pr = book.getActivePivotRange();
     * pr.setDataOnRow(true);
     * </strong></pre>
     */
	public void setDataOnRow(boolean b) {
        ((SheetImpl.SheetWrapper)range).getImpl().setDataOnRows(b);        
    }

	/**
     * Refresh the Pivot range, and fill the target area with data.   
     * <pre class="code"><strong>
     * BookPivotRange pr = book.getActivePivotRange();
     * pr.refresh();
     * </strong></pre>
     */
	public void refresh() throws Exception{
		// Unlike refreshRange, this lets every exception from the refresh reach the caller.
		range.refresh();
    }
	
	/**
     * Whether row grand total is displayed
     */
	public boolean isShowRowGrandTotal(){
		return ((SheetImpl.SheetWrapper)range).getImpl().isRowGrandTotals();
	}
	
	/**
     * Display row grand total or not
     * <pre class="code"><strong>
     * BookPivotRange pr = book.getActivePivotRange();
     * pr.setShowRowGrandTotal(true);
     * </strong></pre>
     * @param b true to display grand total for row
     */
	public void setShowRowGrandTotal(boolean b) {
		((SheetImpl.SheetWrapper)range).getImpl().setRowGrandTotals(b);
	}
	
	/**
     * Whether column grand total is displayed
     */
	public boolean isShowColGrandTotal(){
		return ((SheetImpl.SheetWrapper)range).getImpl().isColGrandTotals();
	}
	
	/**
     * Display column grand total or not
     * <pre class="code"><strong>
     * BookPivotRange pr = book.getActivePivotRange();
     * pr.setShowColGrandTotal(true);
     * </strong></pre>
     * @param b true to display grand total for column
     */
	public void setShowColGrandTotal(boolean b) {
		((SheetImpl.SheetWrapper)range).getImpl().setColGrandTotals(b);
	}
	
	/**
     * get whether row fields are arranged in compact mode
     */
	 public boolean isCompact() {
		return ((SheetImpl.SheetWrapper)range).getImpl().isCompact();
	}
	 
	/**
     * specifiy whether arrange row field in compact mode
     * <pre class="code"><strong>
     * BookPivotRange pr = book.getActivePivotRange();
     * pr.setCompact(true);
     * </strong></pre>
     */
	 public void setCompact(boolean b) {
		 // All four flags get the same value: compact and outline, for both the row and the data
		 // layout. Turning compact on therefore turns outline on as well, and isCompact reads back
		 // only the first flag.
		 SheetImpl.SheetWrapper sw = ((SheetImpl.SheetWrapper)range);
		 sw.getImpl().setCompact(b);
		 sw.getImpl().setCompactData(b);
		 sw.getImpl().setOutline(b);
		 sw.getImpl().setOutlineData(b);
	 }

	 /**
      * get in grid drop zone
      */
	public boolean isInGridZone(){
		return ((SheetImpl.SheetWrapper)range).getImpl().isGridDropZones();
	}
	/**
     * whether having in grid drop zone
     * @param b true to show grid drop zone
     */
	public void setInGridZone(boolean b){
		((SheetImpl.SheetWrapper)range).getImpl().setGridDropZones(b);
	}
	
	/**
     * get whether show drill down ability
     */
	public boolean isShowDrill(){
		return ((SheetImpl.SheetWrapper)range).getImpl().isShowDrill();
	}
	/**
     * Show drill down ability
     * <pre class="code"><strong>
     * BookPivotRange pr = book.getActivePivotRange();
     * pr.setShowDrill(true);
     * </strong></pre>
     * @param b true to show drill down ability
     */
	public void setShowDrill(boolean b){
		((SheetImpl.SheetWrapper)range).getImpl().setShowDrill(b);
	}
	
	/**
     * get whether show field header
     */
	public boolean isShowHeader(){
		return ((SheetImpl.SheetWrapper)range).getImpl().isShowHeaders();
	}
	/**
     * Show field header labels
     * @param b true to show labels
     */
	public void setShowHeader(boolean b){
		((SheetImpl.SheetWrapper)range).getImpl().setShowHeaders(b);
	}
	
	/**
     * get label text for data fields
     */
	public String getDataCaption(){
		return ((SheetImpl.SheetWrapper)range).getImpl().getDataCaption();
	}
	/**
     * Set data caption label text
     * @param name label text
     */
	public void setDataCaption(String name){
		((SheetImpl.SheetWrapper)range).getImpl().setDataCaption(name);
	}

	/**
     * get display text for error
     */
	public String getErrorCaption(){
		return ((SheetImpl.SheetWrapper)range).getImpl().getErrorCaption();
	}
	 /**
      * Set text to be displayed in a cell containing an error value
      * @param bUse true if need display text for error value when an error exists
	  * @param text text to be displayed in a cell containing an error value
      */
	public void setErrorCaption(boolean bUse,String text){
		// Both values are stored on every call. The caption text is kept even when bUse is false.
		SheetImpl si = ((SheetImpl.SheetWrapper)range).getImpl();
		si.setShowError(bUse);
		si.setErrorCaption(text);
	}

	/**
     * get display text for null
     */
	public String getMissingCaption(){
		return ((SheetImpl.SheetWrapper)range).getImpl().getMissingCaption();
	}

	 /**
      * Set text to be displayed in a cell containing a missing value
      * @param bUse true if need display text for missing values
	  * @param text text to be displayed in a cell containing a missing value
      */
	public void setMissingCaption(boolean bUse,String text){
		// Both values are stored on every call. The caption text is kept even when bUse is false.
		SheetImpl si = ((SheetImpl.SheetWrapper)range).getImpl();
		si.setShowMissing(bUse);
		si.setMissingCaption(text);
	}	

	/**
     * Set the table style for PivotTable.
     * <pre class="code"><strong>
     * workBook.selectSheet("Pivot");
     *  
     * BookPivotRange pr = workBook.getActivePivotRange();   
     * if(pr!=null){                 
     *     pr.setTableStyle(PivotBuiltInStyles.PivotStyleMedium1);
     * }
     * </strong></pre>
     * @param styleOption a built-in pivot table style
     */
	public void setTableStyle(PivotBuiltInStyles styleOption){
		((SheetImpl.SheetWrapper)range).getImpl().setStyle(new ArrayFormula(styleOption.toString()));
	}
	
	/**
     * Set a custom table style for PivotTable.
     * <pre class="code"><strong>
     * workBook.selectSheet("Pivot");
     *  
     * BookPivotRange pr = workBook.getActivePivotRange();   
     * if(pr!=null){
     *     pr.setTableCustomStyle("PivotStyleTest");
     * }
     * </strong></pre>
     * @param styleName The name of an existing custom table style for this PivotTable
     */
	public void setTableCustomStyle(String styleName){
		((SheetImpl.SheetWrapper)range).getImpl().setStyle(new ArrayFormula(styleName));
	}

	/**
     * Set the spec area format
     * <pre class="code"><strong>
     * workBook.selectSheet("Pivot");
     *  
     * BookPivotRange pr = workBook.getActivePivotRange();   
     * if(pr!=null){
     *     pr.setTableCustomStyle("PivotStyleTest");
     *     RangeStyle rs = workBook.getRangeStyle(0,0);
     *     pr.setTableFormat(rs,PivotTableStyleTypes.wholeTable);
     *  }
     * </strong></pre>
     * @param selection PivotTableStyleType
     */
	public void setTableFormat(RangeStyle rs,int selection){
		// The style entry is created for the owner of the pivot sheet and takes its format from
		// rs. A BookException is rethrown unchecked, and a null rs throws NullPointerException out
		// of this method.
		SheetImpl si = ((SheetImpl.SheetWrapper)range).getImpl();
		try{
			TableStyleEntry tse = new TableStyleEntry(si.getOwner());
			tse.setFormat(rs.getCellFormat());
			si.setFormat(tse,selection);
		}catch(BookException be){
			throw new IllegalStateException(be);
		}
	}

	/**
     * Set spec conditional format
     * <pre class="code"><strong>
     * BookPivotRange pr = workBook.getActivePivotRange();   
     * if(pr!=null){
     *
     *     ConditionFormat cf = workBook.getConditionFormat(0,0);
     *     if(cf==null)
     *        cf = new ConditionFormat(1,4,"5","8");
     *     pr.setDataOnRow(true);	   
     *     pr.setConditionalFormat(cf,0,PivotConditionalFormatRange.outline);		
     * }
     * </strong></pre>
     * @param conditionFormat the spec conditional format
     * @param dataFiled Scope for applying the conditional format formula to one or more data fields.
     * @param selection PivotTableStyleType
     */
	public void setConditionalFormat(ConditionFormat conditionFormat,int dataFiled,int selection){
		// A BookException is rethrown unchecked. A null conditionFormat throws NullPointerException before
		// the handle is reached. dataFiled and selection are passed on unchanged.
		SheetImpl si = ((SheetImpl.SheetWrapper)range).getImpl();
		try{
			si.addConditionalFormat(conditionFormat.getFormat(),dataFiled,selection);
		}catch(BookException be){
			throw new IllegalStateException(be);
		}
	}
}
