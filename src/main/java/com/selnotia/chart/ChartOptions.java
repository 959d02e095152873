/*
 * Holds a chart's on/off display flags plus an integer precision. reset restores a fixed set of
 * defaults, and copyFrom makes this instance match another one field for field.
 */
package com.selnotia.chart;

public class ChartOptions {
  private boolean showLegend;
  private boolean autoScale;
  private boolean showLabels;
  private boolean stacked;
  private boolean rounded;
  private boolean filled;
  private boolean reverseOrder;

  private boolean clipped;

  private boolean smooth;
  private boolean threeD;
  private boolean hidden;

  private int precision;

  /**
   * Copies all eleven flags and the precision, so both instances then report the same values. A
   * null source fails with a NullPointerException on the first read.
   */
  public void copyFrom(ChartOptions source) {
    this.autoScale = source.autoScale;
    this.reverseOrder = source.reverseOrder;
    this.showLabels = source.showLabels;
    this.showLegend = source.showLegend;
    this.smooth = source.smooth;
    this.stacked = source.stacked;
    this.filled = source.filled;
    this.threeD = source.threeD;
    this.clipped = source.clipped;
    this.rounded = source.rounded;
    this.hidden = source.hidden;
    this.precision = source.precision;

  }

  /**
   * autoScale, showLabels, smooth and filled turn on, the other seven flags turn off, and
   * precision becomes 45. A newly constructed instance has every flag false and precision 0 until
   * this runs.
   */
  public void reset() {
    this.autoScale = true;
    this.reverseOrder = false;
    this.showLabels = true;
    this.showLegend = false;
    this.smooth = true;
    this.stacked = false;
    this.filled = true;
    this.threeD = false;

    this.clipped =false;

    this.rounded = false;

    this.hidden = false;

    this.precision = 45;

  }

  public int getPrecision() {
    return precision;
  }


  public boolean isHidden() {
    return hidden;
  }

  public boolean isShowLegend() {
    return showLegend;
  }

  public boolean isSmooth() {
    return smooth;
  }

  public boolean isThreeD() {
    return threeD;
  }

  public boolean isFilled() {
    return filled;
  }

  public boolean isStacked() {
    return stacked;
  }

  public boolean isShowLabels() {
    return showLabels;
  }

  public boolean isAutoScale() {
    return autoScale;
  }

  public boolean isReverseOrder() {
    return reverseOrder;
  }

  public boolean isClipped() {
    return clipped;
  }


  public boolean isRounded() {
    return rounded;
  }
}
