package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.core.BorderStore;
import com.selnotia.core.CellBase;
import com.selnotia.core.CloneContext;
import com.selnotia.core.CloneNode;
import com.selnotia.core.Cloner;
import com.selnotia.core.Copyable;
import com.selnotia.core.IndexTree;
import com.selnotia.sheet.SheetBase;
import com.selnotia.core.TextBuffer;
import com.selnotia.util.Lookup;
import com.selnotia.util.MarkerList;

/**
 * Workbook Sheet Model, which is responsible for real sheet operaitons
 */
public class SheetModel extends SheetBase implements Sheet {
    private class RefreshTask extends MergedRange.Batch {
        @Override
        protected void finishUpdate() {
            // The pending count is read before the batch is finished, so it reflects what was
            // queued in this batch.
            boolean needRefresh = (getPendingCount() > 0);
            super.finishUpdate();
            if (needRefresh) {
                drawer.refresh();
            }
        }
    }

    private class PasteOperation {

        CellRect targetRange;

        Sheet sourceSheet;

        CellRange sourceArea;

        Sheet targetSheet;

        short sourceFlags;

        boolean extend;

        short mode;

        boolean formulaOnly;

        boolean skipLocked;

        private final boolean copyStyles;

        private final boolean copyContents;

        /**
         * There is one batch per paste; it is finished at the end of pasteRange.
         */
        private final MergedRange.Batch task = new RefreshTask();

        /** layers that lie only in the target range */
        MergedRange lastLayer;

        /** layers that lie only in the source range */
        MergedRange firstLayer;

        /** layers that lie in both the source and the target range */
        MergedRange middleLayer;

        MergedRange.Change changeKey;


        /**
         * Disposes each chain and clears its head; called before every collection pass.
         */
        private void clearLayers() {
            if (null != lastLayer) {
                lastLayer.dispose();
                lastLayer = null;
            }
            if (null != firstLayer) {
                firstLayer.dispose();
                firstLayer = null;
            }
            if (null != middleLayer) {
                middleLayer.dispose();
                middleLayer = null;
            }
        }

        /**
         * The layer is shifted by changeKey, and it joins the batch only if it then needs an
         * update.
         */
        private void applyLayer(MergedRange layer) throws ProtectionException {
            layer.shift(changeKey);
            if (layer.needsUpdate()) {
                task.add(layer);
            }
        }


        private void checkOverwrite() throws ProtectionException, CalcException {
            // This check applies only to a copy within this same sheet whose source and target
            // overlap; other pastes pass unchecked here.
            if (sourceSheet == SheetModel.this
                    && sourceArea.overlaps(targetRange)) { // copy overwrites itself
                if (sourceArea.getColCount() != targetRange.getColCount()
                        || sourceArea.getRowCount() != targetRange.getRowCount()) { // unmatched size
                    // With unmatched sizes, an overlapping paste is allowed only when the target
                    // starts a whole number of source heights and widths away. Example: a 3-row
                    // source at row 10 accepts a target at row 16 (offset 6) but rejects row 17
                    // (offset 7, remainder 1).
                    if ((targetRange.getFirstRow() - sourceArea.getFirstRow())
                            % sourceArea.getRowCount() != 0
                            || (targetRange.getFirstCol() - sourceArea.getFirstCol())
                                    % sourceArea.getColCount() != 0) {
                        throw new CalcException(CalcException.SIZE_MISMATCH);
                    }
                }
                // test overlapped shapes
                if (hasOverlappedShapes(sourceArea.getFirstRow(), sourceArea.getFirstCol(),
                        sourceArea.getLastRow(), sourceArea.getLastCol())) {
                    throw new ProtectionException(ProtectionException.OVERLAPPED);
                }
            }
        }

