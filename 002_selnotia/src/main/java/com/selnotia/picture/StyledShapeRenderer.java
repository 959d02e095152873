package com.selnotia.picture;

import com.selnotia.biff.ShapeProps;
import com.selnotia.draw.CellOffset;
import com.selnotia.draw.DirtyRect;
import com.selnotia.math.Geometry;

/**
 * Adds per-kind drawing: kind 2 draws line ends and only two handles, and kinds 0, 1 and 3 get
 * label areas.
 */
public class StyledShapeRenderer extends ShapeRenderer {
    private LineEndRenderer lineEndRenderer;

    public StyledShapeRenderer(final ShapeContext _owner) {
        super(_owner);
    }

    @Override
    void strokeShape(final Painter painter, final PaintContext protocol) {
        final int type = protocol.getShape().kind;
        switch (type) {
            case 2: {
                // Kind 2 has no stroke step.
                return;
            }
            default: {
                super.strokeShape(painter, protocol);
            }
        }
    }

    @Override
    void fillShape(final Painter painter, final PaintContext protocol) {
        final int fillIdcode = protocol.getShape().kind;
        switch (fillIdcode) {
            case 2: {
                this.fillStyle.load(this.owner, protocol.getShape());
                // Heads are drawn first. Their offsets then move the path's start and size, so the
                // stroke stops under each head.
                if (!this.fillStyle.isHidden() && this.fillStyle.hasArrowHeads()) {
                    final DirtyRect rect = protocol.getBounds();
                    int ph = 0;
                    int pv = 0;
                    int pw = rect.getWidth();
                    int pk = rect.getHeight();
                    final LineEndRenderer ler = this.getLineEndRenderer();
                    ler.drawEnds(painter, this.fillStyle, rect.left, rect.top, rect.right, rect.bottom);
                    final CellOffset off0 = ler.getStartArrow();
                    final CellOffset off1 = ler.commit();
                    final ShapeBase path = protocol.getPath();
                    // Path bounds start at 0,0. They are put back to 0, 0, width, height after
                    // stroking, so later calls see the path unchanged.
                    path.setBounds(ph + off0.row, pv + off0.column, pw + off1.row, pk + off1.column);
                    painter.applyLineSpec(this.fillStyle);
                    painter.strokePath(path, rect);
                    path.setBounds(ph, pv, pw, pk);
                    break;
                }
                painter.applyLineSpec(this.fillStyle);
                painter.strokePath(protocol.getPath(), protocol.getBounds());
                break;
            }
        }
        // Runs for every kind, after the kind-2 handling.
        super.fillShape(painter, protocol);
    }

    @Override
    void drawOverlay(final Painter painter, final PaintContext protocol) {
        if (protocol.getShape().hasText()) {
            // Properties are synced from the shape first, so the text renderer sees current
            // values.
            protocol.getShape().props.syncFrom(protocol.getShape());
            protocol.getView().getTextRenderer().drawText(painter, protocol.getShape().props, protocol.textBounds);
        }
    }

    @Override
    void drawPrimitive(final Painter painter, final short geometry, final int x, final int y, final int width, final int height) {
        switch (geometry) {
            case 1: {
                painter.drawEllipse(x, y, width, height);
                break;
            }
            case 2: {
                // drawTransformed has already made width and height non-negative, so the line runs
                // down and to the right.
                painter.drawLine(x, y, x + width, y + height);
                break;
            }
            default: {
                super.drawPrimitive(painter, geometry, x, y, width, height);
            }
        }
    }

    @Override
    void drawHandles(final Painter painter, final PaintContext protocol, final DirtyRect coords) {
        final int geometry = protocol.getShape().kind;
        switch (geometry) {
            case 2: {
                // Only the two end handles, at opposite corners.
                this.drawAt(painter, coords.left, coords.top);
                this.drawAt(painter, coords.right, coords.bottom);
                break;
            }
            default: {
                super.drawHandles(painter, protocol, coords);
                break;
            }
        }
    }

    @Override
    void computeLabelBounds(final Painter painter, final PaintContext protocol) {
        final DrawObject obj = protocol.getShape();
        // Kinds other than 0, 1 and 3 keep whatever rectangle textBounds already holds.
        final DirtyRect rect = protocol.textBounds;
        switch (obj.kind) {
            case 0:
            case 3: {
                rect.setFrom(protocol.getBounds());
                break;
            }
            case 1: {
                final DirtyRect bounds = protocol.getBounds();
                final int halfX = bounds.getWidth() / 2;
                final int halfY = bounds.getHeight() / 2;
                final int centX = bounds.left + halfX;
                final int centY = bounds.top + halfY;
                // Largest rectangle inside the ellipse: each half axis times cos or sin 45°, about
                // 0.707. A width of 100 gives dx 35.
                final int dx = (int)(Geometry.scaleByCos(halfX, 45.0) + 0.5);
                final int dy = (int)(Geometry.scaleBySin(halfY, 45.0) + 0.5);
                rect.left = centX - dx;
                rect.right = centX + dx;
                rect.top = centY - dy;
                rect.bottom = centY + dy;
                break;
            }
        }
        // Dividing by 635 turns EMUs into twips, then halves for the inset, with a minimum of 1.
        // For example, 12700 gives 10 twips, which is under one unit at 96 and zoom 100, so the
        // inset is 1.
        final int weight = Math.max(1, (int)this.toUnits(painter, obj.getIntProperty((short)459) / 635 / 2));
        rect.inflate(-weight, -weight);
        final ShapeProps p = obj.props;
        // With property 188 set, margins are fixed: 2 units top and bottom for orientations 2 and
        // 3, otherwise a sixth of the line height at the sides.
        if (obj.getBoolProperty((short)188)) {
            painter.applyAlignment(p.getTextBox().getAlignment(0));
            final int halfSpace = painter.getLineHeight() / 6;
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
            // Otherwise margins come from properties 129 to 132, converted from EMUs to twips and
            // then to pixels.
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
