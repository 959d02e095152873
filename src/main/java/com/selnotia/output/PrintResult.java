package com.selnotia.output;

import com.selnotia.util.XlsException;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * The printer made for a print request (PrintEngine): it prints the pages of the request.
 */
public interface PrintResult {
    /**
     * @param prompt whether to show the print dialog first
     * @param async whether printing may run on its own
     * @param attributes the print request attributes, or null
     */
    void print2(boolean prompt, boolean async, PrintRequestAttributeSet attributes) throws XlsException;
}
