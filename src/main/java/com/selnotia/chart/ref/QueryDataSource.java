/*
 * attachQuery registers this object as the query's row listener, so delivered rows reach onRow and
 * the end of the result set reaches onEnd, both forwarded to the RowCache with the stored
 * SheetData. applyTo starts a refresh only when the query is attached and the given SheetData is
 * the stored listener. Column labels are written once per object: from the first row's metadata
 * or, when no row came, from the query's metadata at the end. refreshAll then gets whether the end
 * arrived while a refresh was running.
 */
package com.selnotia.chart.ref;

import com.selnotia.biff.FormatApplier;
import com.selnotia.data.CellValue;
import com.selnotia.data.RowData;
import com.selnotia.data.RowListener;
import com.selnotia.data.RowMeta;
import com.selnotia.data.SXQuery;
import com.selnotia.pivot.SheetData;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.sheet.Workbook;
import com.selnotia.util.OwnerState;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Feeds the rows of an attached query into a pivot cache. Each row is written cell by cell, and
 * the end of the result set writes the column labels and the refresh state.
 */
public class QueryDataSource
        extends AbstractCopyable
        implements RowListener, FormatApplier
{
    private final transient TextBuffer copyState = new TextBuffer();
    /**
     * Fill state for this object; its pending flag is cleared only by the first row and never set
     * back.
     */
    private final RowCache rowCache = new RowCache(this);

    private final Workbook owner;
    /**
     * Advanced once at the start of each refresh; copyFrom copies it from the source.
     */
    private final OwnerState holder = new OwnerState(this);

    /**
     * The SheetData that receives every cell and the final state; applyTo requires the same object
     * to be passed in.
     */
    private SheetData listener;
    SXQuery query;
    /**
     * The cached title and name are cleared by attachQuery.
     */
    private transient String cachedTitle;
    private transient String cachedName;

    //Cache class

    private static class RowCache
    {
        private final TextBuffer buffer = new TextBuffer();
        private final QueryDataSource source;
        /**
         * refreshing is true only during the query's refresh call, so an end of rows reported
         * inside that call reaches refreshAll as true; pending stays true until the first row.
         */
        private boolean refreshing, pending = true;
        /**
         * Set by createBuffers and used as the number of cells read from each row.
         */
        private int columnCount;

        void refresh(OwnerState lc) throws XlsException
        {
            // Exceptions from refresh are passed on to the caller, and refreshing goes back to
            // false after a failed refresh as well.
            refreshing = true;
            // The owner state advances before the query runs, even when the refresh then fails.
            lc.advance();
            try
            {
                query().refresh();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }
            finally
            {
                refreshing = false;
            }
        }

        /**
         * On the first row, the labels come from that row's metadata, which also sets columnCount.
         * Each row then increments the used count and writes one cell per column. Example: with 3
         * columns, the row ("a", 2.5, null) calls setCellText(0), setCellDouble(1) and
         * setCellFormat(2).
         */
        void fill(RowData row, SheetData upd) throws XlsException
        {
            if (pending)
            {
                pending = false;
                upd.assignNames(createBuffers(row.getMetaData()), null);
            }

            upd.incrementUsed();

            try
            {
                // Dates go through setCellNumber and plain numbers through setCellDouble. A value
                // matching none of the checks leaves its cell untouched.
                for (int i = 0; i < columnCount; ++i)
                {
                    CellValue value = row.getValue(i);

                    if (value.isString())
                    {
                        // The same buffer is reassigned for every text cell.
                        upd.setCellText(i, buffer.assign(value.getString()));
                    }
                    else if (value.isNumericValue())
                    {
                        upd.setCellDouble(i, value.doubleValue());
                    }
                    else if (value.isDate())
                    {
                        upd.setCellNumber(i, value.doubleValue());
                    }
                    else if (value.isBoolean())
                    {
                        upd.setCellFlag(i, value.booleanValue());
                    }
                    else if (value.isNull())
                    {
                        upd.setCellFormat(i);
                    }
                }
            }
            catch (XlsException e)
            {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * When no row has arrived, the labels come from the query's own metadata, and a failure
         * there falls back to an empty label array; refreshAll is called in every case.
         */
        void applyMeta(SheetData upd)
        {
            if (pending)
            {
                TextBuffer[] metaFormulas;
                try
                {
                    metaFormulas = createBuffers(query().getMetaData());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    metaFormulas = new TextBuffer[0];
                }
                upd.assignNames(metaFormulas, null);
            }

            upd.refreshAll(isRefreshing());
        }

        /**
         * Reads the source's current query on each call, so a query attached later is the one that
         * gets refreshed.
         */
        private SXQuery query()
        {
            return source.getQuery();
        }

        private boolean isRefreshing()
        {
            try
            {
                return refreshing;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Sets columnCount as a side effect, then builds one label buffer per column from
         * getColumnLabel(i), with i from 0.
         */
        private TextBuffer[] createBuffers(RowMeta meta)
        {
            columnCount = meta.getColumnCount();
            TextBuffer[] tables = new TextBuffer[columnCount];

            for (int i = 0; i < columnCount; ++i)
            {
                tables[i] = new TextBuffer(meta.getColumnLabel(i));
            }

            return tables;
        }

        RowCache(QueryDataSource source)
        {
            super();
            this.source = source;
        }
    }

    //Instance Factory

    public static QueryDataSource create(Workbook owner, SheetData listener, String cachedTitle, String cachedName)
    {
        return new QueryDataSource(owner, listener, cachedTitle, cachedName);
    }

    //Instance Construction

    protected QueryDataSource(QueryDataSource source, CopyInfo target)
    {
        // Only the owner is taken here; rowCache and holder are new objects for the copy, so its
        // pending flag starts at true.
        super(source, target);
        owner = source.owner;
    }

    private QueryDataSource(Workbook owner, SheetData listener, String cachedTitle, String cachedName)
    {
        super();
        this.owner = owner;
        this.listener = listener;
        this.cachedTitle = cachedTitle;
        this.cachedName = cachedName;
    }

    QueryDataSource(Workbook owner)
    {
        this(owner, null, null, null);
    }

    @Override
    public Copyable2 newInstance(CopyInfo info)
    {
        return new QueryDataSource(this, info);
    }

    @Override
    public void copyFrom(Constraint source, CopyInfo info)
    {
        // The source's listener is dereferenced, so the source must have one; the query is not
        // carried over by copyFrom.
        QueryDataSource from = (QueryDataSource) source;
        cachedTitle = from.cachedTitle;
        cachedName = from.cachedName;

        holder.copy(from.holder, info);
        super.copyFrom(source, info);
        listener = (SheetData) from.listener.clone(info);
    }

    @Override
    public int compare(Constraint other, CopyInfo info)
    {
        if (this != (QueryDataSource) other)
        {
            return 0;
        }

        return 0;
    }

    public void setListener(SheetData listener)
    {
        this.listener = listener;
    }

    public SXQuery getQuery()
    {
        return query;
    }

    /**
     * Registers this object with the query as a row listener and clears the cached title and name.
     */
    public void attachQuery(SXQuery query)
    {
        this.query = query;
        query.addRowListener(this);
        cachedTitle = null;
        cachedName = null;
    }

    //FormatApplier

    public void applyTo(SheetData upd) throws XlsException
    {
        // Both checks must pass before the refresh starts, and a failed check throws
        // AssertionError.
        if (getQuery() == null)
        {
            throw new AssertionError();
        }

        if (listener != upd)
        {
            throw new AssertionError();
        }

        rowCache.refresh(holder);
    }

    public void reset()
    {
        getQuery();
    }

    //RowListener

    public void onRow(RowData data) throws XlsException
    {
        // Rows go to the stored listener, not to a SheetData passed in by the caller.
        rowCache.fill(data, listener);
    }

    public void onEnd()
    {
        rowCache.applyMeta(listener);
    }

}
