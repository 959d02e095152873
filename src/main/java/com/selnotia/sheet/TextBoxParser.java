package com.selnotia.sheet;

import org.w3c.dom.Element;

/**
 * Reads the text box shapes of a VML drawing part (shape type 202): the notes of cell comments,
 * as CommentVmlReader reads them.
 */
public class TextBoxParser extends CommentVmlReader {

	/** Reads a text box v:shape onto the sheet as a comment. */
	public void parse(Element shape, SheetModel sheet) {
		readCommentShape(shape, sheet);
	}

	/** Registers a v:shapetype of text boxes, so that the shapes of that type are read as text boxes. */
	public void parseShapeType(Element shapeType, SheetModel sheet, DrawingPartWriter context) {
		registerShapeType(shapeType, sheet, context);
	}
}
