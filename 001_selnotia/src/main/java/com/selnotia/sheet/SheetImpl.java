package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.base.ArrayCopying;
import com.selnotia.base.ArrayOwner;
import com.selnotia.base.BindingTable;
import com.selnotia.base.CopyInfo;
import com.selnotia.base.CopySupport;
import com.selnotia.base.Copyable;
import com.selnotia.base.CopyableContainer;
import com.selnotia.base.CopyableItem;
import com.selnotia.base.CopyableObject;
import com.selnotia.base.CopyableReference;
import com.selnotia.base.Location;
import com.selnotia.base.ObjectHolder;
import com.selnotia.base.ObjectList;
import com.selnotia.base.Registry;
import com.selnotia.base.SharedCopyable;
import com.selnotia.drawing.Anchor;
import com.selnotia.drawing.AnchorData;
import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.shape.Shape;
import com.selnotia.drawing.ShapeContainer;
import com.selnotia.drawing.ShapeModel;
import com.selnotia.geom.IntRect;
import com.selnotia.geom.LongRect;
import com.selnotia.geom.LongSize;
import com.selnotia.geom.Scale;
import com.selnotia.geom.SpatialIndex;

public class SheetImpl extends CopyableContainer implements Sheet {

    /** Fires a change notification when the outermost batch ends. */
    private class RefreshBatch extends MergedRange.Batch {
        @Override
        protected void end() {
            // The depth is read before super.end() because ending the batch may lower it; calling
            // end() with no open batch fires no notification.
            boolean wasActive = depth() > 0;
            super.end();
            if (wasActive) {
                SheetImpl.this.notifier.fireChanged();
            }
        }
    }

    private byte[] rawData;

    private Scale scale = new Scale(0);
    private ChartBuilder chartBuilder;
    private EditState editState;
    private CalcState calcState;
    public CellStore cells;
    public Registry registry;
    public BindingTable bindings;
    public LongRect pageSetup;
    public IntRect clipRect;
    CellBlock[] blocks;
    CellBlock[] rowBlocks;
    CellBlock[] colBlocks;
    CellStore savedCells;
    boolean dirty;
    int[] rowHeights;
    int[] colWidths;
    int maxRow;
    private CellRef currentCell;
    short[] hiddenCols;
    private CellStore undoCells;
    private CellStore redoCells;
    private ViewState viewState;
    SheetImpl owner;
    int firstRow;
    int firstCol;
    private int activeIndex;
    int activeRow;
    int activeCol;
    public final Workbook book;
    int topRow;
    int leftCol;
    Pane pane;
    int lastRow;
    int lastCol;
    int zoom;
    private final CellCursor drawingHost;
    int sheetIndex;
    public boolean gridVisible;
    boolean hidden;
    int tabColor;
    boolean selected;
    short defaultOptions;
    private int viewMode;
    short defaultColWidth;
    public short sheetType;
    String sheetName;
    BreakList rowBreaks;
    BreakList colBreaks;
    String codeName;
    String filterName;
    public DimensionTable rowInfos;
    public DimensionTable colInfos;
    public SheetView.Settings viewSettings;
    private final CellRef.Finder cellFinder;
    int maxSeq;
    public final Listener.Dispatcher notifier;
    private ObjectHolder drawingsA;
    private ObjectHolder chartsRef;
    private ObjectList pictures;
    private ObjectList comments;
    AutoFilter autoFilter;
    private ObjectHolder outlineRef;
    private boolean loading;
    private final DrawingList drawings;
    PrintSettings printSettings;
    public final ObjectList cellIndex;
    public final ShapeIndex mergeIndex;
    public final ShapeIndex clipMergeIndex;
    boolean modified;

    /**
     * Drawing layers of this sheet, indexed by book view.
     */
    private final class DrawingList extends CopyableItem {

        private final ObjectList items;

        DrawingList() {
            items = new ObjectList(Drawing.class);
            // Slots are indexed by view index, so the default view's drawing goes into whatever
            // slot that view's index names.
            addItem(new Drawing(SheetImpl.this, SheetImpl.this.book.defaultView));
        }

        private SheetImpl owner() {
            return SheetImpl.this;
        }

        @Override
        public CopyableObject newInstance(CopyInfo cookie) {
            return ((SheetImpl) SheetImpl.this.getCopy(cookie)).new DrawingList();
        }

