/*
 * Defines a rectangle with position and size as doubles, on top of Bounded. Bounds can be set from
 * a Box or from four doubles, and the four-double form may throw DefaultErrorType. Three shared
 * Box constants are each a separate, memberless Box.
 */
package com.selnotia.biff;

import com.selnotia.util.CodedObject;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.picture.Bounded;

public interface DoubleRect extends Bounded {

    public final static Box emptyBounds = new Box();
    public final static Box unitBounds = new Box();
    public final static Box fullBounds = new Box();

    public final static class Box extends CodedObject {
    }

    public double getX();

    public double getY();

    public double getWidth();

    public double getHeight();

    public void setBounds(Box box);

    public void setRect(double x, double y, double width, double height) throws DefaultErrorType;

}
