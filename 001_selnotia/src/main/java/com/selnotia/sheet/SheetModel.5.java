package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.api.Targets;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.sheet.CalcException;
import com.selnotia.core.CellFormat;
import com.selnotia.core.CopyContext;
import com.selnotia.core.CopyPeer;
import com.selnotia.core.CopyPolicy;
import com.selnotia.core.CopyTarget;
import com.selnotia.core.Copyable;
import com.selnotia.core.DateUtil;
import com.selnotia.core.GridValue;
import com.selnotia.core.Lexer;
import com.selnotia.core.Messages;
import com.selnotia.core.ObjectCollection;
import com.selnotia.core.ObjectHolder;
import com.selnotia.core.ParseOptions;
import com.selnotia.sheet.SheetBase;
import com.selnotia.core.TextBuilder;
import com.selnotia.core.ValueGrid;
import com.selnotia.sheet.chart.ChartCollection;
import com.selnotia.sheet.link.HyperlinkList;
import com.selnotia.util.ParagraphMarks;
import com.selnotia.util.RangeTree;
import com.selnotia.util.TextBuffer;

public class SheetModel extends SheetBase implements Sheet 
{
	
	public static class ChangeApplier
	{
	    protected boolean applyChange(MergedRange clone, MergedRange.Change change) throws SheetException
	    {
	        // The change is applied only when the bounds differ, and the result is true either
	        // way.
	        if(!clone.hasBounds(change.getRow1(), change.getCol1(), change.getRow2(), change.getCol2()))
	            clone.update(change);
	        return true;
	    }
	}

	public class SheetCopier extends CopyPeer
	{
	    SheetCopier()
	    {
	    }
	    protected SheetCopier(SheetCopier source, CopyContext ctx)
	    {
	        super(source, ctx);
	    }

	    @Override
	    public CopyTarget createClone(CopyContext ctx)
	    {
	        return ((SheetModel)getOuter().newInstance(ctx))
	                                                         .new SheetCopier(
	                                                             this, ctx);
	    }
	    @Override
	    public void copyTo(Copyable source, CopyContext ctx)
	    {
	        // A fresh CloneSource maps this sheet to the source sheet and carries over only the
	        // shared flag from the incoming context.
	        CloneSource clone = (CloneSource)ctx;
	        SheetCopier other = (SheetCopier)source;
	        CloneSource other2 = new CloneSource(getOuter(), other.getOuter());
	        if(clone.isShared())
	            other2.setShared();
	        getOuter().copy(((SheetCopier)source).getOuter(), other2);
	    }
	    @Override
	    public int compare(Copyable const1)
	    {
	        // Only the same instance compares equal. Every other copier reports a difference.
	        return const1 != this ?1 :0;
	    }
	    public final SheetModel getOuter()
	    {
	        return SheetModel.this;
	    }

	}

	private class RefreshTask extends MergedRange.Updater
	{
	    @Override
	    protected void finishUpdate()
	    {
	        // remember whether anything was pending before the base class finishes
	        int queued = pendingCount() <= 0 ?0 :1;
	        super.finishUpdate();
	        if(queued != 0)
	            SheetModel.this.changeNotifier.fireChanged();
	    }
	}

	public int compareCells(int k, int k2)
	{
	    int cmp = 0;
	    // with more than one sort key the comparison runs in three passes
	    byte levels = (byte)((rowCount <= 1) ?1 :3);
	passes:
	    for(int lv = 0; lv < levels; lv++) {
			for(int i = 0; i < rowCount; i++) {
			// Each key is a signed 1-based offset into dataRange, and its sign gives the
			// direction. For example, with dirty set, col1 = 3 and key -2, column 4 is compared in
			// descending order.
			int rowNum = rowHeights[i];
			if(rowNum < 0)
			    rowNum = -rowNum;
			int colNum;
			Cell cell;
			Cell cell3;
			// With dirty set, k and k2 are rows and the keys pick columns. Otherwise k and k2 are
			// columns and the keys pick rows.
			if(dirty) {
			    colNum = dataRange.getCol1() + rowNum - 1;
			    cell = getCell(k, colNum);
			    cell3 = getCell(k2, colNum);
			} else {
			    colNum = dataRange.getRow1() + rowNum - 1;
			    cell = getCell(colNum, k);
			    cell3 = getCell(colNum, k2);
			}
			if(cell != null && !cell.isEmpty()) {
				// Empty cells return before the sign flip below, so they sort after non-empty ones
				// even for descending keys.
				if(cell3 == null || cell3.isEmpty())
				    return -1;
				cmp = (levels <= 1) ? cell.compareTo(this.book.getOptions(), 
				                                cell3, true, true) : cell.compareAtLevel(lv, this.book.getOptions(), 
				cell3, true, true);
			} else {
				if(cell3 != null && !cell3.isEmpty())
				    return 1;
				cmp = 0;
			}
	
			if(cmp != 0) {
			    // a negative key sorts in reverse order
			    if(rowHeights[i] < 0)
			        cmp = -cmp;
			    break passes;
			}
			}
	    }
	
	    // Ties fall back to the original index order, which keeps equal entries in their current
	    // sequence.
	    if(cmp != 0)
	        return cmp;
	    else
	        return k - k2;
	}

