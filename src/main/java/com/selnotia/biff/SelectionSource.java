package com.selnotia.biff;

/**
 * What a selection can be set from: something that refers to cells, such as a defined name.
 */
public interface SelectionSource {
	CellRange2.Ref getRef();
}
