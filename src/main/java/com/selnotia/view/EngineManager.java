package com.selnotia.view;

/**
 * The engines whose views a view host makes (see ComponentBase.createEngineView).
 */
public interface EngineManager {
}