	void copyAllExcept(Drawing except, CloneSource ctx)
	{
	    SheetModel thisSheet = except.getSheet();
	    if(thisSheet != this)
	        ctx.mapSheet(this, thisSheet);
	    int i = cellStyleTable.size();
		// Objects are walked from last to first, skipping the excluded one, and each copy is
		// wrapped in its own begin/end pair.
		while(--i >= 0) {
			Drawing subObj = cellStyleTable.get(i);
			if(subObj == except)
				continue;
			ctx.beginCopy();
			subObj.copy(except, ctx);
			ctx.endCopy();
	    }

	}

	@Override
	protected void copyFields(Copyable from, CopyContext ctx, CopyPolicy byv1)
	{
	    SheetModel src = (SheetModel)from;
	    CloneSource orCreate = ctx instanceof CloneSource? (CloneSource)ctx : new CloneSource(ctx);
	    // The sheet mapping is registered before any field is copied, so nested copies can resolve
	    // references from the source sheet to this one.
	    orCreate.mapSheet(this, src);
	    boolean embeddedSrc = !orCreate.isPartial();
	    boolean fullSrc = orCreate.isFull();
	    // No target means a full clone. Sheet-level settings, layout and rows are copied only in
	    // that case, while the DEFAULT target additionally gets drawings, calc engine and indexes.
	    boolean clonedThis = ctx.getTarget() == null;
	    boolean isFullDef = clonedThis || ctx.getTarget() == Targets.DEFAULT;
	    CopyPolicy.Merger bookIntf = byv1.forBook();
	    if(clonedThis)
	        bookIntf.copyInto(src.book, this.book, ctx);
	    CopyPolicy.Merger layoutIntf = byv1.forLayout();
	    if(clonedThis) {
	        defaultRowHeight = layoutIntf.copyInt(src.defaultRowHeight, defaultRowHeight, ctx);
	        dataVersion = layoutIntf.copyInt(src.dataVersion, dataVersion, ctx);
	        lastFormula = (CellRefResult)layoutIntf.copyObject(src.lastFormula, lastFormula, ctx);
	    }
	    sheetIndex = byv1.forContext(ctx).copyInt(src.sheetIndex, sheetIndex, ctx);
	    CopyPolicy.Merger styleIntf = byv1.forSettings();
	    if(clonedThis) {
	        gridVisible = styleIntf.copyBoolean(src.gridVisible, gridVisible, ctx);
	        protectedFlag = styleIntf.copyBoolean(src.protectedFlag, protectedFlag, ctx);
	        activeRow = styleIntf.copyInt(src.activeRow, activeRow, ctx);
	        hasChanges = styleIntf.copyBoolean(src.hasChanges, hasChanges, ctx);
	        defaultOptions = styleIntf.copyShort(src.defaultOptions, defaultOptions, ctx);
	        maxLevel = styleIntf.copyInt(src.maxLevel, maxLevel, ctx);
	        defaultColWidth = styleIntf.copyShort(src.defaultColWidth, defaultColWidth, ctx);
	        sheetType = styleIntf.copyShort(src.sheetType, sheetType, ctx);
	        sheetName = (String)styleIntf.copyObject(src.sheetName, sheetName, ctx);
	        headerFooter = (PrintSetting)styleIntf.copyObject(src.headerFooter, headerFooter, ctx);
	        colBreaks = (PrintSetting)styleIntf.copyObject(src.colBreaks, colBreaks, ctx);
	        sheetName2 = (String)styleIntf.copyObject(src.sheetName2, sheetName2, ctx);
	        codeName = (String)styleIntf.copyObject(src.codeName, codeName, ctx);
	        if(embeddedSrc) {
	            rowInfos = (HeaderInfo)styleIntf.copyObject(src.rowInfos, rowInfos, ctx);
	            colInfos = (HeaderInfo)styleIntf.copyObject(src.colInfos, colInfos, ctx);
	        }
	        if(fullSrc && byv1.includesRows()) {
	            int limit = src.getRowCount();
	            // The destination is sized to the source row count first, and rows past that count
	            // are skipped in the loops below.
	            cellStoreFactory.resize(limit, true);
	            RowBlock.RowList srcRows = src.cellStoreFactory;
	            RowBlock.RowList dstRows = cellStoreFactory;
	            // Overwrite copies every source row in the ranges and clears destination rows that
	            // are absent in the source. The other branch only fills destination rows that are
	            // still missing.
	            if(orCreate.isOverwrite()) {
	                SheetCalc calc = orCreate.getRanges();
	                for(int i = 0; i < calc.size(); ++i) {
	                    RangeArea2 range = calc.get(i);
	                    for(int row = range.getRow1(); row <= range.getRow2() && row < limit; ++row) {
	                        RowBlock row2 = srcRows.get(row);
	                        if(row2 != null)
	                            ensureRow(row).copy(row2, ctx);
	                        else
	                            dstRows.set(row, null);
	                    }
	                }
	            } else {
	                SheetCalc calc2 = orCreate.getRanges();
	                for(int m = 0; m < calc2.size(); ++m) {
	                    RangeArea2 range = calc2.get(m);
	                    for(int r2 = range.getRow1(); r2 <= range.getRow2() && r2 < limit; ++r2) {
	                        RowBlock row2 = srcRows.get(r2);
	                        if(row2 != null && dstRows.get(r2) == null)
	                            ensureRow(r2).copy(row2, ctx);
	                    }
	                }
	            }
	        } else if(embeddedSrc)
				styleIntf.copyInto(src.cellStoreFactory, cellStoreFactory, ctx);
	        maxSeq = styleIntf.copyInt(src.maxSeq, maxSeq, ctx);
	    }
	    styleIntf.copyInto(src.changeNotifier, changeNotifier, ctx);
	    styleIntf.copyInto(src.eventSink, eventSink, ctx);
	    if(isFullDef) {
			styleIntf.copyHolder(src.drawingsA, drawingsA, ctx);
	        styleIntf.copyHolder(src.calcEngine, calcEngine, ctx);
	    }
	    if(clonedThis) {
			styleIntf.copyInto(src.chartObjectList, chartObjectList, ctx);
			cellStore = (HeaderFooter)styleIntf.copyObject(src.cellStore, cellStore, ctx);
			styleIntf.copyHolder(src.charts, charts, ctx);
			autoFilter = styleIntf.copyBoolean(src.autoFilter, autoFilter, ctx);
		}
	    styleIntf.copyInto(src.chartSupport, chartSupport, ctx);
	    styleIntf.copyInto(src.cellStyleTable, cellStyleTable, ctx);
	    // Base-class fields are copied after the sheet fields and before the extras and range
	    // indexes.
	    super.copyFields(from, ctx, byv1);
	    CopyPolicy.Merger hidIntf = byv1.forExtras();
	    if(clonedThis)
	        drawingObjects = (RangeFormatWriter)hidIntf.copyObject(src.drawingObjects, drawingObjects, ctx);
		if(isFullDef) {
		hidIntf.copyInto(src.cellIndex, cellIndex, ctx);
		hidIntf.copyInto(src.mergeIndex, mergeIndex, ctx);
		hidIntf.copyInto(src.clipMergeIndex, clipMergeIndex, ctx);
	    }
	}

