package com.selnotia.sheet;

/**
 * The message table of the book's messages (errors the user is shown), for a module.
 */
public final class MessageCatalog {

	private MessageCatalog() {
	}

	public static com.selnotia.picture.Messages get(Object module) {
		return com.selnotia.picture.Messages.of(module);
	}
}
