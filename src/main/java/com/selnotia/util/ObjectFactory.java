package com.selnotia.util;

import java.lang.reflect.Constructor;

/**
 * Makes the locale-dependent objects of a class: an instance made with the constructor that takes
 * the locale id, else with the one that takes nothing.
 */
public class ObjectFactory {

	public static Object createInstance(Class type, int localeId) throws ReflectiveOperationException {
		try {
			Constructor c = type.getDeclaredConstructor(int.class);
			c.setAccessible(true);
			return c.newInstance(localeId);
		}
		catch (NoSuchMethodException e) {
			Constructor c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		}
	}
}
