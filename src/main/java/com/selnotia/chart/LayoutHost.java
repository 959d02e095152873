/*
 * Callbacks that LabelPacker drives: it reads slot widths, the item count and a percentage, steps
 * the host with advance and finish, and writes back narrowed widths.
 */
package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;

public interface LayoutHost {
  
  boolean hasNext(LayoutUtil layout );
  
  int getItemCount();
  
  int getSlotCount();
  
  int getSlotWidth(int slot );
  
  int getCurrentSlot();
  
  void setSlot(LayoutUtil layout, int slot );
  
  boolean isCompact();
  
  void advance(LayoutUtil layout );
  
  void finish(LayoutUtil layout );
  
  void setSlotWidth(int slot, int width );
  
  }
