package com.selnotia.biff;

import com.selnotia.draw.PropertyKeys;

import java.util.HashSet;

/**
 * The alignment part of a format record: the settings it gives (AlignmentKeys), its indents on
 * the four sides and whether the cells are locked.
 */
public class XfAlignment {
	private final HashSet<Short> given = new HashSet<Short>();
	private short leftIndent, rightIndent, topIndent, bottomIndent;
	private boolean locked;
	private boolean modified;

	/** Whether the record gives the setting of key. */
	public boolean isSet(PropertyKeys.Key key) {
		return given.contains(key.getId());
	}

	public void set(PropertyKeys.Key key, boolean on) {
		if (on)
			given.add(key.getId());
		else
			given.remove(key.getId());
		modified = true;
	}

	/** Whether anything of the alignment was set. */
	public boolean isModified() {
		return modified;
	}

	public short getLeftIndent() {
		return leftIndent;
	}

	public void setLeftIndent(short indent) {
		leftIndent = indent;
		modified = true;
	}

	public short getRightIndent() {
		return rightIndent;
	}

	public void setRightIndent(short indent) {
		rightIndent = indent;
		modified = true;
	}

	public short getTopIndent() {
		return topIndent;
	}

	public void setTopIndent(short indent) {
		topIndent = indent;
		modified = true;
	}

	public short getBottomIndent() {
		return bottomIndent;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		modified = true;
	}

	/** Sets the four indents and the lock at once. */
	public void setAll(short left, short right, short top, boolean locked, short bottom) {
		leftIndent = left;
		rightIndent = right;
		topIndent = top;
		this.locked = locked;
		bottomIndent = bottom;
		modified = true;
	}
}
