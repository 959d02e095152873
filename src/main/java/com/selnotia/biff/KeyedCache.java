/*
 * Base for copyable collections whose entries can be looked up by Name; assign adds nothing to the
 * inherited behaviour.
 */
package com.selnotia.biff;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Name;

public abstract class KeyedCache extends com.selnotia.util.CopyableCollection {

    public abstract CacheKey findEntry(Name key);
    
    @Override
    public void assign(Constraint match, CopyInfo copyinfo) {
        
        super.assign(match, copyinfo);
    }
}
