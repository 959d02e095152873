package com.selnotia.biff;

import com.selnotia.util.AbstractCopyable;
import com.selnotia.util.Base64Util;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;

/**
 * The lines a list or drop-down control shows, as its view lays them out: the subclass says how
 * many lines there are, their text, their size and which one is selected; the view keeps the
 * state of the control it shows (its selection goes there).
 */
public abstract class ListControlView extends AbstractCopyable {

	/** The kind of list the view shows, as its maker numbers it. */
	private short kind;
	/** The state of the control shown, or null while the view shows none. */
	private ControlObj.ListControlState state;

	/**
	 * Copy constructor: the copy shows the copy of the state the source shows.
	 */
	protected ListControlView(ListControlView source, CopyInfo info) {
		super(source, info);
		kind = source.kind;
		state = (ControlObj.ListControlState) Base64Util.copyValue(source.state, info);
	}

	/**
	 * A view of the given kind showing the state of a control, or none for a null state.
	 */
	protected ListControlView(ControlObj.ListControlState view, short kind) {
		this.kind = kind;
		load(view);
	}

	/**
	 * Shows the state of a control: the view reads its lines from it from now on; a null state
	 * keeps the one shown.
	 */
	protected void load(ControlObj.ListControlState view) {
		if (view != null)
			state = view;
	}

	@Override
	public void copyFrom(Constraint source, CopyInfo info) {
		ListControlView other = (ListControlView) source;
		kind = other.kind;
		super.copyFrom(source, info);
	}

	/** The state of the control shown, or null. */
	public ControlObj.ListControlState getControlState() {
		return state;
	}

	public short getKind() {
		return kind;
	}

	/**
	 * Selects the line at index: the control's state takes it as its selection; with notify the
	 * control is marked changed, so that what it is linked to follows.
	 */
	protected void select(int index, boolean notify) {
		if (state != null)
			state.setState(index, notify);
	}

	/** The text of the line at index; with normalized, the text as it is compared (trimmed). */
	protected abstract TextBuffer getItemText(int index, boolean normalized);

	/** The height of a line, in pixels. */
	protected abstract int getItemHeight();

	/** The width of the list, in pixels. */
	protected abstract int getItemWidth();

	/** The number of lines. */
	protected abstract int getItemCount();

	/** The index of the selected line. */
	protected abstract int getSelection();
}
