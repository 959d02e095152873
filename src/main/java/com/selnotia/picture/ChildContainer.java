/*
 * Keeps a container's list of child shape nodes in line with the child objects of its group, and
 * rebuilds that list whenever it is marked dirty. Layout, transform, scale, hit testing and
 * dispose walk the list through next() and pass the call on to each child. validate and find call
 * updateIfDirty first, so they see a list that matches the model. rebuildChildren keeps the nodes
 * it can find again by object, creates nodes for new objects and destroys the ones left over.
 * markDirty reaches into nested containers, so the whole subtree is rebuilt lazily on the next
 * validate or find.
 */
package com.selnotia.picture;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.TransformBase;

public class ChildContainer extends ShapeNode
{
	private ShapeNode firstChild;
	/**
	 * Set during a rebuild that shows objects: the OR of every kept child's isMoved(); this and
	 * hasResized are reset to false only at the start of that branch.
	 */
	boolean hasMoved;
	boolean hasResized;
	/**
	 * Starts true, so the first validate or find builds the list before any child is visited.
	 */
	boolean dirty = true;

	public ShapeNode getFirstChild()
	{
		return firstChild;
	}

	@Override
	public void dispose()
	{
		ShapeNode child = firstChild;
		do
		{
			if (child == null)
				break;
			child.dispose();
			child = child.next();
		} while (true);
		super.dispose();
	}

	@Override
	public boolean isContainer()
	{
		return true;
	}

	@Override
	void layout(Painter painter, CellOffset celloffset, TransformBase transformbase)
	{
		ShapeNode child = firstChild;
		do
		{
			if (child == null)
				break;
			child.layout(painter, celloffset, transformbase);
			child = child.next();
		} while (true);
	}

	@Override
	void transform(Painter painter, short kind, double values[], CellOffset celloffset)
	{
		ShapeNode child = firstChild;
		do
		{
			if (child == null)
				break;
			child.transform(painter, kind, values, celloffset);
			child = child.next();
		} while (true);
	}

	@Override
	void scale(Painter painter, double factor, TransformBase transformbase)
	{
		ShapeNode child = firstChild;
		do
		{
			if (child == null)
				break;
			child.scale(painter, factor, transformbase);
			child = child.next();
		} while (true);
	}

	void updateIfDirty()
	{
		if (dirty)
			rebuildChildren();
	}

	/**
	 * Marks this container and, depth first, every nested container dirty, without rebuilding
	 * anything; the rebuild happens on the next updateIfDirty.
	 */
	void markDirty()
	{
		for (ShapeNode child = firstChild; child != null; child = child.next())
			if (child.isContainer())
				((ChildContainer)child).markDirty();

		dirty = true;
	}

	void rebuildChildren()
	{
		ShapeContext context = getContext();
		ShapeModel model = context.model;
		model.prepare();
		ObjectLayout layout = model.getLayout();
		ShapeNode oldList = firstChild;
		firstChild = null;
		ShapeNode previous = null;
		// When objects are not shown, firstChild stays null and the loop below destroys the whole
		// previous list.
		if (model.settings.showsObjects())
		{
			ObjectGroup objectgroup = (ObjectGroup)getObject();
			hasResized = false;
			hasMoved = false;
			int j = 0;
			for (; j < objectgroup.childCount(); j++)
			{
				DrawObject drawobject = objectgroup.childAt(j);
				boolean included = layout.includes(drawobject);
				// A child is kept if the layout includes it or acceptsChild accepts it; the base
				// acceptsChild accepts everything, so only subclasses narrow this.
				if (included || acceptsChild(drawobject))
				{
					// reuse the node already built for this object, if any
					ShapeNode node = ShapeNode.findNode(oldList, drawobject);
					if (node == null)
					{
						node = model.createNode(drawobject);
						node.attach(drawobject, included, context, this);
					}
					else
					{
						// Taking the reused node out of oldList keeps it from being destroyed by
						// the clean-up loop at the end.
						oldList = node.removeFrom(oldList);
					}
					// Inserting after the previous kept node makes the new list follow the group's
					// child order.
					firstChild = node.insertAfter(firstChild, previous);
					previous = node;
					// Reused nodes get their inclusion from the current layout too, not from the
					// previous rebuild.
					node.setIncluded(layout.includes(node.getObject()));
					node.update();
					hasMoved |= node.isMoved();
					hasResized |= node.isResized();
					// Nested containers rebuild only if they are dirty themselves; a clean one
					// keeps its list.
					if (node.isContainer())
						((ChildContainer)node).updateIfDirty();
				}
			}

			int k = layout.size();
			// Each child is invalidated unless it is inline and the layout holds at most one
			// entry.
			for (ShapeNode child = firstChild; child != null; child = child.next())
				if (!child.isInline() || k > 1)
					child.invalidate();

		}

		// nodes left over from the previous list are no longer used
		do
		{
			if (oldList == null)
				break;
			oldList.destroy();
			oldList = oldList.removeFrom(oldList);
		} while (true);

		dirty = false;
	}

	@Override
	public boolean hitTest(int x, int y)
	{
		ShapeNode child = firstChild;
		do
		{
			if (child == null)
				break;
			// The first child hit, in list order, ends the search.
			if (child.hitTest(x, y))
				return true;
			child = child.next();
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
		for (ShapeNode child = firstChild; child != null; child = child.next())
			child.validate();

		super.validate();
	}

	@Override
	public Object find(Object obj)
	{
		Object found = null;
		updateIfDirty();
		// Children are searched in list order, and the search stops at the first non-null result.
		for (ShapeNode child = firstChild; found == null && child != null; child = child.next())
			found = child.find(obj);

		return found;
	}


}
