package com.selnotia.format;

import com.selnotia.util.CopyInfo;

/**
 * The layout of the text in a shape: vertical anchor, text direction and vertical writing,
 * rotation in degrees, paragraph alignment and the formatting runs. Anchor, rotation and
 * alignment count as default until they are set.
 */
public class BodyProperties {

	private int anchor;
	private boolean anchorSet;
	private int vertical;
	private int rotation;
	private boolean rotationDefault = true;
	private int alignment;
	private boolean alignmentSet;
	private int direction = 1;
	private ParagraphMarks paragraphMarks;

	/** The horizontal alignment code of a text format for a paragraph alignment. */
	public static int horizontalAlign(int alignment) {
		return alignment;
	}

	/** The vertical alignment code of a text format for an anchor. */
	public static int verticalAlign(int anchor) {
		return anchor;
	}

	/** The paragraph alignment a file writes for a horizontal alignment code of a text format. */
	public static int toHorizontalAlignment(int align) {
		return align;
	}

	/** The anchor a file writes for a vertical alignment code of a text format. */
	public static int toVerticalAlignment(int align) {
		return align;
	}

	public void copy(BodyProperties source, CopyInfo copyInfo) {
		anchor = source.anchor;
		anchorSet = source.anchorSet;
		vertical = source.vertical;
		rotation = source.rotation;
		rotationDefault = source.rotationDefault;
		alignment = source.alignment;
		alignmentSet = source.alignmentSet;
		direction = source.direction;
		paragraphMarks = source.paragraphMarks != null ? new ParagraphMarks(source.paragraphMarks) : null;
	}

	public int getAnchor() {
		return anchor;
	}

	public void setAnchor(int anchor) {
		this.anchor = anchor;
		anchorSet = true;
	}

	public boolean isAnchorDefault() {
		return !anchorSet;
	}

	public void setVertical(int vertical) {
		this.vertical = vertical;
	}

	public int getVertical() {
		return vertical;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int degrees) {
		rotation = degrees;
		rotationDefault = false;
	}

	/** Brings the rotation into 0 to 359 degrees. */
	public void normalizeRotation() {
		rotation %= 360;
		if (rotation < 0)
			rotation += 360;
	}

	public boolean isRotationDefault() {
		return rotationDefault;
	}

	public void setRotationDefault(boolean rotationDefault) {
		this.rotationDefault = rotationDefault;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
		alignmentSet = true;
	}

	public boolean isAlignmentDefault() {
		return !alignmentSet;
	}

	/** 1 left to right, 2 right to left. */
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public ParagraphMarks getParagraphMarks() {
		return paragraphMarks;
	}

	public void setParagraphMarks(ParagraphMarks paragraphMarks) {
		this.paragraphMarks = paragraphMarks;
	}
}
