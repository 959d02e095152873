package com.selnotia.picture;

import com.selnotia.shape.ShapeSheet;
import com.selnotia.shape.ShapeView;

import java.util.ArrayList;

/**
 * The drawing of one sheet: its drawn objects, the key its sheet is found by and the format
 * cache key of its objects. Changes mark it modified.
 */
public class Drawing extends ShapeSheet
{
    /**
     * The objects of the drawing, in the order they were registered.
     */
    public class Objects extends com.selnotia.drawing.ObjectCollection
    {
        private final ArrayList<DrawObject> items = new ArrayList<DrawObject>();

        /** A drawn object joins the drawing; other shapes are none of its objects. */
        @Override
        public void add(com.selnotia.shape.Shape shape)
        {
            if (shape instanceof DrawObject)
                register((DrawObject) shape);
        }

        @Override
        public void remove(com.selnotia.shape.Shape shape)
        {
            if (shape instanceof DrawObject)
                unregister((DrawObject) shape);
        }

        public void register(DrawObject object)
        {
            if (!items.contains(object))
            {
                if (!items.isEmpty())
                    items.get(items.size() - 1).next = object;
                object.next = null;
                items.add(object);
                addChild(object);
            }
        }

        public void unregister(DrawObject object)
        {
            int i = items.indexOf(object);
            if (i < 0)
                return;
            items.remove(i);
            if (i > 0)
                items.get(i - 1).next = i < items.size() ? items.get(i) : null;
            object.next = null;
            removeChild(object);
        }

        @Override
        public int size()
        {
            return items.size();
        }

        @Override
        public DrawObject get(int index)
        {
            return items.get(index);
        }

        public DrawObject first()
        {
            return items.isEmpty() ? null : items.get(0);
        }
    }

    /** The key of the format cache the objects' formats are kept in. */
    public int formatKey;
    private final Objects objects = new Objects();
    private boolean modified;

    public Drawing(ShapeView view, Object nameKey)
    {
        super(view);
        setSheet(nameKey);
    }

    /**
     * The key the sheet of this drawing is found by.
     */
    public Object getNameKey()
    {
        return getSheet();
    }

    /** The key the sheet of this drawing is found by (SheetModel.lookup), as getNameKey. */
    public Object getHandle()
    {
        return getNameKey();
    }

    public Objects getObjects()
    {
        return objects;
    }

    private ObjectGroup root;

    /**
     * The group holding the objects on top of the drawing, the patriarch a file writes them in;
     * its children are the drawing's top-level objects as they are now.
     */
    public ObjectGroup getRoot()
    {
        if (root == null)
            root = new ObjectGroup(this, (ObjectGroup) null);
        root.children = new com.selnotia.util.NestedArray(DrawObject.class);
        for (int i = 0; i < objects.size(); i++)
            if (objects.get(i).topLevel)
                root.children.insertAt(objects.get(i), root.children.size());
        return root;
    }

    /** Makes the drawing ready for objects to be added: its top group holds its objects as they are. */
    public void prepare()
    {
        getRoot();
    }

    public void setModified()
    {
        modified = true;
        fireChanged();
    }

    public boolean isModified()
    {
        return modified;
    }

    public void clearModified()
    {
        modified = false;
    }
}
