package com.selnotia;

import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.ChartOptions;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.OptionSet;
import com.selnotia.biff.pivot.PivotField;
import com.selnotia.chart.ref.SeriesType;
import com.selnotia.biff.pivot.SummaryCalcs;
import com.selnotia.enums.ShowDataAs;
import com.selnotia.util.XlsException;

/**
 *   <code>BookPivotField</code> provides a way to set up fields in pivot table.
 */
public class BookPivotField {
    /**
     * The wrapped pivot field. Every getter and setter reads or writes it
     * directly.
     */
    private PivotField pivotField;
    
    /**
     * Use summary function of sum to calculate the specified field for all the data in the area.
     * This is valid for DataField field.
     * @see #setSummarizeFieldCalcType
     */
	public static final short SummarizeCalcSum = 0;
    
    /**
     * Use summary function of count to calculate the field for all the data in the area.
     * This is valid for DataField field.
     * @see #setSummarizeFieldCalcType
     */
    public static final short SummarizeCalcCount = 1;
    
	/**
	 * Use summary function of average to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */
	public static final short SummarizeCalcAverage = 2;
    
	/**
	 * Use summary function of maximum to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */    
	public static final short SummarizeCalcMax = 3;
    
	/**
	 * Use summary function of minimum to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */    
	public static final short SummarizeCalcMin = 4;
    
	/**
	 *  Use summary function of product to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */    
	public static final short SummarizeCalcProduct = 5;
    
	/**
	 *  Use summary function of count numbers to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */    
	public static final short SummarizeCalcCountNums = 6;
    
	/**
	 *  Use summary function of standard deviation to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */    
	public static final short SummarizeCalcStdDev = 7;
    
	/**
	 *  Use summary function of standard deviation to calculate the field for the entire populations 
	 * of all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */   
	public static final short SummarizeCalcStdDevp = 8;
    
	/**
	 *   Use summary function of variance to calculate the field for all the data in the area.
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */   
	public static final short SummarizeCalcVar = 9;
	
	/**
	 * Use summary function of variance to calculate the field for the entire populations of all the data in the area.  
	 * This is valid for DataField field.
	 * @see #setSummarizeFieldCalcType
	 */
	public static final short SummarizeCalcVarp = 10;
    
    /**
     * No subtotal.
     * @see #getSubTotalType
     * @see #setSubTotalType
     */
    public static final int SubTotalTypeNone = 0;
    
    /**
     * Automatically subtotal the pivot field.
     * @see #getSubTotalType
     * @see #setSubTotalType
     */
    public static final int SubTotalTypeAutomatic = 1;
    
    /**
     * Customize the subtotal of the pivot field.
     * @see #getSubTotalType
     * @see #setSubTotalType
     */
    public static final int SubTotalTypeCustom = 2;
      
   /**
     * Automatic sort.
     * @see #getSortType
     * @see #setSortType
     */ 
    public static final int SortAuto = 0;
    
    /**
     * Sort ascending.
     * @see #getSortType
     * @see #setSortType
     */
    public static final int SortAscend = 1;
    
    /**
     * Sort descending.
     * @see #getSortType
     * @see #setSortType
     */
    public static final int SortDescend = 2;
    
    /**
     * Sort manually.
     * @see #getSortType
     * @see #setSortType
     */
    public static final int SortManual = 3;
    
    BookPivotField(PivotField field) {
        pivotField = field;
    }
    
    /**
     * Get the underlying pivot field.
     * @return PivotField
     */
    PivotField getPivotField() {
        return pivotField;
    }
    
    /**
     * Get the name of the field.
     * @return String
     */
    public String getName(){
        return pivotField.getName();
    }
    
    /**
     * Judge if the field can be added to the area.
     * 
     * @param area BookPivotArea
     * @return boolean
     */
    public boolean canAddToArea(BookPivotArea area){
        return pivotField.canAddTo(area.getRange());
    }
    
    /**
     * Judge whether the field is a SummarizeField.
     * @return boolean
     */
    public boolean isSummarizeField(){
        return pivotField.isSummary();
    }
    
