package com.selnotia.util;

import java.util.Locale;

/**
 * The locale settings of a book as its sheet objects read them (a book's Module is one): the
 * locale their texts and messages are in.
 */
public interface LocaleSettings {

	Locale getLocale();
}
