package com.selnotia.util;

/** An object a workbook makes on first use (a drawing group, the report manager) and lets go with the book. */
public interface Releasable extends LazyHolder.Value {
}
