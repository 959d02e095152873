package com.selnotia.biff;

import com.selnotia.core.FileFormatException;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.RGBColor;
import com.selnotia.format.ColorRecord;
import com.selnotia.io.InputSource;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the Workbook stream of an XLS (BIFF8) file into a book, as XlsWriter writes it: the
 * globals (fonts, number formats, cell formats, palette, sheets, link table, defined names,
 * shared strings, window and protection), then the substream of each sheet (its settings, rows
 * and columns, cells with their values, formats and formulas, merged cells, view, conditional
 * formats, validations and hyperlinks), and the pivot tables with their caches (BiffPivotReader,
 * the caches from their streams beside the Workbook stream). Sheets are made through the book
 * (BiffBook.addSheet), cells through their sheet, so a model book gets its own sheets and cells.
 */
public class XlsReader extends BiffReader {
	/** The password a file is encrypted with when its author gave none. */
	public static final String DEFAULT_PASSWORD = "VelvetSweatshop";

	private final BiffBook book;
	private final String password;
	private FormulaReader formulas;
	private final ArrayList<GraphicsContext> fonts = new ArrayList<GraphicsContext>();
	private final HashMap<Integer, FormatWriter> numberFormats = new HashMap<Integer, FormatWriter>();
	private final ArrayList<CellFormat> formats = new ArrayList<CellFormat>();
	private final ArrayList<TextBuffer> strings = new ArrayList<TextBuffer>();
	private final ArrayList<SheetData> sheets = new ArrayList<SheetData>();
	private final ArrayList<Integer> sheetOffsets = new ArrayList<Integer>();
	/**
	 * Formula tokens hold the positions of the cells they refer to (3-D references included), not
	 * offsets from the formula's cell, as in all formulas but shared ones.
	 */
	private static final int ABSOLUTE = 0x2000;
	private final ArrayList<byte[]> nameRecords = new ArrayList<byte[]>();
	private int supBooks;
	private final TextBuffer text = new TextBuffer();

	// the sheet being read
	private SheetData sheet;
	private CellRecord pendingString;
	private final HashMap<Long, byte[]> sharedFormulas = new HashMap<Long, byte[]>();
	private final HashMap<Long, Evaluation> arrayFormulas = new HashMap<Long, Evaluation>();
	private ConditionalFormat conditionalFormat;
	private com.selnotia.merge.HyperLinkUtil lastLink;

	/** The compound file the stream is of, which holds the pivot caches; null for none. */
	private final com.selnotia.io.DirectoryEntry storage;
	private final com.selnotia.pivot.BiffPivotReader pivots;

	/** A reader of input into book; password opens an encrypted file (the default one when null). */
	public XlsReader(BiffBook book, InputSource input, String password) {
		this(book, input, password, null);
	}

	/** A reader of input, the Workbook stream of storage, into book. */
	public XlsReader(BiffBook book, InputSource input, String password, com.selnotia.io.DirectoryEntry storage) {
		super(book, input);
		this.book = book;
		this.password = password;
		this.storage = storage;
		pivots = book instanceof com.selnotia.sheet.Workbook ? new com.selnotia.pivot.BiffPivotReader((com.selnotia.sheet.Workbook) book) : null;
	}

	// ---- what the formula reader reads of the link table

	/** The sheet whose records are being read; null while the globals are read. */
	public SheetData getContext() {
		return sheet;
	}

	public int getRecordType() {
		return getRecordId();
	}

	public int readUnsignedShort() throws IOException {
		return readShort() & 0xffff;
	}

	/** A count of entries, as the records of the link table start with. */
	public int readRecordCount() throws IOException {
		return readUnsignedShort();
	}

	/** A length in bytes or characters. */
	public int readLength() throws IOException {
		return readUnsignedShort();
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		readBytes(b, off, len);
	}

	/** A string with a 2-byte length and an option byte. */
	public String readString() throws IOException {
		readText(text);
		return text.toString();
	}

	/** count characters after their option byte. */
	public String readChars(int count) throws IOException {
		readChars(text, count, null);
		return text.toString();
	}

	// ---- the stream

	/** Reads the whole stream: the globals, then every sheet. */
	public void read() throws Exception {
		if (nextRecord() != 2057 || readShort() != 0x0600)
			throw new FileFormatException();
		readGlobals();
		if (pivots != null)
			pivots.readCaches(storage);
		int next = 0;
		int id;
		while ((id = nextRecord()) != -1) {
			if (id != 2057)
				continue;
			int at = sheetOffsets.indexOf(getRecordOffset());
			int index = at >= 0 ? at : next;
			next = index + 1;
			skip(2);
			int type = readShort();
			if (index < sheets.size() && type == 0x10)
				readSheet(sheets.get(index));
			else if (index < sheets.size() && type == 0x20)
				readChartSheet(sheets.get(index));
			else
				skipSubstream();
		}
		formulas.resolveAllExternBooks();
		if (pivots != null)
			pivots.finish();
		// the sheet the window shows (WINDOW1) is the active one, as the XLSX and XLSB readers make it
		int tab = book.getWorkbookModel().getSelectedTab();
		if (book instanceof com.selnotia.sheet.Workbook && tab < sheets.size() && sheets.get(tab) instanceof com.selnotia.Sheet)
			com.selnotia.sheet.DrawingContainer.forWorkbook((com.selnotia.sheet.Workbook) book).setActiveSheet((com.selnotia.Sheet) sheets.get(tab));
	}

	/** The charts of the sheet being read, waiting for the shapes (OBJ type 5) they are drawn as. */
	private final ArrayList<com.selnotia.sheet.WorkSheet> embeddedCharts = new ArrayList<com.selnotia.sheet.WorkSheet>();

	/** A substream within a sheet: the chart its last OBJ record stands for. */
	private void readEmbeddedChart(SheetData s) throws Exception {
		skip(2);
		if (readShort() != 0x20 || !(s instanceof com.selnotia.sheet.SheetModel)) {
			skipSubstream();
			return;
		}
		com.selnotia.sheet.WorkSheet chart = new com.selnotia.sheet.WorkSheet((com.selnotia.sheet.SheetModel) s,
				new com.selnotia.sheet.ChartAnchor());
		readChart(chart);
		embeddedCharts.add(chart);
	}

	/** A chart sheet: the sheet gets its chart, read from the substream. */
	private void readChartSheet(SheetData s) throws Exception {
		if (!(s instanceof com.selnotia.sheet.SheetModel)) {
			skipSubstream();
			return;
		}
		com.selnotia.sheet.SheetModel model = (com.selnotia.sheet.SheetModel) s;
		model.setSheetType((short) 1);
		com.selnotia.sheet.ChartAnchor anchor = new com.selnotia.sheet.ChartAnchor(model);
		anchor.setPosition(0, 19, 6, 29);
		com.selnotia.sheet.WorkSheet chart = new com.selnotia.sheet.WorkSheet(model, anchor);
		model.getObjectPainter().add(chart);
		chart.setChartAnchor(anchor);
		readChart(chart);
	}

