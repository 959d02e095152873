/*
 * Tracks a two-stage chart selection: a pending candidate, set by findAt, tryAccept or setPending,
 * is promoted to current by promote through commitChange or apply. The current item's handle boxes
 * are rebuilt into regions and pushed to the host's handle set, and the host then refreshes. flush
 * combines the old and new boxes so that both areas are pushed. Static helpers build small square
 * handle boxes around points, segments, polylines and rectangles.
 */
package com.selnotia.chart;

import com.selnotia.draw.Box;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.Polyline;
import com.selnotia.draw.Rect;
import com.selnotia.draw.RegionSet;
import com.selnotia.picture.PictureContext;
import com.selnotia.picture.PictureHelper;
import com.selnotia.picture.PictureListener;
import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.NestedArray;
import com.selnotia.util.XlsException;

public class HandleTracker extends AbstractCopyable implements PictureListener {
    /**
     * Set by setAnchor; findAt stores the probed point here.
     */
    public int anchorRow;
    public int anchorCol;
    private HandleHost host;
    private Selectable pending;
    private Selectable current;
    /**
     * The current item's value at promotion time, which commitChange compares by reference to
     * detect that nothing changed.
     */
    private Object currentValue;
    private RegionSet regions;
    /**
     * Scratch set used only inside flush, where it is cleared again.
     */
    private RegionSet scratchRegions;
    /**
     * Set to 1 by findAt when pendingOnly is set and to 0 otherwise; isEmpty and isAdded read it.
     */
    private short action;
    private boolean showHandles;
    private PictureHelper helper;
    /**
     * Shared two-slot buffer reused by every fillCoords call, so an array returned by getCoords is
     * overwritten by later calls.
     */
    private int[] coords;
    /**
     * The target kind and coordinates recorded by apply, which tryAccept compares against.
     */
    private int row;
    private int col;
    private short kind;
    
    protected HandleTracker(final HandleHost host) {
        this.coords = new int[2];
        this.host = host;
        this.regions = new RegionSet();
        this.scratchRegions = new RegionSet();
        this.showHandles = true;
    }
    
    @Override
    public Copyable2 createCopy(final CopyInfo copyInfo) {
        throw new UnsupportedOperationException("Need to implement this?");
    }
    
    @Override
    public void copyFrom(final Constraint constraint, final CopyInfo copyInfo) {
        throw new UnsupportedOperationException("Need to implement this?");
    }
    
    public void refreshCurrent() {
        this.setPending(this.current);
    }
    
    public boolean tryAccept(final Selectable selectable) {
        // A candidate is accepted only when its kind and both coordinates match the target; for
        // example, after apply(11, 2, 5), a kind-11 item that writes {2, 5} becomes pending.
        if (selectable.getKind() == this.kind) {
            this.fillCoords(selectable);
            if (this.coords[0] == this.row && this.coords[1] == this.col) {
                this.setPending(selectable);
                return true;
            }
        }
        return false;
    }
    
    public void reset() {
    }
    
    public void release() {
    }
    
    public void cancel(final boolean flushNow) {
        // Committing a null pending clears current, unless current and its value are already null.
        this.setPending(null);
        this.commitChange(flushNow);
    }
    
    public short getCurrentKind() {
        return this.hasCurrent() ? this.current.getKind() : 0;
    }
    
    public short kindAt(final int x, final int y, final boolean pendingOnly) {
        final short currentKind = this.getCurrentKind();
        boolean matches;
        // Regions are scanned only when current is kind 1 in pendingOnly mode, or kind 3 or 4
        // otherwise. The first region containing the point wins.
        if (pendingOnly) {
            matches = (currentKind == 1);
        }
        else {
            matches = (currentKind == 3 || currentKind == 4);
        }
        if (matches) {
            final int size = this.regions.count();
            for (short i = 0; i < size; ++i) {
                if (this.regions.get(i).contains(x, y)) {
                    return Util.toIndex(i);
                }
            }
        }
        return 0;
    }
    
    public boolean isPending() {
        return this.getCurrentKind() == 1;
    }
    
    public PictureContext getFrame() {
        return this.host.getContext();
    }
    
