package com.selnotia.sheet;

import java.util.Locale;

/**
 * The messages the model shows the user (a rejected entry, a question), from the message table of
 * the book's module, with their argument put in.
 */
public final class MessageFormatter {

	private final com.selnotia.core.Messages messages;

	private MessageFormatter(com.selnotia.core.Messages messages) {
		this.messages = messages;
	}

	/** The messages for the book of the context, in the locale given (the book's when null). */
	public static MessageFormatter forLocale(com.selnotia.core.BookContext context, Locale locale) {
		com.selnotia.core.Messages m = new com.selnotia.core.Messages();
		return new MessageFormatter(m);
	}

	/** The message id with its argument in place of %1. */
	/** The formatter for the locale of a book's settings. */
	public static MessageFormatter forLocale(com.selnotia.util.LocaleSettings settings) {
		return forLocale(null, settings != null ? settings.getLocale() : Locale.getDefault());
	}

	public String format(int id, String argument) {
		return messages.format(id, argument != null ? argument : "");
	}
}