        private void pasteRange() throws SheetException, ProtectionException, CellException {
            SheetModel srcModel = (SheetModel) sourceSheet;
            SheetModel targetModel = (SheetModel) targetSheet;
            boolean marked = false;
            boolean flagsOut = false;
            // Bit 1 forces bit 2, so a dirty paste always keeps size. Bit 4 turns on format
            // copying.
            boolean dirty = (mode & 1) != 0;
            if (dirty) {
                mode |= 2;
            }
            boolean keepSize = (mode & 2) != 0;
            boolean copyFormat = (mode & 4) != 0;
            // define cell source
            final CloneSource n = new CloneSource(
                    SheetModel.this, srcModel);
            // This value is read once before the loop, so every cell touched by this paste gets
            // the same version.
            final int maxFontCount = book.fonts.getCount();
            // Linked values in the source book are recalculated before a dirty paste copies them.
            if (dirty && n.hasLinks()) {
                srcModel.book.getCalcEngine().update();
            }

            // 完全填充一个区域
            if(targetRange.getRowCount()==1&&targetRange.getColCount()==1&&extend){
            	int endRow=targetRange.getFirstRow()+sourceArea.getRowCount()-1;
            	endRow=endRow>1073741823?1073741823:endRow;
            	targetRange.setLastRow(	endRow);
            	int endCol=targetRange.getFirstCol()+ sourceArea.getColCount()-1;
            	endCol=endCol>32767?32767:endCol;
            	targetRange.setLastCol(endCol);

            }

            // loop to paste source cell range
            final int rowlen = targetRange.getRowCount();
            final int collen = targetRange.getColCount();
            final int rowlens = sourceArea.getRowCount();
            final int collens = sourceArea.getColCount();

            sourceFormat.assign(sourceArea);
            // This is copied after the single-cell extension, so cachedRange holds the grown
            // target.
            cachedRange.copyFrom(targetRange);

            // The target is tiled in source-sized steps, and firstLayer is copied once per tile.
            // Example: a 2-row source and target rows 20-25 give r0 = 20, 22, 24.
            for (int r0 = targetRange.getFirstRow(); r0 <= targetRange.getLastRow(); r0 += sourceArea.getRowCount()) {
                for (int c0 = targetRange.getFirstCol(); c0 <= targetRange.getLastCol(); c0 += sourceArea.getColCount()) {
                    n.begin();
                    for (MergedRange layer = firstLayer; null != layer; layer = layer
                            .getNext()) {
                        layer.copy(n,
                                r0 - sourceArea.getFirstRow(), c0 - sourceArea.getFirstCol())
                                .attach(SheetModel.this, false);
                    }
                    n.end();
                }
            }
            // Layers inside both ranges are copied once at the target offset and then unlinked
            // from the source sheet.
            for (MergedRange layer = middleLayer; null != layer; layer = layer
                    .getNext()) {
                layer
                        .copy(n,
                                targetRange.getFirstRow() - sourceArea.getFirstRow(),
                                targetRange.getFirstCol() - sourceArea.getFirstCol())
                        .attach(SheetModel.this, false);
                layer.unlink(srcModel, false);
            }
            for (MergedRange layer = lastLayer; null != layer; layer = layer
                    .getNext()) {
                layer.unlink(SheetModel.this, false);
            }
            growCapacity();
            updateLayout();
            setRangeFlags(targetRange.getFirstRow(), targetRange.getLastRow(), false, true);
            int rowtimes = rowlen;
            // bursts rows/col blocks to accelerate paste.
            if (rowtimes == rowlens) {
                // Only when no tiling happens, trailing rows past the last used row of both sheets
                // are skipped. Example: source rows 0-9 with source last row 6, and target rows
                // 20-29 with target last row 25, give min(3, 4) = 3, so rowtimes drops from 10 to
                // 7. If endcount exceeds rowtimes, no rows are walked at all.
                int endcount = Math.min(sourceArea.getLastRow() - srcModel.getLastRowIndex(),
                                targetRange.getLastRow() - getLastRowIndex());
                if (endcount > rowtimes) {
                    rowtimes = 0;
                } else if (endcount > 0) {
                    rowtimes -= endcount;
                }
            }
            if (rowtimes > 0) {
                ensureRowCapacityFlag(
                        targetRange.getFirstRow() + rowtimes - 1, true);
            }

            FormulaEvaluator fe = book
                    .getCalcEngine();
            // walk backwards when the target overlaps the end of the source on the same sheet
            marked = sourceSheet == SheetModel.this
                    && targetRange.getFirstRow() <= sourceArea.getLastRow()
                    && targetRange.getLastRow() >= sourceArea.getLastRow();
            // Walking backwards keeps source rows from being overwritten before they are read.
            // Example: source rows 0-4 and target rows 2-6 on one sheet; going forward, row 2
            // would be written from row 0 before row 2 is read as a source row. Going backwards, t
            // starts at 4, so row 6 is written from row 4 first.
            final int t1 = marked ? rowtimes - 1 : 0;
            final int t2 = marked ? -1 : rowtimes;
            final byte t3 = marked ? (byte) -1 : 1;
            for (int t = t1; t != t2; t += t3) {
                // t % rowlens maps a target offset back onto the source, so a target taller than
                // the source repeats it. Example: rowlens 3 and t 4 read source row first+1.
                RowBlock rblock = srcModel
                        .getRowBlock(sourceArea.getFirstRow() + t % rowlens);
                int r = targetRange.getFirstRow() + t;
                RowBlock rBlocks = getOrCreateRowBlock(r);
                int collens1 = collen;
                if (collens1 == collens) {
                    // The same trimming applies to columns, using the used widths of this source
                    // row and target row; a missing source row counts as width 0.
                    int damplen = Math.min(sourceArea.getLastCol()
                            - ((null == rblock ? 0 : rblock.getUsedWidth()) - 1),
                            targetRange.getLastCol() - (rBlocks.getUsedWidth() - 1));
                    if (damplen > collens1) {
                        collens1 = 0;
                    } else if (damplen > 0) {
                        collens1 -= damplen;
                    }
                }
                if (collens1 > 0) {
                    rBlocks.ensureCapacity(targetRange.getFirstCol()
                            + collens1 - 1, true);
                }
                marked = sourceSheet == SheetModel.this
                        && targetRange.getFirstCol() <= sourceArea.getLastCol()
                        && targetRange.getLastCol() >= sourceArea.getLastCol();

                final int t11 = marked ? collens1 - 1 : 0;
                final int t22 = marked ? -1 : collens1;
                final byte t33 = marked ? (byte) -1 : 1;
                for (int z = t11; z != t22; z += t33) {
                    int c = sourceArea.getFirstCol() + z % collens;
                    Cell s = null == rblock ? null : rblock
                            .getCell(c);
                    c = targetRange.getFirstCol() + z;
                    // The cells array is indexed directly; capacity was ensured up to firstCol +
                    // collens1 - 1, and z never reaches collens1.
                    Cell cell = rBlocks.cells[c];
                    // A missing target cell is treated as having the book's unused-table format.
                    CellFormat format = null == cell ? book
                            .getUnusedTable() : cell.getFormat(); // current
                    CellFormat newfmt = format;
                    MarkerList markers = null;
                    boolean copyDirect = copyStyles;
                    if (copyFormat) {
                        newfmt = srcModel.book.getUnusedTable();
                        if (null != s) {
                            newfmt = s.getFormat();
                            if (keepSize) {
                                markers = s.getMarkers();
                            }
                        }
                        // A format from another book is cloned for this one before being adjusted.
                        if (n.isOtherBook()) {
                            newfmt = (CellFormat) newfmt.cloneFor(n);
                        }
                        if (copyDirect) {
                            newfmt = book.formats.adjust(newfmt, false);
                        }
                        if (hasChanges && copyContents) {
                            newfmt = book.formats.adjustForSheet(newfmt);
                        }
                    }
                    boolean isF = null != s && s.isFormula();
                    boolean wasF = null != cell && cell.isFormula();
                    boolean isR = null != s && s.isRichText();
                    boolean wasR = null != cell && cell.isRichText();
                    flagsOut |= wasF & dirty;

                    // With dirty set, the result's formula state follows the source. With only
                    // keepSize, formula and rich-text state are dropped. Otherwise the current
                    // state is kept.
                    boolean tryForm = dirty ? isF : (keepSize ? false
                            : wasF);
                    boolean tryRS = dirty ? false : (keepSize ? false : wasR);

                    if ((dirty && isF) || (dirty && isR)
                            || wasF != tryForm || wasR != tryRS || (copyFormat && format != newfmt)
                            || (keepSize && null != s && s.hasContent())) {
                        // The existing cell is reused only when its formula and rich-text kind
                        // already match the wanted kind; otherwise a new cell of the right kind
                        // replaces it.
                        if (null != cell && wasF == tryForm
                                && wasR == tryRS) {
                            if (dirty && isF) {
                                cell
                                        .setFormula(resolveCellView(r,
                                                c, s, n));
                            } else if (dirty && isR && wasR) {
                                Cell srcCell = s;
                                Cell destCell = cell;
                            }
                            if (copyFormat) {
                                cell.setFormat(newfmt);
                            }
                            if (keepSize) {
                                if (null != s) {
                                    cell.copyContent(s);
                                    if (null != markers) {
                                        cell.setMarkers(markers, n);
                                    }
                                } else
                                    cell.clearContent();
                            }
                        } else {
                            Cell copy;
                            if (tryForm) {
                                copy = fe.createFormulaCell(SheetModel.this,
                                        copyFormat ? newfmt : format, r, c, resolveCellView(r, c, s,
                                                n));
                            } else {
                                copy = new Cell(SheetModel.this,
                                        copyFormat ? newfmt : format);
                            }
                            if (keepSize) {
                                if (null != s) {
                                    copy.copyContent(s);
                                    if (null != markers) {
                                        copy.setMarkers(markers, n);
                                    }
                                }
                            } else if (null != cell)
                                copy.copyFrom((CellBase) cell);
                            cell = copy;
                            rBlocks.cells[c] = copy;
                        }

                        if (null != cell) {
                            cell.setVersion(maxFontCount);
                            // A cell left with no content, no dependents and the default format is
                            // dropped. Each such removal pairs with a book.fonts.decrement call.
                            if (!cell.hasContent() && !cell.hasDependents()
                                    && cell.getFormat() == book
                                            .getUnusedTable()) { // clean back to default
                                rBlocks.cells[c] = null;
                                book.fonts.decrement();
                            }
                        }
                    } else if (null != cell) {
                        if (null == s) {
                            // Mode 7 sets all three bits; an empty source cell then removes the
                            // target cell outright.
                            if (mode == 7) { // erase all in paste mode
                                rBlocks.cells[c] = null;
                                book.fonts.decrement();
                                continue;
                            }
                            if (copyFormat)
                                cell.setFormat(book
                                        .getUnusedTable());
                        }

                        if (keepSize && cell.hasContent()) {
                            cell.clearContent();
                            cell.setVersion(maxFontCount);
                        }
                        boolean def = !cell.hasContent()
                                && cell.getFormat() == book
                                        .getUnusedTable();
                        if (cell.isFormula()) {
                            if (dirty) {
                                if (def) {
                                    rBlocks.cells[c] = null;
                                    book.fonts.decrement();
                                    continue;
                                }
                                // replace with a plain cell that keeps the content
                                final Cell copy = new Cell(SheetModel.this, cell.getFormat());
                                copy.copyFrom((CellBase) cell);
                                rBlocks.cells[c] = copy;
                                copy.setVersion(maxFontCount);
                            } else {
                                cell.setVersion(maxFontCount);
                            }
                        } else {
                            if (cell.isRichText()) {
                                if (dirty) {
                                    if (def) {
                                        rBlocks.cells[c] = null;
                                        book.fonts.decrement();
                                        continue;
                                    }
                                    // replace with a plain cell that keeps the content
                                    final Cell copy = new Cell(SheetModel.this, cell.getFormat());
                                    copy.copyFrom((CellBase) cell);
                                    rBlocks.cells[c] = copy;
                                    copy.setVersion(maxFontCount);
                                } else {
                                    cell.setVersion(maxFontCount);
                                }
                            } else if (def) {
                                rBlocks.cells[c] = null;
                                book.fonts.decrement();
                            }
                        }
                    }
                    // The marked flag is carried over only when dirty, keepSize and copyFormat are
                    // all set.
                    if (dirty && keepSize && copyFormat && null != s
                            && s.isMarked()) {
                        if (null != cell) {
                            cell.setMarked(true);
                        }
                    }
                }
                rowTable.refreshRow(r);
            }
            shrink();
            int count = 0;
            // Row infos and header/footer are copied only when both source and target are whole
            // rows; the column case below matches this. When both apply, count is 2 and the
            // top-left text is copied too.
            if (sourceArea.isEntireRows()
                    && targetRange.isEntireRows()) {
                if (copyFormat) {
                    rowInfos.copyFrom(targetRange.getFirstRow(),
                            targetRange.getRowCount(), sourceArea.getFirstRow(),
                            sourceArea.getRowCount(), srcModel.rowInfos, copyStyles, n);
                }
                if (keepSize) {
                    headerFooter.copyFrom(targetRange.getFirstRow(),
                            targetRange.getLastRow(), srcModel.headerFooter, sourceArea
                                    .getFirstRow(), sourceArea.getRowCount());
                }
                count += 1;
            }
            if (sourceArea.isEntireCols()
                    && targetRange.isEntireCols()) {
                if (copyFormat) {
                    colInfos.copyFrom(targetRange.getFirstCol(),
                            targetRange.getColCount(), sourceArea.getFirstCol(),
                            sourceArea.getColCount(), srcModel.colInfos, copyStyles, n);
                }
                if (keepSize) {
                    colBreaks.copyFrom(targetRange.getFirstCol(),
                            targetRange.getLastCol(), srcModel.colBreaks, sourceArea
                                    .getFirstCol(), sourceArea.getColCount());
                }
                count += 1;
            }
            if (count != 0) {
                refreshAll(false, true);
                if (keepSize && count == 2) {
                    setTopLeftText(srcModel.getTopLeftText());
                }
            }
            if (keepSize || dirty) {
                boolean changedSize = targetModel != null
                        || formulaOnly
                        || copyStyles;
                SheetModel ss = targetModel == null ? srcModel : targetModel;
            }
            boolean handled = true;

            // Finishing the batch redraws only if some layer was queued during this paste.
            task.finishUpdate();
            if (!handled)
                book.invalidateAll();
            updateLayout();
            // flagsOut is set when a dirty paste touched an existing formula cell, so formulas are
            // refreshed.
            if (flagsOut)
                book.refreshFormulas();
        }

