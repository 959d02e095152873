/*
 * Implements SheetObjectFactory on top of ViewBase, and every method declared here returns null. A
 * sheet built with this factory therefore gets no drop-button shapes, images, renderers, drawing
 * book, cell objects or sheet views, and its callers must cope with null.
 */
package com.selnotia.sheet;

import com.selnotia.Decoder;
import com.selnotia.decode.DecodeOptions;
import com.selnotia.drawing.DrawingBook;
import com.selnotia.graphics.Session;
import com.selnotia.shape.CachedItem;
import com.selnotia.shape.Shape;
import com.selnotia.view.ViewBase;
import com.selnotia.view.ViewOptions;

import java.nio.ByteBuffer;

public class NullSheetObjectFactory extends ViewBase implements SheetObjectFactory {

	public DropButtonShape createShape(ComboEditor.DropButton button){
		return null;
	}

	@Override
	public Decoder createImage(ByteBuffer object, DecodeOptions options) {
		return null;
	}

	@Override
	public CachedItem createRenderer(Shape shape, Session session) {
		return null;
	}
	
	public DrawingBook getDrawingBook() {
		return null;
	}

	public EditorObject createCellObject( DropDownList drop) {
		return null;
	}

	public SheetView createSheetView(DrawingContainer drawingBook, ViewOptions options,int type,boolean add)
	{
		return null;
	}

}
