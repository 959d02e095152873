package com.selnotia.util;

/** An internal 0-based indexed array of IndexElement objects.
  * See IndexElement for details. */
public class IndexArray extends NestedArray implements ArrayValue, Indexable {

    /** Copy strategy that forwards the copy helper callbacks to the IndexArray. */
    private static class CopyStrategy
        extends CopyHelper.Strategy
    {
        /**
         * Each strategy is a shared static instance, so the array is reached only through the
         * casted argument and never through instance state.
         */
        @Override
		public CopyHelper getHelper(ArrayValue a) {
            return ((IndexArray) a).copier;
        }

        @Override
		public void onCopy(Copyable b, ArrayValue a, CopyInfo t, boolean r) {
            ((IndexArray) b).onCopy(a, t, r);
        }

        @Override
		public Copyable2 newCopyInstance(Copyable b, CopyInfo t) {
            return ((IndexArray) b).newCopyInstance(t);
        }

        @Override
		public void onCopyAfter(CopyTarget b, ArrayValue a, CopyInfo t) {
            ((IndexArray) a).onCopyAfter(b, t, shared);
        }

        @Override
		public void onCopyInto(CopyTarget a, ArrayValue b, CopyInfo t) {
            ((IndexArray) b).onCopyInto(a, t, shared);
        }

        @Override
		public void dispose(Copyable a) {
            ((IndexArray) a).disposeInner();
        }

        @Override
		public boolean canCopy(Copyable a, CopyInfo t) {
            return ((IndexArray) a).canCopy(t);
        }

        @Override
		public ArrayValue createChildArray(Copyable a, CopyInfo t) {
            return ((IndexArray) a).createChildArray(t);
        }

        /**
         * shared is handed to onCopyAfter and onCopyInto; sharedStrategy passes true,
         * unsharedStrategy false.
         */
        CopyStrategy(boolean shared) {
            this.shared = shared;
        }

        private boolean shared;
    }

    public interface CopyOptions
        extends NestedOptions
    { }

    /** Creates a copy of the source array for the given copy context. */
    protected IndexArray(IndexArray source, CopyInfo t) {
        super(source, t);
        // The source is copied into the new instance with r set to false, after the base
        // constructor has set up the storage.
        source.copyTo(this, t, false);
    }

    @Override
	protected void assertValidImpl() { }

    public final boolean hasData(CopyInfo t) { return copier.hasCopy(this, t, sharedStrategy); }

    /** Returns a copy of this IndexArray taken for the specified context. */
    public Copyable copyFor(CopyInfo t) { return copier.getCopy(this, t, sharedStrategy); }

    /** Copies from another copyable object. */
    public final void copyFrom(Copyable source, CopyInfo t) {
        copyTo(source, t, true);
    }

    /** Copies to another copyable object. Prepares the elements for the copy
      * context if necessary and lets the copy helper do the copy. */
    public final void copyTo(Copyable target, CopyInfo t, boolean r) {
        // target must be an IndexArray, or this cast throws ClassCastException.
        final IndexArray targetArray = (IndexArray) target;
        // prepare the entries once per copy context
        if (t != null && lastCopyId != t.getId()) {
            // Elements are prepared at most once per copy id, and only when copying into another
            // array that has no copy for t yet and t is not already prepared. lastCopyId is
            // updated even when preparation is skipped. It starts at 0, so a context with id 0 is
            // treated as handled, and a null t never prepares.
            if (target != this && !hasData(t) && !t.isPrepared()) { prepareAll(t); }
            lastCopyId = t.getId();
        }
        copier.copy(this, targetArray, t, r, sharedStrategy);
    }

    /** Hook called when copying into a child; does nothing by default. */
    protected void onCopy(Copyable child, CopyInfo t, boolean forCopy) { }

    protected boolean skipCopy(CopyInfo t) { return false; }

    /** Returns this array if copying is skipped, else a new copy of it. */
    @Override
	public final Copyable2 newInstance(CopyInfo t) {
        // skipCopy returns false here, so a new copy is made unless a subclass overrides skipCopy.
        return skipCopy(t)? this : copier.newInstance(this, t, sharedStrategy);
    }

    /** Clones this Copyable2. */
    @Override
	protected final CopyTarget _clone(CopyInfo t) {
        return super._clone(t);
    }

    /** Copies this array into the given target. */
    @Override
	protected final void copyInto(CopyTarget to, CopyInfo t, boolean forCopy) {
        IndexArray targetArray = (IndexArray) to;
        // The target's skipCopy decides, not this array's; forCopy selects the shared or the
        // unshared strategy.
        if (!targetArray.skipCopy(t)) copier.copyInto(targetArray, this, targetArray.copier, t, forCopy? sharedStrategy : unsharedStrategy);
    }