    public void finish() {
        // Exceptions from apply are discarded.
        try {
            this.apply((short)1, -1, -1, false);
        }
        catch (Throwable t) {}
    }
    
    public void apply(final short newKind, final int newRow, final int newCol, final boolean immediate) throws XlsException {
        switch (newKind) {
            // Kind 0 clears the selection; any other kind searches for a candidate.
            case 0: {
                this.cancel(false);
                break;
            }
            default: {
                this.kind = newKind;
                this.row = newRow;
                this.col = newCol;
                // This also clears pending, so only candidates offered during the frame's handle
                // call can match.
                this.setAnchor(0, 0, (short)0);
                this.getHostFrame().handle(null, this);
                // An immediate apply promotes whatever is pending, even null. Otherwise a missing
                // candidate throws DefaultErrorType.
                if (immediate) {
                    this.promote();
                    break;
                }
                if (!this.hasPending()) {
                    throw new DefaultErrorType();
                }
                this.commitChange(false);
                break;
            }
        }
    }
    
    public boolean isEmpty() {
        return this.action == 0;
    }
    
    public boolean hasSelection() {
        return this.getCurrentKind() > 0;
    }
    
    public void setAnchor(final int anchorRow, final int anchorCol, final short action) {
        this.anchorRow = anchorRow;
        this.anchorCol = anchorCol;
        this.action = action;
        this.pending = null;
    }
    
    public void setPending(final Selectable pending) {
        this.pending = pending;
    }
    
    void commitChange(final boolean flushNow) {
        // If the same object with the same value is pending, only the candidate is dropped and the
        // host is not told.
        if (this.current == this.pending && this.currentValue == this.getPendingValue()) {
            this.pending = null;
        }
        else {
            this.showHandles = true;
            this.promote();
            // flushNow pushes the old and new handle areas at once; otherwise the host is put in
            // mode 2.
            if (flushNow) {
                this.flush();
            }
            else {
                this.host.setMode(2);
            }
            this.host.commit();
        }
    }
    
    int getRow() {
        return this.row;
    }
    
    int getCol() {
        return this.col;
    }
    
    short getKind() {
        return this.kind;
    }
    
    public void setDirty(final boolean showHandles) {
        this.showHandles = showHandles;
        // On true, the handles are rebuilt and pushed. On false, the old boxes are pushed before
        // clearing, so their area is still handed to the host.
        if (showHandles) {
            this.rebuildAdded();
            this.applyRegions(this.regions);
        }
        else {
            this.applyRegions(this.regions);
            this.regions.clear();
        }
    }
    
