package com.selnotia.sheet;

import com.selnotia.core.Constant;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelItem;
import com.selnotia.util.CopyInfo;

/**
 * The protection flags of a range format (locked, hidden), each set or read from cells.
 */
public class StyleState extends ModelItem implements StyleFlags {

	/** The value both flags take when the state is reset. */
	private final boolean initial;
	private boolean locked;
	private boolean hidden;

	/** A state whose flags are initial until they are read or set. */
	public StyleState(Object owner, boolean initial) {
		super(owner);
		this.initial = initial;
		locked = hidden = initial;
	}

	protected StyleState(StyleState pattern, CopyInfo copyInfo) {
		super(pattern, copyInfo);
		initial = pattern.initial;
	}

	@Override
	public Instantiable newInstance(CopyInfo copyInfo) {
		return new StyleState(this, copyInfo);
	}

	@Override
	protected Tag[] getKinds() {
		return new Tag[] { FLAG_A, FLAG_B };
	}

	public boolean isFlagA() {
		return locked;
	}

	public void setFlagA(boolean flag) {
		locked = flag;
		select(FLAG_A);
	}

	public boolean isFlagB() {
		return hidden;
	}

	public void setFlagB(boolean flag) {
		hidden = flag;
		select(FLAG_B);
	}

	@Override
	public void reset() {
		super.reset();
		locked = hidden = initial;
	}

	@Override
	public void copy(Constant source, CopyInfo copyInfo) {
		StyleState from = (StyleState) source;
		locked = from.locked;
		hidden = from.hidden;
		super.copy(source, copyInfo);
	}

	@Override
	protected boolean sameValues(Constant target) {
		StyleState o = (StyleState) target;
		return locked == o.locked && hidden == o.hidden;
	}
}
