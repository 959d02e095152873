package com.selnotia;

import com.selnotia.biff.DoubleRect;
import com.selnotia.biff.ObjectAnchor;
import com.selnotia.biff.RecordHandle;

/**
 * ShapeObj Class - represents a graphic shape object
 * @see ShapeFormat
 */
public class ShapeObj
{
	 /**
	  * The underlying record handle. Format, bounds, anchor and name all go through it.
	  */
	 protected RecordHandle grObject;
	 int shapeType = 3;//default

	 ShapeObj(RecordHandle rh,short shapType)
	 {
		grObject = rh;
		shapeType = shapType;
	 }

	/**
	 * Get style object associated with shape
	 * @return the formatting object associated with the shape
	 */
	 public ShapeFormat getFormat() throws Exception
	 {
	    // Each call wraps the handle's formatter in a new ShapeFormat. By setFormat's doc, edits
	    // are committed to the workbook through setFormat.
	    return new ShapeFormat(grObject.getFormatter(),(short)shapeType);
	 }

	/**
	 * Commit shape's graphics format to workbook
	 */
	 public void setFormat()
	  {
		 grObject.applyFormat();

	  }

	  /**
	  * Get the left position of the shape.
	  * <p>
	  * @return : the left position of the shape in the worksheet.
	  */
	  public double getLeft(){
	  	return grObject.getRecordRef().getBounds().getX();
	  }
	  /**
	  * Get the right position of the shape.
	  * <p>
	  * @return : the right position of the shape in the worksheet.
	  */
	  public double getRight(){
	  	return grObject.getRecordRef().getBounds().getWidth();
	  }
	  /**
	  * Get the top position of the shape.
	  * <p>
	  * @return : the top position of the shape in the worksheet.
	  */
	  public double getTop(){
	  	return grObject.getRecordRef().getBounds().getY();
	  }
	  /**
	  * Get the bottom position of the shape.
	  * <p>
	  * @return : the bottom position of the shape in the worksheet.
	  */
	  public double getBottom(){
	  	return grObject.getRecordRef().getBounds().getHeight();
	  }
	  /**
	  * Set the position of the shape.
	  * <p>
	  * @param left : the left position.
	  * @param top  : the top position.
	  * @param right : the right position.
	  * @param bottom : the bottom position.
	  * @throws Exception
	  */
	  public void setPosition(double left,double top,double right,double bottom)throws Exception{
	  	// The updated rect is passed back through setBounds. The record gets the change whether or
	  	// not getBounds handed out a copy.
	  	DoubleRect rect=grObject.getRecordRef().getBounds();
	  	rect.setRect(left, top, right, bottom) ;
		  grObject.getRecordRef().setBounds(  rect) ;
	  }
	  /**
	  * Set the layout is right to left or left to right
	  * <p>
	  * @param  direction : if true,left to right,else right to left. 
	  */
	  public void setAutoLayoutDirection(boolean direction)throws Exception{
		 grObject.getRecordRef().setLeftToRight( direction) ;
	  }

	  /** Gets the object's position
	   * @return object position represented by ShapePos object
	  */
	  public ShapePos getPos()
	  {
		  // ShapePos keeps this anchor and reads it on each getter call.
		  ObjectAnchor pos = grObject.getRangeInfo();
		  return new ShapePos(pos);
	  }
	  /**
	  * Get this shape name
	  * <p>
	  * @return  shape name
	  * @see #setName(String)
	  */
	  public String getName()
	  {
	  	return grObject.getSheetName();
	  }
	  /**
	  * Set this shape name
	  * <p>
	  * @param name : shape name
	  * @see #getName()
	  */
	  public void setName(String name)
	  {
		  grObject.setText(name);
	  }
}
