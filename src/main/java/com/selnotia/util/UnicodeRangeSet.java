package com.selnotia.util;

/**
 * Subclass for unicode character range table
 */
public class UnicodeRangeSet extends AbstractRangeTable {
    @Override
    protected void initRanges() {
        // add ranges here
        addRange('\u0000', '\u036f', "");
        addRange('\u1e00', '\u1eff', "");
        addRange('\u2000', '\u267f', "");
        addRange('\u2700', '\u27bf', "");
        
        addRange('\u2800', '\u28ff', "");
        addRange('\ufb00', '\ufb4f', "");
        addRange('\ufe20', '\ufe2f', "");
        addRange('\ufe50', '\ufe6f', "");
        addRange('\uff00', '\uffef', "");

        // add exceptions here
        addExceptions("");
        
        // add non-exceptions here
        addNonExceptions("");
    }
    
    /**
     * get instance of UnicodeRangeSet from the ObjectFactory and register with CacheOwner
     * @param owner the cache owner for registration
     * @return UnicodeRangeSet
     */
    public static UnicodeRangeSet getInstance(CacheOwner owner) {
        return getInstance(owner, (owner != null) ? owner.getLocaleId() : 0);
    }

    /**
     * get instance of UnicodeRangeSet from the ObjectFactory and register with CacheOwner
     * @param owner the cache owner for registration
     * @param lcid of the specific locale dependent object to retrieve
     * @return UnicodeRangeSet
     */
    public static UnicodeRangeSet getInstance(CacheOwner owner, int lcid) {
        if (lcid == 0) lcid = Defaults.getDefaultLocaleId();
        if (!Defaults.isValidLocaleId(lcid)) lcid = 1415342; // fall back to a valid lcid
        CacheEntry ce = (owner != null) ? owner.findCacheEntry(getCacheType(), lcid, lcid) : null;
        UnicodeRangeSet urs;
        if (ce == null) {
            try {
                // get instance from the ObjectFactory
                urs = (UnicodeRangeSet)ObjectFactory.createInstance(UnicodeRangeSet.class, lcid);
            }
            catch (Throwable ex) {
                // fall back to direct construction
                urs = new UnicodeRangeSet();
            }

            urs.setLocaleId(lcid);
            if (owner != null) { // register the cache entry
                owner.addCacheEntry(urs);
            }
        }
        else {
            urs = (UnicodeRangeSet)ce;
        }

        return urs;
    }
}
