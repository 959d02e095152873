package com.selnotia;

import com.selnotia.graphics.Session;
import com.selnotia.shape.Shape;

/**
 * The key of a cached shape item: the shape and the session it is drawn in, or for a shape of a
 * group the group index in place of the shape.
 */
class ItemCache {
    private Shape shape;
    private Session session;
    private int group = -1;

    void set(Shape shape, Session session) {
        this.shape = shape;
        this.session = session;
        this.group = -1;
    }

    void setGroup(int group, Shape shape, Session session) {
        this.shape = shape;
        this.session = session;
        this.group = group;
    }

    void clear() {
        shape = null;
        session = null;
        group = -1;
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof ItemCache))
            return false;
        ItemCache o = (ItemCache) obj;
        if (group != o.group || session != o.session)
            return false;
        return group >= 0 || shape == o.shape;
    }

    public int hashCode() {
        int h = System.identityHashCode(session);
        return group >= 0 ? h * 31 + group : h * 31 + System.identityHashCode(shape);
    }
}