	public void readGridValues(int row, int col, int endRow, int endCol, ValueGrid toFill)
	{
	    // Bounds are inclusive, so rows 2 through 4 give nRows = 3. Missing rows and cells are
	    // written as empty.
	    int nRows = endRow - row + 1;
	    int nCols = endCol - col + 1;
	    toFill.resize(nRows, nCols);
	    for(int r = 0; r < nRows; r++) {
			RowBlock rowStore = getRow(row + r);
			GridValue d[] = toFill.getRow(r);
			for(int c = 0; c < nCols; c++) {
			    Cell cell = rowStore == null ?null :rowStore.getCell(col + c);
			    if(cell != null)
			        d[c].setCell(cell);
			    else
			        d[c].setEmpty();
			}
	
	    }
	}

	public CellRefResult parseFormula(String text, int row, int col, int flags, CellRefResult referenceResult, ParseOptions parseOptions) throws BookException
	{
	    return parseFormulaSafe(new ArrayFormula(text), row, col, flags, referenceResult, parseOptions);
	}

	public CellRefResult parseFormulaSafe(ArrayFormula arrayFormula, int row, int col, int flags, CellRefResult referenceResult, ParseOptions parseOptions) throws BookException
	{
	    try
	    {
	        return parseFormulaCore(arrayFormula, row, col, flags, referenceResult, parseOptions);
	    }
	    catch(RuntimeException ex)
	    {
	        throw new BookException(ex);
	    }
	}

