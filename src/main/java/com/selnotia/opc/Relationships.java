package com.selnotia.opc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The relationships of one package part, keyed by id in the order they were added. The names
 * after the core methods are the other names callers use for them.
 */
public class Relationships {

    private final LinkedHashMap relations = new LinkedHashMap();

    public void add(String id, Relationship relationship) {
        relations.put(id, relationship);
    }

    public Relationship get(String id) {
        return id == null ? null : (Relationship) relations.get(id);
    }

    /**
     * @return the target of the relationship with that id, or null when there is none
     */
    public String getTarget(String id) {
        Relationship r = get(id);
        return r == null ? null : r.getTarget();
    }

    /**
     * @return the relationships of that type, in the order they were added
     */
    public List<Relationship> getRelationsByType(String type) {
        ArrayList<Relationship> found = new ArrayList<Relationship>();
        for (Iterator it = relations.values().iterator(); it.hasNext();) {
            Relationship r = (Relationship) it.next();
            if (type.equals(r.getType())) {
                found.add(r);
            }
        }
        return found;
    }

    /**
     * @return the targets of the relationships of that type, in the order they were added
     */
    public ArrayList getTargetsByType(String type) {
        ArrayList targets = new ArrayList();
        for (Iterator it = getRelationsByType(type).iterator(); it.hasNext();) {
            targets.add(((Relationship) it.next()).getTarget());
        }
        return targets;
    }

    /**
     * @return the target of the first relationship of that type, or null
     */
    public String getTargetByType(String type) {
        List found = getRelationsByType(type);
        return found.isEmpty() ? null : ((Relationship) found.get(0)).getTarget();
    }

    /**
     * @return "rId" followed by the smallest number from 1 up that no relationship uses as id yet
     */
    public String generateId() {
        int n = 1;
        while (relations.containsKey("rId" + n)) {
            n++;
        }
        return "rId" + n;
    }

    public int size() {
        return relations.size();
    }

    public void clear() {
        relations.clear();
    }

    /**
     * @return a copy of the relationships by id
     */
    public Hashtable toHashtable() {
        return new Hashtable(relations);
    }

    public Hashtable getRelations() { return toHashtable(); }

    public void addRelationship(String id, Relationship relationship) { add(id, relationship); }

    public void put(String id, Relationship relationship) { add(id, relationship); }

    public ArrayList targetsOf(String type) { return getTargetsByType(type); }

    public Relationship getRelationship(String id) { return get(id); }

    public String targetOf(String id) { return getTarget(id); }

    public String getTargetById(String id) { return getTarget(id); }

    public String firstTarget(String type) { return getTargetByType(type); }

    public Hashtable asHashtable() { return toHashtable(); }

    public Hashtable getTable() { return toHashtable(); }
}
