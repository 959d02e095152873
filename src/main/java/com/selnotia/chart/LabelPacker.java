/*
 * Narrows slot widths on a LayoutHost step by step. After every slot is reset, each step tries to
 * narrow all slots. The loop stops at the first step that cannot, calling finish, or silently when
 * the host has no more steps.
 */
package com.selnotia.chart;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.math.IntMath;

class LabelPacker {

  public void layoutItems(LayoutUtil layout,
                          LayoutHost host) {
    resetOffsets(layout,host);
    host.advance(layout);
    boolean compact = host.isCompact();
    while (host.hasNext(layout)) {
      // Only the first step may pass the host's current slot as a percentage, and only when the
      // host is compact; later steps pass -1.
      if (!tryPack(host,compact)) {
        host.finish(layout);
        return;
      }
      compact = false;
      host.advance(layout);
    }
  }

  private void resetOffsets(LayoutUtil layout , LayoutHost host) {
    int count = host.getSlotCount();
    for (int slot = 0;slot<count;++slot)
      host.setSlot(layout,slot);
  }

  private boolean tryPack(LayoutHost host, boolean useCurrent) {
    int minWidth = minimumWidth(host);
    int itemCount = host.getItemCount();
    int percent = useCurrent?(host.getCurrentSlot()):-1;
    // The narrowest slot decides for all slots, and no slot drops below the item count. Example
    // without a percentage, if clamp leaves the values alone: widths 20 and 30 with 4 items give
    // 15 and 25.
    if (computeSpacing(minWidth, percent) >= itemCount) {
      int slotCount = host.getSlotCount();
      for (int slot = 0;slot<slotCount;++slot) {
        int width = host.getSlotWidth(slot);
        int spacing = computeSpacing(width , percent);
        host.setSlotWidth(slot,IntMath.max(spacing, itemCount));
      }
      return true;
    }
    return false;
  }

  private int minimumWidth(LayoutHost host) {
    int count = host.getSlotCount();
    if (count>0) {
      int min = Integer.MAX_VALUE;
      for (int slot = 0;slot<count;++slot) {
        int width = host.getSlotWidth(slot);
        min = IntMath.min(min, width);
      }
      return min;
    }
    return 0;
  }

  // without a percentage the width shrinks by a fixed 5
  private int computeSpacing(int width, int percent) {
    int spacing = percent==-1?(width-5):(width*percent/100);
    return IntMath.clamp(spacing);
  }

}
