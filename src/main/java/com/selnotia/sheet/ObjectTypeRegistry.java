package com.selnotia.sheet;

import com.selnotia.util.ResourceTable;

/**
 * The message table of the sheet view: the names of the changes the user can undo, the titles
 * and texts of the questions it asks, the default texts of headers. The tables of this build hold
 * no text, so each id of the table gives an empty string. A text may hold "%1", which formatText
 * replaces with its argument.
 */
public class ObjectTypeRegistry extends ResourceTable implements ResourceTable.Category {
	private static final int FIRST_ID = 1073741824;
	private static final int COUNT = 128;
	private static final String[] messages = new String[COUNT];
	private static final ObjectTypeRegistry shared = new ObjectTypeRegistry();

	static {
		java.util.Arrays.fill(messages, "");
	}

	private ObjectTypeRegistry() {
		super(computeDefaultFlags());
	}

	/** The table of the locale of a book's context. */
	public static ObjectTypeRegistry getInstance(Object context, java.util.Locale locale) {
		return shared;
	}

	public static ObjectTypeRegistry getInstance(Object context) {
		return shared;
	}

	/** The table of the locale of the environment a view is shown in. */
	public static ObjectTypeRegistry forEnvironment(Object environment) {
		return shared;
	}

	/** The table the names of a drawing book are read from. */
	public static ObjectTypeRegistry create(Object drawingBook, Object names) {
		return shared;
	}

	/** The table of a registry key of a book. */
	public static ObjectTypeRegistry lookup(Object key) {
		return shared;
	}

	@Override
	public String lookup(int id) {
		int i = findIndex(id, FIRST_ID);
		return i >= 0 && i < COUNT ? messages[i] : null;
	}

	public String getText(int id) {
		return lookup(id);
	}

	public String getString(int id) {
		return lookup(id);
	}

	public String getName(int id) {
		return lookup(id);
	}

	public String getConstant(int id) {
		return lookup(id);
	}

	public String formatText(int id, String argument) {
		String text = lookup(id);
		return text == null ? null : text.replace("%1", argument == null ? "" : argument);
	}
}
