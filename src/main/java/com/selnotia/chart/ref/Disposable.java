package com.selnotia.chart.ref;

/**
 * Interface for disposeable objects.
 */
interface Disposable extends com.selnotia.util.ArrayValue {
  public boolean isDisposed();

  /**
   * The copy of the object that the copy operation makes.
   */
  default Object duplicate(com.selnotia.util.CopyInfo info) {
    return clone(info);
  }
}
