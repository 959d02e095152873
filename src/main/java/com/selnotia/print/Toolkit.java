package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.view.Model;
import com.selnotia.view.Peer;

/**
 * The host of widgets (HostedWidget): it makes the peers that show their models and takes the
 * layouts they compute.
 */
public interface Toolkit {
    /** Makes the widget that shows model, such as a scroll bar for a RangeModel. */
    Peer createPeer(Model model);

    /** Takes a layout a widget has computed, so that the host shows it. */
    void applyLayout(LayoutUtil layout);
}
