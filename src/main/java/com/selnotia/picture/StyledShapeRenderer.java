/*
 * Specialises the base renderer by shape kind. Kind 2 skips filling, strokes with end markers
 * through a LineEndRenderer made on first use, and shows handles only at its two ends. Text is
 * drawn as an overlay from the shape's synced properties. computeLabelBounds derives the text
 * rectangle from the bounds, the line width, and either fixed insets or the shape's margin
 * properties. drawPrimitive maps geometry codes to an ellipse, a line or a rectangle.
 */
package com.selnotia.picture;

import com.selnotia.biff.ShapeProps;
import com.selnotia.draw.CellOffset;
import com.selnotia.draw.DirtyRect;
import com.selnotia.math.Geometry;
import com.selnotia.shape.Shape;

public class StyledShapeRenderer extends ShapeRenderer {
    /**
     * Created the first time an arrowed line is drawn, then reused.
     */
    private LineEndRenderer lineEndRenderer;

    public StyledShapeRenderer(final ShapeContext _owner) {
        super(_owner);
    }

    @Override
    void fillShape(final Painter painter, final PaintContext context) {
        final int type = context.getShape().kind;
        switch (type) {
            case 2: {
                // Kind 2 has no fill step.
                return;
            }
            default: {
                super.fillShape(painter, context);
            }
        }
    }

    @Override
    void strokeShape(final Painter painter, final PaintContext context) {
        final int kind = context.getShape().kind;
        switch (kind) {
            case 2: {
                this.lineSpec.load(this.owner, context.getShape());
                // Only a visible line with arrow heads takes the trimmed path.
                if (!this.lineSpec.isHidden() && this.lineSpec.hasArrowHeads()) {
                    final DirtyRect rect = context.getBounds();
                    int x = 0;
                    int y = 0;
                    int width = rect.getWidth();
                    int height = rect.getHeight();
                    final LineEndRenderer ler = this.getLineEndRenderer();
                    // Heads go at the top-left and bottom-right corners of the bounds, so a kind 2
                    // line runs from (left, top) to (right, bottom).
                    ler.drawEnds(painter, this.lineSpec, rect.left, rect.top, rect.right, rect.bottom);
                    final CellOffset startOffset = ler.getStartArrow();
                    final CellOffset endOffset = ler.commit();
                    final ShapeBase path = context.getPath();
                    // The path is shifted and resized by the offsets drawEnds left, so the stroke
                    // stops at the backs of the heads. Its bounds are then set back to the local
                    // (0, 0, width, height) because the path belongs to the context.
                    path.setBounds(x + startOffset.row, y + startOffset.column, width + endOffset.row, height + endOffset.column);
                    painter.applyLineSpec(this.lineSpec);
                    painter.strokePath(path, rect);
                    path.setBounds(x, y, width, height);
                    break;
                }
                painter.applyLineSpec(this.lineSpec);
                painter.strokePath(context.getPath(), context.getBounds());
                break;
            }
        }
        super.strokeShape(painter, context);
    }

    @Override
    void drawOverlay(final Painter painter, final PaintContext context) {
        if (context.getShape().hasText()) {
            // Text properties are synced from the shape before drawing, so the text uses current
            // values.
            context.getShape().props.syncFrom(context.getShape());
            context.getView().getTextRenderer().drawText(painter, context.getShape().props, context.textBounds);
        }
    }

    @Override
    void drawPrimitive(final Painter painter, final short geometry, final int x, final int y, final int width, final int height) {
        // Keyed by geometry, not kind: 1 is an ellipse, 2 a diagonal line across the box, and
        // anything else the base rectangle.
        switch (geometry) {
            case 1: {
                painter.drawEllipse(x, y, width, height);
                break;
            }
            case 2: {
                painter.drawLine(x, y, x + width, y + height);
                break;
            }
            default: {
                super.drawPrimitive(painter, geometry, x, y, width, height);
            }
        }
    }

