package com.selnotia.drawing;

/**
 * The place a drawing object is put in: the container it is nested in (null for one standing on
 * the sheet itself) and the anchor that fixes where it stands.
 */
public class ObjectContainer implements com.selnotia.shape.ObjectRecord
{
    private final ObjectContainer parent;
    private Anchor anchor;

    public ObjectContainer(ObjectContainer parent, Anchor anchor)
    {
        this.parent = parent;
        this.anchor = anchor;
    }

    public ObjectContainer getParent()
    {
        return parent;
    }

    public Anchor getAnchor()
    {
        return anchor;
    }

    public void setAnchor(Anchor anchor)
    {
        this.anchor = anchor;
    }
}
