package com.selnotia.core;

/** A buffer a value's text is written into when a sheet exports its cells as text. */
public class TextOutput extends com.selnotia.util.TextBuffer {
}
