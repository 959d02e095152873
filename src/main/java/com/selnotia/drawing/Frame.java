package com.selnotia.drawing;

/**
 * The frame of a chart part: its manual layout, if any.
 */
public class Frame
{
    /**
     * Where a part is placed: automatic, or at x and y with a size, as fractions of the chart;
     * in offset mode x and y move the part from its automatic place instead.
     */
    public static class Layout
    {
        boolean autoPosition = true;
        boolean autoSize = true;
        boolean offsetMode;
        boolean innerTarget;
        double x, y, width, height;
        double offsetX, offsetY;

        public boolean isAutoPosition()
        {
            return autoPosition;
        }

        public boolean isAutoSize()
        {
            return autoSize;
        }

        public boolean isOffsetMode()
        {
            return offsetMode;
        }

        public boolean isInnerTarget()
        {
            return innerTarget;
        }

        public double getX()
        {
            return x;
        }

        public double getY()
        {
            return y;
        }

        public double getWidth()
        {
            return width;
        }

        public double getHeight()
        {
            return height;
        }

        public double getOffsetX()
        {
            return offsetX;
        }

        public double getOffsetY()
        {
            return offsetY;
        }
    }

    private final Layout layout = new Layout();

    public Layout getLayout()
    {
        return layout;
    }
}