    @Override
	public final void dispose() {
        copier.dispose(this, sharedStrategy);
    }

    boolean needsCopy(IndexElement element) {
        // The array strategy must implement CopyOptions, or this cast throws ClassCastException.
        return ((CopyOptions) getStrategy()).needsCopy(element, indexOf(element));
    }

    @Override
	public void assign(CopyTarget source, CopyInfo t) {
        ((IndexArray) source).copyFrom(this, t);
        super.assign(source, t);
    }

    @Override
	protected void setArray(Object[] array) {
        super.setArray(array);
        // Keeps the typed view aliased to the base storage after every replacement; the array must
        // be an IndexElement[].
        elements = (IndexElement[]) array;
    }

    /** Creates a new copy instance for the copy context contained in the
      * CopyInfo parameter. Subclasses override this method instead of
      * newInstance. */
    protected Copyable2 newCopyInstance(CopyInfo t) { return new IndexArray(this, t); }

    protected void onCopyAfter(CopyTarget to, CopyInfo t, boolean forCopy) { }

    protected void onCopyInto(CopyTarget to, CopyInfo t, boolean forCopy) {
        super.copyInto(to, t, forCopy);
    }

    protected void disposeInner() { super.dispose(); }

    @Override
	protected void markUnused(CopyTarget e) {
        IndexElement u = (IndexElement) e;
        // For IndexEntry, this sets the unused flag; the null arguments are ignored there.
        u.prepareForCopy(null, null);
    }

    /** Tells if children can be copied into. */
    protected boolean canCopy(CopyInfo t) { return false; }

    /** Creates a child array for the child type. */
    protected ArrayValue createChildArray(CopyInfo t) { return null; }

    /** Removes all elements from start on that are flagged as unused. */
    public void removeUnused(int start) {
        // Compacts in place and keeps order. Slots before start are untouched; null and unused
        // entries are dropped. Example: start 1 over [A, B unused, null, C] leaves [A, C].
        int pos = start, len = size();
        for (int i = start; i < len; i++) {
            IndexElement entry = elements[i];
            // Each slot is cleared before a kept entry is written back. pos never passes i, so no
            // unread entry is overwritten and the tail ends up null.
            elements[i] = null;
            if (entry != null && !entry.isUnusedIndexFlag()) {
                elements[pos++] = entry;
            }
        }
        shrink();
    }

    /** Returns the copyable instance defined by an index reference. If the
      * reference holds a copy index, the element at that index is returned,
      * else an equivalent element is found or a copy is added. */
    public Copyable2 resolveCopy(IndexArray dest, IndexElement reference, CopyInfo t) {
        // The copy index is used unchecked; it must lie inside the array.
        return reference.isCopyIndex()? elements[reference.getCopyIndex()] : findOrCopy(reference, t);
    }

    /** Constructs a new IndexArray instance. */
    public IndexArray(Class cls, int init) { super(cls, init); }

    /** Constructs a new IndexArray instance with a strategy. */
    public IndexArray(Class cls, int init, CopyOptions s) { super(cls, init, s); }

    /** Constructs a new IndexArray instance with a strategy. */
    public IndexArray(Class cls, CopyOptions s) { super(cls, s); }

    /** Constructs a new IndexArray instance. */
    public IndexArray(Class cls) { super(cls); }

    /** Looks for an equivalent element, searching from the back. If an
      * equivalent element is found, the element's copy index is changed to
      * reference the found element. If not, the element's copy index is
      * changed to reference a copy of the element that is added to the list. */
    public Copyable2 findOrCopy(IndexElement entry, CopyInfo t) {
        // Searching from the back returns the highest-index equal element.
        int i = size();
        while (--i >= 0) {
            IndexElement existing = elements[i];
            if (existing != null && existing.equals(entry, t)) {
                entry.setCopyIndex(i, existing, t);
                return existing;
            }
        }
        i = append(null);
        // The copy index is set before the clone is made and stored in the reserved slot.
        entry.setCopyIndex(i, t);
        Copyable2 e = (Copyable2) entry.clone(t);
        elements[i] = (IndexElement) e;
        return e;
    }