    void drawSelection(final LayoutUtil layoutUtil) {
        if (this.hasCurrent()) {
            // With no current item, regions are left as they are.
            if (this.showHandles && this.current.hasRegions()) {
                this.rebuildAdded();
                final Rect bounds = this.getHostFrame().getBounds();
                layoutUtil.fillRect(this.regions, bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            }
            else {
                this.regions.clear();
            }
        }
    }
    
    Selectable getCurrent() {
        return this.current;
    }
    
    Object getCurrentValue() {
        return this.hasCurrent() ? this.current.getValue() : null;
    }
    
    int[] getCoords() {
        // Returns the shared buffer, which holds -1 in both slots when there is no current item.
        return this.fillCoords(this.current);
    }
    
    String getCurrentText() {
        return this.hasCurrent() ? this.current.getText() : null;
    }
    
    PictureHelper getHelper() {
        // Created lazily and then reused.
        if (this.helper == null) {
            this.helper = new PictureHelper(this);
        }
        return this.helper;
    }
    
    Object getPendingValue() {
        return this.hasPending() ? this.pending.getValue() : null;
    }
    
    short getPendingKind() {
        return this.hasPending() ? this.pending.getKind() : 0;
    }
    
    boolean isPair() {
        final short currentKind = this.getCurrentKind();
        final short pendingKind = this.getPendingKind();
        // Only three pairs count: 9 with 11, 10 with 12, and 4 with 22.
        return (currentKind == 9 && pendingKind == 11) || (currentKind == 10 && pendingKind == 12) || (currentKind == 4 && pendingKind == 22);
    }
    
    boolean isSingle() {
        final short currentKind = this.getCurrentKind();
        return currentKind == 4 || currentKind == 22;
    }
    
    boolean isAdded() {
        return this.action == 1;
    }
    
    void promote() {
        this.current = this.pending;
        this.currentValue = this.getPendingValue();
        this.pending = null;
    }
    
    void flush() {
        // Old boxes are saved before the rebuild and then merged with the new ones, so both the
        // old and new areas are pushed.
        this.scratchRegions.copyFrom(this.regions);
        this.rebuildAdded();
        this.scratchRegions.addAll(this.regions);
        this.applyRegions(this.scratchRegions);
        this.scratchRegions.clear();
    }
    
    public static void addMidHandle(final RegionSet regionSet, final Polyline polyline) {
        // Picks the vertex at count/2; for example, counts 4 and 5 both give index 2.
        final int middle = polyline.count / 2;
        addPointHandle(regionSet, polyline.xs[middle], polyline.ys[middle]);
    }
    
    /**
     * Needs at least two points. It adds both ends and the midpoint of the first segment, the last
     * point, the midpoint of the straight line from first to last point, and the middle vertex.
     */
    public static void addPolylineHandles(final RegionSet regionSet, final Polyline polyline) {
        final int startX = polyline.xs[0];
        final int startY = polyline.ys[0];
        addSegmentHandles(regionSet, startX, startY, polyline.xs[1], polyline.ys[1], true, true);
        final int endX = polyline.xs[polyline.count - 1];
        final int endY = polyline.ys[polyline.count - 1];
        addPointHandle(regionSet, endX, endY);
        addPointHandle(regionSet, startX + (endX - startX) / 2, startY + (endY - startY) / 2);
        addMidHandle(regionSet, polyline);
    }
    
    public static void addPolylineEnds(final RegionSet regionSet, final Polyline polyline) {
        int i = polyline.count;
        while (--i >= 0) {
            addPointHandle(regionSet, polyline.xs[i], polyline.ys[i]);
        }
    }
    
    static void addPointHandle(final RegionSet regionSet, final int x, final int y) {
        // The box is five units wide, starting two before the point; for example, x = 10 gives 8
        // to 13.
        final int left = x - 2;
        final int top = y - 2;
        regionSet.add(left, top, left + 5, top + 5);
    }
    
    static void addBoxHandles(final RegionSet regionSet, final Box box, final boolean withMiddle, final boolean withEnds) {
        addSegmentHandles(regionSet, box.x1, box.y1, box.x2, box.y2, withMiddle, withEnds);
    }
    
    static void addSegmentHandles(final RegionSet regionSet, final int x1, final int y1, final int x2, final int y2, final boolean withMiddle, final boolean withEnds) {
        if (withEnds) {
            addPointHandle(regionSet, x1, y1);
            addPointHandle(regionSet, x2, y2);
        }
        if (withMiddle) {
            // Integer division truncates the midpoint; for example, (0,0) to (7,3) gives (3,1).
            addPointHandle(regionSet, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
        }
    }
    
    static void addLineHandles(final RegionSet regionSet, final Polyline lineSegment, final boolean withMiddle, final boolean withEnds) {
        addSegmentHandles(regionSet, lineSegment.xs[0], lineSegment.ys[0], lineSegment.xs[1], lineSegment.ys[1], withMiddle, withEnds);
        // The first segment is always used; the last segment is added only when there are more
        // than two points.
        if (lineSegment.count > 2) {
            addSegmentHandles(regionSet, lineSegment.xs[lineSegment.count - 2], lineSegment.ys[lineSegment.count - 2], lineSegment.xs[lineSegment.count - 1], lineSegment.ys[lineSegment.count - 1], withMiddle, withEnds);
        }
    }
    
    static void addQuarterHandle(final RegionSet regionSet, final Polyline polyline) {
        // Picks the vertex a quarter of the way in; for example, count 10 gives index 2 and count
        // 3 gives index 0.
        final int index = polyline.count * 25 / 100;
        addPointHandle(regionSet, polyline.xs[index], polyline.ys[index]);
    }
    
    /**
     * Eight handles in total: four corners, the top and bottom middles, and the left and right
     * middles.
     */
    static void addRectHandles(final RegionSet regionSet, final Rect rect) {
        addCornerHandles(regionSet, rect);
        addEdgeMidHandles(regionSet, rect);
        addTopHandles(regionSet, rect);
    }
    
    static void addCenterHandle(final RegionSet regionSet, final Rect rect) {
        addPointHandle(regionSet, rect.centerX(), rect.centerY());
    }
    
    /**
     * Uses right-1 and bottom-1 so the handles sit on the last pixel inside the rectangle.
     */
    static void addCornerHandles(final RegionSet regionSet, final Rect rect) {
        final int left = rect.left;
        final int top = rect.top;
        final int right = rect.right - 1;
        final int bottom = rect.bottom - 1;
        addPointHandle(regionSet, left, top);
        addPointHandle(regionSet, right, top);
        addPointHandle(regionSet, left, bottom);
        addPointHandle(regionSet, right, bottom);
    }
    
    static void addEdgeMidHandles(final RegionSet regionSet, final Rect rect) {
        final int centerX = rect.centerX();
        addPointHandle(regionSet, centerX, rect.top);
        // bottom - 1 keeps the handle on the last row inside the rectangle.
        addPointHandle(regionSet, centerX, rect.bottom - 1);
    }
    
    static void addExpandedHandles(final RegionSet regionSet, final Rect rect) {
        final int margin = 3;
        // The caller's Rect is changed during the call and is restored by growing the same margin
        // back.
        rect.grow(-margin, -margin);
        addRectHandles(regionSet, rect);
        rect.grow(margin, margin);
    }
    
    static void addTopHandles(final RegionSet regionSet, final Rect rect) {
        final int centerY = rect.centerY();
        // Handles at the left edge and at right - 1, both at the vertical center.
        addPointHandle(regionSet, rect.left, centerY);
        addPointHandle(regionSet, rect.right - 1, centerY);
    }
    
    static void addAllHandles(final RegionSet regionSet, final NestedArray array) {
        int i = array.size();
        while (--i >= 0) {
            // Every element must be a Rect; each contributes one center handle.
            addCenterHandle(regionSet, (Rect)array.getOrNull(i));
        }
    }
    
    private int[] fillCoords(final Selectable selectable) {
        final int[] coords = this.coords;
        // Both slots are reset to -1 first, so a slot the selectable leaves alone reads as unset.
        coords[1] = -1;
        coords[0] = -1;
        if (selectable != null) {
            selectable.setCoords(this.coords);
        }
        return this.coords;
    }
    
    private Frame2 getHostFrame() {
        return this.host.getFrame();
    }
    
    private void rebuildAdded() {
        this.regions.clear();
        if (this.showHandles && this.hasCurrent()) {
            this.current.addRegions(this.regions);
        }
    }
    
    private void applyRegions(final RegionSet set) {
        // Nothing is pushed when the set is empty or the host is not ready.
        if (set.count() != 0 && this.host.isReady()) {
            this.host.handles.addRegions(set);
            this.host.refresh();
        }
    }
    
    private boolean hasCurrent() {
        return this.current != null;
    }
    
    private boolean hasPending() {
        return this.pending != null;
    }
    
    /**
     * The kind of the item at the point, or 0 over none; the item becomes the candidate.
     */
    short findAt(final int x, final int y, final boolean pendingOnly) {
        // setAnchor clears pending, so it must run before the found item is stored.
        this.setAnchor(x, y, pendingOnly ? (short)1 : (short)0);
        final Selectable found = this.host.getFrame().itemAt(x, y);
        this.setPending(found);
        return found != null ? found.getKind() : 0;
    }
    
    /**
     * Handles of a rectangle: at its corners (withEnds) and at the middles of its edges
     * (withMiddle).
     */
    static void addRegions(final RegionSet regionSet, final Rect rect, final boolean withMiddle, final boolean withEnds) {
        if (withEnds) {
            addCornerHandles(regionSet, rect);
        }
        // With both flags set, this gives the same eight handles as addRectHandles.
        if (withMiddle) {
            addEdgeMidHandles(regionSet, rect);
            addTopHandles(regionSet, rect);
        }
    }
}
