package com.selnotia;

import com.selnotia.draw.RGBColor;
import com.selnotia.biff.DoubleRect;
import com.selnotia.biff.FormatCache;
import com.selnotia.picture.FillFormat;

/**
 * ShapeFormat Class - represents an autoshape's format.
 * @see ShapeObj
 */
public class ShapeFormat
{
	/**
	 * Placement style: placement property of shape do not move or size with cells
	 */
	public final static int	PlacementFreeFloating = 0;
	/**
	 * Placement style: placement property of shape move but do not size with cells
	 */
	public final static int	PlacementMove         = 1;
	/**
	 * Placement style: placement property of shape move and size with cells
	 */
	public final static int	PlacementMoveAndSize  = 2;

	/**
	 * Placement and fill both read and write through this cache.
	 */
	private FormatCache shapeImp;
	int shapeType = 3;//default

	ShapeFormat(FormatCache imp,short shapType)
	{
		shapeImp = imp;
		shapeType = shapType;
	}
	/**
	 * Gets the placement style of the shape
	 * <p>
	 * @return: place style
	 */
	public int getPlacementStyle()
	{

	   // The box is compared by identity with the three shared DoubleRect boxes. An equal but
	   // distinct box is treated as unknown.
	   DoubleRect.Box box = shapeImp.getClientAnchor().getPlacement() ;
	   if ( box == DoubleRect.emptyBounds )
	      return PlacementFreeFloating;

	   if(box==DoubleRect.unitBounds)
		   return PlacementMove;


	   if(box==DoubleRect.fullBounds)
		   return PlacementMoveAndSize;

	   // Returned when the anchor holds none of the three shared boxes.
	   return -1;
	}

	/**
	 * Sets the placement style of the shape
	 * <p>
	 * @param place :
	 *  PlacementFreeFloating,do not move or size with cells
	 *  PlacementMove, move but do not size with cells
	 *  PlacementMoveAndSize, move and size with cells
	 */
	public void setPlacementStyle(int place)
	{

		// Values other than the three Placement constants leave the anchor's placement unchanged.
		if ( place == PlacementFreeFloating )
		{
		   shapeImp.getClientAnchor().setPlacement(DoubleRect.emptyBounds);
		}
		else
		if(place==PlacementMove)
		{
			shapeImp.getClientAnchor().setPlacement(DoubleRect.unitBounds);
		}
		if(place==PlacementMoveAndSize)
		{
			shapeImp.getClientAnchor().setPlacement(DoubleRect.fullBounds);
		}
	}

	 /**
	 * Sets the shape's foreground shading color with a RGB color value
	 * <p>
	 * @param fillColor the RGB color of fill
	 */
	public void setFill(int fillColor)
	{
		// reset runs before the colors are set, so it cannot undo them. Both foreground and
		// background get fillColor.
		FillFormat fill =shapeImp.getFill();
        fill.reset();
        fill.setForeColor(new RGBColor(fillColor,fillColor));
        fill.setBackColor(new RGBColor(fillColor,fillColor));

	}
}
