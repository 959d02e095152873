package com.selnotia.print;

/**
 * Drags the bar between the sheet tabs and the horizontal scroll bar, which sets the width of the
 * tab bar.
 */
class ResizeState extends InteractionState {
    private int offset;

    ResizeState(ToolController controller) {
        super(controller, (short) 11, true);
    }

    @Override
    public boolean hitTest() {
        return getView().getDisplayMode() != 0 && getView().tabBarSizer.contains(getX(), getY());
    }

    @Override
    public boolean onStart() {
        offset = getX() - getView().getModel().getTabBarWidth();
        setCursor(getCursorType());
        return true;
    }

    @Override
    public boolean onDrag() {
        if (isCanceled())
            return true;
        int width = Math.max(0, Math.min(getX() - offset, getView().getWidth()));
        if (width != getView().getModel().getTabBarWidth()) {
            getView().getModel().setTabBarWidth(width);
            getView().refreshView();
        }
        return true;
    }
}
