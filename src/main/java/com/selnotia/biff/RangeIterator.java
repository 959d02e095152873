package com.selnotia.biff;

import com.selnotia.util.Copyable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * Enumerates cells in a workbook within a range.
 */
public class RangeIterator extends CellRange2 
{ 

    /**
     * Walks the workbook's sheets in order, skipping deleted ones, and leaves the cells inside
     * each sheet to cellIterator.
     */
    public RangeIterator(Workbook workbook) { 

        this.workbook = workbook; 
    } 

    //################################
    //# Copyable-based implementation
    //################################

    public final Copyable2 newInstance(CopyInfo copyinfo) { 

        throw new UnsupportedOperationException(); 
    } 

    public final void copy(Constraint constraint, CopyInfo copyinfo) { 

        throw new UnsupportedOperationException(); 
    } 

    /** 
     * Get the current sheet if active. 
     */ 
    public BiffBook getSheet() { 

        // An override sheet, when set, takes precedence over the sheet being walked.
        return overrideSheet != null ? overrideSheet : sheet; 
    } 

    /** 
     * Set an override sheet to return for getSheet(). 
     */ 
    public void setOverrideSheet(BiffBook overrideSheet) { 

        this.overrideSheet = overrideSheet; 
    } 

    public void clearOverride() { 

        overrideSheet = null; 
    } 
	
    /** 
     * Get the current cell address if active. 
     */ 
    public SheetData getAddress() { 

        return address != null ? address : cellIterator.getAddress(); 
    } 

    /** 
     * Get the current sheetnum if active. 
     */ 
    public int getSheetIndex() { 

        SheetData addr = getAddress(); 
        // -1 when there is no current address.
        return addr != null ? addr.getSheetNumber() : -1; 
    } 

    /** 
     * Set an override address to return for getAddress(). 
     */ 
    public void setAddress(SheetData overrideAddr) { 

        this.address = overrideAddr; 
    } 

    public void clearAddress() { 

        this.address = null; 
    } 
	
    /**
     * Return the current cell result.
     */
    public CellRecord getResult() {
        return cellIterator.getResult();
    }
	
    public int getRowIndex(){		
        return cellIterator.getRowIndex();
    }
	
    public int getCellIndex(){		
        return cellIterator.getCellIndex();
    }

    public EvaluationSource getCurrentSource() {
        return cellIterator.getSource();
    }

    public boolean moveNext() { 

        // Starts from the first sheet, with includeEmpty true, on the first call; later calls
        // step from the current position.
        return sheetCount < 0 ? start(true) : advance();
    } 

    public boolean start(boolean loose) { 

        this.includeEmpty = loose; 
        // The sheet count is fixed here; sheets added later are not visited until the next start.
        sheetCount = workbook.getSheetCount(); 
        // Starting at -1 makes the first increment land on sheet 0.
        sheetIndex = -1; 
        return advance(); 
    } 
	
    public boolean advance() { 

        // Once past the last sheet the iterator stays exhausted until start is called again.
        if (sheetIndex >= sheetCount) {
            return false;
        }	
        if (cellIterator.nextCell()) {
            return true;
        }
        while (true) {
            sheetIndex++;
            if (sheetIndex >= sheetCount) {
                return false;
            }
            sheet = workbook.getSheetAt(sheetIndex);
            if (!sheet.deleted &&
                cellIterator.startSheet(sheet, includeEmpty)) {
                break;
            }
        }
        return true;
    } 

    private Workbook workbook; 
    private boolean includeEmpty; 
    private int sheetCount = -1; 
    private int sheetIndex; 
    private BiffBook sheet; 
    private BiffBook overrideSheet; 

    private SheetData address; 

    private CellIterator cellIterator = new CellIterator(); 
}
