package com.selnotia.ooxml;

/**
 * A relationship of a package part, as the readers of a part's relationship table keep it by id:
 * its target, type and id.
 */
public class RelEntry extends com.selnotia.opc.Relationship {

    public RelEntry(String target, String type, String id, boolean external) {
        super(target, type, id, external);
    }

    public RelEntry(String target, String type, String id) {
        super(target, type, id);
    }
}
