package com.selnotia.chart.ref;

/**
 * marker interface for holder objects of {@link CachedHandle}
 */
public interface CacheMarker {

}
