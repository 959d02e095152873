package com.selnotia;

import com.selnotia.biff.ObjectAnchor;

/** <p>A class represents workbook object position for class of {@link com.selnotia.ShapeObj ShapeObj}</p>
 * ShapePos Class
 * @see ShapeObj
 */
public class ShapePos
{
	/**
	 * Held by reference. Each getter reads the anchor at call time instead of a snapshot.
	 */
	ObjectAnchor pos;

	ShapePos(ObjectAnchor anchor)
	{
		pos = anchor;
	}
	/**
	 * Gets the left horizontal position within a worksheet of the current autoshape .
	 * @return the horizontal position.
	 */
	final public double getX1()
	{
		return pos.getX1();
	}
	/**
	 * Gets the right horizontal position within a worksheet of the current autoshape.
	 * @return the horizontal position.
	 */
    final public double getX2()
    {
        return pos.getX2();
    }
    /**
	 * Gets the top vertical position within a worksheet of the current autoshape .
	 * @return the vertical position.
	 */
    final public double getY1()
    {
    	return pos.getY1();
    }
    /**
	 * Gets the bottom vertical position within a worksheet of the current autoshape . 
	 * @return the vertical position.
	 */
    final public double getY2()
    {
    	return pos.getY2();
    }



}
