/*
 * Widget that can also report the Toolkit hosting it.
 */
package com.selnotia.view;

import com.selnotia.print.Toolkit;

public interface HostedWidget extends Widget {
 
    Toolkit getHost();

}