	public CellRefResult parseFormulaCore(ArrayFormula arrayFormula, int row, int col, int flags, CellRefResult result, ParseOptions parseOptions) throws XmlFormatException
	{
	    Lexer lexer = getFormatContext().getLexer(arrayFormula);
	    if(result == null)
	        result = new CellRefResult();
	    else
	        result.clear();
	    Workbook book = this.book;
	    // The low five bits all count as array requests, so flags 8 (arrayAsFunc) and 0x10
	    // (autoArray) also make isArray true.
	    boolean isArray = (flags & 0x1f) != 0;
	    boolean numberMode = (flags & 0x80000000) != 0;
	    boolean arrayAsFunc = (flags & 8) != 0;
	    boolean autoArray = (flags & 0x10) != 0;
	    boolean parsingArray = (flags & 0x10000000) != 0;
	    // True only when bit 30 is set and bit 28 is clear. For example, 0x40000000 passes, while
	    // 0x50000000 and 0x10000000 do not.
	    boolean optimizeForSave = (flags & 0x50000000) == 1073741824;
	    boolean tryPlugin = (flags & 0x20000000) != 0;
	    // With numberMode set, only text starting with '=' (code 61) is compiled. Without
	    // numberMode, any text is compiled.
	    if(optimizeForSave && !parsingArray && (lexer.startsWith((short)61) || !numberMode))
	        result.setFormula(this.book.getCalcEngine().compile(lexer, book, this, row, col, flags, 
	            result.refInfo, parseOptions));
	
	    else {
			// The text is first tried wrapped in braces. If that compile throws or yields nothing,
			// the lexer is reset to the unwrapped text so the later steps see the original input.
			if(isArray && autoArray) {
			    try {
			        ArrayFormula arrayFormula2 = new ArrayFormula();
			        arrayFormula2.append('{');
			        arrayFormula2.appendText(arrayFormula);
			        arrayFormula2.append('}');
			        lexer.reset(arrayFormula2);
			        result.setFormula(this.book.getCalcEngine().compile(lexer, book, this, row, col, flags, 
			            result.refInfo, parseOptions));
			    }
			    catch(RuntimeException ex)
			    {
			        result.setFormula((CellAnchor)null);
			    }
			    if(result.formula == null)
			        lexer.reset(arrayFormula);
			}
			if(result.formula == null) {
			    // An array request that still has no formula fails here, unless bit 3 allows it to
			    // fall through as plain tokens.
			    if(isArray && !arrayAsFunc)
			        throw new XmlFormatException(XmlFormatException.INVALID_FORMULA);
			    result.quoted = lexer.startsWith((short)39);
			    // Inputs longer than 32767 characters are refused before any token parsing.
			    if(lexer.length() > 32767)
			        throw new XmlFormatException(Messages.FORMULA_TOO_LONG);
			    // Quoted text (leading apostrophe, code 39), an array parse, or text the parser
			    // rejects is stored as raw tokens. refInfo[0] is then set to -1, and multiLine
			    // records whether a newline (code 10) appears.
			    if(result.quoted || parsingArray || !result.tokens.tryParse(book.parser, lexer, 
			        result.refInfo)) {
			        result.tokens.load(lexer);
			        result.marks = TextBuffer.scanMarks(arrayFormula);
			        lexer.rewind();
			        result.multiLine = lexer.indexOf((short)10) >= 0;
			        result.refInfo[0] = -1;
			    }
			}
			if(tryPlugin && result.formula == null && !result.tokens.isEmpty())
			    result.setFormula(this.book.getCalcEngine().compileTokens(result.tokens));
	
	    }
	    book.parser.release(lexer);
	    return result;
	}

