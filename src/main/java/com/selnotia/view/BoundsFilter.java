/*
 * Callback that TextEditor asks to accept, and possibly adjust, a proposed area.
 */
package com.selnotia.view;

import com.selnotia.draw.Area;

public interface BoundsFilter {
    boolean accept(Area area);
}
