package com.selnotia.chart.ref;

/**
 * Interface for disposeable objects.
 */
interface Disposable extends com.selnotia.util.ArrayValue {
  public boolean isDisposed();
}
