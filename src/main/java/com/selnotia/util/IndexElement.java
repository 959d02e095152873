/*
 * Declares the index bookkeeping an IndexArray element must offer: a copy index, unused and used
 * flags, and a legacy new index. It also nests the ElementStrategy that copies element arrays.
 * copyElements walks the sources position by position and fills each target slot in one of three
 * ways: a null for a null source, the cached element in copy-to mode, or a prepared and possibly
 * fresh instance otherwise. saveCache remembers the sources the first time indices are kept, and
 * needsCopy checks elements against that cache by identity.
 */
package com.selnotia.util;

import java.util.Arrays;

/** Interface for elements stored in an IndexArray. Each element holds index
  * information used while copying and renumbering the array. */
public interface IndexElement
    extends Copyable2
{
    /**
     * Interface fields are implicitly static and final, so this one strategy instance is shared by
     * every user of the constant.
     */
    ElementStrategy s_arrayStrategy = new ElementStrategy();

    void setUsedIndexFlag();

    boolean isUnusedIndexFlag();

    void setUnusedIndexFlag();

    boolean isCopyIndex();

    int getCopyIndex();

    void setCopyIndex(int index, CopyInfo t);

    void setCopyIndex(int index, CopyTarget source, CopyInfo t);

    void prepareForCopy(IndexArray target, CopyInfo t);

    void prepareForCopy(IndexArray target, int pos, CopyInfo t);

    int getLegacyNewIndex();

    void setLegacyNewIndex(int i);

    /** Provides index specific functionality for IndexArray copy operations. */
    public class ElementStrategy
        extends NestedStrategy
        implements IndexArray.CopyOptions
    {
        @Override
		public ResizableArray.ArrayStrategy forClone() { return new ElementStrategy(); }

        /**
         * While this returns true, clearTargets is never reached from copyElements; a subclass
         * must return false to have stale targets cleared.
         */
        protected boolean canReuse() { return true; }

        @Override
		public void copyElements(
            Object[] src, Object[] dest,
            int length, ResizableArray a, int offset, CopyInfo t)
        {
            IndexElement[] sources = (IndexElement[]) src;
            IndexElement[] targets = (IndexElement[]) dest;
            IndexArray array = (IndexArray) a;
            ElementStrategy arrayStrategy = (ElementStrategy) array.getStrategy();
            // Both flags are false when there is no copy context, which sends every non-null
            // element down the prepare-and-instantiate path.
            boolean isCopyTo = t != null && t.isCopyTo();
            boolean keepIndices = t != null && t.keepsIndices();
            // targets from a previous state cannot be reused
            if (!canReuse() && !isCopyTo && !keepIndices) {
                clearTargets(sources, targets, length, t);
            }
            for (int i = 0; i < length; i++) {
                IndexElement source = sources[i];
                if (source == null) targets[i] = null;
                else if (isCopyTo) { targets[i] = arrayStrategy.copies[i]; }
                else {
                    IndexElement target = targets[i];
                    if (!keepIndices) {
                        // This stores position i as the element's copy index, so later lookups by
                        // copy index find the element's slot.
                        source.prepareForCopy(array, i, t);
                    }
                    // An existing target is kept only if it has exactly the source's runtime
                    // class; a subclass mismatch also gets a fresh instance.
                    if (target == null || target.getClass() != source.getClass()) {
                        targets[i] = (IndexElement) source.newInstance(t);
                    }
                }
            }
            saveCache(src, dest, length, a, t);
        }

        protected void clearTargets(IndexElement[] src, IndexElement[] dest, int length, CopyInfo t) {
            Arrays.fill(dest, null);
        }

        @Override
		public void copyReverse(
            Object[] src, Object[] dest,
            int length, ResizableArray a, int offset, CopyInfo t)
        {
            IndexElement[] sources = (IndexElement[]) src;
            IndexElement[] targets = (IndexElement[]) dest;
            boolean keepIndices = t != null && t.keepsIndices();
            // The targets are filled first, so the loop below can call copy on each of them; the
            // saveCache call after it does nothing once copies has been set here.
            copyElements(src, dest, length, a, offset, t);
            for (int i = 0; i < length; i++) {
                IndexElement source = sources[i];
                if (source != null) targets[i].copy(source, t);
            }
            saveCache(src, dest, length, a, t);
        }

        protected void saveCache(Object[] src, Object[] dest, int length, ResizableArray a, CopyInfo t) {
            // The cache is filled only once; later calls keep the first snapshot even if the
            // sources have changed.
            if(t != null && t.keepsIndices() && copies == null) {
                copies = new IndexElement[dest.length];
                System.arraycopy(src, 0, copies, 0, length);
            }
        }

        @Override
		public boolean needsCopy(CopyTarget e, int index) {
            if (index < 0) throw new AssertionError();
            // The check is by reference, so an equal but different object still counts as needing
            // a copy. An index past the cache, or no cache at all, also needs a copy.
            return copies == null || index >= copies.length || e != copies[index];
        }

        protected IndexElement[] copies;
    }
}
