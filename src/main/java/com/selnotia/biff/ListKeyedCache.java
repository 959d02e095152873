/*
 * Finds cache entries by walking an enumeration in order and returning the first entry whose key
 * equals the requested Name, or null when none does. Subclasses supply the entries. Calling
 * findEntry without an enumeration starts a new one from entries(). Two caches count as equal only
 * when they are the same object.
 */
package com.selnotia.biff;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Name;
import java.util.Enumeration;

public abstract class ListKeyedCache extends KeyedCache {
    
    protected abstract Enumeration entries();
    
    @Override
    public CacheKey findEntry(Name key) {
        
        return findEntry(key, (Enumeration)null);
    }
    
    protected CacheKey findEntry(Name key, Enumeration entries) {
        
        if (entries == null) {
            
            entries = entries();
        }
        
        while (entries.hasMoreElements()) {
            
            CacheKey entryCandidate = (CacheKey) entries.nextElement();
            if (matchesEntry(key, entryCandidate)) {
                return entryCandidate;
            }
        }
        return null;
    }
    
    protected boolean matchesEntry(Name key, CacheKey entry) {
        
        return entry.getKey().equals(key);
    }
    
    @Override
    public boolean equals(Constraint match) {
        
        return this == match;
    }
    
    @Override
    public void assign(Constraint match, CopyInfo copyinfo) {
        
        super.assign(match, copyinfo);
    }
}
