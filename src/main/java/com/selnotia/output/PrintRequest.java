package com.selnotia.output;

import com.selnotia.print.PageLayout;

/**
 * A request to print pages (PrintTask): the page layout that a view host's printer prints.
 */
public interface PrintRequest extends PageLayout {
}
