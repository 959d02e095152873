/*
 * Pooled handle whose instances come from the static ObjectPool, whose create builds a new handle
 * for the given owner. The method of rejects a null owner and casts whatever the pool returns.
 * Each handle makes its HolderImpl lazily through createHolder, first called by the holderRef
 * initializer during construction.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.HolderReference;
import com.selnotia.util.ObjectPool;
import com.selnotia.util.PooledObject;

/**
 * pooled handle, one per {@link CacheOwner}, obtained from an {@link ObjectPool}
 */
public class CachedHandle extends PooledObject {

	private class HolderImpl extends PooledObject.Holder implements CacheMarker {
		private HolderImpl() {
			super();
		}
	}
	
	private boolean closed = false;
	private boolean initialized = false;

	private final transient HolderReference holderRef = new HolderReference(	createHolder());
	
	/**
	 * Declared without an initializer, so the HolderImpl set by createHolder during the holderRef
	 * initializer is not reset to null afterwards.
	 */
	private HolderImpl holder;
	
	private CachedHandle(CacheOwner cacheOwner) {
		super(cacheOwner);
	}
	
	private static ObjectPool factory = new ObjectPool() {
    	@Override
    	protected Object create(CacheOwner cacheOwner) {
    		return new CachedHandle(cacheOwner);
    	}		
    };
	
    public static CachedHandle of(CacheOwner cacheOwner) {
    	if (cacheOwner == null)
    		throw new IllegalArgumentException();
		return (CachedHandle)factory.get(
				cacheOwner);
	}
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	protected CacheMarker createHolder() {
		if (holder == null) {
			holder = new HolderImpl();
		}
		return holder;
	}
}
