package com.selnotia.print;

import com.selnotia.view.LayoutRequest;

/**
 * Mouse behaviors of the view.
 * This class defines the state machine which is used for the display.
 */
public abstract class ToolController extends InputHandler {

    /**
     * Mouse states, tried in this order.
     */
    final InteractionState defaultState, fillState, selectState, resizeState,
            edgeState0, edgeState1, edgeState2, edgeState3;

    public ToolController ( ChartView view ) {
        super( view );
        this.defaultState = new ZoomDragState( this );
        this.fillState = new FillDragMode( this );
        this.selectState = new SelectTool( this );
        this.resizeState = new ResizeState( this );
        this.edgeState0 = new EdgeState( this, 0 );
        this.edgeState1 = new EdgeState( this, 1 );
        this.edgeState2 = new EdgeState( this, 2 );
        this.edgeState3 = new EdgeState( this, 3 );
    }

    /**
     * Choose which mouse state object is currently in control of the
     * display and store it in state[0].
     *
     * @return true if a state was chosen
     */
    @Override
    protected boolean chooseState ( InteractionState[] state ) {
        boolean retval = super.chooseState( state );
        if ( !retval ) {
            retval = true;
            if ( defaultState.onPress() )
                state[0] = defaultState;
            else if ( fillState.onPress() )
                state[0] = fillState;
            else if ( selectState.onPress() )
                state[0] = selectState;
            else if ( resizeState.onPress() )
                state[0] = resizeState;
            else if ( edgeState0.onPress() )
                state[0] = edgeState0;
            else if ( edgeState1.onPress() )
                state[0] = edgeState1;
            else if ( edgeState2.onPress() )
                state[0] = edgeState2;
            else if ( edgeState3.onPress() )
                state[0] = edgeState3;
            else
                retval = false;
        }
        return retval;
    }

    /**
     * Status text; none by default.
     *
     * @return null.
     */
    protected String getStatusText () {
        return null;
    }

    /**
     * Hint shown for a state; none by default.
     *
     * @return null.
     */
    protected LayoutRequest.Policy getHint () {
        return null;
    }

    /**
     * Called when the already selected item is clicked.
     */
    protected abstract void previewFillIndex ( int index );

    /**
     * Called when a drag ends without control held.
     */
    protected abstract void commitFillForward ( int index );

    /**
     * Called when a drag ends with control held.
     */
    protected abstract void commitFillBackward ( int index );

    protected abstract void resetState ();

}
