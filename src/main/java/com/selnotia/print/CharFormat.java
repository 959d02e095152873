package com.selnotia.print;

import com.selnotia.format.FontProperties;

/**
 * The character format a text editor is made with (see SheetContext2.createTextEditor).
 */
public interface CharFormat {
    FontProperties getFont();
}
