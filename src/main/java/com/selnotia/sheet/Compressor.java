package com.selnotia.sheet;

/**
 * Turns a compiled formula into the tokens a binary workbook part (XLSB) keeps: compress makes
 * them for the cell at row, col and says whether references had to be dropped (0 none, 1 some
 * kept as they were, 2 the formula replaced); the tokens, their length and the length with the
 * data that follows them (array constants) are then read off.
 */
public interface Compressor {
	int compress(CellAnchor formula, int row, int col, int options, int valid);

	byte[] getCompressed();

	int getUncompressedSize();

	int getCompressedSize();
}
