/*
 * Layout group that owns an inner LayoutGroup attached to itself. It forwards layout, level,
 * bounds and the legend item to that inner group, and reports the legend's size as its own extent.
 */
package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.RegionSet;

class PlotGroup 
  extends LayoutGroup {
  
  private LayoutGroup        innerGroup;
  ErrorBarSettings   legend;
  private HandleRegistry owner;
  
  PlotGroup(HandleRegistry owner )
    {
    super( owner .context);
    this.owner  = owner ;
          
    innerGroup  = new LayoutGroup(context);
    innerGroup.attach(this,false);
    }
  
  @Override
  void layout(LayoutUtil layout ,HandleTracker tracker )
    {
    // The outer group lays out before the inner one.
    super.layout(layout,tracker);
    innerGroup.layout( layout , tracker );
    }
  
  @Override
  LayoutItem getItem()
    { return legend; }
  
  @Override
  void setLevel(int level )
    { 
    super.setLevel(level);
    // The inner group gets the real level only while the legend is visible, otherwise 0. The
    // legend must already be set through setLegendItem.
    innerGroup.setLevel( legend.isVisible() ? level : 0 );
    }
  
  void setLegendItem(ErrorBarSettings item )
    { 
    legend  = item;
    innerGroup.setItem(item);
    }
  
  void setBounds(int left ,int top ,int right ,int bottom ,int spacing )
    { innerGroup. defineBounds( left , top , right , bottom , spacing ); }
  
  @Override
  public void getExtent(int[] extent )
    {
    extent[0] = legend.getWidth();
    extent[1] = legend.getHeight();
    }
  
  @Override
  public void collectRegions(RegionSet regions )
    {
    int count = getChildCount();
    // Children are visited from last to first.
    while (count-->0)
      HandleTracker.addRegions( regions , getChild(count) ,false,true);
    
    }

  @Override
  public String getDescription()
    { return context.format(0x40000008, owner.getDescription()); }
  
  @Override
  public short getKind()
    { return 0x17; }
  
  }
