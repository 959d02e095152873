package com.selnotia.model;

/**
 * The offsets of an anchor's corners into their cells, in EMUs, as a drawing part gives them
 * (xdr:colOff and xdr:rowOff of its from and to elements).
 */
public class AnchorOffsets {
	public int fromColOffset;
	public int fromRowOffset;
	public int toColOffset;
	public int toRowOffset;

	public void clear() {
		fromColOffset = fromRowOffset = toColOffset = toRowOffset = 0;
	}
}
