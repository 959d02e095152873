package com.selnotia.sheet;

import com.selnotia.biff.ChartSeriesWriter;
import com.selnotia.chart.BookState;
import com.selnotia.chart.ChartMessages;
import com.selnotia.chart.SheetItem;
import com.selnotia.chart.TextData;
import com.selnotia.core.CellValue;
import com.selnotia.core.Sheet2;
import com.selnotia.formula.FormatParser;
import com.selnotia.util.FormatWriter;
import com.selnotia.util.LiteralArray;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data of a chart (a WorkSheet) as a chart part of a file gives it and is written from: the
 * formulas of its series' names, values, categories and bubble sizes (kept with the chart's
 * series, SheetItem), the values given in place of formulas (literals), the chart's title and
 * the titles of its axes. A reader sets them (setSeriesFormula, setSeriesLiteral, ...), a writer
 * reads them (SeriesContext, TitleContext); both go to the chart's own state, so the chart API
 * and the painter see the same data.
 */
public class CacheTable extends com.selnotia.drawing.DrawingContext implements SeriesContext, TitleContext {

	private final WorkSheet chart;
	private final HashMap<Long, LiteralArray> literals = new HashMap<Long, LiteralArray>();
	private final AxisTitles axisTitles = new AxisTitles();
	private boolean autoTitleDeleted;

	/** The chart's book: its messages and number formats. */
	public final BookData bookData = new BookData();

	public CacheTable(WorkSheet chart) {
		super(chart);
		this.chart = chart;
	}

	private BookState state() {
		return chart.getState();
	}

	private static Long key(int series, int part) {
		return Long.valueOf((long) series << 8 | part);
	}

	/** The series index, made (with those before it) when the chart has fewer. */
	private SheetItem item(int series) {
		BookState state = state();
		if (state.getSeriesCount() <= series)
			state.setSeriesCount(series + 1);
		return state.getSheetItem(series);
	}

	/** The shared state of the chart's book: what formats are kept in and formulas read with. */
	public Sheet2 getBook() {
		Sheet2 sheet = chart.getSheet();
		if (sheet == null) {
			SheetModel model = SheetModel.lookup(chart.owner != null ? chart.owner.getHandle() : null);
			if (model != null && model.getBook() != null)
				sheet = model.getBook().getFormats();
		}
		return sheet;
	}

	// ---- as a reader sets the data

	/** The chart's automatic title is deleted (not shown). */
	public void setAutoTitleDeleted() {
		autoTitleDeleted = true;
	}

	public boolean isAutoTitleDeleted() {
		return autoTitleDeleted;
	}

	public void setTitle(String title) {
		state().setTitle(new TextData(title));
		if (title != null && title.length() > 0)
			autoTitleDeleted = false;
	}

	/** The part of a series is read from formula (the formula is kept; its values are read at finishSeries). */
	public void setSeriesFormula(int series, int part, String formula) {
		String f = formula == null || formula.trim().length() == 0 ? null : formula.trim();
		if (f != null && f.startsWith("="))
			f = f.substring(1);
		item(series).setFormula(part, f);
		literals.remove(key(series, part));
	}

	/** The part of a series is the text given (a series name given as c:v). */
	public void setSeriesText(int series, int part, String text) {
		if (part == ChartSeriesWriter.NAME) {
			SheetItem item = item(series);
			if (item.getFormula(part) == null)
				item.setName(new TextData(text));
		} else {
			ValueLiteral literal = new ValueLiteral();
			literal.setSize(1, 1);
			CellValue value = new CellValue();
			value.setText(text);
			literal.values[0][0] = value;
			setSeriesLiteral(series, part, literal);
		}
	}