	/**
	 * The records of a chart's substream, up to its EOF, into chart: its series (the formulas of
	 * their names, values and categories, or their names as texts), its type, its title and axis
	 * titles (Text records with the text they show and what they title), its legend, and the
	 * format of each series that has one of its own (its line, fill, marker and data labels).
	 */
	public void readChart(Book chart) throws Exception {
		com.selnotia.chart.BookState state = chart.getState();
		ChartSeriesWriter writer = chart.getSeriesWriter();
		state.setSeriesCount(0);
		int series = -1, depth = 0, textDepth = -1, part = -1, axis = 0, seriesDepth = -1, formatDepth = -1;
		com.selnotia.drawing.SeriesData formatted = null;
		// the part whose line and fill follow (a series, a frame, an axis line), and the part a Frame is of now
		com.selnotia.shape.FillFormat target = null, frameOf = state.getChart().frame.getFormat();
		short axisLine = -1; // the axis whose line (AxisLine 0) follows: fAxisOn tells whether it is shown
		com.selnotia.drawing.DataPoint point = null; // the point a DataFormat is of, none for a whole series
		short type = com.selnotia.ChartShape.Column;
		boolean stacked = false, percent = false;
		String text = null;
		double[][] ranges = new double[2][]; // the ValueRange of the value axis (1) and of a scatter's horizontal one (0): bounds, units, crossing, flags last
		// the type of each chart group, and the chart group each series is drawn by (SerToCrt)
		java.util.ArrayList<Short> kinds = new java.util.ArrayList<>();
		java.util.ArrayList<Integer> groups = new java.util.ArrayList<>();
		int angle = 0, hole = 0;
		boolean varied = false;
		int[] bar = null;
		int[] categories = {1, 1, 1, 1}; // of the category axis (CatSerRange): a label and a tick mark every so many, its flags, the crossing
		short[] labels = {3, 3}; // of the category and value axes: next to the axis
		int id;
		while ((id = nextRecord()) != -1 && id != 10) {
			switch (id) {
				case 2057:
					skipSubstream();
					break;
				case 0x1033:
					depth++;
					break;
				case 0x1034:
					if (--depth == textDepth)
						textDepth = -1;
					if (depth < formatDepth)
						formatDepth = -1;
					break;
				case 0x1025: // Text: a title or label, its text and link follow
					textDepth = depth;
					text = null;
					break;
				case 0x1044: // ShtProps: fPlotVisOnly, as the chart writer writes it
					chart.getChartProperties().setVisibleDataOnly((readUnsignedShort() & 2) != 0);
					break;
				case 0x1045: // SerToCrt
					if (series >= 0 && series < groups.size())
						groups.set(series, readUnsignedShort());
					break;
				case 0x1003: // Series
					groups.add(0);
					series++;
					state.setSeriesCount(series + 1);
					state.getSeries(series);
					seriesDepth = depth + 1;
					break;
				case 0x1006: { // DataFormat: the format of a whole series (xi 0xFFFF), in its Series block
					int xi = readUnsignedShort(), yi = readUnsignedShort();
					if (depth == seriesDepth && yi <= series) {
						formatted = state.getSeries(yi);
						point = xi == 0xFFFF ? null : formatted.getDataPoint(xi);
						if (point != null)
							point.enableFormat();
						target = point != null ? point.getFillFormat() : formatted.getFillFormat();
						formatDepth = depth + 1;
					}
					break;
				}
				case 0x1007: // LineFormat: automatic (fAuto), none (5), or a color, dashes and weight
					if (depth == formatDepth) {
						int rgb = readRgb(), lns = readUnsignedShort(), we = readShort(), flags = readUnsignedShort();
						com.selnotia.paint.LineStyle line = target.getLineFormat();
						if (axisLine >= 0)
							chart.getChartProperties().setAxisVisible(axisLine, 0, (flags & 4) != 0);
						axisLine = -1;
						if ((flags & 1) == 0 && lns == 5)
							line.setNone();
						else if ((flags & 1) == 0) {
							line.setColor(new ColorRecord(rgb, readUnsignedShort()));
							line.setStyle(lns < Book.DASHES.length ? Book.DASHES[lns] : 1);
							line.setWidth(Book.LINE_WIDTHS[Math.max(-1, Math.min(2, we)) + 1]);
						}
					}
					break;
				case 0x100A: // AreaFormat: automatic (fAuto), none (0), solid (1) or a pattern
					if (depth == formatDepth) {
						int fore = readRgb(), back = readRgb(), fls = readUnsignedShort(), flags = readUnsignedShort();
						com.selnotia.paint.Fill fill = target.getFillProps();
						if ((flags & 1) == 0 && fls >= 2)
							fill.setPattern(fls, fore, back);
						else if ((flags & 1) == 0) {
							fill.setColor(fore);
							fill.setBackColor(back);
							if (fls == 0)
								fill.setNoFill();
						}
					}
					break;
				case 0x100B: // PieFormat: the explosion, in percent
					if (depth == formatDepth && point != null)
						point.setExplosion(readUnsignedShort());
					else if (depth == formatDepth)
						formatted.setExplosion(readUnsignedShort());
					break;
				case 0x105D: // SerFmt: a smoothed line, 3-D bubbles, a shadow
					if (depth == formatDepth && point == null) {
						int flags = readUnsignedShort();
						formatted.setSmoothedLine((flags & 1) != 0);
						formatted.bubble3D = (flags & 2) != 0;
						formatted.getFillFormat().setShadow((flags & 4) != 0);
					}
					break;
				case 0x1009: // MarkerFormat, unless automatic: its line and fill (0x4D, 0x4E automatic), symbol, size
					if (depth == formatDepth && point == null) {
						int fore = readRgb(), back = readRgb(), symbol = readUnsignedShort(), flags = readUnsignedShort();
						int icvFore = readUnsignedShort(), icvBack = readUnsignedShort(), size = readInt();
						if ((flags & 1) == 0) {
							com.selnotia.drawing.MarkerStyle.Entry marker = formatted.markers.getEntry(formatted.getSeriesIndex());
							marker.setSymbol(symbol);
							marker.setSize(size / 20);
							if (icvFore != 0x4D)
								marker.getLineFormat().setColor(new ColorRecord(fore, icvFore));
							if (icvBack != 0x4E)
								marker.getFillProps().setColor(back);
							if ((flags & 0x20) != 0)
								marker.getLineFormat().setNone();
							if ((flags & 0x10) != 0)
								marker.getFillProps().setNoFill();
						}
					}
					break;
				case 0x100C: // AttachedLabel: what the series' data labels show
					if (depth == formatDepth && point == null) {
						int shown = readUnsignedShort();
						for (int bit = 0; bit < Book.LABEL_CONTENTS.length; bit++)
							if ((shown & 1 << bit) != 0)
								formatted.getDataLabels().addContent(Book.LABEL_CONTENTS[bit]);
					}
					break;
				case 0x1051: { // BRAI: a part of a series, a formula (2) or a text (1)
					part = readUnsignedByte();
					int rt = readUnsignedByte();
					skip(4);
					int cce = readUnsignedShort();
					if (textDepth < 0 && series >= 0 && rt == 2 && cce > 0) {
						byte[] rest = readRest();
						Evaluation f = formulas.compileTokens(rest, 0, cce, rest.length, sheet, 0, 0, ABSOLUTE);
						// a formula of no cells (another program writes #N/A for a series of no name) leaves the part as it is
						if (f instanceof com.selnotia.formula.AddinState)
							try {
								writer.setFormula(series, part,
										book.getTokenVisitor().toText((com.selnotia.formula.AddinState) f, 0, 0));
							} catch (RuntimeException notCells) {
							}
					}
					break;
				}
				case 0x100D: { // SeriesText
					skip(2);
					String t = readChars(readUnsignedByte());
					if (textDepth >= 0)
						text = t;
					else if (series >= 0 && part == ChartSeriesWriter.NAME
							&& writer.getFormula(series, ChartSeriesWriter.NAME).length() == 0)
						writer.setSeriesName(series, t);
					break;
				}
				case 0x1027: { // ObjectLink: what the text titles (1 the chart, 2 the value axis, 3 the category axis, 4 a point's label)
					int link = readUnsignedShort(), of = readUnsignedShort(), at = readUnsignedShort();
					if (text != null && link == 1)
						chart.setTitle(text);
					else if (text != null && (link == 2 || link == 3))
						chart.setAxisTitle((short) (link == 2 ? 1 : 0), 0, text);
					else if (text != null && link == 4 && of <= series && at != 0xFFFF)
						chart.getChartProperties().setDataLabelText(of, at, text, false);
					break;
				}
				case 0x1017: { // Bar: the overlap of the bars and the gap between categories, as the chart writer writes them
					if (bar == null)
						bar = new int[] {readShort(), readUnsignedShort()};
					else
						skip(4);
					int flags = readUnsignedShort();
					type = (flags & 1) != 0 ? com.selnotia.ChartShape.Bar : com.selnotia.ChartShape.Column;
					stacked = (flags & 2) != 0;
					percent = (flags & 4) != 0;
					break;
				}
				case 0x1018: // Line
				case 0x101A: { // Area
					int flags = readUnsignedShort();
					type = id == 0x1018 ? com.selnotia.ChartShape.Line : com.selnotia.ChartShape.Area;
					stacked = (flags & 1) != 0;
					percent = (flags & 2) != 0;
					break;
				}
				case 0x1019: // Pie: the angle of its first slice, and a hole (a doughnut)
					angle = readUnsignedShort();
					hole = readUnsignedShort();
					type = hole > 0 ? com.selnotia.ChartShape.Doughnut : com.selnotia.ChartShape.Pie;
					break;
				case 0x1014: // ChartFormat: fVaried, each point in a color of its own
					skip(16);
					varied = (readUnsignedShort() & 1) != 0;
					break;
				case 0x101B: // Scatter
					skip(4);
					type = (readUnsignedShort() & 1) != 0 ? com.selnotia.ChartShape.Bubble : com.selnotia.ChartShape.Scatter;
					break;
				case 0x103E: // Radar
				case 0x1040: // RadarArea
					type = com.selnotia.ChartShape.Radar;
					break;
				case 0x101D: // Axis: the gridlines that follow are its
					axis = readUnsignedShort();
					break;
				case 0x1020: { // CatSerRange of the category axis: catCross, catLabel, catMark, fBetween, fMaxCross and fReverse
					int cross = readUnsignedShort();
					if (axis == 0)
						categories = new int[] {readUnsignedShort(), readUnsignedShort(), readUnsignedShort(), cross};
					break;
				}
				case 0x101E: // Tick: where the axis's labels are
					skip(2);
					if (axis <= 1)
						labels[axis] = (short) readUnsignedByte();
					break;
				case 0x101F: // ValueRange of the value axis (axis 1), and of a scatter's or bubble's horizontal axis (0)
					if (axis <= 1) {
						double[] range = ranges[axis] = new double[6];
						for (int i = 0; i < 5; i++)
							range[i] = readDouble();
						range[5] = readUnsignedShort();
					}
					break;
				case 0x1032: // Frame: of the chart, of the plot area after PlotArea, of the legend in it; its line and fill follow
					if (textDepth < 0) {
						target = frameOf;
						formatDepth = depth + 1;
					}
					break;
				case 0x1035: // PlotArea
					frameOf = state.getChart().getPlotArea().frame.getFormat();
					break;
				case 0x1021: { // AxisLine: 0 the axis, 1 the major gridlines, 2 the minor ones, whose line follows
					int line = readUnsignedShort();
					if (axis <= 1 && line <= 2) {
						com.selnotia.drawing.ChartAxis a = state.getAxis((short) axis, 0);
						target = line == 0 ? a.getShapeProperties() : line == 1 ? a.getMajorGridlines().getShapeProperties()
								: a.getMinorGridlines().getShapeProperties();
						formatDepth = depth;
						axisLine = (short) (line == 0 ? axis : -1);
					} else
						formatDepth = -1; // the walls' or floor's (3), or a series axis's: not kept
					if (line == 1 && axis <= 2)
						chart.getChartProperties().setMajorGridVisible((short) axis, 0, true);
					else if (line == 2 && axis <= 2)
						chart.getChartProperties().setMinorGridVisible((short) axis, 0, true);
					break;
				}
				case 0x1015: { // Legend
					skip(16);
					int position = readUnsignedByte();
					chart.getChartProperties().setLegendVisible(true);
					frameOf = state.getChart().getLegend().getTextFrame().getFormat();
					chart.getChartProperties().setLegendPosition((short) (position <= 4 ? position : 3));
					break;
				}
				default:
					break;
			}
			if (id == 0x1017 || id == 0x1018 || id == 0x101A || id == 0x1019 || id == 0x101B || id == 0x103E || id == 0x1040)
				kinds.add(type);
		}
		if (kinds.size() > 1) {
			// a combination chart: each series in the type of its chart group
			state.setChartType(kinds.get(0), true, true);
			for (int s = 0; s < groups.size(); s++)
				if (groups.get(s) > 0 && groups.get(s) < kinds.size())
					chart.getChartProperties().setSeriesType(s, kinds.get(groups.get(s)));
			state.setChartType(type = com.selnotia.ChartShape.Combination, false, true);
		} else
			state.setChartType(type, true, true);
		chart.getChartProperties().setVaryColors(varied);
		if (type == com.selnotia.ChartShape.Pie || type == com.selnotia.ChartShape.Doughnut)
			chart.getChartProperties().setStartAngle(angle);
		if (type == com.selnotia.ChartShape.Doughnut)
			state.getChart().getPlotArea().getAxisGroup(0).getChartGroup(0).setHoleSize(hole);
		if (type != com.selnotia.ChartShape.Pie && type != com.selnotia.ChartShape.Doughnut) {
			chart.getChartProperties().setAxisScaleReversed((short) 0, 0, (categories[2] & 4) != 0);
			chart.getChartProperties().setAxisScaleLabelUnit((short) 0, 0, (short) Math.max(1, categories[0]));
			chart.getChartProperties().setAxisScaleTick((short) 0, 0, (short) Math.max(1, categories[1]));
			chart.getChartProperties().setCrossBetween((short) 0, 0, (categories[2] & 1) != 0);
			if ((categories[2] & 2) != 0)
				chart.getChartProperties().setAxisScaleCrossMax((short) 0, 0, true);
			else if (categories[3] > 1)
				chart.getChartProperties().setAxisScaleCrosses((short) 0, 0, categories[3], false);
			for (short a = 0; a < 2; a++)
				chart.getChartProperties().setTickLabelPosition(a, 0, labels[a]);
		}
		// the first chart group's bars (of a combination too, whose first group the chart properties set)
		if (bar != null && (kinds.get(0) == com.selnotia.ChartShape.Column || kinds.get(0) == com.selnotia.ChartShape.Bar)) {
			chart.getChartProperties().setBarGapRatio(bar[0]);
			chart.getChartProperties().setGapWidthRatio(bar[1]);
		}
		for (short a = 0; a < 2; a++) {
			double[] range = ranges[a];
			if (range == null || type == com.selnotia.ChartShape.Pie || type == com.selnotia.ChartShape.Doughnut)
				continue;
			com.selnotia.drawing.ValueScale v = state.getAxis(a, 0).getValueScale();
			int f = (int) range[5];
			for (int i = 0; i < 5 && (f & 0x20) != 0; i++)
				range[i] = Math.pow(10, range[i]); // a log scale's as powers of 10
			if ((f & 1) == 0)
				v.setMin(range[0]);
			if ((f & 2) == 0)
				v.setMax(range[1]);
			if ((f & 4) == 0)
				v.setMajorUnit(range[2]);
			if ((f & 8) == 0)
				v.setMinorUnit(range[3]);
			if ((f & 0x10) == 0)
				v.setCrossesAt(range[4]);
			v.setAutoMin((f & 1) != 0);
			v.setAutoMax((f & 2) != 0);
			v.setLogScale((f & 0x20) != 0);
			v.setReversed((f & 0x40) != 0);
			v.crossMax = (f & 0x80) != 0;
		}
		if (state.getSeriesCount() > 0 && (stacked || percent)) {
			state.getSeries(0).getChartGroup().setStacked(stacked);
			state.getSeries(0).getChartGroup().setPercentStacked(percent);
		}
		chart.refreshData();
	}

