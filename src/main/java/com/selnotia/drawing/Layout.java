package com.selnotia.drawing;

/**
 * Sets the manual layout of a chart part.
 */
public class Layout
{
    /**
     * Fills a frame's layout from the values read: factors move the part from its automatic
     * place, other values place it.
     */
    public static class Builder
    {
        private final Frame.Layout target;

        public Builder(Frame.Layout target)
        {
            this.target = target;
        }

        public void setX(double x)
        {
            target.x = x;
            target.autoPosition = false;
        }

        public void setY(double y)
        {
            target.y = y;
            target.autoPosition = false;
        }

        public void setXFactor(double x)
        {
            target.offsetX = x;
            target.offsetMode = true;
            target.autoPosition = false;
        }

        public void setYFactor(double y)
        {
            target.offsetY = y;
            target.offsetMode = true;
            target.autoPosition = false;
        }

        public void setWidth(double width)
        {
            target.width = width;
            target.autoSize = false;
        }

        public void setHeight(double height)
        {
            target.height = height;
            target.autoSize = false;
        }

        public void setWidthFactor(double width)
        {
            setWidth(width);
        }

        public void setHeightFactor(double height)
        {
            setHeight(height);
        }

        public void setInnerTarget(boolean inner)
        {
            target.innerTarget = inner;
        }
    }
}
