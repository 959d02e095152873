package com.selnotia.sheet;

/**
 * The options of a sheet view that hold whatever sheet it shows: whether it takes input, the
 * colour it marks the selection with, and the paper of the sheet shown.
 */
public class DisplayOptions {
	final DrawingContainer container;
	boolean enabled = true;
	/** The colour the view marks the selection with, an index into the palette; -1 the default. */
	short color = -1;

	DisplayOptions(DrawingContainer container) {
		this.container = container;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		container.repaintView();
	}

	public short getColor() {
		return color;
	}

	public void setColor(short color) {
		this.color = color;
		container.repaintView();
	}

	/** The number formats the view's book formats its numbers with. */
	public com.selnotia.core.FormatTable getFormatTable() {
		return container.getWorkbook().getFormats().formats;
	}

	/** The height of the paper the active sheet prints on, in twips. */
	public short getPageHeight() {
		return (short) Math.min(Short.MAX_VALUE, container.getSheet().pageSetup.getPageHeight());
	}
}