        /**
         * Releases the three chains through LayerManager and drops changeKey; the chain fields
         * themselves stay set.
         */
        void releaseLayers() {
            LayerManager.release(lastLayer);
            LayerManager.release(firstLayer);
            LayerManager.release(middleLayer);
            changeKey = null;
        }

        PasteOperation(CellRange range,
                Sheet source, CellRange area, Sheet target,
                short flags, boolean extend, short paste,
                boolean dirty, boolean colSize, boolean contentPaste)
                throws SheetException, ProtectionException, CalcException {
            this.targetRange = new CellRect(range);
            this.sourceSheet = source;
            this.sourceArea = area;
            this.targetSheet = target;
            this.sourceFlags = flags;
            this.extend = extend;
            this.mode = paste;
            this.formulaOnly = dirty;

            this.copyStyles = colSize;
            this.copyContents = contentPaste;
            if (mode == 4) {
                sourceFlags |= 0x4000;
            }
            boolean ret = false;

            // Both checks run before any layer is collected, so a throw here leaves no layer
            // shifted or linked.
            checkOverwrite();
            checkLocked(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), flags);

            SheetModel srcModel = (SheetModel) source;
            short lf = 0;
            if ((mode & 4) != 0) {
                lf |= 1;
                if (area.isMultiCell()) {
                    Cell c1 = getCell(range.getFirstRow(), range.getFirstCol());
                    Cell c2 = getCell(range.getLastRow(), range.getLastCol());
                    // When the target corners are both merged and the first merge found covers
                    // exactly the target range, bit 4 is cleared from mode and bit 1 from lf. That
                    // turns off format copying in pasteRange.
                    if (null != c1 && null != c2 && c1.format.merged && c2.format.merged) {
                        Lookup.Cursor merges = queryMerges(range.getFirstRow(), range.getFirstCol(),
                                range.getLastRow(), range.getLastCol());
                        MergeRegion obj = (MergeRegion) merges.current();
                        if (null != obj && obj.sameRange(range)) {
                            mode &= 0xfffb;
                            lf &= 0xfffe;
                        }
                        merges.close();
                    }
                }
            }
            if ((mode & 3) != 0) {
                lf |= 6;
            }
            // Layers are collected only when copyStyles is false; otherwise all three chains stay
            // null and the layer loops in pasteRange do nothing.
            if (!copyStyles) {
                changeKey = MergedRange.Change.create(mode,
                        srcModel, area.getFirstRow(), area.getFirstCol(),
                        area.getLastRow(), area.getLastCol(), SheetModel.this,
                        range.getFirstRow(), range.getFirstCol(), formulaOnly);
                // collect the layers linked to the source and target ranges
                do {
                    // Collection repeats while the batch asks for a retry; each pass first
                    // disposes the chains built by the pass before.
                    clearLayers();
                    Lookup.Cursor ls = layers.query(null,
                            area, range);
                    if (srcModel == SheetModel.this) {
                        while (ls.hasNext()) {
                            MergedRange l = (MergedRange) ls.next();

                            // s means the layer lies inside the source, d inside the target. A
                            // layer that crosses either boundary is shifted instead of copied.
                            boolean s = l.isInside(area.getFirstRow(),
                                    area.getFirstCol(), area.getLastRow(), area.getLastCol());
                            boolean d = l.isInside(range.getFirstRow(),
                                    range.getFirstCol(), range.getLastRow(), range.getLastCol());
                            if ((!s && l.intersects(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol()))
                                    || (!d && l.intersects(range.getFirstRow(),
                                            range.getFirstCol(), range.getLastRow(), range.getLastCol()))) {

                                applyLayer(l);

                            }
                            if (!l.isIgnored()) {
                                // A layer inside the source goes to middleLayer if it also lies
                                // inside the target and accepts lf, else to firstLayer. A layer
                                // only inside the target goes to lastLayer. Chains are pushed at
                                // the head, so they run in reverse cursor order.
                                boolean in = s && l.accepts(mode); // in layer
                                boolean intersect = l.acceptsLink(lf) && d; // intersect layer
                                if (in) {
                                    l.setSourceChange(changeKey);
                                    if (intersect) {
                                        l.setTargetChange(changeKey);
                                        l.setNext(middleLayer);
                                        middleLayer = l;
                                        continue;
                                    }
                                    l.setNext(firstLayer);
                                    firstLayer = l;
                                    continue;
                                }
                                if (intersect) {
                                    l.setTargetChange(changeKey);
                                    l.setNext(lastLayer);
                                    lastLayer = l;
                                }
                            }
                        }
                        ls.close();
                    } else {
                        Lookup.Cursor sls = srcModel.layers.query(null,
                                area);
                        while (sls.hasNext()) {
                            MergedRange l = (MergedRange) sls.next();
                            // For another sheet, source layers inside the area go to firstLayer.
                            // With formulaOnly, a layer must also support values and is marked as
                            // a source. Layers only partly inside are shifted.
                            if (l.isInside(area.getFirstRow(), area.getFirstCol(), area
                                    .getLastRow(), area.getLastCol())) {
                                if (!l.isIgnored() && l.accepts(mode)
                                        && (!formulaOnly || l.supportsValues())) {
                                    l.setSourceChange(changeKey);
                                    if (formulaOnly) {
                                        l.markSource(changeKey);
                                    }
                                    l.setNext(firstLayer);
                                    firstLayer = l;
                                }
                                continue;
                            }
                            applyLayer(l);
                        }
                        sls.close();
                        Lookup.Cursor tls = layers
                                .query(null, range);
                        while (tls.hasNext()) {
                            MergedRange l = (MergedRange) tls.next();
                            // Target layers inside the range that accept lf go to lastLayer. The
                            // others are shifted unless skipLocked is set.
                            if (!l.isIgnored() && l.isInside(range.getFirstRow(), range.getFirstCol(),
                                    range.getLastRow(), range.getLastCol())) {
                                if (l.acceptsLink(lf)) { // intersect
                                    l.setTargetChange(changeKey);
                                    l.setNext(lastLayer);
                                    lastLayer = l;
                                }
                                continue;
                            }
                            if (!skipLocked) {
                                applyLayer(l);
                            }
                        }
                        tls.close();
                    }
                } while (task.needsRetry(area, range));
            }
            ret = true;
            if (!ret)
                releaseLayers();
        }

    }

    public CellRect currentRange;

    public TextBuffer textBuffer;

    public BorderStore borderStore;

    private CellRect cachedRange;

    private CellRect sourceFormat;

    public boolean gridVisible;

    CellFormat[] cachedFormulas;

    boolean protectedFlag;

    int[] rowHeights;

    boolean dirty;

    int[] colWidths;

    int rowCount;

    CellFormat[] columnStyles;

    CellFormat[] rowStyles;

    private Cell activeCell;

    SheetModel linkedSheet;

    int firstRow;

    int defaultRowHeight;

    int colCount;

    int firstCol2;

    int defaultColWidth2;

    int cursor;

    public final Workbook book;

    private final CellCursor callbacks;

    short defaultColWidth;

    short viewFlags;

    String sheetName;

    boolean hasChanges;

    public short sheetType;

    public LineInfoList rowInfos;

    public LineInfoList colInfos;

    public RowBlock.Table rowTable;

    BreakList colBreaks;

    BreakList headerFooter;

    public final IndexTree cellIndex;

    public final LayerManager layers;

    public class SheetCopier extends Cloner {

        public final SheetModel getOuter() {
            return SheetModel.this;
        }

        @Override
		public CloneNode createNode(CloneContext p) {
            return ((SheetModel) getOuter().newInstance(p)).new SheetCopier(
                    this, p);
        }

        @Override
		public void copyTo(Copyable srcCopier, CloneContext p) {
            CloneSource cs = (CloneSource) p;
            final SheetCopier srcCloner = (SheetCopier) srcCopier;
            CloneSource c = new CloneSource(getOuter(),
                    srcCloner.getOuter());
            // The full-copy setting of the incoming context carries over to the fresh source.
            if (cs.isFullCopy()) {
                c.setFullCopy();
            }
            getOuter().copy(
                    ((SheetCopier) srcCopier).getOuter(), c);
        }

        @Override
		public int compare(Copyable n) {
            // Returns 0 only when compared with itself; any other copier compares as 1.
            return n != this ? 1 : 0;
        }

        /**
         * Initializes Copier.
         */
        SheetCopier() {
        }

        protected SheetCopier(SheetCopier s, CloneContext t) {
            super(s, t);
        }
    }

    public static class ChangeApplier {
        /** shifts the layer unless it lies inside the changed range */
        protected boolean applyChange(MergedRange layer,
                MergedRange.Change changeKey) throws ProtectionException {
            if (!layer
                    .isInside(changeKey.getFirstRow(), changeKey.getFirstCol(), changeKey.getLastRow(),
                            changeKey.getLastCol())) {
                layer.shift(changeKey);
            }
            // Returns true whether or not the layer was shifted.
            return true;
        }

    }

}
