package com.selnotia.biff;

import com.selnotia.picture.DrawingPage;
import com.selnotia.util.Copyable;

/**
 * A chart drawn on a sheet (object type 5): a drawn object of the sheet's drawing page that holds
 * the chart's contents, and a text box whose settings its titles take.
 */
public class Book extends com.selnotia.sheet.CellEditor2 {
	/** The object type of a chart. */
	public static final short TYPE = 5;

	/** The sheet the chart is drawn on. */
	public final SheetData sheetData;
	private ChartBook chart;

	/** A new chart on the drawing page of sheet. */
	public Book(SheetData sheet, DrawingPage page) {
		super(page.getDrawing(), null, TYPE);
		this.sheetData = sheet;
		page.addShape(this);
	}

	/**
	 * A new chart on the sheet, in the drawing spec names, at the place creator gives (a sheet
	 * object whose content is the chart, WorkSheet).
	 */
	protected Book(com.selnotia.sheet.SheetModel sheet, com.selnotia.record.ShapeSpec spec,
			com.selnotia.record.ObjectCreator creator, short kind, boolean loadExisting) {
		super(sheet, spec, creator, kind, loadExisting);
		this.sheetData = sheet;
	}

	/** A chart as a file loader hands it in. */
	protected Book(com.selnotia.sheet.SheetModel sheet, com.selnotia.record.Loader.Entry entry, short kind) {
		super(sheet, entry, kind);
		this.sheetData = sheet;
	}

	protected Book(Book source, CopyContext context) {
		super(source, context);
		this.sheetData = source.sheet != null ? this.sheet : source.sheetData;
		this.chart = source.chart;
	}

	@Override
	protected Copyable createCopy(CopyContext context) {
		return new Book(this, context);
	}

	/** The sheet the chart is drawn on. */
	public SheetData getSheetData() {
		return sheetData;
	}

	/** The contents of the chart, null while it has none. */
	public ChartBook getChart() {
		return chart;
	}

	public void setChart(ChartBook chart) {
		this.chart = chart;
	}

	/**
	 * Gives a new chart its defaults: its name for its number among the charts of the drawing, and
	 * a text box whose titles are centred.
	 */
	public void initDefaults() {
		setName(defaultName(TYPE));
		if (textBox == null)
			textBox = new TextRecord();
		textBox.setAlignment(0, (short) 2);
		textBox.setAlignment(1, (short) 2);
	}

	/** The chart's titles take the alignment and orientation of style. */
	public void applyStyle(TextRecord style) {
		if (style == null)
			return;
		if (textBox == null)
			textBox = new TextRecord();
		textBox.setAlignment(0, style.getAlignment(0));
		textBox.setAlignment(1, style.getAlignment(1));
		textBox.setOrientation(style.getOrientation());
	}
}
