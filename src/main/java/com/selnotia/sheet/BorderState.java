package com.selnotia.sheet;

import com.selnotia.core.Constant;
import com.selnotia.core.FormatFields;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelItem;
import com.selnotia.core.PropertyException;
import com.selnotia.format.ColorRecord;
import com.selnotia.util.CopyInfo;

/**
 * The borders of a range format: a line style and a color for each of the eight sides (the four
 * outer sides, the lines inside and the two diagonals). A side read from cells whose borders
 * differ is mixed; a side set, or read alike from every cell, is applied. Setting a side leaves
 * the state pending until normalize gives the sides set without a color the automatic color.
 */
public class BorderState extends ModelItem implements Borders {

	private static final Tag[] SIDES = { TOP, LEFT, BOTTOM, RIGHT, INNER_VERTICAL, INNER_HORIZONTAL, DIAGONAL_DOWN,
			DIAGONAL_UP };

	private final short[] styles = new short[SIDES.length];
	private final ColorRecord[] colors = new ColorRecord[SIDES.length];
	private boolean pending;

	public BorderState(Object owner) {
		super(owner);
		clearValues();
	}

	protected BorderState(BorderState pattern, CopyInfo copyInfo) {
		super(pattern, copyInfo);
		clearValues();
	}

	@Override
	public Instantiable newInstance(CopyInfo copyInfo) {
		return new BorderState(this, copyInfo);
	}

	@Override
	protected Tag[] getKinds() {
		return SIDES.clone();
	}

	private static int indexOf(FormatFields.Field side) {
		for (int i = 0; i < SIDES.length; i++)
			if (SIDES[i] == side)
				return i;
		throw new PropertyException();
	}

	private void clearValues() {
		java.util.Arrays.fill(styles, (short) 0);
		for (int i = 0; i < colors.length; i++)
			colors[i] = new ColorRecord(true);
		pending = false;
	}

	public LineStyle getStyle(FormatFields.Field side) {
		return LineStyle.of(styles[indexOf(side)]);
	}

	public ColorRecord getColor(FormatFields.Field side) {
		return colors[indexOf(side)];
	}

	/** The color of a side, never null (the automatic color when none is set). */
	public ColorRecord getColorRecord(FormatFields.Field side) {
		ColorRecord c = colors[indexOf(side)];
		return c != null ? c : new ColorRecord(true);
	}

	public boolean hasStyle(FormatFields.Field side, short style) {
		return styles[indexOf(side)] == style;
	}

	public boolean isApplied(FormatFields.Field side) {
		return hasValue(side);
	}

	public void setStyle(FormatFields.Field side, short style) throws PropertyException {
		if (LineStyle.of(style) == null)
			throw new PropertyException();
		styles[indexOf(side)] = style;
		select(side);
		pending = true;
	}

	public void setColor(FormatFields.Field side, ColorRecord color) {
		colors[indexOf(side)] = color != null ? new ColorRecord(color) : new ColorRecord(true);
		select(side);
		pending = true;
	}

	/** Sets a side to the style and color a cell has (color null for the automatic color). */
	public void setBorder(FormatFields.Field side, short style, com.selnotia.draw.RGBColor color)
			throws PropertyException {
		if (LineStyle.of(style) == null)
			throw new PropertyException();
		int i = indexOf(side);
		styles[i] = style;
		colors[i] = com.selnotia.j.CellFormat.record(color);
		select(side);
	}

	/** The side no longer counts, and has no line. */
	public void clearSide(FormatFields.Field side) {
		int i = indexOf(side);
		styles[i] = 0;
		colors[i] = new ColorRecord(true);
		deselect(side);
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isPending() {
		return pending;
	}

	/** Some side is applied, so that the borders are written with the format. */
	public boolean isActive() {
		for (Tag side : SIDES)
			if (isApplied(side))
				return true;
		return false;
	}

	/**
	 * Before the format is applied: a side without a line gets the automatic color, so that its
	 * color compares equal wherever it is written, and the state is no longer pending.
	 */
	public void normalize() {
		for (int i = 0; i < SIDES.length; i++)
			if (styles[i] == 0 && (colors[i] == null || !colors[i].isAuto()))
				colors[i] = new ColorRecord(true);
		pending = false;
	}

	@Override
	public void reset() {
		super.reset();
		clearValues();
	}

	@Override
	public void copy(Constant source, CopyInfo copyInfo) {
		BorderState from = (BorderState) source;
		System.arraycopy(from.styles, 0, styles, 0, styles.length);
		for (int i = 0; i < colors.length; i++)
			colors[i] = from.colors[i] != null ? new ColorRecord(from.colors[i]) : null;
		pending = from.pending;
		super.copy(source, copyInfo);
	}

	@Override
	protected boolean sameValues(Constant target) {
		BorderState other = (BorderState) target;
		for (int i = 0; i < SIDES.length; i++)
			if (styles[i] != other.styles[i] || !getColorRecord(SIDES[i]).sameAs(other.getColorRecord(SIDES[i])))
				return false;
		return true;
	}
}
