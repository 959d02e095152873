/*
 * Base for shapes drawn on a sheet, holding the sheet, a style kind and a flag. The constructors
 * that build from a parent and page, or from a group, call init. The descriptor constructor names
 * the shape, falling back to a default name. The copy constructor passes the sheet through
 * RefFormatter.equalsNullSafe with the copy info, and copyFrom carries over the kind and the flag.
 * Hooks for merge, group, anchor, level and visibility return empty defaults.
 */
package com.selnotia.biff;

import com.selnotia.picture.DrawingContainer;
import com.selnotia.picture.DrawingPage;
import com.selnotia.picture.DrawingShape;
import com.selnotia.picture.ObjectGroup;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.SharedRef;
import com.selnotia.util.StringUtil;

public abstract class ShapeBase extends DrawingShape
{
	public final SheetData sheet;

	public short styleKind;

	public boolean flagged = false;

	protected ShapeBase(ShapeBase src, CopyInfo info)
	{
		super(src, info);
		this.sheet = (SheetData) RefFormatter.equalsNullSafe(
			(SharedRef) src.sheet, info);
	}

	public ShapeBase(SheetData sheet, DrawingContainer parent,
		DrawingPage page, short kind, boolean index)
	{
		super(parent, page, index);
		this.sheet = sheet;
		this.styleKind = kind;

		init();
	}

	public ShapeBase(SheetData ss, int flags, ObjectGroup page, short kind) throws Exception
	{
		super(ss.getBook(), flags, page, null);
		this.sheet = ss;
		this.styleKind = kind;

		init();
	}

	public ShapeBase(SheetData sheet, DrawingShape.Descriptor opt, short metaFmt)
	{
		super(opt);
		this.sheet = sheet;
		this.styleKind = metaFmt;

		// generate a default name when none is given
		String name = opt.getName();
		// A name that StringUtil.isEmpty reports as empty is replaced by a default taken from the
		// descriptor's type.
		if (StringUtil.isEmpty(name, true))
		{
			name = defaultName(opt.getType());
		}

		setName(name);
	}

	@Override
	protected void copyFrom(Constraint source, CopyInfo info)
	{
		super.copyFrom(source, info);
		ShapeBase other = (ShapeBase) source;
		this.styleKind = other.styleKind;
		this.flagged = other.flagged;
	}

	public SheetData getSheet()
	{
		return sheet;
	}

	public Evaluation getMergeAt(int off)
	{
		return null;
	}

	public EvaluationSource getGroupAt(int off)
	{
		return null;
	}

	public void onAttach()
	{
	}

	void onDetach()
	{
	}

	@Override
	public void refresh()
	{
		super.refresh();

	}

	/** The shape is drawn again. */
	public void invalidate()
	{
		refresh();
	}

	public AnchorInfo getAnchor()
	{
		return null;
	}

	public int getLevel()
	{
		return 0;
	}

	public boolean isHidden()
	{
		return false;
	}
}
