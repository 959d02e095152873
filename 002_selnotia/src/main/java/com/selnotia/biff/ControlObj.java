package com.selnotia.biff;

import com.selnotia.picture.Anchor;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.Drawing;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * A form control drawn on a sheet (check box, option button, list or drop-down box, scroll bar,
 * spinner): a drawn object whose state (CellData) holds its value, the cell it is linked to and
 * the cells its items come from.
 */
public class ControlObj extends DrawObject {
	private final CellData state;

	protected ControlObj(Drawing drawing, Anchor anchor, short type, CellData state) {
		super(drawing, anchor, type);
		this.state = state;
	}

	public CellData getState() {
		return state;
	}

	/** The state of the control, as its record is written from it. */
	public CellData getData() {
		return state;
	}

	/** The control is linked to no cell. */
	public boolean isUnlinked() {
		return state == null || state.getLinkFormula() == null;
	}

	/** The state of a list or drop-down box: how it is drawn and how its list drops down. */
	public static class ListControlState extends CellData {
		private ShapeStyle style = new ShapeStyle(0);
		/** 0 a combo box, 1 a drop-down with edit, 2 a simple drop-down. */
		private int dropStyle;
		private boolean editable;
		private int visibleLines = 8;
		private int dropWidth;

		public ListControlState(ShapeBase owner) {
			super(owner);
		}

		protected ListControlState(ListControlState source, CopyInfo info) {
			super(source, info);
			style = source.style;
			dropStyle = source.dropStyle;
			editable = source.editable;
			visibleLines = source.visibleLines;
			dropWidth = source.dropWidth;
		}

		@Override
		protected Copyable2 copyWith(CopyInfo info) {
			return new ListControlState(this, info);
		}

		public ShapeStyle getStyle() {
			return style;
		}

		public void setStyle(int kind) {
			style = new ShapeStyle(kind);
		}

		public int getDropStyle() {
			return dropStyle;
		}

		public void setDropStyle(int dropStyle) {
			this.dropStyle = dropStyle;
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		public int getVisibleLines() {
			return visibleLines;
		}

		public void setVisibleLines(int lines) {
			visibleLines = lines;
		}

		public int getDropWidth() {
			return dropWidth;
		}

		public void setDropWidth(int width) {
			dropWidth = width;
		}
	}
}
