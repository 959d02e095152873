package com.selnotia.picture;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.TransformBase;

public class ChildContainer extends ShapeNode
{
	private ShapeNode firstChild;
	boolean hasMoved;
	boolean hasResized;
	/**
	 * Starts dirty so that the first validate or find builds the child list.
	 */
	boolean dirty = true;

	public ShapeNode getFirstChild()
	{
		return firstChild;
	}

	@Override
	public void dispose()
	{
		// Children are disposed before the container itself.
		ShapeNode ajshapetreenode = firstChild;
		do
		{
			if (ajshapetreenode == null)
				break;
			ajshapetreenode.dispose();
			ajshapetreenode = ajshapetreenode.next();
		} while (true);
		super.dispose();
	}

	@Override
	public boolean isContainer()
	{
		return true;
	}

	@Override
	void layout(Painter xlscanvas, CellOffset celloffset, TransformBase transformbase)
	{
		ShapeNode ajshapetreenode = firstChild;
		do
		{
			if (ajshapetreenode == null)
				break;
			ajshapetreenode.layout(xlscanvas, celloffset, transformbase);
			ajshapetreenode = ajshapetreenode.next();
		} while (true);
	}

	@Override
	void transform(Painter xlscanvas, short i, double ad[], CellOffset celloffset)
	{
		ShapeNode ajshapetreenode = firstChild;
		do
		{
			if (ajshapetreenode == null)
				break;
			ajshapetreenode.transform(xlscanvas, i, ad, celloffset);
			ajshapetreenode = ajshapetreenode.next();
		} while (true);
	}

	@Override
	void scale(Painter xlscanvas, double d, TransformBase transformbase)
	{
		ShapeNode ajshapetreenode = firstChild;
		do
		{
			if (ajshapetreenode == null)
				break;
			ajshapetreenode.scale(xlscanvas, d, transformbase);
			ajshapetreenode = ajshapetreenode.next();
		} while (true);
	}

	void updateIfDirty()
	{
		if (dirty)
			rebuildChildren();
	}

	void markDirty()
	{
		// Nested containers are flagged first, so a rebuild reaches every level.
		for (ShapeNode ajshapetreenode = firstChild; ajshapetreenode != null; ajshapetreenode = ajshapetreenode.next())
			if (ajshapetreenode.isContainer())
				((ChildContainer)ajshapetreenode).markDirty();

		dirty = true;
	}

	/**
	 * Rebuilds the child node list in the group's child order, reusing nodes that already exist
	 * for the same object.
	 */
	void rebuildChildren()
	{
		ShapeContext context = getContext();
		ShapeModel ajshapemodel = context.model;
		ajshapemodel.prepare();
		ObjectLayout ascomplexobjectlayout = ajshapemodel.getLayout();
		ShapeNode ajshapetreenode = firstChild;
		// The old list is detached here; any node not reused from it is destroyed below.
		firstChild = null;
		ShapeNode ajshapetreenode2 = null;
		// When objects are hidden, the list stays empty and every old node is destroyed.
		if (ajshapemodel.settings.showsObjects())
		{
			ObjectGroup objectgroup = (ObjectGroup)getObject();
			// Movement and resize flags are reset here and then OR-ed over all children, so they
			// report a change in any child.
			hasResized = false;
			hasMoved = false;
			int j = 0;
			for (; j < objectgroup.childCount(); j++)
			{
				DrawObject drawobject = objectgroup.childAt(j);
				boolean flag = ascomplexobjectlayout.includes(drawobject);
				// A child gets a node if the layout includes it or acceptsChild allows it;
				// acceptsChild here always allows it.
				if (flag || acceptsChild(drawobject))
				{
					// reuse the node already built for this object, if any
					ShapeNode ajshapetreenode1 = ShapeNode.findNode(ajshapetreenode, drawobject);
					if (ajshapetreenode1 == null)
					{
						ajshapetreenode1 = ajshapemodel.createNode(drawobject);
						ajshapetreenode1.attach(drawobject, flag, context, this);
					}
					else
					{
						ajshapetreenode = ajshapetreenode1.removeFrom(ajshapetreenode);
					}
					firstChild = ajshapetreenode1.insertAfter(firstChild, ajshapetreenode2);
					ajshapetreenode2 = ajshapetreenode1;
					ajshapetreenode1.setIncluded(ascomplexobjectlayout.includes(ajshapetreenode1.getObject()));
					ajshapetreenode1.update();
					hasMoved |= ajshapetreenode1.isMoved();
					hasResized |= ajshapetreenode1.isResized();
					if (ajshapetreenode1.isContainer())
						((ChildContainer)ajshapetreenode1).updateIfDirty();
				}
			}

			int k = ascomplexobjectlayout.size();
			for (ShapeNode ajshapetreenode3 = firstChild; ajshapetreenode3 != null; ajshapetreenode3 = ajshapetreenode3.next())
				if (!ajshapetreenode3.isInline() || k > 1)
					ajshapetreenode3.invalidate();

		}

		// nodes left over from the previous list are no longer used
		do
		{
			if (ajshapetreenode == null)
				break;
			ajshapetreenode.destroy();
			ajshapetreenode = ajshapetreenode.removeFrom(ajshapetreenode);
		} while (true);

		dirty = false;
	}

	@Override
	public boolean hitTest(int i, int j)
	{
		// True if any child is hit; the container has no hit area of its own.
		ShapeNode ajshapetreenode = firstChild;
		do
		{
			if (ajshapetreenode == null)
				break;
			if (ajshapetreenode.hitTest(i, j))
				return true;
			ajshapetreenode = ajshapetreenode.next();
		} while (true);
		return false;
	}

	protected boolean acceptsChild(DrawObject drawobject)
	{
		return true;
	}

	@Override
	public void validate()
	{
		updateIfDirty();
		for (ShapeNode ajshapetreenode = firstChild; ajshapetreenode != null; ajshapetreenode = ajshapetreenode.next())
			ajshapetreenode.validate();

		super.validate();
	}

	@Override
	public Object find(Object obj)
	{
		Object obj1 = null;
		updateIfDirty();
		// The list is rebuilt first if dirty, and the first non-null result in list order wins.
		for (ShapeNode ajshapetreenode = firstChild; obj1 == null && ajshapetreenode != null; ajshapetreenode = ajshapetreenode.next())
			obj1 = ajshapetreenode.find(obj);

		return obj1;
	}


}
