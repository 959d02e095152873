/*
 * Drags the view's horizontal and vertical splitters, alone or together where they cross. onPress
 * claims the press when the model allows splits and the pointer lies on a splitter. onStart
 * records the bounds, the anchor and which axes move. Each updateSelection snaps the pointer to
 * the grid, clamps it and redraws inverted feedback strips. onFinish moves the split when the
 * pointer travelled more than one pixel.
 */
package com.selnotia.print;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.CellRect;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.ViewException;

class SelectTool extends InteractionState {
    CellOffset cursorCell; // local temporary, accessed in updateSelection
    CellOffset anchorCell; // position drawn as feedback
    CellRect	 selectionRange;      // bounds the position is clamped to
    int		anchorX, anchorY;	// mouse position at the start of the drag
    boolean		movedX, movedY;		// splitter dragged along this axis
    @Override
    public boolean onPreview () {
        // Each preview resets the split state from whether the pointer lies on either splitter; a
        // ViewException leaves things as they were and the preview still succeeds.
        ChartView view = getView (); // need for hit-tests
        int x = getX (), y = getY ();
        try {
            view.resetSplit( view.horizontalSplitter.contains( x, y ), view.verticalSplitter.contains( x, y ) );
        } catch ( ViewException e ) {
            // ignore
        }
        return true;
    }
    /**
     * selectionRange is set by onStart, so this must not run before it. row is clamped between
     * selectionRange.left and getRight(), column between top and getBottom(). With zap true the
     * feedback is drawn without first erasing the old one.
     */
    protected void updateSelection ( boolean zap ) {
        cursorCell.set( getX (), getY () );
        getView ().snapToGrid( cursorCell );
        if ( cursorCell.row < selectionRange.left ) {
            cursorCell.row = selectionRange.left;
        } else if ( cursorCell.row > selectionRange.getRight() ) {
            cursorCell.row = selectionRange.getRight();
        }
        if ( cursorCell.column < selectionRange.top ) {
            cursorCell.column = selectionRange.top;
        } else if ( cursorCell.column > selectionRange.getBottom() ) {
            cursorCell.column = selectionRange.getBottom();
        }
        if ( ( movedX && cursorCell.row != anchorCell.row ) || ( movedY && cursorCell.column != anchorCell.column ) || zap ) {
            // erase the old feedback unless nothing was drawn yet
            if ( !zap ) {
                // Inverting again at the old anchor undoes the earlier feedback before the anchor
                // moves.
                redrawSelection();
            }
            anchorCell.set( cursorCell );
            redrawSelection();
        }
    }
    @Override
    public boolean onStart () {
        ChartView view = getView ();
        selectionRange = view.getSplitBounds();
        anchorX = getX ();
        anchorY = getY ();
        // The vertical splitter decides movedX and the horizontal one movedY; a press where both
        // cross moves both axes.
        movedX = view.verticalSplitter.contains( anchorX, anchorY );
        movedY = view.horizontalSplitter.contains( anchorX, anchorY );
        updateSelection( true );
        return true;
    }
    @Override
    public boolean onPress () {
        ChartView view = getView ();
        if ( view.getModel().isSplitAllowed() ) {
            int x = getX (), y = getY ();
            if ( view.horizontalSplitter.contains( x, y ) ) {
                if ( view.verticalSplitter.contains( x, y ) ) {
                    // Cursor codes match onDrag's choice: 14 for both splitters, 30 for the
                    // horizontal one alone, 31 for the vertical one alone.
                    setCursor( ( short ) 14 );
                } else {
                    setCursor( ( short ) 30 );
                }
                return true;
            } else if ( view.verticalSplitter.contains( x, y ) ) {
                setCursor( ( short ) 31 );
                return true;
            }
        }
        return false;
    }
    public void redrawSelection () {
        if ( getView ().getOptions().isDragFeedback() ) {
            LayoutUtil layout = getView ().getFeedbackCanvas();
            if ( movedX ) {
                // A 7-pixel strip spanning 32000 pixels is inverted at the anchor for each moving
                // axis.
                layout.invertRect( anchorCell.row, 0, 7, 32000 );
            }
            if ( movedY ) {
                layout.invertRect( 0, anchorCell.column, 32000, 7 );
            }
            getView ().releaseCanvas( layout );
        }
    }
    @Override
    public boolean onDrag () {
        if ( !isCanceled() &&
                ( getX() != anchorCell.row ||
                        getY() != anchorCell.column ) ) {
            updateSelection( false );
            setCursor( movedX ? ( movedY ? ( short ) 14 :
                    ( short ) 31 ) : ( short ) 30 );
            // Without drag feedback, each drag that moves the pointer ends the drag at once, so
            // the split follows the pointer live.
            if ( !getView ().getOptions().isDragFeedback() ) {
                onFinish();
            }
        }
        return true;
    }
    @Override
    public boolean onFinish () {
        ChartView view = getView ();
        redrawSelection();
        view.clearFeedback(); // clear feedback when we're done with it
        int x = getX (), y = getY ();
        // Moves within one pixel of the anchor leave the split alone. With the anchor at (200,
        // 100), a release at (201, 100) changes nothing but one at (202, 100) sets it. An axis
        // that was not dragged keeps view.splitPoint.
        if ( x < anchorX - 1 || x > anchorX + 1 ||
                y < anchorY - 1 || y > anchorY + 1 ) {
            view.getModel().setSplit(
                    movedX ? anchorCell.row : view.splitPoint.x,
                    movedY ? anchorCell.column : view.splitPoint.y );
        }
        return true;
    }
    SelectTool( ToolController main ) {
        // Both cell offsets are created once here and reused for every drag.
        super( main, ( short ) 14, false );
        anchorCell = new CellOffset();
        cursorCell = new CellOffset();
    }
};
