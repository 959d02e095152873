/*
 * Extends the sheet model with a drawing host (the inner CellCursor) that turns shape anchors into
 * row and column positions, checks protection before shape edits and hands out shape ids. It also
 * finds pivot ranges by name or by area, scans cells for emptiness, grows a range over touching
 * data, copies one sheet into another, and lazily creates per-sheet extras such as list objects,
 * the chart builder, range areas and pivot fields. Options holds the book's sheets as a typed
 * array, and its copier either reuses or refreshes sheet copies. The host's size and resize
 * methods share boundsRect as scratch space. register, unregister and the move hooks keep
 * cellIndex, mergeIndex and maxSeq in step.
 */
package com.selnotia.sheet;

import com.selnotia.RangeArea;
import com.selnotia.SheetVarType;
import com.selnotia.base.ArrayCopying;
import com.selnotia.base.ArrayOwner;
import com.selnotia.util.CopyInfo;
import com.selnotia.base.CopySupport;
import com.selnotia.util.Copyable;
import com.selnotia.base.CopyableItem;
import com.selnotia.util.CopyableObject;
import com.selnotia.base.Location;
import com.selnotia.base.SharedCopyable;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.CopyResult;
import com.selnotia.drawing.Anchor;
import com.selnotia.drawing.AnchorData;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.shape.Shape;
import com.selnotia.drawing.ShapeModel;
import com.selnotia.geom.LongRect;
import com.selnotia.geom.LongSize;
import com.selnotia.util.ObjectList;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * The sheet as the book holds it: the model, the host of its shapes, and its pivot ranges, list
 * objects and other per-sheet extras.
 */
public class SheetImpl extends SheetModel {

    /** scratch rectangle of the shape host */
    public LongRect boundsRect = new LongRect();
    /**
     * The sheet's own shape host. Both constructors create a new one, so a copied sheet never
     * shares its host with the source.
     */
    private final CellCursor drawingHost;

    private com.selnotia.util.ColorRecord colorRecord = new com.selnotia.util.ColorRecord(0);

    private byte[] rawData;

    /**
     * List objects, created on the first call to getListObjects.
     */
    private ArrayList cellRanges;
    private ChartBuilder chartBuilder;

    /**
     * cell ranges coordinate
     */
    private ArrayList<RangeArea> rangeAreaList;


    /**
     * Created on first use by getPivotFields. It is also the table list that newTableList returns.
     */
    private PivotFieldList pivotFields;

    private boolean visibleFlag;


    private String sheetTag;

    public String sheetDescription;

    protected SheetImpl(Workbook workbook, int index, boolean frozenFlag) {
        super(workbook, index, frozenFlag);
        drawingHost = new CellCursor();
    }

    /**
     * Copy constructor, reached through instantiate. The model part is copied from source, but the
     * drawing host is always new.
     */
    protected SheetImpl(SheetImpl source, CopyContext context) {
        super(source, context);
        drawingHost = new CellCursor();
    }

    @Override
    protected CopyResult instantiate(CopyContext context) {
        return new SheetImpl(this, context);
    }

    /** The settings of the sheet's tab, as the API reads them: its colour. */
    public static class SheetSettings {
        private final com.selnotia.draw.RGBColor tabColor;

        SheetSettings(com.selnotia.draw.RGBColor tabColor) {
            this.tabColor = tabColor;
        }

        /** The tab's colour as 0xRRGGBB. */
        public int getTabColor() {
            // getPixel gives the colour packed as 0xRRGGBB.
            return tabColor.getPixel();
        }
    }

    /**
     * Builds a new wrapper on every call from the current tab colour, so a wrapper held earlier
     * keeps the colour it was made with.
     */
    public SheetSettings getSheetSettings() {
        return new SheetSettings(getTabColor());
    }

    /** Colours the sheet's tab; the record keeps the colour and the palette index nearest it. */
    public void setSheetSettings(com.selnotia.format.ColorRecord tabColor) {
        setTabColor(tabColor);
    }

    public final DrawingHost getDrawingHost() {
        return drawingHost;
    }

