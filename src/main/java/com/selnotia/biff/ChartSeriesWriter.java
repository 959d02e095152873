package com.selnotia.biff;

import com.selnotia.chart.BookState;
import com.selnotia.chart.SheetItem;
import com.selnotia.chart.TextData;
import com.selnotia.core.RefParser;
import com.selnotia.formula.AddinState;
import com.selnotia.sheet.CellSpan;
import com.selnotia.util.ArrayUtil;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * Writes the data of a chart's series from formulas: the name, values, categories (X values) and
 * bubble sizes of each series, as a reference to cells of the book ("Sheet1!$B$2:$B$5", a range of
 * the chart's own sheet without a sheet name), an array of constants ({1,2,3} or {"East","West"}),
 * a quoted text or a number. A formula is kept with its series and read into the chart's data at
 * once; refresh reads them all again, after their cells changed.
 */
public class ChartSeriesWriter
{
    /** The parts of a series a formula gives. */
    public static final int NAME = 0, VALUES = 1, CATEGORIES = 2, SIZES = 3;

    private final Book chart;

    public ChartSeriesWriter(Book chart)
    {
        this.chart = chart;
    }

    private BookState state()
    {
        return chart.getState();
    }

    private SheetItem item(int series)
    {
        return state().getSheetItem(series);
    }

    /** The series takes name as its name (text, not a formula). */
    public void setSeriesName(int series, String name)
    {
        SheetItem item = item(series);
        item.setFormula(NAME, null);
        item.setName(new TextData(name));
        state().update(BookState.UPDATE_DRAWING);
    }

    public void setSeriesValues(int series, String formula)
    {
        setFormula(series, VALUES, formula);
    }

    /** The categories of every series. */
    public void setCategories(String formula)
    {
        for (int i = 0; i < state().getSeriesCount(); i++)
            item(i).setFormula(CATEGORIES, formula);
        readCategories(formula);
        state().update(BookState.UPDATE_DATA);
    }

    public String getFormula(int series, int part)
    {
        String f = item(series).getFormula(part);
        return f != null ? f : "";
    }

    /** Keeps the formula of a part of the series and reads it into the chart's data. */
    public void setFormula(int series, int part, String formula)
    {
        SheetItem item = item(series);
        String f = formula == null || formula.trim().length() == 0 ? null : formula.trim();
        if (f != null && f.startsWith("="))
            f = f.substring(1);
        if (f != null)
            evaluate(f); // a formula that reads as none throws before the series changes
        item.setFormula(part, f);
        read(series, part, f);
        state().update(BookState.UPDATE_DATA);
    }

    /** Reads every formula of the series again, after the cells they refer to changed. */
    public void refresh()
    {
        BookState state = state();
        String categories = null;
        for (int s = 0; s < state.getSeriesCount(); s++)
        {
            for (int part = NAME; part <= SIZES; part++)
                if (item(s).getFormula(part) != null)
                    try
                    {
                        read(s, part, item(s).getFormula(part));
                    }
                    catch (RuntimeException unreadable)
                    {
                        // cells the book doesn't hold (a sheet it lacks, another book's): the part keeps what it has
                    }
            if (categories == null)
                categories = item(s).getFormula(CATEGORIES);
        }
        try
        {
            if (categories != null)
                readCategories(categories);
        }
        catch (RuntimeException unreadable)
        {
            // the categories keep what they have, as a part of a series does
        }
        state.update(BookState.UPDATE_DATA);
    }

    private void read(int series, int part, String formula)
    {
        switch (part)
        {
            case NAME:
                if (formula != null)
                {
                    StringBuilder name = new StringBuilder();
                    for (MatrixCell c : evaluate(formula))
                        name.append(name.length() > 0 ? " " : "").append(c.toString());
                    item(series).setName(new TextData(name.toString()));
                }
                break;
            case VALUES:
            {
                ArrayList<MatrixCell> values = formula != null ? evaluate(formula) : new ArrayList<MatrixCell>();
                for (int p = 0; p < values.size(); p++)
                    state().getCellEntry(series, p).getCell().assign(values.get(p));
                item(series).setCount(values.size());
                break;
            }
            case CATEGORIES:
                // each series has X values of its own (a scatter's); the chart's categories are the first's
                item(series).setXValues(formula != null ? labels(formula) : null);
                if (series == 0)
                    readCategories(formula);
                break;
            case SIZES:
                item(series).setSizes(formula != null ? labels(formula) : null);
                break;
            default:
                break;
        }
    }

    /** The categories as their cells show them (a date as a date), a constant as it is. */
    private void readCategories(String formula)
    {
        ArrayList<String> shown = new ArrayList<String>();
        ArrayList<MatrixCell> cells = formula != null ? evaluate(formula, shown) : new ArrayList<MatrixCell>();
        String[] texts = new String[cells.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = i < shown.size() ? shown.get(i) : cells.get(i).toString();
        state().setCategories(texts);
    }

    private String[] labels(String formula)
    {
        ArrayList<MatrixCell> labels = evaluate(formula);
        String[] texts = new String[labels.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = labels.get(i).toString();
        return texts;
    }

    /**
     * The chart takes the formulas of the series of source's chart (series it lacks are added); a
     * range of source's own sheet given without a sheet name is named by its sheet when the
     * charts are on different sheets, so that it still reads the same cells.
     */
    public void copyFormulas(ChartSeriesWriter source)
    {
        BookState from = source.state(), to = state();
        if (to.getSeriesCount() < from.getSeriesCount())
            to.setSeriesCount(from.getSeriesCount());
        SheetData home = source.chart.getSheetData();
        boolean moved = home != null && home != chart.getSheetData();
        for (int s = 0; s < from.getSeriesCount(); s++)
        {
            to.getSeries(s);
            for (int part = NAME; part <= SIZES; part++)
            {
                String f = from.getSheetItem(s).getFormula(part);
                if (moved && f != null && f.indexOf('!') < 0 && new RefParser().parseRange(f) != null)
                {
                    CellSpan span = new RefParser().parseRange(f);
                    f = reference(home, span.getFirstRow(), span.getFirstCol(), span.getLastRow(), span.getLastCol());
                }
                to.getSheetItem(s).setFormula(part, f);
            }
        }
    }

    // ---- following the cells

    /**
     * The formulas of the series (four a series) and then the chart's link range, read into
     * tokens as the book's formulas are kept (null for one that refers to no cells): the tokens
     * keep naming their sheet when it is renamed, and follow moved cells as the book's formulas
     * do (RefShifter); writeRefs writes them back as text.
     */
    public AddinState[] readRefs()
    {
        AddinState[] refs = new AddinState[state().getSeriesCount() * 4 + 1];
        SheetData sheet = chart.getSheetData();
        for (int i = 0; i < refs.length && sheet != null && sheet.getBook() != null; i++)
        {
            String f = i < refs.length - 1 ? item(i / 4).getFormula(i % 4) : chart.linkRange;
            f = f == null ? "" : f.trim().startsWith("=") ? f.trim().substring(1) : f.trim();
            try
            {
                if (f.length() > 0 && !f.startsWith("{") && !f.startsWith("\""))
                    refs[i] = sheet.getBook().getFormulaParser().parse(f, sheet.getBook(), sheet, 0, 0, 3211264, null,
                        sheet.getBook().getOptions().getFormulaOptions());
            }
            catch (RuntimeException notAReference)
            {
                // a formula the book can't read (a number, a name it lacks) stays as it is
            }
        }
        return refs;
    }

    /**
     * The formulas readRefs read, written back from their tokens (those whose cells are all gone,
     * #REF!, are dropped) and, where one changed, read into the chart's data again.
     */
    public void writeRefs(AddinState[] refs)
    {
        boolean changed = false;
        for (int i = 0; i < refs.length; i++)
        {
            if (refs[i] == null)
                continue;
            String f = chart.getSheetData().getBook().getTokenVisitor().toText(refs[i], 0, 0);
            if (f.indexOf("#REF!") >= 0)
                f = null;
            changed |= f == null || !f.equals(i < refs.length - 1 ? item(i / 4).getFormula(i % 4) : chart.linkRange);
            if (i < refs.length - 1)
                item(i / 4).setFormula(i % 4, f);
            else
                chart.linkRange = f;
        }
        try
        {
            if (changed)
                refresh();
        }
        catch (RuntimeException unreadable)
        {
            // a series whose cells can't be read keeps the values it has, as a chart just read does
            state().update(BookState.UPDATE_DATA);
        }
    }

    // ---- reading formulas

    /** The values a formula gives, in order (a range row by row). */
    public ArrayList<MatrixCell> evaluate(String formula)
    {
        return evaluate(formula, null);
    }

    /** The values a formula gives; shown takes the text each cell of a reference shows. */
    private ArrayList<MatrixCell> evaluate(String formula, ArrayList<String> shown)
    {
        ArrayList<MatrixCell> out = new ArrayList<MatrixCell>();
        String f = formula.trim();
        if (f.startsWith("="))
            f = f.substring(1).trim();
        if (f.startsWith("{") && f.endsWith("}"))
        {
            for (String item : splitArray(f.substring(1, f.length() - 1)))
                out.add(constant(item.trim()));
            return out;
        }
        if (f.startsWith("\"") || MatrixCell.parseNumberText(f) != null)
        {
            out.add(constant(f));
            return out;
        }
        SheetData sheet = chart.getSheetData();
        int bang = f.lastIndexOf('!');
        if (bang >= 0)
        {
            String name = f.substring(0, bang);
            if (name.startsWith("'") && name.endsWith("'") && name.length() >= 2)
                name = name.substring(1, name.length() - 1).replace("''", "'");
            int book = name.lastIndexOf(']');
            if (book >= 0)
                name = name.substring(book + 1);
            sheet = sheet != null && sheet.getBook() != null ? sheet.getBook().getSheetByName(name) : null;
        }
        CellSpan span = new RefParser().parseRange(f);
        if (sheet == null || span == null)
            ArrayUtil.throwBadFormula();
        for (int r = span.getFirstRow(); r <= span.getLastRow(); r++)
            for (int c = span.getFirstCol(); c <= span.getLastCol(); c++)
            {
                MatrixCell cell = new MatrixCell();
                sheet.loadCell(r, c, cell);
                out.add(cell);
                if (shown != null)
                    shown.add(sheet instanceof com.selnotia.sheet.SheetModel
                        ? ((com.selnotia.sheet.SheetModel) sheet).getFormattedText(r, c) : cell.toString());
            }
        return out;
    }

    /** The items of an array of constants, split at commas and semicolons outside quotes. */
    private static ArrayList<String> splitArray(String body)
    {
        ArrayList<String> items = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < body.length(); i++)
        {
            char ch = body.charAt(i);
            if (ch == '"')
                quoted = !quoted;
            if (!quoted && (ch == ',' || ch == ';'))
            {
                items.add(cur.toString());
                cur.setLength(0);
            }
            else
                cur.append(ch);
        }
        if (cur.length() > 0 || !items.isEmpty())
            items.add(cur.toString());
        return items;
    }

    /** A constant of an array: a quoted text, TRUE or FALSE, or a number. */
    private static MatrixCell constant(String item)
    {
        MatrixCell cell = new MatrixCell();
        if (item.startsWith("\"") && item.endsWith("\"") && item.length() >= 2)
            cell.setText(item.substring(1, item.length() - 1).replace("\"\"", "\""));
        else if (item.equalsIgnoreCase("TRUE") || item.equalsIgnoreCase("FALSE"))
            cell.setBoolean(item.equalsIgnoreCase("TRUE"));
        else
        {
            Double number = MatrixCell.parseNumberText(item);
            if (number == null)
                ArrayUtil.throwBadFormula();
            cell.setNumber(number.doubleValue());
        }
        return cell;
    }

    /** The absolute reference of a range of the sheet, with the sheet's name. */
    public static String reference(SheetData sheet, int row1, int col1, int row2, int col2)
    {
        TextBuffer buf = new TextBuffer();
        RefFormatter.appendSheetRange(sheet, row1, col1, row2, col2, true, true, true, true, false, buf);
        return buf.toString();
    }
}
