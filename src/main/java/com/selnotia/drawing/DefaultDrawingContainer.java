/*
 * Gives a drawing a fixed set of surroundings, tied to one book and one sheet. The constructor
 * builds the defaults once: a drawing context pointing back at this container, a palette with its
 * defaults, a font layout and the "General" number format. The getters hand these same objects
 * back on every call. Shape events, refresh and setPrinting do nothing; the chart sheet, drawing
 * cache and recalculation listener are null; and both copy methods throw
 * UnsupportedOperationException.
 */
package com.selnotia.drawing;

import com.selnotia.core.BaseNode;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.core.Sheet2;
import com.selnotia.core.Source;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Palette;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeView;
import com.selnotia.shape.ShapeState;
import com.selnotia.sheet.ChartContent;
import com.selnotia.util.NumberFormat;
import com.selnotia.sheet.ShapeRecalcListener;

/*package*/ class DefaultDrawingContainer extends BaseNode implements DrawingContainer {

	private Book owner;
	private Sheet2 sheet;
	private DrawingContext context;
	
	private FontProperties layout;
	private Palette settings;
	private NumberFormat defaultStyle;
	
	/*package*/ DefaultDrawingContainer(Book owner, Sheet2 sheet){
		
		this.owner = owner;
		this.sheet = sheet;
		
		// beginInit and endInit bracket the creation of the defaults, so the sheet sees them as
		// one initialization; endInit is not reached if any of these steps throws.
		sheet.beginInit();
		this.context = new DrawingContext(this);
		this.settings = new Palette();
		this.settings.initDefaults();
		this.layout = FontProperties.create(sheet, 0xC8, false, false);
		this.defaultStyle = Book.getFormat("General", sheet);
		sheet.endInit();
	}
	
	@Override
	public Copyable newCopy(CopyContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	 public void copyState(Source _source, CopyContext context)
	 {
		 throw new UnsupportedOperationException();
	 }

	@Override
	public Book getParent() {
		return this.owner;
	}

	@Override
	public StyleFormatter getChartSheet() {
		return null;
	}

	@Override
	public DrawingContext getContext() {
		return this.context;
	}

	@Override
	public FontProperties getLayout() {
		return this.layout;
	}

	@Override
	public NumberFormat getDefaultStyle() {
		return this.defaultStyle;
	}

	private ShapeView view;
	
	/**
	 * The view is made on the first call and cached, so every later call returns the same
	 * ShapeView for the owning book.
	 */
	@Override
	public ShapeView getShapeView() {
		if(this.view == null)
			this.view = new ShapeView(this.owner);
		return this.view;
	}

	@Override
	public Sheet2 getSheet() {
		return this.sheet;
	}

	@Override
	public Palette getSettings() {
		return this.settings;
	}

	@Override
	public ChartContent getDrawingCache() {
		return null;
	}

	@Override
	public ShapeRecalcListener resolveState(ShapeState i) {
		return null;
	}

	@Override
	public void attachShape(Shape i) {
		//NO-OP
	}

	@Override
	public boolean isEmbedded() {
		return false;
	}

	@Override
	public boolean isPrinting() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * Collapses an equal layout onto the container's own instance: the stored layout comes back
	 * when a is the same object or equals it, otherwise a itself is returned.
	 */
	@Override
	public FontProperties resolveLayout(FontProperties a) {
		if(this.layout == a
				|| this.layout.equals(a)) return this.layout;
		
		return a;
	}

	@Override
	public NumberFormat resolveDefaultStyle(NumberFormat s) {
		// Works like resolveLayout, but for number formats.
		if(this.defaultStyle == s
				|| this.defaultStyle.equals(s)) return this.defaultStyle;
		
		return s;
	}

	@Override
	public void refresh() {
		//NO-OP
	}

	@Override
	public void onShapeAdded(Shape i) {
		//NO-OP
	}

	@Override
	public void onShapeRemoved(Shape i) {
		//NO-OP
	}

	@Override
	public void onShapeMoved(Shape i) {
		//NO-OP
	}

	@Override
	public void onShapeChanged(Shape i) {
		//NO-OP
	}

	@Override
	public void setPrinting(boolean b) {
		//NO-OP
	}

}