    /** The sheet a drawing's key (its sheet, or the host of its objects) stands for; null for none. */
    public static SheetImpl of(Object nameKey) {
        SheetModel sheet = SheetModel.forSheet(nameKey);
        return sheet instanceof SheetImpl ? (SheetImpl) sheet : null;
    }

    /**
     * Reverses getDrawingHost: it reaches the sheet through the host's enclosing instance.
     */
    public static SheetImpl fromCallbacks(DrawingHost c) {
        // The host must be this class's host, or the cast throws ClassCastException.
        return ((CellCursor) c).owner();
    }

    /**
     * List of sheets.
     */
    public static class Options extends ObjectList {

        /**
         * The same array the list stores, kept typed by setArray so that sheetAt and remap need no
         * casts.
         */
        private SheetImpl[] sheets;

        public Options() {
            super(SheetImpl.class, new SheetArrayCopier());
        }

        @Override
        protected void setArray(Object[] data) {
            // The base list must take the array first. Only then is the typed view pointed at it,
            // so both always refer to one array.
            super.setArray(data);
            sheets = (SheetImpl[]) data;
        }

        /**
         * indexes[i] is the new place of sheet i, with the top bit masked off so that flagged
         * entries still map. For example, sheets [A, B] with indexes {1, 0} become [B, A]. Places
         * no index points at end up null after the copy-back.
         */
        void remap(int[] indexes) {
            SheetImpl[] source = new SheetImpl[sheets.length];
            for (int i = 0; i < indexes.length; i++) {
                source[indexes[i] & 0x7fffffff] = sheets[i];
            }
            System.arraycopy(source, 0, sheets, 0, sheets.length);
        }

        @Override
        public Copyable newInstance(CopyInfo cookie) {
            return new Options();
        }

        /**
         * No range check beyond the array's own, so a scope past the array length throws.
         */
        public SheetImpl sheetAt(int scope) {
            return sheets[scope];
        }

        /** Opens count empty places at index; the sheets from index on move up. */
        public void insert(int index, int count) {
            // At or past the end, the list is grown to index + count. Otherwise the sheets from
            // index on are shifted up by count. For example, insert(1, 2) on [A, B, C] leaves A at
            // 0 and B at 3.
            if (index >= size())
                ensureSize(index + count);
            else
                makeRoom(index, count);
        }

        public static class SheetArrayCopier extends ArrayCopying.ElementCopier {

