/*
 * Base renderer that paints a shape and its selection handles on a Painter. paint runs a fixed
 * sequence of fill, decorations, stroke and overlay between applyTransform and restoreTransform,
 * which keep saved transforms on a stack of reusable matrices; subclasses override the steps and
 * hooks. drawByStyle chooses how handles look from the editor's handle style, and each handle is
 * drawn by stamping one small outline at its point. drawTransformed draws a bare primitive,
 * borrowing a painter from the owner when none is given.
 */
package com.selnotia.picture;

import com.selnotia.draw.DirtyRect;
import com.selnotia.graphics.FillTile;
import com.selnotia.draw.TransformBase;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.DrawException;
import com.selnotia.util.NestedArray;

abstract class ShapeRenderer {
    /**
     * Stroke style, reloaded from the shape on each strokeShape.
     */
    LineSpec lineSpec;

    /**
     * Closed outline of one selection handle around the origin, x row then y row: nine points
     * spanning -3 to 3, with the first point equal to the last. drawShifted moves it in place and
     * back.
     */
    int[][] handleOffsets;

    ShapeContext owner;

    /**
     * Saved painter transforms, pushed by applyTransform and popped by restoreTransform.
     */
    MatrixPool matrixPool;
    private Pen fillPen;
    private DirtyRect bounds;
    /**
     * Created on the first applyTransform and reused; it holds the composed transform installed on
     * the painter.
     */
    TransformBase scratchMatrix;

    ShapeRenderer(ShapeContext _owner) {
        this.handleOffsets = new int[][] { { -1, 1, 3, 3, 1, -1, -3, -3, -1 }, { -3, -3, -1, 1, 3, 3, 1, -1, -3 } };
        this.bounds = new DirtyRect();
        this.fillPen = new Pen();
        this.lineSpec = new LineSpec();
        this.matrixPool = new MatrixPool();
        this.scratchMatrix = null;
        this.owner = _owner;
    }

    void paint(final Painter painter, final PaintContext context) {
        // When printing, a shape is drawn only if its bool property 959 is set.
        if (painter.isPrinting() && !context.getShape().getBoolProperty((short) 959)) {
            return;
        }
        // Fill, decorations, stroke and overlay run in this order under one transform, so the
        // outline lies over the fill and the overlay over both.
        this.applyTransform(painter, context.getTransform());
        this.fillShape(painter, context);
        this.drawDecorations(painter, context);
        this.strokeShape(painter, context);
        this.drawOverlay(painter, context);
        this.restoreTransform(painter);
    }

    void fillShape(final Painter painter, final PaintContext context) {
        // The fill pen is loaded from the shape each time, so one renderer can serve many shapes.
        this.fillPen.load(this.owner, context.getShape());
        painter.applyPen(this.fillPen);
        painter.fillPath(context.getPath(), context.getBounds());
    }

    /**
     * Hook run between fill and stroke; it does nothing here.
     */
    void drawDecorations(final Painter painter, final PaintContext context) {
    }

    void strokeShape(final Painter painter, final PaintContext context) {
        this.lineSpec.load(this.owner, context.getShape());
        painter.applyLineSpec(this.lineSpec);
        painter.strokePath(context.getPath(), context.getBounds());
    }

    /**
     * Hook drawn last; it does nothing here.
     */
    void drawOverlay(final Painter painter, final PaintContext context) {
    }

    /**
     * Hook that fills in the text rectangle; it does nothing here.
     */
    void computeLabelBounds(final Painter painter, final PaintContext context) {
    }

    void drawTransformed(final Painter painter, final int anchorX, final int anchorY, final int width, final int height, final short fillMode, final short geometry, final boolean composite, final TransformBase transform) {
        // When no painter is given, one is borrowed from the owner and handed back in the finally
        // block.
        final boolean ownsPainter = painter == null;
        Painter target = painter;
        if (ownsPainter) {
            target = this.owner.obtainPainter();
        }
        this.applyTransform(target, transform);
        final Painter draw = target;
        final int funcId = composite ? 4 : 1;
        try {
            draw.setLineMode(funcId, 1, 4);
            draw.beginDraw();
            // Negative sizes are normalised: anchorX 50 with width -20 gives x 30 and width 20.
            this.drawPrimitive(draw, geometry, Math.min(anchorX, anchorX + width), Math.min(anchorY, anchorY + height), Math.max(width, -width), Math.max(height, -height));
            draw.endDraw();
        }
        finally {
            // The transform is restored and a borrowed painter released even when drawing throws.
            this.restoreTransform(target);
            if (ownsPainter) {
                this.owner.releasePainter(target);
            }
        }
    }

    void drawPrimitive(final Painter painter, final short geometry, final int x, final int y, final int width, final int height) {
        painter.drawRect(x, y, width, height);
    }

