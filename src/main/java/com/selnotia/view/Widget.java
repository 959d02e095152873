package com.selnotia.view;

import com.selnotia.draw.Area;

import java.awt.Dimension;

public interface Widget {

	void revalidate();

	void setArea(Area area);

    Dimension getPreferredSize();

    boolean isFocusable();

    boolean isShowing();

    void requestFocus();

    void setBounds(int x, int y, int width, int height);

    /**
     * Like setBounds, plus the mnw, mnh, mxw and mxh limits passed through together.
     */
    void setExtendedBounds(int x, int y, int width, int height, 
						    int mnw, int mnh, int mxw, int mxh);

    void setVisible(boolean visible);

}
