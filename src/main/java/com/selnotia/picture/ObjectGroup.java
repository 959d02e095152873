/*
 * A group drawing object that holds child DrawObjects in a NestedArray, plus a style rectangle.
 * The view operations (release, create, remove) run on the group itself first and then on its
 * children from last to first. accept visits the children before the group, and refresh visits
 * only the children. Adding a child sets its parent, clears its top-level flag and registers it
 * with the owner's object registry. A deep copy of a displayed group tears down its views before
 * the children are replaced and builds them again afterwards.
 */
package com.selnotia.picture;

import com.selnotia.draw.DirtyRect;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.NestedArray;
import com.selnotia.biff.BiffReader;

/**
 * 支持组合图形
 */
public class ObjectGroup extends DrawObject
{
	public NestedArray children = new NestedArray(DrawObject.class);
	private DirtyRect style = new DirtyRect();

	protected ObjectGroup(ObjectGroup objectgroup, CopyInfo copyinfo) {
		super(objectgroup, copyinfo);
	}

	ObjectGroup(Drawing book, ObjectGroup objectgroup)
	{
		// Takes the next id from the drawing's id source; both constructors pass kind 4 and false
		// to the base.
		super(book, book.getIdSource().nextId(), objectgroup, (short)4, false);
		init();
	}

	ObjectGroup(Drawing book, int id, ObjectGroup objectgroup, BiffReader reader) throws Exception
	{
		super(book, id, objectgroup, (short)4, false);
		init();
	}

	@Override
	protected Copyable2 createCopy(CopyInfo copyinfo)
	{
		return new ObjectGroup(this, copyinfo);
	}

	@Override
	protected void copyFrom(Constraint constraint, CopyInfo copyinfo)
	{
		super.copyFrom(constraint, copyinfo);
		ObjectGroup objectgroup = (ObjectGroup)constraint;
		// Views are removed only for a displayed group copied deeply, since only then are the
		// child objects replaced under them.
		boolean flag = isDisplayed() && copyinfo.isDeep();
		if (flag)
		{
			releaseViews();
			removeViews();
		}
		children.copy(objectgroup.children, copyinfo);
		style.copy(objectgroup.style, copyinfo);
		// isDisplayed is checked again after the copy, because the super copy and the child copy
		// run in between.
		if (isDisplayed() && copyinfo.isDeep())
			createViews();
	}

	@Override
	void releaseViews()
	{
		super.releaseViews();
		int i = children.size();
		do
		{
			int j = i;
			i = j - 1;
			if (j > 0)
				((DrawObject)children.get(i)).releaseViews();
			else
				return;
		} while (true);
	}

	@Override
	void createViews()
	{
		super.createViews();
		int i = children.size();
		do
		{
			int j = i;
			i = j - 1;
			if (j > 0)
				((DrawObject)children.get(i)).createViews();
			else
				return;
		} while (true);
	}

	@Override
	void removeViews()
	{
		super.removeViews();
		int i = children.size();
		do
		{
			int j = i;
			i = j - 1;
			if (j > 0)
				((DrawObject)children.get(i)).removeViews();
			else
				return;
		} while (true);
	}

	public void addChild(DrawObject drawobject, int i)
	{
		drawobject.setParent(this);
		insertChild(drawobject, i, true);
		owner.setModified();
	}

	void appendChild(DrawObject drawobject, boolean flag)
	{
		insertChild(drawobject, children.size(), flag);
	}

	void insertChild(DrawObject drawobject, int i, boolean flag)
	{
		drawobject.topLevel = false;
		// With flag set, the object is unregistered before insertion and registered again
		// afterwards; addChild always passes true, appendChild passes the caller's flag.
		if (flag)
			owner.getObjects().unregister(drawobject);
		children.insertAt(drawobject, i);
		owner.getObjects().register(drawobject);
	}

	public DirtyRect getStyle()
	{
		return style;
	}

	@Override
	public String getDefaultName(int i)
	{
		return Messages.of(getWorkbook()).format(1073741877, Integer.toString(i));
	}

	public DrawObject getChild(int i)
	{
		return (DrawObject)children.get(i);
	}

	public int childCount()
	{
		return children.size();
	}

	public int getChildCount()
	{
		return childCount();
	}

	@Override
	public boolean isGroup()
	{
		return true;
	}

	public int indexOf(DrawObject drawobject) throws DefaultErrorType
	{
		int i = childCount();
		do
		{
			int j = i;
			i = j - 1;
			if (j <= 0 || drawobject == children.get(i))
				break;
		} while (true);
		if (i < 0)
			throw new DefaultErrorType();
		return i;
	}

	public DrawObject childAt(int i)
	{
		return (DrawObject)children.get(i);
	}

	@Override
	public boolean isEmpty()
	{
		// Any non-empty child makes the group non-empty; with no children, the base class decides.
		for (int i = childCount(); i-- > 0;)
			if (!childAt(i).isEmpty())
				return false;

		return super.isEmpty();
	}

	public void applyStyle(DirtyRect dirtyrect)
	{
		style.setFrom(dirtyrect);
	}

	@Override
	public void accept(ObjectVisitor visitor)
	{
		// Children are visited last to first, and the group itself after them.
		for (int i = childCount(); i-- > 0;)
			childAt(i).accept(visitor);

		super.accept(visitor);
	}

	@Override
	public void refresh()
	{
		// Refreshes only the children, in index order; no refresh of the group itself is done
		// here.
		for (int i = 0; i < childCount(); i++)
			childAt(i).refresh();

	}


}