    /**
     * Get the calcType for the SummarizeField.
     * It return -1 for the common data field.
     * @return int
     * @see #setSummarizeFieldCalcType
     */
    public int getSummarizeFieldCalcType(){
        // Non-summary fields report -1.
        return (pivotField.isSummary())?pivotField.getSeriesType().getSummary().getCalcType():-1;
    }
    
    /**
     * Set the calcType for the SummarizeField.
     * @param type int
     * @param name String
     */
    public void setSummarizeFieldCalcType(int type, String name){
        try {
            // For a field that is not a summary field, the call does nothing.
            if (pivotField.isSummary()){
                SeriesType st=pivotField.getSeriesType();
                // type indexes SummaryCalcs.VALUES by position, so the SummarizeCalc constants 0
                // to 10 must match that array's order. An out-of-range type throws, and that
                // exception is not caught here.
                st.setSummaryCalc(SummaryCalcs.VALUES[type]);
                st.setCalcName(name);
                // The modified series type is written back so the field records the change. The
                // same read, modify, write-back pattern is used by the other setters.
                pivotField.setSeriesType(st);
            }
        } catch (XlsException e) {
            // The exception is rethrown unchecked, so the caller can tell that the call failed.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Get the SubTotalType.
     * @return int
     * @see #setSubTotalType
     */
    public int getSubTotalType(){
        ChartOptions.Emphasis st=pivotField.getChartOptions().getSubtotalType();
        // Any emphasis other than NONE and AUTOMATIC reads back as custom.
        int type=(st==ChartOptions.Emphasis.NONE)?SubTotalTypeNone:
            ((st==ChartOptions.Emphasis.AUTOMATIC)?SubTotalTypeAutomatic:SubTotalTypeCustom);
        return type;
    }
    
    /**
     * Set the SubTotalType.
     * @param type int 
     * @throws Exception 
     * @see #getSubTotalType
     */
    public void setSubTotalType(int type)throws Exception{
        // Any type other than none or automatic becomes CUSTOM. For example, a type of 5 is stored
        // as custom.
        ChartOptions.Emphasis st=(type==SubTotalTypeNone)?ChartOptions.Emphasis.NONE:
            ((type==SubTotalTypeAutomatic)?ChartOptions.Emphasis.AUTOMATIC:ChartOptions.Emphasis.CUSTOM);
        ChartOptions co=pivotField.getChartOptions();
        co.setSubtotalType(st);
        pivotField.setChartOptions(co);
    }
    
    /**
     * Get the SortType.
     * @return int
     * @see #setSortType
     */
    public int getSortType(){
        ChartOptions.Placement cp=pivotField.getChartOptions().getSortOrder();
        // Any placement that is not auto, ascending or descending reads back as manual.
        int type=(cp==ChartOptions.Placement.AUTO)?SortAuto:
            ((cp==ChartOptions.Placement.ASCEND)?SortAscend:
            ((cp==ChartOptions.Placement.DESCEND)?SortDescend:SortManual));
        return type;
    }
    
    /**
     * Set the SortType.
     * @param type int
     * @throws Exception 
     * @see #getSortType
     */
    public void setSortType(int type)throws Exception{
        // Any other int becomes MANUAL, so an invalid type is not rejected.
        ChartOptions.Placement cp=(type==SortAuto)?ChartOptions.Placement.AUTO:
            ((type==SortAscend)?ChartOptions.Placement.ASCEND:
                ((type==SortDescend)?ChartOptions.Placement.DESCEND:ChartOptions.Placement.MANUAL));
        ChartOptions co=pivotField.getChartOptions();
        co.setSortOrder(cp);
        pivotField.setChartOptions(co);
    }
    
    /**
     * Set the format code for the PivotField. 
     * When it is a SummarizeField, 
     * then set the format code for the summary,otherwise set it for the variable field.
     * @param customFormat String
     */
    public void setNumberFormatting(String customFormat){
        // The summary test comes first, so a field that is both summary and data field takes the
        // summary branch. The getter uses the same order.
        boolean isSummarize = pivotField.isSummary();
        boolean isDataField = pivotField.isDataField();
        try {
            if (isSummarize){
                SeriesType st=pivotField.getSeriesType();
                // An XlsException from any branch is rethrown unchecked to the caller.
                st.getNumberFormat().setFormatCode(customFormat);
                pivotField.setSeriesType(st);
            }else if(isDataField){
                OptionSet os=pivotField.getOptionSet();
                os.getNumberFormat().setFormatCode(customFormat);
                pivotField.setOptionSet(os);
            }else{
                ChartOptions co=pivotField.getChartOptions();
                co.getNumberFormat().setFormatCode(customFormat);
                pivotField.setChartOptions(co);
            }
        } catch (XlsException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Get the format code of the PivotField. 
     * When it is a SummarizeField, 
     * then get the format code of summary,otherwise get it of  the variable field.
     * @return String
     */
    public String getNumberFormatting(){
        boolean isSummarize = pivotField.isSummary();
        boolean isDataField = pivotField.isDataField();
        if (isSummarize){
            return pivotField.getSeriesType().getNumberFormat().getFormatCode();
        }
        else if (isDataField){
            return pivotField.getOptionSet().getNumberFormat().getFormatCode();
        }
        else{
            return pivotField.getChartOptions().getNumberFormat().getFormatCode();
        }
    }
    
    /**
     * Set the type to show the data.
     * @param type ShowDataAs
     */
    public void setShowDataAs(ShowDataAs type){
        boolean isSummarize = pivotField.isSummary();
        try {
            // For a field that is not a summary field, the call does nothing.
            if (isSummarize){
                SeriesType st=pivotField.getSeriesType();
                // The enum ordinal indexes SeriesType.VALUES, so ShowDataAs must list its values
                // in the same order as that array.
                st.setSeriesType(SeriesType.VALUES[type.ordinal()]);
                pivotField.setSeriesType(st);
            }
        } catch (XlsException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Set the layout of the field: compact form, outline form,
     * and whether subtotals are shown at the top of each group.
     * @param compact boolean
     * @param outline boolean
     * @param subtotalTop boolean
     */
    public void setLayout(boolean compact,boolean outline, boolean subtotalTop){
        AbstractDrawingObject ado=pivotField.getDrawingObject();
        // The call does nothing unless the drawing object is a FormulaTokenList.
        if (ado instanceof FormulaTokenList){
            FormulaTokenList ftl=(FormulaTokenList)ado;
            ftl.setCompact(compact);
            ftl.setOutline(outline);
            ftl.setSubtotalTop(subtotalTop);
        }
    }
    
    /**
     * Show or hide the detail of the pivot field. 
     * To show or hide the calculation detail for the specified PivotField. 
     * @param isShow boolean  specify show or hide the detail
     */
    public void setShowDetail(boolean isShow){
        try {
            AbstractDrawingObject ado=pivotField.getDrawingObject();
            // Every state gets the same flag. An exception stops the loop silently, and states
            // already set keep the new value.
            int size=ado.getSize();
            for (int i=0;i<size;i++){
                ado.getStateAt(i).setShowDetails(isShow);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Specifies whether or not the detail of the specified item is hidden.
     * @param index int index of detail to hide
     * @param isVisible boolean  visibility of detail
     * @see #isFieldItemHidden
     */
    public void setFieldItemHidden(int index,boolean isVisible)throws Exception{
        ChartOptions co=pivotField.getChartOptions();
        // The second argument is passed on as the item's hidden state, so true hides the item.
        co.setItemHidden(index, isVisible);
        pivotField.setChartOptions(co);
    }
    
    /**
     * Return true when the detail of the specified item is hidden.Otherwise return false.
     * @param index int index of detail
     * @see #setFieldItemHidden
     */
    public boolean isFieldItemHidden(int index){
        ChartOptions co=pivotField.getChartOptions();
        return co.isItemHidden(index);
    }
    
    /**
     * Returns a String array that contains all the item names of the current field.
     * @return String[]
     */
    public String[] getFieldItems(){
        return pivotField.getChartOptions().getItemNames();
    }
    
    /**
     * Add a calculated item.
     * @param name String item name
     * @param formula String item value
     */
    public void addCalcItem(String name,String formula)throws Exception{		
        // Exceptions from adding the item reach the caller.
        pivotField.addCalcItem(name, formula);
    }
    
}
