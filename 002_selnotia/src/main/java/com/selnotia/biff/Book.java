package com.selnotia.biff;

import com.selnotia.picture.DrawingPage;
import com.selnotia.picture.DrawingShape;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * A chart drawn on a sheet (object type 5): a drawn object of the sheet's drawing page that holds
 * the chart's contents, and a text box whose settings its titles take.
 */
public class Book extends DrawingShape {
	/** The object type of a chart. */
	public static final short TYPE = 5;

	private final SheetData sheet;
	private ChartBook chart;

	/** A new chart on the drawing page of sheet. */
	public Book(SheetData sheet, DrawingPage page) {
		super(page, page, true);
		this.sheet = sheet;
		this.type = TYPE;
	}

	protected Book(Book source, CopyInfo info) {
		super(source, info);
		this.sheet = source.sheet;
		this.chart = source.chart;
	}

	@Override
	protected Copyable2 createCopy(CopyInfo info) {
		return new Book(this, info);
	}

	public SheetData getSheet() {
		return sheet;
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
