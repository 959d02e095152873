package com.selnotia.core;

/**
 * The text a number format writes a value to.
 */
public class FormatOutput extends com.selnotia.util.LocaleInfo {
}
