package com.selnotia.peer;

/**
 * What a loader made by a view host loads for (see ComponentBase.createLoader).
 */
public interface LoadHelper {
}