	/** A LongRGB of a chart record (red, green, blue and a reserved byte) as 0xRRGGBB. */
	private int readRgb() throws IOException {
		int red = readUnsignedByte(), green = readUnsignedByte(), blue = readUnsignedByte();
		skip(1);
		return com.selnotia.graphics.Palette.rgb(red, green, blue);
	}

	private void skipSubstream() throws IOException {
		int depth = 1;
		int id;
		while (depth > 0 && (id = nextRecord()) != -1) {
			if (id == 2057)
				depth++;
			else if (id == 10)
				depth--;
		}
	}

	private void readGlobals() throws Exception {
		book.styleTable.clear();
		int protection = 0;
		int id;
		while ((id = nextRecord()) != -1 && id != 10) {
			switch (id) {
				case 47:
					readFilePass();
					break;
				case 91: // FILESHARING: the modify password
					skip(2);
					book.encryption.hash = readShort();
					if (available() > 0)
						book.encryption.hashBytes = readString();
					break;
				case 442:
					book.codeName = readString();
					break;
				case 25:
					if (readShort() != 0)
						protection |= 0x40000000;
					break;
				case 18:
					if (readShort() != 0)
						protection |= 0x80000000;
					break;
				case 19:
					book.windowOptionValue = readShort();
					break;
				case 61:
					readWindow();
					break;
				case 14:
					book.precisionFlag = readShort() == 0;
					break;
				case 49:
					readFont();
					break;
				case 1054: {
					int index = readUnsignedShort();
					FormatWriter f = newNumberFormat(index, false, readString());
					numberFormats.put(Integer.valueOf(index), f);
					break;
				}
				case 224:
					readCellFormat();
					break;
				case 146:
					readPalette();
					break;
				case 133:
					readBoundSheet();
					break;
				case 140:
					book.country = readShort();
					book.systemCountry = readShort();
					break;
				case 430:
					ensureSheets();
					readSupBook();
					break;
				case 35:
					ensureSheets();
					readExternName();
					break;
				case 23:
					ensureSheets();
					readExternSheet();
					break;
				case 24:
					ensureSheets();
					nameRecords.add(readRest());
					break;
				case 252:
					ensureSheets();
					readSharedStrings();
					break;
				case 235: {
					byte[] b = readDrawingRecords();
					readDrawingGroup(b, 0, b.length);
					break;
				}
				case 213: // SXSTREAMID and DCONREF: a pivot cache and its source
				case 81:
					if (pivots != null)
						pivots.readRecord(id, this, null);
					break;
				default:
					break;
			}
		}
		if (protection != 0) {
			book.useWindowOptions = true;
			book.setFlags(book.getFlags() | protection);
		}
		ensureSheets();
		if (formulas == null)
			formulas = book.getFormulaReader();
		readNames();
	}

	// ---- encryption

	/**
	 * FILEPASS: RC4 of version 1.1 (salt, verifier and its MD5 hash), or CryptoAPI RC4 of versions
	 * 2 to 4 (an encryption header with the key size, then salt, verifier and its SHA-1 hash).
	 */
	private void readFilePass() throws IOException {
		int type = readShort(), major = readShort(), minor = readShort();
		if (type != 1 || !(major == 1 && minor == 1 || major >= 2 && major <= 4 && minor == 2))
			throw new FileFormatException();
		String pw = password != null ? password : DEFAULT_PASSWORD;
		byte[] salt = new byte[16], verifier = new byte[16], hash;
		CipherBase cipher;
		if (major == 1) {
			hash = new byte[16];
			readBytes(salt, 0, 16);
			readBytes(verifier, 0, 16);
			readBytes(hash, 0, 16);
			cipher = new CipherBase(salt, 0, pw);
		} else {
			readInt(); // flags
			int headerSize = readInt();
			readInt(); // the header's flags
			readInt(); // size extra
			readInt(); // algorithm: RC4
			readInt(); // hash: SHA-1
			int keyBits = readInt();
			skip(headerSize - 20); // provider type, reserved, provider name
			int saltSize = readInt();
			salt = new byte[saltSize];
			readBytes(salt, 0, saltSize);
			readBytes(verifier, 0, 16);
			hash = new byte[readInt()];
			readBytes(hash, 0, hash.length);
			cipher = new CipherBase(salt, pw, keyBits);
		}
		if (!cipher.verify(verifier, hash))
			throw new com.selnotia.sheet.PasswordException(com.selnotia.core.Messages.WRONG_PASSWORD);
		book.encryption.key = password;
		book.encryption.salt = salt;
		setDecryptor(cipher);
	}

	// ---- formats

	private void readWindow() throws IOException {
		WorkbookModel w = book.getWorkbookModel();
		int left = readShort(), top = readShort(), width = readShort(), height = readShort();
		w.windowBounds.left = left;
		w.windowBounds.top = top;
		w.windowBounds.right = left + width;
		w.windowBounds.bottom = top + height;
		int flags = readShort();
		w.hidden = (flags & 1) != 0;
		w.scroll = (flags & 2) != 0;
		w.options = (flags & 0x20) != 0 ? 1 : 0;
		w.horizontalScroll = (flags & 8) != 0 ? 1 : 0;
		w.verticalScroll = (flags & 0x10) != 0 ? 1 : 0;
		w.selectedTab = readUnsignedShort();
		w.firstTab = readUnsignedShort();
		// the sheets selected (ctabSel), then the tabs' share of the scroll bar
		readUnsignedShort();
		w.tabRatio = readUnsignedShort();
	}

	private RGBColor color(int index) {
		// the system text colour is the automatic colour (the palette keeps another colour there)
		if (index == ColorRecord.AUTO_INDEX)
			return new ColorRecord(true);
		return new RGBColor(index, book.getPalette().getColor(index));
	}

	private void readFont() throws IOException {
		GraphicsContext f = new GraphicsContext();
		f.size = readUnsignedShort();
		int flags = readShort();
		f.italic = (flags & 2) != 0;
		f.strikeout = (flags & 8) != 0;
		f.outline = (flags & 0x10) != 0;
		f.shadow = (flags & 0x20) != 0;
		int icv = readUnsignedShort();
		// 0x7fff and the system text colour are the automatic colour
		boolean auto = icv == 0x7fff || icv == ColorRecord.AUTO_INDEX;
		f.setColor(auto ? new ColorRecord(true) : new ColorRecord(icv));
		f.setForeground(color(auto ? ColorRecord.AUTO_INDEX : icv));
		f.bold = readUnsignedShort() >= 700;
		int script = readShort();
		f.superscript = script == 1;
		f.subscript = script == 2;
		f.underlineStyle = readUnsignedByte();
		f.underline = f.underlineStyle != 0;
		skip(1);
		f.charset = readUnsignedByte();
		skip(1);
		int cch = readUnsignedByte();
		readChars(text, cch, null);
		f.name = text.toString();
		// font 4 is not written: the fonts read after the fourth take their places from 5 on
		if (fonts.size() == 4)
			fonts.add(fonts.get(0));
		fonts.add(f);
	}

	private FormatWriter newNumberFormat(int index, boolean builtIn, String code) {
		com.selnotia.util.NumberFormat f = new com.selnotia.util.NumberFormat(0, builtIn);
		f.index = index;
		if (code != null)
			f.setFormatCode(code);
		f.setLegacyNewIndex(index);
		return f;
	}

	/** The number format of an index of the file (FORMAT records, or built in). */
	public FormatWriter numberFormat(int index) {
		FormatWriter f = numberFormats.get(Integer.valueOf(index));
		if (f == null) {
			f = new com.selnotia.util.NumberFormat(index, true);
			f.setLegacyNewIndex(index);
			numberFormats.put(Integer.valueOf(index), f);
		}
		return f;
	}

	/** An XF record: the inverse of the XF XlsWriter writes (see CellFormat.mergeFrom for the groups). */
	private void readCellFormat() throws IOException {
		CellFormat f = new CellFormat();
		int font = readUnsignedShort();
		int format = readUnsignedShort();
		int w0 = readShort() & 0xffff;
		int w1 = readShort() & 0xffff;
		int w2 = readShort() & 0xffff;
		int w3 = readShort() & 0xffff;
		int w4 = readShort() & 0xffff;
		int w56 = readInt();
		int w7 = readShort() & 0xffff;
		f.styleInfo = font < fonts.size() ? fonts.get(font) : null;
		f.border = numberFormat(format);
		if (f.border instanceof com.selnotia.util.NumberFormat)
			f.numberFormat = (com.selnotia.util.NumberFormat) f.border;
		f.frozen = f.locked = (w0 & 1) != 0;
		f.hidden = (w0 & 2) != 0;
		f.calcFlag = (w0 & 4) != 0;
		f.setCustomFlag((w0 & 8) != 0);
		int parent = w0 >> 4;
		f.setValueType((short) (w1 & 7));
		f.hiddenRow = (w1 & 8) != 0;
		f.wrapText = f.hiddenRow;
		f.fontIndex = (short) (w1 >> 4 & 7);
		int trot = w1 >> 8 & 0xff;
		f.orientation = (short) (trot == 255 ? 91 : trot > 90 ? 90 - trot : trot);
		f.setValueExtra(w2 & 0x0f);
		f.shrinkToFit = (w2 & 0x10) != 0;
		f.hAlign = (short) (w2 >> 6 & 3);
		f.applyNumberFormat = (w2 & 0x400) != 0;
		f.applyFont = (w2 & 0x800) != 0;
		f.applyAlignment = (w2 & 0x1000) != 0;
		f.applyBorder = (w2 & 0x2000) != 0;
		f.applyFill = (w2 & 0x4000) != 0;
		f.applyProtection = (w2 & 0x8000) != 0;
		com.selnotia.draw.BorderSet b = f.extraProps;
		b.leftStyle = w3 & 0x0f;
		b.rightStyle = w3 >> 4 & 0x0f;
		b.topStyle = w3 >> 8 & 0x0f;
		b.bottomStyle = w3 >> 12 & 0x0f;
		b.leftColor = color(w4 & 0x7f);
		b.rightColor = color(w4 >> 7 & 0x7f);
		b.diagUp = (w4 & 0x4000) != 0;
		b.diagDown = (w4 & 0x8000) != 0;
		b.topColor = color(w56 & 0x7f);
		b.bottomColor = color(w56 >> 7 & 0x7f);
		b.diagColor = color(w56 >> 14 & 0x7f);
		b.diagStyle = w56 >> 21 & 0x0f;
		int pattern = w56 >>> 26 & 0x3f;
		f.borderStyle = (byte) pattern;
		int fore = w7 & 0x7f, back = w7 >> 7 & 0x7f;
		f.fillColor = color(fore);
		f.borderColor = color(back);
		f.pivotButton = (w7 & 0x4000) != 0;
		f.setLegacyNewIndex(formats.size());
		formats.add(f);
		parents.add(Integer.valueOf(parent));
	}

