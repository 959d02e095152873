/*
 * Draws the markers at the two ends of a line and reports how far the line must be pulled back to
 * meet them. drawEnds picks a helper for each end type. Each helper builds its shape in a local
 * frame with the tip at the pivot, draws it under a rotation about the tip by the line's angle,
 * then restores the painter's transform. Arrows and thick open ends record an offset through
 * drawEndCap, which callers read with getStartArrow and commit after drawEnds. The path, the
 * matrices and the offsets are shared between calls, so one instance draws one line at a time.
 */
package com.selnotia.picture;

import com.selnotia.device.PrintSurface;
import com.selnotia.draw.CellOffset;
import com.selnotia.draw.Polyline;
import com.selnotia.draw.TransformBase;
import com.selnotia.math.DoubleCodec;
import com.selnotia.math.Geometry;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class LineEndRenderer extends AbstractArray {
    /**
     * Offset left at the start end by the last drawEnds: zero unless a head or a thick open end
     * pulled the line back, and then that shift turned into the line's direction.
     */
    private CellOffset startArrow;
    private Polyline path;
    private CellOffset endArrow;
    /**
     * Rotation about a pivot, rebuilt by every rotateAt; it is also used about the origin to turn
     * an end offset into the line's direction.
     */
    private TransformBase rotationMatrix;
    /**
     * Scratch matrix holding the saved transform composed with rotationMatrix; it is installed on
     * the painter while a head is drawn.
     */
    private TransformBase matrixBuffer;
    /**
     * Transform the painter had before drawInRotatedFrame; it is non-null only between that call
     * and restoreMatrix.
     */
    private TransformBase savedTransform;
    /**
     * Working copy of a line style for the open end, so changing its markers leaves the caller's
     * style untouched.
     */
    private LineSpec lineSpec;

    public LineEndRenderer() {
        this.path = new Polyline();
        this.startArrow = new CellOffset();
        this.endArrow = new CellOffset();
        this.lineSpec = new LineSpec();
    }

    @Override
    public Copyable2 newInstance(final CopyInfo copyInfo) {
        return new LineEndRenderer();
    }

    @Override
    public void copy(final Constraint source, final CopyInfo copyInfo) {
        // Only the working line style is copied; offsets, path and matrices are rebuilt on each
        // draw.
        this.lineSpec.copyFrom(((LineEndRenderer) source).lineSpec);
    }

    public CellOffset getStartArrow() {
        return this.startArrow;
    }

    /**
     * Returns the end-side offset of the last drawEnds, the counterpart of getStartArrow.
     */
    public CellOffset commit() {
        return this.endArrow;
    }

    public void drawEnds(final Painter painter, final LineSpec style, final int startX, final int startY, final int endX, final int endY) {
        // Both offsets are reset first, so an end whose type is 0 or outside 1..5 draws nothing
        // and reports no offset.
        this.startArrow.set(0, 0);
        this.endArrow.set(0, 0);
        // Types: 1 triangle, 2 notched arrow, 3 diamond, 4 ellipse, 5 open V. Each helper takes
        // the tip first and the opposite end second.
        switch (style.getStartArrowType()) {
            case 1: {
                this.drawArrow(painter, style, startX, startY, endX, endY, true, false);
                break;
            }
            case 2: {
                this.drawArrow(painter, style, startX, startY, endX, endY, true, true);
                break;
            }
            case 3: {
                this.drawDiamondEnd(painter, style, startX, startY, endX, endY, true);
                break;
            }
            case 4: {
                this.drawCircleEnd(painter, style, startX, startY, endX, endY, true);
                break;
            }
            case 5: {
                this.drawOpenEnd(painter, style, startX, startY, endX, endY, true);
                break;
            }
        }
        // The same types for the far end, with the points swapped so the tip is the line's end.
        switch (style.getEndArrowType()) {
            case 1: {
                this.drawArrow(painter, style, endX, endY, startX, startY, false, false);
                break;
            }
            case 2: {
                this.drawArrow(painter, style, endX, endY, startX, startY, false, true);
                break;
            }
            case 3: {
                this.drawDiamondEnd(painter, style, endX, endY, startX, startY, false);
                break;
            }
            case 4: {
                this.drawCircleEnd(painter, style, endX, endY, startX, startY, false);
                break;
            }
            case 5: {
                this.drawOpenEnd(painter, style, endX, endY, startX, startY, false);
                break;
            }
        }
    }

    /**
     * The head is built pointing along +x from the tip, then drawn in a frame rotated about the
     * tip. Without the notch the back point sits at the full length, which gives a triangle. With
     * it the back point is pulled in to half the length plus one: length 12 gives 7.
     */
    private void drawArrow(final Painter painter, final LineSpec style, final int endX, final int endY, final int startX, final int startY, final boolean atStart, final boolean fillHead) {
        final int arrowLength = this.measureLength(painter, style, atStart, true);
        final int arrowWidth = this.measureWidth(painter, style, atStart, true);
        final double angle = Geometry.angle(startX, startY, endX, endY);
        final int halfLen = arrowLength / 2;
        final int halfWidth = arrowWidth / 2;
        final int insertX = fillHead ? (halfLen + 1) : arrowLength;
        // path is shared by all heads, so it is emptied before each one.
        this.path.count = 0;
        this.path.addPoint(endX, endY);
        this.path.addPoint(endX + arrowLength, endY - halfWidth);
        this.path.addPoint(endX + insertX, endY);
        this.path.addPoint(endX + arrowLength, endY + halfWidth);
        this.drawInRotatedFrame(painter, angle, endX, endY);
        painter.setFillColor(style.getColor().getRGB());
        painter.setLineColor(style.getColor().getRGB());
        painter.fillPolyline(this.path);
        // The transform is restored before drawEndCap, which works in plain coordinates; the line
        // is then pulled back to the head's back point, insertX.
        this.restoreMatrix(painter);
        this.drawEndCap(painter, angle, insertX, atStart);
    }

    private void drawOpenEnd(final Painter painter, final LineSpec style, final int startX, final int startY, final int oppositeX, final int oppositeY, final boolean atStart) {
        final int width = this.measureLength(painter, style, atStart, false);
        final int height = this.measureWidth(painter, style, atStart, false);
        // Same angle convention as the other helpers: from the opposite end towards the tip.
        final double angle = Geometry.angle(oppositeX, oppositeY, startX, startY);
        final int halfHeight = height / 2;
        final int topX = startX + width;
        final int topY = startY - halfHeight;
        final int bottomY = startY + halfHeight;
        int shiftX = 0;
        final int lineWidth = (int)this.toUnits(painter, style.getWeight());
        // For a line heavier than one unit the V moves back along its axis so the thick stroke's
        // point stays at the tip; lineWidth 4 with an edge sine of 0.5 gives shiftX = (int)(4 /
        // 0.5 / 2 + 0.5) = 4.
        if (lineWidth > 1) {
            final double edgeAngle = Geometry.angle(startX, startY, topX, topY);
            final double edgeSine = DoubleCodec.sinDegrees(edgeAngle);
            shiftX = (int)(lineWidth / edgeSine / 2.0 + 0.5);
        }
        final int pathX = startX + shiftX;
        final int rightX = pathX + width;
        this.path.count = 0;
        this.path.addPoint(rightX, topY);
        this.path.addPoint(pathX, startY);
        this.path.addPoint(rightX, bottomY);
        // The pivot is the unshifted tip, so the rotation keeps the V on the line.
        this.drawInRotatedFrame(painter, angle, pathX - shiftX, startY);
        // The working copy drops both markers so the V draws no heads of its own, and sets
        // lineStyle 1 for the arms.
        this.lineSpec.copyFrom(style);
        this.lineSpec.startMarker = 0;
        this.lineSpec.endMarker = 0;
        this.lineSpec.lineStyle = 1;
        painter.applyLineSpec(this.lineSpec);
        painter.drawPolyline(this.path.xs, this.path.ys, this.path.count);
        this.restoreMatrix(painter);
        // The line is pulled back only by shiftX, so a thin open end leaves it reaching the tip.
        this.drawEndCap(painter, angle, shiftX, atStart);
    }

    private void drawCircleEnd(final Painter painter, final LineSpec style, final int endX, final int endY, final int startX, final int startY, final boolean atStart) {
        // OR with 1 makes both sizes odd so the ellipse is centred on the tip: 10 becomes 11, half
        // 5, spanning endX - 5 to endX + 5. No end cap follows, so the line still runs to the
        // centre.
        final int diameter = this.measureLength(painter, style, atStart, true) | 0x1;
        final int heightUnits = this.measureWidth(painter, style, atStart, true) | 0x1;
        final double angle = Geometry.angle(startX, startY, endX, endY);
        final int halfDiameter = diameter / 2;
        final int halfHeight = heightUnits / 2;
        this.drawInRotatedFrame(painter, angle, endX, endY);
        painter.setFillColor(style.getColor().getRGB());
        painter.setLineColor(style.getColor().getRGB());
        painter.fillArc(endX - halfDiameter, endY - halfHeight, diameter, heightUnits, 0, 360);
        this.restoreMatrix(painter);
    }

    private void drawDiamondEnd(final Painter painter, final LineSpec style, final int endX, final int endY, final int startX, final int startY, final boolean atStart) {
        // Sizes are made odd as for the ellipse, so the diamond's four points sit evenly around
        // the tip.
        final int diameter = this.measureLength(painter, style, atStart, true) | 0x1;
        final int heightUnits = this.measureWidth(painter, style, atStart, true) | 0x1;
        final double angle = Geometry.angle(startX, startY, endX, endY);
        final int halfDiameter = diameter / 2;
        final int halfHeight = heightUnits / 2;
        this.path.count = 0;
        this.path.addPoint(endX - halfDiameter, endY);
        this.path.addPoint(endX, endY - halfHeight);
        this.path.addPoint(endX + halfDiameter, endY);
        this.path.addPoint(endX, endY + halfHeight);
        this.drawInRotatedFrame(painter, angle, endX, endY);
        painter.setFillColor(style.getColor().getRGB());
        painter.setLineColor(style.getColor().getRGB());
        painter.fillPolyline(this.path);
        this.restoreMatrix(painter);
    }

    /**
     * Turns shiftX along the head's axis into an offset in the painter's frame, (shiftX, 0)
     * rotated by angle about the origin, and stores it on the side being drawn. A shift of zero or
     * less leaves the zero that drawEnds set.
     */
    private void drawEndCap(final Painter painter, final double angle, final int shiftX, final boolean atStart) {
        if (shiftX > 0) {
            final CellOffset offset = atStart ? this.startArrow : this.endArrow;
            offset.set(shiftX, 0);
            this.rotateAt(painter, angle, 0, 0);
            this.rotationMatrix.transformPoint(offset);
        }
    }

    private void ensureMatrices(final Painter painter) {
        // Both matrices come from the painter's device on first use; checking one covers both
        // because they are created together.
        if (this.matrixBuffer == null) {
            final PrintSurface printer = painter.getDevice();
            this.matrixBuffer = printer.createMatrix();
            this.rotationMatrix = printer.createMatrix();
        }
    }

    /**
     * Saves the painter's transform, composes a rotation about (px, py) onto it and installs the
     * result. Each call must be matched by restoreMatrix before the next one, since savedTransform
     * holds only one level.
     */
    private void drawInRotatedFrame(final Painter painter, final double angle, final int px, final int py) {
        this.ensureMatrices(painter);
        this.savedTransform = painter.getTransform();
        this.rotateAt(painter, angle, px, py);
        this.matrixBuffer.setTransform(this.savedTransform);
        this.matrixBuffer.concatenate(this.rotationMatrix);
        painter.setTransform(this.matrixBuffer);
    }

    private void restoreMatrix(final Painter painter) {
        // Clearing savedTransform makes a second restore do nothing.
        if (this.savedTransform != null) {
            painter.setTransform(this.savedTransform);
            this.savedTransform = null;
        }
    }

    private void rotateAt(final Painter painter, final double angle, final int px, final int py) {
        this.ensureMatrices(painter);
        // angle is given in degrees and converted to radians here.
        this.rotationMatrix.setRotationAbout(angle * 3.141592653589793 / 180.0, px, py);
    }

    /**
     * Head length along the line. Size 0 is small, 2 is large, and any other size keeps the base.
     * Small arrows take 50 % and small open ends 80 %; large ones take 175 %. The result is
     * scaled, rounded and kept at 4 or more. Weight 20 gives base max(56, 112) = 112; a small
     * arrow gives 56, which at resolution 96 and zoom 100 is 3.73, so 4.
     */
    public int measureLength(final Painter painter, final LineSpec style, final boolean atStart, final boolean forArrow) {
        final int baseWidth = style.getWeight();
        final int size = atStart ? style.getStartArrowLength() : style.getEndArrowLength();
        int baseLength = forArrow ? this.headWidth(baseWidth) : this.headLength(baseWidth);
        switch (size) {
            case 0: {
                baseLength = (forArrow ? (baseLength * 50 / 100) : (baseLength * 80 / 100));
                break;
            }
            case 2: {
                baseLength = baseLength * 175 / 100;
                break;
            }
        }
        final double scaled = this.toUnits(painter, baseLength);
        return DoubleCodec.max(4, (int)(scaled + 0.5));
    }

    /**
     * Head width across the line, from the same bases. Size 0 halves an arrow and keeps an open
     * end, size 2 gives 175 %, and other sizes keep an arrow and give an open end 120 %. The
     * result is also at least 4 device units.
     */
    private int measureWidth(final Painter painter, final LineSpec style, final boolean atStart, final boolean forArrow) {
        final int baseWidth = style.getWeight();
        final int size = atStart ? style.getStartArrowWidth() : style.getEndArrowWidth();
        int baseLength = forArrow ? this.headWidth(baseWidth) : this.headLength(baseWidth);
        switch (size) {
            case 0: {
                baseLength = (forArrow ? (baseLength * 50 / 100) : baseLength);
                break;
            }
            case 2: {
                baseLength = baseLength * 175 / 100;
                break;
            }
            default: {
                baseLength = (forArrow ? baseLength : (baseLength * 120 / 100));
                break;
            }
        }
        final double scaled = this.toUnits(painter, baseLength);
        return DoubleCodec.max(4, (int)(scaled + 0.5));
    }

    /**
     * Base for arrows, ellipses and diamonds: 2.8 times the weight, never below 112.
     */
    private int headWidth(final int weight) {
        return DoubleCodec.max(weight * 280 / 100, 112);
    }

    /**
     * Base for open ends: 2.8 times the weight, never below 60.
     */
    private int headLength(final int weight) {
        return DoubleCodec.max(weight * 280 / 100, 60);
    }

    // Scales a size by the painter's resolution and zoom.
    private double toUnits(final Painter painter, final int twips) {
        // 140 at resolution 96 and zoom 100 gives 140 * 96 * 100 / 144000 = 9.33.
        return (double)twips * painter.getResolution() * painter.getZoom() / 144000.0;
    }
}