	boolean hasLockedRanges()
	{
	    return clipMergeIndex.size() != 0;
	}

	boolean applyFormulaToRange(int row, int col, CellRefResult result, boolean arrayPart) throws CalcException, SheetException, BookException
	{
	    // The first overlapping range that accepts the formula wins. The iterator is closed on
	    // both exits.
	    RangeTree.RecordIterator iter = clipMergeIndex.query(null, row, col, row, col);
	    for(; iter.hasNext();)
	    {
	        RangeNode range = (RangeNode)iter.next();
	        if(range.applyFormula(row, col, result, arrayPart))
	        {
	            iter.close();
	            return true;
	        }
	    }

	    iter.close();
	    return false;
	}

	public int setFormula3(ValueSink temp, ParseOptions options, int row, int col, ArrayFormula str) throws CalcException, SheetException, ValidationException, BookException
	{
	    checkLocked(row, col, row, col, (short)8);
	    int flags = 0;
	    Workbook book = this.book;
	    boolean wasNumberFormat = getCellStyleIndex(row, col) == 8;
	    // Bits 31 and 30 are always set here, so with bit 28 clear parseFormulaCore compiles only
	    // text starting with '='. A style index of 8 adds bit 28 (0x10000000), which skips both
	    // the compile path and tryParse and loads the input as raw tokens.
	    CellRefResult parsed = lastFormula = parseFormulaCore(str, row, col, 0xc0003000 | (wasNumberFormat ? 268435456 : 0), lastFormula, options);
	    if(applyFormulaToRange(row, col, parsed, false))
	    {
	        return 0;
	    }
	    if(flags == 0)
	    {
	        CellAnchorItem list = getTmpFormat(getCell(row, col), row, col, 0).validation;
	        // A plain value is refused whenever the cell has a validation formula. The exception
	        // kind only tells whether a message text exists.
	        if(parsed.isPlainValue())
	        {
	            if(list.formula != null)
	            {
	                if(list.message != null && list.message.length() != 0)
	                    throw new ValidationException(ValidationException.HAS_MESSAGE);
	                throw new ValidationException(ValidationException.NO_MESSAGE);
	            }
	            int result = flags | indexOfRange(row, col, parsed.getValueType(), parsed.getFormatIndex());
	            cellStoreFactory.get(row).cells[col].setMarks((ParagraphMarks)null);
	            return result;
	        }
	        boolean editCell = true;
	        Cell cell;
	    edit:
	        while(true)
	        {
	            int newFlags = flags | 0x40;
	            cell = getCellWithDefault(row, col, true, true, true);
	            Cell oldCell = activeCell;
	            activeCell = null;
	            CellFormat oldFormat = cell.style.format;
	            parsed.applyTo(cell);
	            if(parsed.needsWrap())
	            {
	                StyleRef style = (StyleRef)cell.style.clone(this.book.getStyleContext());
	                style.wrapText = true;
	                cell.style = book.registerStyle(style);
	                newFlags |= 0x20;
	            }
	            else
	            {
	                short format = parsed.getFormatIndex();
	                if(format >= 0)
	                {
	                    CellFormat cellFormat = book.getFormat(format);
	                    // The new number format is applied only when its type differs from the
	                    // current one and the current type is not 1.
	                    if((cellFormat != oldFormat) && (cellFormat.getType() != oldFormat
	                        .getType()) && (oldFormat.getType() != 1))
	                    {
	                        setRangeFormat(new CellRect(row, col, row, col), cellFormat);
	                        newFlags |= 0x20;
	                    }
	                }
	            }
	            flags = newFlags | cell.setValue(parsed.getValue());
	
	            if(!editCell || list.formula == null)
	                break;
	            // the cell has a validation rule: check the new value against it
	            ArrayFormula str2 = new ArrayFormula(list.message);
	            FormulaEvaluator headerPainter = book.getCalcEngine().createEvaluator(list.formula, this,
	                                                                                   row, col, true);
	            boolean isFirst = false;
	            // A text result from the rule becomes the message passed to listeners. Any other
	            // result is read as pass or fail.
	            if(headerPainter.isText())
	                headerPainter.writeResult(str2);
	            else
	                isFirst = headerPainter.isTrue();
	            if(isFirst)
	                break;
	            // rejected: put the previous cell back and let the listeners decide
	            RowBlock storeRow = getRow(row);
	            storeRow.removeCell(col);
	            storeRow.setCell(col, oldCell);
	            TextBuffer str3 = new TextBuffer(str, TextBuffer.scanMarks(str));

	            short action = book.fireValidationEvent(this, row, col, (short)1, str, str2);
	            // The input is reparsed only when sameAs reports a difference from the buffer
	            // built before the event. The reparse drops bit 30, so the compile path is not
	            // taken.
	            if(!str3.sameAs(str))
	            {
	                str = str3;
	                parsed = lastFormula = parseFormulaCore(str3, row, col, 0x80000000 | (wasNumberFormat ? 268435456 : 0), lastFormula, options);
	            }
				// Action 0 rejects the value, and 1 also fills a default message for temp before
				// rejecting. Action 2 retries with the rule skipped, 3 retries with the rule, and
				// any other value leaves the loop and keeps the value.
				switch(action) {
					case 0:
						break;
					case 1:
						if(str2.length() == 0)
							str2.appendText(MessageFormatter.forLocale(this.getBook().getOptions(), 
							               options.locale).format(1073741857, list.getFormulaText(book, row, col, 
							book.getOptions().getParseOptions())));
						if(temp != null)
							temp.accept(str2.toString());
						break;
					case 2:
						editCell = false;
						continue;
					case 3:
						continue;
					default:
						break edit;
				}
				if(list.message != null && list.message.length() != 0)
					throw new ValidationException(ValidationException.HAS_MESSAGE);
				throw new ValidationException();
			}
			// Auto-format runs only after the value has passed validation, and it adds 0x20 to the
			// returned flags.
			if(book.isAutoFormat())
			{
			    cell.style.format.applyTo(book.parser, cell);
			    flags |= 0x20;
			}
			return flags;
	    }
	
	    return flags;
	}

