/*
 * Registers with the workbook found through the shape state's sheet view and, on a full refresh,
 * walks every shape view and each of its forms, passing the affected sheet to the line style
 * format of every non-null form. Other updates are ignored. detach removes the listener the
 * constructor added, and it looks the workbook up again the same way.
 */
package com.selnotia.sheet;

import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeState;
import com.selnotia.drawing.ShapeView;

public class ShapeRecalcListener implements ShapeUpdateListener {
	ShapeState book;

	public ShapeRecalcListener(ShapeState book) {
		this.book = book;

		// listen for changes to the model, to recalc
		Workbook workbook = Workbook.fromContext(this.book.getSheetView().context);
		workbook.addListener(this);
	}

	public void update(boolean sizeChanged, boolean fullRefresh, boolean clearHitBoxes, short affectedSheet) throws InterruptedException {
		if (fullRefresh) {
			int count = this.book.getShapeCount();
			// Counts down from the last shape, and below from each shape's last form, to index 0.
			while (count-- > 0) {
				ShapeView objectView = this.book
						.getShapeAt(count);
				int formCount = objectView.getForms().items.count();
				while (formCount-- > 0) {
					Object element = objectView.getForms().items.itemAt(formCount);
					if (element != null) {
						ShapeFormat format = ((Shape) element).lineStyle;
						if (format != null) {
							format.onSheetChanged(affectedSheet);
						}
					}
				}
			}
		}
	}

	public void detach() {
		// no longer listen for changes to the model
		Workbook workbook = Workbook.fromContext(this.book.getSheetView().context);
		workbook.removeListener(this);
	}
}
