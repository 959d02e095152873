package com.selnotia.biff;

/** The view a sheet's view makes to show an embedded object (WidgetFactory.createEmbeddedView). */
public interface EmbeddedView {
}
