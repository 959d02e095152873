package com.selnotia.shape;

/**
 * What a view host keeps for a shape drawn in one session (see ViewHost.createRenderer).
 */
public interface CachedItem {
}
