package com.selnotia.util;

/**
 * Options of a book copy: the drawing group the copy takes its drawings from, and whether the
 * copy is detached from its source, with values of its own instead of shared references.
 */
public class CopyOptions {

	private Object sourceDrawingGroup;
	private boolean detached;

	public CopyOptions() {
	}

	public CopyOptions(CopyOptions source) {
		this.sourceDrawingGroup = source.sourceDrawingGroup;
		this.detached = source.detached;
	}

	public Object getSourceDrawingGroup() {
		return sourceDrawingGroup;
	}

	public void setSourceDrawingGroup(Object drawingGroup) {
		this.sourceDrawingGroup = drawingGroup;
	}

	public boolean isDetached() {
		return detached;
	}

	public void setDetached(boolean detached) {
		this.detached = detached;
	}
}