        @Override
        public void copy(Copyable source, CopyInfo cookie) {
            DrawingList source1 = (DrawingList) source;
            // A deep copy replaces every slot. Otherwise slot 0 is copied in place and the rest
            // depends on whether both sheets share a book.
            if (cookie.isDeep()) {
                items.copy(source1.items, cookie);
            } else {
                itemAt(0).copy(source1.itemAt(0), cookie);
                // Within one book the view indices line up, so the other slots are cloned and any
                // slots beyond the source's count are cleared.
                if (source1.owner().book == SheetImpl.this.book) {
                    for (int i = 1; i < source1.count(); i++) {
                        Drawing drawing = source1.itemAt(i);
                        items.put(i, (drawing != null) ? drawing.clone(cookie) : null);
                    }
                    for (int i = source1.count(); i < count(); i++) {
                        items.set(i, null);
                    }
                } else {
                    // In another book the source's view indices mean nothing, so each view of this
                    // book gets either an empty slot or a freshly attached drawing.
                    for (int i = 1; i < SheetImpl.this.book.getViewCount(); i++) {
                        BookView view = SheetImpl.this.book.getView(i);
                        if (view == null) {
                            items.put(i, null);
                        } else {
                            SheetImpl.this.attachView(view);
                        }
                    }
                }
            }
        }

        Drawing addItem(Drawing item) {
            items.put(item.getView().getIndex(), item);
            return item;
        }

        void removeItem(Drawing item) {
            // The slot is cleared rather than removed so later slots keep matching their view
            // indices.
            items.set(item.getView().getIndex(), null);
        }

        Drawing itemAt(int i) {
            return (Drawing) items.get(i);
        }

        Drawing first() {
            return itemAt(0);
        }

        int count() {
            return items.size();
        }

    }

    /**
     * List of sheets.
     */
    public static class Options extends ObjectList {

        private SheetImpl[] sheets;

        public Options() {
            super(SheetImpl.class, new SheetArrayCopier());
        }

        @Override
        protected void setArray(Object[] data) {
            // A typed alias of the backing array is kept so sheetAt and remap need no casts.
            super.setArray(data);
            sheets = (SheetImpl[]) data;
        }

        void remap(int[] indexes) {
            SheetImpl[] source = new SheetImpl[sheets.length];
            for (int i = 0; i < indexes.length; i++) {
                // The sheet at old position i moves to position indexes[i] with the high bit
                // masked off; {1, 0} swaps two sheets. A scratch array is used because moving in
                // place would overwrite sheets not yet moved. Positions no index targets end up
                // null.
                source[indexes[i] & 0x7fffffff] = sheets[i];
            }
            System.arraycopy(source, 0, sheets, 0, sheets.length);
        }

        @Override
        public CopyableObject newInstance(CopyInfo cookie) {
            return new Options();
        }

        public SheetImpl sheetAt(int scope) {
            return sheets[scope];
        }

        public static class SheetArrayCopier extends ArrayCopying.ElementCopier {

