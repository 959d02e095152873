package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Base of the entries kept in an IndexArray. An entry that adds no copy logic of its own is
 * copied field by field: newInstance calls its no-argument constructor and copy takes over the
 * values of every instance field declared below this class, arrays as copies of their own.
 */
public abstract class BaseEntry extends AbstractArray implements IndexElement {

	protected BaseEntry() {
	}

	protected BaseEntry(BaseEntry source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Copyable2 newInstance(CopyInfo copyInfo) {
		try {
			Constructor constructor = getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			return (Copyable2) constructor.newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source == this)
			return;
		try {
			for (Class c = getClass(); c != BaseEntry.class; c = c.getSuperclass()) {
				Field[] fields = c.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
						continue;
					field.setAccessible(true);
					Object value = field.get(source);
					if (value != null && value.getClass().isArray()) {
						int length = Array.getLength(value);
						Object copy = Array.newInstance(value.getClass().getComponentType(), length);
						System.arraycopy(value, 0, copy, 0, length);
						value = copy;
					}
					field.set(this, value);
				}
			}
		}
		catch (IllegalAccessException e) {
			throw new UndeclaredThrowableException(e);
		}
	}
}
