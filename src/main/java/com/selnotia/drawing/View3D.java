package com.selnotia.drawing;

/**
 * The 3-D view of a chart: rotations, perspective, depth and height percentages, and right-angle axes.
 */
public class View3D
{
    protected int rotationX;
    protected int rotationY = 20;
    protected int perspective = 30;
    protected int depthPercent = 100;
    protected int heightPercent = 100;
    protected boolean rightAngleAxes = true;

    public int getRotationX()
    {
        return rotationX;
    }

    public void setRotationX(int rotationX)
    {
        this.rotationX = rotationX;
    }

    public int getRotationY()
    {
        return rotationY;
    }

    public void setRotationY(int rotationY)
    {
        this.rotationY = rotationY;
    }

    public int getPerspective()
    {
        return perspective;
    }

    public void setPerspective(int perspective)
    {
        this.perspective = perspective;
    }

    public int getDepthPercent()
    {
        return depthPercent;
    }

    public void setDepthPercent(int depthPercent)
    {
        this.depthPercent = depthPercent;
    }

    public int getHeightPercent()
    {
        return heightPercent;
    }

    public void setHeightPercent(int heightPercent)
    {
        this.heightPercent = heightPercent;
    }

    public boolean isRightAngleAxes()
    {
        return rightAngleAxes;
    }

    public void setRightAngleAxes(boolean rightAngleAxes)
    {
        this.rightAngleAxes = rightAngleAxes;
    }
}