	private final ArrayList<Integer> parents = new ArrayList<Integer>();

	/** Puts the cell formats read into the book, with their styles as parents, and the fonts read. */
	private void finishFormats() {
		if (!fonts.isEmpty()) {
			book.fontTable.clear();
			for (GraphicsContext font : fonts)
				book.fontTable.add(XlsWriter.toFontRecord(book, font));
		}
		for (int i = 0; i < formats.size(); i++) {
			CellFormat f = formats.get(i);
			int p = parents.get(i).intValue();
			// a cell format's parent is a style's, never a cell format (XF 0 written as a cell's names itself)
			if (!f.calcFlag && p < formats.size() && formats.get(p).calcFlag)
				f.parentFormat = formats.get(p);
			if (f.styleInfo == null && !fonts.isEmpty())
				f.styleInfo = fonts.get(0);
			book.styleTable.add(f);
		}
	}

	private void readPalette() throws IOException {
		int n = readUnsignedShort();
		com.selnotia.graphics.Palette p = book.getPalette();
		for (int i = 0; i < n; i++) {
			int r = readUnsignedByte(), g = readUnsignedByte(), b = readUnsignedByte();
			skip(1);
			p.setColor(8 + i, com.selnotia.graphics.Palette.rgb(r, g, b));
		}
		// the fonts and cell formats, read before the palette, take their colours from it
		for (GraphicsContext f : fonts) {
			ColorRecord c = f.getColor();
			if (c != null && !c.isAuto() && c.getIndex() < 64) {
				f.setColor(new ColorRecord(p.getColor(c.getIndex()), c.getIndex()));
				f.setForeground(color(c.getIndex()));
			}
		}
		for (CellFormat f : formats) {
			com.selnotia.draw.BorderSet b = f.extraProps;
			for (RGBColor c : new RGBColor[] { f.fillColor, f.borderColor, b.leftColor, b.rightColor, b.topColor, b.bottomColor, b.diagColor })
				if (c != null && c.getIndex() < 64)
					c.setRGB(p.getColor(c.getIndex()));
		}
	}

	// ---- sheets, link table and names

	private void readBoundSheet() throws IOException {
		int offset = readInt();
		int state = readUnsignedByte();
		int type = readUnsignedByte();
		int cch = readUnsignedByte();
		readChars(text, cch, null);
		boundSheets.add(new Object[] { text.toString(), Integer.valueOf(state), Integer.valueOf(type) });
		sheetOffsets.add(Integer.valueOf(offset));
	}

	/** The sheets the BOUNDSHEET records named: name, state and type, made once the formats are in. */
	private final ArrayList<Object[]> boundSheets = new ArrayList<Object[]>();

	private boolean sheetsMade;

	/**
	 * Once the formats and the sheet list are read (the records that follow refer to sheets):
	 * puts the formats into the book and makes the sheets, which take the places of those the book
	 * had; the link table's entry of the book itself takes their names.
	 */
	private void ensureSheets() {
		if (sheetsMade)
			return;
		sheetsMade = true;
		finishFormats();
		addBoundSheets();
		book.getTokenVisitor().refreshSheets();
	}

	/** Makes the sheets named, through the book, in the formats read; the book's earlier sheets go. */
	private void addBoundSheets() {
		int existing = book.getSheetCount();
		for (Object[] b : boundSheets) {
			SheetData s = book.addSheet((String) b[0]);
			int state = ((Integer) b[1]).intValue(), type = ((Integer) b[2]).intValue();
			s.outlineLevel = state & 3;
			s.sheetType = (short) (type == 2 ? 1 : type == 1 ? 2 : type);
			sheets.add(s);
		}
		if (existing > 0 && !boundSheets.isEmpty())
			book.trimSheets(existing, boundSheets.size());
	}

	private void readSupBook() throws IOException {
		if (formulas == null)
			formulas = book.getFormulaReader();
		int count = readUnsignedShort();
		int code = readUnsignedShort();
		supBooks++;
		if (code == 0x0401) {
			formulas.addExternSheet(true, false, book.getName(), null);
			return;
		}
		if (code == 0x3A01) {
			formulas.addExternSheet(false, true, null, null);
			return;
		}
		// another book: its encoded path (code is its length), then its sheet names
		readChars(text, code, null);
		String path = decodePath(text.toString());
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = readString();
		formulas.addExternSheet(false, false, path, names);
		book.externalTable.add(new BiffBook.External(path));
	}

	/** The path of a SUPBOOK record with its control characters turned back into separators. */
	private static String decodePath(String encoded) {
		StringBuilder b = new StringBuilder();
		// the first character (1) only marks the path as encoded, as the formula writer starts it
		for (int i = encoded.startsWith("\u0001") ? 1 : 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			switch (c) {
				case 1:
					if (i + 1 < encoded.length()) {
						char d = encoded.charAt(++i);
						b.append(d == '@' ? "\\\\" : d + ":\\");
					}
					break;
				case 2:
				case 3:
					b.append('\\');
					break;
				case 4:
					b.append("..\\");
					break;
				default:
					if (c >= 5 && c <= 8)
						break;
					b.append(c);
			}
		}
		return b.toString();
	}

	private void readExternName() throws IOException {
		int flags = readUnsignedShort();
		skip(4);
		int cch = readUnsignedByte();
		readChars(text, cch, null);
		formulas.addDefinedName(text.toString(), (flags & 1) != 0, flags);
	}

	private void readExternSheet() throws IOException {
		int count = readUnsignedShort();
		for (int i = 0; i < count; i++) {
			int supBook = readUnsignedShort();
			int first = readShort();
			int last = readShort();
			formulas.addReference(count, i, supBook, first, last);
		}
	}