	public void writeRangeText(ValueSink out, int row, int col, int endRow, int endCol, ArrayFormula str) throws BookException
	{
	    Lexer lexer = getFormatContext().getLexer(str);
	    // Only text starting with '=' fills the range. Any other text leaves the range unchanged.
	    if(lexer.startsWith((short)61))
	        fillRange(row, col, endRow, endCol, lexer, book.getOptions().getParseOptions());
	    getFormatContext().releaseLexer(lexer);
	}

	public void updateBounds(CellRect outter)
	{
	    computeBounds(outter, false);
	}

	private void computeBounds(CellRect outter, boolean nonEmptyValues)
	{
	    // start from an empty rectangle and widen it to everything in use
	    outter.set(1073741824, 
	        32768, -1, -1);
	
	    RangeTree.RecordIterator iter = mergeIndex.iterate();
	    for(; iter.hasNext();)
	    {
	        MergedRange range = (MergedRange)iter.next();
	        // Inactive merged ranges do not widen the bounds.
	        if(!range.getState().isActive())
	            ;
	        else
	            outter.union(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	    }

	    iter.close();
	    int limit = getLastRowIndex();
	    if(limit >= 0)
	    {
	        for(int row = getUsedRowCount(); row <= limit; ++row)
	        {
	            RowBlock storeRow = cellStoreFactory.get(row);
	            if(storeRow != null)
	            {
	                int col1;
	                int col2;
	                if(!nonEmptyValues)
	                {
	                    // col1 holds the last used column and col2 the first, matching the
	                    // comparisons below.
	                    col1 = storeRow.getLastCol();
	                    if(col1 == -1)
	                        continue;
	                    col2 = storeRow.getFirstCol();
	                }
	                else
	                {
	                    col1 = storeRow.getLastValueCol();
	                    if(col1 == -1)
	                        continue;
	                    col2 = storeRow.getFirstValueCol();
	                }
	                if(col2 < outter.getCol1())
	                    outter.setCol1(col2);
	                if(col1 > outter.getCol2())
	                    outter.setCol2(col1);
	                if(row < outter.getRow1())
	                    outter.setRow1(row);
	                if(row > outter.getRow2())
	                    outter.setRow2(row);
	            }
	        }

	    }
	    // If nothing was found, col1 is still above col2, and the result is reported as all -1.
	    if(outter.getCol1() > outter.getCol2())
	        outter.set(-1, -1, -1, -1);
	}

	public Cell getCell(int row, int col)
	{
	    // Rows or columns past the stored size return null instead of failing.
	    if(row < cellStoreFactory.size())
	    {
	        RowBlock storeRow = cellStoreFactory.get(row);
	        if(storeRow != null && col < storeRow.size())
	            return storeRow.cells[col];
	    }
	    return null;
	}

	public void getCellFormulaText(int row, int col, boolean withArray, ArrayFormula buffer)
	{
	    boolean oldRFMode = gridVisible;
	    gridVisible = false;
	    Cell cell = getCell(row, col);
	    buffer.clear();
	    if(cell != null)
	    {
	        StyleRef style = cell.style;
	        // A locked cell on a protected sheet leaves the buffer empty.
	        if((!style.locked) || !isProtected())
	            if(cell.isFormula())
	            {
	                buffer.append('=');
	                buffer.appendText(evaluateCell(cell, row, col, book.getOptions().getParseOptions()));
	                if(withArray && cell.isArrayFormula())
	                {
	                    buffer.insert('{', 0);
	                    buffer.append('}');
	                }
	            }
	            else if(cell.isText())
	            {
	                if(style.hasQuotePrefix())
	                    buffer.append('\'');
	                buffer.appendText(cell.text);
	            }
	            else
	            {
	                if(cell.isNumber())
	                {
	                    CellFormat cellFormat = style.format;
	                    if(cellFormat.isDate())
	                    {
	                        TextBuilder textBuffer = new TextBuilder();
	                        textBuffer.reset();
	                        // The date part uses format 14. The time part follows after a space
	                        // when the format has a time or the value has a time fraction.
	                        if(DateUtil.hasDate(cell.number))
	                        {
	                            book.getFormat(14).format(getFormatContext(), cell, textBuffer);
	                            buffer.appendText(textBuffer);
	                        }
	                        if(cellFormat.hasTime() || DateUtil.hasTime(cell.number))
	                        {
	                            book.getFormat(book.getOptions().getDateFormats().getDateTimeFormat(true)).format(getFormatContext(), cell, textBuffer);
	                            if(buffer.length() != 0)
	                                buffer.append(' ');
	                            buffer.appendText(textBuffer);
	                        }
	                    }
	                    else if(cellFormat.getType() == 5)
					{
	                        // Percent formats show the value times 100, so 0.25 becomes "25%".
	                        getFormatContext().formatNumber(cell.number * 100.0, buffer, getFormatContext().getSymbols().numberFormat);
	                        buffer.append('%');
	                    }
	                }
	                // If nothing above produced text, for example a date-formatted number with
	                // neither a date nor a time part, the plain value is written.
	                if(buffer.length() == 0)
	                    cell.writeValue(buffer, getFormatContext());
	            }
	    }
	    // gridVisible is set back to the value it had on entry.
	    gridVisible = oldRFMode;
	}

	public ChartCollection getCharts()
	{
	    return (ChartCollection)charts.getValue();
	}

	public boolean hasCharts()
	{
	    return charts.hasValue();
	}

	public int countDifferences(Drawing other)
	{
	    DrawingDiff compiler = new DrawingDiff(3, this, other, other, false, book.getFilterState());
	    return compiler.count;
	}

	public void getCellDisplayText(int row, int col, boolean forceEval, TextBuilder out)
	{
	    out.clear();
	    Cell cell = getCell(row, col);
	    if(cell != null)
	    {
	        // Forcing evaluation recalculates the whole book, but only for formula cells.
	        if(forceEval && cell.isFormula())
	            book.recalc(true);
	        cell.formatValue(out, getFormatContext());
	    }
	}

	public String getCellString(int row, int col, ParseOptions options)
	{
	    Cell cell = getCell(row, col);
	    // Cells that are missing or not formulas give an empty string.
	    if(cell != null && (cell.isFormula()))
	    {
	        return evaluateCell(cell, row, col, options).toString();
	    }
	    else
	    {
	        return "";
	    }
	}

	public int getHeaderHeight()
	{
	    return rowInfos.getSize();
	}

	public int getHeaderWidth()
	{
	    return colInfos.getSize();
	}

	public String getHyperlinkText(int row, int col) throws BookException
	{
	    Cell cell = getCell(row, col);
	    CellAnchor anchor;
	    // Formula hyperlinks are evaluated. Otherwise the cell must carry exactly one stored
	    // hyperlink, or throwBadArgument is called.
	    if(cell != null && cell.isFormula() && (anchor = cell.getFormula()) != null && anchor.isHyperlink())
	    {
	        FormulaEvaluator ref = book.getCalcEngine().createLinkEvaluator(anchor, this, row, col, false, true);
	        ArrayFormula buff = new ArrayFormula();
	        ref.writeResult(buff);
	        return buff.toString();
	    }
	
	    HyperlinkList range = getHyperlinks(row, col, row, col);
	    if(range != null && range.size() == 1)
	    {
	        return range.get(0).getAddress();
	    }
	
	    throwBadArgument();
	    return null;
	}

	public String getHyperlinkToolTipText(int row, int col) throws BookException
	{
	    Cell cell = getCell(row, col);
	    CellAnchor anchor;
	    if(cell != null && (cell.isFormula()) && (anchor = cell.getFormula()) != null && anchor.isHyperlink())
	    {
	        FormulaEvaluator ref = book.getCalcEngine().createLinkEvaluator(anchor, this, row, col, false, true);
	        ArrayFormula buff = new ArrayFormula();
	        ref.writeResult(buff);
	        return buff.toString();
	    }
	
	    HyperlinkList range = getHyperlinks(row, col, row, col);
	    if(range != null && range.size() == 1)
	    {
	        return range.get(0).getToolTip();
	    }
	
	    throwBadArgument();
	    return null;
	}

	public int getHyperlinkType(int row, int col) throws BookException
	{
	    Cell cell = getCell(row, col);
	    CellAnchor anchor;
	    if(cell != null && (cell.isFormula()) && (anchor = cell.getFormula()) != null && anchor.isHyperlink())
	    {
	        // Formula hyperlinks have no stored type and report -1.
	        return -1;
	    }
	
	    HyperlinkList range = getHyperlinks(row, col, row, col);
	    if(range != null && range.size() == 1)
	    {
	        return range.get(0).getType();
	    }
	
	    throwBadArgument();
	    return -1;
	}

	public void refreshAll()
	{
	    book.refreshViews();
	}
	private NullSheetObjectFactory cellIndex2;
	public CellRect selection;
	public TextBuilder textBuffer;
	StyleRef[] cachedFormulas;
	StyleRef[] cellRecords;
	CellRect dataRange;
	boolean dirty;
	int[] rowHeights;
	int rowCount;
	private Cell activeCell;
	private CellRect cachedRange;
	SheetModel owner;
	int firstRow;
	int firstCol;
	int firstCol2;
	int cursor;
	public final Workbook book;
	int defaultRowHeight;
	int dataVersion;
	CellRefResult lastFormula;
	int sheetIndex;
	public boolean gridVisible;
	boolean protectedFlag;
	int activeRow;
	boolean hasChanges;
	short defaultOptions;
	private int maxLevel;
	short defaultColWidth;
	public short sheetType;
	String sheetName;
	PrintSetting headerFooter;
	PrintSetting colBreaks;
	String sheetName2;
	String codeName;
	public HeaderInfo rowInfos;
	public HeaderInfo colInfos;
	public RowBlock.RowList cellStoreFactory;
	int maxSeq;
	public final SheetItem.ChangeList changeNotifier;
	private ObjectHolder drawingsA;
	private ObjectHolder calcEngine;
	private ObjectCollection chartSupport;
	private ObjectCollection chartObjectList;
	HeaderFooter cellStore;
	private ObjectHolder charts;
	private boolean autoFilter;
	private final DrawingList cellStyleTable;
	RangeFormatWriter drawingObjects;
	public final ObjectCollection cellIndex;
	public final RangeIndex mergeIndex;
	public final RangeIndex clipMergeIndex;
	public final SheetEvents.Sink eventSink;
}

/* vim: set noet:sw=4:ts=4: */