    void drawByStyle(final Painter painter, final PaintContext context) {
        // Handles are drawn only for a selected shape whose handles are not hidden.
        if (!context.isSelected()) {
            return;
        }
        if (context.isHandleHidden()) {
            return;
        }
        // Styles 1, 2 and 4 all reach drawDefault here unless a subclass overrides them. Style 5
        // loads the shape's style before the composite. Other styles draw the composite without
        // loading when the shape has text, and plain handles otherwise.
        final int handleStyle = context.getView().editor.getSelection().getHandleStyle();
        switch (handleStyle) {
            case 1: {
                this.drawTypeOne(painter, context);
                break;
            }
            case 2: {
                this.drawTypeTwo(painter, context);
                break;
            }
            case 4: {
                this.drawTypeFour(painter, context);
                break;
            }
            case 5: {
                this.drawComposite(painter, context, true);
                break;
            }
            default: {
                if (context.getShape().hasText()) {
                    this.drawComposite(painter, context, false);
                    break;
                }
                this.drawDefault(painter, context);
                break;
            }
        }
    }

    /**
     * Places the eight resize handles clockwise from top-centre at 1 to top-left at 8, and the
     * rotate handle 18 units above top-centre. Handle 0 is not set here.
     */
    void placeHandles(final PaintContext context) {
        final DirtyRect shapeBounds = context.computeBounds(this.bounds);
        final int midX = shapeBounds.left + shapeBounds.getWidth() / 2;
        final int midY = shapeBounds.top + shapeBounds.getHeight() / 2;
        context.getHandles()[8].setLocation(shapeBounds.left, shapeBounds.top);
        context.getHandles()[1].setLocation(midX, shapeBounds.top);
        context.getHandles()[2].setLocation(shapeBounds.right, shapeBounds.top);
        context.getHandles()[7].setLocation(shapeBounds.left, midY);
        context.getHandles()[3].setLocation(shapeBounds.right, midY);
        context.getHandles()[6].setLocation(shapeBounds.left, shapeBounds.bottom);
        context.getHandles()[5].setLocation(midX, shapeBounds.bottom);
        context.getHandles()[4].setLocation(shapeBounds.right, shapeBounds.bottom);
        context.getRotateHandle().setLocation(midX, shapeBounds.top - 18);
    }

    // Moves the shared handle outline in place; the offsets argument itself is not read.
    final void shiftOffsets(final int[][] offsets, final int dx, final int dy) {
        for (int i = 0; i < this.handleOffsets[0].length; ++i) {
            this.handleOffsets[0][i] += dx;
        }
        for (int i = 0; i < this.handleOffsets[1].length; ++i) {
            this.handleOffsets[1][i] += dy;
        }
    }

    /**
     * drawAt passes handleOffsets, so the array that shiftOffsets moves is the one filled and
     * outlined. It is shifted back afterwards because every handle shares it.
     */
    final void drawShifted(final Painter painter, final int[][] offsets, final int dx, final int dy) {
        this.shiftOffsets(offsets, dx, dy);
        painter.fillPolygon(offsets[0], offsets[1], offsets[0].length);
        painter.drawPolyline(offsets[0], offsets[1], offsets[0].length);
        this.shiftOffsets(offsets, -dx, -dy);
    }

    final void drawAt(final Painter painter, final int x, final int y) {
        this.drawShifted(painter, this.handleOffsets, x, y);
    }

    void drawDefault(final Painter painter, final PaintContext context) {
        // A context already under its transform is not transformed again; the restore below uses
        // the same test so pushes and pops stay paired.
        if (!context.isTransformed()) {
            this.applyTransform(painter, context.getTransform());
        }
        painter.setLineMode(1, 1, 4);
        painter.setFillMode(1, 5, 4);
        this.drawHandles(painter, context, context.getBounds());
        if (!context.isTransformed()) {
            this.restoreTransform(painter);
        }
    }

    /**
     * Corners always get handles, and side midpoints only when that side exceeds 22 units. A 40 by
     * 20 box gets the four corners plus the top and bottom middles, but no left or right middles.
     */
    void drawHandles(final Painter painter, final PaintContext context, final DirtyRect coords) {
        final int hMinX = coords.left;
        final int hMaxX = coords.right;
        final int hMinY = coords.top;
        final int hMaxY = coords.bottom;
        this.drawAt(painter, hMinX, hMinY);
        this.drawAt(painter, hMaxX, hMinY);
        this.drawAt(painter, hMinX, hMaxY);
        this.drawAt(painter, hMaxX, hMaxY);
        if (this.isTall(coords)) {
            final int hMidY = coords.top + coords.getHeight() / 2;
            this.drawAt(painter, hMinX, hMidY);
            this.drawAt(painter, hMaxX, hMidY);
        }
        if (this.isWide(coords)) {
            final int hMidX = coords.left + coords.getWidth() / 2;
            this.drawAt(painter, hMidX, hMinY);
            this.drawAt(painter, hMidX, hMaxY);
        }
    }