	/**
	 * The part of a series is given as values (numLit, strLit) rather than a formula: the values
	 * are kept to be written back and become the series' values or the chart's categories.
	 */
	public void setSeriesLiteral(int series, int part, LiteralArray literal) {
		SheetItem item = item(series);
		item.setFormula(part, null);
		literals.put(key(series, part), literal);
		BookState state = state();
		int count = literal.getCount();
		switch (part) {
		case ChartSeriesWriter.NAME: {
			CellValue v = literal.get(0);
			item.setName(new TextData(v != null ? v.toString() : ""));
			break;
		}
		case ChartSeriesWriter.VALUES:
			for (int p = 0; p < count; p++) {
				CellValue v = literal.get(p);
				MatrixCell cell = state.getCellEntry(series, p).getCell();
				if (v != null)
					cell.assign(v);
				else
					cell.setEmpty();
			}
			item.setCount(count);
			break;
		case ChartSeriesWriter.CATEGORIES:
			if (series == 0) {
				String[] labels = new String[count];
				for (int p = 0; p < count; p++) {
					CellValue v = literal.get(p);
					labels[p] = v != null ? v.toString() : "";
				}
				state.setCategories(labels);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The series are all read: their formulas are read into the chart's data (those whose cells
	 * can't be read yet keep the values they have, and are read again when the chart is
	 * refreshed).
	 */
	public void finishSeries() {
		try {
			chart.getSeriesWriter().refresh();
		} catch (RuntimeException e) {
			state().update(BookState.UPDATE_DATA);
		}
	}

	public AxisTitles getAxisTitles() {
		return axisTitles;
	}

	/** The titles of the chart's axes as read: a text or a formula for each axis. */
	public static class AxisTitles {
		private final HashMap<Integer, String> texts = new HashMap<Integer, String>();
		private final HashMap<Integer, Boolean> formulas = new HashMap<Integer, Boolean>();

		private static Integer key(int type, int group) {
			return Integer.valueOf(type * 2 + group);
		}

		/** The title of the axis of type (0 category, 1 value, 2 series) of group (0 primary) is read from formula. */
		public void setAxisTitleFormula(int type, int group, String formula) {
			texts.put(key(type, group), formula);
			formulas.put(key(type, group), Boolean.TRUE);
		}

		public void setAxisTitleText(int type, int group, String text) {
			texts.put(key(type, group), text);
			formulas.put(key(type, group), Boolean.FALSE);
		}

		/** The title's text or formula; null when the axis has none. */
		public String get(int type, int group) {
			return texts.get(key(type, group));
		}

		public boolean isFormula(int type, int group) {
			return Boolean.TRUE.equals(formulas.get(key(type, group)));
		}
	}

	/** The messages and number formats of the chart's book. */
	public class BookData {
		/** The chart's messages (default titles, names of chart items). */
		public ChartMessages getStrings() {
			return ChartMessages.get();
		}

		/**
		 * The number format the parser read (or the code put in its value), kept in the book's
		 * table of formats: the table's format with that code.
		 */
		public FormatWriter addFormat(FormatParser parser) {
			FormatWriter format = new FormatWriter();
			Sheet2 book = getBook();
			format.applyPattern(book, new TextBuffer(parser.getCode()), null, null);
			if (book != null && book.formats != null) {
				int index = book.formats.add(format);
				FormatWriter kept = book.formats.getFormat(index);
				return kept != null ? kept : format;
			}
			return format;
		}
	}

	/** A literal of values made by the table itself. */
	private static class ValueLiteral extends LiteralArray {
	}

	// ---- as a writer reads the data

	public void prepare() {
		com.selnotia.drawing.Chart model = chart.getChart();
		int plotted = model != null && model.getPlotArea() != null ? model.getPlotArea().getSeriesCount() : 0;
		if (state().getSeriesCount() < plotted)
			state().setSeriesCount(plotted);
	}

	public Series getSeries(final int index) {
		final SheetItem item = item(index);
		return new Series() {
			public Dimension getDimension(final int part) {
				return new Dimension() {
					public String getReference(boolean withSheet) {
						String f = item.getFormula(part);
						if (f == null || isConstant(f))
							return null;
						if (!withSheet) {
							int bang = f.lastIndexOf('!');
							if (bang >= 0)
								f = f.substring(bang + 1);
						}
						return f;
					}
				};
			}

			public String getName() {
				return item.getName() != null ? item.getName().asText() : null;
			}
		};
	}

	/** A formula that is no reference: an array of constants, a quoted text or a number. */
	private static boolean isConstant(String f) {
		return f.startsWith("{") || f.startsWith("\"") || MatrixCell.parseNumberText(f) != null;
	}

	public boolean isMultiLevel(int series, int part) {
		if (part != ChartSeriesWriter.CATEGORIES || series >= state().getSeriesCount())
			return false;
		String f = state().getSheetItem(series).getFormula(part);
		if (f == null || isConstant(f))
			return false;
		int bang = f.lastIndexOf('!');
		CellSpan span = new com.selnotia.core.RefParser().parseRange(bang >= 0 ? f.substring(bang + 1) : f);
		return span != null && span.getLastRow() > span.getFirstRow() && span.getLastCol() > span.getFirstCol();
	}

	public LiteralArray getLiteral(int series, int part) {
		LiteralArray literal = literals.get(key(series, part));
		if (literal != null || series >= state().getSeriesCount())
			return literal;
		String f = state().getSheetItem(series).getFormula(part);
		if (f == null || !isConstant(f))
			return null;
		// a formula of constants is written as the values it gives
		ArrayList<MatrixCell> values = chart.getSeriesWriter().evaluate(f);
		ValueLiteral made = new ValueLiteral();
		made.setSize(1, values.size());
		for (int i = 0; i < values.size(); i++) {
			CellValue v = new CellValue();
			v.assign(values.get(i));
			made.values[0][i] = v;
		}
		return made;
	}

	public String getValueType(int series, int part) {
		if (part == ChartSeriesWriter.NAME)
			return "text";
		if (part != ChartSeriesWriter.CATEGORIES)
			return "numeric";
		// categories are text when any of them is a text (as given, or in the cells referred to)
		LiteralArray literal = series < state().getSeriesCount() ? getLiteral(series, part) : null;
		if (literal != null) {
			for (int i = 0; i < literal.getCount(); i++) {
				CellValue v = literal.get(i);
				if (v != null && v.isText())
					return "text";
			}
			return "numeric";
		}
		String f = series < state().getSeriesCount() ? state().getSheetItem(series).getFormula(part) : null;
		if (f == null)
			return "text";
		try {
			for (MatrixCell c : chart.getSeriesWriter().evaluate(f))
				if (c.isText())
					return "text";
			return "numeric";
		} catch (RuntimeException e) {
			return "text";
		}
	}

	public Object getFormatContext() {
		return getBook();
	}

	public String getAxisTitle(short type, int index) {
		return axisTitles.get(type, index);
	}

	public String getTitle() {
		if (autoTitleDeleted)
			return "";
		TextData title = state().getTitle();
		return title != null ? title.asText() : "";
	}
}
