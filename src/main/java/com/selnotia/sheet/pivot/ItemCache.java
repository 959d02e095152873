package com.selnotia.sheet.pivot;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the groups of an area by the key their kind, total flag, depth and nodes give. Groups
 * with the same key are told apart by comparing their nodes.
 */
public class ItemCache {
    private final HashMap<Long, ArrayList<PivotGroup>> groups = new HashMap<Long, ArrayList<PivotGroup>>();

    public void add(PivotGroup group) {
        Long key = group.getKey();
        ArrayList<PivotGroup> list = this.groups.get(key);
        if (list == null) {
            list = new ArrayList<PivotGroup>(1);
            this.groups.put(key, list);
        }
        list.add(group);
    }

    /**
     * The group with the key and the same kind, total flag, depth and nodes, or null.
     */
    public PivotGroup find(long key, int depth, short kind, boolean total, PivotGroup.ValueList values) {
        ArrayList<PivotGroup> list = this.groups.get(key);
        if (list == null)
            return null;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).sameAs(key, depth, kind, total, values))
                return list.get(i);
        return null;
    }

    public void clear() {
        this.groups.clear();
    }
}
