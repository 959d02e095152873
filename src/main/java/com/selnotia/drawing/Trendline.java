package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;

/**
 * A trend line of a series: its kind (0 exponential, 1 linear, 2 logarithmic, 3 moving average, 4 polynomial, 5 power), name, order, period, forecasts, intercept and the equation and R-squared labels.
 */
public class Trendline
{
    public short type = 1;
    protected String name;
    protected int order = 2;
    protected int period = 2;
    protected double forward;
    protected double backward;
    protected double intercept;
    protected boolean autoIntercept = true;
    protected boolean displayEquation;
    protected boolean displayRSquared;
    protected FillFormat format = new FillFormat();

    public short getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public int getPeriod()
    {
        return period;
    }

    public void setPeriod(int period)
    {
        this.period = period;
    }

    public double getForward()
    {
        return forward;
    }

    public void setForward(double forward)
    {
        this.forward = forward;
    }

    public double getBackward()
    {
        return backward;
    }

    public void setBackward(double backward)
    {
        this.backward = backward;
    }

    public double getIntercept()
    {
        return intercept;
    }

    public boolean isAutoIntercept()
    {
        return autoIntercept;
    }

    public boolean isDisplayEquation()
    {
        return displayEquation;
    }

    public void setDisplayEquation(boolean displayEquation)
    {
        this.displayEquation = displayEquation;
    }

    public boolean isDisplayRSquared()
    {
        return displayRSquared;
    }

    public void setDisplayRSquared(boolean displayRSquared)
    {
        this.displayRSquared = displayRSquared;
    }

    public FillFormat getShapeProperties()
    {
        return format;
    }

    public FillFormat getShapeFormat()
    {
        return format;
    }

    /**
     * A name given by the user; automatic tells a name made from the series, which is not kept.
     */
    public void setName(String name, boolean automatic, boolean update)
    {
        this.name = automatic ? null : name;
    }

    public void setIntercept(double intercept, boolean automatic, boolean update)
    {
        this.intercept = intercept;
        this.autoIntercept = automatic;
    }

    /** The kind of line (linear, moving average, polynomial...), as the files number it. */
    public void setType(short type)
    {
        this.type = type;
    }
}