            @Override
            public void copyElements(Object[] source, Object[] target, int count, ArrayOwner owner, int start, CopyInfo cookie) {
                SheetImpl[] sourceSheets = (SheetImpl[]) source;
                SheetImpl[] targetSheets = (SheetImpl[]) target;
                // A null cookie takes the shallow path.
                if (cookie != null && cookie.isDeep()) {
                    for (int i = 0; i < count; i++) {
                        target[i] = CopySupport.copyOf(sourceSheets[i], cookie);
                    }
                } else {
                    // The shallow path tries to reuse the sheet objects already in the target
                    // array, to avoid making new ones.
                    for (int i = 0; i < count; i++) {
                        SheetImpl sheet = sourceSheets[i];
                        if (sheet == null) {
                            targetSheets[i] = null;
                        } else {
                            SheetImpl copy = targetSheets[i];
                            Object existingCopy = sheet.getCopy(cookie);
                            // If the slot already holds the copy registered for this cookie, the
                            // slot is left untouched.
                            if (copy != existingCopy) {
                                // A new instance is made when the slot is empty or holds another
                                // class. Otherwise the existing sheet is refreshed in place:
                                // copyState copies the settings only, then copyFrom copies
                                // everything.
                                if ((copy == null) || (copy.getClass() != sheet.getClass())) {
                                    copy = (SheetImpl) sheet.newInstance(cookie);
                                    targetSheets[i] = copy;
                                } else {
                                    sheet.copyState(copy, cookie, false);
                                    copy.copyFrom(sheet, cookie);
                                }
                                // The copy takes its place in the target array as its sheet index.
                                copy.sheetIndex = i;
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Hosts the sheet's shapes: anchors, protection checks and shape ids.
     */
    private class CellCursor extends CopyableItem implements DrawingHost {

        SheetImpl owner() {
            return SheetImpl.this;
        }

        public boolean belongsTo(CopyInfo copyinfo) {
            return SheetImpl.this.belongsTo(copyinfo);
        }

        /**
         * When the sheet itself takes part in this copy, the host of the sheet's copy is returned,
         * so host and sheet stay paired. Otherwise only the host is cloned.
         */
        public SharedCopyable getCopy(CopyInfo copyinfo) {
            return SheetImpl.this.belongsTo(copyinfo) ? (CellCursor) ((SheetImpl) SheetImpl.this.getCopy(copyinfo)).getDrawingHost() : (CellCursor) clone(copyinfo);
        }

        public void assign(SharedCopyable source, CopyInfo copyinfo) {
            SheetImpl.this.assign(((CellCursor) source).owner(), copyinfo);
        }

        @Override
        public CopyableObject newInstance(CopyInfo copyinfo) {
            // A new host comes from a new sheet, built from a CloneSource that carries the copy
            // info and the sheet's top-level painter.
            return (CellCursor) ((SheetImpl) SheetImpl.this.newInstance(CloneSource.of(copyinfo, (ObjectPainter) SheetImpl.this.drawingsA.get()))).getDrawingHost();
        }

        @Override
        public void copy(Copyable source, CopyInfo copyinfo) {
            // After the base copy, the owner sheet takes the source sheet's shape indexes and
            // maxSeq, so ids handed out later continue past the copied ones.
            super.copy(source, copyinfo);
            SheetImpl sourceSheet = ((CellCursor) source).owner();
            SheetImpl.this.mergeIndex.copyFrom(sourceSheet.mergeIndex, copyinfo);
            SheetImpl.this.clipMergeIndex.copyFrom(sourceSheet.clipMergeIndex, copyinfo);
            SheetImpl.this.cellIndex.copyItems(sourceSheet.cellIndex, copyinfo);
            SheetImpl.this.maxSeq = sourceSheet.maxSeq;
        }

        public void checkAllowed2() throws SheetException {
            // Fails with PROTECTED whenever the sheet's isAllowed(1) check is false.
            if (!SheetImpl.this.isAllowed(1)) {
                throw new SheetException(SheetException.PROTECTED);
            }
        }

        public void checkAllowed(Shape shape, short operation) throws SheetException {
            boolean allowed = false;
            // Only operations 0 and 5 can pass; any other operation throws. Operation 0 needs a
            // format that is not read-only, plus either the sheet's permission or an unlocked
            // format. Operation 5 needs a hyperlink, plus either the permission or an unlocked
            // hyperlink target.
            switch (operation) {
                case 0: {
                    ShapeFormat format = shape.lineStyle;
                    if (!format.readOnly) {
                        allowed = SheetImpl.this.isAllowed(1) || !format.locked;
                    }
                    break;
                }
                case 5:
                    if (shape.hasHyperlink()) {
                        EditTarget target = shape.hyperlink;
                        allowed = SheetImpl.this.isAllowed(1) || !target.locked;
                    }
                    break;
                default:
                    break;
            }

            if (!allowed) {
                throw new SheetException(SheetException.PROTECTED);
            }
        }

        /**
         * Accepts every shape.
         */
        public void validate(Shape shape) throws SheetException {
        }

        public ShapeContainer createContainer(DrawingContext context, int index, Location location) {
            return new ObjectPainter(this, context, index, location);
        }

        /**
         * With no anchor, a new ChartAnchor is built from the data. Otherwise the given anchor is
         * overwritten and returned, so callers keep the same object.
         */
        public Anchor toAnchor(Anchor anchor, AnchorData data) {
            if (anchor == null) {
                return new ChartAnchor((CellAnchorData) data, SheetImpl.this);
            }
            ((ChartAnchor) anchor).set((CellAnchorData) data, SheetImpl.this);
            return anchor;
        }

        public AnchorData toAnchorData(Anchor anchor) {
            return new CellAnchorData((ChartAnchor) anchor, SheetImpl.this);
        }

        public void getBounds(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            // Each edge is the position of the anchor's row or column plus its offset within it,
            // as the sheet's row and column infos compute it.
            rect.top = SheetImpl.this.rowInfos.getPosition(chartAnchor.getRow1(), chartAnchor.row1Offset);
            rect.bottom = SheetImpl.this.rowInfos.getPosition(chartAnchor.getRow2(), chartAnchor.row2Offset);
            rect.left = SheetImpl.this.colInfos.getPosition(chartAnchor.getCol1(), chartAnchor.col1Offset);
            rect.right = SheetImpl.this.colInfos.getPosition(chartAnchor.getCol2(), chartAnchor.col2Offset);
        }

        // Twips scaled to EMU (635 per twip)
        public void getBoundsEmu(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            rect.top = SheetImpl.this.rowInfos.getTwips(chartAnchor.getRow1(), chartAnchor.row1Offset) * 635L;
            rect.bottom = SheetImpl.this.rowInfos.getTwips(chartAnchor.getRow2(), chartAnchor.row2Offset) * 635L;
            rect.left = SheetImpl.this.colInfos.getTwips(chartAnchor.getCol1(), chartAnchor.col1Offset) * 635L;
            rect.right = SheetImpl.this.colInfos.getTwips(chartAnchor.getCol2(), chartAnchor.col2Offset) * 635L;
        }

        public void getSize(Anchor anchor, LongSize size) {
            // boundsRect is used as a scratch rectangle here, so whatever it held before is
            // overwritten.
            getBounds(anchor, SheetImpl.this.boundsRect);
            size.width = SheetImpl.this.boundsRect.width();
            size.height = SheetImpl.this.boundsRect.height();
        }

        /**
         * Also writes into the shared boundsRect, so it overwrites what that rectangle held.
         */
        public void getSizeEmu(Anchor anchor, LongSize size) {
            getBoundsEmu(anchor, SheetImpl.this.boundsRect);
            size.width = SheetImpl.this.boundsRect.width();
            size.height = SheetImpl.this.boundsRect.height();
        }

        public void setBounds(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            SheetImpl.this.setAnchorPosition(chartAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }

        public void setBoundsEmu(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            // The EMU setter uses the rounding variant of the anchor-position setter.
            SheetImpl.this.setAnchorPositionRounded(chartAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }

        /**
         * Keeps the top-left corner and sets the extent. For example, left 100 and top 50 with
         * width 30 and height 20 give right 130 and bottom 70, which are then written back through
         * setBounds.
         */
        public void resize(Anchor anchor, long width, long height) {
            getBounds(anchor, SheetImpl.this.boundsRect);
            SheetImpl.this.boundsRect.right = SheetImpl.this.boundsRect.left + width;
            SheetImpl.this.boundsRect.bottom = SheetImpl.this.boundsRect.top + height;
            setBounds(anchor, SheetImpl.this.boundsRect);
        }

        public void resizeEmu(Anchor anchor, long width, long height) {
            getBoundsEmu(anchor, SheetImpl.this.boundsRect);
            SheetImpl.this.boundsRect.right = SheetImpl.this.boundsRect.left + width;
            SheetImpl.this.boundsRect.bottom = SheetImpl.this.boundsRect.top + height;
            setBoundsEmu(anchor, SheetImpl.this.boundsRect);
        }

        /**
         * Creates the format when the shape has none. The new id is one past maxSeq: with maxSeq
         * 7, the shape gets 8 and maxSeq becomes 8.
         */
        public void assignId(Shape shape) {
            ShapeFormat format = shape.lineStyle;
            if (format == null) {
                shape.lineStyle = format = new ShapeFormat(shape);
            }
            format.id = ++SheetImpl.this.maxSeq;
        }

        public void register(Shape shape) {
            // Only shapes whose parent is the sheet's top-level drawing are indexed; shapes nested
            // deeper are ignored.
            if (shape.parent == SheetImpl.this.drawingsA.get()) {
                ShapeFormat format = shape.lineStyle;
                // Grows the index to id + 1 so that the slot for this id exists before it is set.
                SheetImpl.this.cellIndex.ensureSize(format.id + 1);
                SheetImpl.this.cellIndex.set(format.id, shape);
                // Raises maxSeq to any larger registered id, so assignId never hands out an id
                // that is already in use.
                if (format.id > SheetImpl.this.maxSeq) {
                    SheetImpl.this.maxSeq = format.id;
                }

                // Only shapes with the default format have an entry in mergeIndex.
                if (shape.isDefaultFormat()) {
                    SheetImpl.this.mergeIndex.add(format.getEntry());
                }
            }

        }

        public void unregister(Shape shape) {
            if (shape.parent == SheetImpl.this.drawingsA.get()) {
                ShapeFormat format = shape.lineStyle;
                // Clears the slot but keeps the index size and maxSeq, so freed ids are not handed
                // out again by assignId.
                SheetImpl.this.cellIndex.set(format.id, null);
                if (shape.isDefaultFormat()) {
                    SheetImpl.this.mergeIndex.remove(format.getEntry());
                }
            }
        }

        /**
         * Must be paired with afterMove around a shape's move: the entry is removed here and added
         * again afterwards, so mergeIndex never holds it under its old place.
         */
        public void beforeMove(Shape shape) {
            if (shape.isDefaultFormat() && shape.parent == SheetImpl.this.drawingsA.get()) {
                ShapeFormat format = shape.lineStyle;
                if (format != null) {
                    SheetImpl.this.mergeIndex.remove(format.getEntry());
                }
            }

        }

        public void afterMove(Shape shape) {
            if (shape.isDefaultFormat() && shape.parent == SheetImpl.this.drawingsA.get()) {
                ShapeFormat format = shape.lineStyle;
                if (format != null) {
                    SheetImpl.this.mergeIndex.add(format.getEntry());
                }
            }

        }

        public void refreshSheet() {
            SheetImpl.this.refreshAll();
        }

        /**
         * Each call returns a new edit state, initialised for the sheet's book.
         */
        public EditTarget newState() {
            EditTarget state = new EditTarget();
            state.init(SheetImpl.this.book);
            return state;
        }

        public ShapeModel createModel(DrawingContext context) {
            return new SheetShapeModel(SheetImpl.this, context);
        }

    }

    public com.selnotia.pivot.SheetImpl findPivotRangeByRef(TextBuffer name) {
        if (name == null)
            return null;
        // Scans from the last range to the first, so the most recently added range with a matching
        // name wins. A null name finds nothing.
        int index = pivotRanges.size();
        do {
            if (--index < 0)
                break;
            com.selnotia.pivot.SheetImpl range =
                    (com.selnotia.pivot.SheetImpl) pivotRanges.get(index);
            if (range.getName().sameAs(name))
                return range;
        } while (true);
        return null;
    }


    /** The pivot table over the area as an edited formula reads it (GETPIVOTDATA); null for none. */
    public com.selnotia.sheet.pivot.PivotTable findPivot(RangeArea2 area) {
        Object found = findPivotRangeByArea(area);
        return found instanceof com.selnotia.sheet.pivot.PivotTable ? (com.selnotia.sheet.pivot.PivotTable) found : null;
    }

    public com.selnotia.pivot.SheetImpl findPivotRangeByArea(RangeArea2 area) {
        // Tries the merged-range index first, then falls back to a scan from the last range to the
        // first for one whose area contains the given area.
        com.selnotia.pivot.SheetImpl found =
                com.selnotia.pivot.SheetImpl.fromRange(
                        (MergedRange) mergeIndex.find(area, MergedRange.PIVOT_KEY)
                );
        if (found != null)
            return found;
        int index = pivotRanges.size();
        do {
            if (--index < 0)
                break;
            com.selnotia.pivot.SheetImpl range =
                    (com.selnotia.pivot.SheetImpl) pivotRanges.get(index);
            if (range.contains(area))
                return range;
        } while (true);
        return null;
    }

    public void forEachPivotRange(ObjectList target) {
        // Ranges are added to target from last to first.
        int index = pivotRanges.size();
        do {
            if (--index < 0)
                break;
            target.add((Object) (com.selnotia.pivot.SheetImpl) pivotRanges.get(index));
        } while (true);
    }

    public TextBuffer findUnusedKey(TextBuffer name) {
        // A given name that no range uses yet is returned as it is. A null or taken name falls
        // through to a generated one.
        if (name != null && findPivotRangeByRef(name) == null)
            return name;
        TextBuffer baseName =
                new TextBuffer(
                        com.selnotia.sheet.pivot.PivotStrings.forBook(getBook().getLocaleInfo())
                                .get(1073741825));
        TextBuffer candidate = new TextBuffer(baseName);
        int suffix = 1;
        // Tries the localised base name with suffixes 1, 2, and so on until one is unused. For
        // example, if base1 and base2 are taken, base3 is returned.
        do {
            candidate.set(baseName);
            candidate.append(suffix++);
        } while (findPivotRangeByRef(candidate) != null);
        return candidate;
    }


    /**
     * A cell counts as empty when it is missing or its isEmpty is true. The skipped cell is
     * ignored, and the scan stops at the first non-empty cell.
     */
    private boolean isRangeEmptyExcept(RangeArea2 area, CellRef skipped) {
        int lastRow = area.getLastRow();
        int firstCol = area.getFirstCol();
        int lastCol = area.getLastCol();
        for (int row = area.getFirstRow(); row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                if (skipped == null
                        || row != skipped.row
                        || col != skipped.col) {
                    Cell cell = getCell(row, col);
                    if (cell != null
                            && !cell.isEmpty())
                        return false;
                }
            }

        }
        return true;
    }

    public boolean isRangeEmpty(RangeArea2 area) {
        return isRangeEmptyExcept(area, null);
    }

    public boolean isNeighborhoodEmpty(CellRef ref) {
        // Checks the 3×3 block around ref, excluding ref itself. The block is clipped at row 0,
        // column 0, row 1073741823 and column 32767. For example, ref (0, 5) checks rows 0–1 and
        // columns 4–6.
        int firstRow = ref.row != 0 ? ref.row - 1 : ref.row;
        int firstCol = ref.col != 0 ? ref.col - 1 : ref.col;
        int lastRow = ref.row != 1073741823 ? ref.row + 1 : ref.row;
        int lastCol = ref.col != 32767 ? ref.col + 1 : ref.col;
        return isRangeEmptyExcept(
                new CellRect(firstRow, firstCol, lastRow, lastCol),
                ref
        );
    }

    /**
     * span is changed in place. Bottom and right are first clipped to the sheet's used area when
     * span reaches past it and the used area reaches the span's start. For example, rows 0–1000
     * with last used row 40 become rows 0–40.
     */
    public void expandRangeToData(CellRect span, int minRow) {
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int top = span.getFirstRow();
        int left = span.getFirstCol();
        int bottom = span.getLastRow() > lastRow
                && lastRow >= top ? lastRow : span.getLastRow();
        int right = span.getLastCol() > lastCol
                && lastCol >= left ? lastCol : span.getLastCol();
        int changed;
        do {
            changed = 0;
            int startTop = top;
            int startLeft = left;
            int startBottom = bottom;
            int startRight = right;
            // Each pass scans the row just above and the column just left of the box, staying
            // within the box's old extents and not going above minRow or left of column 0. top and
            // left move out to any non-empty cell found.
            for (int row = startTop > minRow ? startTop - 1 : minRow; row <= startBottom; row++) {
                for (int col = startLeft > 0 ? startLeft - 1 : 0; col <= startRight; col++) {
                    // Cells already inside the box are skipped. For example, with rows 5–8,
                    // columns 2–3 and a value at (4, 1), the box grows to top 4 and left 1, and
                    // the next pass scans row 3 and column 0.
                    if (row < top
                            || row > bottom
                            || col < left
                            || col > right) {
                        Cell cell = getCell(row, col);
                        if (cell != null && !cell.isEmpty()) {
                            if (row < top) {
                                top = row;
                                changed = 1;
                            } else if (row > bottom) {
                                bottom = row;
                                changed = 1;
                            }
                            if (col < left) {
                                left = col;
                                changed = 1;
                            } else if (col > right) {
                                right = col;
                                changed = 1;
                            }
                        }
                    }
                }

            }

        } while (changed != 0);
        span.setFirstRow(top);
        span.setFirstCol(left);
        span.setLastRow(bottom);
        span.setLastCol(right);
    }


    public CellEntry findCellEntry(int row, int col) {
        // Queries the merged-range index for ranges touching this single cell. The first range
        // whose entry contains the cell is returned.
        com.selnotia.util.Collections.RecordIterator ranges = mergeIndex.query(
                null,
                row,
                col,
                row,
                col
        );
        do {
            if (!ranges.hasNext())
                break;
            MergedRange range = (MergedRange) ranges.next();
            CellEntry entry = range.getEntry();
            if (entry != null
                    && entry.contains(row, col)) {
                // The iterator is closed on both exits, both when an entry is found and when the
                // ranges run out.
                ranges.close();
                return entry;
            }
        } while (true);
        ranges.close();
        return null;
    }


    /**
     * Sets the built-in name of that index (13 the filter range) of the sheet to the formula text.
     * (It is the sheet's, not the model's: within the model setRowAt(row, null) is the row store.)
     */
    public void setRowAt(int index, String formula) throws com.selnotia.core.BookException {
        setBuiltInName(index, formula);
    }

    public static SheetCopier createSheet(Workbook workbook) {
        // Builds a detached sheet with index -1 and returns its copier once defaults are set and
        // the sheet type is set to 3.
        SheetCopier copier = (new SheetImpl(workbook, -1, true)).new SheetCopier();
        copier.getOuter().initDefaults();
        copier.getOuter().setSheetType((short) 3);
        return copier;
    }

    public void copyFrom(SheetImpl source, boolean remapFormulas) {
        CloneSource context = new CloneSource();
        // The source is registered against this sheet in the book's tab list before the copy.
        book.tabList.register(source, this, null);
        // copy overwrites sheetName with the source's value, so the name is saved first and
        // restored afterwards.
        String name = sheetName;
        // The copy keeps its own place among the book's sheets, which copy takes from the source.
        int place = sheetIndex;
        copy(source, context);
        sheetName = name;
        sheetIndex = place;
        // The code name macros know a sheet by stays the source's; the copy has none of its own yet.
        codeName = null;
        book.refreshNodes();
        // The calc engine is reset, then formulas are remapped through an array sized by the
        // source book's sheet count. Only the source's slot points at this sheet; all other slots
        // stay null.
        if (remapFormulas) {
            book.getCalcEngine().reset();
            Workbook sourceBook = source.book;
            SheetImpl[] sheets = new SheetImpl[sourceBook.sheetCountValue()];
            sheets[source.getSheetNumber()] = this;
            book.getCalcEngine().remapSheets(sourceBook, book, sheets);
        }

    }


    void setProtectedFlag(boolean flag, com.selnotia.io.RecordReader reader) {
        protectedFlag = flag;
    }


    public void setFirstRow(int firstRow) {
        rowInfos.firstRow = firstRow;
    }

    public void setRowOutlineSummaryFlag(boolean flag) {
        rowInfos.setSummaryAfter(flag);
    }

    public void setColOutlineLevel(int level) {
        colInfos.setLevel(level, false);
    }

    public com.selnotia.pivot.SheetImpl createPivotRange() {
        return super.createPivotRange();
    }

    public byte[] getRawData() {
        // Returns the held array itself, not a copy.
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public com.selnotia.util.ColorRecord getColorRecord() {
        return colorRecord;
    }

    public void setColorRecord(com.selnotia.util.ColorRecord colorRecord) {
        this.colorRecord = colorRecord;
    }

    /** Reads the values of the sheet's cells, as a reader of the sheet outside the model does. */
    public class Accessor {

        public Cell getCell(int row, int col) {
            return SheetImpl.this.getCell(row, col);
        }

        public String getText(int row, int col) {
            return SheetImpl.this.getText(row, col);
        }

        public boolean isEmpty(int row, int col) {
            Cell cell = getCell(row, col);
            // Missing cells count as empty, as in the sheet's own scans.
            return cell == null || cell.isEmpty();
        }

        public SheetImpl getSheet() {
            return SheetImpl.this;
        }
    }

    /** Copies the settings (with rows, the cells too) of this sheet into target, a sheet of the same kind. */
    public void copyState(SheetImpl target, CopyInfo info, boolean withRows) {
        // FULL copies rows and cells with the settings; SETTINGS copies the settings only.
        target.copyFields(this, toCopyContext(info), withRows ? com.selnotia.core.CopyPolicy.FULL : com.selnotia.core.CopyPolicy.SETTINGS);
    }

    /** Takes everything of source, as the copy of a sheet refreshed in place. */
    public void copyFrom(SheetImpl source, CopyInfo info) {
        copyFields(source, toCopyContext(info), com.selnotia.core.CopyPolicy.FULL);
    }

    /** Takes the state of source, whose drawing host is shared with this sheet's copy. */
    public void assign(SheetImpl source, CopyInfo info) {
        copyFrom(source, info);
    }

    private static CopyContext toCopyContext(CopyInfo info) {
        // A CopyInfo that is not already a CopyContext is wrapped in a new CloneSource.
        return info instanceof CopyContext ? (CopyContext) info : new CloneSource(info);
    }

    public Accessor newAccessor() {
        return new Accessor();
    }

    /** The custom sheet views of a package as read (their XML), written back on save; null for none. */
    private String customViews;

    public String getCustomViews() {
        return customViews;
    }

    public void setCustomViews(String customViews) {
        this.customViews = customViews;
    }

    public ArrayList getListObjects() {
        // Created on the first call; the same list is returned every time after that.
        if (cellRanges == null)
            cellRanges = new ArrayList<>();
        return cellRanges;
    }

    /**
     * get a chart builder object
     */
    public ChartBuilder getChartBuilder() {
        if (chartBuilder == null)
            chartBuilder = new ChartBuilder(this);
        return chartBuilder;
    }

    /**
     * Counts the shapes that are LabelShape instances with groupIndex 4. getShapes() is read again
     * for each shape.
     */
    public int countSpecialEntries() {
        int found = 0;
        for (int index = 0,
                     count = getShapes().size(); index < count; index++) {
            com.selnotia.shape.Shape shape = getShapes().get(index);
            if (shape instanceof com.selnotia.picture.LabelShape
                    && shape.groupIndex == 4)
                found++;
        }

        return found;
    }


    /**
     * get RangeArea Array
     */
    public ArrayList<RangeArea> getRangeAreaList() {
        if (rangeAreaList == null)
            rangeAreaList = new ArrayList<>();
        return rangeAreaList;
    }

    /**
     * get sheet Var
     */
    public Object getSheetVar(SheetVarType type) {
        // Only SHEET_RANGES has a value, which is the lazily created range area list. Every other
        // type gives null.
        switch (type) {
            case SHEET_RANGES:
                return getRangeAreaList();
            default:
                return null;
        }
    }

    /** The sheet's table list is its list of tables as read from its table parts. */
    @Override
    protected com.selnotia.biff.TableList newTableList() {
        // Creates the pivot field list on first use, so the base class always receives a list.
        return getPivotFields();
    }

    public PivotFieldList getPivotFields() {
        if (pivotFields == null)
            pivotFields = new PivotFieldList();
        return pivotFields;
    }

    public void setVisibleFlag(boolean visibleFlag) {
        this.visibleFlag = visibleFlag;
    }

    public boolean isVisibleFlag() {
        return visibleFlag;

    }

    public void setSheetTag(String sheetTag) {
        this.sheetTag = sheetTag;
    }

    public String getSheetTag() {
        return this.sheetTag;
    }

    /** The merged area holding the cell, or null. */
    @Override
    public MergedRange getMergedCell(int row, int col) {
        return (MergedRange) super.getMergedCell(row, col);
    }
}
