/*
 * What a drawing needs from its surroundings: the owning book and sheet, a drawing context, a
 * default font layout, a number format and a palette. It also offers a shape view, a few state
 * flags, resolve methods that map a layout or format onto shared instances, and callbacks for
 * shapes being added, removed, moved or changed.
 */
package com.selnotia.drawing;

import com.selnotia.core.Node;
import com.selnotia.core.Sheet2;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Palette;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeView;
import com.selnotia.shape.ShapeState;
import com.selnotia.sheet.ChartContent;
import com.selnotia.util.NumberFormat;
import com.selnotia.sheet.ShapeRecalcListener;

public interface DrawingContainer extends Node
{
    Book getParent();

    StyleFormatter getChartSheet();

    DrawingContext getContext();
	
	FontProperties getLayout();
    
    NumberFormat getDefaultStyle();
	
	ShapeView getShapeView();

    Sheet2 getSheet();

    Palette getSettings();
	
	ChartContent getDrawingCache();

	ShapeRecalcListener resolveState(ShapeState i);

	void attachShape(Shape i);

	boolean isEmbedded();

	boolean isActive();

	boolean isPrinting();

	boolean isEditable();

	/**
	 * In DefaultDrawingContainer, both resolve methods return the container's own instance when
	 * the argument is the same object or equals it, and return the argument otherwise.
	 */
	FontProperties resolveLayout(FontProperties actualLayout);
	NumberFormat resolveDefaultStyle(NumberFormat gappDefaultStyle);

	void refresh();

	void onShapeAdded(Shape i);
	void onShapeRemoved(Shape i);

	void onShapeMoved(Shape i);

	void onShapeChanged(Shape i);

	void setPrinting(boolean b);
}