	/**
	 * The NAME records, kept until the globals are read: all names are defined first, in the order
	 * of the file, so that formulas can refer to any of them by its number.
	 */
	private void readNames() throws IOException {
		BookName[] names = new BookName[nameRecords.size()];
		int[] formulaAt = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			byte[] r = nameRecords.get(i);
			int flags = u16(r, 0);
			int cch = r[3] & 0xff;
			int cce = u16(r, 4);
			int itab = u16(r, 8);
			int p = 14;
			boolean wide = (r[p++] & 1) != 0;
			StringBuilder n = new StringBuilder();
			for (int k = 0; k < cch; k++) {
				n.append(wide ? (char) u16(r, p) : (char) (r[p] & 0xff));
				p += wide ? 2 : 1;
			}
			String name = n.toString();
			boolean builtIn = (flags & 0x20) != 0;
			if (builtIn && name.length() == 1 && name.charAt(0) < 14)
				name = BUILT_IN_NAMES[name.charAt(0)];
			BookName b = book.defineName(name, itab - 1, null);
			b.hidden = (flags & 1) != 0;
			b.function = (flags & 2) != 0;
			b.procedure = (flags & 4) != 0;
			b.macro = (flags & 8) != 0;
			b.complex = (flags & 0x10) != 0;
			b.builtIn = builtIn;
			b.functionGroup = flags >> 6 & 0x3f;
			b.shortcutKey = r[2];
			b.special = cce == 0;
			names[i] = b;
			formulaAt[i] = p;
		}
		for (int i = 0; i < names.length; i++) {
			byte[] r = nameRecords.get(i);
			int cce = u16(r, 4);
			if (cce == 0)
				continue;
			int itab = u16(r, 8);
			SheetData local = itab > 0 && itab <= sheets.size() ? sheets.get(itab - 1) : null;
			names[i].setFormula(formulas.compileTokens(r, formulaAt[i], cce, r.length - formulaAt[i], local, 0, 0, 0x4000 | ABSOLUTE));
		}
	}

	/** The names of the built-in names, by the code a NAME record gives them. */
	private static final String[] BUILT_IN_NAMES = {"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract",
			"Database", "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
			"Auto_Deactivate", "Sheet_Title", "_FilterDatabase"};

	private static int u16(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
	}

	private static int s32(byte[] b, int p) {
		return u16(b, p) | u16(b, p + 2) << 16;
	}

	// ---- shared strings

	private void readSharedStrings() throws IOException {
		skip(4);
		int count = readInt();
		for (int i = 0; i < count; i++)
			strings.add(readRichString());
	}

	/**
	 * An XLUnicodeRichExtendedString: its characters, and its formatting runs kept as the
	 * paragraph marks of the text; phonetic data is skipped.
	 */
	private TextBuffer readRichString() throws IOException {
		int cch = readUnsignedShort();
		int flags = readUnsignedByte();
		int runs = (flags & 8) != 0 ? readUnsignedShort() : 0;
		int ext = (flags & 4) != 0 ? readInt() : 0;
		TextBuffer s = new TextBuffer();
		readCharacters(s, cch, flags);
		if (runs > 0) {
			com.selnotia.format.ParagraphMarks marks = new com.selnotia.format.ParagraphMarks();
			for (int i = 0; i < runs; i++) {
				int at = readUnsignedShort();
				int font = readUnsignedShort();
				if (font < fonts.size())
					marks.addFont(fonts.get(font), at);
			}
			s = new TextBuffer(s, marks);
		}
		if (ext > 0)
			skip(ext);
		return s;
	}

	// ---- a sheet

	private CellFormat format(int ixfe) {
		return ixfe >= 0 && ixfe < book.getXfCount() ? book.getCellFormat(ixfe) : book.getDefaultFormat();
	}

	private static long key(int row, int col) {
		return (long) row << 16 | col;
	}

	private CellRecord cell(int row, int col, int ixfe) {
		CellRecord c = sheet.createCell(row, col);
		c.format = format(ixfe);
		return c;
	}

	private void readSheet(SheetData s) throws Exception {
		sheet = s;
		sharedFormulas.clear();
		arrayFormulas.clear();
		waiting.clear();
		pendingString = null;
		conditionalFormat = null;
		lastLink = null;
		PageSetup ps = s.settings;
		SheetView view = s.getView(book.getWorkbookModel());
		int id, previous = 0;
		for (; (id = nextRecord()) != -1 && id != 10; previous = id) {
			switch (id) {
				case 60: // the drawing goes on in CONTINUE records after an object's records once it has passed
					// 8,224 bytes, as the spreadsheet (and XlsWriter.padToBlock) write it
					if (previous == 93 || previous == 438)
						drawing.write(readDrawingRecords());
					break;
				case 2057:
					readEmbeddedChart(s);
					break;
				case 13:
					book.autoCalc = readShort() != 0;
					break;
				case 12:
					book.calcCount = readShort();
					break;
				case 17:
					book.iterate = readShort() != 0;
					break;
				case 16:
					book.delta = readDouble();
					break;
				case 95:
					book.recalcBeforeSave = readShort() != 0;
					break;
				case 42:
					ps.printHeadings = readShort() != 0;
					break;
				case 43:
					ps.printGridlines = readShort() != 0;
					break;
				case 549: {
					int flags = readShort();
					int height = readShort();
					s.rows.first.size = height;
					s.rows.first.autoHeight = (flags & 1) == 0;
					break;
				}
				case 129: {
					int flags = readShort();
					ps.fitToPage = (flags & 0x100) != 0;
					s.rows.summaryFirst = (flags & 0x40) == 0;
					s.columns.summaryFirst = (flags & 0x80) == 0;
					s.alternateExpression = (flags & 0x4000) != 0;
					break;
				}
				case 27:
				case 26: {
					PageBreakList breaks = id == 27 ? ps.rowBreaks : ps.columnBreaks;
					int n = readUnsignedShort();
					for (int i = 0; i < n; i++) {
						breaks.add(readUnsignedShort());
						skip(4);
					}
					break;
				}
				case 20:
					ps.setHeaderCode(available() > 0 ? readString() : "");
					break;
				case 21:
					ps.setFooterCode(available() > 0 ? readString() : "");
					break;
				case 131:
					ps.centerHorizontally = readShort() != 0;
					break;
				case 132:
					ps.centerVertically = readShort() != 0;
					break;
				case 38:
					ps.leftMargin = readDouble();
					break;
				case 39:
					ps.rightMargin = readDouble();
					break;
				case 40:
					ps.topMargin = readDouble();
					break;
				case 41:
					ps.bottomMargin = readDouble();
					break;
				case 161:
					readSetup(ps);
					break;
				case 18:
					s.protectedSheet = readShort() != 0;
					break;
				case 19:
					s.passwordHash = readShort();
					break;
				case 2151:
					skip(12);
					if (readUnsignedShort() == 2) {
						s.enhancedProtection = true;
						skip(5);
						s.protectionFlags = readInt();
					}
					break;
				case 2204:
					readHeaderFooter(ps.getHeaderFooter());
					ps.applyHeaderFooter();
					break;
				case 125:
					readColumnInfo(s);
					break;
				case 520:
					readRow(s);
					break;
				case 6:
					readFormula();
					break;
				case 545: {
					int r1 = readUnsignedShort(), r2 = readUnsignedShort();
					int c1 = readUnsignedByte(), c2 = readUnsignedByte();
					skip(6);
					int cce = readUnsignedShort();
					byte[] b = readRest();
					Evaluation f = formulas.compileTokens(b, 0, cce, b.length, s, r1, c1, 0x4000 | ABSOLUTE);
					// the formula of the range, read at its first cell
					if (f instanceof com.selnotia.formula.AddinState)
						((com.selnotia.formula.AddinState) f).setBounds(null, r1, c1, r2, c2);
					arrayFormulas.put(Long.valueOf(key(r1, c1)), f);
					resolveWaiting(Long.valueOf(key(r1, c1)));
					break;
				}
				case 1212: {
					int r1 = readUnsignedShort();
					skip(2);
					int c1 = readUnsignedByte();
					skip(3);
					sharedFormulas.put(Long.valueOf(key(r1, c1)), readRest());
					resolveWaiting(Long.valueOf(key(r1, c1)));
					break;
				}
				case 519:
					if (pendingString != null) {
						TextBuffer t = new TextBuffer();
						int cch = readUnsignedShort();
						readCharacters(t, cch, readUnsignedByte());
						pendingString.setText(t);
						pendingString = null;
					}
					break;
				case 189:
				case 638:
				case 515:
				case 253:
				case 516:
				case 517:
				case 513:
				case 190:
					readValueCell(id);
					break;
				case 574:
					readWindow2(view);
					break;
				case 65:
					view.gridSet = true;
					// a frozen pane's split counts the columns and rows shown from WINDOW2's top left cell
					view.splitCol = readUnsignedShort();
					view.splitCol += view.frozen && view.splitCol > 0 ? view.firstVisibleCol : 0;
					view.splitRow = readUnsignedShort();
					view.splitRow += view.frozen && view.splitRow > 0 ? view.firstVisibleRow : 0;
					view.paneTopRow = readUnsignedShort();
					view.paneLeftCol = readUnsignedShort();
					view.activePane = readUnsignedShort();
					break;
				case 29: { // SELECTION: a pane's ranges and active cell
					Selection sel = view.getFilterSelection(readUnsignedByte());
					int row = readUnsignedShort(), col = readUnsignedShort();
					skip(2);
					sel.clear();
					for (int i = readUnsignedShort(); i > 0; i--) {
						int r1 = readUnsignedShort(), r2 = readUnsignedShort();
						sel.selectBounds(r1, readUnsignedByte(), r2, readUnsignedByte());
					}
					sel.setActiveCell(row, col);
					break;
				}
				case 2187: // PLV: the page layout view and its zoom
					skip(12);
					view.pageLayoutZoom = (short) readUnsignedShort();
					if ((readUnsignedShort() & 1) != 0 && view instanceof com.selnotia.sheet.SheetView)
						((com.selnotia.sheet.SheetView) view).setViewMode(1);
					break;
				case 160: {
					int num = readUnsignedShort(), den = readUnsignedShort();
					view.zoom = den != 0 ? num * 100 / den : 100;
					break;
				}
				case 229: {
					int n = readUnsignedShort();
					for (int i = 0; i < n; i++) {
						int r1 = readUnsignedShort(), r2 = readUnsignedShort();
						int c1 = readUnsignedShort(), c2 = readUnsignedShort();
						s.addMerge(new CellRange2(r1, c1, r2, c2));
					}
					break;
				}
				case 432:
					readConditionalFormat(s);
					break;
				case 433:
					readCondition(s);
					break;
				case 446:
					readValidation(s);
					break;
				case 440:
					readHyperlink(s);
					break;
				case 2048:
					if (lastLink != null) {
						skip(10);
						TextBuffer t = new TextBuffer();
						while (available() >= 2) {
							char c = (char) readUnsignedShort();
							if (c == 0)
								break;
							t.append(c);
						}
						lastLink.setToolTip(t.toString());
					}
					break;
				case 442:
					s.setCodeName(readString());
					break;
				case 2146:
					readSheetExtension(s);
					break;
				case 157:
					readAutoFilter(s);
					break;
				case 158:
					s.getSelection().readFrom(this);
					break;
				case 236:
					drawing.write(readDrawingRecords());
					break;
				case 93:
					readObject();
					break;
				case 438:
					readTextObject();
					break;
				case 28:
					readNote();
					break;
				case 176: // SXVIEW and the records of its fields, axes, page and data fields, SXEX
				case 177:
				case 178:
				case 256:
				case 180:
				case 182:
				case 197:
				case 241:
					if (pivots != null)
						pivots.readRecord(id, this, s instanceof com.selnotia.sheet.SheetModel ? (com.selnotia.sheet.SheetModel) s : null);
					break;
				default:
					break;
			}
		}
		readDrawing(s);
		sheet = null;
	}

	/**
	 * AUTOFILTERINFO: the sheet's auto filter is on the range its _FilterDatabase name gives; the
	 * AUTOFILTER records that follow give its columns' criteria.
	 */
	private void readAutoFilter(SheetData s) throws Exception {
		com.selnotia.rangeops.Selection filter = s.getSelection();
		CellRange2 range = filter.getFirstRange();
		if (range != null)
			filter.applyRange(range);
	}

	private void readSetup(PageSetup ps) throws IOException {
		ps.paperSize = readShort();
		ps.zoomPercent = readShort();
		ps.firstPageNumber = readShort();
		ps.pagesWide = readShort();
		ps.pagesTall = readShort();
		int flags = readShort();
		ps.pageOrder = (short) (flags & 1);
		ps.landscape = (flags & 2) == 0;
		ps.noPrintSettings = (flags & 4) != 0;
		ps.blackAndWhite = (flags & 8) != 0;
		if ((flags & 0x80) == 0)
			ps.firstPageNumber = 0;
		ps.horizontalResolution = readShort();
		ps.verticalResolution = readShort();
		ps.headerMargin = readDouble();
		ps.footerMargin = readDouble();
		ps.copies = readShort();
	}

	private void readHeaderFooter(PageSetup.HeaderFooter hf) throws IOException {
		// the future record header (12 bytes, the record's type first) and the view's id (16); the
		// XLS files this program wrote before have a zero there and two bytes less
		skip(readUnsignedShort() == 2204 ? 10 + 16 : 24);
		int flags = readShort();
		hf.differentOddEven = (flags & 1) != 0;
		hf.differentFirst = (flags & 2) != 0;
		hf.scaleWithDoc = (flags & 4) != 0;
		hf.alignMargins = (flags & 8) != 0;
		int evenHeader = readUnsignedShort(), evenFooter = readUnsignedShort();
		int firstHeader = readUnsignedShort(), firstFooter = readUnsignedShort();
		hf.evenHeader = evenHeader > 0 ? readString() : null;
		hf.evenFooter = evenFooter > 0 ? readString() : null;
		hf.firstHeader = firstHeader > 0 ? readString() : null;
		hf.firstFooter = firstFooter > 0 ? readString() : null;
	}

	private void readColumnInfo(SheetData s) throws IOException {
		int first = readUnsignedShort(), last = readUnsignedShort();
		int width = readUnsignedShort();
		int ixfe = readUnsignedShort();
		int flags = readUnsignedShort();
		if (last >= 255)
			last = SheetData.MAX_COL;
		for (RowNode n = s.columns.isolate(first, last); n != null && n.firstIndex <= last; n = n.next) {
			n.size = width;
			n.format = format(ixfe);
			n.hidden = (flags & 1) != 0;
			n.level = flags >> 8 & 7;
			n.collapsed = (flags & 0x1000) != 0;
			n.isDefault = false;
		}
		if ((flags >> 8 & 7) > s.columns.maxLevel)
			s.columns.maxLevel = flags >> 8 & 7;
		s.columns.merge();
	}

	private void readRow(SheetData s) throws IOException {
		int row = readUnsignedShort();
		skip(4);
		int height = readUnsignedShort();
		skip(4);
		int flags = readUnsignedShort();
		int ixfe = readUnsignedShort() & 0x0fff;
		RowNode n = s.rows.isolate(row, row);
		n.size = height & 0x7fff;
		n.level = flags & 7;
		n.collapsed = (flags & 0x10) != 0;
		n.hidden = (flags & 0x20) != 0;
		n.autoHeight = (flags & 0x40) == 0;
		if ((flags & 0x80) != 0)
			n.format = format(ixfe);
		n.isDefault = false;
		if (n.level > s.rows.maxLevel)
			s.rows.maxLevel = n.level;
		s.rows.merge();
	}

	private static double rk(int v) {
		double d = (v & 2) != 0 ? (double) (v >> 2) : Double.longBitsToDouble((long) (v & 0xfffffffc) << 32);
		return (v & 1) != 0 ? d / 100 : d;
	}

	private void readValueCell(int id) throws IOException {
		int row = readUnsignedShort();
		int col = readUnsignedShort();
		switch (id) {
			case 189: // MULRK
				while (available() > 2) {
					int ixfe = readUnsignedShort();
					cell(row, col++, ixfe).setNumber(rk(readInt()));
				}
				break;
			case 190: // MULBLANK
				while (available() > 2)
					cell(row, col++, readUnsignedShort());
				break;
			case 638: {
				int ixfe = readUnsignedShort();
				cell(row, col, ixfe).setNumber(rk(readInt()));
				break;
			}
			case 515: {
				int ixfe = readUnsignedShort();
				cell(row, col, ixfe).setNumber(readDouble());
				break;
			}
			case 253: {
				int ixfe = readUnsignedShort();
				int isst = readInt();
				TextBuffer text = isst >= 0 && isst < strings.size() ? new TextBuffer(strings.get(isst)) : new TextBuffer();
				CellRecord c = cell(row, col, ixfe);
				c.setText(text);
				if (c instanceof com.selnotia.sheet.Cell) // the runs of a rich text, which the sheet's cell keeps beside its text
					((com.selnotia.sheet.Cell) c).setMarks(text.paragraphs);
				break;
			}
			case 516: {
				int ixfe = readUnsignedShort();
				TextBuffer t = new TextBuffer();
				int cch = readUnsignedShort();
				readCharacters(t, cch, readUnsignedByte());
				cell(row, col, ixfe).setText(t);
				break;
			}
			case 517: {
				int ixfe = readUnsignedShort();
				int value = readUnsignedByte();
				boolean error = readByte() != 0;
				CellRecord c = cell(row, col, ixfe);
				if (error)
					c.setError(com.selnotia.util.MatrixCell.errorFromBiff(value));
				else
					c.setBoolean(value != 0);
				break;
			}
			default: // BLANK
				cell(row, col, readUnsignedShort());
				break;
		}
	}

	/** A FORMULA record: the cell's last value, then its formula, or a reference to a shared or array one. */
	private void readFormula() throws IOException {
		int row = readUnsignedShort();
		int col = readUnsignedShort();
		CellFormat fmt = format(readUnsignedShort());
		byte[] value = new byte[8];
		readBytes(value, 0, 8);
		int flags = readUnsignedShort();
		skip(4);
		int cce = readUnsignedShort();
		byte[] rest = readRest();
		if (cce == 5 && rest[0] == 1) {
			Long k = Long.valueOf(key(u16(rest, 1), u16(rest, 3)));
			if (sharedFormulas.get(k) == null && arrayFormulas.get(k) == null) {
				// the first cell of a shared or array formula: its SHRFMLA or ARRAY record follows
				waiting.add(new Object[] {k, Integer.valueOf(row), Integer.valueOf(col), fmt, value, Integer.valueOf(flags)});
				return;
			}
		}
		finishFormula(row, col, fmt, value, flags, rest, cce);
	}

	/** FORMULA records waiting for the SHRFMLA or ARRAY record of their formula. */
	private final ArrayList<Object[]> waiting = new ArrayList<Object[]>();

	private void resolveWaiting(Long k) throws IOException {
		for (int i = 0; i < waiting.size(); i++) {
			Object[] w = waiting.get(i);
			if (!w[0].equals(k))
				continue;
			waiting.remove(i--);
			byte[] exp = {1, (byte) (k.longValue() >> 16), (byte) (k.longValue() >> 24), (byte) k.longValue(), (byte) (k.longValue() >> 8)};
			finishFormula(((Integer) w[1]).intValue(), ((Integer) w[2]).intValue(), (CellFormat) w[3], (byte[]) w[4],
					((Integer) w[5]).intValue(), exp, 5);
		}
	}

	private void finishFormula(int row, int col, CellFormat fmt, byte[] value, int flags, byte[] rest, int cce) throws IOException {
		Evaluation f;
		if (cce == 5 && rest[0] == 1) {
			Long k = Long.valueOf(key(u16(rest, 1), u16(rest, 3)));
			byte[] shared = sharedFormulas.get(k);
			if (shared != null) {
				int len = u16(shared, 0);
				f = formulas.compileTokens(shared, 2, len, shared.length - 2, sheet, row, col, 0x8000);
			}
			else
				f = arrayFormulas.get(k);
		}
		else
			f = formulas.compileTokens(rest, 0, cce, rest.length, sheet, row, col, ABSOLUTE);
		CellRecord cell = sheet.setFormula(row, col, f, fmt);
		if (cell == null)
			return;
		if ((value[6] & 0xff) == 0xff && (value[7] & 0xff) == 0xff) {
			switch (value[0]) {
				case 0:
					pendingString = cell;
					cell.setText(new TextBuffer());
					break;
				case 1:
					cell.setBoolean(value[2] != 0);
					break;
				case 2:
					cell.setError(com.selnotia.util.MatrixCell.errorFromBiff(value[2] & 0xff));
					break;
				default:
					cell.setText(new TextBuffer());
					break;
			}
		}
		else {
			long bits = 0;
			for (int i = 7; i >= 0; i--)
				bits = bits << 8 | (value[i] & 0xff);
			cell.setNumber(Double.longBitsToDouble(bits));
		}
		if ((flags & 1) != 0)
			cell.flags |= CellRecord.RECALC;
	}

	private void readWindow2(SheetView view) throws IOException {
		int flags = readUnsignedShort();
		view.showFormulas = (flags & 1) != 0;
		view.showGridlines = (flags & 2) != 0;
		view.showRowHeaders = view.showColumnHeaders = (flags & 4) != 0;
		view.frozen = (flags & 8) != 0;
		view.showZeros = (flags & 0x10) != 0;
		view.defaultGridColor = (flags & 0x20) != 0;
		view.rightToLeft = (flags & 0x40) != 0;
		view.showOutline = (flags & 0x80) != 0;
		view.selected = (flags & 0x200) != 0;
		view.active = (flags & 0x400) != 0;
		// fSLV: the page break preview (the page layout view is the PLV record's)
		if ((flags & 0x800) != 0 && view instanceof com.selnotia.sheet.SheetView)
			((com.selnotia.sheet.SheetView) view).setViewMode(2);
		view.firstVisibleRow = readUnsignedShort();
		view.firstVisibleCol = readUnsignedShort();
	}

	private void readConditionalFormat(SheetData s) throws IOException {
		skip(2);
		int flags = readUnsignedShort();
		skip(8);
		int n = readUnsignedShort();
		conditionalFormat = s.newConditionalFormat();
		conditionalFormat.priority = flags >> 1;
		for (int i = 0; i < n; i++) {
			int r1 = readUnsignedShort(), r2 = readUnsignedShort();
			int c1 = readUnsignedShort(), c2 = readUnsignedShort();
			conditionalFormat.includeRange(new CellRange2(r1, c1, r2, c2), true);
		}
		conditionalFormat.setChanged((flags & 1) != 0);
		s.addConditionalFormat(conditionalFormat);
	}

	/** A CF record: its condition and the differential format the cells take (DXFN). */
	private void readCondition(SheetData s) throws IOException {
		if (conditionalFormat == null)
			return;
		FormatCondition c = s.newFormatCondition();
		c.sheet = s;
		c.setType((short) readUnsignedByte());
		c.setOperator((short) readUnsignedByte());
		int cce1 = readUnsignedShort(), cce2 = readUnsignedShort();
		readDifferentialFormat(c.getCellFormat());
		CellRange2 first = conditionalFormat.getRangeCount() > 0 ? conditionalFormat.getRangeAt(0) : new CellRange2();
		byte[] rest = readRest();
		if (cce1 > 0)
			c.operand1 = new FormatCondition.Operand(formulas.compileTokens(rest, 0, cce1, cce1, s, first.getFirstRow(), first.getFirstCol(), 0));
		if (cce2 > 0)
			c.operand2 = new FormatCondition.Operand(formulas.compileTokens(rest, cce1, cce2, cce2, s, first.getFirstRow(), first.getFirstCol(), 0));
		c.priority = conditionalFormat.getConditionCount();
		conditionalFormat.addCondition(c);
		conditionalFormat.setChanged(false);
	}

	/** The DXFN of a CF record, as XlsWriter.writeChartAxes writes it, into the parts of f it sets. */
	private void readDifferentialFormat(CellFormat f) throws IOException {
		skip(3);
		int parts = readUnsignedByte();
		int numberFlags = readUnsignedShort();
		f.applyNumberFormat = (parts & 0x02) != 0;
		f.applyFont = (parts & 0x04) != 0;
		f.applyAlignment = (parts & 0x08) != 0;
		f.applyBorder = (parts & 0x10) != 0;
		f.applyFill = (parts & 0x20) != 0;
		f.applyProtection = (parts & 0x40) != 0;
		if (f.applyNumberFormat) {
			if ((numberFlags & 1) != 0) {
				readUnsignedShort();
				FormatWriter nf = newNumberFormat(0, false, readString());
				nf.index = book.addFormat(nf).index;
				f.border = nf;
			}
			else {
				skip(1);
				f.border = numberFormat(readUnsignedByte());
			}
			// the format the condition's cells show, as an XF's (readCellFormat)
			if (f.border instanceof com.selnotia.util.NumberFormat)
				f.numberFormat = (com.selnotia.util.NumberFormat) f.border;
		}
		if (f.applyFont) {
			GraphicsContext font = new GraphicsContext();
			skip(64);
			int height = readInt();
			int style = readInt();
			int weight = readUnsignedShort();
			skip(2);
			int underline = readUnsignedByte();
			skip(3);
			int color = readInt();
			skip(4);
			int options = readInt();
			skip(26);
			font.size = height > 0 ? height : com.selnotia.format.FontProperties.DEFAULT_SIZE;
			font.italic = (style & 2) != 0;
			font.strikeout = (style & 0x80) != 0;
			font.bold = weight >= 700;
			font.underline = underline != 0;
			font.underlineStyle = underline;
			if (color >= 0) {
				font.setColor(new ColorRecord(color));
				font.setForeground(color(color));
			}
			f.styleInfo = font;
		}
		if (f.applyAlignment) {
			int align = readUnsignedShort();
			int indent = readUnsignedShort();
			skip(4);
			f.setValueType((short) (align & 7));
			f.hiddenRow = (align & 8) != 0;
			f.fontIndex = (short) (align >> 4 & 7);
			f.orientation = (short) (align >> 8 & 0xff);
			f.setValueExtra(indent & 0x0f);
			f.shrinkToFit = (indent & 0x10) != 0;
		}
		if (f.applyBorder) {
			int styles = readUnsignedShort();
			int colors = readUnsignedShort();
			int more = readInt();
			com.selnotia.draw.BorderSet b = f.extraProps;
			b.leftStyle = styles & 0x0f;
			b.rightStyle = styles >> 4 & 0x0f;
			b.topStyle = styles >> 8 & 0x0f;
			b.bottomStyle = styles >> 12 & 0x0f;
			b.leftColor = color(colors & 0x7f);
			b.rightColor = color(colors >> 7 & 0x7f);
			b.diagUp = (colors & 0x4000) != 0;
			b.diagDown = (colors & 0x8000) != 0;
			b.topColor = color(more & 0x7f);
			b.bottomColor = color(more >> 7 & 0x7f);
			b.diagColor = color(more >> 14 & 0x7f);
			b.diagStyle = more >> 21 & 0x0f;
		}
		if (f.applyFill) {
			int pattern = readUnsignedShort() >> 10 & 0x3f;
			int colors = readUnsignedShort();
			f.borderStyle = (byte) pattern;
			f.borderColor = color(colors & 0x7f);
			f.fillColor = color(colors >> 7 & 0x7f);
		}
		if (f.applyProtection) {
			int prot = readUnsignedShort();
			f.frozen = f.locked = (prot & 1) != 0;
			f.hidden = (prot & 2) != 0;
		}
	}

	private void readValidation(SheetData s) throws IOException {
		ValidationRecord v = new ValidationRecord(book);
		v.setFlags(readInt());
		String[] texts = new String[4];
		for (int i = 0; i < 4; i++) {
			String t = readString();
			texts[i] = t.equals("\0") ? null : t;
		}
		v.setPromptTitle(texts[0]);
		v.setErrorTitle(texts[1]);
		v.setPromptText(texts[2]);
		v.setErrorText(texts[3]);
		byte[][] tokens = new byte[2][];
		for (int i = 0; i < 2; i++) {
			int cce = readUnsignedShort();
			skip(2);
			tokens[i] = new byte[cce];
			readBytes(tokens[i], 0, cce);
		}
		int n = readUnsignedShort();
		for (int i = 0; i < n; i++) {
			int r1 = readUnsignedShort(), r2 = readUnsignedShort();
			int c1 = readUnsignedShort(), c2 = readUnsignedShort();
			v.addRange(new CellRange2(r1, c1, r2, c2));
		}
		int row = n > 0 ? v.getRange(0).getFirstRow() : 0, col = n > 0 ? v.getRange(0).getFirstCol() : 0;
		if (tokens[0].length > 0)
			v.formula1 = formulas.compileTokens(tokens[0], 0, tokens[0].length, tokens[0].length, s, row, col, 0);
		if (tokens[1].length > 0)
			v.formula2 = formulas.compileTokens(tokens[1], 0, tokens[1].length, tokens[1].length, s, row, col, 0);
		s.addValidation(v);
	}

	/** A text as a count of characters, the closing NUL counted, and the UTF-16 characters. */
	private String readCountedText() throws IOException {
		int n = readInt();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			char c = (char) readUnsignedShort();
			if (c != 0 || i < n - 1)
				b.append(c);
		}
		return b.toString();
	}

	private void readHyperlink(SheetData s) throws IOException {
		int r1 = readUnsignedShort(), r2 = readUnsignedShort();
		int c1 = readUnsignedShort(), c2 = readUnsignedShort();
		skip(16 + 4);
		int flags = readInt();
		com.selnotia.merge.HyperLinkUtil link = new com.selnotia.merge.HyperLinkUtil(new CellRange2(r1, c1, r2, c2));
		if ((flags & 0x14) != 0)
			link.setShowString(readCountedText());
		if ((flags & 0x80) != 0)
			readCountedText();
		boolean absolute = (flags & 2) != 0;
		String address = null;
		int type = 0;
		if ((flags & 1) != 0) {
			byte[] clsid = new byte[16];
			readBytes(clsid, 0, 16);
			if (java.util.Arrays.equals(clsid, com.selnotia.biff.merge.CellWriter.FILE_MONIKER)) {
				int up = readUnsignedShort();
				int len = readInt();
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < up; i++)
					b.append("..\\");
				for (int i = 0; i < len; i++) {
					char c = (char) readUnsignedByte();
					if (c != 0)
						b.append(c);
				}
				skip(24);
				int size = readInt();
				if (size > 0) {
					int bytes = readInt();
					skip(2);
					b.setLength(0);
					for (int i = 0; i < up; i++)
						b.append("..\\");
					for (int i = 0; i < bytes / 2; i++)
						b.append((char) readUnsignedShort());
				}
				address = b.toString();
				type = absolute ? 3 : 4;
			}
			else {
				// the URL ends at its NUL; what follows in the moniker (its GUID, version and flags) is no text
				int bytes = readInt();
				StringBuilder b = new StringBuilder();
				boolean ended = false;
				for (int i = 0; i < bytes / 2; i++) {
					char c = (char) readUnsignedShort();
					if (c == 0)
						ended = true;
					else if (!ended)
						b.append(c);
				}
				address = b.toString();
				type = address.startsWith("\\\\") ? 5 : absolute ? 1 : 2;
			}
		}
		if ((flags & 8) != 0) {
			String location = readCountedText();
			if (address == null) {
				address = location;
				type = 0;
			} else if (!address.endsWith("#" + location)) // the place in the file or page, kept apart from it (p.htm and part), after a #
				address += "#" + location;
		}
		link.setType(type);
		link.setUrl(address);
		s.addHyperlink(link);
		lastLink = link;
		// the tool tip that follows goes to the sheet's link (a model sheet keeps a link of its own)
		lastLink = s.getHyperlink(s.getHyperlinkCount() - 1);
	}

	private void readSheetExtension(SheetData s) throws IOException {
		skip(12);
		if (available() >= 8) {
			readInt();
			int icv = readInt() & 0x7f;
			s.setTabColor(color(icv));
		}
	}

	// ---- drawn objects: the drawing group (MSODRAWINGGROUP), a sheet's drawing (MSODRAWING) and
	// the OBJ, TXO and NOTE records of its shapes

	/** The pictures of the book's drawing group, as shapes name them (from 1); null where none is kept. */
	private final ArrayList<byte[]> pictures = new ArrayList<byte[]>();
	/** The drawing stream of the sheet being read (its MSODRAWING records one after another). */
	private final java.io.ByteArrayOutputStream drawing = new java.io.ByteArrayOutputStream();
	/** The type and id of each OBJ record, the text of each TXO record, and NOTE records by object id. */
	private final ArrayList<int[]> objects = new ArrayList<int[]>();
	/** The rest of each OBJ record after its type and id (its subrecords), by the record's entry in objects. */
	private final java.util.IdentityHashMap<int[], byte[]> objectData = new java.util.IdentityHashMap<int[], byte[]>();
	private final ArrayList<TextBuffer> objectTexts = new ArrayList<TextBuffer>();
	private final HashMap<Integer, Object[]> notes = new HashMap<Integer, Object[]>();

	/** The content of a drawing record and of the CONTINUE records that follow it. */
	private byte[] readDrawingRecords() throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(readRest());
		while (peekRecord() == 60) {
			nextRecord();
			out.write(readRest());
		}
		return out.toByteArray();
	}

	/** The pictures of a drawing group's store (each FBSE and the blip it holds), from..to of b. */
	private void readDrawingGroup(byte[] b, int from, int to) {
		for (int p = from; p + 8 <= to; p += 8 + s32(b, p + 4)) {
			int at = p + 8, end = Math.min(to, at + s32(b, p + 4));
			if ((u16(b, p) & 0xF) == 0xF)
				readDrawingGroup(b, at, end);
			else if (u16(b, p + 2) == 0xF007)
				pictures.add(end - at > 44 ? picture(b, at + 36 + (b[at + 33] & 0xff), end) : null);
		}
	}

	/**
	 * The image of a blip record at p: a PNG or JPEG as it is, a device independent bitmap with
	 * the file header it was kept without, a metafile inflated.
	 */
	private static byte[] picture(byte[] b, int p, int end) {
		int type = u16(b, p + 2);
		int at = p + 8 + ((u16(b, p) >> 4 & 1) != 0 ? 32 : 16);
		try {
			if (type >= 0xF01A && type <= 0xF01C) {
				int size = s32(b, at);
				boolean deflated = b[at + 32] == 0;
				at += 34;
				if (!deflated)
					return java.util.Arrays.copyOfRange(b, at, end);
				java.util.zip.Inflater inflater = new java.util.zip.Inflater();
				try {
					inflater.setInput(b, at, end - at);
					byte[] out = new byte[size];
					inflater.inflate(out);
					return out;
				} finally {
					inflater.end();
				}
			}
		}
		catch (java.util.zip.DataFormatException e) {
			return null;
		}
		byte[] data = java.util.Arrays.copyOfRange(b, at + 1, end);
		if (type != 0xF01F || data.length < 40)
			return data;
		int bits = u16(data, 14), used = s32(data, 32);
		int offset = 14 + s32(data, 0) + 4 * (used != 0 ? used : bits <= 8 ? 1 << bits : 0) + (s32(data, 16) == 3 ? 12 : 0);
		java.nio.ByteBuffer file = java.nio.ByteBuffer.allocate(14 + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		file.put((byte) 'B').put((byte) 'M').putInt(14 + data.length).putInt(0).putInt(offset).put(data);
		return file.array();
	}

	/** OBJ: the type and id of the object (its ftCmo). */
	private void readObject() throws IOException {
		skip(4);
		objects.add(new int[] {readUnsignedShort(), readUnsignedShort()});
		objectData.put(objects.get(objects.size() - 1), readRest());
	}

	/**
	 * The values of a form control from the subrecords of its OBJ record (b, after its type and
	 * id): the cell it is linked to (ftCblsFmla, ftSbsFmla), a check box's state (ftCblsData), a
	 * list's range, selected item and lines selected (ftLbsData), and its caption.
	 */
	private void readControl(com.selnotia.sheet.ComboEditor control, int type, byte[] b, String text) {
		if (text != null && text.length() > 0)
			control.setText(text);
		if (b == null)
			return;
		ControlObj.ListControlState state = control.getState() instanceof ControlObj.ListControlState
				? (ControlObj.ListControlState) control.getState() : null;
		for (int p = 14; p + 4 <= b.length; ) {
			int ft = u16(b, p), cb = u16(b, p + 2);
			if (ft == 0)
				break;
			if ((ft == 0x14 || ft == 0x0E) && cb >= 6) {
				String link = objectFormula(b, p + 4, u16(b, p + 4) & 0x7FFF);
				if (link != null)
					control.setLinkedCell(link);
			}
			else if (ft == 0x12 && cb >= 8) {
				// fChecked, and the flags whose first bit draws the box flat (fNo3d)
				com.selnotia.sheet.CellModelBase model = (com.selnotia.sheet.CellModelBase) control.getModel();
				if (control.getLinkedCell() == null)
					model.setChecked((byte) u16(b, p + 4));
				model.setThreeD((u16(b, p + 10) & 1) == 0);
			}
			else if (ft == 0x13) {
				int fmla = u16(b, p + 4), q = p + 6 + fmla;
				String range = fmla > 0 ? objectFormula(b, p + 6, u16(b, p + 6) & 0x7FFF) : null;
				if (range != null)
					control.setSourceRange(range);
				if (q + 6 > b.length)
					break;
				int lines = u16(b, q), selected = u16(b, q + 2), flags = u16(b, q + 4), selType = flags >> 4 & 3;
				((com.selnotia.sheet.CellModelBase) control.getModel()).setThreeD((flags & 8) == 0);
				q += 8;
				if (type == 20 && q + 8 <= b.length)
					q += 8 + u16(b, q + 6) * ((b[q + 8] & 1) != 0 ? 2 : 1) + 1;
				if (selType != 0 && state != null) {
					int n = Math.max(0, Math.min(lines > 0 ? lines : b.length - q, b.length - q));
					boolean[] sel = new boolean[n];
					for (int i = 0; i < n; i++)
						sel[i] = b[q + i] != 0;
					state.setSelection(selType, sel);
				}
				else if (control.getLinkedCell() == null && state != null && selected > 0 && selected < 0x8000)
					state.setSelectedIndex(selected, false);
				break;
			}
			p += 4 + cb;
		}
	}

	/**
	 * Whether an OBJ record (b, after its type and id) is a drop-down of the sheet itself, not a
	 * form control: an object of the user interface (ftCmo), or a list whose kind (ftLbsData) is
	 * that of an auto filter, a validation or a pivot table, which their own records make again.
	 */
	private static boolean isSheetDropDown(byte[] b) {
		if (b == null || b.length < 2 || (u16(b, 0) & 0x100) != 0)
			return b != null && b.length >= 2;
		for (int p = 14; p + 4 <= b.length && u16(b, p) != 0; p += 4 + u16(b, p + 2))
			if (u16(b, p) == 0x13 && p + 6 <= b.length) {
				int q = p + 6 + u16(b, p + 4);
				return q + 6 <= b.length && (u16(b, q + 4) >> 8) >= 2;
			}
		return false;
	}

	/** The formula of a control's subrecord (cce bytes of tokens after cce and 4 unused bytes at at), as text. */
	private String objectFormula(byte[] b, int at, int cce) {
		if (cce <= 0 || at + 6 + cce > b.length)
			return null;
		Evaluation f = formulas.compileTokens(b, at + 6, cce, b.length - at - 6, sheet, 0, 0, ABSOLUTE);
		return f instanceof com.selnotia.formula.AddinState ? book.getTokenVisitor().toText((com.selnotia.formula.AddinState) f, 0, 0) : null;
	}

	/** TXO: the text of a shape's text box, in the CONTINUE records after it. */
	private void readTextObject() throws IOException {
		skip(10);
		int count = readUnsignedShort(), runs = readUnsignedShort();
		skip(available());
		TextBuffer t = new TextBuffer();
		if (count > 0)
			readCharacters(t, count, 0);
		// the CONTINUE of its formatting runs (first character, font; the last ends the text), so that one of the
		// drawing after it is told apart, kept with the text as a rich string's
		com.selnotia.format.ParagraphMarks marks = new com.selnotia.format.ParagraphMarks();
		if (runs > 0 && peekRecord() == 60) {
			nextRecord();
			for (int i = 0; i < runs / 8 - 1; i++) {
				int at = readUnsignedShort(), font = readUnsignedShort();
				skip(4);
				if (font < fonts.size())
					marks.addFont(fonts.get(font), at);
			}
		}
		objectTexts.add(marks.count() > 0 ? new TextBuffer(t, marks) : t);
	}

	/** NOTE: the cell and author of a comment, by the id of its object. */
	private void readNote() throws IOException {
		int row = readUnsignedShort(), col = readUnsignedShort();
		skip(2);
		int id = readUnsignedShort();
		notes.put(Integer.valueOf(id), new Object[] {Integer.valueOf(row), Integer.valueOf(col), readString()});
	}

	/** The drawn objects of a sheet, once its records are read: its drawing's shapes made on the sheet. */
	private void readDrawing(SheetData s) throws Exception {
		byte[] b = drawing.toByteArray();
		if (b.length > 0 && s instanceof com.selnotia.sheet.SheetModel)
			readShapes((com.selnotia.sheet.SheetModel) s, b, 0, b.length, new int[2]);
		drawing.reset();
		embeddedCharts.clear();
		objects.clear();
		objectData.clear();
		objectTexts.clear();
		notes.clear();
	}

	/** The shapes of the containers from..to of a drawing; next counts the OBJ and TXO records taken. */
	private void readShapes(com.selnotia.sheet.SheetModel s, byte[] b, int from, int to, int[] next) throws Exception {
		for (int p = from; p + 8 <= to; p += 8 + s32(b, p + 4)) {
			int at = p + 8, end = Math.min(to, at + s32(b, p + 4));
			if (u16(b, p + 2) == 0xF004)
				readShape(s, b, at, end, next);
			else if ((u16(b, p) & 0xF) == 0xF)
				readShapes(s, b, at, end, next);
		}
	}

	/**
	 * A shape (spContainer): its flags, picture, anchor, and the OBJ and TXO records its client
	 * data and text box stand for. A picture, comment, rectangle, oval, line or text box anchored
	 * to cells is made as WorkBook makes it; groups and what they hold are passed over.
	 */
	private void readShape(com.selnotia.sheet.SheetModel s, byte[] b, int from, int to, int[] next) throws Exception {
		int flags = 0, picture = 0;
		com.selnotia.picture.ShapeProperties fill = new com.selnotia.picture.ShapeProperties();
		int[] obj = null;
		String text = null;
		TextBuffer rich = null;
		com.selnotia.sheet.ChartAnchor anchor = null;
		for (int p = from; p + 8 <= to; p += 8 + s32(b, p + 4)) {
			int type = u16(b, p + 2), at = p + 8;
			if (type == 0xF00A)
				flags = s32(b, at + 4);
			else if (type == 0xF00B)
				for (int i = 0, n = u16(b, p) >> 4; i < n; i++) {
					short id = (short) (u16(b, at + 6 * i) & 0x3FFF);
					if (id == 0x104)
						picture = s32(b, at + 6 * i + 2);
					// the fill a shape's format gives it (FormatCache): colour, back colour, fFilled; its outline's colour and width
					else if (id == FormatCache.FILL_COLOR || id == FormatCache.FILL_BACK_COLOR || id == FormatCache.FILL_BOOLEANS
							|| id == com.selnotia.shape.Shape.LINE_COLOR || id == com.selnotia.shape.Shape.LINE_WIDTH)
						fill.setInt(id, s32(b, at + 6 * i + 2));
				}
			if (type == 0xF010) {
				anchor = new com.selnotia.sheet.ChartAnchor(s);
				anchor.setKind((short) (u16(b, at) == 3 ? 2 : u16(b, at) == 2 ? 1 : 0));
				anchor.setCol1(u16(b, at + 2));
				anchor.col1Offset = (short) u16(b, at + 4);
				anchor.setRow1(u16(b, at + 6));
				anchor.row1Offset = (short) u16(b, at + 8);
				anchor.setCol2(u16(b, at + 10));
				anchor.col2Offset = (short) u16(b, at + 12);
				anchor.setRow2(u16(b, at + 14));
				anchor.row2Offset = (short) u16(b, at + 16);
			}
			else if (type == 0xF011 && next[0] < objects.size())
				obj = objects.get(next[0]++);
			else if (type == 0xF00D && next[1] < objectTexts.size())
				text = (rich = objectTexts.get(next[1]++)).toString();
		}
		if (obj == null || anchor == null || (flags & 1) != 0)
			return;
		if (obj[0] == 5 && !embeddedCharts.isEmpty()) {
			// a chart: the one read from the substream after its OBJ record, placed at the anchor
			com.selnotia.sheet.WorkSheet chart = embeddedCharts.remove(0);
			s.getObjectPainter().add(chart);
			chart.setChartAnchor(anchor);
		}
		else if (obj[0] == 8 && picture > 0 && picture <= pictures.size() && pictures.get(picture - 1) != null) {
			double[] c = new double[4];
			anchor.getCorners(c);
			com.selnotia.sheet.ShapeNode node = s.addGRObject((short) 7, c[0], c[1], c[2], c[3]);
			node.setImageData(pictures.get(picture - 1));
			// its anchor as read: how it moves and sizes with its cells, as the XLSX reader places a picture
			((com.selnotia.picture.PictureObj) node.getShape()).setChartAnchor(anchor);
		}
		else if ((obj[0] == 11 || obj[0] == 18 || obj[0] == 20) && !isSheetDropDown(objectData.get(obj))) {
			// a check box, list or drop-down, made as the XLSX reader makes a control: its kind and place
			com.selnotia.sheet.ComboEditor control = new com.selnotia.sheet.ComboEditor(s, anchor);
			control.setAnchor(anchor);
			control.controlType = (short) obj[0];
			control.initFormat();
			control.initialize();
			s.getBook().addObject(control);
			readControl(control, obj[0], objectData.get(obj), text);
		}
		else if (obj[0] == 25 || obj[0] == 1 || obj[0] == 2 || obj[0] == 3 || obj[0] == 6) {
			com.selnotia.sheet.ObjectPainter op = s.getObjectPainter();
			com.selnotia.picture.DrawObject o = (com.selnotia.picture.DrawObject) op.createObject(
					(short) (obj[0] == 25 ? 4 : obj[0] == 2 ? 0 : obj[0] == 3 ? 1 : obj[0] == 1 ? 2 : 3), anchor);
			if (text != null)
				o.setText(text);
			if (rich != null && rich.paragraphs != null)
				o.textBox.body.setParagraphMarks(rich.paragraphs);
			// the fill kept for its format, and shown, as the XLSX reader sets a shape's fill: none where fFilled is given clear
			for (Short id : fill.ids())
				o.properties.setInt(id, fill.getInt(id));
			int filled = fill.getInt(FormatCache.FILL_BOOLEANS);
			if ((filled & FormatCache.USE_FILLED) != 0 && (filled & FormatCache.FILLED) == 0)
				o.setIntProperty(com.selnotia.shape.Shape.NO_FILL, 1);
			else if (fill.has(FormatCache.FILL_COLOR))
				o.setFillColor(FormatCache.fromColorRef(fill.getInt(FormatCache.FILL_COLOR)).getRGB());
			// the outline shown as kept (a colour may refer to the palette)
			for (short id : new short[] { com.selnotia.shape.Shape.LINE_COLOR, com.selnotia.shape.Shape.LINE_WIDTH })
				if (fill.has(id))
					o.setIntProperty(id, fill.getInt(id));
			Object[] note = notes.get(Integer.valueOf(obj[1]));
			if (obj[0] == 25 && note != null) {
				com.selnotia.picture.LabelShape comment = (com.selnotia.picture.LabelShape) o;
				comment.setRow(((Integer) note[0]).shortValue());
				comment.setColumn(((Integer) note[1]).shortValue());
				comment.setAuthor((String) note[2]);
			}
			op.addObject(o);
		}
	}
}
