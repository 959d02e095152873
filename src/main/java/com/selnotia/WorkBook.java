package com.selnotia;

import com.selnotia.data.SXQuery;
import com.selnotia.shape.AutoShapeType;
import com.selnotia.picture.LabelShape;
import com.selnotia.picture.PictureObj;
import com.selnotia.shape.Shape;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableStyleElement;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.image.PictureData;
import com.selnotia.drawing.Anchor;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellRange;
import com.selnotia.sheet.CellRefResult;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.ChartAnchor;
import com.selnotia.sheet.ChartObject;
import com.selnotia.sheet.CloneSource;
import com.selnotia.sheet.ComboEditor;
import com.selnotia.sheet.ConditionalFormat;
import com.selnotia.sheet.DefinedName;
import com.selnotia.sheet.DrawingBuilder;
import com.selnotia.sheet.FindResult;
import com.selnotia.sheet.FormControlType;
import com.selnotia.sheet.HyperlinkRecord;
import com.selnotia.sheet.MergedRange;
import com.selnotia.sheet.PasswordOptions;
import com.selnotia.sheet.PrintTask;
import com.selnotia.sheet.ShapeNode;
import com.selnotia.sheet.SheetEngine;
import com.selnotia.sheet.SheetImpl;
import com.selnotia.sheet.SheetTable;
import com.selnotia.sheet.StyleSpec;
import com.selnotia.sheet.TableStyle;
import com.selnotia.sheet.TableStyleEntry;
import com.selnotia.sheet.WorkSheet;
import com.selnotia.sheet.Workbook;
import com.selnotia.pivot.PivotAccess;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.pivot.PivotTableRef;
import com.selnotia.format.ColorRecord;
import com.selnotia.util.Collections;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Thin wrapper over one SheetEngine. Most calls without a sheet index act on the engine's active
 * sheet, active cell or current selection. Several methods also move that state as a side effect:
 * the cell-reference overloads through selectName, and the pivot, chart-sheet and sheet-copy
 * methods through activateSheet and setActiveCell. Callers that mix index-based and
 * reference-based calls should expect the active position to change.
 */
public class WorkBook {
	public static final short TypeEmpty=0;
	public static final short TypeNumber=1;
	public static final short TypeText=2;
	public static final short TypeLogical=3;
	public static final short TypeError=4;
	
	public static final short ShiftHorizontal=1;
	public static final short ShiftVertical=2;
	public static final short ShiftRows=3;
	public static final short ShiftColumns=4;
	
	public static final int sheetProtectionAllowNone=0;
	public static final int sheetProtectionAllowEditObjects=1;
	public static final int sheetProtectionAllowEditScenarios=2;
	public static final int sheetProtectionAllowFormatCells=4;
	public static final int sheetProtectionAllowFormatColumns=8;
	public static final int sheetProtectionAllowFormatRows=16;
	
	public static final int sheetProtectionAllowInsertColumns=32;
	public static final int sheetProtectionAllowInsertRows=64;
	public static final int sheetProtectionAllowInsertHyperlinks=128;
	public static final int sheetProtectionAllowDeleteColumns=256;
	public static final int sheetProtectionAllowDeleteRows= 512;
	public static final int sheetProtectionAllowSelectLocked=1024;
	public static final int sheetProtectionAllowSort=2048;
	public static final int sheetProtectionAllowUseAutoFilter=4096;
	public static final int sheetProtectionAllowUsePivotRanges=8192;
	public static final int sheetProtectionAllowSelectUnlocked=16384;
	/**  0x4400, select locked and unlocked cells  */
	public static final int sheetProtectionAllowDefault=
		sheetProtectionAllowSelectLocked|sheetProtectionAllowSelectUnlocked;
	public static final int sheetProtectionAllowLockedInCellEdit=0x8000000;
	public static final int sheetProtectionAllowLockedEditFocus=0x4000000;
	
	
	public static final int sheetProtectionAllowChangeLocked=0x10000000;
	public static final int sheetProtectionAllowChangeUnlocked=0x20000000;
	public static final int sheetProtectionAllowUseOutlining=0x40000000;
	/**
	 * This value is the sign bit, so it is negative as an int. bookProtectStructure uses the same
	 * bit, and bookProtectWindow the same bit as sheetProtectionAllowUseOutlining. Book flags go
	 * only to setBookProtection and sheet flags only to the sheet calls, so the overlaps do not
	 * clash.
	 */
	public static final int sheetProtectionAllowEverything=0x80000000;
	
	/**
	 * Book-level flags, passed as iProtect to setBookProtection. They are not combined with the
	 * sheet flags above.
	 */
	public static final int bookProtectStructure=0x80000000;
	public static final int bookProtectWindow=0x40000000;
	
	public static final short TabsOff=0;
	public static final short TabsBottom=1;
	public static final short TabsTop=2;
	public static final short ShowOff=0;
	public static final short ShowOn=1;
	public static final short ShowAutomatic=2;
	public static final short SheetStateShown=0;
	public static final short SheetStateHidden=1;
	public static final short SheetStateVeryHidden=2;
	
	public static final int CopyFormulas=1;
	public static final int CopyValues=2;
	public static final int CopyFormats=4;
	
	public static final int CopyAll=CopyFormulas|CopyValues|CopyFormats;
	public static final short SheetNormalView=0;
	public static final short SheetPageLayoutView=1;
	public static final short SheetPageBreakPreView=2;
	
