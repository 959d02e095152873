/*
 * Listener that checks new lower and upper strings and reports validity and enabled state.
 */
package com.selnotia.chart.ref;

import java.util.EventListener;

public interface ValidationListener
    extends EventListener
{

    public boolean validate( String newLower, String newUpper );

    public boolean isValid();

    public boolean isEnabled();

}
