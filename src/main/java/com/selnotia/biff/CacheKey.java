/*
 * Declares a copyable entry that is identified by a Name key.
 */
package com.selnotia.biff;

import com.selnotia.util.Copyable2;
import com.selnotia.util.Name;

public interface CacheKey extends Copyable2 {
    
    public abstract Name getKey();
}
