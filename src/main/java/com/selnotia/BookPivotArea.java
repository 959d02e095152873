package com.selnotia;

import com.selnotia.chart.ref.PivotFieldRange;

/**
 *   <code>BookPivotArea</code> provides a way to set or get the information of pivot table area.
 */
public class BookPivotArea {
    /**
     * Fields are added to this range directly, not to a copy.
     */
    private PivotFieldRange range;

    BookPivotArea(PivotFieldRange area) {
        range = area;
    }

    PivotFieldRange getRange() {
        return range;
    }
    
    /**
     * Add pivot field to pivot range.
     * @param field BookPivotField
     */
    public void addField(BookPivotField field)throws Exception{
        // The field is added through its underlying pivot field.
        range.addField(field.getPivotField());
    }
    
    /**
     * Get the nth field in the pivot area.
     * @param i int
     * @return BookPivotField
     * @throws Exception 
     */
    public BookPivotField getField(int i)throws Exception{
        // Each call returns a new wrapper, so two calls for the same index give distinct objects.
        return new BookPivotField(range.getField(i));
    }
    
    /**
     * Get the number of fields in the area.
     * @return int
     */
    public int getFieldCount(){
        return range.getFieldCount();
    }


}
