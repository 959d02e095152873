/*
 * Packs an entry's index state into one int, where the low two bits tag the value kept in the
 * upper bits. Tag 0 marks a copy index or a non-negative legacy index, tag 2 marks an application
 * index, and -1, -5 and -9 act as the unused, used and uninitialized flags. For example,
 * setCopyIndex(5) stores 20, getCopyIndex gives 20 >> 2 = 5, and setApplicationIndex(5) stores 22.
 */
package com.selnotia.util;

/** Base entry storing an index state: an unused, used or uninitialized flag,
  * or a copy, application or legacy index in the upper bits. */
public class IndexEntry
    extends BaseEntry
{
    private int indexState = -9;

    public IndexEntry() { }

    protected IndexEntry(IndexEntry source, CopyInfo t) {
        super(source, t);
    }

    @Override
	public String toString() { return super.toString(); }

    public int getAnyIndex() { return indexState >> 2; }

    public final boolean isUsedIndexFlag() { return indexState == -5; }

    /**
     * Only an unused entry can become used; calling this from any other state leaves the state as
     * it is.
     */
    public void setUsedIndexFlag() { if (indexState == -1) indexState = -5; }

    public final boolean isUnusedIndexFlag() { return indexState == -1; }

    public void setUnusedIndexFlag() { indexState = -1; }

    public final boolean isUninitializedIndexFlag() { return indexState == -9; }

    public void setUninitializedIndexFlag() { indexState = -9; }

    public boolean isCopyIndex() { return (indexState & 3) == 0; }

    public int getCopyIndex() { return indexState >> 2; }

    public void setCopyIndex(int index, CopyInfo t) { indexState = index << 2 | 0; }

    public void setCopyIndex(int index, CopyTarget source, CopyInfo t) { setCopyIndex(index, t); }

    public final void prepareForCopy(IndexArray target, CopyInfo t) { indexState = -1; }

    public void prepareForCopy(IndexArray target, int pos, CopyInfo t) { setCopyIndex(pos, t); }

    public boolean isApplicationIndex() { return (indexState & 3) == 2; }

    public int getApplicationIndex() { return indexState >> 2; }

    public void setApplicationIndex(int index) { indexState = index << 2 | 2; }

    public boolean isLegacyNewIndexCompatible() { return (indexState & 3) == 0; }

    public final boolean isLegacyNewIndexDefined() { return getLegacyNewIndex() >= 0; }

    public int getLegacyNewIndex() { return indexState >> 2; }

    /**
     * A negative index gets tag 3, so setLegacyNewIndex(-1) stores (-4 | 3) = -1, which is the
     * same value as the unused flag.
     */
    public void setLegacyNewIndex(int index) { indexState = index << 2 | (index < 0? 3 : 0); }

}
