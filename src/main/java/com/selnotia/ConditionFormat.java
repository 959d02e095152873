package com.selnotia;

import com.selnotia.biff.ColorScale;
import com.selnotia.biff.ColorScalePoint;
import com.selnotia.biff.FormatCondition;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A public view of a FormatCondition. Type and operator use the constants below.
 */
public class ConditionFormat{
	/**
	 *  A constant that specify the condition type is none(no condition).
	 */
	public static final short eTypeNone = 0x00;
	
	/**
	 *  A constant that specify the condition type is comparing the value of cell.
	 */
	public static final short eTypeCell = 0x01;
	
	/**
	 *  A constant that specify the condition type is formula.
	 */
	public static final short eTypeFormula = 0x02;

	/**
	 *  A constant that specify the condition operator is none(no condition operator).
	 */
	public static final short eOperatorNone = 0x00;
	
	/**
	 *  A constant that specify the condition operator is between.
	 */
	public static final short eOperatorBetween = 0x01;
	
	/**
	 *  A constant that specify the condition operator is not between.
	 */
	public static final short eOperatorNotBetween = 0x02;
	
	/**
	 *  A constant that specify the condition operator is equal to.
	 */
	public static final short eOperatorEqual = 0x03;
	
	/**
	 *  A constant that specify the condition operator is not equal to.
	 */
	public static final short eOperatorNotEqual = 0x04;
	
	/**
	 *  A constant that specify the condition operator is greater than.
	 */
	public static final short eOperatorGreaterThan = 0x05;
	
	/**
	 *  A constant that specify the condition operator is less than.
	 */
	public static final short eOperatorLessThan = 0x06;
	
	/**
	 *  A constant that specify the condition operator is greater than or equal to.
	 */
	public static final short eOperatorGreaterThanOrEqual = 0x07;
	
	/**
	 *  A constant that specify the condition operator is less than or equal to.
	 */
	public static final short eOperatorLessThanOrEqual = 0x08;

	private FormatCondition format;

	ConditionFormat(FormatCondition format)
	{
		this.format = format;
	}

	com.selnotia.sheet.ConditionalFormat getFormat()
	{
		return com.selnotia.sheet.ConditionalFormat.of((com.selnotia.sheet.SheetModel) format.sheet, format);
	}

	//===============Public API===================
	public RangeStyle getRangeStyle()
	{
		// A new RangeStyle is built on every call.
		return new RangeStyle(format.getCellFormat());
	}

	public void setRangeStyle(RangeStyle cfmt) throws Exception
	{
		format.setCellFormat(cfmt.getCellFormat());
	}

	public short getType()
	{
		return format.getType();
	}

	public void setType(short type)
	{
		format.setType(type);
	}

	public short getOperator()
	{
		return format.getOperator();
	}

	public void setOperator(short operator)
	{
		format.setOperator(operator);
	}

	/**
	 * The formula is read relative to the given row and column.
	 */
	public String getFormula1(int row, int col) throws Exception{
		return format.getFormula1(row,col);
	}

	public void setFormula1(String formula,int row,int col) throws Exception{
		format.setFormula1(formula,row,col);
	}

	public String getFormula2(int row, int col) throws Exception{
		return format.getFormula2(row,col);
	}

	public void setFormula2(String formula,int row,int col) throws Exception{
		format.setFormula2(formula,row,col);
	}


	public void setColorScale(int conType,Color[] colors){
		// The type is switched before the colors are checked, so rejected colors still leave this
		// condition set as a color scale.
		format.setType((short)0x03);
		ColorScale colorScale = format.getColorScale();
		colorScale.setScaleType((short)conType);
		// Null colors, or fewer colors than conType, keep the existing point colors.
		if (colors==null || colors.length<conType){
			return;
		}
		ArrayList points = colorScale.getPoints();
		// Point i takes colors[i], so the array needs at least as many entries as the scale has
		// points.
		for (int i=0;i<points.size();i++){
			ColorScalePoint item = (ColorScalePoint)points.get(i);
			item.setColor(colors[i]);
		}		
	}
}
