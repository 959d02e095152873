/*
 * Handles mouse input for a chart's handles. A single-click press refreshes the current item, and
 * a left click anchors the selection at the pointer. Moving with the button held after a single
 * click starts or continues a drag tool on a movable selection, and release finishes the drag.
 * When a click selects a pair, a task on the host's executor waits 500 ms and then switches the
 * host to mode 1. The dragging flag stops further click selection until that task ends.
 */
package com.selnotia.chart;

import com.selnotia.draw.CellOffset;
import com.selnotia.print.InteractionState;
import com.selnotia.print.Tooltip;
import com.selnotia.view.LayoutRequest;

public class MouseDragHandler
  extends InteractionState
  implements Runnable
{
  private HitResult activeTool;
  HandleHost host;
  private Tooltip tip;
  private CellOffset anchor;
  private HandleTracker view;
  private boolean dragging;
  
  public MouseDragHandler(HandleHost handleHost, InputSource input)
  {
    super(input, (short)0, false, DragRequest.DEFAULT);
    host = handleHost;
    // Starts at (-100, -100), so a first move to any other point counts as a change of position.
    anchor = new CellOffset(-100, -100);
  }
  
  @Override
  public boolean onPress()
  {
    switch (getClickCount())
    {
    case 1: 
      getCurrentView().refreshCurrent();
    }
    return super.onPress();
  }
  
  @Override
  public boolean onClick()
  {
    if (isLeftButton())
    {
      // While the delayed task from an earlier pair click has not finished, selection is skipped
      // but the base click handling still runs.
      if (!dragging)
      {
        int x = x();
        int y = y();
        HandleTracker tracker = getCurrentView();
        tracker.setAnchor(x, y, (short)2);
        getSheetController().updateSelection(null, tracker);
        if (tracker.isPair())
        {
          dragging = true;
          // Runs this object's run method on the host's executor. dragging stays true until that
          // method ends or is interrupted.
          host.getEnvironment().getExecutor().execute(this);
        }
        else
        {
          tracker.commitChange(true);
        }
        switch (getClickCount())
        {
        case 1: 
          if (tracker.isPending()) {
            controller.getCanvas().repaint();
          }
          break;
        case 3: 
          tracker.refreshCurrent();
          break;
        }
      }
      super.onClick();
      return true;
    }
    return false;
  }
  
  @Override
  public String getToolTip()
  {
    // Turning tooltips off drops the cached tracker, so a new one is built when they are turned
    // back on.
    if (!host.getEnvironment().tooltipsEnabled)
    {
      view = null;
      return null;
    }
    host.beginUpdate();
    if (view == null) {
      view = new HandleTracker(host);
    }
    String str = host.hitTest(x(), y(), view).getToolTipText();
    
    host.endUpdate();
    
    return str;
  }
  
  @Override
  public boolean canHandle()
  {
    // Needs a read-only view or no tracking in progress, editing allowed on the book, an active
    // window and the pointer inside the sheet controller.
    return ((getBook().getViewContext().isReadOnly()) || (!isTracking())) && (getBook().isEditingAllowed()) && (host.getWindow().isActive()) && (getSheetController().contains(x(), y()));
  }
  
  @Override
  public boolean onMove()
  {
    int x = x();
    int y = y();
    if (!anchor.matches(x, y))
    {
      if (isMousePressed())
      {
        if (getClickCount() == 1) {
          if (hasTarget())
          {
            activeTool.dragTo(x, y);
          }
          else
          {
            HandleTracker tracker = getCurrentView();
            Selectable selected = tracker.getCurrent();
            if ((selected != null) && (selected.isMovable()))
            {
              activeTool = selected.createDragTool(this);
              // The tool begins at the previously recorded position and is then dragged to the
              // current point at the end of this block.
              activeTool.begin(anchor.row, anchor.column);
              tracker.refreshCurrent();
              tracker.setDirty(false);
              if (controller.showsTooltips())
              {
                // The message id depends only on which button is held.
                int messageId = isLeftButton() ? 1073741827 : 1073741828;
                int k = activeTool.getHandleIndex();
                SheetController sheetController = getSheetController();
                String message = sheetController.formatMessage(messageId, sheetController.getHandleName(k));
                tip = sheetController.getTooltips().show(message);
              }
              activeTool.dragTo(x, y);
            }
          }
        }
      }
      else
      {
        setHover(getCurrentView().findAt(x, y, false));
      }
      // Recording the position after the handling above makes the next move compare against this
      // point.
      anchor.set(x, y);
    }
    return true;
  }
  
  public void run()
  {
    try
    {
      // The mode switch happens only after the delay. An interrupt skips it but still clears
      // dragging.
      Thread.sleep(500L);
      host.beginUpdate();
      host.setMode(1);
      dragging = false;
      host.endUpdate();
    }
    catch (InterruptedException interrupted)
    {
      dragging = false;
    }
  }
  
  @Override
  public boolean onRelease()
  {
    // Returns false when no drag tool is active. Otherwise the tool is dropped after finish, so
    // the next drag must create a new one from the current selection.
    if (hasTarget())
    {
      activeTool.finish();
      getCurrentView().setDirty(true);
      activeTool = null;
      host.invalidate();
      if (tip != null)
      {
        controller.hideTooltip(tip);
        tip = null;
      }
      return true;
    }
    return false;
  }
  
  @Override
  public boolean isExclusive()
  {
    return true;
  }
  
  BookState getBook()
  {
    return host.getBook();
  }
  
  HandleHost getHost()
  {
    return host;
  }
  
  SheetController getSheetController()
  {
    return host.getSheetController();
  }
  
  HandleTracker getCurrentView()
  {
    return host.getTracker();
  }
  
  boolean isLeftButton()
  {
    return button == 0;
  }
  
  private boolean hasTarget()
  {
    return activeTool != null;
  }
  
  @Override
  protected LayoutRequest createRequest(LayoutRequest.Role paramRole)
  {
    return new DragRequest(this, paramRole);
  }
}
