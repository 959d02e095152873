package com.selnotia.sheet;

/**
 * How a workbook is written: the file format, and the settings (passwords, code page) taken
 * with the book's document properties.
 */
public abstract class WriteOptions {

	public abstract FileFormat getFormat() throws com.selnotia.core.BookException;

	public abstract WriteSettings getSettings(DocumentProperties properties) throws com.selnotia.core.BookException;
}
