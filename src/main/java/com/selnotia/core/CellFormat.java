package com.selnotia.core;

/**
 * A number format as the sheet printer applies it (see ValueFormat).
 */
public interface CellFormat extends ValueFormat {
}
