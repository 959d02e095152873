/*
 * Tracks a press on a tab of the view: it selects tabs on click and, when a selected tab is
 * dragged, runs a fill drag with a drop marker on the view's feedback canvas.
 * ToolController.chooseState picks this state when onPress hits a tab. onStart does the selection
 * and arms the drag, onDrag follows the pointer, and onFinish commits through commitFillForward or
 * commitFillBackward. The active, pending, filling and lastIndex fields carry the drag between
 * these calls.
 */
package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;

/**
 * Mouse state for selecting and dragging items in the view.
 */
class FillDragMode extends InteractionState {

    final ChartView view;
    int currentIndex,       // the last valid index
            anchorX, anchorY;   // anchor position
    /**
     * active is true from a single-click onStart until onFinish. pending tells whether the pointer
     * was inside the tab bar at the last fill drag; it starts true, so a drop counts until the
     * pointer leaves the bar.
     */
    boolean	active = false,
            pending = false;
    int	lastIndex;			// last drop index hit-tested
    boolean filling = false,		// is the drag active?
            fillReverse = false;	// set when control is held

    @Override
    public boolean onPreview() {
        hint = ( ( ToolController )
                controller ).getHint();
        // When a hint exists and super.onPreview() accepts, the click is left to the base class.
        // Otherwise a single click either starts a new selection or, on the tab already selected,
        // asks the controller to preview a fill there.
        if ( hint == null || !super.onPreview() ) {
            if ( getClickCount() == 1 ) {
                if ( currentIndex != view.getModel().getSelectedTab() ) {
                    onStart();
                } else {
                    ((ToolController)controller).previewFillIndex( currentIndex );
                }
            }
        }
        return true;
    }
    @Override
    public boolean onStart() {
        view.activateTab( currentIndex );
        if ( isPopupTrigger() ) {
            view.getModel().selectTab( currentIndex );
            hint = ( (ToolController) controller ).getHint();
            if ( hint != null ) {
                super.onStart();
            }
        } else if ( getClickCount() == 1 ) {
            // Start of drag operation
            if ( isShiftDown() ) {
                // Shift selects every tab between the clicked tab and the model's selected tab and
                // clears all others. With currentIndex 5 and selected tab 2, the ends are swapped,
                // tabs 2 to 5 end up selected and currentIndex becomes 2.
                int last = view.getModel().getSelectedTab();
                if ( currentIndex > last ) {
                    // Order the range ends
                    int x = currentIndex;
                    currentIndex = last;
                    last = x;
                }
                for ( int i = 0; i < view.getModel().getTabCount(); ++i ) {
                    view.getModel().setTabSelected( i, i >= currentIndex && i <= last );
                }
            } else if ( isControlDown() ) {
                // Toggle the selection of one item
                view.toggleTab( currentIndex );
            } else {
                // Select one item
                view.getModel().selectTab( currentIndex );
            }
            active = true;
            pending = true;
            // Set the anchor position
            anchorX = getX ();
            anchorY = getY ();
        }
        return true;
    }
    @Override
    public boolean onPress() {
    	int x = getX (), y = getY();
          // A miss keeps the previous currentIndex. The return value is what chooseState tests to
          // hand the press to this state.
          int i = view.tabAt( x, y );
          if ( i != -1 ) {
            currentIndex = i;
          }
    	if ( !filling ) {
            setCursor( (short) 0 );
    	}
    	return i != -1;
    }
    @Override
    public boolean onDrag() {
    	if ( active ) {
            if ( filling ) {
                boolean was = pending;
                // While filling, leaving the tab bar scrolls the tabs and returns before the drop
                // index is read. lastIndex therefore keeps the last index hit inside the bar.
                pending = view.isInTabBar( getX ()  );
                if ( pending != was ) {
                    repaint();
                }
                if ( !pending ) {
                    view.scrollTabs ( getX () );
                    return true;
                }
            }
            int last = lastIndex;
            lastIndex = view.dropIndexAt( getX (), getY ()  );
            if ( filling ) {
                // previewFill gets the old index and does nothing when the drop index did not
                // change.
                previewFill( last );
            } else if ( view.getModel().isTabMoveAllowed() &&
                            view.getModel().isTabSelected( currentIndex ) &&
                            ( Math.abs( getX () - anchorX ) > 2 ||
                                    Math.abs( getY () - anchorY ) > 2 ) ) {
                // A fill starts only on a selected tab with the pointer more than 2 pixels from
                // the anchor on either axis. With the anchor at (100, 50), a pointer at (103, 50)
                // starts it.
                filling = true;
                repaint();
            }
            if ( filling ) {
                // Control is sampled on each drag event, so its state at the last drag before
                // release picks the commit direction.
                fillReverse = isControlDown();
                setCursor( fillReverse ?
                        ( short ) 38 :
                        ( short ) 37 );
            }
    	}
    	return true;
    }
    @Override
    public boolean onFinish() {
    	// A drop is committed only if the pointer was inside the tab bar at the last drag. Either
    	// way the fill ends and the cursor returns to code 0.
    	if ( pending && filling ) {
      // erase the drop marker
      repaint();
            setCursor( (short) 0 );
            if ( fillReverse ) {
                    ((ToolController)controller).
                            commitFillBackward( lastIndex );
            } else {
                    ((ToolController)controller).
                            commitFillForward( lastIndex );
            }
            filling = false;
    	} else if ( filling ) {
            // released outside the tab bar: nothing is dropped
            setCursor( (short) 0 );
            filling = false;
    	}
    	active = false;
    	return true;
    }
    
    FillDragMode(ToolController main) {
    	super(main, (short) 0, false );
    	this.view = main.getView();
    }
    
    // Redraws the drop marker at the last drop index.
    public void repaint() {
    	LayoutUtil layout = view.getFeedbackCanvas();
    	paint( layout );
    	view.releaseCanvas( layout );
    }
    
    /**
     * Draws the marker at the given old index, then paint draws it at lastIndex, all on one
     * feedback canvas that is released afterwards.
     */
    public void previewFill ( int index ) {
    	if ( index == lastIndex ) {
          return;
    	}
    	LayoutUtil layout = view.getFeedbackCanvas();
        drawFill( layout, index );
    	paint( layout );
    	view.releaseCanvas( layout );
    }

    public void drawFill( LayoutUtil layout, int index ) {
        view.drawDropMarker( layout, index );
    }
    @Override
    public void paint( LayoutUtil layout ) {
    	drawFill( layout, lastIndex );
    };
    @Override
    public boolean canDrag() {
    	return true;
    };
    @Override
    public boolean canCancel() {
    	return false;
    };
}
