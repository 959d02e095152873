package com.selnotia.sheet;

import com.selnotia.core.BookException;

// A specification of a cell style.
public class StyleSpec extends WriteOptions {
	short kind;
	int formatIndex;
	String name;
	String caption;
	short alignment;

	private boolean dirty = false;

	public StyleSpec() {
		this((short) 18);
	}

	public StyleSpec(short kind) {
		this(kind, 0);
	}

	public StyleSpec(short kind, int formatIndex) {
		this(kind, formatIndex, null, null, (short) 0);
	}

	public StyleSpec(short kind,
			int formatIndex,
			String name,
			String caption,
			short alignment) {
		this.kind = kind;
		this.formatIndex = formatIndex;
		this.name = name;
		this.caption = caption;
		this.alignment = alignment;
	}

	// Rejects texts longer than 15 characters; an empty text becomes null.
	private static String checkText(String s) throws BookException {
		if (s != null
				&& s.length() > 15)
			throw new BookException((short) 64);
		return (s == null || s.length() == 0) ? null : s;
	}

	// Creates a style entry from the given style sheet and fills it from this specification.
	StyleEntry apply(StyleSheet styles) throws BookException {
		StyleEntry e = styles.createEntry();
		e.setFormatIndex(formatIndex);
		HorizontalAlign ha = HorizontalAlign.fromCode(alignment);
		e.getAttributes().setHorizontalAlign(ha);
		e.getAttributes().setCaption(checkText(caption));
		e.getAttributes().setName(checkText(name));
		return e;
	}

	public FileFormat getFormat() throws BookException {
		return resolveKind();
	}

	public WriteSettings getSettings(DocumentProperties properties) throws BookException {
		return apply(properties);
	}

	// Returns the style kind of this StyleSpec; throws if the kind is unknown.
	StyleType resolveKind() throws BookException {
		StyleType result = StyleType.fromCode(kind);
		if (result == null)
			throw new BookException((short) 45);
		return result;
	}
}