    /** Returns the index of an equal element; otherwise stores the entry in
      * the lowest empty slot, or appends it if there is none. */
    public int indexOfOrAdd(IndexElement entry) {
        int emptyPosition = -1;
        int i = size();
        // Because the scan runs backwards, emptyPosition ends at the lowest empty slot, while an
        // equal element at a higher index is returned first.
        while (--i >= 0) {
            IndexElement existing = elements[i];
            if (isNullEntry(existing)) {
                emptyPosition = i;
            } else if (existing.equals(entry)) return i;
        }
        if (emptyPosition == -1) i = append(entry);
        else {
            elements[emptyPosition] = entry;
            i = emptyPosition;
        }
        return i;
    }

    public Copyable2 elementFor(IndexElement entry) {
        // The stored element is returned, which may be an equal earlier entry rather than entry
        // itself.
        return elements[indexOfOrAdd(entry)];
    }

    /** Computes the new legacy indices and tests if the resulting count stays
      * below the current size. */
    public boolean isCompactedBelow(int max) { return renumberLegacy(max) < size(); }

    protected void prepareAll(CopyInfo t) { prepareRange(0, size(), t); }

    private void prepareRange(int start, int end, CopyInfo t) {
        int i = start;
        int e = end;
        while (i < e) {
            IndexElement j = elements[i];
            if (j != null) j.prepareForCopy(this, t);
            ++i;
        }
    }

    public void markIndices(int firstAppended) {
        // Appended entries start out unused, so renumberLegacy skips them unless setUsedIndexFlag
        // later marks them used.
        setLegacyRange(0, firstAppended);
        flagUnusedRange(firstAppended, size());
    }

    public void resetLegacyIndices() {
        setLegacyRange(0, size());
    }

    public void flagAllUnused() {
        flagUnusedRange(0, size());
    }

    /** Assigns legacy new indices: the first entries keep their positions,
      * the used entries after them are numbered consecutively. Returns the
      * next free index. */
    public int renumberLegacy(int next) {
        // The first next slots must hold non-null entries and next must not exceed the array, or
        // this loop throws. Example: next 2, size 5, slot 3 unused: slots 0 and 1 keep 0 and 1,
        // slot 2 gets 2, slot 4 gets 3, and 4 is returned.
        int pos = 0;
        while (pos < next) elements[pos].setLegacyNewIndex(pos++);
        for (int len = size(); pos < len; ++pos) {
            IndexElement j = elements[pos];
            if (j != null && !j.isUnusedIndexFlag()) j.setLegacyNewIndex(next++);
        }
        return next;
    }

    /** Returns if the entry is a null entry that shall be eliminated. The
      * base case recognizes only real null entries as empty. */
    protected boolean isNullEntry(Copyable2 entry) { return entry == null; }

    private void flagUnusedRange(int start, int end) {
        int i = start;
        int e = end;
        while (i < e) {
            IndexElement j = elements[i];
            if (j != null) {
                j.setUnusedIndexFlag();
            }
            ++i;
        }
    }

    private void setLegacyRange(int start, int end) {
        int i = start;
        int e = end;
        while (i < e) {
            IndexElement j = elements[i];
            if (j != null) j.setLegacyNewIndex(i);
            ++i;
        }
    }

    /** Assigns legacy new indices: the first 82 entries keep their positions,
      * the following entries that are not built in are numbered after an
      * offset of 82. */
    public void renumberWithOffset() {
        int next = 0;
        int len = size();
        // Reads the first 82 slots of the array regardless of size(), so the backing array must
        // hold at least 82 slots.
        for (; next < 82; next++) {
            IndexElement j = elements[next];
            if (j != null) j.setLegacyNewIndex(next);
        }
        // Numbering after the first 82 slots starts at 82 + 82 = 164. Built-in entries get no new
        // index and keep their previous state.
        int pos = next + 82;
        for (; next < len; next++) {
            IndexElement j = elements[next];
            // Entries from slot 82 on must implement FormatWriter, or this cast throws.
            if (j != null && !((FormatWriter) j).isBuiltIn()) {
                j.setLegacyNewIndex(pos++);
            }
        }
    }

    @Override
	public void ensureCapacity(int size, boolean guess) {
        super.ensureCapacity(size, guess);
    }

    @Override
	public String toString() {
        return super.toString();
    }

    private static CopyStrategy sharedStrategy = new CopyStrategy(true);
    private static CopyStrategy unsharedStrategy = new CopyStrategy(false);

    /** The elements, as a typed view of the underlying array. */
    protected IndexElement[] elements;

    /** Id of the copy context for which the elements were last prepared. */
    private int lastCopyId;
    /** manages copy strategy and connection back to this container */
    private CopyHelper copier = new CopyHelper();

}
