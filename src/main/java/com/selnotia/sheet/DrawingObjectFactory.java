package com.selnotia.sheet;

/**
 * Creates drawing objects of a fixed type.
 * @exclude
 */
public class DrawingObjectFactory extends com.selnotia.core.ObjectFactoryBase implements com.selnotia.drawing.ObjectFactory {
	DrawingObjectFactory(DrawingContainer container, short kind) {
		this.container = container;
		this.type = kind;
	}

	/**
	 * Creates the object for this factory's type.
	 */
	public com.selnotia.drawing.DrawingObject createObject(com.selnotia.drawing.ObjectContainer bmContainer) {

		// Only types 20 and 5 produce an object. Any other type returns null.
		switch (this.type) {
			case 20:
				return new ComboEditor(this.getSheetContext(), bmContainer);
			case 5:
				WorkSheet sheet = new WorkSheet(this.getSheetContext(), bmContainer);
				// The name is copied from the owning container after flush().
				sheet.flush();
				sheet.setName(container.getName());
				return sheet;
		}

		// type not recognized
		return null;
	}

	private SheetModel getSheetContext() {
		return container.getModel();
	}

	DrawingContainer container;
	short type;
}