    void drawTypeOne(final Painter painter, final PaintContext context) {
        this.drawDefault(painter, context);
    }

    void drawTypeTwo(final Painter painter, final PaintContext context) {
        this.drawDefault(painter, context);
    }

    void drawTypeFour(final Painter painter, final PaintContext context) {
        this.drawDefault(painter, context);
    }

    void drawComposite(final Painter painter, final PaintContext context, final boolean loadFillColor) {
        if (!context.isTransformed()) {
            this.applyTransform(painter, context.getTransform());
        }
        try {
            if (loadFillColor) {
                this.owner.styleLoader.loadStyle(context.getShape(), (short)0);
            }
            // Each tile is filled at its offset by translating there and back again.
            final FillTile[] tiles = context.tiles;
            if (tiles != null) {
                final byte funcId = (byte)(loadFillColor ? 14 : 4);
                painter.resetFill();
                painter.setFillMode(funcId, 1, 0);
                for (int i = 0; i < tiles.length; ++i) {
                    final FillTile tile = tiles[i];
                    painter.translate(tile.offsetX, tile.offsetY);
                    painter.fillRect(0, 0, tile.width, tile.height);
                    painter.translate(-tile.offsetX, -tile.offsetY);
                }
            }
            painter.setLineMode(1, 1, 4);
            painter.setFillMode(1, 5, 4);
            // Handles follow the bounds the context computes here, not getBounds as in
            // drawDefault.
            final DirtyRect coords = context.computeBounds(this.bounds);
            this.drawHandles(painter, context, coords);
        }
        catch (DrawException unused) {
            if (!context.isTransformed()) {
                this.restoreTransform(painter);
            }
            return;
        }
        if (!context.isTransformed()) {
            this.restoreTransform(painter);
        }
    }

    final boolean isTall(final DirtyRect coords) {
        // The test is strict, so a height of exactly 22 gets no side midpoints.
        return coords.getHeight() > 22;
    }

    final boolean isWide(final DirtyRect coords) {
        return coords.getWidth() > 22;
    }

    protected void applyTransform(final Painter painter, final TransformBase matrix) {
        // scratchMatrix is created once from the owner's matrix factory.
        if (this.scratchMatrix == null) {
            this.scratchMatrix = this.owner.getMatrixFactory().createMatrix();
        }
        // A null matrix changes nothing and pushes nothing.
        if (matrix != null) {
            final TransformBase oldMatrix = painter.getTransform();
            // The old transform is pushed before scratchMatrix is overwritten, so restoreTransform
            // can put it back. The concatenation applies matrix inside the current frame.
            this.matrixPool.push(oldMatrix);
            this.scratchMatrix.setTransform(oldMatrix);
            this.scratchMatrix.concatenate(matrix);
            painter.setTransform(this.scratchMatrix);
        }
    }

    protected void restoreTransform(final Painter painter) {
        // Pops the most recent push; with an empty pool pop returns null and the painter's
        // transform is left as it is.
        final TransformBase matrix = (TransformBase)this.matrixPool.pop();
        if (matrix != null) {
            painter.setTransform(matrix);
        }
    }

    // Stack of saved transforms that reuses its matrix instances.
    private class MatrixPool extends NestedArray
    {
        /**
         * Depth of the stack; slots at and above it are kept for reuse by later pushes.
         */
        private int top;

        public MatrixPool() {
            super(TransformBase.class);
            this.top = 0;
        }

        @Override
        public Copyable newInstance(final CopyInfo info) {
            return new MatrixPool();
        }

        @Override
        public void copyFrom(final Constraint source, final CopyInfo mapInfo) {
            super.copyFrom(source, mapInfo);
            // The copy takes over the stack depth.
            this.top = ((MatrixPool)source).top;
        }

        public Object pop() {
            if (this.top == 0) {
                return null;
            }
            // The returned matrix stays owned by the pool and is overwritten by the next push at
            // this depth.
            return this.elements[--this.top];
        }

        public void push(final Object source) {
            final TransformBase src = (TransformBase)source;
            // Storage grows to hold one more entry, and a slot that has never held a matrix gets a
            // new one from the owner's factory.
            this.ensureCapacity(this.top + 1, false);
            TransformBase matrix = (TransformBase)this.elements[this.top];
            if (matrix == null) {
                this.elements[this.top] = matrix = ShapeRenderer.this.owner.getMatrixFactory().createMatrix();
            }
            ++this.top;
            // The values of src are set into the pooled matrix, and the src reference itself is
            // not kept.
            matrix.setTransform(src);
        }
    }
}
