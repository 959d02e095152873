package com.selnotia.biff;

import com.selnotia.picture.DrawingPage;
import com.selnotia.util.Copyable;

/**
 * A chart drawn on a sheet (object type 5): a drawn object of the sheet's drawing page that holds
 * the chart's contents, and a text box whose settings its titles take.
 */
public class Book extends com.selnotia.sheet.CellEditor2 implements ChartBook {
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

	/**
	 * The contents of the chart: the model it is drawn from (its title, plot area, legend, frame
	 * and the parts a file keeps with it), as its state holds it.
	 */
	public com.selnotia.drawing.Chart getChart() {
		return getState().getChart();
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
	String linkRange;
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

	/** What prints the chart on a page of its own (a chart sheet), as that sheet's page setup says. */
	public com.selnotia.chart.ChartPrinter getPrinter() {
		refreshData();
		if (sheetData instanceof com.selnotia.sheet.SheetModel)
			return new com.selnotia.chart.ChartPrinter(getState(), ((com.selnotia.sheet.SheetModel) sheetData).getPrintInfo());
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
		// the names: the first line's texts, past the corner when the first column holds the categories
		boolean names = along2 > along1 && isTextLine(sheet, seriesInRows, along1, across2 > across1 ? across1 + 1 : across1, across2);
		// the categories: the first column's texts, or whatever it holds (dates, numbers) under an empty corner over the names
		com.selnotia.util.MatrixCell corner = new com.selnotia.util.MatrixCell();
		sheet.loadCell(r1, c1, corner);
		boolean labels = across2 > across1
				&& (isTextLine(sheet, !seriesInRows, across1, along1 + (names ? 1 : 0), along2) || names && corner.isEmpty());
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
		// a name from a cell as the cell holds it now (a file's chart is read before the sheets after its own)
		refreshData();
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

	// ---- the chart as the records of its substream in an XLS file

	/** A chart is one part of its substream. */
	public int count() {
		return 1;
	}

	/** Reads the chart's data from its cells before it is written. */
	public void flush() {
		refreshData();
	}

	/**
	 * Writes the chart's records (between the BOF and EOF of its substream): its frame, the
	 * series with the formulas they are read from (or their values, for constants), the axes and
	 * the chart group of its type, then the values of its series.
	 */
	public void writeRecords(XlsWriter out) throws Exception {
		com.selnotia.chart.BookState state = getState();
		int series = state.getSeriesCount(), points = state.getPointCount();
		out.beginRecord(0x1001); // Units
		out.writeShort((short) 0);
		out.endRecord();
		out.beginRecord(0x1002); // Chart: place and size in points, 16.16
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.endRecord();
		out.beginRecord(0x1033); // Begin
		out.endRecord();
		out.beginRecord(0x00A0); // Scl
		out.writeShort((short) 1);
		out.writeShort((short) 1);
		out.endRecord();
		out.beginRecord(0x1064); // PlotGrowth
		out.writeInt(0x10000);
		out.writeInt(0x10000);
		out.endRecord();
		writeFrame(out, state.getChart().frame.getFormat());
		for (int s = 0; s < series; s++)
			writeSeries(out, state, s);
		out.beginRecord(0x1044); // ShtProps: plot visible cells only
		out.writeShort((short) (state.getBookSettings().isPlotVisibleOnly() ? 0x000A : 0x0008));
		out.writeByte((byte) 0);
		out.writeByte((byte) 0);
		out.endRecord();
		out.beginRecord(0x1046); // AxesUsed
		out.writeShort((short) 1);
		out.endRecord();
		out.beginRecord(0x1041); // AxisParent
		out.writeShort((short) 0);
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		writePos(out);
		short type = state.getChartType();
		boolean axes = type != com.selnotia.ChartShape.Pie && type != com.selnotia.ChartShape.Doughnut;
		if (axes) {
			writeAxis(out, 0, getChartProperties(), state);
			writeAxis(out, 1, getChartProperties(), state);
			writeText(out, getAxisTitle((short) 0, 0), 3, 0, 0);
			writeText(out, getAxisTitle((short) 1, 0), 2, 0, 0);
			out.beginRecord(0x1035); // PlotArea
			out.endRecord();
			writeFrame(out, state.getChart().getPlotArea().frame.getFormat());
		}
		writeChartGroup(out, state, type, getChartProperties());
		out.beginRecord(0x1034); // End of the axis parent
		out.endRecord();
		writeText(out, getTitle(), 1, 0, 0);
		// the data labels of points that show a text of their own (link 4, of the series and point)
		for (int s = 0; s < series; s++)
			for (int p = 0; p < state.getSeries(s).getPointCount(); p++)
				writeText(out, state.getSeries(s).getPoint(p).label.getTextFrame().getText(), 4, s, p);
		out.beginRecord(0x1034); // End of the chart
		out.endRecord();
		writeSeriesData(out, state, series, points);
	}

	private static void writePos(XlsWriter out) throws Exception {
		out.beginRecord(0x104F); // Pos: placed by the chart
		out.writeShort((short) 2);
		out.writeShort((short) 2);
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.endRecord();
	}

	/**
	 * LineFormat: automatic (fAuto, fAutoCo), none, or a color, dashes and weight; flags adds
	 * fAxisOn (4) for an axis line shown.
	 */
	private static void writeLine(XlsWriter out, com.selnotia.paint.LineStyle line, int flags) throws Exception {
		int rgb = line.getFill().getForeColor().getColor(), width = line.getWidth(), dash = line.getDashStyle();
		out.beginRecord(0x1007);
		writeRgb(out, line.isAutomatic() ? 0 : rgb);
		out.writeShort(line.isNone() ? 5 : LINE_STYLES[dash >= 0 && dash < LINE_STYLES.length ? dash : 1]);
		out.writeShort((short) (width > 0 && width <= 3175 ? -1 : width < 19050 ? 0 : width < 31750 ? 1 : 2));
		out.writeShort((short) ((line.isAutomatic() ? 9 : 0) | flags));
		out.writeShort((short) (line.isAutomatic() ? 0x4D : out.getBook().getPalette().nearestIndex(rgb, 8)));
		out.endRecord();
	}

	/** AreaFormat: automatic (fAuto), none (0), solid (1) or a pattern. */
	private static void writeArea(XlsWriter out, com.selnotia.paint.Fill fill) throws Exception {
		com.selnotia.graphics.Palette palette = out.getBook().getPalette();
		int fore = fill.getForeColor().getColor(), back = fill.getBackColor().getColor();
		out.beginRecord(0x100A);
		writeRgb(out, fill.isEmpty() ? 0xFFFFFF : fore);
		writeRgb(out, fill.isEmpty() ? 0 : back);
		int pattern = fill.isPattern() && fill.getPattern() >= 2 && fill.getPattern() <= 18 ? fill.getPattern() : 1;
		out.writeShort((short) (fill.isNoFill() ? 0 : pattern));
		out.writeShort((short) (fill.isEmpty() ? 1 : 0));
		out.writeShort((short) (fill.isEmpty() ? 0x4E : palette.nearestIndex(fore, 8)));
		out.writeShort((short) (fill.isEmpty() ? 0x4D : palette.nearestIndex(back, 8)));
		out.endRecord();
	}

	/** Frame: a rectangle sized automatically, in the line and fill of format (the chart's, the plot's, the legend's). */
	private static void writeFrame(XlsWriter out, com.selnotia.shape.FillFormat format) throws Exception {
		out.beginRecord(0x1032);
		out.writeShort((short) 0);
		out.writeShort((short) 3);
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		writeLine(out, format.getLineFormat(), 0);
		writeArea(out, format.getFillProps());
		out.beginRecord(0x1034);
		out.endRecord();
	}

	private void writeSeries(XlsWriter out, com.selnotia.chart.BookState state, int s) throws Exception {
		com.selnotia.chart.SheetItem item = state.getSheetItem(s);
		out.beginRecord(0x1003); // Series: categories and values as numbers or texts, and their counts
		out.writeShort((short) 3);
		out.writeShort((short) 1);
		out.writeShort((short) state.getPointCount());
		out.writeShort((short) item.getCount());
		out.writeShort((short) 1);
		out.writeShort((short) 0);
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		for (int part = ChartSeriesWriter.NAME; part <= ChartSeriesWriter.SIZES; part++) {
			writeLink(out, part, item.getFormula(part));
			if (part == ChartSeriesWriter.NAME)
				writeSeriesText(out, item.getName().asText());
		}
		writeSeriesFormat(out, state.getSeries(s), s);
		// the points with a format of their own (DataFormat xi the point): their line, fill and explosion
		com.selnotia.drawing.SeriesData data = state.getSeries(s);
		for (int p = 0; p < data.getPointCount(); p++) {
			com.selnotia.drawing.DataPoint point = data.getPoint(p);
			if (!point.hasFormat())
				continue;
			out.beginRecord(0x1006);
			out.writeShort((short) p);
			out.writeShort((short) s);
			out.writeShort((short) s);
			out.writeShort((short) 0);
			out.endRecord();
			out.beginRecord(0x1033);
			out.endRecord();
			writeLine(out, point.getFillFormat().getLineFormat(), 0);
			writeArea(out, point.getFillFormat().getFillProps());
			out.beginRecord(0x100B);
			out.writeShort((short) point.getExplosion());
			out.endRecord();
			out.beginRecord(0x1034);
			out.endRecord();
		}
		// SerToCrt: the chart group the series is drawn by, in a combination chart that of its type
		com.selnotia.drawing.AxisGroup axes = state.getChart().getPlotArea().getAxisGroup(0);
		int group = 0;
		if (state.getChartType() == com.selnotia.ChartShape.Combination)
			for (int g = 0; g < axes.getChartGroupCount(); g++)
				if (axes.getChartGroup(g) == state.getSeries(s).getChartGroup())
					group = g;
		out.beginRecord(0x1045);
		out.writeShort((short) group);
		out.endRecord();
		out.beginRecord(0x1034);
		out.endRecord();
	}

	/** The dashes of a line by its lns (solid, dash, dot, dash-dot, dash-dot-dot), as the chart API numbers them. */
	static final short[] DASHES = { 1, 6, 3, 7, 8 };
	/** The lns of each dash style of a line (1 solid, 2 to 9 dashes). */
	private static final short[] LINE_STYLES = { 0, 0, 2, 2, 1, 3, 1, 3, 4, 4 };
	/** The width in EMU of each weight of a line (we: -1 hairline, 0 narrow, 1 medium, 2 wide). */
	static final int[] LINE_WIDTHS = { 3175, 12700, 25400, 38100 };
	/**
	 * What the data labels of a series show (its flags: 1 series name, 2 category, 4 value, 8
	 * percent, 16 size) for each bit of AttachedLabel, from fShowValue to fShowSeriesName.
	 */
	static final short[] LABEL_CONTENTS = { 4, 8, 10, 0, 2, 16, 1 };

	/**
	 * The format of a series that has one of its own (SS): its DataFormat (xi 0xFFFF, yi and iss
	 * the series), then its line, fill and explosion, its smoothing, 3-D bubbles and shadow, its
	 * marker and what its data labels show; colors as RGB and as the nearest color of the palette.
	 */
	private static void writeSeriesFormat(XlsWriter out, com.selnotia.drawing.SeriesData series, int s) throws Exception {
		com.selnotia.shape.FillFormat format = series.getFillFormat();
		com.selnotia.paint.Fill fill = format.getFillProps();
		com.selnotia.paint.LineStyle line = format.getLineFormat();
		com.selnotia.drawing.MarkerSet.Marker marker = series.markers.isEmpty() ? new com.selnotia.drawing.MarkerSet.Marker()
				: series.markers.getMarker(s);
		int labels = 0, smooth = (series.isSmoothedLine() ? 1 : 0) | (series.bubble3D ? 2 : 0) | (format.hasShadow() ? 4 : 0);
		for (int bit = 0; bit < LABEL_CONTENTS.length; bit++)
			if (LABEL_CONTENTS[bit] != 0
					&& (series.getDataLabels().getOptions().flags & LABEL_CONTENTS[bit]) == LABEL_CONTENTS[bit])
				labels |= 1 << bit;
		if (fill.isEmpty() && line.isAutomatic() && series.getExplosion() == 0 && smooth == 0 && marker.isAutomatic()
				&& labels == 0)
			return;
		com.selnotia.graphics.Palette palette = out.getBook().getPalette();
		out.beginRecord(0x1006); // DataFormat: of the whole series
		out.writeShort((short) 0xFFFF);
		out.writeShort((short) s);
		out.writeShort((short) s);
		out.writeShort((short) 0);
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		writeLine(out, line, 0);
		writeArea(out, fill);
		out.beginRecord(0x100B); // PieFormat: the explosion, in percent
		out.writeShort((short) series.getExplosion());
		out.endRecord();
		if (smooth != 0) {
			out.beginRecord(0x105D); // SerFmt
			out.writeShort((short) smooth);
			out.endRecord();
		}
		// the marker: its line and fill (0x4D, 0x4E while automatic), hidden (fNotShowBrd, fNotShowInt)
		com.selnotia.paint.LineStyle border = marker.getLineFormat();
		com.selnotia.paint.Fill inside = marker.getFillProps();
		int symbol = marker.getSymbol(), borderRgb = border.getFill().getForeColor().getColor(),
				insideRgb = inside.getForeColor().getColor();
		out.beginRecord(0x1009); // MarkerFormat
		writeRgb(out, border.isAutomatic() ? 0 : borderRgb);
		writeRgb(out, inside.isEmpty() ? 0xFFFFFF : insideRgb);
		out.writeShort((short) (symbol == 10 ? 3 : symbol == 11 ? 7 : symbol));
		out.writeShort((short) ((marker.isAutomatic() ? 1 : 0) | (inside.isNoFill() ? 0x10 : 0) | (border.isNone() ? 0x20 : 0)));
		out.writeShort((short) (border.isAutomatic() ? 0x4D : palette.nearestIndex(borderRgb, 8)));
		out.writeShort((short) (inside.isEmpty() ? 0x4E : palette.nearestIndex(insideRgb, 8)));
		out.writeInt(marker.getSize() * 20);
		out.endRecord();
		if (labels != 0) {
			out.beginRecord(0x100C); // AttachedLabel
			out.writeShort((short) labels);
			out.endRecord();
		}
		out.beginRecord(0x1034);
		out.endRecord();
	}

	/** A LongRGB: red, green, blue and a reserved byte. */
	private static void writeRgb(XlsWriter out, int rgb) throws Exception {
		out.writeByte((byte) (rgb >> 16));
		out.writeByte((byte) (rgb >> 8));
		out.writeByte((byte) rgb);
		out.writeByte((byte) 0);
	}

	/**
	 * The AI record of a part of a series: its formula when it refers to cells, else its data in
	 * the chart's own values (a constant) or none.
	 */
	private void writeLink(XlsWriter out, int part, String formula) throws Exception {
		com.selnotia.formula.AddinState parsed = parseLink(formula);
		int length = parsed != null ? out.compileFormula(parsed, 0, 0, 8192) : 0;
		out.beginRecord(0x1051); // BRAI
		out.writeByte((byte) part);
		out.writeByte((byte) (parsed != null ? 2 : formula != null ? 1 : 0));
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.writeShort((short) length);
		if (parsed != null)
			out.finishFormulaBody();
		out.endRecord();
	}

	/** A text of the chart (SeriesText): a series' name, a title's text. */
	private static void writeSeriesText(XlsWriter out, String text) throws Exception {
		if (text == null || text.length() == 0)
			return;
		String t = text.length() > 255 ? text.substring(0, 255) : text;
		out.beginRecord(0x100D);
		out.writeShort((short) 0);
		out.writeByte((byte) t.length());
		out.writeByte((byte) 1);
		for (int i = 0; i < t.length(); i++)
			out.writeShort((short) t.charAt(i));
		out.endRecord();
	}

	/**
	 * A title of the chart (link 1 the chart's, 2 the value axis's, 3 the category axis's) or a
	 * point's data label (4, of series and point): its Text record, centred in automatic colors,
	 * with the text it shows and what it titles.
	 */
	private static void writeText(XlsWriter out, String text, int link, int series, int point) throws Exception {
		if (text == null || text.length() == 0)
			return;
		out.beginRecord(0x1025); // Text
		out.writeByte((byte) 2);
		out.writeByte((byte) 2);
		out.writeShort((short) 1);
		for (int i = 0; i < 5; i++)
			out.writeInt(0);
		out.writeShort((short) 0x0081);
		out.writeShort((short) 0x4D);
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		writePos(out);
		out.beginRecord(0x1051); // BRAI: the text itself
		out.writeByte((byte) 0);
		out.writeByte((byte) 1);
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.writeShort((short) 0);
		out.endRecord();
		writeSeriesText(out, text);
		out.beginRecord(0x1027); // ObjectLink
		out.writeShort((short) link);
		out.writeShort((short) series);
		out.writeShort((short) point);
		out.endRecord();
		out.beginRecord(0x1034);
		out.endRecord();
	}

	/** The legend, docked where position says (ChartShape's placements: 0 bottom to 4 left), in its frame's format. */
	private static void writeLegend(XlsWriter out, short position, com.selnotia.shape.FillFormat format) throws Exception {
		out.beginRecord(0x1015); // Legend
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.writeByte((byte) (position >= 0 && position <= 4 ? position : 3));
		out.writeByte((byte) 1);
		out.writeShort((short) (0x000F | (position == 3 || position == 4 ? 0x10 : 0)));
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		out.beginRecord(0x104F); // Pos: placed by the chart
		out.writeShort((short) 5);
		out.writeShort((short) 2);
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.endRecord();
		writeFrame(out, format);
		out.beginRecord(0x1034);
		out.endRecord();
	}

	/** A formula of a series read for the chart's sheet, when it refers to cells; else null. */
	private com.selnotia.formula.AddinState parseLink(String formula) {
		if (formula == null || formula.startsWith("{") || formula.startsWith("\"") || sheetData == null
				|| sheetData.getBook() == null)
			return null;
		if (links.containsKey(formula))
			return links.get(formula);
		try {
			com.selnotia.formula.AddinState parsed = sheetData.getBook().getFormulaParser().parse(formula, sheetData.getBook(),
					sheetData, 0, 0, 3211264, null, sheetData.getBook().getOptions().getFormulaOptions());
			links.put(formula, parsed);
			return parsed;
		} catch (RuntimeException notAReference) {
			return null;
		}
	}

	/** Reads the formulas of the series again (before a file's link table is made from them). */
	public void readLinks() {
		links.clear();
		getLinks();
	}

	/** The formulas of the series as read when the file's link table was made, which the records then name. */
	private final java.util.HashMap<String, com.selnotia.formula.AddinState> links = new java.util.HashMap<String, com.selnotia.formula.AddinState>();

	/**
	 * The formulas of the series that refer to cells, as the file's link table must hold the sheets
	 * they name before the chart's records are written.
	 */
	public java.util.List<Evaluation> getLinks() {
		java.util.ArrayList<Evaluation> links = new java.util.ArrayList<Evaluation>();
		com.selnotia.chart.BookState state = getState();
		for (int s = 0; s < state.getSeriesCount(); s++)
			for (int part = ChartSeriesWriter.NAME; part <= ChartSeriesWriter.SIZES; part++) {
				Evaluation f = parseLink(state.getSheetItem(s).getFormula(part));
				if (f != null)
					links.add(f);
			}
		return links;
	}

	private static void writeAxis(XlsWriter out, int type, com.selnotia.chart.ChartProperties properties,
			com.selnotia.chart.BookState state) throws Exception {
		out.beginRecord(0x101D); // Axis: category (0) or value (1)
		out.writeShort((short) type);
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.endRecord();
		out.beginRecord(0x1033);
		out.endRecord();
		short chartType = state.getChartType();
		if (type == 0 && chartType != com.selnotia.ChartShape.Scatter && chartType != com.selnotia.ChartShape.Bubble) {
			out.beginRecord(0x1020); // CatSerRange: the category the value axis crosses at, a label and a mark every so many categories; between them, at the last, reversed
			out.writeShort((short) (properties.isAxisScaleCrossAuto((short) 0, 0) ? 1 : Math.max(1, properties.getAxisScaleCrosses((short) 0, 0))));
			out.writeShort((short) properties.getAxisScaleLabelUnit((short) 0, 0));
			out.writeShort((short) properties.getAxisScaleTick((short) 0, 0));
			out.writeShort((short) ((properties.isCrossBetween((short) 0, 0) ? 1 : 0) | (properties.isAxisScaleCrossMax((short) 0, 0) ? 2 : 0)
					| (properties.isAxisScaleReversed((short) 0, 0) ? 4 : 0)));
			out.endRecord();
		} else {
			// ValueRange: the bounds, units and crossing set on the value axis, the others found automatically
			com.selnotia.drawing.ValueScale v = state.getAxis((short) type, 0).getValueScale();
			out.beginRecord(0x101F);
			for (double d : new double[] {v.getMin(), v.getMax(), v.getMajorUnit(), v.getMinorUnit(), v.getCrossValue()})
				out.writeDouble(v.isLogarithmic() && d > 0 ? Math.log10(d) : d); // a log scale's as powers of 10
			out.writeShort((short) (0x0100 | (v.isAutoMin() ? 1 : 0) | (v.isAutoMax() ? 2 : 0) | (v.isAutoMajorUnit() ? 4 : 0)
					| (v.isAutoMinorUnit() ? 8 : 0) | (v.crossAuto ? 0x10 : 0) | (v.isLogarithmic() ? 0x20 : 0)
					| (v.isReversed() ? 0x40 : 0) | (v.crossMax ? 0x80 : 0)));
			out.endRecord();
		}
		out.beginRecord(0x101E); // Tick: marks outside, labels where the axis has them
		out.writeByte((byte) 2);
		out.writeByte((byte) 0);
		out.writeByte((byte) properties.getTickLabelPosition((short) type, 0));
		out.writeByte((byte) 1);
		out.writeInt(0);
		for (int i = 0; i < 4; i++)
			out.writeInt(0);
		out.writeShort((short) 0x0023);
		out.writeShort((short) 0x4D);
		out.writeShort((short) 0);
		out.endRecord();
		// the axis line (AxisLine 0, fAxisOn while the axis is shown) and the gridlines shown (1 major, 2 minor), in their lines
		com.selnotia.drawing.ChartAxis a = state.getAxis((short) type, 0);
		for (int line = 0; line <= 2; line++) {
			if (line > 0 && !(line == 1 ? properties.isMajorGridVisible((short) type, 0) : properties.isMinorGridVisible((short) type, 0)))
				continue;
			out.beginRecord(0x1021);
			out.writeShort((short) line);
			out.endRecord();
			writeLine(out, (line == 0 ? a.getShapeProperties() : line == 1 ? a.getMajorGridlines().getShapeProperties()
					: a.getMinorGridlines().getShapeProperties()).getLineFormat(), line == 0 && a.isVisible() ? 4 : 0);
		}
		out.beginRecord(0x1034);
		out.endRecord();
	}

	/** The chart group of the chart's type (ChartShape's codes), with its stacking. */
	private static void writeChartGroup(XlsWriter out, com.selnotia.chart.BookState state, short type,
			com.selnotia.chart.ChartProperties properties) throws Exception {
		com.selnotia.drawing.PlotArea plot = state.getChart().getPlotArea();
		// a combination chart has a chart group of each type its series are drawn in, numbered as SerToCrt names them
		int groups = type == com.selnotia.ChartShape.Combination ? Math.max(1, plot.getAxisGroup(0).getChartGroupCount()) : 1;
		for (int g = 0; g < groups; g++) {
			com.selnotia.drawing.ChartGroup group = plot.getAxisGroup(0).getChartGroupCount() > g
					? plot.getAxisGroup(0).getChartGroup(g) : null;
			short kind = type != com.selnotia.ChartShape.Combination ? type
					: group != null ? group.getKind() : com.selnotia.ChartShape.Column;
			int stacking = group == null ? 0 : (group.isStacked() ? 2 : 0) | (group.isPercentStacked() ? 4 : 0);
			out.beginRecord(0x1014); // ChartFormat
			for (int i = 0; i < 4; i++)
				out.writeInt(0);
			out.writeShort((short) (group != null && group.isVaryColors() ? 1 : 0));
			out.writeShort((short) g);
			out.endRecord();
			out.beginRecord(0x1033);
			out.endRecord();
			switch (kind) {
				case com.selnotia.ChartShape.Line:
				case com.selnotia.ChartShape.Step:
					out.beginRecord(0x1018); // Line
					out.writeShort((short) (stacking >> 1));
					break;
				case com.selnotia.ChartShape.Area:
					out.beginRecord(0x101A); // Area
					out.writeShort((short) (stacking >> 1));
					break;
				case com.selnotia.ChartShape.Pie:
				case com.selnotia.ChartShape.Doughnut:
					out.beginRecord(0x1019); // Pie
					out.writeShort((short) (group != null ? group.getFirstSliceAngle() : 0));
					out.writeShort((short) (kind == com.selnotia.ChartShape.Doughnut ? (group != null ? group.getHoleSize() : 50) : 0));
					out.writeShort((short) 0);
					break;
				case com.selnotia.ChartShape.Scatter:
				case com.selnotia.ChartShape.Bubble:
					out.beginRecord(0x101B); // Scatter
					out.writeShort((short) 100);
					out.writeShort((short) 1);
					out.writeShort((short) (kind == com.selnotia.ChartShape.Bubble ? 1 : 0));
					break;
				case com.selnotia.ChartShape.Radar:
					out.beginRecord(0x103E); // Radar
					out.writeShort((short) 0);
					out.writeShort((short) 0);
					break;
				default:
					out.beginRecord(0x1017); // Bar: columns, or bars when transposed
					out.writeShort((short) (group != null ? group.getOverlap() : 0));
					out.writeShort((short) (group != null ? group.getGapWidth() : 150));
					out.writeShort((short) ((kind == com.selnotia.ChartShape.Bar ? 1 : 0) | stacking));
					break;
			}
			out.endRecord();
			if (properties.isLegendVisible() && g == 0)
				writeLegend(out, properties.getLegendPosition(), state.getChart().getLegend().getTextFrame().getFormat());
			out.beginRecord(0x1034);
			out.endRecord();
		}
	}

	/**
	 * The values of the series as the chart keeps them: the categories (index 1), the values
	 * (index 2) and the bubble sizes (index 3), a cell a point and series.
	 */
	private static void writeSeriesData(XlsWriter out, com.selnotia.chart.BookState state, int series, int points)
			throws Exception {
		out.beginRecord(0x0200); // Dimensions
		out.writeInt(0);
		out.writeInt(points);
		out.writeShort((short) 0);
		out.writeShort((short) series);
		out.writeShort((short) 0);
		out.endRecord();
		for (int index = 1; index <= 3; index++) {
			out.beginRecord(0x1065); // SIIndex
			out.writeShort((short) index);
			out.endRecord();
			for (int s = 0; s < series; s++)
				for (int p = 0; p < points; p++) {
					if (index == 1) {
						out.beginRecord(0x0204); // Label: the category
						out.writeShort((short) p);
						out.writeShort((short) s);
						out.writeShort((short) 0);
						out.writeString(state.getCategory(p));
						out.endRecord();
					} else if (index == 2) {
						com.selnotia.util.MatrixCell v = state.getValue(s, p);
						if (v == null || !v.isNumber())
							continue;
						out.beginRecord(0x0203); // Number
						out.writeShort((short) p);
						out.writeShort((short) s);
						out.writeShort((short) 0);
						out.writeDouble(v.getNumber());
						out.endRecord();
					}
				}
		}
	}
}