    @Override
    void drawHandles(final Painter painter, final PaintContext context, final DirtyRect coords) {
        final int kind = context.getShape().kind;
        switch (kind) {
            // A line gets handles only at its two ends.
            case 2: {
                this.drawAt(painter, coords.left, coords.top);
                this.drawAt(painter, coords.right, coords.bottom);
                break;
            }
            default: {
                super.drawHandles(painter, context, coords);
                break;
            }
        }
    }

    @Override
    void computeLabelBounds(final Painter painter, final PaintContext context) {
        final DrawObject obj = context.getShape();
        final DirtyRect rect = context.textBounds;
        // Kinds 0 and 3 use the whole bounds. Kind 1 uses a rectangle centred in the ellipse, with
        // its half sizes scaled through Geometry at 45 degrees. Other kinds keep the rectangle as
        // it was.
        switch (obj.kind) {
            case 0:
            case 3: {
                rect.setFrom(context.getBounds());
                break;
            }
            case 1: {
                final DirtyRect bounds = context.getBounds();
                final int halfX = bounds.getWidth() / 2;
                final int halfY = bounds.getHeight() / 2;
                final int centX = bounds.left + halfX;
                final int centY = bounds.top + halfY;
                final int dx = (int)(Geometry.scaleByCos(halfX, 45.0) + 0.5);
                final int dy = (int)(Geometry.scaleBySin(halfY, 45.0) + 0.5);
                rect.left = centX - dx;
                rect.right = centX + dx;
                rect.top = centY - dy;
                rect.bottom = centY + dy;
                break;
            }
        }
        // The inset is half the line width, divided by 635 before scaling and at least 1.
        // LINE_WIDTH 12700 gives 20, then 10, which at resolution 96 and zoom 100 is 0.67, so the
        // inset is 1.
        final int weight = Math.max(1, (int)this.toUnits(painter, obj.getIntProperty(Shape.LINE_WIDTH) / 635 / 2));
        rect.inflate(-weight, -weight);
        final ShapeProps p = obj.props;
        // With property 188 set, the painter takes the text box's alignment and fixed insets
        // apply; otherwise each side's margin comes from properties 129 to 132.
        if (obj.getBoolProperty((short)188)) {
            painter.applyAlignment(p.getTextBox().getAlignment(0));
            // Line height 18 gives halfSpace 3, so the left edge moves in by 3 and the right edge
            // by 2.
            final int halfSpace = painter.getLineHeight() / 6;
            // Orientations 2 and 3 trim 2 units at top and bottom; all others trim left and right.
            switch (p.getTextBox().getOrientation()) {
                case 2: {
                    rect.top += 2;
                    rect.bottom -= 2;
                    break;
                }
                case 3: {
                    rect.top += 2;
                    rect.bottom -= 2;
                    break;
                }
                default: {
                    rect.left += halfSpace;
                    rect.right -= halfSpace - 1;
                    break;
                }
            }
        }
        else {
            // Each margin is divided by 635 and converted to pixels on its own axis.
            final int left = obj.getIntProperty((short)129) / 635;
            rect.left += painter.toPixelsX(left);
            final int top = obj.getIntProperty((short)130) / 635;
            rect.top += painter.toPixelsY(top);
            final int right = obj.getIntProperty((short)131) / 635;
            rect.right -= painter.toPixelsX(right);
            final int bottom = obj.getIntProperty((short)132) / 635;
            rect.bottom -= painter.toPixelsY(bottom);
        }
    }

    private LineEndRenderer getLineEndRenderer() {
        if (this.lineEndRenderer == null) {
            this.lineEndRenderer = new LineEndRenderer();
        }
        return this.lineEndRenderer;
    }

    // Scales a size by the painter's resolution and zoom.
    private double toUnits(final Painter painter, final int twips) {
        return (double)twips * painter.getResolution() * painter.getZoom() / 144000.0;
    }
}
