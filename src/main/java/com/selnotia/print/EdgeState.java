package com.selnotia.print;

/**
 * Drags one edge of the view (0 left, 1 top, 2 right, 3 bottom).
 */
class EdgeState extends InteractionState {
    private final int edge;

    EdgeState(ToolController controller, int edge) {
        super(controller, (short) (edge % 2 == 0 ? 3 : 5), true);
        this.edge = edge;
    }

    @Override
    public boolean hitTest() {
        return getView().edgeAt(getX(), getY()) == edge;
    }

    @Override
    public boolean onStart() {
        setCursor(getCursorType());
        return true;
    }

    @Override
    public boolean onDrag() {
        if (!isCanceled())
            getView().moveEdge(edge, getX(), getY());
        return true;
    }
}
