package com.selnotia.opc;

/**
 * One relationship of a package part: the id it is known by in the source part, the type URI,
 * and the target, which is a part path relative to the source part or, for an external
 * relationship, a URI outside the package.
 */
public class Relationship {

    private String target;
    private final String type;
    private final String id;
    private final boolean external;

    public Relationship(String target, String type, String id, boolean external) {
        this.target = target;
        this.type = type;
        this.id = id;
        this.external = external;
    }

    public Relationship(String target, String type, String id) {
        this(target, type, id, false);
    }

    public Relationship(Relationship other) {
        this(other.target, other.type, other.id, other.external);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean isExternal() {
        return external;
    }
}
