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

	// ---- the chart's data and settings, as the chart API (ChartShape) reads and sets them

	private com.selnotia.chart.BookState state;
	private String linkRange;
	private boolean seriesInRows;

	/**
	 * The state of the chart: its data and its model (a sheet object keeps it as its styles, a
	 * chart of its own makes one).
	 */
	public com.selnotia.chart.BookState getState() {
		if (getStyleModel() instanceof com.selnotia.chart.BookState)
			return (com.selnotia.chart.BookState) getStyleModel();
		if (state == null)
			state = new com.selnotia.chart.BookState();
		return state;
	}

	public com.selnotia.chart.ChartProperties getChartProperties() {
		return new com.selnotia.chart.ChartProperties(getState());
	}

	public ChartSeriesWriter getSeriesWriter() {
		return range;
	}

	/** Reads the formulas of the series again from their cells. */
	public void refreshData() {
		getSeriesWriter().refresh();
	}

	/** What prints the chart on a page of its own (a chart sheet). */
	public com.selnotia.chart.ChartPrinter getPrinter() {
		refreshData();
		return new com.selnotia.chart.ChartPrinter(getState());
	}

	public short getChartType() {
		return getState().getChartType();
	}

	/** The chart takes the plot (chart) type. */
	public void setPlotType(short type) {
		getState().setChartType(type, true, true);
	}

	/** The range the series were made from, "" when they were set one by one. */
	public String getLinkRange() {
		return linkRange != null ? linkRange : "";
	}

	public boolean isSeriesInRows() {
		return seriesInRows;
	}

	/**
	 * Makes the series of the chart from a range of cells: one series a column (a row when
	 * seriesInRows), named by the range's first row (column) when that holds texts, with the
	 * categories of the first column (row) when that holds texts.
	 */
	public void setLinkRange(String range, boolean seriesInRows) {
		SheetData sheet = sheetData;
		String ref = range.trim();
		if (ref.startsWith("="))
			ref = ref.substring(1);
		int bang = ref.lastIndexOf('!');
		if (bang >= 0 && sheet != null && sheet.getBook() != null) {
			String name = ref.substring(0, bang);
			if (name.startsWith("'") && name.endsWith("'") && name.length() >= 2)
				name = name.substring(1, name.length() - 1).replace("''", "'");
			sheet = sheet.getBook().getSheetByName(name.substring(name.lastIndexOf(']') + 1));
		}
		com.selnotia.sheet.CellSpan span = new com.selnotia.core.RefParser().parseRange(ref);
		if (sheet == null || span == null)
			com.selnotia.util.ArrayUtil.throwBadFormula();
		int r1 = span.getFirstRow(), c1 = span.getFirstCol(), r2 = span.getLastRow(), c2 = span.getLastCol();
		// along: the cells of one series; across: the series
		int along1 = seriesInRows ? c1 : r1, along2 = seriesInRows ? c2 : r2;
		int across1 = seriesInRows ? r1 : c1, across2 = seriesInRows ? r2 : c2;
		boolean names = along2 > along1 && isTextLine(sheet, seriesInRows, along1, across1 + 1, across2);
		boolean labels = across2 > across1 && isTextLine(sheet, !seriesInRows, across1, along1 + (names ? 1 : 0), along2);
		int first = along1 + (names ? 1 : 0);
		com.selnotia.chart.BookState state = getState();
		state.setSeriesCount(0);
		ChartSeriesWriter writer = getSeriesWriter();
		int n = 0;
		for (int s = across1 + (labels ? 1 : 0); s <= across2; s++, n++) {
			state.setSeriesCount(n + 1);
			state.getSeries(n);
			if (names)
				writer.setFormula(n, ChartSeriesWriter.NAME, seriesInRows
					? ChartSeriesWriter.reference(sheet, s, along1, s, along1)
					: ChartSeriesWriter.reference(sheet, along1, s, along1, s));
			else
				writer.setSeriesName(n, "Series" + (n + 1));
			writer.setSeriesValues(n, seriesInRows
				? ChartSeriesWriter.reference(sheet, s, first, s, along2)
				: ChartSeriesWriter.reference(sheet, first, s, along2, s));
		}
		if (labels && n > 0)
			writer.setCategories(seriesInRows
				? ChartSeriesWriter.reference(sheet, across1, first, across1, along2)
				: ChartSeriesWriter.reference(sheet, first, across1, along2, across1));
		this.linkRange = range;
		this.seriesInRows = seriesInRows;
	}

	/** The cells of a row (a column when column) from index from to to hold no number. */
	private static boolean isTextLine(SheetData sheet, boolean column, int line, int from, int to) {
		com.selnotia.util.MatrixCell cell = new com.selnotia.util.MatrixCell();
		boolean any = false;
		for (int i = from; i <= to; i++) {
			if (column)
				sheet.loadCell(i, line, cell);
			else
				sheet.loadCell(line, i, cell);
			if (cell.isNumber())
				return false;
			any |= !cell.isEmpty();
		}
		return any || from > to;
	}

	public String getSeriesName(int series) {
		return getState().getSheetItem(series).getName().asText();
	}

	public void setSeriesName(int series, String name) {
		getSeriesWriter().setSeriesName(series, name);
	}

	public String getSeriesYValueFormula(int series) {
		return getSeriesWriter().getFormula(series, ChartSeriesWriter.VALUES);
	}

	public void setSeriesYValueFormula(int series, String formula) {
		getSeriesWriter().setFormula(series, ChartSeriesWriter.VALUES, formula);
		linkRange = null;
	}

	public String getSeriesXValueFormula(int series) {
		return getSeriesWriter().getFormula(series, ChartSeriesWriter.CATEGORIES);
	}

	public void setSeriesXValueFormula(int series, String formula) {
		getSeriesWriter().setFormula(series, ChartSeriesWriter.CATEGORIES, formula);
		linkRange = null;
	}

	public String getSeriesSizeValueFormula(int series) {
		return getSeriesWriter().getFormula(series, ChartSeriesWriter.SIZES);
	}

	public void setSeriesSizeValueFormula(int series, String formula) {
		getSeriesWriter().setFormula(series, ChartSeriesWriter.SIZES, formula);
		linkRange = null;
	}

	/** The categories of the chart, those of its first series. */
	public String getCategoryFormula() {
		return getState().getSeriesCount() == 0 ? "" : getSeriesWriter().getFormula(0, ChartSeriesWriter.CATEGORIES);
	}

	public void setCategoryFormula(String formula) {
		getSeriesWriter().setCategories(formula);
		linkRange = null;
	}

	/** Appends a series with no data, named by its number. */
	public void addSeries() {
		com.selnotia.chart.BookState state = getState();
		int n = state.getSeriesCount();
		state.setSeriesCount(n + 1);
		state.getSeries(n);
		state.getSheetItem(n).setName(new com.selnotia.chart.TextData("Series" + (n + 1)));
		if (n > 0 && state.getSheetItem(0).getFormula(ChartSeriesWriter.CATEGORIES) != null)
			state.getSheetItem(n).setFormula(ChartSeriesWriter.CATEGORIES, state.getSheetItem(0).getFormula(ChartSeriesWriter.CATEGORIES));
		state.update(com.selnotia.chart.BookState.UPDATE_DATA);
	}

	public void removeSeries(int series) {
		getState().removeSeries(series);
	}

	/** The title of an axis (0 category, 1 value, 2 series) of axis group index. */
	public String getAxisTitle(short type, int index) {
		String text = getState().getAxis(type, index).getTitle().getText();
		return text != null ? text : "";
	}

	public void setAxisTitle(short type, int index, String text) {
		com.selnotia.drawing.ChartTitle title = getState().getAxis(type, index).getTitle();
		title.setText(text);
		title.setVisible(text != null && text.length() > 0);
		getState().update(com.selnotia.chart.BookState.UPDATE_DRAWING);
	}

	/** The chart's title. */
	@Override
	public String getTitle() {
		return getState().getTitle().asText();
	}

	@Override
	public void setTitle(String title) {
		getState().setTitle(new com.selnotia.chart.TextData(title));
	}

	// ---- the chart as the container of what is drawn on it (a sheet object, WorkSheet)

	/** The formulas the chart's series are read from: the cells it is bound to. */
	public final ChartSeriesWriter range = new ChartSeriesWriter(this);

	/** Where the chart stands: its sheet's drawing, and the book it is drawn with. */
	public final Place container = new Place();

	private boolean active;
	private com.selnotia.format.FontProperties font;

	/** The place of the chart on its sheet. */
	public class Place {
		/** The settings of the book the chart is drawn with. */
		public final Settings workbook = new Settings();

		/** The chart is the one chart of a chart sheet. */
		public boolean isChartSheet() {
			return owner instanceof com.selnotia.sheet.Drawing && ((com.selnotia.sheet.Drawing) owner).isChartSheet();
		}
	}

	/** The settings of the chart's book: fonts, number formats, palette and locale. */
	public class Settings {
		private com.selnotia.sheet.Workbook model() {
			BiffBook book = sheetData != null ? sheetData.getBook() : null;
			return book instanceof com.selnotia.sheet.Workbook ? (com.selnotia.sheet.Workbook) book : null;
		}

		/** The font the chart's texts start from: 10 points. */
		public com.selnotia.format.FontProperties getDefaultFont() {
			if (font == null)
				font = com.selnotia.format.FontProperties.create(getSheet(), 200, false, false);
			return font;
		}

		public com.selnotia.util.NumberFormat getDefaultStyle() {
			return sheetData != null && sheetData.getBook() != null ? sheetData.getBook().getDefaultStyle() : null;
		}

		public com.selnotia.shape.ShapeView getShapeView() {
			return model() != null ? model().getShapeView() : new com.selnotia.shape.ShapeView(getParent());
		}

		public com.selnotia.util.LocaleSettings getLocale() {
			return model() != null ? model().getLocaleSettings() : getSheet();
		}

		public com.selnotia.graphics.Palette getPalette() {
			return sheetData != null && sheetData.getBook() != null ? sheetData.getBook().getPalette() : getState().getPalette();
		}

		/** The listener that recalculates a shape state of the chart with its book. */
		public com.selnotia.sheet.ShapeRecalcListener getRecalcListener(com.selnotia.shape.ShapeState state) {
			return new com.selnotia.sheet.ShapeRecalcListener(state);
		}

		/** The book's own instance of a font equal to font. */
		public com.selnotia.format.FontProperties resolveFont(com.selnotia.format.FontProperties f) {
			return model() != null ? model().resolveFont(f) : f;
		}

		public com.selnotia.util.NumberFormat resolveStyle(com.selnotia.util.NumberFormat style) {
			return model() != null ? model().internFormat(style) : style;
		}
	}

	/** The chart model the chart is drawn from. */
	public com.selnotia.drawing.Book getParent() {
		com.selnotia.drawing.Chart chart = getState().getChart();
		return chart instanceof com.selnotia.drawing.Book ? (com.selnotia.drawing.Book) chart : null;
	}

	/** The shared state of the book the chart belongs to. */
	public com.selnotia.core.Sheet2 getSheet() {
		if (sheetData != null && sheetData.getBook() != null)
			return sheetData.getBook().getFormats();
		return getParent() != null ? getParent().getSheetData() : null;
	}

	public com.selnotia.util.LocaleSettings getLocale() {
		return container.workbook.getLocale();
	}

	/** The chart is the one being edited in a view. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEditable() {
		return !isProtected();
	}

	/** Back to a chart with no data. */
	public void resetStyles() {
		com.selnotia.chart.BookState s = getState();
		s.setSeriesCount(0);
		s.setCategories(new String[0]);
		s.update(com.selnotia.chart.BookState.UPDATE_DATA);
	}
}
