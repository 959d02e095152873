package com.selnotia.h;

/**
 * The environment a view host lives in (see AbstractSwingView.getContext).
 */
public interface Environment {
}
