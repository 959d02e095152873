package com.selnotia.picture;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.Guid;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The picture store of a cache owner: records by index, in the order they were added, and by
 * guid.
 */
public class PictureCache
{
    private static final Map<CacheOwner, PictureCache> caches = new WeakHashMap<CacheOwner, PictureCache>();
    private static final PictureCache shared = new PictureCache();

    private final ArrayList<PictureRecord> records = new ArrayList<PictureRecord>();

    /**
     * The store of owner; owners without one of their own share one store.
     */
    public static synchronized PictureCache of(CacheOwner owner)
    {
        if (owner == null)
            return shared;
        PictureCache cache = caches.get(owner);
        if (cache == null)
            caches.put(owner, cache = new PictureCache());
        return cache;
    }

    public synchronized int add(PictureRecord record)
    {
        records.add(record);
        return records.size() - 1;
    }

    public synchronized PictureRecord get(int index)
    {
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    public synchronized PictureRecord find(Guid guid)
    {
        for (PictureRecord r : records)
            if (r.guid.matches(guid))
                return r;
        return null;
    }

    public synchronized int size()
    {
        return records.size();
    }
}
