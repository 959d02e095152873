package com.selnotia.util;

import java.util.EventListener;

/**
 * A reference to an object that may be disposed while it is referred to. Once the target is
 * disposed the reference reads as unset, and its listener is told once.
 */
public class GuardedReference extends ObjectReference {

	/**
	 * An object that can be disposed.
	 */
	public interface Target {
		boolean isDisposed();
	}

	/**
	 * Told when the target of a reference has been disposed.
	 */
	public interface Listener<T> extends EventListener {
		void onRelease(T target);
	}

	private final Listener listener;

	public GuardedReference(Listener listener) {
		super();
		this.listener = listener;
	}

	public GuardedReference(Object holder, Object target) {
		super(holder, target);
		this.listener = null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object get() {
		Object target = super.get();
		if (target instanceof Target && ((Target) target).isDisposed()) {
			super.set(null);
			if (listener != null)
				listener.onRelease(target);
			return null;
		}
		return target;
	}
}
