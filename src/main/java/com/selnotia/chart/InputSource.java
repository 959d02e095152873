package com.selnotia.chart;

import com.selnotia.print.ChartView;
import com.selnotia.print.InputHandler;
import com.selnotia.print.InteractionState;

import java.awt.Component;

/**
 * The mouse input of a chart's view: its one state is the chart's drag handler.
 */
public class InputSource extends InputHandler
{
    private InteractionState handler;

    public InputSource(ChartView view, Component canvas)
    {
        super(view);
        setCanvas(canvas);
    }

    void setHandler(InteractionState handler)
    {
        this.handler = handler;
    }

    @Override
    protected boolean chooseState(InteractionState[] state)
    {
        if (handler == null || !handler.canHandle())
            return false;
        state[0] = handler;
        return true;
    }
}
