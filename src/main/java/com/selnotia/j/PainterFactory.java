package com.selnotia.j;

/**
 * The painter a view host uses for the borders of its shapes (see AbstractSwingView.createPainter).
 */
public interface PainterFactory {
}