            @Override
            public void copyElements(Object[] source, Object[] source1, int index, ArrayOwner owner, int start, CopyInfo cookie) {
                SheetImpl[] source2 = (SheetImpl[]) source;
                SheetImpl[] source3 = (SheetImpl[]) source1;
                // The index argument is the element count. A null cookie takes the shallow path.
                if (cookie != null && cookie.isDeep()) {
                    for (int i = 0; i < index; i++) {
                        source1[i] = CopySupport.copyOf(source2[i], cookie);
                    }
                } else {
                    for (int i = 0; i < index; i++) {
                        SheetImpl source4 = source2[i];
                        if (source4 == null) {
                            source3[i] = null;
                        } else {
                            SheetImpl source5 = source3[i];
                            Object source6 = source4.getCopy(cookie);
                            // If the target slot already holds this sheet's copy, nothing is done.
                            // A target of the same class is refreshed in place, and anything else
                            // is replaced by a new instance.
                            if (source5 != source6) {
                                if ((source5 == null) || (source5.getClass() != source4.getClass())) {
                                    source5 = (SheetImpl) source4.newInstance(cookie);
                                    source3[i] = source5;
                                } else {
                                    source4.copyState(source5, cookie, false);
                                    source5.copyFrom(source4, cookie);
                                }
                                // The copy takes its position in the array as its index, whatever
                                // the source's index was.
                                source5.sheetIndex = i;
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Reference to a sheet that copies the whole sheet along with it.
     */
    public class SheetCopier extends CopyableReference {

        public final SheetImpl getOuter() {
            return SheetImpl.this;
        }

        @Override
        public CopyableObject createNode(CopyInfo copyinfo) {
            return ((SheetImpl) getOuter().newInstance(copyinfo)).new SheetCopier(this, copyinfo);
        }

        @Override
        public void copyTo(Copyable thiz, CopyInfo copyinfo) {
            CloneSource c = (CloneSource) copyinfo;
            SheetCopier source = (SheetCopier) thiz;
            // The copy runs with a cookie that maps the two outer sheets onto each other, and it
            // keeps the caller's linked flag.
            CloneSource source1 = new CloneSource(getOuter(), source.getOuter());
            if (c.isLinked()) source1.setLinked();
            getOuter().copy(((SheetCopier) thiz).getOuter(), source1);
        }

        @Override
        public int compare(Copyable source) {
            // Only the identical reference compares equal.
            return (source == this) ? 0 : 1;
        }

        SheetCopier() {
        }

        protected SheetCopier(SheetCopier source, CopyInfo copyinfo) {
            super(source, copyinfo);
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

        public SharedCopyable getCopy(CopyInfo copyinfo) {
            // When the sheet itself is being copied, the host of that sheet copy is returned, so a
            // sheet and its host are never copied apart.
            return SheetImpl.this.belongsTo(copyinfo) ? ((SheetImpl) SheetImpl.this.getCopy(copyinfo)).getDrawingHost() : (CellCursor) clone(copyinfo);
        }

        public void assign(SharedCopyable source, CopyInfo copyinfo) {
            SheetImpl.this.assign(((CellCursor) source).owner(), copyinfo);
        }

        @Override
        public CopyableObject newInstance(CopyInfo copyinfo) {
            // The new sheet is built with a cookie that carries this sheet's current top-level
            // painter.
            return ((SheetImpl) SheetImpl.this.newInstance(CloneSource.of(copyinfo, (ObjectPainter) SheetImpl.this.drawingsA.get()))).getDrawingHost();
        }

        @Override
        public void copy(Copyable source, CopyInfo copyinfo) {
            super.copy(source, copyinfo);
            SheetImpl source1 = ((CellCursor) source).owner();
            // The shape indexes and maxSeq travel with the host so ids assigned after the copy
            // don't collide with copied shapes.
            SheetImpl.this.mergeIndex.copyFrom(source1.mergeIndex, copyinfo);
            SheetImpl.this.clipMergeIndex.copyFrom(source1.clipMergeIndex, copyinfo);
            SheetImpl.this.cellIndex.copyItems(source1.cellIndex, copyinfo);
            SheetImpl.this.maxSeq = source1.maxSeq;
        }

        public void checkAllowed2() throws SheetException {
            if (!SheetImpl.this.isAllowed(1)) {
                throw new SheetException(SheetException.PROTECTED);
            }
        }

        public void checkAllowed(Shape shape, short operation) throws SheetException {
            boolean allowed = false;
            // Only operation 0, which checks the shape's format, and operation 5, which checks its
            // hyperlink, can pass. Every other operation is rejected while the sheet is protected
            // and also when it is not.
            switch (operation) {
                case 0: {
                    ShapeFormat format = shape.lineStyle;
                    // A read-only format is rejected even when isAllowed(1) holds.
                    if (!format.readOnly) {
                        allowed = SheetImpl.this.isAllowed(1) || !format.locked;
                    }
                    break;
                }
                case 5:
                    // A shape without a hyperlink is always rejected for operation 5.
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

        public void validate(Shape shape) throws SheetException {
        }

        public ShapeContainer createContainer(DrawingContext context, int index, Location location) {
            return new ObjectPainter(this, context, index, location);
        }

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
            rect.top = SheetImpl.this.rowInfos.getPosition(chartAnchor.getRow1(), chartAnchor.row1Offset);
            rect.bottom = SheetImpl.this.rowInfos.getPosition(chartAnchor.getRow2(), chartAnchor.row2Offset);
            rect.left = SheetImpl.this.colInfos.getPosition(chartAnchor.getCol1(), chartAnchor.col1Offset);
            rect.right = SheetImpl.this.colInfos.getPosition(chartAnchor.getCol2(), chartAnchor.col2Offset);
        }

        // Twips scaled to EMU (635 per twip)
        public void getBoundsEmu(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            // The multiplication is done in long so large offsets don't overflow int; 1440 twips
            // becomes 914400 EMU.
            rect.top = SheetImpl.this.rowInfos.getTwips(chartAnchor.getRow1(), chartAnchor.row1Offset) * 635L;
            rect.bottom = SheetImpl.this.rowInfos.getTwips(chartAnchor.getRow2(), chartAnchor.row2Offset) * 635L;
            rect.left = SheetImpl.this.colInfos.getTwips(chartAnchor.getCol1(), chartAnchor.col1Offset) * 635L;
            rect.right = SheetImpl.this.colInfos.getTwips(chartAnchor.getCol2(), chartAnchor.col2Offset) * 635L;
        }

        public void getSize(Anchor anchor, LongSize size) {
            // pageSetup is used as a scratch rectangle here, so whatever it held before is
            // overwritten.
            getBounds(anchor, SheetImpl.this.pageSetup);
            size.width = SheetImpl.this.pageSetup.width();
            size.height = SheetImpl.this.pageSetup.height();
        }

        public void getSizeEmu(Anchor anchor, LongSize size) {
            getBoundsEmu(anchor, SheetImpl.this.pageSetup);
            size.width = SheetImpl.this.pageSetup.width();
            size.height = SheetImpl.this.pageSetup.height();
        }

        public void setBounds(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            SheetImpl.this.setAnchorBounds(chartAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }

        public void setBoundsEmu(Anchor anchor, LongRect rect) {
            ChartAnchor chartAnchor = (ChartAnchor) anchor;
            SheetImpl.this.setAnchorBoundsEmu(chartAnchor, rect.left, rect.top, rect.right, rect.bottom);
        }

        public void resize(Anchor anchor, long width, long height) {
            // The top-left corner is kept and only the far edges move, in the same units getBounds
            // returns.
            getBounds(anchor, SheetImpl.this.pageSetup);
            SheetImpl.this.pageSetup.right = SheetImpl.this.pageSetup.left + width;
            SheetImpl.this.pageSetup.bottom = SheetImpl.this.pageSetup.top + height;
            setBounds(anchor, SheetImpl.this.pageSetup);
        }

        public void resizeEmu(Anchor anchor, long width, long height) {
            getBoundsEmu(anchor, SheetImpl.this.pageSetup);
            SheetImpl.this.pageSetup.right = SheetImpl.this.pageSetup.left + width;
            SheetImpl.this.pageSetup.bottom = SheetImpl.this.pageSetup.top + height;
            setBoundsEmu(anchor, SheetImpl.this.pageSetup);
        }

        public void assignId(Shape shape) {
            ShapeFormat format = shape.lineStyle;
            if (format == null) {
                // A shape without a format gets one created here so it can carry an id.
                shape.lineStyle = format = new ShapeFormat(shape);
            }
            // The pre-increment gives out ids that start one above the highest id seen so far.
            format.id = ++SheetImpl.this.maxSeq;
        }

        public void register(Shape shape) {
            // Only shapes directly under the sheet's top-level container are indexed. Nested
            // shapes are ignored here and in unregister.
            if (shape.parent == SheetImpl.this.drawingsA.get()) {
                ShapeFormat format = shape.lineStyle;
                // The index is grown to id + 1 so the shape can be stored at its id as an index.
                SheetImpl.this.cellIndex.ensureSize(format.id + 1);
                SheetImpl.this.cellIndex.set(format.id, shape);
                // maxSeq is raised for loaded ids so a later assignId can't hand out an id that is
                // already taken.
                if (format.id > SheetImpl.this.maxSeq) {
                    SheetImpl.this.maxSeq = format.id;
                }

                // Only default-format shapes go into the spatial merge index; unregister and the
                // move hooks apply the same test.
                if (shape.isDefaultFormat()) {
                    SheetImpl.this.mergeIndex.add((SpatialIndex.Entry) format.getEntry());
                }
            }

        }

        public void unregister(Shape shape) {
            if (shape.parent == SheetImpl.this.drawingsA.get()) {
                ShapeFormat format = shape.lineStyle;
                SheetImpl.this.cellIndex.set(format.id, null);
                if (shape.isDefaultFormat()) {
                    SheetImpl.this.mergeIndex.remove(format.getEntry());
                }
            }
        }

        public void beforeMove(Shape shape) {
            // The entry is pulled out before the move and put back in afterMove, so the spatial
            // index never holds a stale position.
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
                    SheetImpl.this.mergeIndex.add((SpatialIndex.Entry) format.getEntry());
                }
            }

        }

        public void refreshSheet() {
            SheetImpl.this.repaint();
        }

        public EditTarget newState() {
            EditTarget state = new EditTarget();
            state.init(SheetImpl.this.book);
            return state;
        }

        public ShapeModel createModel(DrawingContext context) {
            return new SheetShapeModel(SheetImpl.this, context);
        }

    }

    /**
     * Adds a change to a merged range unless the range already covers it.
     */
    public static class ChangeApplier {
        protected boolean applyChange(MergedRange owner, MergedRange.Change change) throws RangeException {
            // A change the range already covers is skipped to avoid duplicates. The method always
            // returns true, whether or not it added anything.
            if (!owner.covers(change.firstRow(), change.firstCol(), change.lastRow(), change.lastCol())) {
                owner.add(change);
            }
            return true;
        }
    }
}