	private SheetEngine engine;
	/**  Instance a WorkBook  */
	public WorkBook(){
		try{
			// If creation or initialize throws, the constructor fails with an IllegalStateException
			// that carries the cause, so no instance with a null or uninitialized engine is
			// returned.
			engine=SheetEngine.Factory.create();
			engine.initialize();
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
	/**  WorkSheet API **/
		/**
		 * get cell text of the given sheet index
		 * @param lSheetIndex  worksheet index
		 * @param nRow Row index<br>
		 * @param nCol Column index<br>
		 * @return the cell text in the given worksheet<br>
		 */	
	public String getText(int lSheetIndex,int nRow,int nCol)throws Exception{
		return engine.getCellTextSheet(lSheetIndex,nRow,nCol);
	}
		/**
		 * set cell text of the given sheet index
		 * @param lSheetIndex  worksheet index
		 * @param nRow Row index<br>
		 * @param nCol Column index<br>
		 * @param sData the text<br>
		 */	
	public void setText(int lSheetIndex,int nRow,int nCol,String sData)throws Exception{
		engine.setText(lSheetIndex, nRow, nCol, sData);
	}
	/**set the text of the cell given by a cell reference
	 * <pre>Example:
	 * oWorkBook.setText("Sheet1!A1","Hello World")
	 * </pre>
	 * @param sCellRef cell reference string
	 * @param sText the text
	 */
	public void setText(String sCellRef,String sText)throws Exception{
		// selectName moves the selection and active cell to the referenced cell, and they stay
		// there after the call.
		engine.setRangeName(sCellRef);
		engine.setTextAt(engine.getActiveRow(), engine.getActiveCol(), sText);
	}
	public String getText(String sCellRef)throws Exception{
		// As in setText(String,String), the selection is left on the referenced cell.
		engine.setRangeName(sCellRef);
		return engine.getCellTextAt(engine.getActiveRow(), engine.getActiveCol());
	}
		/**
		 * Get the string from the specified worksheet cell
		 * @param nRow Row index
		 * @param nCol Column index
		 * @param bCalc 是否计算
		 * @return the string of specific Worksheet Cell
		 */	
	public String getText(int nRow,int nCol,boolean bCalc)throws Exception{
		return engine.getCellTextRaw(nRow,nCol,bCalc);
	}
		/**
		 * get cell text
		 * @param nRow Row index<br>
		 * @param nCol Column index<br>
		 * @return the cell text<br>
		 */	
	public String getText(int nRow,int nCol)throws Exception{
		return engine.getCellTextAt(nRow,nCol);
	}
		/**
		 * Store the string into the specified worksheet cell
		 * @param nRow Row index
		 * @param nCol Column index
		 * @param sData  在工作表单元格中存储的数据
		 */	
	public void setText(int nRow,int nCol,String sData)throws Exception{
		engine.setTextAt(nRow,nCol,sData);
	}
	/**
	 * set numeric value into the cell
	 * @param nRow   cell row index
	 * @param nCol   cell column index 
	 * @param dValue the double value
	 */
    public void setNumber(int nRow,int nCol,double dValue)throws Exception{
    	engine.setNumber(nRow, nCol, dValue);
	}
	/**get numeric value of the referenced cell 
	 * <pre>Example<code>
	 * double dNumber=book.getNumber("Sheet1!A1");
	 *</code></pre>
	 * @param sCellRef  cell reference string
	 * @return the numeric value of the cell
	 */
	public double getNumber(String sCellRef)throws Exception{
		// The value is read from the selection set by selectName, which remains the selection
		// afterwards.
		engine.setRangeName(sCellRef);
		return engine.getActiveNumber();
	}
	/**set numeric value to the referenced cell 
	 * @param sCellRef reference to the cell to fill the value 
	 * @param value The filled value is a double value
	 */
	public void setNumber(String sCellRef,double value)throws Exception{
		// Writes through the selection set from sCellRef, and the selection stays on that cell.
		engine.setRangeName(sCellRef);
		engine.setActiveNumber(value);
	}
        /**
		 * get numeric value
		 * @param nRow  Row index
		 * @param nCol Column index
		 * @return double value
		 */
    public double getNumber(int nRow,int nCol)throws Exception{
    	return engine.getNumber(nRow, nCol);
    }
        /**
		 * 向指定的工作表的数值单元格写入数据
		 * @param lSheetIndex 工作表索引号
		 * @param nRow 行索引号
		 * @param nCol 列索引号
		 * @param dValue 需要写入单元格的数值
		 */
    public void setNumber(int lSheetIndex,int nRow,int nCol,double dValue)throws Exception{
    	engine.setNumber(lSheetIndex, nRow, nCol, dValue);
    }
        /**
		 * get numeric value of the cell from specified position
		 * <pre>Example <code>book.getNumber(0,0,0)
		 * </code></pre>
		 * @param lSheetIndex 工作表索引号
		 * @param nRow 行索引号
		 * @param nCol 列索引号
		 * @return 返回工作表单元格中保存的数值
		 */
    public double getNumber(int lSheetIndex,int nRow,int nCol)throws Exception{
    	return engine.getValueAt(lSheetIndex, nRow, nCol);
    }
	/**
	 * set array formula<br>
	 * example set the array formula on sheet0<br>
	 * <ul><li>oWorkBook.setArrayFormula(0,0,1,2,"{1,2;3,4\}")
	   <li>oWorkBook.setArrayFormula(0,0,4,0,"{1;2;3;4\}")

	 * </ul>
		 * @param nRow1 数组公式的起始行<br>
		 * @param nCol1 数组公式的起始列<br>
		 * @param nRow2 数组公式的终止行<br>
		 * @param nCol2 数组公式的终止列<br>
		 * @param sFormula 包含数组公式的字串<br>
		 */	
	public void setArrayFormula(int nRow1,int nCol1,int nRow2,int nCol2,String sFormula)throws BookException{
		// Written on the current sheet, with the formula spread over the whole rectangle
		// nRow1..nRow2 by nCol1..nCol2; the sheet takes formula text that starts with '='.
		engine.getSheetModel().writeRangeText(null,nRow1,nCol1,nRow2,nCol2,new ArrayFormula(sFormula.startsWith("=")?sFormula:"="+sFormula));
	}
    /**
		 * set the formula
		 * <pre>
		 * example
		 * oWorkBook.setFormula(12,0,"SUM(A1:B3)")
		 * </pre>
		 * <i>在指定的单元格填入指定的公式,填入的公式不包括等号(=)</i><br>
		 * @param nRow The row index<br>
		 * @param nCol Column index<br>
		 * @param sFormula Filled  formula string<br>
		 */	
	public void setFormula(int nRow,int nCol,String sFormula)throws Exception{
		engine.setFormula(nRow,nCol,sFormula);			
	}
	 	/**
		 * get formula of the cell
		 * @param nRow Row index<br>
		 * @param nCol Column Index<br>
		 * @return the formula text<br>
		 */	
	public String getFormula(int nRow,int nCol)throws Exception{
		return engine.getFormattedText(nRow,nCol);			
	}
		/**
		 * 将指定的公式写入指定的工作表单元格中,填入的公式不包括等号(=),lSheetIndex为从0开始的索引
		 * @param lSheetIndex   工作表索引号
		 * @param nRow 行索引号
		 * @param nCol 列索引号
		 * @param sFormula 需要填写的公式字串
		 */	
	public void setFormula(int lSheetIndex,int nRow,int nCol,String sFormula)throws Exception{
		engine.setFormula(lSheetIndex,nRow,nCol,sFormula);
	}
	/**
	 * get the formula for the specified cell
	 * @param lSheetIndex 工作表索引号
	 * @param nRow 行索引号
	 * @param nCol 列索引号
	 * @return the formula text<br>
	 */	
	public String getFormula(int lSheetIndex,int nRow,int nCol)throws Exception{
		return engine.getFormattedTextAt(lSheetIndex,nRow,nCol);
	}
	/**
	 * set active sheet. the active sheet will be remembered when saving the file<br> to excel<br>
	 * @param lSheetIndex the given Sheet Index who is to be set as an active one<br>
	 */	
	public void setSheet(int lSheetIndex)throws Exception{
		// Flushed straight away so the new active sheet is in place before the next read or save.
		engine.setActiveSheet(lSheetIndex);
		engine.flush();
	}

	/**
	 * get active sheet index. the active sheet will be remembered when saving the file<br> to excel<br>
	 * @return active sheet index<br>
	 */	
	public int getSheet(){
		// Pending edits are flushed first, so the index reflects the latest setSheet or moveSheet.
		// The engine lock is released in finally even when reading throws.
		try{
			engine.flush();
			engine.refreshState();
			return engine.getSheetNumber();
		}finally{
			engine.releaseState();
		}
	}
    /**
	 * move the active sheet to another position
	 * @param lDestIndex 
	 */	
	public void moveSheet(int lDestIndex )throws Exception{
		// Moves the active sheet, not a sheet named by index. Flushed afterwards like setSheet.
		engine.moveSheetTo(lDestIndex);
		engine.flush();
	}
	/**
	 * set the number of worksheets
	 * <pre>example <code>
	 * setNumSheets(6);
	 * </code></pre>
	 * @param iNumSheets 设置工作簿中工作表的个数<br>
	 */	
	public void setNumSheets(int iNumSheets)throws Exception{
		engine.setSheetCount(iNumSheets);
	}
	/**
	 * get number of worksheets
	 *<pre>
	 *example<code>
	 *int i=oWorkBook.getNumSheets();
	 *</code>
	 * </pre>
	 * <i>返回工作簿中工作表的个数</i><br>
	 *@return of the SheetNumber in book
	 */	
	public int getNumSheets(){
		return engine.getRecordCount();
	}
    /**
     * deleting worksheets from a given index
	 * <pre>example <code>
	 * deleteSheets(0,4);//remove 4 sheets from 0
	 * </code></pre>
	 * @param lSheetIndex  从哪个索引开始删除<br>
	 * @param lCount  删除的数量
	 */	
	public void deleteSheets(int lSheetIndex,int lCount)throws Exception{
		engine.deleteSheets(lSheetIndex,lCount);
	}
    /**
     * insert sheets
	 * <pre>example <code>
     * oBook.insertSheets(0,3);//insert 3 sheets at index 0
	 * </code></pre>
          * @param lIndex 插入的位置<br>
	 * @param lNewSheets 插入的数量<br>
     */
   public void insertSheets(int lIndex,int lNewSheets)throws Exception{
	   engine.insertRows(lIndex, lNewSheets);
   }

    /**
     * Set the name of the Sheet
	 * <pre>example <code>
     * setSheetName(0,"test");//set sheet0 to test
	 * </code></pre>
	 * @param lSheetIndex  工作表索引号,给定要改变名称的工作表索引号<br>
	 * @param sSheetName 新名称字符串,改变后的工作表名称<br>
	 */	
	public void setSheetName(int lSheetIndex,String sSheetName)throws Exception{
		engine.setSheetSetting(lSheetIndex, sSheetName);
	}
    /**
     * find sheet by name
     *<pre>
	 * example <code>
     * oBook.findSheetByName("Year")	 * </code></pre>
	 * <i>查找工作表名称,找到后返回位置</i>(int)
     * @param sSheetName sheet名称<br>
     * @return 不存在时返回-1
     */
    public int findSheetByName(String sSheetName){
    	  // A name that matches no sheet returns -1, not an exception.
    	  SheetImpl sheet= engine.getWorkbook().findSheetByName(sSheetName);
    	  if(sheet!=null)
    		  return sheet.getSheetNumber();
    	 return -1;
    }
    /**
     * get the name of the specified worksheets 
     * @param   lSheetIndex The index of the specified worksheets
     * @return the worksheets names
     */
    public String getSheetName(int lSheetIndex)throws Exception{
    	return engine.getSheetNameAt(lSheetIndex);
    }
    /**
     * copy the active sheet to the given index
     * @param sheetIndex
     */
	public void copySheet(int sheetIndex)throws Exception{
		// Copies the active sheet, not a sheet chosen by index.
		engine.copySheetAt(sheetIndex);
	}
      /**
       * get the hidden state of the sheet
       * 0:show;1:hide;2:very hide
       *For example:
       *<pre><code>   
       *int state=oBook.getHiddenState();
       *</code></pre>
       * @return sheet state of Hiding
       *@see #SheetStateShown
       *@see #SheetStateHidden
       *@see #SheetStateVeryHidden
     */
      public int getHiddenState(){
    	  // Reads the active sheet: 0 shown, 1 hidden, 2 very hidden, as in the SheetStateShown
    	  // constants.
    	  return engine.getWorkbookSheet().getHiddenState();
      }
	  /**Sets the hidden state of the active sheet<br>
	 * with the &quot;very&quot; parameter,a &quot;very hidden&quot;sheet is<br>
	 * made hidden unless you remove this property<br>
	 * from the sheet properties dialog.<br>
	 * @param lState 隐藏状态参数
	 */
    public void setSheetHidden(int lState)throws Exception{
    	// Applies to the active sheet. The value is cast to short.
    	engine.getWorkbookSheet().setHiddenState((short) lState);
    }
	/**
	 * 将一个区域的所有单元数据拷贝到新的位置<br>
	 * @param lDestRowFr 目标区域起始行索引<br>
	 * @param lDestColFr 目标区域起始列索引<br>
	 * @param lDestRowTo 目标区域终止行索引<br>
	 * @param lDestColTo 目标区域终止列索引<br>
	 * @param lRowFr 源区域起始行索引<br>
	 * @param lColFr 源区域起始列索引<br>
	 * @param lRowTo 源区域终止行索引<br>
	 * @param lColTo 源区域终止列索引<br>
	 */
	public void copyRange(int lDestRowFr, int lDestColFr, int lDestRowTo,
			int lDestColTo, int lRowFr, int lColFr, int lRowTo, int lColTo)throws Exception{
			engine.copyRangeFromDefault(lDestRowFr, lDestColFr, lDestRowTo, lDestColTo, engine, lRowFr, lColFr, lRowTo, lColTo);
	}
	/**
	 * 将一个区域的所有单元数据拷贝到新的位置<br>
	 * @param lDestRowFr 目标区域起始行索引<br>
	 * @param lDestColFr 目标区域起始列索引<br>
	 * @param lDestRowTo 目标区域终止行索引<br>
	 * @param lDestColTo 目标区域终止列索引<br>
	 * @param bookSrc 源工作簿<br>
	 * @param lRowFr 源区域起始行索引<br>
	 * @param lColFr 源区域起始列索引<br>
	 * @param lRowTo 源区域终止行索引<br>
	 * @param lColTo 源区域终止列索引<br>
	 */
	public void copyRange(int lDestRowFr, int lDestColFr, int lDestRowTo,
			int lDestColTo, WorkBook bookSrc, int lRowFr, int lColFr, int lRowTo,
			int lColTo) throws Exception{
		engine.copyRangeFromDefault(lDestRowFr, lDestColFr, lDestRowTo, lDestColTo, bookSrc.engine, lRowFr, lColFr, lRowTo, lColTo);
	}
	/**
	 * 将一个区域的所有单元数据拷贝到新的位置<br>
	 * @param lDestSheet 目标工作簿中的工作表索引<br>
	 * @param lDestRowFr 目标区域起始行索引<br>
	 * @param lDestColFr 目标区域起始列索引<br>
	 * @param lDestRowTo 目标区域终止行索引<br>
	 * @param lDestColTo 目标区域终止列索引<br>
	 * @param bookSrc 源工作簿<br>
	 * @param lSheet 源工作簿中的工作表索引<br>
	 * @param lRowFr 源区域起始行索引<br>
	 * @param lColFr 源区域起始列索引<br>
	 * @param lRowTo 源区域终止行索引<br>
	 * @param lColTo 源区域终止列索引<br>
	 */
	public void copyRange(int lDestSheet, int lDestRowFr, int lDestColFr,
			int lDestRowTo, int lDestColTo, WorkBook bookSrc, int lSheet,
			int lRowFr, int lColFr, int lRowTo, int lColTo) throws Exception{
		engine.copyRangeFromSheetDefault(lDestSheet, lDestRowFr, lDestColFr, lDestRowTo, lDestColTo, bookSrc.engine, lSheet, lRowFr, lColFr, lRowTo, lColTo);
	}
	/**
	 * 将一个区域的所有单元数据拷贝到新的位置<br>
	 * @param lDestSheet 目标工作表索引<br>
	 * @param lDestRowFr 目标区域起始行索引<br>
	 * @param lDestColFr 目标区域起始列索引<br>
	 * @param lDestRowTo 目标区域终止行索引<br>
	 * @param lDestColTo 目标区域终止列索引<br>
	 * @param bookSrc 源工作簿<br>
	 * @param lSheet 源工作表索引<br>
	 * @param lRowFr 源区域起始行索引<br>
	 * @param lColFr 源区域起始列索引<br>
	 * @param lRowTo 源区域终止行索引<br>
	 * @param lColTo 源区域终止列索引<br>
	 * @param lFlag 可以为以下标记位的组合<br>
	 * <ul>
	 * <li>{@link com.selnotia.WorkBook#CopyFormulas}-- 拷贝公式</li>
	 * <li>{@link com.selnotia.WorkBook#CopyValues}-- 拷贝计算结果</li>
	 * <li>{@link com.selnotia.WorkBook#CopyFormats}-- 拷贝格式数据</li>
	 * <li>{@link com.selnotia.WorkBook#CopyAll}-- 拷贝所有数据</li>
	 * </ul>
	 */
	public void copyRange(int lDestSheet, int lDestRowFr, int lDestColFr,
			int lDestRowTo, int lDestColTo, WorkBook bookSrc, int lSheet,
			int lRowFr, int lColFr, int lRowTo, int lColTo,int lFlag) throws Exception{
			// The flag set is cast to short. CopyAll (1|2|4 = 7) fits; values above 32767 would
			// wrap.
			engine.copyRangeFromSheet(lDestSheet, lDestRowFr, lDestColFr, lDestRowTo, lDestColTo,
					bookSrc.engine, lSheet, lRowFr, lColFr, lRowTo, lColTo,(short) lFlag);
	}
	/**
	 * Clear the data and styles from the selected cells<br>
	 * <i><b>使用已经选中的工作表作为基准,删除<br>
	 * 单元格中的数据和格式</b></i><br>
     * @param lRowFr Range Start Row Index<br>
     * @param lColFr  Range Start Column Index<br>
     * @param lRowTo  Range End Row Index<br>
     * @param lColTo  Range End Column Index<br>
	 */
	public void clearRange(int lRowFr, int lColFr, int lRowTo, int lColTo)throws Exception{
		engine.setBorders(lRowFr, lColFr, lRowTo, lColTo, (short) 7);
	}
	/**
	 * Delete the cells of the range<br>
	 * <i><b>使用已经选中的工作表作为基准,删除<br>
	 * 单元格</b></i><br>
	 * @param lRowFr 删除区域的起始行索引<br>
	 * @param lColFr 删除区域的起始列索引<br>
	 * @param lRowTo 删除区域的终止行索引<br>
	 * @param lColTo 删除区域的终止列索引<br>
	 * @param sShift &nbsp;可以为以下常量:<br>
	 * <ul>
	 * <li>{@link com.selnotia.WorkBook#ShiftHorizontal} <i>将单元格往左移动</i></li>
	 * <li>{@link com.selnotia.WorkBook#ShiftVertical} <i>单元格向上移动</i></li>
	 * <li>{@link com.selnotia.WorkBook#ShiftRows} <i>整个删除行数据，其它单元格向上移动</i></li>
	 * <li>{@link com.selnotia.WorkBook#ShiftColumns} <i>整个删除列数据，其它单元格向左移动</i></li>
	 * </ul>
	 */
	public void deleteRange(int lRowFr,int lColFr,int lRowTo,int lColTo,short sShift)throws Exception{
		// This overload always adjusts formulas (true). Use the six-argument overload to delete
		// without adjusting them.
		engine.setRangeStyleFlags(lRowFr, lColFr, lRowTo, lColTo, sShift, true);
	}
    public void deleteRange(int lRowFr,int lColFr,int lRowTo,int lColTo,short sShift,boolean bFixformulas)throws Exception{
        engine.setRangeStyleFlags(lRowFr, lColFr, lRowTo, lColTo, sShift, bFixformulas);
    }
	/**
	 * 在指定的区域插入新的单元格<br>
	 * @param lRowFr 插入区域的起始行索引<br>
	 * @param lColFr 插入区域的起始列索引<br>
	 * @param lRowTo 插入区域的终止行索引<br>
	 * @param lColTo 插入区域的终止列索引<br>
	 * @param sShift &nbsp;可以为以下常量:<br>
	 * <ul>
	 * <li>{@link com.selnotia.WorkBook#ShiftHorizontal} <i>将单元格往右移动</i></li>
	 * <li>{@link com.selnotia.WorkBook#ShiftVertical} <i>单元格向下移动</i></li>
	 * <li>{@link com.selnotia.WorkBook#ShiftRows}	<i>以行为单位插入空行</i></li>
	 * <li>{@link com.selnotia.WorkBook#ShiftColumns} <i>以列为单位插入空列</i></li>
	 * </ul>
	 */
	public void insertRange(int lRowFr,int lColFr,int lRowTo,int lColTo,short sShift)throws Exception{
		engine.setRangeBorder(lRowFr, lColFr, lRowTo, lColTo, sShift);
	}
    /**Obtain the style of the current selection<br>
	 * Example1:<pre>
	 * RangeStyle range=oWorkBook.getRangeStyle();
	 * 
	 * </pre>
	 */
	public RangeStyle getRangeStyle()throws Exception{
		// The style covers the whole current selection.
		return new RangeStyle(engine.getCurrentFormat());
	}

    /**从Sheet中的指定区域的单元格中获得格式数据<br>
	 * Example1:<pre>
	 * RangeStyle f=oWorkBook.getRangeStyle(0,0,0,0);
	 * </pre>
	 * 
     * @param nRow1 区域起始行索引<br>
     * @param nCol1 区域起始列索引<br>
     * @param nRow2 区域终止行索引<br>
     * @param nCol2 区域终止列索引<br>
     */
	public RangeStyle getRangeStyle(int nRow1, int nCol1, int nRow2, int nCol2)throws Exception{
		return new RangeStyle(engine.getFormatRange(nRow1, nCol1, nRow2, nCol2));
	}
	/**将格式数据应用到当前选区,参数不能为Null<br>
	 * Example:<pre>
	 * RangeStyle style=boBook.getRangeStyle(0,0,0,0);
	 * boBook.setRangeStyle(style);
	 * </pre>
	 */
	public void setRangeStyle(RangeStyle style)throws Exception{
		// style must not be null; it is applied to the current selection.
		engine.applyFormat(style.getCellFormat());
	}
    /**将格式数据设置到Sheet的指定区域的单元格中,参数不能为Null<br>
	 * Example1:<pre>
	 * oWorkBook.setRangeStyle(style,0,0,0,0);
	 * </pre>
	 * 
     * @param nRow1 区域起始行索引<br>
     * @param nCol1 区域起始列索引<br>
     * @param nRow2 区域终止行索引<br>
     * @param nCol2 区域终止列索引<br>
     */
	public void setRangeStyle(RangeStyle cellFixedRange, int nRow1, int nCol1,
			int nRow2, int nCol2)throws Exception{
		engine.applyFormatRange(cellFixedRange.getCellFormat(), nRow1, nCol1, nRow2, nCol2);
	}
    /**
     * get the breakpoint of the row
     *
     * @return breakpoint of the row break
     */
    public int[] getRowPageBreaks() {
        ArrayList v = new ArrayList();
        try {
            int r = 0;
            // A return of -1 ends the loop. Each break found is stored, and the search restarts
            // one row after it with the post-increment, so the same break is never stored twice.
            // For breaks after rows 4 and 9 the result is [4, 9].
            while (r != -1) {
                r = engine.getRowBreakAfter(r);
                if (r != -1) {
                    v.add(new Integer(r++));   // Row After
                }
            }
            int nc = v.size();
            int[] res_row = new int[nc];
            int k = 0;
            while (k < nc) {
                res_row[k] = ((Integer) v.get(k)).intValue();
                k++;
            }
            return res_row;
        } catch (BookException e) {
        }
        return new int[0];
    }
    /**
     * set the breakpoint of the row
     *
     * @param nRow breakpoint of the row
     */
    public void addRowPageBreak(int nRow)throws Exception {
    	engine.addRowBreak(nRow);
    }
    /**
     * delete the breakpoint of the row
     *
     * @param nRow breakpoint of the row
     */

    public void removeRowPageBreak(int nRow)throws Exception {
    	engine.setRowOutline(nRow);
    }
    /**
     * get the breakpoint of the column
     *
     * @return breakpoint of the column
     */
    public int[] getColPageBreaks() {
        ArrayList v = new ArrayList();
        try {
            int c = 0;
            // Same walk as getRowPageBreaks, over columns. A -1 return ends it, and each search
            // restarts one column after the last break found.
            while (c != -1) {
                c = engine.getColBreakAfter(c);
                if (c != -1) {
                    v.add(new Integer(c++));
                }
            }
            int nc = v.size();
            int[] res_col = new int[nc];
            int k = 0;
            while (k < nc) {
                res_col[k] = ((Integer) v.get(k)).intValue();
                k++;
            }
            return res_col;
        } catch (BookException e) {
        }
        return new int[0];
    }

    /**
     * set the breakpoint of the column
     *
     * @param nCol breakpoint of the column
     */
    public void addColPageBreak(int nCol)throws Exception {
    	engine.addColBreak(nCol);
    }
    /**
     * delete the breakpoint of the column
     *
     * @param nCol breakpoint of the column
     */

    public void removeColPageBreak(int nCol)throws Exception {
    	engine.setColOutline(nCol);
    }
        /**
         * Get the RefTo attribute of the WorkBook ranges.
         * 
         * Example:
         * <pre>
         * String sName=oWorkBook.getDefinedName(0);
         *            or
         * String sName=oWorkBook.getDefinedName("Year");
	     *</pre> 
         * 
         * 
         * @param sName the Name of the range
         * @return 引用形式的位置字符串"Sheet1!$A$1:$E$19"
         */
        public String getDefinedName(String sName)throws Exception {
            return engine.getFormulaText(sName);
        }
        public String getDefinedName(int iIndex)throws Exception {
            return engine.getSheetRefName(iIndex + 1);
        }
        /**
         * 获得工作簿中定义的名字的个数
         * @return Num
         */
        public int getDefinedNameCount(){
            return engine.getSheetCount();
        }
        /**set named range<br>
         * example:<pre>
         * oWorkBook.setDefinedName("Year","Sheet1!A1");
         * </pre>
         * @param sName the specified name of this tag
         * @param sRefValue reference value like "Sheet1!$A$1"
    	 */
        public void setDefinedName(String sName,String sRefValue)throws Exception{
            engine.defineRangeName(sName,sRefValue);
        }

        /**
         * 删除工作簿中已经存在的definedname
         * @param sName 定义的名字
         */
        public void deleteDefinedName(String sName)throws BookException {
            engine.removeDefinedName(sName);
        }
        /** Set the row height of a given row<br>
         * 设置选中的工作表中指定行的行高<br>
         * example <pre>oWorkBook.setRowHeight(0,20);</pre>
         * @param lRow 给定的行索引<br>
         * @param nHeight 设置的新行高<br>
    	 */
    	public void setRowHeight(int lRow,int nHeight)throws Exception{
    		engine.setCellValueBool(lRow, nHeight);
    	}
    	/** get the row height of a given row<br>
    	* 返回给定行的行高<br>
    	* Example:<br>
    	* <pre>int height=oWorkBook.getRowHeight(0);</pre>
    	* @param lRow 给定的行索引<br>
    	* @return 返回指定行的行高
    	 */
    	public int getRowHeight(int lRow)throws Exception{
    		return engine.getRowHeight(lRow);
    	}
    	/**
    	 * 判断指定的行高是否为自动行高<br>
    	 * @param iRow 给定的行索引<br>
    	 * @return 返回给定的行高是否为自动行高<br>
    	 * true为自动行高<br>
    	 * false为手动行高
    	 */
    	public boolean isRowHeightAutoSize(int iRow)throws Exception{
    		return engine.isRowAutoHeight(iRow);
    	}
    	/**
    	  设置指定的行高是为自动行高还是手动行高<br>
    	 * @param iRow 指定的行索引
    	 * @param autoSize 指定的行高是否为自动行高<br>
    	 * true为自动行高<br>
    	 * false为手动行高
    	 */
    	public void setRowHeightAutoSize(int iRow,boolean autoSize)throws Exception{
    		engine.setRowLevelFlag(iRow, autoSize);
    	}
    	/** 设置指定的行隐藏或者显示<br>
    	 * @param nRow 给定的行索引<br>
    	 * @param hidden true为隐藏,false为显示
    	 */
    	public void setRowHidden(int nRow,boolean hidden)throws Exception{
    		engine.setRowLevelFlagAt(nRow, hidden);
    	}
    	/** 判断指定的行是否已经被隐藏<br>
    	 * @param iRow 给定的行索引<br>
    	 * @return 返回此行是否已经被隐藏,true为隐藏,false为显示<br>
    	 */ 	
    	public boolean isRowHidden(int iRow)throws Exception{
    		return engine.isRowHidden(iRow);
    	}
    	/**
    	 * 对指定的多行设置分级显示的级数<br>
    	 * @param iFirstRow 第一个行索引<br>
    	 * @param iLastRow 最后一个行索引<br>
    	 * @param iLevel 分级显示的级数<br>
    	 * @param additive 是否叠加级数
    	 */
    	public void setRowOutlineLevel(int iFirstRow,int iLastRow,int iLevel ,boolean additive)throws Exception{
    		engine.setRowOutlineLevel(iFirstRow, iLastRow, iLevel, additive);
    	}
    	/**
    	 * 返回指定行的分级显示的级数
    	 * @param iRow 给定的行索引
    	 * @return 分级显示的级数
    	 */
    	public int getRowOutlineLevel(int iRow)throws Exception{
    		 return engine.getRowOutlineLevel(iRow);
    	}
        /** 设定当行分级显示时汇总行是否出现在明细的前面<br>
         * @param bBefore true表示汇总行出现在明细的前面<br>
         */
        public void setSummaryRowsBeforeDetail(boolean bBefore){
        	engine.setRowSummaryAbove(bBefore);
        }
        /**
         * 当进行分级显示时,汇总行是否在明细的前面<br>
         * @return　true表示在明细的前面<br>
         */
        public boolean isSummaryRowsBeforeDetail(){
        	return engine.isRowSummaryAbove();        	
        }

    	/** 设定指定列的列宽<br>
    	 * @param iCol 给定的列索引<br>
    	 * @param iWidth 给定的新列宽<br>
    	 */
    	public void setColWidth(int iCol,int iWidth)throws Exception{
    		engine.setRowFlagRange(iCol, iWidth);
    	}
    	/** 返回指定列的列宽<br>
    	 * @param iCol 给定的列索引<br>
    	 * @return 返回指定列的列宽<br>
    	 */
    	public int getColWidth(int iCol)throws Exception{
    		return engine.getColWidth(iCol);
    	}
        /**Set cell column width auto size　
         * <pre>example <code>
         * oBook.setColWidthAutoSize(0,true);
         * </code></pre><br>
         * @param lCol Column Number<br>
         * @param bAutoSize AutoSize value<br>
         */  
        public void setColWidthAutoSize(int lCol,boolean bAutoSize)throws Exception{
        	// all rows of the column
        	engine.setColAutoSize(0,lCol,1073741823,lCol,bAutoSize);
        }
        /**Set the column automatic adjustment in the range<br>
         * example : <pre>oBook.setColWidthAutoSize(0,0,0,0,true);</pre>
         * @param lRowFr 选区起始行<br>
         * @param lColFr 选区起始列<br>
         * @param lRowTo 选区终止行<br>
         * @param lColTo 选区终止列<br>
         * @param bAutoSize 是否自动调整<br>
         */
        public void setColWidthAutoSize(int lRowFr,int lColFr,
        		int lRowTo,int lColTo,boolean bAutoSize)throws Exception{
        	engine.setColAutoSize(lRowFr, lColFr, lRowTo, lColTo, bAutoSize);
        }
    	/** 设置指定的列隐藏或者显示<br>
    	 * @param lCol 给定的列索引<br>
    	 * @param bHidden true为隐藏,false为显示
    	 */
    	public void setColHidden(int lCol,boolean bHidden)throws Exception{
    		engine.setRowFlag(lCol, bHidden);
    	}
    	/** 判断指定的列是否已经被隐藏<br>
    	 * @param iCol 给定的列索引<br>
    	 * @return 返回此列是否已经被隐藏,true为隐藏,false为显示<br>
    	 */ 	
    	public boolean isColHidden(int iCol)throws Exception{
    		return engine.isColHidden(iCol);
    	}
    	/**
    	 * 对指定的多列设置分级显示的级数<br>
    	 * @param iFirstCol 第一个列索引<br>
    	 * @param iLastCol 最后一个列索引<br>
    	 * @param iLevel 分级显示的级数<br>
    	 * @param additive 是否叠加级数
    	 */
    	public void setColOutlineLevel(int iFirstCol,int iLastCol,int iLevel,boolean additive)throws Exception{
    		engine.setColOutlineLevel(iFirstCol, iLastCol, iLevel, additive);
    	}
    	/**
    	 * 返回指定列的分级显示的级数
    	 * @param iCol 给定的列索引
    	 * @return 分级显示的级数
    	 */
    	public int getColOutlineLevel(int iCol)throws Exception{
    		return engine.getColOutlineLevel(iCol);
    	}
        /**设定当列分级显示时汇总列是否出现在明细的前面<br>
         * @param bBefore true表示出现在明细的前面
         */
        public void setSummaryColsBeforeDetail(boolean bBefore){
        	engine.setColSummaryLeft(bBefore);
        }
        /**
         * 当进行分级显示时,汇总列是否在明细的前面<br>
         * @return　true表示在明细的前面<br>
         */
        public boolean isSummaryColsBeforeDetail(){
        	return engine.isColSummaryLeft();
        }  	
      /**
		 * 返回工作表的显示比例因子<br>
		 * @return 显示比例因子<br>
		 * @see #setViewScale
		 */
      public int getViewScale(){
    	  return engine.getViewScale();
      }
	 /**设置工作表显示比例
	*
	* @param percent
	*/
	 public void setViewScale(int percent)throws Exception{
		 engine.setColorIndex(percent);
	 }
		/**
		 * 冻结窗格<br>
		 * @param lRow 左上角的行索引
		 * @param lCol 左上角的列索引
		 * @param lXSplit 冻结的行数
		 * @param lYSplit 冻结的列数
		 * @param bIsSplit 是否为拆分视图
		 */

	public void freezePanes(int lRow,int lCol,int lXSplit,int lYSplit,boolean bIsSplit)throws Exception{
		engine.setFreezePanes(lRow, lCol, lXSplit, lYSplit, bIsSplit);
		engine.flush();
	}
		/**
		 * 去除已经冻结的窗口<br>
		 */
	public void unfreezePanes(){
		engine.unfreezePanes();
		engine.flush();
	}
    	/**
		 * 返回一个以字符串表示的行列索引,形如"A1"<br>
		 * @param bAbsolute 是否使用绝对引用(即使用'$'符号)<br>
		 * @return 返回表示行列的索引字符串<br>
		 */
		public String formatRCNr(int RowIdx,int ColIdx,boolean bAbsolute)throws Exception{
			return engine.getDisplayText(RowIdx, ColIdx, bAbsolute);
		}
    	/**
		 * 选择当前选中的Sheet中的区域,这个函数请同时参阅GetSelection函数
		 * @param RowBegin 起始行索引<br>
		 * @param ColBegin 起始列索引<br>
		 * @param RowEnd 终止行索引<br>
		 * @param ColEnd 终止列索引<br>
		 * @see #getSelection
		 */
		public void setSelection(int RowBegin,int ColBegin,int RowEnd,int ColEnd)throws Exception{
			engine.setRangeBorderFlag(RowBegin, ColBegin, RowEnd, ColEnd);
		}
    	/**
		 * 返回一个范围区域,表示当前选中的Sheet中所选中的区域,这个函数请同时参阅SetSelection函数
		 * @return 返回当前选中工作表上的工作区域信息<br>
		 */
		public RangeArea getSelection()throws Exception{
			// Only the first selection range is returned. The sheet index is -1 when the range
			// carries no sheet.
			CellRange aRange = engine.getRangeAt(0);
			int sheetIndex=-1;
			Sheet sheet=aRange.getSheet();
			if(sheet!=null){
				sheetIndex=sheet.getSheetNumber();
			}
			return new RangeArea(sheetIndex,aRange.getRow1(), aRange.getCol1(), aRange.getRow2(), aRange.getCol2());
		}
		/**
         * 获得当前工作表里的合并区域
		 * @return 返回合并区域,没有合并区域时返回null<br>
		 */
		public RangeArea[] getMergedRanges()throws Exception{
			SheetImpl sheet = engine.getActiveSheet();
			ArrayList v = new ArrayList();
			Collections.RecordIterator it = sheet.getMergedCellIterator();
			while(it.hasNext()){
				MergedRange rec = (MergedRange) it.next();
				// Each merged area is reported with sheet index -1. Only the active sheet is
				// scanned.
				v.add(new RangeArea(-1, rec.getRow1(), rec.getCol1(), rec.getRow2(), rec.getCol2()));
			}
			int size=v.size();
			// No merged areas gives null, not an empty array, so callers must check for null.
			if(size==0)
				return null;
			RangeArea[] ranges=new RangeArea[size];
			for(int i=0;i<size;i++){
				ranges[i]=(RangeArea)v.get(i);
			}
			return ranges;
		}
        /** Select one area to make the selection<br>
		 * <i> 根据给定的区域名称表示式,将给定的区域名称所对应的区域作为当前选取范围</i><br>
		 *<pre>example 
		 *oBook.setSelection("A1:D3");
		 * </pre>
		 * @param RangeName 区域名称表示式
		 */
		public void setSelection(String RangeName)throws Exception{
			// Accepts a range or defined-name expression. The active cell follows the new
			// selection.
			engine.setRangeName(RangeName);
		}
    	/**
		 * 在当前选区中向右填充<br>
		 */
		public void editCopyRight()throws Exception{
			engine.copyRight();
		}
		/**
		 * 在当前选区中向下填充<br>
		 */

		public void editCopyDown()throws Exception{
			engine.copyDown();
		}
		/**
		 * Returns the color of a palette entry. To set the palette colors, use setPaletteEntry.<br>
		 * @param lIndex Palette Index Number<br>
		 *@return the RGB color
		 * @see #setPaletteEntry
		 */
		public  int getPaletteEntry(int lIndex)throws Exception{
			return engine.getStyleIndex(lIndex);
		}
		/**
		 * 重新计算工作簿<br>
		 */
		public void recalc()throws Exception{
			engine.recalc();
		}
		/**
		 *当前用于计算的迭代计算开关<br>
		 * @return 返回迭代计算的开关状态<br>
		 *@see #setIterationEnabled
		 */
		public boolean isIterationEnabled(){
			return engine.isIterationEnabled();
		}

		/**
		 *当前用于计算的迭代计算开关<br>
		 * @param value 该迭代开关的Boolean表示<br>
		 * <li>true	表示开启迭代计算
		 * <i>这时将根据 "iteration max change" 和 "iteration max"属性决定重新计算的次数</i>
		 * </li>
		 * <li>false 表示关闭迭代计算
		 * </li>
		 *@see #isIterationEnabled
		 */
		 public void setIterationEnabled(boolean value){
		 	engine.setIteration(value);
		 }
		/**
		 * 获得迭代计算的最大次数<br>
		 * @return 最大值<br>
		 *@see #setIterationMax
		 */
		public int getIterationMax(){
			return engine.getIterationMax();
		}
		/**
		 *获得迭代计算的最大变化量。<br>
		 * @return number 最大值<br>
		 *@see #setIterationMaxChange
		 */
		public double getIterationMaxChange(){
			return engine.getIterationMaxChange();
		}
		/**
		 *设置迭代计算的最大次数<br>
		 * @param bMax 最大次数
		 *@see #getIterationMax
		 */
		public void setIterationMax(int bMax){
			engine.setMaxIterations(bMax);
		}

		/**
		 *指定迭代计算的最大变化量。<br>
		 * @param bMax Change value
		 *@see #getIterationMaxChange
		 */
		public void setIterationMaxChange(double bMax){
			engine.setMaxChange(bMax);
		}
    /**  Picture API **/
     	  	/**
		   * Add A Picture in the given location in the Active WorkSheet<br>
		   * 将图像文件插入到当前工作表的指定位置<br>
		   * @param iX1 起始点的相对X坐标<br>
		   * @param iY1 起始点的相对Y坐标<br>
		 * @param iX2 终止点的相对X坐标<br>
		 * @param iY2 终止点的相对Y坐标<br>
		 * @param sPicFileName 图像文件名称<br>
		 * @return 图像形状的句柄对象<br>
		   */

	public PictureShape addPicture(double iX1,double iY1,double iX2,double iY2,String sPicFileName)throws Exception{
		return new PictureShape(engine.addImage(iX1,iY1,iX2,iY2,sPicFileName),
				 (short) 3);
	}
  /**
   * 将字节数组形式的图像数据插入到WorkSheet指定位置<br>
   * @param iX1 起始点的相对X坐标<br>
   * @param iY1 起始点的相对Y坐标<br>
 * @param iX2 终止点的相对X坐标<br>
 * @param iY2 终止点的相对Y坐标<br>
   * @param pictureData 字节数组形式的图像数据<br>
   * @return 图像形状的句柄对象<br>
   */
	public PictureShape addPicture(double iX1,double iY1,double iX2,double iY2,byte[] pictureData)throws Exception{
		return new PictureShape(engine.addImage(iX1, iY1,iX2,iY2,pictureData),
				(short) 3);
	}
	/**
	 * 从当前Sheet中获得指定索引的图象<br>
	 * @param iIndex 给定的图象索引,不能小于0,否则抛出异常<br>
	 * @return PictureShape对象
	 */
    public PictureShape getPictureShape(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
			if(node.getShape() instanceof PictureObj){
				// Checked before the post-decrement, so a negative index fails at the first
				// picture instead of matching it.
				if(iIndex<0){
					throw new Exception("No Picture found");
				}
				// The index counts only PictureObj shapes, in shape-list order, and is
				// decremented on each one. For iIndex 2, the first two pictures are skipped and
				// the third is returned. A negative index throws at the first picture. A sheet
				// without pictures always reaches the final throw.
				if(iIndex--<=0){
					return new PictureShape(node,(short) 3);
				}
			}
		}
		throw new Exception("No chart found");
	}
	/**
	 * 从当前Sheet中指定索引对象中获得图象数据<br>
	 * @param iIndex 给定的图象索引,不能小于0,否则抛出异常<br>
	 * @return 以字节数组方式给出的图象数据
	 */
   public byte[] getPictureData(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node = node.next()){
  			Shape shape = node.getShape();
			if(shape instanceof PictureObj){
				if(iIndex<0){
					throw new Exception("No image found");
				}
				// Same counting as getPictureShape: only pictures count, and index 0 is the first
				// picture in shape order.
				if(iIndex--<=0){
					return new PictureData((PictureObj)shape).getData();
				}
			}
		}
		throw new Exception("No image found");
	}
	public int getPictureType(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node = node.next()){
  			Shape shape = node.getShape();
			if(shape instanceof PictureObj){
				if(iIndex<0){
					throw new Exception("No image found");
				}
				// Same counting as getPictureData; only the picture type is read from the wrapped
				// data.
				if(iIndex--<=0){
					return new PictureData((PictureObj)shape).getType();
				}
			}
		}
		throw new Exception("No image found");
	}
    /**
     * 从当前Sheet中去除指定索引的Picture<br>
     * @param iIndex 给定图象索引
     */
    public void removePicture(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node = node.next()){
  			Shape shape = node.getShape();
			if(shape instanceof PictureObj){
				if(iIndex<0){
					throw new Exception("No image found");
				}
				// Removal stops at the first match, so one call removes exactly one picture.
				// Indexes of later pictures then shift down by one.
				if(iIndex--<=0){
					engine.removeShape(node);
					return;
				}
			}
		}
		 throw new Exception("No image found");
    }
    /**
	 * 返回当前Sheet中Picture的个数<br>
	 * @return 返回当前Sheet中的Picture个数<br>
	 */
  public int getPictureCount(){
	  int count=0;
	  for(ShapeNode node=engine.getFirstShape();node!=null;node = node.next()){
  			if(node.getShape() instanceof PictureObj){
  				count++;
  			}
	  }
	 return count;
  }
  /** Chart API **/
  /**
   * 将图表对象插入到Sheet中的指定位置.
   * @param iX1 起始点的相对X坐标<br>
   * @param iY1 起始点的相对Y坐标<br>
 * @param iX2 终止点的相对X坐标<br>
 * @param iY2 终止点的相对Y坐标<br>
   * @return ChartShape<br>
   */
	public ChartShape addChart(double iX1,double iY1,double iX2,double iY2)throws Exception{
	    WorkSheet chartSheet = ((ChartObject)engine.addShape(
	            (short) 4,
	            iX1,iY1, iX2, iY2)).getChartSheet();
		return new ChartShape(chartSheet);
	}
    /**
     * 将图表工作表插入到指定的sheet位置
     * oBook.addChartSheet(3) 文件sheet4为图表工作表
     * @return ChartShape
     */
	public ChartShape addChartSheet(int sheetIndex) throws Exception {
        // The sheet at sheetIndex must already exist. It is activated and its type is changed in
        // place, and no sheet is inserted. The engine's active sheet stays on it after the call.
        Sheet sheetAt = engine.getWorkbook().getSheetAt(sheetIndex);
        engine.setActiveSheet(sheetIndex);
        sheetAt.setSheetType((short) 1);
        DrawingBuilder builder = engine.getDrawingBuilder();
        // The fixed anchor values set where the chart is built on the converted sheet. The caller
        // cannot pass them.
        Anchor cAnchor = builder.createAnchor(0, 19, 6, 29);
        WorkSheet chartSheet = builder.createChartSheet(cAnchor);
        return new ChartShape(chartSheet);	}

    /**
     * 通过给定索引得到图表对象.
     * 图表的编号从0开始.
     *
     * @param iIndex 给定图表编号
     * @return 图表的操作对象
     */
	public ChartShape getChart(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
			if(node instanceof ChartObject){
				if(iIndex<0){
					throw new Exception("No chart found");
				}
				// Index 0 is the first ChartObject met in shape order. Other node kinds are
				// skipped and do not use up an index.
				if(iIndex--<=0){
					ChartObject chartObject = (ChartObject)node;
					return new ChartShape(chartObject.getChartSheet());
				}
			}
		}
		throw new Exception("No chart found");
	}
	 /**
     * 去除指定的图表对象
     *
     * @param iIndex 图表的编号
     */
    public void removeChart(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
			if(node instanceof ChartObject){
				if(iIndex<0){
					throw new Exception("No chart found");
				}
				// One chart is removed per call. Later charts then move down one index, so
				// removing several by index should go from the highest index down.
				if(iIndex--<=0){
					engine.removeShape(node);
					return;
				}
			}
		}
		throw new Exception("No chart found");
    }
    /**
     * 返回包含在当前工作表中图表对象数量
     *
     * @return 工作表中图表对象数目.
     */
    public int getChartCount(){
		int count=0;
		  for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
	  			if(node instanceof ChartObject){
	  				count++;
	  			}
		  }
	    return count;
	}
    /**
     * 拷贝一个图表对象到指定的位置
     * oBook.copyChartTo(chart1,0,0,598,380) 将chart1拷贝到坐标（0,0,598,380）的位置
     * @param chartShape 要复制的图表
     * @param iX1 起始点的相对X坐标
     * @param iY1 起始点的相对Y坐标
     * @param iX2 终止点的相对X坐标
     * @param iY2 终止点的相对Y坐标
     */
    public void copyChartTo(ChartShape chartShape,int iX1,int iY1,int iX2,int iY2)throws Exception{
        ChartObject chartObject = (ChartObject)engine.addShape(
                (short) 4,
                iX1,iY1, iX2, iY2);

        WorkSheet chartSheetCopy = chartObject.getChartSheet();
        // The new object's own index is saved here because copyFrom copies the whole source chart.
        // Restoring the index afterwards keeps the copy distinct from the chart it was copied
        // from.
        int oldIndex = chartObject.getIndex();
        chartSheetCopy.copyFrom(chartShape.getChartModel());
        // Restored before the anchor is reset.
        chartObject.setIndex(oldIndex);
        ((ChartAnchor) chartSheetCopy.getAnchor()).setPosition(iX1, iY1, iX2, iY2);
    }


    /** HyperLink API **/
	/**
     * 向当前sheet中的指定位置添加超连接
     * Example
     * <pre> HyperLink hyperlink=
     * oWorkBook.addHyperlink(0,0,0,0, "http://www.site.example",HyperLink.URL,"Click me")
     * </pre>
	 * @param iRowFr 超连接区域的起始行索引
	 * @param iColFr 超连接区域的起始列索引
	 * @param iRowTo 超连接区域的终止行索引
	 * @param iColTo 超连接区域的终止列索引
	 * @param sLocation 超连接的链接位置,可以为以下之一:<br>
	 * <li>URL</li>
	 * <li>链接到文件</li>
	 * <li>链接到工作表(Sheet1!A2:D4)</li>
	 * <li>链接到邮件(mailto:...)</li>
	 * <li>链接到FTP</li>
     *@param type
     *@param sHint 给出连接点的提示字符串
	 * @return 返回显示创建的超连接对象
	 */
	public HyperLink addHyperlink(int iRowFr, int iColFr, int iRowTo,
			int iColTo, String sLocation,int type,String sHint)throws Exception{
		// The link always goes on the active sheet, whichever sheet the caller last addressed by
		// index.
		return new HyperLink(engine.addHyperlink(
					engine.getSheetNumber(),
					 iRowFr, iColFr, iRowTo, iColTo,
					 sLocation,type,sHint).
				toRecord());
	}
	/**
	 * 获得指定位置的超联接
	 * @param iIndex 超联接的索引,最小索引为0.
	 @return  该位置的超连接(不存在超连接时则返回 null)
 	 */
	public HyperLink getHyperlink(int iIndex)throws Exception{
		HyperlinkRecord[] hlinks = engine.getHyperlinks(engine.getSheetNumber());
		// An index at or past the number of links returns null, as does a sheet with no links at
		// all.
		if(hlinks!=null&&iIndex<hlinks.length){
			return new HyperLink(hlinks[iIndex]);
		}
		return null;
	}
	/**
	 * 获得在指定行列的超联接
	 * @param iRow  行索引
	 * @param iCol  列索引
	 * @return 该位置的超连接(不存在超连接时则返回 null)
	 */
	public HyperLink getHyperlink(int iRow,int iCol)throws Exception{
		HyperlinkRecord[] hlinks=engine.getHyperlinksIn(iRow,iCol,iRow,iCol);
		if(hlinks==null||hlinks.length==0){
			return null;
		}
		// When several links cover the cell, only the first one returned by the engine is given
		// back.
		return new HyperLink(hlinks[0]);
	}
	/**
	 * Remove the specified Link
	 * 去除指定位置的超连接
	 * @param oHyperLink the Removed Link
	 */
	public void removeHyperlink(HyperLink oHyperLink)throws Exception{
		engine.removeHyperlink(oHyperLink.getImpl());
	}
	/** Comment API **/
	/**
	 * 在指定的工作表单元上添加一个注解对象
	 * @param iRow 单元格的行索引
	 * @param iCol 单元格的列索引
	 * @param sText 注解内容
	 * @param sAuthor 注解作者
	 */
	public void addComment(int iRow,int iCol,String sText,String sAuthor)throws Exception{
		DrawingBuilder builder = engine.getDrawingBuilder();
		// The box is anchored beside the cell. A comment on row 2, column 3 spans columns 4.5 to
		// 7.0 and rows 2.5 to 7.0, which is 2.5 columns wide and 4.5 rows tall.
		Anchor anchor = builder.createAnchor(iCol+1.5,iRow+0.5,iCol+4.0,iRow+5.0);
		Shape shape = builder.createShape(DrawingBuilder.COMMENT, anchor);
		// Row and column are cast to short. Indexes above 32767 wrap and are stored as negative
		// values.
		shape.setText(sText);
		((LabelShape)shape).setRow((short)iRow);
		((LabelShape)shape).setColumn((short)iCol);
		((LabelShape)shape).setAuthor(sAuthor);
		// a cell for the comment where none is: one there keeps its content (a formula cell was replaced by an empty one)
		if(engine.getActiveSheet().getCell(iRow, iCol)==null)
			engine.getActiveSheet().getCellWithDefault(iRow, iCol,false, false,false );
	}
	/**
     * 获得指定行列索引的注解对象
     * @param iRow 行索引
     * @param iCol 列索引
     * @return CommentShape的句柄对象
     */
	public CommentShape getComment(int iRow,int iCol)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
			Shape shape = node.getShape();
			// group 4 marks a cell comment
			if((shape instanceof LabelShape)&&shape.groupIndex==4){
				short row=((LabelShape)shape).getRow();
				short col=((LabelShape)shape).getColumn();
				// Stored positions are shorts, so a row or column above 32767 passed in here never
				// matches a stored comment.
				if(iRow==row&&iCol==col){
					return new CommentShape((LabelShape) shape);
				}
			}
		}
		throw new Exception("No comment found");
	}
    /**
     * 获得当前表上注解的数量
     * @return 个数
     */
    public int getCommentCount(){
    	 int iCount=0;
    	  for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
  			Shape shape = node.getShape();
  			// Only comments in group 4 are counted, the same test getComment uses, so the count
  			// and the indexes agree.
  			if((shape instanceof LabelShape)&&shape.groupIndex==4){
  				iCount++;
			}
    	  }
          return iCount;
     }
	/**
	 * 返回指定索引的注解对象
	 * @param iIndex 注解的索引
	 * @return CommentShape对象
	 */
	public CommentShape getComment(int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
  			Shape shape = node.getShape();
			// Only group-4 comments use up an index; index 0 is the first one in shape order.
			if((shape instanceof LabelShape)&&shape.groupIndex==4){
				if(iIndex<0){
					throw new Exception("No comment found");
				}
				if(iIndex--<=0){
					return new CommentShape((LabelShape) shape);
				}
			}
		}
		throw new Exception("No comment found");
    }
    public void removeComment(CommentShape sshape)throws Exception{
    	engine.removeShape(new ShapeNode(sshape.getShape()));
    }

    /**
	*<p> 
	 * 对当前选区应用自动筛选
	 * <pre>
	 * 例子
	 * oWorkBook.setSelection("A1:D100"); 
	 *       //此区域有表头
	 * oWorkBook.autoFilter();
	 * </pre></p>
	 */
	public void autoFilter()throws Exception{
		// Applied under the book's lock, which the filter's background task takes too.
		engine.refreshState();
		try{
			engine.getAutoFilter().apply();
		}finally{
			engine.releaseState();
		}
	}
	/**
	*<p>
	*  为当前工作表新建一个条件格式
	*@return 新建的条件格式
	 */
	public ConditionFormat CreateConditionFormat(){
		// The format is bound to the sheet that is active now. Switching sheets before applying it
		// does not rebind it.
		ConditionalFormat sf=
			new ConditionalFormat(engine.getWorkbook().getSheetAt(
				engine.getSheetNumber()));
		return new ConditionFormat(sf);
	}

    /**
	*<p>
	*  将条件格式应用到当前选区<br>
	 */
	public void setConditionalFormats(ConditionFormat[] sfs)throws Exception{
		// One engine format per wrapper, in the same order. They are applied to the current
		// selection.
		ConditionalFormat[] sf=new ConditionalFormat[sfs.length];
		for(int i=0;i<sfs.length;i++){
			sf[i]=sfs[i].getFormat();
		}
		engine.setConditionalFormats(sf);
	}


    public ConditionFormat[] getConditionalFormats()throws Exception{
        ConditionalFormat[] sf = engine.getConditionalFormats();
        // Each engine format is wrapped in order, so both arrays have the same length.
        ConditionFormat[] sfs = new ConditionFormat[sf.length];
        for (int i = 0; i < sf.length; i++) {
           sfs[i] = new ConditionFormat(sf[i]);
        }
        return sfs;
   }

	/**
	*<p>
	 * 修改调色板(Palette)中指定位置的颜色<br>
	 * <pre>
	 * 例子
	 * oWorkBook.setPaletteEntry(9,255,255,255);
	 * </pre></p>
	 */
	public void setPaletteEntry(int iIndex,int iRed,int iGreen,int iBlue){
		engine.getWorkbook().setPaletteColor(iIndex,iRed, iGreen, iBlue );
	}

	/**
	 * 向工作表中指定的区域插入一个新的窗体控件<br>
	 * @param iX1 起始点的相对X坐标
	 * @param iY1 起始点的相对Y坐标
	 * @param iX2 终止点的相对X坐标
	 * @param iY2 终止点的相对Y坐标
	 * @param iType 窗体控件的类型
	 * @return 窗体控件的句柄对象
	 */
    public FormControlShape addFormControl(double iX1,double iY1,double iX2,double iY2,int iType)throws Exception{
    	DrawingBuilder builder = engine.getDrawingBuilder();
    	Anchor anchor = builder.createAnchor(iX1,iY1,iX2,iY2);
		Shape shape = builder.createShape(FormControlType.CONTROL, anchor);
		((ComboEditor)shape).controlType=(short)iType;
		// The line style is tied to its shape before the handle is returned.
		shape.lineStyle.attachShape(shape);
		return new FormControlShape(new ShapeNode(shape),(short)iType);
	}
	/**
	 * 返回指定的窗体控件
	 * @param iType 窗体控件类型
	 * @param iIndex 该类型窗体控件的索引
	 * @return 窗体控件的句柄对象
	 */
	public FormControlShape getFormControl(int iType,int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
  			Shape shape = node.getShape();
			if((shape instanceof ComboEditor)
					&&((ComboEditor)shape).controlType==iType){
				if(iIndex<0){
					throw new Exception("No shape found");
				}
				// The index counts only controls whose stored type equals iType. Index 1 of type T
				// is the second control of that type, whatever other shapes lie between.
				if(iIndex--<=0){
					return new FormControlShape(new ShapeNode(shape),((ComboEditor)shape).controlType);
				}
			}
		}
		throw new Exception("No shape found");
	}

	/**
	 * 去除指定的窗体控件
	 * @param iType 窗体控件类型
	 * @param iIndex 该类型窗体控件的索引
	 */
	public void removeFormControl(int iType,int iIndex)throws Exception{
		for(ShapeNode node=engine.getFirstShape();node!=null;node=node.next()){
  			Shape shape = node.getShape();
			if((shape instanceof ComboEditor)&&((ComboEditor)shape).controlType==iType){
				if(iIndex<0){
					throw new Exception("No shape found");
				}
				// One control is removed per call. Later controls of the same type move down one
				// index.
				if(iIndex--<=0){
					engine.removeShape(new ShapeNode(shape));
					return;
				}
			}
		}
		throw new Exception("No shape found");
	}
    /**
     * 向工作表中插入一个自选图形
     * @param iX1 起始点的相对X坐标
     * @param iY1 起始点的相对Y坐标
     * @param iX2 终止点的相对X坐标
     * @param iY2 终止点的相对Y坐标
     * @param iType Shape的类型
     * @return AutoShape对象，返回新插入的AutoShape对象
     */
    public AutoShape addAutoShape(double iX1, double iY1, double iX2, double iY2, short iType)throws Exception {
        DrawingBuilder builder = engine.getDrawingBuilder();
        Anchor anchor = builder.createAnchor(iX1, iY1, iX2, iY2);
        Shape shape = builder.createShape(new AutoShapeType(iType), anchor);
        // The type value is kept both in the shape type and in the returned handle.
        return new AutoShape(new ShapeNode(shape), iType);
    }
	public void setCSVString(String sText) throws Exception {
		engine.setCSVString(sText);
	}
	public void read(InputStream inStream)throws Exception{
		engine.readStream(inStream);
	}
	public void read(InputStream inStream,String sPswd)throws Exception{
		engine.readStreamWith(inStream,new PasswordOptions(sPswd));
	}
	public void readURL(String url)throws Exception{
		engine.readUrlString(url);
	}
	public void readURL(String url,String sPswd)throws Exception{
		engine.readUrlString(url,new PasswordOptions(sPswd));
	}
	public void read(String sFileName)throws Exception{
		engine.readFileName(sFileName);
	}
	public void read(String sFileName,String sPswd)throws Exception{
		engine.readFileWith(sFileName,new PasswordOptions(sPswd));
	}
	public void write(String sFileName)throws Exception{
		// Pending edits are flushed before saving, so the file matches the in-memory state. Every
		// write overload except writeXML does the same.
		engine.flush();
		engine.setNamedFormat(sFileName,(short) 11);
	}
	public void writeCSV(String sFileName)throws Exception{
		engine.flush();
		// Format code 3 is shared with writeCSV(OutputStream); code 11 with the other write
		// overloads.
		engine.setNamedFormat(sFileName,(short) 3);
	}
	public void write(String sFileName,String sPswd)throws Exception{
		engine.flush();
		// The same code 11 as write(String), with the password carried in the StyleSpec.
		engine.setNamedFormat(sFileName,new StyleSpec((short) 11,0,sPswd,null,(short) 2));
	}
	public void write(OutputStream outStream)throws Exception{
		engine.flush();
		engine.writeStream(outStream,(short) 11);
	}
	public void writeCSV(OutputStream outStream)throws Exception{
		engine.flush();
		engine.writeStream(outStream,(short) 3);
	}
	public void write(OutputStream outStream,String sPswd)throws Exception{
		engine.flush();
		engine.writeStream(outStream,new StyleSpec((short) 11,0,sPswd,null,(short) 2));
	}
	public void setTextSelection(int startIndex,int endIndex) throws Exception{
		engine.setTextSelection(startIndex,endIndex);
	}
	public BookPivotRangeModel getPivotModel() {
		PivotAccess access = engine.getPivotAccess();
		return new BookPivotRangeModel(engine,access);
	}
	/**
	 * 依照数据源范围创建pivot
	 * @param srcSheet 源工作表索引
	 * @param srcRow1 源区域起始行索引
	 * @param srcCol1 源区域起始列索引
	 * @param srcRow2 源区域终止行索引
	 * @param srcCol2 源区域终止列索引
	 * @param destSheet 目标工作表索引
	 * @param destRow1 目标区域起始行索引
	 * @param destCol1 目标区域起始列索引
	 */
	public BookPivotRange addPivotRange(int srcSheet,int srcRow1, int srcCol1, int srcRow2,
			int srcCol2,int destSheet,int destRow1, int destCol1) throws BookException {
		Workbook workbook = engine.getWorkbook();
		SheetImpl srcSheetImpl = workbook.getSheetAt(srcSheet);
		SheetImpl destSheetImpl=workbook.getSheetAt(destSheet);
		// Order matters. getPivotAccess works from the engine's active sheet and cell
		// (getActivePivotRange relies on the same rule), so the destination sheet and cell are
		// made active before access is obtained. Both stay active after the call.
		engine.setActiveSheet(destSheet);
		engine.setFormatAt(destRow1,destCol1);
		PivotAccess access = engine.getPivotAccess();
		PivotTableRef pivotTableRef = access.getSourceTable();
		pivotTableRef.getLayout().setRange(srcSheetImpl,srcRow1,srcCol1,srcRow2,srcCol2);
		pivotTableRef.setTarget(destSheetImpl, destRow1, destCol1);
		// The pivot is built only on commit. getResult is read afterwards to get the handle of the
		// new pivot.
		access.setTable(pivotTableRef);
		PivotHandle handle = access.getPivotView();
		return new BookPivotRange(handle);
	}
	/**
	 * 以query为数据源创建pivot
	 * @param query 数据查询对象
	 * @param rsheetIndex 目标工作表索引
	 * @param destRow1 目标区域起始行索引
	 * @param destCol1 目标区域起始列索引
	 */
	public BookPivotRange addPivotRange(SXQuery query,int rsheetIndex,int destRow1, int destCol1) throws BookException {
		SheetImpl sheet=engine.getWorkbook().getSheetAt(rsheetIndex);
		// As in the range-source overload, the target must be active before getPivotAccess is
		// called.
		engine.setActiveSheet(rsheetIndex);
		engine.setFormatAt(destRow1, destCol1);
		PivotAccess access = engine.getPivotAccess();
		PivotTableRef pivotTableRef = access.getSourceTable();
		pivotTableRef.getLayout().setQuery(query);
		pivotTableRef.setTarget(sheet, destRow1, destCol1);
		access.setTable(pivotTableRef);
		PivotHandle handle = access.getPivotView();
		return new BookPivotRange(handle);
	}
	/**
	 * 创建pivot，并设置好数据源和目标区域
	 * @return 创建的pivot,区域无法解析时返回null
	 */
	public BookPivotRange addPivotRange(String srcRange, String targetRange) throws BookException{
		Workbook workbook = engine.getWorkbook();
		SheetImpl sheet=engine.getActiveSheet();
		CellRefResult srcResult=sheet.parseFormula(srcRange, 0, 0, 1076887554, null,workbook.getFormats().lookup(536870912));
		CellRefResult targetResult=sheet.parseFormula(targetRange, 0, 0, 1076887553, null,workbook.getFormats().lookup(536870912));
		CellAnchor srcAnchor=srcResult.getAnchor();
		CellAnchor targetAnchor=targetResult.getAnchor();
		// Either reference failing to resolve to a cell anchor gives null and not an exception. In
		// that case nothing is activated and no pivot is created.
		if(srcAnchor==null||targetAnchor==null)
			return null;
		CellSpan cspan=new CellSpan();
		targetAnchor.fillSpan(cspan);
		SheetImpl destSheetImpl=targetAnchor.getSheet();
		// A target written without a sheet name falls back to the sheet that was active when the
		// references were parsed.
		if(destSheetImpl==null){
			destSheetImpl=sheet;
		}
		engine.setActiveSheet(destSheetImpl.getSheetNumber());
		// The top-left cell of the target span becomes the active cell, so that getPivotAccess
		// below is bound to the target position.
		engine.setFormatAt(cspan.getRow(),cspan.getCol());

		PivotAccess access = engine.getPivotAccess();
		PivotTableRef pivotTableRef = access.getSourceTable();
		pivotTableRef.getLayout().setRangeRef(srcResult.getAnchor());
		pivotTableRef.apply(targetAnchor);
		access.setTable(pivotTableRef);
		PivotHandle handle = access.getPivotView();
		return new BookPivotRange(handle);
	}
	/**
	 * 根据所在单元格获取pivot<br>
	 * @param row 行索引
	 * @param col 列索引
	 * @return 返回该位置的pivot,不存在时返回null
	 */

	public BookPivotRange getActivePivotRange(int row,int col) throws BookException {
		// The active cell is moved to (row,col) and stays there. A cell outside any pivot gives a
		// null handle and so a null result.
		engine.setFormatAt(row,col);
		PivotHandle handle = engine.getPivotAccess().getPivotView();
		if(handle==null){
			return null;
		}
		return new BookPivotRange(handle);
	}
	public void setActiveCell(int row,int col)throws Exception{
		engine.setFormatAt(row,col);
	}
	public int getActiveRow(){
		return engine.getActiveRow();
	}
	public int getActiveCol(){
		return engine.getActiveCol();
	}
	/** 获得当前表的最大列值<br>
	 * @return 返回当前表的最大列
	 */
	public int getLastCol(){
		return engine.getLastCol();
	}
	public int getLastColForRow(int row)throws Exception{
		return engine.getLastColForRow(row);
	}
	public int getLastRow(){
		return engine.getLastRow();
	}
	public short getType(int iRow,int iCol)throws Exception{
		return engine.getTypeAt(iRow, iCol);
	}
	public short getType(int iSheet,int iRow,int iCol)throws Exception{
		return engine.getTypeInSheet(iSheet, iRow, iCol);
	}
	public short getType()throws Exception{
		return engine.getActiveType();
	}
	/** 获得页眉字符串<br>
	 * @return 返回页眉字符串<br>
	 */
	public String getPrintHeader(){
		return engine.getHeaderText();
	}
	/** 设置页眉字符串<br>
	 * @param sHeader 页眉字符串<br>
	 */
	public void setPrintHeader(String sHeader){
		engine.setHeaderText(sHeader);
	}
	/** 获得页脚字符串<br>
	 * @return 返回页脚字符串<br>
	 */
	public String getPrintFooter(){
		return engine.getFooterText();
	}
	/**设置页脚字符串<br>
	 * @param sFooter 页脚字符串<br>
	 */
	public void setPrintFooter(String sFooter){
		engine.setFooterText(sFooter);
	}
	public double getPrintHeaderMargin(){
		return engine.getHeaderMargin();
	}
	public void setPrintHeaderMargin(double headerMargin){
		engine.setHeaderMargin(headerMargin);
	}
	public double getPrintFooterMargin(){
		return engine.getFooterMargin();
	}
	public void setPrintFooterMargin(double footerMargin){
		engine.setFooterMargin(footerMargin);
	}
	public double getPrintTopMargin(){
		return engine.getMarginTop();
	}
	public void setPrintTopMargin(double topMargin){
		engine.setMarginTop(topMargin);
	}
	public double getPrintBottomMargin(){
		return engine.getMarginBottom();
	}
	public void setPrintBottomMargin(double bottomMargin){
		engine.setMarginBottom(bottomMargin);
	}
	public double getPrintLeftMargin(){
		return engine.getMarginLeft();
	}
	/** Set printing margin
	 * @param leftMargin 左边界值
	 */
	public void setPrintLeftMargin(double leftMargin){
		engine.setMarginLeft(leftMargin);
	}
	public double getPrintRightMargin(){
		return engine.getMarginRight();
	}
	public void setPrintRightMargin(double rightMargin){
		engine.setMarginRight(rightMargin);
	}
	/** 获得纸张类型<br>
	 * @return 纸张类型ID<br>
	 * @see #setPrintPaperSize
	 */
	public short getPrintPaperSize(){
		return (short)engine.getPaperSize();
	}
	/**
	 * 设置纸张类型<br>
	 * @param sSize 纸张类型ID
	 *@see #getPrintPaperSize
	 */
	public void setPrintPaperSize(short sSize)throws Exception{
		engine.setPaperSize(sSize);
	}
	/**
	 * 返回页面的高度
	 */
	public int getPrintPaperHeight(){
		return engine.getPageHeight();
	}
	/**
	 * 返回页面的宽度
	 */
	public int getPrintPaperWidth(){
		return engine.getPageWidth();
	}
	/** 设置纸张的宽度和高度<br>
	* @param dWidth 纸张宽度<br>
	* @param dHeight 纸张高度<br>
	 */
	public void setPrintPaperSize(int dWidth,int dHeight)throws Exception{
		engine.setPaperSize(dWidth, dHeight);
	}
	/**
	 * 应用到在此工作表上纸张的缩放百分比<br>
	 */
	public int getPrintScale(){
		return engine.getScale();
	}
	public void setPrintScale(int printScale)throws Exception{
		engine.setPrintScale(printScale);
	}
	public boolean isPrintScaleFitToPage(){
		return engine.isScaleFitToPage();
	}
	/**
	 * 设置打印时是否缩放以适应页面<br>
	 * @param boValue 是否适应页面<br>
	 * @see #isPrintScaleFitToPage
	 */
	public void setPrintScaleFitToPage(boolean boValue){
		engine.setFitToPage(boValue);
	}
	/**
	 * 获得当前工作表适应页面时水平方向页面的个数<br>
	 * @return 水平方向页面的个数<br>
	 */
	public int getPrintScaleFitHPages(){
		return engine.getFitHPages();
	}
	/**
	 * 设置当前工作表适应页面时水平方向页面的个数
	 * @param lXHPages 页面个数<br>
	 * @see #getPrintScaleFitHPages
	 */
	public void setPrintScaleFitHPages( int lXHPages)throws Exception{
		engine.setFitHPages(lXHPages);
	}
	/**
	 * 获得当前工作表适应页面时垂直方向页面的个数<br>
	 * @return 垂直方向页面的个数<br>
	 */
	public int getPrintScaleFitVPages(){
		return engine.getFitVPages();
	}
	/**
	 * 设置当前工作表适应页面时垂直方向页面的个数
	 * @param lXVPages 页面个数<br>
	 * @see #getPrintScaleFitVPages
	 */
	public void setPrintScaleFitVPages( int lXVPages )throws Exception{
		engine.setFitVPages(lXVPages);
	}
	/**
	 * 是否自动设置页码<br>
	 * @return 自动页码标记
	 */
	public boolean isPrintAutoPageNumbering(){
		return engine.isAutoPageNumbering();
	}
	
	/**
	 * 设置是否自动设置页码<br>
	 * @param boAutoPageNumber 自动页码标记
	 * @see #isPrintAutoPageNumbering
	 */
	public void setPrintAutoPageNumbering(boolean boAutoPageNumber){
		engine.setAutoPageNumbering(boAutoPageNumber);
	}
	/**
	 * 获得当前工作表打印时的起始页号<br>
	 * @return 打印时的起始页号<br>
	 * @see #setPrintStartPageNumber
	 */
	public int getPrintStartPageNumber(){
		return engine.getFirstPage();
	}
	/**
	 * 设置当前工作表打印时的起始页号<br>
	 * @param lStartPageNumber 打印时的起始页号<br>
	 * @see #getPrintStartPageNumber
	 */
	public void setPrintStartPageNumber(int lStartPageNumber)throws Exception{
		engine.setFirstPage(lStartPageNumber);
	}
	/**
	 * 获得打印标题.<br>
	 * @see #setPrintTitles
	 */
	public String getPrintTitles()throws Exception{
		return engine.getPrintTitles();
	}
	/** 设置打印时的列标题或者行标题
	 * @param rowTitles 行标题,列标题引用公式字符串<br>
	 * @see #getPrintTitles
	 */
	public void setPrintTitles(String rowTitles)throws Exception{
		engine.setPrintTitles(rowTitles);
	}
	/**
	 * 判断是否需要在打印时显示行列标题<br>
     * @return true为需要打印,false为不需要打印
	 * @see #setPrintRowColHeading
	 */
	public boolean isPrintRowColHeading(){
		return engine.isRowColHeading();
	}
	/**
	 * 设置是否需要在打印时显示行列标题<br>
     * @param boRowColHeading true为需要打印,false为不需要打印
	 * @see #isPrintRowColHeading
	 */
	public void setPrintRowColHeading(boolean boRowColHeading){
		engine.setHeadingPrinting(boRowColHeading);
	}
	
	/**
	 * 获得页面上是否打印网格<br>
	 * @return true为需要打印网格<br>
	 * 	false为不需要打印网格
	 */
	public boolean isPrintGridLines(){
		return engine.isGridLines();
	}
	/**
	 * 设置页面上是否打印网格<br>
	 * @param boEnable true为需要打印网格<br>
	 * 	false为不需要打印网格
	 * @see #isPrintGridLines
	 */
	public void setPrintGridLines(boolean boEnable){
		engine.setGridPrinting(boEnable);
	}
	/**获得页面是否垂直居中
	* @return true为需要
	*	false为不需要
	*/
	public boolean isPrintVCenter(){
		return engine.isVCenter();
	}
	/**
	 * 设置页面是否垂直居中<br>
	 * @param boValue true为需要
	 * 	false为不需要
	 * @see #isPrintVCenter
	 */
	public void setPrintVCenter(boolean boValue){
		engine.setVerticalCentering(boValue);
	}
	/**
	 * 判断页面是否水平居中<br>
	 * @return true为水平居中
	 * 	false为不需要水平居中
	 */
	public boolean isPrintHCenter(){
		return engine.isHCenter();
	}
	/**
	 * 设置页面是否水平居中<br>
	 * @param boEnable true为水平居中
	 * 	false为不需要水平居中
	 *@see #isPrintHCenter
	 */
	public void setPrintHCenter(boolean boEnable){
		engine.setHorizontalCentering(boEnable);
	}
	/**
	 * 获得页面纸张方向<br>
	 * @return 页面纸张方向
	 * 	true为横向
     *  false为纵向
	 */
	public boolean isPrintLandscape(){
		return engine.isLandscape();
	}
	/**
	 * 设置页面纸张方向<br>
	 * @param boEnable 需要设置的页面纸张方向参数
	 * 	true为横向
     * 	false为纵向
	 * @see #isPrintLandscape
	 */
	public void setPrintLandscape(boolean boEnable){
		engine.setLandscape(boEnable);
	}
	/**
	 * 检查打印表格的页面顺序(不影响页面内容)<br>
     * @return 页面顺序<br>
     *  false 表示为 从上到下<br>
     * 	true表示为 自左向右
	 */
	public boolean isPrintLeftToRight(){
		return engine.isLeftToRight();
	}
	/**
	 * 对打印表格的页面顺序进行设置(不影响页面内容)<br>
	 * @param boPrintLeftToRight 页面顺序参数<br>
     * 	false 表示为 从上到下<br>
     *  true表示为 自左向右
	 * @see #isPrintLeftToRight
	 */
	public void setPrintLeftToRight(boolean boPrintLeftToRight){
		engine.setLeftToRight(boPrintLeftToRight);
	}
	
	/**
	 * 检查打印时是否不输出颜色<br>
	 * @return true表示为 不输出颜色<br>
     *  false表示为 输出颜色
	 */
	public boolean isPrintNoColor(){
		return engine.isNoColor();
	}
	/**
	 * 设置打印时是否不输出颜色<br>
	 * @param boEnable true表示为 不输出颜色<br>
     * 	false表示为 输出颜色
	 * @see #isPrintNoColor
	 */
	public void setPrintNoColor(boolean boEnable){
		engine.setMonochrome(boEnable);
	}
    /**
     * 获得打印份数<br>
     * @return 打印份数<br>
     */
    public int getPrintNumberOfCopies()throws Exception{
    	return engine.getCopies();
    }

    /**
     * 设置打印份数<br>
     * @param i 打印份数<br>
     * @see #getPrintNumberOfCopies
     */
    public void setPrintNumberOfCopies(int i)throws Exception{
    	engine.setCopies(i);
    }
	/**
	 * 获得当前工作表打印区域引用<br>
	 * @return 打印区域字符串<br>
	 */
	public String getPrintArea()throws Exception{
		return engine.getPrintArea();
	}
	/**
	 * 设置当前工作表的打印区域.
	 * @param opPrintArea 打印区域字符串<br>
	 * @see #getPrintArea
	 */
	public void setPrintArea(String opPrintArea) throws Exception{
		engine.setPrintArea(opPrintArea);
	}
	
	/**
	 * 获得当前工作表是否显示行列标题
	 * @return 是否显示行列标题
	 */
	public boolean isShowRowColHeader(){
		// True when either the row or the column header shows. After a sheet hides only one of
		// them this still returns true, while the setter below always sets both together.
		return (engine.isShowRowHeader())||(engine.isShowColHeader());
	}
	/**
	 * 设置是否显示当前工作表的行列标题
	 * @param opPrintRowColHeader 是否显示行列标题
	 * @see #isShowRowColHeader
	 */
	public void setShowRowColHeader(boolean opPrintRowColHeader){
		// Both header kinds are set to the same value.
		engine.setShowRowHeader(opPrintRowColHeader);
		engine.setShowColHeader(opPrintRowColHeader);
	}
	/**
	 * 获得网格线是否显示
	 * @return 是否显示单元格背景的网格
	 */
	public boolean isShowGridLines(){
		return engine.isShowGridLines();
	}
	/**
	 * 设置网格线是否显示
	 * @param showGridLines 是否显示单元格背景的网格
	 * @see #isShowGridLines
	 */
	public void setShowGridLines(boolean showGridLines){
		engine.setShowGridLines(showGridLines);
	}

    /**
     * 对当前选区的单元格设置数据有效性
     * @param dataValidation 数据有效性对象
     */
    public void setDataValidation(DataValidation dataValidation)throws Exception{
    	// Applies to the current selection; the validation object is not copied.
    	engine.setDataValidation(dataValidation.getRecord());
    }

    /**
     * 对指定单元格设置数据有效性
     * @param dataValidation 数据有效性对象
     */
    public void setDataValidationForCell(int iRow,int iCol,DataValidation dataValidation)throws Exception{
    	engine.setDataValidationForCell(iRow,iCol,dataValidation.getRecord());
    }


     /**
      * 新建一个数据有效性对象
      */
    public DataValidation CreateDataValidation(){
         return new DataValidation(engine.newDataValidation());
     }

    /**
     * 获得指定单元格的数据有效性对象
     * @return DataValidation 数据有效性对象
     */
    public DataValidation getValidation(int iRow,int iCol){
           // Wraps whatever the engine holds for the cell. A new wrapper is returned on each call.
           return new DataValidation(engine.getValidationAt(iRow,iCol));
    }
    public void setXMLStaxMode(boolean staxMode){
    	engine.setStaxMode(staxMode);
    }
    /**
     * Inline cell text mode
     * @param inline
     */
    public void setInlineCellTextMode(boolean inline){
    	engine.setInlineCellText(inline);
    }
    public void setIgnoreEmptyCellsInParsing(boolean bIgnore){
    	engine.setIgnoreEmptyCells(bIgnore);
    }
	/**
	 * read excel2007 book from file
	 * @param filename
	 * @throws Exception
	 */
	public void readXLSX(String filename)throws Exception{
		engine.readFile(filename);
	}
	public void readXLSX(InputStream ins)throws Exception{
		engine.readInput(ins);
	}
	public void readXML(InputStream ins)throws Exception{
		engine.readXmlStream(ins);
	}
	public void readXLSX(String filename,String sPswd)throws Exception{
		engine.readEncrypted(filename,sPswd);
	}
	public void readXLSX(InputStream stream,String sPswd)throws Exception{
		engine.readStream(stream,sPswd);
	}
	public void readXLSB(String filename)throws Exception{
		engine.readFile(filename);
	}
	public void readXLSB(InputStream ins)throws Exception{
		engine.readInput(ins);
	}
	public void readXLSB(InputStream ins,String pass)throws Exception{
		engine.readEncryptedStream(ins,pass);
	}

	public void writeXLSX(String filename)throws Exception{
		engine.flush();
		engine.saveFile(filename);
	}
	public void writeXLSX(OutputStream outs)throws Exception{
		engine.flush();
		engine.writeTo(outs);
	}
	public void writeXML(OutputStream outs)throws Exception{
		engine.writeToSimple(outs);
	}
	public void writeXLSX(String filename,String sPswd)throws Exception{
		engine.flush();
		engine.writeEncrypted(filename,sPswd);
	}
	public void writeXLSX(OutputStream stream,String sPswd)throws Exception{
		engine.flush();
		engine.writeEncryptedStream(stream,sPswd);
	}
	public void writeXLSB(OutputStream outs)throws Exception{
		engine.flush();
		engine.writeToAlt(outs);
	}
	
    /**
     * 设置单元格内容时是否自动重算
     * @param bAutoRecalc
     */
    public void setAutoRecalc(boolean bAutoRecalc){
    	engine.setAutoRecalc(bAutoRecalc);
    }

    /**
     * 加锁
     */
	public void getLock(){
		// Takes the same engine lock that getSheet uses. Each call must be paired with
		// releaseLock.
		engine.refreshState();
	}

    /**
     * 解锁
     */
	public void releaseLock(){
		// Releases the lock taken by getLock; calls must be balanced.
		engine.releaseState();
	}
	/**
	 * set value to the cell<br>
	 * @param sCellRef the entry; a formula starts with a letter will be parsed as a Reference to a Cell<br>
	 * A number start with a digit will be parsed as a double<br>
	 */
	public void setEntry(int row,int col,String sCellRef)throws Exception{
		engine.setCellValue(row,col,sCellRef);
	}
    public void setEntry(int sheet,int row,int col,String sCellRef)throws Exception{
    	engine.setCellValue(sheet,row,col,sCellRef);
    }
    public String getFormattedText(int row,int col)throws Exception{
    	return engine.getText(row,col);
    }
    /**
     * export currentSheet to an image named fileName<br>
     * @param fileName image name
     * @throws Exception
     */
    public void sheetRangeToImage(String fileName)throws Exception{
    	BookView bookView=new BookView();
    	// Pending edits are flushed before the view takes its source, so the image shows them.
    	engine.flush();
    	bookView.setSource(engine.getSheetSource());
    	int lastRow=bookView.getLastRow();
    	int lastCol=bookView.getLastCol();
        Rectangle rect=new Rectangle();
        // copyRange fills rect with the pixel size of rows 0..lastRow and columns 0..lastCol. The
        // image uses that size.
        bookView.copyRange(0,0,lastRow,lastCol,rect);
        int width=(int)rect.getWidth(), height=(int)rect.getHeight();
        // An empty sheet writes no file at all, and no exception is raised.
        if(width<=0||height==0)  //invalid sheet    	
		    return;       
        BufferedImage img=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g=img.createGraphics();	
	    	    
        // One break past the last row and column keeps the whole used area on a single page. With
        // lastRow 9 the break is at 10.
        int[] rowPrintBreaks={lastRow+1};
        int[] colPrintBreaks={lastCol+1};
		// The TYPE_INT_RGB pixels start as 0, which is black, so the background is painted white
		// before drawing.
		g.setColor(Color.white);
    	g.fillRect(0,0,width, height);
    	bookView.drawTo(g,0,0,width, height,0,0,rowPrintBreaks, colPrintBreaks,0,0,0,0);
        ImageIO.write(img, "png", new File(fileName));
    }
    /**
     * export the given certain range to an image by the given specified name<br>
     * @param iFromRow start row
     * @param iFromCol start col
     * @param iToRow end row
     * @param iToCol end col
     * @param fileName image name
     * @throws Exception
     */
    public void sheetRangeToImage(int iFromRow,int iFromCol,int iToRow,int iToCol,String fileName)throws Exception{
    	ImageIO.write(sheetRangeToImage(iFromRow, iFromCol, iToRow, iToCol),"png",new File(fileName));
    }
    /**
     * export the given certain range to an buffered image
     * @param iFromRow start row
     * @param iFromCol start col
     * @param iToRow end row
     * @param iToCol end col
     * @return BufferedImage, or null for an empty range
     */
    public BufferedImage sheetRangeToImage(int iFromRow,int iFromCol,int iToRow,int iToCol)throws Exception{
    	BookView bookView=new BookView(engine.getWorkbook(),engine.getWorkbook().getFormats());
        Rectangle rect=new Rectangle();
        // rect receives the pixel size of the requested range only.
        bookView.copyRange(iFromRow, iFromCol, iToRow, iToCol, rect);
        int width=(int)rect.getWidth(), height=(int)rect.getHeight();
        // An empty range gives null, and the file overload then passes null to ImageIO.write.
        if(width<=0||height==0)  //invalid sheet    	
		    return null;	
        int dpi=300;       
    	BufferedImage img=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g=img.createGraphics();
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);	    
        // The break is counted from the range start, so it equals the number of rows. Rows 5..14
        // give 14+1-5 = 10, and the whole range is one page.
        int[] rowPrintBreaks={iToRow+1-iFromRow};
        int[] colPrintBreaks={iToCol+1-iFromCol};
		// Painted white for the same reason as in the file overload: a new RGB image is black.
		g.setColor(Color.white);
    	g.fillRect(0,0,width, height);
    	bookView.drawTo(g,0,0,width, height,iFromRow,iFromCol,rowPrintBreaks, colPrintBreaks,0,0,0,0);
		return img;	    
    }
    
    /**
     * A Swing view (a panel) of this book: it shows the book's sheets, and the cells edited in it
     * are this WorkBook's cells. It shows the book's own window: the sheet and the cells selected in
     * it are the book's.
     */
    public BookView createView(){
    	BookView view = new BookView(engine.getSheetSource(),null);
    	// the engine's window so far, shown nowhere, gives way to the view's (the active sheet goes on in it)
    	com.selnotia.sheet.DrawingContainer window = engine.getContainer();
    	engine.attach(view.getView(), view.controller);
    	window.dispose();
    	return view;
    }

	public void exportPDF(String fileName)throws Exception{
		exportPDF(fileName,null,true);
	}
    public void exportPDF(String fileName,Map fontEncodeMap,boolean sheetOnly)throws Exception{
		BookView bookView=new BookView(engine.getWorkbook(),engine.getWorkbook().getFormats());
		PdfFontMap fontMap =new PdfFontMap();
		// The stream is opened here and closed after printing.
		FileOutputStream fout=new FileOutputStream(fileName);
		try{
		PdfWriter writer =new PdfWriter(fout,fontMap,fontEncodeMap);
		// 0 prints the active sheet only, 1 prints all sheets
		PrintTask task=new PrintTask(bookView,writer,sheetOnly?0:1);

		task.print((PrintRequestAttributeSet) null);
		}finally{
		fout.close();
		}
    }    
	public void exportPDF(OutputStream fout)throws Exception{
		exportPDF(fout,null,true);
	}
    /**
     * The caller keeps the stream; it is not closed here, unlike the file overload, which closes
     * the stream it opens itself.
     */
    public void exportPDF(OutputStream fout,Map fontEncodeMap,boolean sheetOnly)throws Exception{
		BookView bookView=new BookView(engine.getWorkbook(),engine.getWorkbook().getFormats());
		PdfFontMap fontMap =new PdfFontMap();
		PdfWriter writer =new PdfWriter(fout,fontMap,fontEncodeMap);
		PrintTask task=new PrintTask(bookView,writer,sheetOnly?0:1) ;
		task.print((PrintRequestAttributeSet) null);	   
    }        
    public void print()throws Exception{		
		BookView bookView=new BookView(engine.getWorkbook(),engine.getWorkbook().getFormats()); 
    	bookView.print(false); 
    }
	public void print(PrinterJob printJob,PrintRequestAttributeSet attSet)throws Exception{
		BookView bookView=new BookView(engine.getWorkbook(),engine.getWorkbook().getFormats()); 
    	bookView.print(false,printJob,attSet); 
    }

	/**
     * 设置是否启用工作簿的保护
     * @param bProtected Boolean值
     */
	public void setEnableProtection(boolean bProtected){
		engine.setProtectionEnabled(bProtected);
	}
    /**
     * 获得工作表是否锁定
     * @return Boolean值
     */
	public boolean isSheetProtected(int iSheet)throws Exception{
		return engine.isColProtected(iSheet);
	}
    /**
     * 设置工作表是否锁定
     * @param bProtected Boolean值
     */
	public void setSheetProtected(int iSheet,boolean bProtected,String sPswd)throws Exception{
		// true protects the sheet with sheetProtectionAllowDefault (1024|16384 = 17408). false
		// passes sheetProtectionAllowEverything, which is 0x80000000 and so negative as a Java int
		// (Integer.MIN_VALUE).
		int lckidx=bProtected?sheetProtectionAllowDefault:
			sheetProtectionAllowEverything;
		engine.setSheetProtection(iSheet, bProtected, sPswd,
			  lckidx);                 				
	}
	public void setBookProtection(boolean bProtected,int iProtect,String sPswd)throws Exception{
		engine.setFlagWithName(bProtected,sPswd,
				iProtect);
	}

	public void setSheetProtected(int iSheet,int iProtect,String sPswd)throws Exception{
		// Protection is switched on exactly when any flag is set. Passing sheetProtectionAllowNone
		// (0) unprotects. sheetProtectionAllowSort|sheetProtectionAllowDefault = 2048|17408 =
		// 19456, which is nonzero and so protects.
		engine.setSheetProtection(iSheet,  (iProtect!=sheetProtectionAllowNone),sPswd, iProtect);
	}

    /**
     * 从指定单元格开始写入以制表符分隔的文本
     * @param row1 起始行
     * @param col1 起始列
     * @param hasStyle 是否只写入数值
     * @param dataStr 结构化字符串数据
     * @throws Exception
     */
    public void setTabbedText(int row1,int col1,boolean hasStyle,String dataStr) throws Exception {
        engine.setTabbedText(row1, col1,  hasStyle, dataStr);
    }

    /**
     * 以单个sheet为单位将一个工作簿的内容复制到另一个工作簿
     * @param sourceBook 源工作簿
     * @param srcSheetIndex 源工作簿的sheet索引号
     * @param destSheetIndex  目标工作簿的sheet索引号
     */
    public void CopySheetFromBook(WorkBook sourceBook,int srcSheetIndex,int destSheetIndex)throws Exception{
        SheetEngine sheetEngineSrcBook=sourceBook.engine;
        // The source book's active sheet is switched to srcSheetIndex and left there after the
        // call.
        sheetEngineSrcBook.activateSheet(srcSheetIndex);

        SheetImpl oldSheet = sheetEngineSrcBook.getActiveSheet();

        //隐藏的sheet不复制
        if(oldSheet.getHiddenState()>0){
            throw new java.lang.IllegalArgumentException("Hidden sheet can't be copied! source sheet index "+srcSheetIndex);
        }
        // destSheetIndex must name an existing sheet in this book. Its content is replaced by the
        // copy and the sheet becomes active here.
        this.engine.setActiveSheet(destSheetIndex);
        SheetImpl newSheet=this.engine.getActiveSheet();

        newSheet.setName(oldSheet.getName());//拷贝过来的sheet工作表标签和以前的一样

        newSheet.copyFrom(oldSheet,true);

        // Resets row information from the row after the copied sheet's last row up to 1073741823, the same upper
        // row bound used by setColWidthAutoSize.
        newSheet.setRowFormat(newSheet.getLastRow()+1,1073741823,true,true,0,this.engine.getWorkbook().getUnusedTable(),0,false,false);

        //对过滤范围加以纠正
        Workbook srcBook=sourceBook.engine.getWorkbook();
        DefinedName srcName= srcBook.findDefinedName("_FilterDatabase",oldSheet);
        // A filter range defined on the source sheet is resolved against the source book and
        // written into the new sheet. Without this step a copied auto filter would keep no valid
        // range.
        if(srcName!=null){
            newSheet.setRowAt(13,srcName.resolve(srcBook,0,0,srcBook.getFormats().
    	    		 lookup(1073741825)));
        }
    }

    /**重新设置从第nRow1行到第nRow2行的行信息
     * @param nRow1
     * @param nRow2
     */
    public void resetRowInfo(int nRow1,int nRow2)throws Exception{
        engine.getActiveSheet().setRowFormat(nRow1,nRow2,true,true,0,engine.getWorkbook().getUnusedTable(),0,false,false);
    }

    /**
     * 解析区域引用字符串
     * @param sSelection 包含引用的字符串
     * @return RangeArea,无法解析时返回null
     */
    public RangeArea getFormulaRange(String sSelection){
        try{
        	CellRange aRange = this.engine.getNamedRange(sSelection);
        	int sheetIndex = -1;
            // As in getSelection, the sheet index is -1 when the reference names no sheet. Any
            // parse failure gives null.
            Sheet sheet = aRange.getSheet();
            if(sheet!=null){
            	sheetIndex=sheet.getSheetNumber();
            }
            return new RangeArea(sheetIndex,aRange.getRow1(), aRange.getCol1(), aRange.getRow2(), aRange.getCol2());
        } catch(Exception e){
        }
        return null;
    }

    /**
     * 按三个关键字排序
     * @param row1 起始行
     * @param col1 起始列
     * @param row2 终止行
     * @param col2 终止列
     * @param byRows 按行或按列排序
     * @param key1 第一关键字
     * @param key2 第二关键字
     * @param key3 第三关键字
     */
	public void sort(int row1,int col1,int row2,int col2,boolean byRows,int key1,int key2,int key3){
		// Errors are printed and swallowed, so the caller cannot tell a failed sort from a
		// successful one.
		try {
			engine.sortRange(row1, col1, row2, col2, byRows, key1, key2, key3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 根据多个关键字排序
     * @param row1 起始行
     * @param col1 起始列
     * @param row2 终止行
     * @param col2 终止列
     * @param byRows 按行或按列排序
     * @param keySortData 排序关键字
     */
	public void sort(int row1,int col1,int row2,int col2,boolean byRows,int[] keySortData){
		// As in the three-key overload, failures are printed only and never reach the caller.
		try {
			engine.sortRangeFlag(row1, col1, row2, col2, byRows, keySortData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * 在当前区域内按照changeColumn分类，并将subtypes里的字段分类汇总
     * @param row1
     * @param col1
     * @param row2
     * @param col2
     * @param changeColumn
     * @param subtypes
     */
	public void subTotal(int row1,int col1,int row2,int col2,int changeColumn,int[] subtypes){
		// Failures are printed only, and a bad range leaves the sheet as it was, with no exception
		// thrown.
		try {
			engine.copyRows(row1, col1, row2, col2, changeColumn, subtypes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 从指定单元格开始查找string
     * @param row
     * @param col
     * @param string
     * @return RangeArea,未找到时返回null
     */
	public RangeArea find(int row,int col,String string){
		FindResult result=null;
		try {
			result = engine.searchFirst(row, col, engine.getLastRow(), engine.getLastCol(), string, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(result==null)
			return null;
		// A hit is one cell, so the returned area starts and ends on the same row and column.
		return new RangeArea(result.getSheetIndex(),result.getRow(), result.getCol(), result.getRow(),result.getCol());
	}
    /**
     * 从指定单元格开始查找string，如果 matchEntire参数为true则完全匹配
     * @param row
     * @param col
     * @param string
     * @param matchEntire
     * @return RangeArea,未找到时返回null
     */
	public RangeArea find(int row,int col,String string,boolean matchEntire){
		FindResult result=null;
		try {
			// A partial match uses flags 17. matchEntire adds bit 2, so 17|2 = 19. The search runs
			// from (row,col) to the active sheet's last row and column, and any exception is
			// printed and read as "not found".
			int flags=17;
			if(matchEntire)
				flags|=2;
			result = engine.searchFirst(row, col, engine.getLastRow(), engine.getLastCol(), string, flags);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(result==null)
			return null;
		return new RangeArea(result.getSheetIndex(),result.getRow(), result.getCol(), result.getRow(),result.getCol());
	}
    /**
     * 查找所有出现string的地方替换为replaceStr
     * @param string
     * @param replaceStr
     */
    public void replace(String string,String replaceStr){
    	FindResult result=null;
    	try {
			// The whole used area of the active sheet is searched from (0,0). replaceText is
			// called only when at least one match exists, and any failure is printed, not thrown.
			result = engine.searchFirst(0, 0, engine.getLastRow(), engine.getLastCol(), string, 17);
			if(result!=null){
				engine.runSearch(string,replaceStr,17,result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * 查找所有出现string的地方替换为replaceStr,matchEntire为true时查找完全匹配
     * @param string
     * @param replaceStr
     */

	public void replace(String string,String replaceStr,boolean matchEntire){
    	FindResult result=null;
    	try {
    		int flags=17;
    		if(matchEntire)
    			flags|=2;
			// The search and the replace use flags 19 when matchEntire is set and 17 otherwise.
			result = engine.searchFirst(0, 0, engine.getLastRow(), engine.getLastCol(), string, flags);
			if(result!=null){
				engine.runSearch(string,replaceStr,flags,result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    protected void objectPosToPixels(double x1,double y1,double x2,double y2,Rectangle bounds)throws Exception{
    	engine.getRectangle(x1, y1, x2, y2, bounds);
    }

    public short getShowTabs(){
    	return engine.getShowTabs();
    }
    public void setShowTabs(short showTabs)throws Exception{
    	engine.setShowTabs(showTabs);
    }
    public short getShowVScrollBar(){
    	return engine.getShowVScrollBar();
    }
    public void setShowVScrollBar(short showVScrollBar)throws Exception{
    	engine.setShowVScrollBar(showVScrollBar);
    }
    public short getShowHScrollBar(){
    	return engine.getShowHScrollBar();
    }
    public void setShowHScrollBar(short showHScrollBar)throws Exception{
    	engine.setShowHScrollBar(showHScrollBar);
    }
    public boolean isShowZeroValues(){
    	return engine.isShowZeroValues();
    }
    public void setShowZeroValues(boolean showZeroValues){
    	engine.setShowZeroValues(showZeroValues);
    }
    public void setWorkbookName(String name){
    	engine.setDocumentName(name);
    }
    public void setGroup(String groupName)throws Exception{
    	engine.setGroup(groupName);
    }
    /**
     * 设置工作簿的缺省字体名称
     */
    public void setDefaultFontName(String fontName){
    	engine.setDefaultFontName(fontName);
    }
    public void quitGroup()throws Exception{
    	engine.quitGroup();
    }
    public void dispose(){
    	engine.dispose();
    }
    public int getSheetTabColor(){
    	return engine.getActiveSheet().getSheetSettings().getTabColor();
    }
    public void setSheetTabColor(Color color){
    	// The RGB is matched to a palette index, and the record keeps both the RGB and that index
    	// for the active sheet.
    	int newColor=engine.getWorkbook().getPalette().findColor(color.getRGB(),8);
    	ColorRecord record=new ColorRecord(color.getRGB(),newColor);
    	engine.getActiveSheet().setSheetSettings(record);
    }
    public int getSheetViewType(){
    	return engine.getSheetViewType();
    }
    public void setSheetViewType(int viewType){
    	engine.setSheetViewType(viewType);
    }
    /**
     * 清除单元格的所有内容,文本,公式,格式
     * @param row
     * @param col
     */
    public void clearCell(int row,int col){
    	engine.clearCell(row, col);
    }

	public void setCSVSeparator(char c){
		engine.getWorkbook().csvSeparator=c;
	}
	public char getCSVSeparator(){
		return engine.getWorkbook().csvSeparator;
	}
	public void setShowOutlines(boolean t){
		engine.setShowOutlines(t);
	}
	public void setDocPropParsing(boolean b){
		// A workbook-wide switch, stored directly on the workbook.
		engine.getWorkbook().docPropParsing=b;
	}


    /**
     * 获得文件的内置文档属性
     * @return
     */
    public DocumentBuiltInProperties getBuiltInDocumentProperties(){
         return engine.getWorkbook().getBuiltInProperties();
     }

     public DocumentCustomProperties getCustomDocumentProperties() {
       return engine.getWorkbook().getCustomProperties();
    }

    /**
     *创建一个表
     * @param tableName
     * @param row1
     * @param col1
     * @param row2
     * @param col2
     * @param tableBuiltInStyles
     * @return 一个表的句柄Table对象
     */
    public Table addTable(String tableName,int row1, int col1, int row2, int col2,TableBuiltInStyles tableBuiltInStyles) {
        SheetImpl currentSheet = engine.getActiveSheet();
        // The table is created on the active sheet. The range (row1,col1)-(row2,col2) is bound to
        // that sheet.
        SheetTable table = currentSheet.getTables().addTable(tableName, new CellRange(row1, col1, row2, col2, currentSheet));
        table.setTableBuiltInStyles(tableBuiltInStyles);
        // each column is named once and not blank (Column2, Name2), as the spreadsheet names them, and its header shows it
        java.util.HashSet<String> names = new java.util.HashSet<String>();
        for (int i = 0; i < table.getColumns().size(); i++) {
            TableColumn column = table.getColumns().get(i);
            boolean blank = column.getName() == null || column.getName().length() == 0;
            String base = blank ? "Column" : column.getName();
            String name = blank ? base + (i + 1) : base;
            for (int k = 2; !names.add(name.toLowerCase()); k++)
                name = base + k;
            if (!name.equals(column.getName())) {
                column.setName(name);
                try {
                    currentSheet.setText(row1, col1 + i, name);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return table;
    }

    /**
     * 根据（row，col）来获得该位置的单元格的Table元素
     * @param row
     * @param col
     * @return 一个表的句柄Table对象
     */
    public Table getTable(int row, int col) {
		return engine.getActiveSheet().getTables().findTable(row, col);
	}

    /**
     * 创建表格样式
     * @param tableStyleName
     * @param tableStyleElements
     */
    public void CreateTableStyle(String tableStyleName, HashMap<TableStyleElement, RangeStyle> tableStyleElements) {
        // The style is registered in the workbook under tableStyleName. Elements come from the map
        // keyed by TableStyleElement, one entry per key.
        Workbook workbook = engine.getWorkbook();
        SheetImpl currentSheet = engine.getActiveSheet();

        TableStyle tableStyle = new TableStyle();
        HashMap tableElements = new HashMap();
        try {
        	for (TableStyleElement key : tableStyleElements.keySet()) {
				RangeStyle rangeStyle = tableStyleElements.get(key);
				TableStyleEntry entry=new TableStyleEntry(currentSheet);
				entry.setStyle(rangeStyle.getCellFormat());
				tableElements.put(key, entry);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
			
		}

        tableStyle.setStyleName(tableStyleName);
        tableStyle.load(tableElements);
        workbook.dataMap.put(tableStyleName,tableStyle);
    }
    /**
     * 获取Sheet的其它属性
     * @param varType
     * @return Object
     */
	public Object getSheetProperty(SheetVarType varType){
		return engine.getActiveSheet().getSheetVar(varType);
	}
	public boolean isSheetRightToLeft(){
		return engine.isRightToLeft();
	}
	/**
	 * 设置工作表是否从右向左显示<br>
	 * @param rtl true为从右向左<br>
	 */
	public void setSheetRightToLeft(boolean rtl){
		engine.setRightToLeft(rtl);
	}
	public boolean isCalcOnSave(){
		return engine.isCalcOnSave();
	}
	/**
	 * 设置保存时是否重新计算
	 * @param calcOnSave 保存时是否重新计算
	 *@see #isCalcOnSave
	 */
	public void setCalcOnSave(boolean calcOnSave){
		engine.setCalcOnSave(calcOnSave);
	}

     public String getVersionString() {
            return "SelnoTia For Java4.1.6,Build 20151120";
      }
}
