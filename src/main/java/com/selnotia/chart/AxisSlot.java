/*
 * Ties a chart object to an AxisGroup. The first slot in the group's slots is the root: on attach
 * it assigns the index pair (0, 1) to the format context's axes, and any other slot reports the
 * pair swapped. A copy takes its group from the copy map.
 */
package com.selnotia.chart;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.model.Mappable;

public class AxisSlot
  extends ChartObject
{
  private AxisGroup axisGroup;
  
  AxisSlot(AxisGroup paramGroup)
  {
    super(paramGroup.getContext());
    axisGroup = paramGroup;
  }
  
  protected AxisSlot(AxisSlot other, CopyInfo t)
  {
    super(other, t);
  }
  
  @Override
  public Copyable2 createCopy(CopyInfo t)
  {
    return new AxisSlot(this, t);
  }
  
  @Override
  public void copyState(Constraint source, CopyInfo t)
  {
    AxisSlot other = (AxisSlot)source;
    super.copyState(source, t);
    // Looks up the source's group in this copy operation's map, so the copy points at the copied
    // group rather than the original.
    axisGroup = ((AxisGroup)Util.resolveCopy((Mappable)other.axisGroup, t));
  }
  
  @Override
  void detach()
  {
    axisGroup.getOwner().setDirty(false);
  }
  
  @Override
  void attach(FormatContext paramContext)
  {
    super.attach(paramContext);
    if (isRootSheet()) {
      paramContext.axes.assign(getPrimaryIndex(), getSecondaryIndex());
    }
  }
  
  int getPrimaryIndex()
  {
    return isRootSheet() ? 0 : 1;
  }
  
  int getSecondaryIndex()
  {
    return isRootSheet() ? 1 : 0;
  }
  
  private boolean isRootSheet()
  {
    return this == axisGroup.slots.first;
  }
}
