package com.selnotia.core;

import com.selnotia.util.CacheOwner;

/** Keeps one object for each session (Sheet2), made by create on first use. */
public abstract class SessionFactory extends com.selnotia.util.ObjectPool {

	protected abstract Object create(Sheet2 session);

	@Override
	protected Object create(CacheOwner owner) {
		return create((Sheet2) owner);
	}

	public Object get(Sheet2 session) {
		return super.get(session);
	}
}
