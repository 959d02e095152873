package com.selnotia.view;

/**
 * Handles a drag on an object of a view by one of its edges or handles (see
 * CellRangeDragTool.createHandler).
 */
public abstract class ObjectHandler {
    /** The edge or handle of the object that the drag holds; instances are compared by identity. */
    public static class Edge {
    }

    private final Edge edge;

    protected ObjectHandler(Edge edge) {
        this.edge = edge;
    }

    public Edge getEdge() {
        return edge;
    }
}
