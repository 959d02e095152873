package com.selnotia.core;

import com.selnotia.util.CopyInfo;

/**
 * The group of a range format that holds the style its cells are linked to (their parent style).
 */
public class ProtectionFormat extends ModelItem implements Protection {

	private com.selnotia.biff.CellFormat linkedStyle;

	public ProtectionFormat(Object owner) {
		super(owner);
	}

	protected ProtectionFormat(ProtectionFormat pattern, CopyInfo copyInfo) {
		super(pattern, copyInfo);
	}

	@Override
	public Instantiable newInstance(CopyInfo copyInfo) {
		return new ProtectionFormat(this, copyInfo);
	}

	@Override
	protected Tag[] getKinds() {
		return new Tag[] { LINKED_STYLE };
	}

	public com.selnotia.biff.CellFormat getLinkedStyle() {
		return linkedStyle;
	}

	/** Links the cells to style (a style of the book); null unlinks them. */
	public void setLinkedStyle(com.selnotia.biff.CellFormat style) {
		linkedStyle = style;
		select(LINKED_STYLE);
	}

	/** Takes the linked style of a format read, without selecting it. */
	public void loadLinkedStyle(com.selnotia.biff.CellFormat style) {
		linkedStyle = style;
	}

	@Override
	public void reset() {
		super.reset();
		linkedStyle = null;
	}

	@Override
	public void copy(Constant source, CopyInfo copyInfo) {
		linkedStyle = ((ProtectionFormat) source).linkedStyle;
		super.copy(source, copyInfo);
	}

	@Override
	protected boolean sameValues(Constant target) {
		return linkedStyle == ((ProtectionFormat) target).linkedStyle;
	}
}
