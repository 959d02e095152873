/*
 * Supplies the print messages of one locale through lookup, and shares one instance per locale.
 * getInstance searches the caller's CacheOwner first, then a shared ObjectCache pool under its
 * lock. When neither has an entry, it creates one through the factory and falls back to the plain
 * constructor if creation throws. poolId, assigned in the static block, tags the instances and
 * keys the owner's lookup.
 */
package com.selnotia.print;

import com.selnotia.util.CacheEntry;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Defaults;
import com.selnotia.util.ObjectCache;
import com.selnotia.util.ResourceTable;

/**
 * Resource table of the print messages.
 * The pool keeps one instance for each locale.
 */

public class PrintMessages extends ResourceTable implements ResourceTable.Category {
    protected static final String[] messageKeys =
    {
            "rscPaneNotVisible",
            "rscPrint",
            "",
            "rscPrevious",
            "",
            "rscZoomOut",
            "rscSetup",
            "rscClose",
            "",
            "rscNewTab"
            
    };
    protected static final String[] emptyKeys = new String[0];

    private static final String[] messages =
    {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * Provide the message for a given ID number.
     *
     * @param id Id to search for.
     * @return Value if found, null if not found.
     */
    @Override
    public String lookup(int id) {
        // findIndex comes from ResourceTable. A negative result means the id is unknown and gives
        // null, and any other result must be a valid index into messages.
        int top = findIndex(id, 1073741824);
        return top >= 0 ? messages[top] : null;
    }

    // Constructor

    public PrintMessages() {
        super( poolId );
    }

    //
    //  Pool implementation.
    //

    private static int poolId;
    private static ObjectCache pool;

    /**
     * Provide an instance of PrintMessages for the given CacheOwner
     */

    public static PrintMessages getInstance(CacheOwner p) {
        // A null owner passes locale 0, which the overload replaces with Defaults.getLocaleId().
        return getInstance( p, (p != null) ? p.getLocaleId() : 0  );
    }

    public static PrintMessages getInstance(CacheOwner p, int lid) {
        if (lid == 0) lid = Defaults.getLocaleId();
        PrintMessages result = null;
        CacheEntry entry = null;

        if (p!= null) {
            entry = p.findEntry(poolId, 0, lid);
        }

        if (entry == null) {
            // The pool lock makes find-or-create one step, so two threads asking for the same
            // locale share one instance. Both a newly created and a pooled instance are then
            // registered with the owner, but one found in the owner's own cache is not added
            // again.
            synchronized (pool) {
                entry = pool.find(0, lid);
                if (entry == null) {
                    try {
                        result = (PrintMessages) factory.create(PrintMessages.class, lid);
                    } catch (Throwable e) {
                        result = new PrintMessages();
                    }
                    // cacheKey is set to the locale before pool.add, so later pool.find calls on
                    // that locale match this entry.
                    result.cacheKey = lid;
                    pool.add(result);

                } else {
                    result = (PrintMessages) entry;
                }
            }
            if (p != null) {
                p.addEntry(result);
            }
        } else {
            result = (PrintMessages) entry;
        }

        return result;
    }

    static {
        // poolId is assigned before any instance exists, because the constructor passes it to
        // ResourceTable.
        poolId = nextPoolId();
        pool = new ObjectCache(4);

    }

}
