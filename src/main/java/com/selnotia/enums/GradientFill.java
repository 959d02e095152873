/*
 * Holds one gradient as an ordered list of stops plus an angle, a fill-to rectangle and a path
 * type, with stop positions measured on a 0 to 100000 scale. reverseStops and splitStops rewrite
 * the stops in place; the builder runs reverseStops before splitStops when both apply, and the
 * package-visible stops list is read directly when the fill is written out.
 */
package com.selnotia.enums;

import com.selnotia.draw.DirtyRect;

import java.util.ArrayList;
import java.util.Collections;

public class GradientFill {
    public GradientFill() {

    }

    public GradientFill(byte[] data) {
        parseData(data);
    }

    public void addStop(GradientStop gradientStop) {
        this.stops.add(gradientStop);
    }

    private void parseData(byte[] data) {

    }

    /**
     * Reverses the order and maps each position p to 100000 - p, so an ascending list stays
     * ascending: stops at 0 and 30000 become 70000 and 100000.
     */
    public void reverseStops() {
        int stopsCount = this.stops.size();
        if (stopsCount == 0)
            return;
        Collections.reverse(this.stops);
        for (int index = 0; index < stopsCount; index++) {
            GradientStop gradientStop = this.stops.get(index);
            gradientStop.setPosition(this.positionScale - gradientStop.getPosition());
        }
    }

    /** Halves every stop position and appends a mirrored copy of each stop. */
    public void splitStops() {
        int stopsCount = this.stops.size();
        if (stopsCount == 0)
            return;
        // Example: stops at 0 and 100000 become 0, 50000 and a mirrored copy of the first at
        // 100000; a last stop already at the scale end is only halved, because its mirror would
        // land on the same point.
        GradientStop lastGradientStop = this.stops.get(stopsCount - 1);
        int position = lastGradientStop.getPosition();
        int halfPos = position >> 1;
        lastGradientStop.setPosition(halfPos);
        if (position != this.positionScale) {
            GradientStop gradientStop = lastGradientStop.copy();
            gradientStop.setPosition(this.positionScale - halfPos);
            addStop(gradientStop);
        }
        // Walks backward from the second-to-last stop using the original count, so the appended
        // mirrors are never revisited and end up in ascending order.
        for (int index = stopsCount - 2; index >= 0; index--) {
            GradientStop stop = this.stops.get(index);
            halfPos = stop.getPosition() >> 1;
            stop.setPosition(halfPos);
            GradientStop mirroredStop = stop.copy();
            mirroredStop.setPosition(this.positionScale - halfPos);
            addStop(mirroredStop);
        }
    }

    public int getAngle() {
        return this.angle;
    }

    public void setAngle(int a) {
        this.angle = a;
    }

    public DirtyRect getFillToRect() {
        return this.fillToRect;
    }

    public void setFillToRect(DirtyRect fillRect) {
        this.fillToRect = fillRect;
    }

    public GradientPathType getPathType() {
        return this.pathType;
    }

    public void setPathType(GradientPathType t) {
        this.pathType = t;
    }

    private int positionScale = 100000;

    private DirtyRect fillToRect;

    private GradientPathType pathType;

    private int angle;

    ArrayList<GradientStop> stops = new ArrayList<GradientStop>();
}
