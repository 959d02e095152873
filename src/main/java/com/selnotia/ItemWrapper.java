package com.selnotia;

import com.selnotia.graphics.Session;
import com.selnotia.shape.CachedItem;
import com.selnotia.shape.Shape;

/**
 * The item a view host keeps for a shape drawn in a session; it is its own cache key (see
 * AbstractSwingView.createRenderer).
 */
class ItemWrapper extends ItemCache implements CachedItem {
    ItemWrapper(Shape shape, Session session) {
        if (shape.shapeType == 1)
            setGroup(shape.groupIndex, shape, session);
        else
            set(shape, session);
    }
}
