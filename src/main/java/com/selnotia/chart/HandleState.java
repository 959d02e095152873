/*
 * Saves the tracker's current selection, which is its kind plus up to two coordinates, into named
 * index fields and later replays it through HandleTracker.apply. The kind decides which fields
 * carry each coordinate, and capture and restore use the same mapping.
 */
package com.selnotia.chart;

import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.XlsException;

public class HandleState
{
    private short kind;
    private int groupIndex;
    private int lineIndex;
    private int itemIndex;
    private int pointIndex;
    private boolean immediate;
    
    public HandleState() {
        this.reset();
    }
    
    /**
     * A value of -1 marks an index as unset, and kind 0 means no selection.
     */
    void reset() {
        this.immediate = false;
        this.kind = 0;
        this.pointIndex = -1;
        this.itemIndex = -1;
        this.lineIndex = -1;
        this.groupIndex = -1;
    }
    
    void capture(final HandleTracker tracker) {
        final int[] coords = tracker.getCoords();
        final int first = coords[0];
        final int second = coords[1];
        this.kind = tracker.getCurrentKind();
        // Kinds outside these cases leave every index unchanged, including values left from an
        // earlier capture.
        switch (this.kind) {
            case 19: {
                this.itemIndex = first;
                this.pointIndex = second;
                break;
            }
            case 22: {
                this.pointIndex = first;
                break;
            }
            case 9:
            case 10: {
                this.pointIndex = first;
                break;
            }
            case 11:
            case 12: {
                this.lineIndex = first;
                this.pointIndex = second;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                this.groupIndex = first;
                this.pointIndex = second;
                break;
            }
        }
    }
    
    void restore(final HandleTracker tracker) throws XlsException {
        // The kind is checked before replay, so an empty or unknown snapshot throws
        // DefaultErrorType.
        if (!Util.isValidType(this.kind)) {
            throw new DefaultErrorType();
        }
        // A slot that the kind does not use stays -1; for example, kind 22 with pointIndex 4
        // replays as apply(22, 4, -1, immediate).
        int first = -1;
        int second = -1;
        switch (this.kind) {
            case 19: {
                first = this.itemIndex;
                second = this.pointIndex;
                break;
            }
            case 22: {
                first = this.pointIndex;
                break;
            }
            case 9:
            case 10: {
                first = this.pointIndex;
                break;
            }
            case 11:
            case 12: {
                first = this.lineIndex;
                second = this.pointIndex;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                first = this.groupIndex;
                second = this.pointIndex;
                break;
            }
        }
        tracker.apply(this.kind, first, second, this.immediate);
    }
    
    void setImmediate(final boolean immediate) {
        this.immediate = immediate;
    }
}
