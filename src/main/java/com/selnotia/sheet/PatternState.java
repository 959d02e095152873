package com.selnotia.sheet;

import com.selnotia.core.Constant;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelItem;
import com.selnotia.core.PropertyException;
import com.selnotia.format.ColorRecord;
import com.selnotia.j.PatternFormat;
import com.selnotia.util.CopyInfo;

/**
 * The fill of a range format: the pattern, its foreground and background colors, and the flag
 * kept with them.
 */
public class PatternState extends ModelItem implements PatternFormat, PatternFlags {

	private short pattern;
	private ColorRecord foreground = new ColorRecord(true);
	private ColorRecord background = new ColorRecord(true);
	private boolean flag;

	public PatternState(Object owner) {
		super(owner);
	}

	protected PatternState(PatternState pattern, CopyInfo copyInfo) {
		super(pattern, copyInfo);
	}

	@Override
	public Instantiable newInstance(CopyInfo copyInfo) {
		return new PatternState(this, copyInfo);
	}

	@Override
	protected Tag[] getKinds() {
		return new Tag[] { PATTERN, FOREGROUND, BACKGROUND, FLAG };
	}

	public short getPattern() {
		return pattern;
	}

	public void setPattern(short pattern) throws PropertyException {
		if (pattern < 0 || pattern > 18 && pattern != 51)
			throw new PropertyException();
		this.pattern = pattern;
		select(PATTERN);
	}

	public ColorRecord getForeground() {
		return foreground;
	}

	public void setForeground(ColorRecord color) {
		foreground = color != null ? color : new ColorRecord(true);
		select(FOREGROUND);
	}

	public ColorRecord getBackground() {
		return background;
	}

	public void setBackground(ColorRecord color) {
		background = color != null ? color : new ColorRecord(true);
		select(BACKGROUND);
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
		select(FLAG);
	}

	public boolean hasLayout() {
		return hasValue(PATTERN) || hasValue(FOREGROUND) || hasValue(BACKGROUND);
	}

	@Override
	public void reset() {
		super.reset();
		pattern = 0;
		foreground = new ColorRecord(true);
		background = new ColorRecord(true);
		flag = false;
	}

	@Override
	public void copy(Constant source, CopyInfo copyInfo) {
		PatternState from = (PatternState) source;
		pattern = from.pattern;
		foreground = from.foreground;
		background = from.background;
		flag = from.flag;
		super.copy(source, copyInfo);
	}

	@Override
	protected boolean sameValues(Constant target) {
		PatternState o = (PatternState) target;
		return pattern == o.pattern && foreground.sameAs(o.foreground) && background.sameAs(o.background)
				&& flag == o.flag;
	}
}
