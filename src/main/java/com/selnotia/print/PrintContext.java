package com.selnotia.print;

/**
 * The view a panel shows pages or a chart through (see WorkbookPanel and ChartImageRenderer,
 * whose context is a chart's HandleHost).
 */
public interface PrintContext {
}
