package com.selnotia.view;

/**
 * The layout of the pages of a paged document (see PagePrinter.getLayout).
 */
public interface PageView {
}
