package com.selnotia.sheet;

/** Compares the names of sheets (and code names) as the book's module compares names. */
public class SheetNames {
	private final com.selnotia.util.Module module;

	public SheetNames(com.selnotia.util.Module module) {
		this.module = module;
	}

	public boolean matches(String name, String other) {
		if (module != null)
			return module.namesEqual(name, other);
		return name == null ? other == null : name.equalsIgnoreCase(other);
	}
}
